/*
 * Stateless helpers for timed items: they clamp minute counts into 1..43200, split minutes into
 * hours and minutes, step a clock value by one unit within bounds, pick due items from parallel
 * arrays, and format durations and progress.
 */
package com.sky.switcher;

/// 时长与定时纯工具：输入校正、时钟换算和倒计时计算。
public final class TimeUtil {
    public static final int MIN_MINUTES = 1;
    /**
     * Thirty days in minutes: 30 * 24 * 60 = 43200.
     */
    public static final int MAX_MINUTES = 30 * 24 * 60;
    public static final int DEFAULT_DURATION_MINUTES = 15;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int STEP_MINUTES = 5;

    private TimeUtil() {
    }

    public static final class ClockTime {
        public final int hour;
        public final int minute;

        public ClockTime(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int toMinutes() {
            return hour * MINUTES_PER_HOUR + minute;
        }
    }

    /// 取第一个非负的值，再夹紧到允许范围。
    public static int clampWithFallback(int seconds, int minutes, int days, int fallback) {
        // A negative first argument is replaced by the second, or by the third when the second is
        // also negative. For example (-1, 20, 7, 10) takes 20, and clampRange keeps 20 because it
        // is above the floor of 10.
        if (seconds < 0) seconds = minutes >= 0 ? minutes : days;
        return clampRange(seconds, fallback);
    }

    public static int clampMinutes(int minutes) {
        // Zero and negative values become 1, and anything over 43200 is cut down to 43200.
        return minutes > 0 ? Math.min(MAX_MINUTES, minutes) : MIN_MINUTES;
    }

    public static ClockTime toClock(int minutes) {
        int safe = Math.max(0, minutes);
        return new ClockTime(
                safe / MINUTES_PER_HOUR,
                safe % MINUTES_PER_HOUR
        );
    }

    /// 只接受完整且未越界的调整；越界时保留原值。
    public static ClockTime adjustClock(
            int hour,
            int minute,
            boolean hourUnit,
            int direction,
            int minMinutes
    ) {
        int nextHour = hour + (hourUnit ? direction : 0);
        int nextMinute = minute + (hourUnit ? 0 : direction);
        // A step that takes either field below zero or the minute above 60 is refused, and the
        // original hour and minute are returned.
        if (nextHour < 0 || nextMinute < 0 || nextMinute > MINUTES_PER_HOUR) {
            return new ClockTime(hour, minute);
        }
        int total = nextHour * MINUTES_PER_HOUR + nextMinute;
        // The lower bound is the clamped minMinutes, so minMinutes 0 still needs at least 1
        // minute; at 0:05 with minMinutes 5, a one-minute step down to 0:04 is refused.
        int min = clampMinutes(minMinutes);
        if (total < min || total > MAX_MINUTES) {
            return new ClockTime(hour, minute);
        }
        return new ClockTime(nextHour, nextMinute);
    }

    public static int defaultDurationMinutes(int minMinutes) {
        if (minMinutes <= 0) return DEFAULT_DURATION_MINUTES;
        // For example, minMinutes 10 gives 15, one step above the minimum; non-positive input
        // gives the fixed default of 15.
        return Math.min(MAX_MINUTES, minMinutes + STEP_MINUTES);
    }

    /// 返回已到期且最早到期的未完成项下标，没有时返回 -1。
    public static int indexOfDueItem(long[] dueAt, boolean[] done, long now) {
        int best = -1;
        long bestDue = Long.MAX_VALUE;
        for (int i = 0; i < dueAt.length; i++) {
            if (done[i]) continue;
            // A later item must be strictly earlier to replace the current best, so on a tie the
            // lower index wins; done must be at least as long as dueAt.
            if (dueAt[i] <= now && dueAt[i] < bestDue) {
                best = i;
                bestDue = dueAt[i];
            }
        }
        return best;
    }

    /// 返回距离下一条倒计时事件的剩余毫秒，无待执行项时返回 -1。
    public static long minRemainingMillis(long[] dueAt, boolean[] done, long now) {
        long best = Long.MAX_VALUE;
        for (int i = 0; i < dueAt.length; i++) {
            if (done[i]) continue;
            // Unlike indexOfDueItem, items that are already overdue count here too; the result is
            // floored at 0, so an overdue item gives 0 rather than a negative remainder.
            if (dueAt[i] < best) best = dueAt[i];
        }
        return best == Long.MAX_VALUE ? -1L : Math.max(0L, best - now);
    }

    public static int clampRange(int seconds, int fallback) {
        // The floor is clampMinutes(fallback) rather than MIN_MINUTES, so (3, 10) returns 10,
        // while (50000, 10) returns 43200.
        return Math.max(clampMinutes(fallback), Math.min(MAX_MINUTES, seconds));
    }

    public static String formatDuration(int seconds) {
        int safe = Math.max(1, seconds);
        // The input is split into units of 60. For example, 3600 gives "1 小时", 5400 gives "90 分钟",
        // 90 gives "1 分 30 秒", 120 gives "2 分钟", and 0 is raised to 1, which gives "1 秒".
        int minutes = safe / MINUTES_PER_HOUR;
        int rest = safe % MINUTES_PER_HOUR;
        if (rest == 0 && minutes >= MINUTES_PER_HOUR && minutes % MINUTES_PER_HOUR == 0) {
            return minutes / MINUTES_PER_HOUR + " 小时";
        }
        if (minutes > 0 && rest > 0) return minutes + " 分 " + rest + " 秒";
        if (minutes > 0) return minutes + " 分钟";
        return rest + " 秒";
    }

    /// 列表为空或下标越界时返回 null。
    public static String getOrNull(java.util.List<String> values, int index) {
        return values != null && !values.isEmpty()
                && index >= 0 && index < values.size() ? values.get(index) : null;
    }

    /// 格式化为“当前 / 总数”，负数按 0 显示。
    public static String formatRatio(int current, int total) {
        return Math.max(0, current) + " / " + Math.max(0, total);
    }

    public static float progressFraction(boolean hasTotal, int current, int total) {
        // -1 signals an unknown total, both when there is none and when it is zero or negative.
        // Otherwise 3 of 4 gives 0.75, and 5 of 4 is capped at 1.
        if (!hasTotal) return -1f;
        if (total <= 0) return -1f;
        return Math.max(0f, Math.min(1f, current / (float) total));
    }

}
