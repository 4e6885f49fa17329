/*
 * Darkens an ARGB pixel buffer in place and then blurs it with a two-pass box filter. Each pixel
 * is first composited over a fixed dark gray and scaled by TARGET_LEVEL. A horizontal running-sum
 * pass writes into a scratch array, and a vertical pass writes the result back into the caller's
 * array.
 */
package com.sky.switcher;

/** Small-radius box blur that first darkens every pixel. */
public final class BoxBlur {
    /** Brightness scale applied to each channel before blurring. */
    public static final int TARGET_LEVEL = 80;

    /**
     * Requires px to hold exactly width*height pixels, row by row, and replaces them with fully
     * opaque results. The radius is clamped to 1..12, so radius 0 becomes 1 (window 3) and radius
     * 20 becomes 12 (window 25).
     */
    public static void blur(int[] px, int width, int height, int radius) {
        if (width <= 0 || height <= 0 || px.length != width * height) throw new IllegalArgumentException();
        int[] temp = new int[px.length];
        int safeRadius = Math.max(1, Math.min(12, radius)), window = safeRadius * 2 + 1;
        // Each channel is blended over a background value of 40 by alpha, with rounding, then
        // scaled by 80/255. A transparent pixel becomes 40*80/255 = 12 per channel, and opaque
        // white becomes 80.
        for (int i = 0; i < px.length; i++) {
            int color = px[i], alpha = color >>> 24;
            int result = 0xff000000;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int source = ((color >> shift) & 255);
                int over = (source * alpha + 40 * (255 - alpha) + 127) / 255;
                result |= (over * TARGET_LEVEL / 255) << shift;
            }
            px[i] = result;
        }
        for (int y = 0; y < height; y++) {
            int red = 0, green = 0, blue = 0;
            // Seeds the window sum for x = 0; positions past either edge are clamped, so edge
            // pixels are counted more than once.
            for (int x = -safeRadius; x <= safeRadius; x++) {
                int c = px[y * width + clamp(x, width)];
                red += c >> 16 & 255;
                green += c >> 8 & 255;
                blue += c & 255;
            }
            for (int x = 0; x < width; x++) {
                // Stores the truncated mean, then slides the window one step by dropping column x
                // - r and adding column x + r + 1.
                temp[y * width + x] = 0xff000000 | red / window << 16 | green / window << 8 | blue / window;
                int removed = px[y * width + clamp(x - safeRadius, width)];
                int added = px[y * width + clamp(x + safeRadius + 1, width)];
                red += (added >> 16 & 255) - (removed >> 16 & 255);
                green += (added >> 8 & 255) - (removed >> 8 & 255);
                blue += (added & 255) - (removed & 255);
            }
        }
        // Repeats the running sum down each column, reading the horizontal result from temp.
        for (int x = 0; x < width; x++) {
            int red = 0, green = 0, blue = 0;
            for (int y = -safeRadius; y <= safeRadius; y++) {
                int c = temp[clamp(y, height) * width + x];
                red += c >> 16 & 255;
                green += c >> 8 & 255;
                blue += c & 255;
            }
            for (int y = 0; y < height; y++) {
                px[y * width + x] = 0xff000000 | red / window << 16 | green / window << 8 | blue / window;
                int removed = temp[clamp(y - safeRadius, height) * width + x];
                int added = temp[clamp(y + safeRadius + 1, height) * width + x];
                red += (added >> 16 & 255) - (removed >> 16 & 255);
                green += (added >> 8 & 255) - (removed >> 8 & 255);
                blue += (added & 255) - (removed & 255);
            }
        }
    }

    private static int clamp(int value, int length) {
        return Math.max(0, Math.min(length - 1, value));
    }
}
