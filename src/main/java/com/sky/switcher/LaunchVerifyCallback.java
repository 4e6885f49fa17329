package com.sky.switcher;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Turns a dispatch outcome into a single verified result for requestId.
 */
final class LaunchVerifyCallback implements SwitchDispatcher.DispatchCallback {
    final SwitchCommandTask command;
    final AtomicBoolean done;
    final String requestId;

    LaunchVerifyCallback(SwitchCommandTask command, AtomicBoolean done, String requestId) {
        this.command = command;
        this.done = done;
        this.requestId = requestId;
    }

    @Override
    public void onResult(String route, boolean submitted) {
        // Waits 1600 ms so focus can move before LaunchVerifyTask reads it.
        command.operation.switcher.main.postDelayed(new LaunchVerifyTask(this, submitted), 1600L);
    }

    @Override
    public void onMessage(String message) {
        // The shared done flag makes a message and the delayed check report at most once between
        // them.
        if (!done.compareAndSet(false, true)) {
            return;
        }
        command.operation.switcher.result(command.operation.callback, requestId, null,
                message != null && !message.isEmpty() ? "verify_rejected" : "verify_unavailable");
    }
}
