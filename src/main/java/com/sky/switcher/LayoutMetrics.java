/*
 * Computes overlay panel pixel sizes from screen size and density. computeScaledWidth picks a dp
 * cap by screen class, applies a percentage scale and clamps the result between a minimum and a
 * ceiling. The other helpers give a large-screen test, a column count and an image sample size.
 */
package com.sky.switcher;

/**
 * 悬浮层尺寸计算（纯函数）。
 *
 * 面板宽度按 dp 上限与屏宽比例取较小者，再乘缩放百分比；结果不超过屏宽 78%、
 * 两侧各留 12dp，但不小于最小宽度（172dp）。
 */
public final class LayoutMetrics {

    public static boolean isLargeScreen(int widthPx, int heightPx, float density) {
        float shortEdgeDp = Math.min(widthPx, heightPx) / density;
        return shortEdgeDp >= 600f;
    }

    public static int computeWidth(int screenWidth, int screenHeight, float density) {
        return computeScaledWidth(screenWidth, screenHeight, density, 100);
    }

    public static int computeScaledWidth(int screenWidth, int screenHeight, float density,
                                         int scalePct) {
        boolean landscape = screenWidth > screenHeight;
        boolean large = isLargeScreen(screenWidth, screenHeight, density);
        float widthDp = screenWidth / density;
        final float widthDpCap;
        if (large) {
            float preferredDp = widthDp * 0.36f;
            widthDpCap = Math.min(480f, Math.max(360f, preferredDp));
        } else if (landscape) {
            widthDpCap = Math.min(360f, widthDp * 0.46f);
        } else {
            widthDpCap = Math.min(300f, widthDp * 0.72f);
        }
        // Example, 1080x2400 px at density 3 in portrait: the cap is min(300, 259.2) dp, so base
        // is 778 px. The ceiling is min(1008, 842) = 842 and the minimum is 516, so a scale that
        // leaves 778 unchanged returns 778.
        int base = Math.min(screenWidth, Math.round(widthDpCap * density));
        int scaled = Math.round(base * (PanelScaleParser.parsePanelScale(Integer.toString(scalePct))
                / 100f));
        int marginPx = Math.round(24 * density);
        int ratioCap = Math.round(screenWidth * 0.78f);
        int ceiling = Math.min(Math.max(1, screenWidth - marginPx), ratioCap);
        int minPx = Math.min(screenWidth, computeMinWidth(density, 0));
        // The ceiling applies only when it is at least the minimum; otherwise the scaled width is
        // kept and then raised to minPx.
        int tuned = scaled > ceiling && ceiling >= minPx ? ceiling : scaled;
        return Math.min(screenWidth, Math.max(minPx, tuned));
    }

    public static int computeMinWidth(float density, int extraPx) {
        // The panel's 172dp minimum width; extraPx is added on top, with negatives ignored.
        int baseWidth = Math.round(172 * density);
        int offsetPx = Math.max(0, extraPx);
        return baseWidth + offsetPx;
    }

    public static int computeColumns(int width, float density, float fontScale, boolean large) {
        int maxColumns = large ? 4 : 3;
        int cellDp = large ? 112 : 96;
        float fs = Math.max(1f, fontScale);
        float usable = width / density - 16f;
        // Font scales below 1 count as 1. Example: 778 px at density 3 gives (259.3 - 16) / 96,
        // which is 2 columns.
        return Math.max(1, Math.min(maxColumns, (int) (usable / (cellDp * fs))));
    }

    public static int computeSampleSize(int imageWidth, int targetWidth) {
        int sample = 1;
        // The sample size doubles while the reduced width still reaches the target, up to 8; 4000
        // px with a target of 1000 gives 4.
        while (imageWidth / (sample * 2) >= targetWidth && sample < 8) {
            sample *= 2;
        }
        return sample;
    }
}
