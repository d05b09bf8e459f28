/*
 * Turns a Retry-After header into a wait in milliseconds: delta-seconds ("120") or an HTTP date
 * ("Wed, 21 Oct 2015 07:28:00 GMT"). Absent, negative or unreadable values give 0.
 */
package com.lorrorex.games;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

final class RetryAfter {
    /** Longest wait honoured, so a huge value can't overflow the callers' deadlines. */
    private static final long LIMIT = 24L * 60 * 60 * 1000;

    static long millis(String header, long nowMillis) {
        if (header == null) return 0;
        String value = header.trim();
        try {
            if (value.matches("[0-9]{1,9}")) return Math.min(LIMIT, Long.parseLong(value) * 1000L);
            long at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli();
            return Math.min(LIMIT, Math.max(0, at - nowMillis));
        } catch (RuntimeException unreadable) {
            return 0;
        }
    }

    private RetryAfter() {}
}
