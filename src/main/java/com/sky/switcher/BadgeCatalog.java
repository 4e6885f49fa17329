/*
 * Loads a JSON asset once and caches it, then maps a badge SKU through its alias table to a
 * catalog key and looks that key up in the cooldown table, either as seconds or as display text.
 * Every lookup swallows failures and falls back to an empty key, -1 or a fixed message.
 */
package com.sky.switcher;

import android.content.Context;

import org.json.JSONObject;

final class BadgeCatalog {
    private static JSONObject catalog;

    static synchronized JSONObject loadCatalog(Context context) throws Exception {
        // The parsed catalog is cached for the life of the process, and synchronized makes the
        // first load happen once. A failed load leaves the cache null, so the next call tries
        // again.
        if (catalog == null) catalog = new JSONObject(LibraryStore.readUtf8(
                context.getAssets().open("badge-catalog.json")));
        return catalog;
    }

    static String resolveAlias(Context context, String value) {
        try {
            String resolved = loadCatalog(context).getJSONObject("aliases").optString(value, value);
            // Unknown values map to themselves. Any result outside 1 to 96 uppercase letters,
            // digits or hyphens becomes "".
            return resolved.matches("[A-Z0-9-]{1,96}") ? resolved : "";
        } catch (Exception ignored) { return ""; }
    }
    static int cooldownFor(Context context, String sku) {
        try {
            JSONObject cooldowns = loadCatalog(context).getJSONObject("cooldowns");
            String resolved = resolveAlias(context, sku);
            return cooldowns.has(resolved) ? cooldowns.getInt(resolved) : -1;
        } catch (Exception ignored) { return -1; }
    }
    static String describeCooldown(Context context, String sku) {
        try {
            String resolved = resolveAlias(context, sku);
            JSONObject cooldowns = loadCatalog(context).getJSONObject("cooldowns");
            if (!cooldowns.has(resolved)) return "\u51b7\u5374\u672a\u6536\u5f55";
            int seconds = cooldowns.getInt(resolved);
            // Whole minutes use the minutes form and anything else uses seconds: 120 shows 2 in
            // minutes, and 90 shows 90 in seconds.
            return seconds == 0 ? "\u65e0\u51b7\u5374" : "\u51b7\u5374 " + (seconds >= 60 && seconds % 60 == 0
                    ? (seconds / 60) + "\u5206\u949f" : seconds + "\u79d2");
        } catch (Exception ignored) { return "\u51b7\u5374\u672a\u6536\u5f55"; }
    }
}
