/*
 * Paces a loop at a possibly changing frame rate by keeping an absolute deadline that advances one
 * frame interval per call, and returns the nanoseconds left to wait.
 */
package com.lorrorex.games;

final class FrameDeadline {
    private long deadline;
    private double rate;
    private double fraction;
    long rebases;

    FrameDeadline(long start) {
        deadline = start;
    }

    long remaining(long now, double fps) {
        if (Double.isNaN(fps) || Double.isInfinite(fps) || fps <= 0d) {
            throw new IllegalStateException("Taxa de emulação inválida: " + fps);
        }
        // A rate change restarts from now, so the first wait at the new rate is one full interval.
        if (rate != 0d && Double.compare(rate, fps) != 0) {
            deadline = now;
            fraction = 0d;
            rebases++;
        }
        rate = fps;
        // Carries the sub-nanosecond remainder: at 60 fps intervals run 16666666, then 16666667
        // ns, so no drift builds up.
        double exact = 1_000_000_000d / fps + fraction;
        long interval = (long) exact;
        fraction = exact - interval;
        deadline += interval;
        long delay = deadline - now;
        // Atraso acima de 100 ms: recomeça a contagem a partir de agora.
        if (delay < -100_000_000L) {
            deadline = now;
            fraction = 0d;
            rebases++;
            return 0;
        }
        return Math.max(0, delay);
    }
}
