package com.sky.switcher;

/**
 * Main-thread step after the handle image saved: refresh the overlay, then reply with the state.
 */
class RefreshAppearanceTask implements Runnable {
    final BitmapSaveTask saveTask;

    RefreshAppearanceTask(BitmapSaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        FloatingBallImageTask imageTask = saveTask.callback.imageTask;
        ImageOperationTask operation = imageTask.operation;
        try {
            OverlayPreviewService.refreshAppearance();
            operation.switcher.returnState(operation.context, operation.callback, operation.requestId);
        } catch (Exception error) {
            operation.switcher.result(operation.callback, operation.requestId, null,
                    "operation_failed");
        }
    }
}
