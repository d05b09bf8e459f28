/*
 * Counts a confirm key only when the same device, key and down time are released without cancel.
 * Completion fires once until retry clears it.
 */
package com.lorrorex.games;

final class ContinuePress {
    private int device, key;
    private long started;
    private boolean held, done;

    boolean key(int device, int key, long started, boolean pressed, int repeat, boolean canceled) {
        if (done) return false;
        // Repeats, or a second press while one is held, never restart the tracked press.
        if (pressed) { if (repeat == 0 && !held) { this.device = device; this.key = key; this.started = started; held = true; } return false; }
        boolean accepted = held && this.device == device && this.key == key && this.started == started && !canceled;
        if (this.device == device && this.key == key) held = false;
        return accepted;
    }

    boolean complete() { if (done) return false; done = true; return true; }
    void retry() { done = held = false; }
}
