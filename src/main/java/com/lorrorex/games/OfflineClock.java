/*
 * Computes how much of an offline grant is left from its recorded values and the time since
 * activation, with no clock or storage access of its own.
 */
package com.lorrorex.games;

/** Pure expiry arithmetic for offline use. */
final class OfflineClock {
    private OfflineClock() {}

    static long remaining(long grantedRemaining, long grantedAt, long activeSince,
                          long now, int activeGeneration, int currentGeneration) {
        if (currentGeneration < 0 || activeGeneration != currentGeneration || activeSince < 0
                || now < activeSince || grantedAt <= 0) return 0;
        long elapsed = (now - activeSince) / 1000L;
        // Example: grantedRemaining 5000, grantedAt 2000 and now - activeSince = 1,000,000 give
        // elapsed 1000, leaving 2000. Elapsed of 3000 or more gives 0.
        if (grantedRemaining <= grantedAt || elapsed >= grantedRemaining - grantedAt) return 0;
        return grantedRemaining - grantedAt - elapsed;
    }
}
