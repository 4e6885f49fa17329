package com.sky.switcher;

/**
 * Refreshes the overlay appearance, then reports state; any failure is reported as
 * operation_failed instead.
 */
final class RefreshAppearanceBackupTask implements Runnable {
    final OperationTask operation;

    RefreshAppearanceBackupTask(OperationTask operation) {
        this.operation = operation;
    }

    @Override
    public void run() {
        try {
            // State is returned only after the refresh succeeds, so callers see the refreshed
            // appearance.
            OverlayPreviewService.refreshAppearance();
            operation.switcher.returnState(operation.context, operation.callback, operation.requestId);
        } catch (Exception ignored) {
            operation.switcher.result(operation.callback, operation.requestId, null, "operation_failed");
        }
    }
}
