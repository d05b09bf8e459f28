/*
 * Decides whether a device event is accepted from its identity keys, reading and then updating a
 * store of seen and completed keys.
 */
package com.lorrorex.games;

import java.util.Set;

/** Lembrança dos dispositivos observados recentemente pelo app. */
final class ControllerRecognition {
    interface Store {
        boolean seen(String key);
        boolean complete(String key);
        void remember(String key);
    }

    static boolean recognize(Set<String> keys, boolean allowSeen, Store store) {
        boolean seen = false, complete = false;
        for (String k : keys) {
            seen |= store.seen(k);
            complete |= store.complete(k);
        }
        // Registra todas as chaves, mesmo quando o evento é recusado.
        for (String k : keys) store.remember(k);
        // Any completed key refuses; a seen key refuses unless allowSeen. Empty keys accept.
        return !complete && (!seen || allowSeen);
    }
}
