package com.sky.switcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A parsed palette object. Colours are "#rrggbb" or "rgba(r,g,b,a)" with a in 0..1, the two forms
 * PaletteBridge.buildPalette writes; a palette missing one of its keys, or with a colour in
 * another form, throws.
 */
final class ThemeColors {
    static final String[] KEYS = {"surface", "background", "raised", "text", "secondary", "muted",
            "accent", "onAccent", "line", "favorite"};
    private final Map<String, Integer> colors = new HashMap<>();

    ThemeColors(String paletteJson) throws Exception {
        JSONObject palette = new JSONObject(paletteJson);
        for (String key : KEYS) colors.put(key, parse(palette.getString(key)));
    }

    /** ARGB of one palette key. */
    int parseColor(String key) {
        Integer color = colors.get(key);
        if (color == null) throw new IllegalArgumentException("palette_key_missing");
        return color;
    }

    static int parse(String value) {
        String text = value == null ? "" : value.trim();
        if (text.matches("#[0-9a-fA-F]{6}")) return 0xFF000000 | Integer.parseInt(text.substring(1), 16);
        java.util.regex.Matcher rgba = java.util.regex.Pattern
                .compile("rgba\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*([0-9]*\\.?[0-9]+)\\s*\\)")
                .matcher(text);
        if (!rgba.matches()) throw new IllegalArgumentException("palette_color_invalid");
        int r = Integer.parseInt(rgba.group(1)), g = Integer.parseInt(rgba.group(2)), b = Integer.parseInt(rgba.group(3));
        float a = Float.parseFloat(rgba.group(4));
        if (r > 255 || g > 255 || b > 255 || a > 1f) throw new IllegalArgumentException("palette_color_invalid");
        return Math.round(a * 255f) << 24 | r << 16 | g << 8 | b;
    }
}
