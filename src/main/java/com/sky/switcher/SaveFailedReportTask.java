/*
 * Posted to switcher.main when saving a cropped floating-ball image throws. It follows the save
 * task back to the originating operation and reports operation_failed.
 */
package com.sky.switcher;

class SaveFailedReportTask implements Runnable {
    final BitmapSaveTask saveTask;

    SaveFailedReportTask(BitmapSaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        FloatingBallImageTask imageTask = saveTask.callback.imageTask;
        ImageOperationTask operation = imageTask.operation;
        operation.switcher.result(operation.callback, operation.requestId, null,
                "operation_failed");
    }
}
