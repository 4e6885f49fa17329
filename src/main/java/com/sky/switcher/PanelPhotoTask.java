/*
 * Shows the panel background adjust dialog for a chosen photo, but only while the request is still
 * the one recorded in switcher.panelPhotoRequestId. A stale request or a missing activity recycles
 * the bitmap. Only the missing-activity case also ends the request with operation_failed. The
 * dialog result goes to PanelPhotoCallback, whose save task repeats the id check before writing.
 */
package com.sky.switcher;

import android.app.Activity;
import android.content.Context;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

class PanelPhotoTask implements Runnable {
    final SkyAndroidSwitch switcher;
    final String requestId;
    final PanelPhotoStore.PanelPhoto photo;
    final Context context;
    final UniJSCallback callback;

    PanelPhotoTask(SkyAndroidSwitch switcher, String requestId, PanelPhotoStore.PanelPhoto photo, Context context, UniJSCallback callback) {
        this.switcher = switcher;
        this.requestId = requestId;
        this.photo = photo;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!requestId.equals(switcher.panelPhotoRequestId)) {
            photo.bitmap.recycle();
            return;
        }
        final Activity activity;
        try {
            activity = switcher.activity();
        } catch (Exception noActivity) {
            photo.bitmap.recycle();
            switcher.finishPanelPhoto(context, callback, requestId, "operation_failed", false);
            return;
        }
        BackgroundImageDialogs.showAdjustDialog(activity, photo, new PanelPhotoCallback(this));
    }
}
