/*
 * Runnable that records the attempt only while the library snapshot's generation still equals the
 * dispatch's library id, then chooses the result text and passes it in a SubmitCallback to the
 * dispatch's settler. A submitted outcome gives an empty result; any other outcome gives the
 * failure text.
 */
package com.sky.switcher;

/**
 * 把本次尝试记进库，然后结束这趟派发并回报结果.
 *
 * <p>Records the attempt, then finishes the dispatch and reports the result.
 */
class RecordTask implements Runnable {
    final LaunchTask launch;
    final String outcome;
    final String detail;
    final String failure;

    RecordTask(LaunchTask launch, String outcome, String detail, String failure) {
        this.launch = launch;
        this.outcome = outcome;
        this.detail = detail;
        this.failure = failure;
    }

    @Override
    public void run() {
        String result;
        try {
            // 只在库仍是本次派发时的那一代时记录
            if (LibraryStore.getSnapshot().generation.equals(launch.dispatch.libraryId)) {
                LibraryStore.recordAttempt(launch.dispatch.context, launch.dispatch.attemptId,
                        launch.dispatch.libraryId, launch.resolvedId, launch.dispatch.badgeId,
                        launch.dispatch.origin, outcome, detail);
            }
            result = "submitted".equals(outcome) ? "" : failure;
        } catch (Exception e) {
            TapDiagnostics.logEvent(launch.dispatch.context, "record-failed",
                    "attempt", launch.dispatch.attemptId,
                    "error", e.getClass().getSimpleName());
            // If recording throws after a submitted send, the caller gets a warning in place of
            // the empty result; other outcomes keep their failure text either way.
            result = "submitted".equals(outcome) ? "结果未能记下，请先检查游戏" : failure;
        }
        launch.dispatch.settler.finish(new SubmitCallback(this, result));
    }
}
