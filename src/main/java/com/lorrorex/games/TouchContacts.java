/*
 * Tracks one mask per touch pointer and reports the union of all held masks. Setting the same
 * pointer again replaces its mask, and an empty map gives 0.
 */
package com.lorrorex.games;

import java.util.HashMap;

final class TouchContacts {
    private final HashMap<Integer, Integer> held = new HashMap<>();

    void set(int pointer, int mask) { held.put(pointer, mask); }

    void remove(int pointer) { held.remove(pointer); }

    void clear() { held.clear(); }

    int mask() {
        int value = 0;
        for (int mask : held.values()) value |= mask;
        return value;
    }
}
