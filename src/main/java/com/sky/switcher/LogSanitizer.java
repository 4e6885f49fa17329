/*
 * Shortens a log message to at most 240 characters after replacing links, key=value secrets and c=
 * codes with placeholders and flattening line breaks.
 */
package com.sky.switcher;

public final class LogSanitizer {
    private LogSanitizer() {}

    /**
     * Null or empty input gives "". Links are replaced first, so any parameters inside them go
     * with the link; "password=abc&x=1" becomes "password=[redacted]&x=1".
     */
    public static String sanitize(String input) {
        if (input == null || input.isEmpty()) return "";
        String value = input
                .replaceAll("(?i)https?://\\S+", "[link]")
                .replaceAll("(?i)skybadge://\\S+", "[link]")
                .replaceAll("(?i)content://\\S+", "[link]")
                .replaceAll("(?i)(token|sig|signature|password|secret)=[^&\\s]+", "$1=[redacted]")
                .replaceAll("(?i)c=[0-9a-f]{8,}x[0-9]{1,8}", "c=[redacted]")
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
        return value.length() <= 240 ? value : value.substring(0, 240);
    }
}
