/*
 * Accepts only six preset panel scale percentages. parsePanelScale turns anything else, including
 * null, into 100.
 */
package com.sky.switcher;

public final class PanelScaleParser {
    public static String validatePanelScale(String scale) {
        // Null becomes "", which falls through to the exception rather than throwing on the
        // switch.
        switch (scale == null ? "" : scale) {
            case "70":
            case "85":
            case "100":
            case "120":
            case "140":
            case "160":
                return scale;
            default:
                throw new IllegalArgumentException("invalid_panel_scale");
        }
    }

    public static int parsePanelScale(String scale) {
        try {
            return Integer.parseInt(validatePanelScale(scale));
        } catch (IllegalArgumentException ignored) {
            return 100;
        }
    }
}
