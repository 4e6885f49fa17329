package com.sky.switcher;

/**
 * Main thread step that answers the request with no value and the given reason code.
 */
final class ReadFailureTask implements Runnable {
    final ReadExternalFileTask task;
    final String reason;

    ReadFailureTask(ReadExternalFileTask task, String reason) {
        this.task = task;
        this.reason = reason;
    }

    @Override
    public void run() {
        task.command.operation.switcher.result(task.command.operation.callback, task.command.operation.requestId,
                null, reason);
    }
}
