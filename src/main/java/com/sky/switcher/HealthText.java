package com.sky.switcher;

/** The words batteryStatus shows for KeepAliveHealth's states. */
final class HealthText {
    private HealthText() {}

    static String shortText(String health) {
        if ("running".equals(health)) return "悬浮窗运行中";
        if ("stale".equals(health)) return "悬浮窗可能被系统暂停";
        return "悬浮窗未运行";
    }

    static String hint(String health, long ageMs) {
        if ("running".equals(health)) return "最近一次心跳 " + StatusText.formatElapsed(ageMs);
        if ("stale".equals(health)) return "最近一次心跳在 " + StatusText.formatElapsed(ageMs) + "，请把应用加入电池白名单";
        return "打开悬浮窗后这里会显示它的状态";
    }
}
