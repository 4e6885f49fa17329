package com.sky.switcher;

/**
 * Returns any dispatch message as the success value, never as an error.
 */
final class VerifyRejectCallback implements SwitchDispatcher.DispatchCallback {
    final SwitchCommandTask command;

    VerifyRejectCallback(SwitchCommandTask command) {
        this.command = command;
    }

    @Override
    public void onMessage(String message) {
        command.operation.switcher.result(command.operation.callback, command.operation.requestId, message, null);
    }
}
