/*
 * Checks whether the app may start an activity from its current state. It runs at most one probe
 * at a time: it clears two timestamp signals, launches an activity as a new task, and then, on the
 * main thread after a fixed delay, classifies the result from whichever signal was recorded since
 * the launch. markAllowed and markStalled write those signals. The verdict and its origin are kept
 * in static volatile fields that isBlocked reads later.
 */
package com.sky.switcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Probes background activity launch (BAL) by starting BalProbeActivity and checking
 * which signal arrives within PROBE_DELAY_MS.
 */
final class BalProbe {

    static final String VERDICT_ALLOWED = "allowed";
    static final String VERDICT_BLOCKED = "blocked";
    static final String VERDICT_STALLED = "stalled";
    static final String VERDICT_THROW = "throw";

    /**
     * How long the delayed check waits before it reads the signals.
     */
    static final long PROBE_DELAY_MS = 1500L;

    interface ProbeCallback {
        void onResult(String verdict, long elapsedMs);
    }

    /**
     * Both timestamps use SystemClock.elapsedRealtime; 0 means no signal since the last reset.
     */
    private static volatile long lastStallTime = 0L;
    private static volatile long lastAllowedTime = 0L;
    private static volatile long probeStartTime = 0L;
    private static volatile boolean probing = false;

    /**
     * Stays empty until the first probe finishes, so isBlocked returns false before any probe has
     * run.
     */
    private static volatile String lastVerdict = "";
    private static volatile String lastOrigin = "";

    private BalProbe() {
    }

    static boolean isBlocked() {
        // Any stored verdict other than allowed counts as blocked, including stalled and throw,
        // unless the probe that produced it had the origin manual.
        return !lastVerdict.isEmpty() && !VERDICT_ALLOWED.equals(lastVerdict) && !"manual".equals(lastOrigin);
    }

    static void markStalled() {
        lastStallTime = SystemClock.elapsedRealtime();
    }

    static void markAllowed() {
        lastAllowedTime = SystemClock.elapsedRealtime();
    }

    /** Whether the origin is one of the verdict/overlay triggers. */
    static boolean isOverlayVerdict(String origin) {
        return "verdict".equals(origin) || "overlay".equals(origin);
    }

    /** Launches BalProbeActivity and reports the verdict after PROBE_DELAY_MS. */
    static void startProbe(final Context context, final String origin, final ProbeCallback callback) {
        // A second call while a probe is pending starts nothing and reports the verdict busy with
        // 0 ms.
        if (probing) {
            if (callback != null) callback.onResult("busy", 0);
            return;
        }
        probing = true;
        // Clears signals from earlier launches so they cannot decide this probe.
        lastStallTime = 0;
        lastAllowedTime = 0;
        final long start = SystemClock.elapsedRealtime();
        probeStartTime = start;
        try {
            Intent intent = new Intent(context, BalProbeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } catch (RuntimeException error) {
            // A failed launch ends the probe at once with the verdict throw and resets probing so
            // later probes can run.
            probing = false;
            lastVerdict = VERDICT_THROW;
            lastOrigin = origin;
            TapDiagnostics.logEvent(context, "bal-probe", "origin", origin, "verdict", VERDICT_THROW, "error", error.getClass().getSimpleName(), "ms", "0");
            if (callback != null) callback.onResult(VERDICT_THROW, SystemClock.elapsedRealtime() - start);
            return;
        }
        // Verdict from whichever signal arrived since the probe started; none means blocked
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.elapsedRealtime() - start;
                String verdict;
                // Allowed wins over stalled. For example, if the start is 10000 and an allowed
                // signal arrives at 10400, the verdict is allowed even if a stall was also
                // recorded; with only a stall at 10200 it is stalled; with neither it is blocked.
                if (lastAllowedTime >= probeStartTime && lastAllowedTime > 0) {
                    verdict = VERDICT_ALLOWED;
                } else if (lastStallTime >= probeStartTime && lastStallTime > 0) {
                    verdict = VERDICT_STALLED;
                } else {
                    verdict = VERDICT_BLOCKED;
                }

                // Consumes the signals that belong to this probe, so they cannot leak into the
                // next one.
                if (lastAllowedTime >= probeStartTime) {
                    lastAllowedTime = 0;
                }
                if (lastStallTime >= probeStartTime) {
                    lastStallTime = 0;
                }
                // Reset before the callback runs, so the callback can start another probe straight
                // away.
                probing = false;
                lastVerdict = verdict;
                lastOrigin = origin;
                TapDiagnostics.logEvent(context, "bal-probe", "origin", origin, "verdict", verdict, "ms", String.valueOf(elapsed));
                if (callback != null) callback.onResult(verdict, elapsed);
            }
        }, PROBE_DELAY_MS);
    }
}
