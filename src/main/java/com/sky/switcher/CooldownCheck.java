package com.sky.switcher;

/// 冷却时间判断
final class CooldownCheck {

    /// 冷却时长（5 分钟）
    static final long COOLDOWN_MS = 300000L;

    private CooldownCheck() {}

    /// 判断当前是否已过冷却期
    /// now 当前时间戳；last 上次触发时间戳（0 表示从未触发）
    static boolean isCooldownElapsed(long now, long last) {
        if (last <= 0L) return true;      // 从未触发过
        // A clock set back lets the action through once instead of blocking until the old time
        // comes round again.
        if (now < last) return true;      // 时钟回拨保护：放行一次避免永久锁死
        return (now - last) >= COOLDOWN_MS;
    }
}
