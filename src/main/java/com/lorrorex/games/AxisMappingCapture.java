/*
 * Detects which single axis the user moves during mapping by comparing each sample with the first
 * one.
 */
package com.lorrorex.games;

final class AxisMappingCapture {
    private float[] baseline;
    private int candidate = -1;
    private int stable;
    private boolean conflict;

    /**
     * values must be no longer than the first array, which becomes the fixed baseline; the method
     * returns -1 until an axis is found.
     */
    int accept(float[] values) {
        if (baseline == null) { baseline = values.clone(); return -1; }
        int moving = -1;
        boolean noisy = false;
        for (int axis = 0; axis < values.length; axis++) {
            float movement = Math.abs(values[axis] - baseline[axis]);
            if (!Float.isFinite(movement)) return -1;
            if (movement > 0.12f) noisy = true;
            if (movement <= 0.40f) continue;
            // Two axes past 0.40 in one sample mark a conflict that lasts until the next quiet
            // sample, which then reports -1.
            if (moving >= 0) { conflict = true; return -1; }
            moving = axis;
        }
        if (moving >= 0) {
            if (candidate >= 0 && candidate != moving) conflict = true;
            if (candidate == moving) stable++;
            else { candidate = moving; stable = 1; }
        }
        // The captured axis is only reported once every axis is back near its baseline.
        if (noisy) return -1;
        // The same axis must pass 0.40 in at least two samples; after that, all state resets for
        // the next capture.
        int result = !conflict && stable >= 2 ? candidate : -1;
        candidate = -1;
        stable = 0;
        conflict = false;
        return result;
    }
}
