/*
 * Matches a USB permission reply to the latest request. request stores the identity with a token
 * from a randomly seeded, class-wide counter. accept succeeds once, only when the reply is granted
 * and both identity and token match. cancel clears the identity and advances the token, so late
 * replies fail.
 */
package com.lorrorex.games;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide token for the pending USB permission request. */
final class UsbPermissionEpoch {
    private static final AtomicInteger NEXT = new AtomicInteger(new SecureRandom().nextInt());
    private String path;
    private int generation;

    synchronized int request(String identity) {
        path = identity;
        return generation = NEXT.incrementAndGet();
    }

    boolean accept(String identity, int token, boolean granted) {
        synchronized (this) {
            if (!granted || path == null || !path.equals(identity) || token != generation) return false;
            path = null;
            return true;
        }
    }

    synchronized void cancel() {
        path = null;
        generation = NEXT.incrementAndGet();
    }
}
