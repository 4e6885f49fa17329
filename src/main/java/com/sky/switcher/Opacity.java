package com.sky.switcher;

/**
 * Percentage-based opacity helpers.
 */
public final class Opacity {
    /** Default opacity percentage. */
    public static final int DEFAULT_OPACITY = 40;

    private Opacity() {}

    /** Clamps a percentage into 0..100. */
    public static int clampPercent(int percent) {
        if (percent < 0) return 0;
        return Math.min(100, percent);
    }

    /**
     * Alpha (0..255) for a gating toggle plus a percentage; anything but
     * {@code enabled && active} is full transparency (alpha 0).
     */
    public static int alphaIfEnabled(boolean enabled, boolean active, int percent) {
        // Integer scaling rounds down, e.g. 40% gives alpha 102.
        return (enabled && active) ? clampPercent(percent) * 255 / 100 : 0;
    }
}
