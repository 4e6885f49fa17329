package com.sky.switcher;

import com.alibaba.fastjson.JSONObject;

/**
 * Delayed check of whether a dispatched launch actually left this activity.
 */
final class LaunchVerifyTask implements Runnable {
    final LaunchVerifyCallback callback;
    final boolean submitted;

    LaunchVerifyTask(LaunchVerifyCallback callback, boolean submitted) {
        this.callback = callback;
        this.submitted = submitted;
    }

    @Override
    public void run() {
        // Only the first of this check and onMessage reports; the shared flag drops the later one.
        if (!callback.done.compareAndSet(false, true)) {
            return;
        }
        String verdict;
        // If the activity still has window focus after the delay, the launch is taken as lost;
        // losing focus counts as launched.
        if (callback.command.operation.activity.hasWindowFocus()) {
            verdict = "lost";
        } else {
            verdict = "launched";
        }
        TapDiagnostics.logEvent(callback.command.operation.activity, "launch-verified",
                "verdict", verdict, "submitted", submitted ? "1" : "0");
        JSONObject out = new JSONObject();
        try {
            out.put("verdict", verdict);
            out.put("submitted", submitted);
        } catch (Exception ignored) {
        }
        callback.command.operation.switcher.result(callback.command.operation.callback, callback.requestId,
                out, null);
    }
}
