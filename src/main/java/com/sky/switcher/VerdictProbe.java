/*
 * Probe callback that logs each verdict as a verdict-probe diagnostic event, with its elapsed
 * milliseconds and the launch's attempt id.
 */
package com.sky.switcher;

/**
 * 把探针的裁决和耗时记入诊断日志.
 *
 * <p>Logs the probe verdict and its elapsed time.
 */
class VerdictProbe implements BalProbe.ProbeCallback {
    final LaunchTask launch;

    VerdictProbe(LaunchTask launch) {
        this.launch = launch;
    }

    @Override
    public void onResult(String verdict, long elapsedMs) {
        TapDiagnostics.logEvent(launch.dispatch.context, "verdict-probe",
                "attempt", launch.dispatch.attemptId, "verdict", verdict,
                "ms", String.valueOf(elapsedMs));
    }
}
