/*
 * Whitelists handle appearance settings, where each kind (style, size, color, opacity) has a
 * pipe-delimited list of allowed values. Stored values that fail the check fall back to a default
 * for their kind, and valid color and size names are then turned into an ARGB int and a scale
 * factor.
 */
package com.sky.switcher;

/// 手柄外观值的白名单校验
public final class HandleAppearance {

    private HandleAppearance() {}

    public static String validateAppearance(String kind, String value) {
        String allowed = "handleStyle".equals(kind)
                ? "|line|triangle|double|image|"
                : "handleSize".equals(kind)
                ? "|small|standard|large|"
                : "handleColor".equals(kind)
                ? "|default|gold|white|blue|rose|"
                : "handleOpacity".equals(kind)
                ? "|50|70|85|100|" : "";
        // Wrapping the value in pipes and refusing values that contain a pipe stops partial or
        // multi-token matches such as "line|triangle"; an unknown kind gets an empty list, so
        // every value throws.
        if (value == null || value.isEmpty() || value.indexOf('|') >= 0
                || !allowed.contains("|" + value + "|")) {
            throw new IllegalArgumentException("invalid handle appearance");
        }
        return value;
    }

    public static String appearanceOrDefault(String kind, String stored) {
        try {
            return validateAppearance(kind, stored);
        } catch (IllegalArgumentException ignored) {
            // Every kind other than the first three, including handleOpacity and unknown kinds,
            // falls back to "100".
            return "handleStyle".equals(kind)
                    ? "line"
                    : "handleSize".equals(kind)
                    ? "standard"
                    : "handleColor".equals(kind) ? "default" : "100";
        }
    }

    /**
     * Takes a color name such as "gold"; "default" and unknown names return fallback.
     */
    public static int handleColorValue(String color, int fallback) {
        // A switch on a null String throws NullPointerException, so the color must be non-null,
        // for example the result of appearanceOrDefault.
        switch (color) {
            case "gold":
                return 0xffe6bc78;
            case "white":
                return 0xffe8edf3;
            case "blue":
                return 0xff9dd8f5;
            case "rose":
                return 0xffedb6cb;
            default:
                return fallback;
        }
    }

    public static float handleSizeScale(String size) {
        // Any other value, including "standard" and null, yields a scale of 1.
        return "small".equals(size) ? 0.8f : "large".equals(size) ? 1.3f : 1f;
    }
}
