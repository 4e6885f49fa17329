/*
 * Validates hex panel colors and computes sRGB relative luminance and contrast ratios to pick
 * colors that reach a ratio of 4.55. Brightening steps and alpha are searched one unit at a time.
 * Each candidate is checked after compositing over both black and white, so a partly transparent
 * color must pass on either backdrop.
 */
package com.sky.switcher;

import java.util.Locale;

public final class ColorContrast {
    public static final int DEFAULT_STEP = 8;

    /**
     * Returns the literal "default" unchanged; otherwise it needs '#' plus six hex digits and
     * lowercases them, and null or anything else throws invalid_panel_color.
     */
    public static String validateHexColor(String color) {
        if ("default".equals(color)) return color;
        if (color == null || !color.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("invalid_panel_color");
        }
        return color.toLowerCase(Locale.ROOT);
    }

    /**
     * Any value that validateHexColor rejects, null included, maps to "default".
     */
    public static String colorOrDefault(String color) {
        try {
            return validateHexColor(color);
        } catch (IllegalArgumentException ignored) {
            return "default";
        }
    }

    /**
     * For example "#FF8000" yields {255, 128, 0}; "default" passes validation but is rejected
     * here.
     */
    public static int[] parseRgb(String color) {
        String normalized = validateHexColor(color);
        if ("default".equals(normalized)) throw new IllegalArgumentException("default_has_no_custom_rgb");
        int rgb = Integer.parseInt(normalized.substring(1), 16);
        return new int[] {rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255};
    }

    /**
     * Keeps the alpha byte and adds step to each color channel, capped at 255: 0xFF10F8F0 with
     * step 8 gives 0xFF18FFF8.
     */
    public static int brighten(int rgb, int step) {
        int result = 0xFF000000 & rgb;
        for (int shift = 0; shift <= 16; shift += 8) {
            result |= Math.min(255, ((rgb >> shift) & 0xFF) + step) << shift;
        }
        return result;
    }

    /**
     * Orders the two luminances so the ratio is at least 1 whatever the argument order.
     */
    public static double contrastRatio(int a, int b) {
        double first = relativeLuminance(a), second = relativeLuminance(b);
        return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
    }

    /**
     * Expects three channels in 0..255; when the white and black contrasts tie, dark text is
     * chosen.
     */
    public static boolean prefersDarkText(int[] rgb) {
        int panel = 0xFF000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
        double backgroundLuminance = relativeLuminance(panel);
        double whiteContrast = (Math.max(relativeLuminance(0xFFFFFFFF), backgroundLuminance) + 0.05) /
                (Math.min(relativeLuminance(0xFFFFFFFF), backgroundLuminance) + 0.05);
        double blackContrast = (Math.max(relativeLuminance(0xFF000000), backgroundLuminance) + 0.05) /
                (Math.min(relativeLuminance(0xFF000000), backgroundLuminance) + 0.05);
        return blackContrast >= whiteContrast;
    }

    /**
     * Composites each channel over a gray whose channels all equal backgroundChannel, with
     * rounding. The result carries no alpha bits, and relativeLuminance ignores alpha.
     */
    private static int blendOverBackground(int argb, int backgroundChannel) {
        int alpha = argb >>> 24, result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int source = (argb >> shift) & 255;
            int blended = (source * alpha + backgroundChannel * (255 - alpha) + 127) / 255;
            result |= blended << shift;
        }
        return result;
    }

    /**
     * Worst contrast against textColor of the color blended over black and over white.
     */
    private static double minContrastAgainstBlackWhite(int color, int textColor) {
        return Math.min(contrastRatio(blendOverBackground(color, 0), textColor),
                contrastRatio(blendOverBackground(color, 255), textColor));
    }

    /**
     * Lowers step by one until the brightened color reaches 4.55 over both backdrops. It returns 0
     * when no positive step passes, and returns a step of 0 or less unchanged.
     */
    public static int fitBrightenStep(int rgb, int textColor, int step) {
        while (step > 0 && minContrastAgainstBlackWhite(brighten(rgb, step), textColor) < 4.55) step--;
        return step;
    }

    public static int raiseAlphaForContrast(int argb, int textColor) {
        // Starts at alpha 247, or higher if argb already has it, and raises alpha by one until the
        // color passes 4.55 over both backdrops or alpha reaches 255. The RGB bits are kept.
        int alpha = Math.max(argb >>> 24, 247);
        while (alpha < 255
                && minContrastAgainstBlackWhite(alpha << 24 | argb & 0x00ffffff, textColor) < 4.55) alpha++;
        return alpha << 24 | argb & 0x00ffffff;
    }

    /** Returns {@code candidate} when it stays legible on both colors and on
     *  their brightened forms, else {@code textColor}. */
    public static int pickContrastColor(int surfaceColor, int raisedColor, int textColor, int candidate,
            int surfaceStep, int raisedStep) {
        // The brightened forms use steps fitted against textColor, not candidate; candidate must
        // then pass against all four colors.
        int activeSurface = brighten(surfaceColor, fitBrightenStep(surfaceColor, textColor, surfaceStep));
        int activeRaised = brighten(raisedColor, fitBrightenStep(raisedColor, textColor, raisedStep));
        double contrast = Math.min(Math.min(minContrastAgainstBlackWhite(surfaceColor, candidate),
                minContrastAgainstBlackWhite(activeSurface, candidate)),
                Math.min(minContrastAgainstBlackWhite(raisedColor, candidate),
                        minContrastAgainstBlackWhite(activeRaised, candidate)));
        return contrast >= 4.55 ? candidate : textColor;
    }

    public static double relativeLuminance(int color) {
        double result = 0;
        for (int component = 0; component < 3; component++) {
            // Component 0 reads bits 16..23 (red), then green, then blue; each channel is
            // linearized from sRGB and weighted, so white sums to 1.0 and black to 0.
            double channel = ((color >> (16 - component * 8)) & 255) / 255.0;
            channel = channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
            result += channel * (component == 0 ? 0.2126 : component == 1 ? 0.7152 : 0.0722);
        }
        return result;
    }
}
