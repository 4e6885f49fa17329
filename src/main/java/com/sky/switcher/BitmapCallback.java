/*
 * Receives the outcome of the floating-ball crop dialog. A cropped bitmap goes to the IO executor
 * to be saved, while a cancel ends the request with neither data nor an error.
 */
package com.sky.switcher;

import android.graphics.Bitmap;

class BitmapCallback implements ImageCropper.CropCallback {
    final FloatingBallImageTask imageTask;

    BitmapCallback(FloatingBallImageTask imageTask) {
        this.imageTask = imageTask;
    }

    @Override
    public void onCropped(Bitmap bitmap) {
        SkyAndroidSwitch.IO.execute(new BitmapSaveTask(this, bitmap));
    }

    @Override
    public void onCancelled() {
        ImageOperationTask operation = imageTask.operation;
        operation.switcher.result(operation.callback, operation.requestId, null, null);
    }
}
