package com.sky.switcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Delivers the preview result on the given handler's thread.
 */
final class PreviewResultReceiver extends ResultReceiver {
    final FocusedPreviewTask task;

    PreviewResultReceiver(FocusedPreviewTask task, Handler handler) {
        super(handler);
        this.task = task;
    }

    @Override
    protected void onReceiveResult(int code, Bundle data) {
        // The result code and bundle are ignored; any result just reports the current state.
        task.switcher.returnState(task.context, task.callback, task.requestId);
    }
}
