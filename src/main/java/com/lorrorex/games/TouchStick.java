/*
 * Turns a touch offset normalised to the stick radius into a knob position, signed 16-bit samples
 * or d-pad bits, eases the drawn knob, and picks digital or analog by default per system.
 */
package com.lorrorex.games;

import java.util.Locale;

final class TouchStick {
    static float axis(float x, float y, boolean horizontal) {
        float magnitude = (float) Math.sqrt(x * x + y * y), value = horizontal ? x : y;
        // Vectors inside the unit circle pass unchanged and longer ones are scaled onto it, so (2,
        // 0) gives 1.
        return value / Math.max(1f, magnitude);
    }
    static short sample(float x, float y, boolean horizontal) {
        float magnitude = (float) Math.sqrt(x * x + y * y);
        if (magnitude <= 0.15f) return 0;
        // After the 15% dead zone the rest maps to 0-1; magnitude 0.5 gives 0.41.
        float clipped = Math.min(1f, (magnitude - 0.15f) / 0.85f);
        float raw = horizontal ? x : y;
        return (short) (raw / magnitude * clipped * Short.MAX_VALUE);
    }
    static float settle(float current, float target, float dt) {
        // Each step covers dt/65 of the remaining gap, about 25% at 16 ms, and snaps within 0.005
        // so the animation ends.
        float next = current + (target - current) * Math.min(1f, dt / 65f);
        if (Math.abs(next - target) < 0.005f) return target;
        return next;
    }
    static boolean defaultDigital(String system) {
        String s = system.toLowerCase(Locale.ROOT);
        return !s.equals("ps1") && !s.equals("psx") && !s.equals("psp")
            && !s.equals("n64") && !s.equals("dc") && !s.equals("dreamcast");
    }
    // Bits 4-7 are Right, Left, Up, Down.
    static int digital(float x, float y) {
        int out = 0;
        if (x > 0.32f) out |= 1 << 4;
        if (x < -0.32f) out |= 1 << 5;
        // Positive y is downward on screen, hence Down.
        if (y > 0.32f) out |= 1 << 7;
        if (y < -0.32f) out |= 1 << 6;
        return out;
    }
}
