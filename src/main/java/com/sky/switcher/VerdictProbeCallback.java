package com.sky.switcher;

import com.alibaba.fastjson.JSONObject;

/**
 * Logs a probe verdict and returns it, with the attempt label and timing, to the request's
 * callback.
 */
final class VerdictProbeCallback implements BalProbe.ProbeCallback {
    final SwitchCommandTask command;
    final String attempt;

    VerdictProbeCallback(SwitchCommandTask command, String attempt) {
        this.command = command;
        this.attempt = attempt;
    }

    @Override
    public void onResult(String verdict, long ms) {
        TapDiagnostics.logEvent(command.operation.activity, "verdict-probe",
                "attempt", attempt, "verdict", verdict, "ms", String.valueOf(ms));
        JSONObject out = new JSONObject();
        // A failed put is swallowed, so the result is still sent with whatever fields were set.
        try {
            out.put("attempt", attempt);
            out.put("verdict", verdict);
            out.put("ms", ms);
        } catch (Exception ignored) {
        }
        command.operation.switcher.result(command.operation.callback, command.operation.requestId,
                out, null);
    }
}
