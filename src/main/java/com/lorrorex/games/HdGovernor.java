/*
 * Watches frame timing during a session and decides once whether HD rendering should be reduced.
 * After a 5-second warmup it measures 5-second windows. sample returns true exactly once, after
 * three consecutive windows over budget. reduced is never cleared, so resume resets the timing but
 * cannot undo a reduction.
 */
package com.lorrorex.games;

final class HdGovernor {
    private long warmupUntil;
    private long last;
    private long start;
    private long cost;
    private long frames;
    private int slow;
    private boolean reduced;

    void resume() {
        warmupUntil = 0;
        last = 0;
        cost = 0;
        frames = 0;
        start = 0;
        slow = 0;
    }

    boolean sample(long timestamp, long renderCost, double target) {
        if (reduced || target <= 0) {
            return false;
        }

        // A gap longer than one second, or a timestamp running backwards, clears the counters and
        // restarts the warmup.
        if (last == 0 || timestamp - last > 1_000_000_000L || timestamp < last) {
            cost = 0;
            frames = 0;
            start = 0;
            slow = 0;
            warmupUntil = timestamp + 5_000_000_000L;
        }

        last = timestamp;
        if (timestamp < warmupUntil) {
            return false;
        }

        // The first frame after warmup only anchors the window, so its cost is not counted.
        if (start == 0) {
            start = timestamp;
            return false;
        }

        frames++;
        cost += renderCost;
        long window = timestamp - start;

        if (window < 5_000_000_000L) {
            return false;
        }

        double fps = frames * 1_000_000_000.0 / window;
        double averageCost = cost / (double) Math.max(1, frames);
        // Both conditions must hold. For example, with a target of 60, a window is over budget
        // when fps is below 51 and the average render cost is above about 13.33 ms.
        boolean overBudget = fps < target * 0.85
                && averageCost > 1_000_000_000.0 / target * 0.80;
        // A single window within budget resets the run of slow windows to zero.
        slow = overBudget ? slow + 1 : 0;
        start = timestamp;
        cost = 0;
        frames = 0;

        if (slow < 3) {
            return false;
        }

        reduced = true;
        return true;
    }
}
