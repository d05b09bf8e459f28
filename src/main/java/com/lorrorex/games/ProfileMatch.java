/*
 * Chooses which stored controller profile applies to an observed device. resolve keeps entries
 * that pass candidate, which compares vendor and product ids or, when an entry lacks either, the
 * normalized name, and that share the device's backend. A custom setting, the Android default or a
 * saved id overrides matching; otherwise the usable candidates decide between new, ambiguous,
 * partial and automatic.
 */
package com.lorrorex.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ProfileMatch {
    public static final class Entry {
        public final String id, name, backend, signature;
        public final int vendor, product;
        public final boolean complete, usable;

        public Entry(String id, String name, int vendor, int product, String backend,
              String signature, boolean complete, boolean usable) {
            this.id = id;
            this.name = name;
            this.vendor = vendor;
            this.product = product;
            this.backend = backend;
            this.signature = signature;
            this.complete = complete;
            this.usable = usable;
        }
    }

    public static final class Result {
        public final String status, id, reason;

        Result(String status, String id, String reason) {
            this.status = status;
            this.id = id;
            this.reason = reason;
        }
    }

    /**
     * Trims, collapses whitespace runs and lower-cases in the root locale; example: "  Pad   ONE "
     * becomes "pad one".
     */
    public static String normalize(String name) {
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    // Entries without a full vendor/product identity fall back to matching by name.
    public static boolean candidate(Entry entry, String observed, int vendor, int product) {
        return entry.vendor == 0 || entry.product == 0 ? normalize(entry.name).equals(normalize(observed))
            : entry.vendor == vendor && entry.product == product;
    }

    public static Result resolve(List<Entry> entries, String observed, int vendor, int product,
                          String backend, String configured, boolean custom) {
        // Precedence is fixed: custom, then the Android default, then a saved profile id, then
        // automatic matching.
        if (custom) return new Result("custom", "", "Personalização do escopo tem prioridade");
        if ("@android".equals(configured))
            return new Result("generic", "", "Padrão Android escolhido");
        List<Entry> selected = new ArrayList<>();
        for (Entry entry : entries)
            if (candidate(entry, observed, vendor, product) && backend.equals(entry.backend))
                selected.add(entry);
        // A saved id must be among the filtered candidates and usable; otherwise the result is
        // partial with no id, never automatic matching.
        if (configured != null && !configured.isEmpty()) {
            for (Entry entry : selected) if (entry.id.equals(configured) && entry.usable)
                return new Result(entry.complete ? "selected" : "partial", entry.id,
                    entry.complete ? "Perfil escolhido; capacidades verificadas"
                                   : "Somente campos traduzidos e disponíveis; complete o mapeamento");
            return new Result("partial", "", "Perfil salvo indisponível neste transporte/capacidade; escolha ou configure");
        }
        String first = "";
        boolean incomplete = false, different = false;
        String signature = null;
        // Unusable candidates are skipped; comparing each signature with the previous one flags
        // any two distinct signatures, and the lowest id in string order is kept.
        for (Entry entry : selected) {
            if (!entry.usable) continue;
            if (signature != null && !signature.equals(entry.signature)) different = true;
            signature = entry.signature;
            if (first.isEmpty() || entry.id.compareTo(first) < 0) first = entry.id;
            // A name-matched entry always has vendor or product 0, so it can never yield
            // automatic; open issues or a differing name do the same.
            incomplete |= !entry.complete || entry.vendor == 0 || entry.product == 0
                || !normalize(observed).equals(normalize(entry.name));
        }
        // No usable candidate leaves signature null, so the device counts as new.
        if (signature == null) return new Result("new", "", "Controle novo: configure os botões");
        if (different) return new Result("ambiguous", "", "Escolha entre os perfis encontrados");
        if (incomplete) return new Result("partial", "", "Identidade ou tradução incompleta: escolha e confira o perfil");
        return new Result("automatic", first, "Perfil reconhecido automaticamente");
    }
}
