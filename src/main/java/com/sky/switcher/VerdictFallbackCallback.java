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
            // The flag is computed from the fixed value "manual", not from the verdict received.
            out.put("conclusive", BalProbe.isOverlayVerdict("manual"));
        } catch (Exception ignored) {
        }
        command.operation.switcher.result(command.operation.callback, command.operation.requestId, out, null);
    }
}
