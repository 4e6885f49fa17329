/*
 * Runs on the IO executor and writes the cropped bitmap through HandleImageStore, then posts a
 * follow-up to switcher.main. That follow-up is RefreshAppearanceTask on success or
 * SaveFailedReportTask on any exception, so the request gets a later step either way.
 */
package com.sky.switcher;

import android.graphics.Bitmap;
import android.util.Log;

class BitmapSaveTask implements Runnable {
    final BitmapCallback callback;
    final Bitmap bitmap;

    BitmapSaveTask(BitmapCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        try {
            HandleImageStore.saveBitmap(callback.imageTask.operation.context, bitmap);
            callback.imageTask.operation.switcher.main.post(new RefreshAppearanceTask(this));
        } catch (Exception saveError) {
            Log.w("SkyAndroidSwitch", "悬浮球图片保存失败", saveError);
            callback.imageTask.operation.switcher.main.post(new SaveFailedReportTask(this));
        }
    }
}
