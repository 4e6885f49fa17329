package com.sky.switcher;

import org.json.JSONObject;

/**
 * Confirms an edit ticket against a library generation and revision read from the JSON payload.
 */
final class LibraryRevisionTask implements Runnable {
    final OperationTask operation;
    final JSONObject json;

    LibraryRevisionTask(OperationTask operation, JSONObject json) {
        this.operation = operation;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            // A missing or non-string key throws, as does a failed confirm; either is reported as
            // stale_library.
            EditTicketStore.confirmTicket(operation.context,
                    json.getString("ticket"), json.getString("generation"),
                    json.getLong("revision"));
            operation.switcher.result(operation.callback, operation.requestId, Boolean.TRUE, null);
        } catch (Exception ignored) {
            operation.switcher.result(operation.callback, operation.requestId, null, "stale_library");
        }
    }
}
