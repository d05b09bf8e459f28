/*
 * Normalises a scaling-mode string and derives a display size and aspect ratio from video
 * dimensions, pixel aspect and rotation.
 */
package com.lorrorex.games;

final class VideoGeometry {
    static final String FIT = "fit";
    static final String FILL = "fill";
    static final String STRETCH = "stretch";

    static String mode(String value) {
        // Null or unrecognised values fall back to FIT.
        return FILL.equals(value) || STRETCH.equals(value) ? value : FIT;
    }

    static float[] size(int videoWidth, int videoHeight, float pixelAspect, String mode) {
        if (videoWidth <= 0 || videoHeight <= 0) return new float[] {0f, 0f};
        // NaN, zero, negative or infinite pixel aspects are treated as 1.
        if (!(pixelAspect > 0f) || Float.isInfinite(pixelAspect)) pixelAspect = 1f;
        if (STRETCH.equals(mode)) return new float[] {videoWidth, videoHeight};
        float displayWidth = videoWidth;
        float displayHeight = videoHeight * pixelAspect;
        // With pixel aspect 1, 1920×1080 gives 1080×1080 in fit and 1920×1920 in fill.
        float width = FILL.equals(mode) ? Math.max(displayWidth, displayHeight) : Math.min(displayWidth, displayHeight);
        return new float[] {width, width / pixelAspect};
    }

    static float aspect(float standardAspect, int videoWidth, int videoHeight, int rotation) {
        float aspect = standardAspect > 0f && !Float.isInfinite(standardAspect)
                ? standardAspect : (videoWidth > 0 && videoHeight > 0 ? (float) videoWidth / videoHeight : 1f);
        // Odd rotation values invert the ratio, e.g. 16/9 becomes 0.5625.
        return (rotation & 1) == 0 ? aspect : 1f / aspect;
    }
}
