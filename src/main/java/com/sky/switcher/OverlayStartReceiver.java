package com.sky.switcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Reports an overlay start result on the given handler's thread.
 */
final class OverlayStartReceiver extends ResultReceiver {
    final SwitchCommandTask command;

    OverlayStartReceiver(SwitchCommandTask command, Handler handler) {
        super(handler);
        this.command = command;
    }

    @Override
    protected void onReceiveResult(int code, Bundle data) {
        // Only code 0 counts as success; any other code gives false with overlay_start_failed.
        command.operation.switcher.result(command.operation.callback, command.operation.requestId,
                code == 0, code == 0 ? null : "overlay_start_failed");
    }
}
