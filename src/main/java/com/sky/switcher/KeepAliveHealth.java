package com.sky.switcher;

import android.content.Context;
import android.os.SystemClock;

/** The overlay service's heartbeat: whether it runs, and how old its last beat is. */
final class KeepAliveHealth {
    static final long BEAT_MS = 30_000L, STALE_MS = 90_000L;
    private static volatile boolean running;
    private static volatile long lastBeat = -1L;

    private KeepAliveHealth() {}

    static void beat() {
        running = true;
        lastBeat = SystemClock.elapsedRealtime();
    }

    static void stopped() {
        running = false;
    }

    /** "running" while beats are fresh, "stale" when they stopped coming, "stopped" after a stop. */
    static String status(Context context) {
        if (!running) return "stopped";
        return lastAgeMs() <= STALE_MS ? "running" : "stale";
    }

    /** Age of the last beat, -1 without one. */
    static long lastAgeMs() {
        long beat = lastBeat;
        return beat < 0 ? -1L : Math.max(0L, SystemClock.elapsedRealtime() - beat);
    }
}
