/*
 * Turns a catalog player-count string into a display label: blank or "null", "1", single digits 2
 * to 9, and anything else each get their own text.
 */
package com.lorrorex.games;

final class GamePlayers {
    static String label(String value) {
        if (value == null || value.trim().isEmpty() || "null".equals(value))
            return "Quantidade de jogadores não informada";
        value = value.trim();
        if (value.equals("1")) return "1 jogador";
        if (value.matches("[2-9]")) return "Até " + value + " jogadores (catálogo; depende do motor/acessórios)";
        return "Jogadores: " + value + " (catálogo; suporte do motor a verificar)";
    }
}
