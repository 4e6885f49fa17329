/*
 * Shows the crop dialog for a picked floating-ball bitmap on the current activity and sends the
 * dialog's result to BitmapCallback.
 */
package com.sky.switcher;

import android.app.Activity;
import android.graphics.Bitmap;

class FloatingBallImageTask implements Runnable {
    final ImageOperationTask operation;
    final Bitmap bitmap;

    FloatingBallImageTask(ImageOperationTask operation, Bitmap bitmap) {
        this.operation = operation;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        final Activity activity;
        try {
            activity = operation.switcher.activity();
        } catch (Exception noActivity) {
            // With no activity no dialog will take ownership of the bitmap, so it is recycled here
            // before the request fails with operation_failed.
            bitmap.recycle();
            operation.switcher.result(operation.callback, operation.requestId, null,
                    "operation_failed");
            return;
        }
        ImageCropper.showCropDialog(activity, bitmap, new BitmapCallback(this));
    }
}
