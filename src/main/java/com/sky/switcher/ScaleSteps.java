/*
 * Moves a value along fixed preset steps within 1 to 300: steps of 1 up to 10, steps of 5 up to
 * 60, then steps of 30 up to 300.
 */
package com.sky.switcher;

/**
 * Preset steps between 1 and 300 with clamping helpers.
 * Pure helpers only — no Android types.
 */
public final class ScaleSteps {

    private static final int[] STEPS = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
        15, 20, 25, 30, 35, 40, 45, 50, 55, 60,
        90, 120, 150, 180, 210, 240, 270, 300
    };

    public static int clamp(int value) {
        return Math.max(1, Math.min(300, value));
    }

    /**
     * A positive direction returns the next step above the clamped value and a negative one the
     * next step below, so off-grid values snap: 62 goes up to 90 or down to 60. Up from 300 stays
     * at 300, down from 1 stays at 1, and zero only clamps.
     */
    public static int stepScale(int current, int direction) {
        int value = clamp(current);
        if (direction > 0) {
            for (int step : STEPS) {
                if (step > value) {
                    return step;
                }
            }
            return 300;
        }
        if (direction < 0) {
            for (int index = STEPS.length - 1; index >= 0; index--) {
                if (STEPS[index] < value) {
                    return STEPS[index];
                }
            }
            return 1;
        }
        return value;
    }

    /** Saturating subtraction: never negative. */
    public static long nonNegativeDiff(long now, long snapshot) {
        return Math.max(0L, now - snapshot);
    }
}
