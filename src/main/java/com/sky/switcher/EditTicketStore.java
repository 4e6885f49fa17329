package com.sky.switcher;

import android.content.Context;

/**
 * A pending library edit. The JavaScript side stores a ticket before it edits the library; while
 * one is pending, sends are refused, until libraryReady confirms it against the current library.
 * Kept in the "switch-edit" preferences, and in memory for the dispatch threads.
 */
final class EditTicketStore {
    private static volatile String pendingTicket = "";

    private EditTicketStore() {}

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("switch-edit", Context.MODE_PRIVATE);
    }

    static synchronized void storeEditTicket(Context context, String ticket) {
        if (ticket == null || !ticket.matches("[A-Za-z0-9_.:-]{1,96}")) throw new IllegalArgumentException("edit_ticket_invalid");
        if (!prefs(context).edit().putString("ticket", ticket).commit()) throw new IllegalStateException("settings_write_failed");
        pendingTicket = ticket;
    }

    /** True while an edit is pending. */
    static boolean isTicketValid() {
        return !pendingTicket.isEmpty();
    }

    /** Clears the pending ticket once it matches and the library is at that generation and revision. */
    static synchronized void confirmTicket(Context context, String ticket, String generation, long revision) {
        LibraryStore.LibrarySnapshot snapshot = LibraryStore.getSnapshot();
        if (pendingTicket.isEmpty() || !pendingTicket.equals(ticket) || !snapshot.generation.equals(generation)
                || snapshot.revision != revision) throw new IllegalStateException("stale_library");
        clearPendingTicket(context);
    }

    static synchronized void clearPendingTicket(Context context) {
        prefs(context).edit().remove("ticket").commit();
        pendingTicket = "";
    }
}
