/*
 * Pure geometry for an on-screen control overlay: control size, per-action positions, edge
 * clamping, press animation and hit testing. radius and position choose the column centre the same
 * way, so controls stay centred on the columns they are sized for.
 */
package com.lorrorex.games;

final class TouchLayout {
    static float radius(float width, float height, float factor, boolean portrait, float scale) {
        float side = side(width, factor);
        // Screens narrower than 1.35 times their height use 23% of the width. Take width 1000,
        // height 500, factor 2 and scale 1: columnHalf is 125 and availableHalf is about 45.7, so
        // the height limit of 37.5 wins.
        float columnHalf = width < 1.35f * height ? width * 0.23f : side / 2f;
        float availableHalf = (columnHalf - 2f * factor) / 2.65f;
        return Math.max(1f, Math.min(
                Math.min(availableHalf, height * 0.075f),
                Math.min(factor * 28f, Math.min(width * 0.065f, height * 0.075f)) * scale));
    }

    static float side(float width, float factor) {
        return Math.min(width * 0.25f, factor * 170f);
    }

    static float[] position(int action, float width, float height, float factor, float scale) {
        float side = side(width, factor);
        float visualColumn = width < 1.35f * height ? width * 0.23f : side / 2f;
        float left = visualColumn;
        float right = width - visualColumn;
        float top = height * 0.4f;
        // Four actions form a diamond offset by d around each column centre: 4 to 7 on the left,
        // and 0, 1, 9 and 10 on the right.
        float d = 1.6f * scale;
        switch (action) {
            case 0: return new float[]{right + d, top};
            case 1: return new float[]{right, top + d};
            case 2: return new float[]{width / 2f - 2.5f * scale, height * 0.91f};
            case 3: return new float[]{width / 2f + 2.5f * scale, height * 0.91f};
            case 4: return new float[]{left + d, top};
            case 5: return new float[]{left - d, top};
            case 6: return new float[]{left, top - d};
            case 7: return new float[]{left, top + d};
            case 8: return new float[]{width / 2f, height * 0.91f};
            case 9: return new float[]{right, top - d};
            case 10: return new float[]{right - d, top};
            case 11: return new float[]{left, height * 0.12f};
            case 12: return new float[]{right, height * 0.12f};
            case 13: return new float[]{width * 0.40f, height * 0.20f};
            case 14: return new float[]{width * 0.60f, height * 0.20f};
            case -2: return new float[]{left, top + 4.2f * scale};
            case -3: return new float[]{right, top + 4.2f * scale};
            case 18: return new float[]{width * 0.40f, height * 0.72f};
            case 19: return new float[]{width * 0.60f, height * 0.72f};
            // Unlisted actions fall back to the screen centre.
            default: return new float[]{width / 2f, height / 2f};
        }
    }

    static float clamp(float value, float margin, float size) {
        // The margin is capped at half the size so the lower bound never exceeds the upper one.
        // With size 100 and margin 80, every value becomes 50.
        float safeMargin = Math.min(margin, size / 2f);
        return Math.max(safeMargin, Math.min(size - safeMargin, value));
    }

    static float animate(float current, boolean active, float elapsedMs) {
        float target = active ? 1f : 0f;
        float duration = active ? 45f : 90f;
        // Pressing eases toward 1 over 45 ms and releasing toward 0 over 90 ms. From 0 with 15 ms
        // elapsed the value is about 0.333, and once elapsed reaches the duration it lands on the
        // target.
        float next = current + (target - current) * Math.min(1f, elapsedMs / duration);
        if (Math.abs(next - target) < 0.015f) return target;
        return next;
    }

    static boolean direction(int action) {
        return action >= 4 && action <= 7;
    }

    static boolean inside(float x, float y, float centerX, float centerY, float radius) {
        float dx = x - centerX;
        float dy = y - centerY;
        // Comparing squared distances avoids a square root, and a point exactly on the edge counts
        // as inside.
        return dx * dx + dy * dy <= radius * radius;
    }
}
