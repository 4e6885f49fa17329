/*
 * Saves an adjusted panel photo with its pan and zoom on the IO executor. It then closes the
 * request through finishPanelPhoto, with true on success or operation_failed on error.
 */
package com.sky.switcher;

import android.content.Context;
import android.util.Log;

class PanelPhotoSaveTask implements Runnable {
    final PanelPhotoCallback callback;
    final PanelPhotoStore.PanelPhoto photo;

    PanelPhotoSaveTask(PanelPhotoCallback callback, PanelPhotoStore.PanelPhoto photo) {
        this.callback = callback;
        this.photo = photo;
    }

    @Override
    public void run() {
        PanelPhotoTask task = callback.task;
        // A request id that no longer matches switcher.panelPhotoRequestId means this request is
        // not the current one. The bitmap is recycled and nothing is reported for it.
        if (!task.requestId.equals(task.switcher.panelPhotoRequestId)) {
            photo.bitmap.recycle();
            return;
        }
        try {
            Context context = task.context;
            PanelPhotoStore.savePhoto(context, photo.bitmap, photo.panX, photo.panY, photo.zoom);
            task.switcher.finishPanelPhoto(task.context, task.callback, task.requestId, null, true);
        } catch (Exception ioError) {
            Log.w("SkyAndroidSwitch", "悬浮窗背景保存失败", ioError);
            task.switcher.finishPanelPhoto(task.context, task.callback, task.requestId, "operation_failed", false);
        }
    }
}
