package com.sky.switcher;

import com.alibaba.fastjson.JSONObject;

/**
 * Returns a probe verdict with a conclusive flag, answering under the attempt label rather than
 * the request id.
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
            out.put("verdict", verdict);
            out.put("ms", ms);
            // The flag is computed from the fixed value "manual", not from the verdict received.
            out.put("conclusive", BalProbe.isOverlayVerdict("manual"));
        } catch (Exception ignored) {
        }
        // attempt is passed where other callbacks pass the request id.
        command.operation.switcher.result(command.operation.callback, attempt, out, null);
    }
}
