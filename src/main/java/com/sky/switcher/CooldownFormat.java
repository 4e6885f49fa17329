package com.sky.switcher;

/**
 * Formats a slot's cooldown from its send time, its cooldown length and the
 * current time: the fixed duration ({@code 冷却 30秒}) or a predicted-remaining
 * countdown ({@code 预计剩余 0:30}).
 *
 * <p>Pure functions of {@code (submittedAt, cooldownSeconds, now)}.
 */
public final class CooldownFormat {

    /**
     * Compact variant: shortens {@code 预计剩余 0:30} to {@code 预计 0:30},
     * turns the unrecorded form ({@code 冷却未收录}) into {@code 冷却未知} and
     * abbreviates the minute unit.
     */
    public static String shortCooldownText(
            long submittedAtMillis, int cooldownSeconds, long nowMillis) {
        // Derived from the full text, so the prefixes checked here must match those produced by
        // cooldownText.
        String full =
                cooldownText(submittedAtMillis, cooldownSeconds, nowMillis);
        if (full.startsWith("预计剩余 ")) {
            return "预计 " + full.substring("预计剩余 ".length());
        }
        if ("冷却未收录".equals(full)) {
            return "冷却未知";
        }
        // Abbreviate the minute unit.
        return full.replace("分钟", "分");
    }

    public static String cooldownText(
            long submittedAtMillis, int cooldownSeconds, long nowMillis) {
        if (cooldownSeconds < 0) {
            return "冷却未收录";
        }
        if (cooldownSeconds == 0) {
            return "无冷却";
        }
        // Whole minutes show as minutes, e.g. 120 gives 2分钟 and 90 gives 90秒.
        String duration = cooldownSeconds % 60 == 0
                ? (cooldownSeconds / 60) + "分钟" : cooldownSeconds + "秒";
        // A send time of 0 or less means none was recorded, so only the duration is shown.
        if (submittedAtMillis <= 0) {
            return "冷却 " + duration;
        }
        // A send time in the future is reported rather than shown as a countdown longer than the
        // cooldown.
        if (submittedAtMillis > nowMillis) {
            return "发送时间异常";
        }
        long elapsed = nowMillis - submittedAtMillis;
        long required = cooldownSeconds * 1000L;
        if (elapsed >= required) {
            return "冷却 " + duration;
        }
        // Remaining whole seconds, rounded up.
        long remaining = (required - elapsed + 999L) / 1000L;
        String clock;
        if (remaining >= 60L) {
            // Seconds are zero-padded, e.g. 65 shows as 1:05.
            clock = (remaining / 60L) + ":"
                    + (remaining % 60L < 10L ? "0" : "")
                    + (remaining % 60L);
        } else {
            clock = remaining + "秒";
        }
        return "预计剩余 " + clock;
    }

    /**
     * Fraction of the cooldown still remaining, or -1 when there is no
     * cooldown, the send time is missing or in the future, or the cooldown
     * has already elapsed.
     */
    public static float cooldownProgress(
            long submittedAtMillis, int cooldownSeconds, long nowMillis) {
        if (cooldownSeconds <= 0 || submittedAtMillis <= 0
                || submittedAtMillis > nowMillis) {
            return -1f;
        }
        long required = cooldownSeconds * 1000L;
        long elapsed = nowMillis - submittedAtMillis;
        if (elapsed >= required) {
            return -1f;
        }
        // Lies in (0, 1]; computed in double so a large cooldown in milliseconds keeps its
        // precision.
        return (float) ((double) (required - elapsed) / required);
    }
}
