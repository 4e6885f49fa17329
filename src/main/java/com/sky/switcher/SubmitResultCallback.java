package com.sky.switcher;

import com.alibaba.fastjson.JSONObject;

/**
 * Returns the foreground submit outcome as JSON.
 */
final class SubmitResultCallback implements SwitchDispatcher.ForegroundCallback {
    final SwitchCommandTask command;

    SubmitResultCallback(SwitchCommandTask command) {
        this.command = command;
    }

    @Override
    public void onOutcome(boolean submitted, String outcome, String message) {
        JSONObject out = new JSONObject();
        out.put("submitted", submitted);
        // The message key is always put, even when message is null.
        out.put("message", message);
        // code is added only when an outcome is given.
        if (outcome != null) {
            out.put("code", outcome);
        }
        command.operation.switcher.result(command.operation.callback, command.operation.requestId, out, null);
    }
}
