/*
 * Turns three condition flags into one status key by priority, then maps that key to banner text,
 * a short label and a detail sentence. ok and unknown keys map to empty text, except in
 * statusDetail, which reports elapsed time for them.
 */
package com.sky.switcher;

/**
 * 投递状态的判定与展示文案（纯函数，无 Android 依赖）。
 */
final class StatusText {

    static final String STATUS_OK = "ok";
    static final String STATUS_BLOCKED = "blocked";
    static final String STATUS_SUSPECT = "suspect";
    static final String STATUS_NOTIFY_OFF = "notify_off";

    private StatusText() {}

    /** 状态优先级：系统拦截 > 通知关闭 > 疑似未送达 > 正常。 */
    static String resolveStatus(boolean notifyEnabled, boolean bgStartBlocked,
                                boolean sendSuspect) {
        // Order matters: blocked wins over the other flags, so a blocked state with notifications
        // off still returns blocked.
        if (bgStartBlocked) return STATUS_BLOCKED;
        if (!notifyEnabled) return STATUS_NOTIFY_OFF;
        if (sendSuspect) return STATUS_SUSPECT;
        return STATUS_OK;
    }

    static String describeStatus(String state) {
        if (STATUS_BLOCKED.equals(state)) return "系统拦截了后台唤起 · 点击开启后台启动";
        if (STATUS_NOTIFY_OFF.equals(state)) return "通知未开启 · 拦截时无法重送 · 点击允许";
        if (STATUS_SUSPECT.equals(state)) return "上一枚是否送达无法确认 · 可重送";
        return "";
    }

    /** 短标签（ok 无标签）。 */
    static String shortLabel(String state) {
        if (STATUS_BLOCKED.equals(state)) return "唤起被拦截";
        if (STATUS_NOTIFY_OFF.equals(state)) return "通知未开启";
        if (STATUS_SUSPECT.equals(state)) return "可重送";
        return "";
    }

    /**
     * 状态详情句。ok 时附最近一笔距今时长；sinceMillis 为负表示尚无发送记录。
     */
    static String statusDetail(String state, long sinceMillis) {
        if (STATUS_BLOCKED.equals(state)) return "系统拦截后台唤起 · 请在系统设置中开启「后台启动」";
        if (STATUS_NOTIFY_OFF.equals(state)) return "通知未开启 · 游戏无响应时无法通过通知栏重送";
        if (STATUS_SUSPECT.equals(state)) return "同一枚被连续投递 · 通知栏已备好重送";
        // This check comes after the three named states, so a negative time affects only ok and
        // unknown keys.
        if (sinceMillis < 0) return "尚无发送记录 · 记录持续运行";
        return "投递正常 · 最近一笔 " + formatElapsed(sinceMillis);
    }

    static String formatElapsed(long elapsedMillis) {
        if (elapsedMillis < 0) return "尚无记录";
        // Each unit is whole and rounded down: 7,200,000 ms is 7200 s, which is 120 min, so it
        // shows 2 hours.
        long sec = elapsedMillis / 1000;
        if (sec < 60) return sec + " 秒前";
        long min = sec / 60;
        if (min < 60) return min + " 分钟前";
        long hour = min / 60;
        if (hour < 24) return hour + " 小时前";
        return (hour / 24) + " 天前";
    }

    static boolean needsNotifyAction(String state) {
        return STATUS_SUSPECT.equals(state) || STATUS_NOTIFY_OFF.equals(state);
    }
}
