package com.sky.switcher;

import com.alibaba.fastjson.JSONObject;

/**
 * Returns a probe verdict with the attempt label and a conclusive flag to the request's callback.
 */
final class VerdictFallbackCallback implements BalProbe.ProbeCallback {
    final SwitchCommandTask command;
    final String attempt;

    VerdictFallbackCallback(SwitchCommandTask command, String attempt) {
        this.command = command;
        this.attempt = attempt;
    }

    @Override
    public void onResult(String verdict, long ms) {
        JSONObject out = new JSONObject();
        try {
            out.put("attempt", attempt);
            out.put("verdict", verdict);
            out.put("ms", ms);
            // Only the probe's two definite answers are conclusive.
            out.put("conclusive", BalProbe.VERDICT_ALLOWED.equals(verdict) || BalProbe.VERDICT_BLOCKED.equals(verdict));
        } catch (Exception ignored) {
        }
        command.operation.switcher.result(command.operation.callback, command.operation.requestId, out, null);
    }
}
