package com.sky.switcher;

/**
 * Main thread step that answers the request with the Base64 content and no error.
 */
final class ReadSuccessTask implements Runnable {
    final ReadExternalFileTask task;
    final String content;

    ReadSuccessTask(ReadExternalFileTask task, String content) {
        this.task = task;
        this.content = content;
    }

    @Override
    public void run() {
        task.command.operation.switcher.result(task.command.operation.callback, task.command.operation.requestId,
                content, null);
    }
}
