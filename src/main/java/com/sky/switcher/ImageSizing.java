package com.sky.switcher;

public final class ImageSizing {
    public static final int MAX_SIDE_PX = 4096;
    public static final int MAX_PIXELS = 4_194_304;
    public static final int MAX_DECODE_SIDE = MAX_SIDE_PX;
    public static final int MAX_DECODE_PIXELS = MAX_PIXELS;

    /**
     * Non-finite input falls back to the centre, 0.5. Other values are clamped to [0, 1].
     */
    public static float clampUnit(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 0.5f;
        }
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Non-finite input falls back to 1. Other values are clamped to [1, 4].
     */
    public static float clampZoom(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return 1f;
        }
        return Math.max(1f, Math.min(4f, value));
    }

    public static float[] cropRect(
        int sourceWidth,
        int sourceHeight,
        float viewWidth,
        float viewHeight,
        float focusX,
        float focusY,
        float zoom
    ) {
        // A zero or negative dimension would make the scale divide by zero or flip sign, so it is
        // rejected.
        if (
            sourceWidth <= 0 || sourceHeight <= 0 || viewWidth <= 0 || viewHeight <= 0
        ) {
            throw new IllegalArgumentException("invalid_photo_size");
        }
        // Cover scaling: the larger of the two ratios fills the view on both axes, and zoom then
        // only enlarges. For a 1000x500 source in a 200x200 view, scale is 0.4 and the scaled
        // image is 400x200.
        float scale = Math.max(
            viewWidth / sourceWidth,
            viewHeight / sourceHeight
        );
        scale *= clampZoom(zoom);
        float width = sourceWidth * scale;
        float height = sourceHeight * scale;
        // The offset centres the focus point in the view, then is clamped to [view - size, 0] so
        // no gap shows on either edge. With the 400-wide image and focusX 0.5, x = 100 - 200 =
        // -100.
        float x = Math.max(viewWidth - width,
            Math.min(0f, viewWidth / 2f - clampUnit(focusX) * width));
        float y = Math.max(viewHeight - height,
            Math.min(0f, viewHeight / 2f - clampUnit(focusY) * height));
        // Returns left, top, right, bottom in view coordinates. Right and bottom never fall short
        // of the view size.
        return new float[] { x, y, Math.max(viewWidth, x + width),
            Math.max(viewHeight, y + height) };
    }

    public static int sampleSize(
        int width,
        int height,
        int maxSide,
        int maxPixels
    ) {
        // Every bound must be positive; otherwise the doubling loop could never stop.
        if (width <= 0 || height <= 0 || maxSide <= 0 || maxPixels <= 0) {
            throw new IllegalArgumentException("invalid_photo_size");
        }
        int sample = 1;
        // Doubles the sample until the ceil-divided pixel count fits maxPixels and the longer
        // ceil-divided side fits maxSide, so the result is always a power of two. Example:
        // 6000x4000 with 4096 and 4194304 gives 4 (1500x1000), since at 2 the 3000x2000 image is
        // still 6,000,000 pixels. The long casts keep width + sample - 1 and the product from
        // overflowing int.
        while (
            (width + (long) sample - 1L) / sample
                * ((height + (long) sample - 1L) / sample) > maxPixels
                || (Math.max(width, height) + (long) sample - 1L) / sample > maxSide
        ) {
            sample *= 2;
        }
        return sample;
    }
}
