/*
 * Runnable that logs, as a deliver-window diagnostic event, whether the launch's dispatching
 * context is an Activity that still has window focus, together with the attempt id and the outcome
 * it was built with.
 */
package com.sky.switcher;

import android.app.Activity;

/**
 * 记录送达后发起方是否仍有窗口焦点.
 *
 * <p>Logs whether the dispatching context still has window focus after delivery.
 */
class ForegroundReport implements Runnable {
    final LaunchTask launch;
    final String outcome;

    ForegroundReport(LaunchTask launch, String outcome) {
        this.launch = launch;
        this.outcome = outcome;
    }

    @Override
    public void run() {
        try {
            // A context that is not an Activity is logged as 0; the instanceof test runs first so
            // the cast cannot fail.
            boolean foreground = launch.dispatch.context instanceof Activity
                    && ((Activity) launch.dispatch.context).hasWindowFocus();
            TapDiagnostics.logEvent(launch.dispatch.context, "deliver-window",
                    "attempt", launch.dispatch.attemptId, "stillForeground", foreground ? "1" : "0",
                    "outcome", outcome);
        } catch (RuntimeException ignored) {
            // 诊断记录失败时静默跳过
        }
    }
}
