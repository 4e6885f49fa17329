package com.sky.switcher;

import android.app.Activity;
import android.content.Context;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Runs a focused overlay preview for one request; every path answers the same callback with the
 * request id it was built with.
 */
final class FocusedPreviewTask implements Runnable {
    final SkyAndroidSwitch switcher;
    final Activity activity;
    final Context context;
    final UniJSCallback callback;
    final String requestId;

    FocusedPreviewTask(SkyAndroidSwitch switcher, Activity activity, Context context, UniJSCallback callback, String requestId) {
        this.switcher = switcher;
        this.activity = activity;
        this.context = context;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        // A destroyed or unfocused activity cannot host the overlay, so the current state is
        // returned instead of starting it.
        if (activity.isDestroyed() || !activity.hasWindowFocus()) {
            switcher.returnState(context, callback, requestId);
            return;
        }
        try {
            PaletteBridge.startOverlay(activity, true, new PreviewResultReceiver(this, switcher.main));
        } catch (Exception ignored) {
            // Stops any partly started preview before reporting state, so a failed start leaves no
            // overlay behind.
            OverlayPreviewService.stopPreview(context);
            switcher.returnState(context, callback, requestId);
        }
    }
}
