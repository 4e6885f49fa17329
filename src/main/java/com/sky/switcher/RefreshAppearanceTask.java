package com.sky.switcher;

/**
 * Refreshes the overlay appearance, then reports state; any failure is reported as
 * operation_failed instead.
 * Main-thread step after the handle image saved: refresh the overlay, then reply with the state.
 */
final class RefreshAppearanceTask implements Runnable {
    final OperationTask operation;
    final BitmapSaveTask saveTask;

    RefreshAppearanceTask(OperationTask operation) {
        this.operation = operation;
        this.saveTask = null;
    }

    RefreshAppearanceTask(BitmapSaveTask saveTask) {
        this.operation = null;
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        if (saveTask != null) {
            runAfterSave();
            return;
        }
        try {
            // State is returned only after the refresh succeeds, so callers see the refreshed
            // appearance.
            OverlayPreviewService.refreshAppearance();
            operation.switcher.returnState(operation.context, operation.callback, operation.requestId);
        } catch (Exception ignored) {
            operation.switcher.result(operation.callback, operation.requestId, null, "operation_failed");
        }
    }

    private void runAfterSave() {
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
