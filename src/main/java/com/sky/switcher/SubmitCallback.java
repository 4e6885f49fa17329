/*
 * Runnable that passes the chosen result text to the dispatch callback, with the success flag set
 * only when the recorded outcome is submitted.
 */
package com.sky.switcher;

class SubmitCallback implements Runnable {
    final RecordTask record;
    final String result;

    SubmitCallback(RecordTask record, String result) {
        this.record = record;
        this.result = result;
    }

    @Override
    public void run() {
        record.launch.dispatch.callback.onResult(result, "submitted".equals(record.outcome));
    }
}
