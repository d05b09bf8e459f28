/*
 * Maps a raw axis reading to a signed 16-bit value, and returns 0 for any non-finite input,
 * invalid range or invalid deadzone.
 */
package com.lorrorex.games;

/** Deterministic controller-axis calibration curve. */
public final class AxisCalibration {
    private AxisCalibration() {}

    public static short normalize(float raw, float min, float center, float max,
                                  float deadzone, boolean positiveOnly, boolean inverted) {
        if (!Float.isFinite(raw) || !Float.isFinite(min) || !Float.isFinite(max)
                || !Float.isFinite(center) || max <= min) return 0;
        if (deadzone < 0f || deadzone >= 1f) return 0;
        float scaled;
        if (positiveOnly) {
            scaled = (raw - min) / (max - min);
        } else {
            if (center <= min || center >= max) return 0;
            // Each side of center is scaled by its own span, so an off-center rest still maps min,
            // center and max to -1, 0 and 1.
            scaled = raw < center ? (raw - center) / (center - min)
                    : (raw - center) / (max - center);
        }
        scaled = Math.max(positiveOnly ? 0f : -1f, Math.min(1f, scaled));
        // A positive-only axis is flipped within 0..1 rather than negated.
        if (inverted) scaled = positiveOnly ? 1f - scaled : -scaled;
        if (Math.abs(scaled) <= deadzone) return 0;
        // Output restarts at the deadzone edge: deadzone 0.1 and scaled 0.55 give 0.5, which
        // rounds to 16384.
        float normalized = Math.copySign((Math.abs(scaled) - deadzone) / (1f - deadzone), scaled);
        return (short) Math.round(normalized * 32767f);
    }
}
