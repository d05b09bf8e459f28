/*
 * Captures a single key. It first waits for all keys to be released, then remembers one key held
 * on its own and returns it on full release. Chords or switching keys return null, and reset
 * starts over.
 */
package com.lorrorex.games;

import java.util.Set;

final class ChecklistCapture {
    private boolean armed, chord; private String candidate;

    void reset() { armed = chord = false; candidate = null; }

    String accept(Set<String> keys) {
        if (!armed) { if (keys.isEmpty()) armed = true; return null; }
        if (keys.isEmpty()) { var accepted = chord ? null : candidate; candidate = null; chord = false; return accepted; }
        if (keys.size() != 1) { chord = true; return null; }
        var current = keys.iterator().next();
        if (candidate == null) candidate = current; else if (!candidate.equals(current)) chord = true;
        return null;
    }
}
