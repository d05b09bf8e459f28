/*
 * Pure decision helpers for falling back to Android input after a temporary failure, plus a loose
 * name comparison.
 */
package com.lorrorex.games;

import java.util.Locale;

/** Política de recuperação do USB direto Android após uma falha temporária. */
final class ControllerRecovery {
    enum Action { WAIT, ENABLE_ANDROID, OFFER_ANDROID }

    /** Permanece em espera salvo quando todas as condições apontam para um
     *  único dispositivo igual ao esperado; no transporte direto apenas
     *  oferece o Android. */
    static Action decide(String transport, int vendorId, int productId,
                         int expectedVendorId, int expectedProductId,
                         boolean android, boolean seen, int sameNameCount,
                         int androidCount, boolean confirmed) {
        // Every check must pass: Android present, device seen, ids matching, exactly one same-name
        // and one Android device, and confirmation; any miss keeps waiting.
        if (!android || !seen || vendorId != expectedVendorId || productId != expectedProductId
                || sameNameCount != 1 || androidCount != 1 || !confirmed)
            return Action.WAIT;
        return "direct".equals(transport) ? Action.OFFER_ANDROID : Action.ENABLE_ANDROID;
    }

    /** Compara nomes ignorando caixa e pontuação; exige ao menos 4 caracteres. */
    static boolean sameName(String observed, String original) {
        if (observed == null || original == null) return false;
        String a = observed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String b = original.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // For example, "Pad-X 2" and "padx" become "padx2" and "padx", and containment holds;
        // names under four letters or digits never match.
        return a.length() >= 4 && b.length() >= 4 && (a.contains(b) || b.contains(a));
    }
}
