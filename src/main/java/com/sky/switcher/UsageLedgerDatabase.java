/*
 * SQLite ledger of usage events with a two-step lifecycle. beginUsage inserts a 'prepared' row and
 * marks its attempt as in flight, and finishUsage moves that row to 'submitted' or 'failed'.
 * loadPendingUsage reports unacknowledged submitted rows, plus prepared rows whose attempt is not
 * in flight in this process. acknowledge marks events as acked and trims old acked rows. Refusals
 * are kept in their own capped table. A single shared instance serves all callers, and every
 * method that touches the database or the in-memory set is synchronized so the two stay in step.
 */
package com.sky.switcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsageLedgerDatabase extends SQLiteOpenHelper {
    /**
     * attempt is UNIQUE, so beginUsage with a reused attempt throws from insertOrThrow.
     */
    static final String CREATE_USAGE_SQL =
        "CREATE TABLE usage (eventId TEXT PRIMARY KEY, attempt TEXT NOT NULL UNIQUE, "
            + "scopeGen TEXT NOT NULL, lendItemId TEXT NOT NULL, at INTEGER NOT NULL, "
            + "server TEXT NOT NULL, targetPackage TEXT NOT NULL, count INTEGER NOT NULL, "
            + "leaseRevision INTEGER NOT NULL, status TEXT NOT NULL, acked INTEGER NOT NULL DEFAULT 0)";
    static final String CREATE_REFUSALS_SQL =
        "CREATE TABLE refusals (id INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, "
            + "lendItemId TEXT NOT NULL, server TEXT NOT NULL, targetPackage TEXT NOT NULL, "
            + "reason TEXT NOT NULL)";
    /**
     * Rows come back in insertion order. Column 7 is status and column 8 is attempt, which
     * loadPendingUsage reads by position.
     */
    static final String PENDING_QUERY_SQL = "SELECT eventId,lendItemId,at,server,targetPackage,count,"
        + "leaseRevision,status,attempt FROM usage WHERE acked=0 AND scopeGen=? AND "
        + "status IN ('submitted','prepared') ORDER BY rowid";
    private static final int MAX_ACKED_USAGE = 2000;
    private static final int MAX_REFUSALS = 500;
    private static UsageLedgerDatabase instance;
    /**
     * Attempts begun but not yet finished in this process. A prepared row left from an earlier
     * process is not in this set, so it is reported as pending.
     */
    private final Set<String> preparedAttempts = new HashSet<>();

    private UsageLedgerDatabase(Context context) {
        // Schema version 1; onUpgrade rejects any other version.
        super(context, "space-usage.db", null, 1);
    }

    static synchronized UsageLedgerDatabase getInstance(Context context) {
        // Uses the application context so the shared instance does not hold the caller's context.
        if (instance == null) instance = new UsageLedgerDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_USAGE_SQL);
        database.execSQL(CREATE_REFUSALS_SQL);
        database.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        // Serves the acked and scopeGen filter in PENDING_QUERY_SQL.
        database.execSQL("CREATE INDEX usage_pending ON usage(acked,scopeGen)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        throw new IllegalStateException("usage_schema_unsupported");
    }

    private String getOrCreateEpoch(SQLiteDatabase database) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM metadata WHERE key='ledgerEpoch'", null)) {
            if (cursor.moveToFirst()) return cursor.getString(0);
        }
        // A random 16-hex-character epoch, created once per database and stored. After clearAll a
        // new one is made, so reused attempts get new event IDs.
        String epoch = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        ContentValues values = new ContentValues();
        values.put("key", "ledgerEpoch");
        values.put("value", epoch);
        database.insertOrThrow("metadata", null, values);
        return epoch;
    }

    synchronized String beginUsage(
        String attempt,
        String eventPrefix,
        String scopeGeneration,
        String lendItemId,
        String server,
        String targetPackage,
        long count,
        long leaseRevision
    ) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            // For prefix p, epoch E and attempt a, the event ID is "p:E:a".
            String eventId = eventPrefix + ":" + getOrCreateEpoch(database) + ":" + attempt;
            ContentValues values = new ContentValues();
            values.put("eventId", eventId);
            values.put("attempt", attempt);
            values.put("scopeGen", scopeGeneration);
            values.put("lendItemId", lendItemId);
            values.put("at", System.currentTimeMillis());
            values.put("server", server);
            values.put("targetPackage", targetPackage);
            values.put("count", count);
            values.put("leaseRevision", leaseRevision);
            values.put("status", "prepared");
            database.insertOrThrow("usage", null, values);
            database.setTransactionSuccessful();
            // Added only after the insert succeeds; a failed insert throws and rolls back first.
            preparedAttempts.add(attempt);
            return eventId;
        } finally {
            database.endTransaction();
        }
    }

    synchronized void finishUsage(String attempt, boolean success) {
        try {
            ContentValues values = new ContentValues();
            values.put("status", success ? "submitted" : "failed");
            // Only a 'prepared' row changes, so a second finish or an unknown attempt updates
            // nothing.
            getWritableDatabase().update("usage", values, "attempt=? AND status='prepared'",
                new String[] {attempt});
        } finally {
            // Runs in finally, so the attempt leaves the in-flight set even if the update throws.
            preparedAttempts.remove(attempt);
        }
    }

    synchronized void recordRefusal(
        String lendItemId,
        String server,
        String targetPackage,
        String reason
    ) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("at", System.currentTimeMillis());
            // Null fields are stored as empty strings to satisfy the NOT NULL columns.
            values.put("lendItemId", lendItemId == null ? "" : lendItemId);
            values.put("server", server == null ? "" : server);
            values.put("targetPackage", targetPackage == null ? "" : targetPackage);
            values.put("reason", reason);
            database.insert("refusals", null, values);
            // Deletes the 501st newest row and everything older, keeping the newest 500. With 500
            // rows or fewer, the subquery yields NULL and nothing is deleted.
            database.execSQL("DELETE FROM refusals WHERE id <= (SELECT id FROM refusals "
                + "ORDER BY id DESC LIMIT 1 OFFSET " + MAX_REFUSALS + ")");
        } catch (Exception exception) {
            // Failures are logged and swallowed, so recording a refusal never throws to the
            // caller.
            Log.w("SkyBorrowed", "拒绝记录未能落盘", exception);
        }
    }

    synchronized JSONArray loadPendingUsage(String scopeGeneration, int maxItems) throws Exception {
        JSONArray usage = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(PENDING_QUERY_SQL,
            new String[] {scopeGeneration})) {
            // Stops once maxItems rows are collected; skipped rows don't count toward the limit.
            while (cursor.moveToNext() && usage.length() < maxItems) {
                // Skips prepared rows whose attempt is still in flight in this process.
                if ("prepared".equals(cursor.getString(7)) && preparedAttempts.contains(cursor.getString(8))) continue;
                usage.put(new JSONObject()
                    .put("eventId", cursor.getString(0))
                    .put("lendItemId", cursor.getString(1))
                    .put("at", cursor.getLong(2))
                    .put("server", cursor.getString(3))
                    .put("targetPackage", cursor.getString(4))
                    .put("count", cursor.getLong(5))
                    .put("leaseRevision", cursor.getLong(6)));
            }
        }
        return usage;
    }

    synchronized int acknowledge(JSONArray eventIds) throws Exception {
        // Batches over 200 IDs are rejected before any write.
        if (eventIds.length() > 200) throw new IllegalArgumentException("ack_invalid");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            int changed = 0;
            ContentValues values = new ContentValues();
            values.put("acked", 1);
            for (int index = 0; index < eventIds.length(); index++) {
                // Counts every matched row, including rows already acked; unknown IDs add 0.
                changed += database.update("usage", values, "eventId=?",
                    new String[] {eventIds.getString(index)});
            }
            // Keeps the newest 2000 acked rows in the same transaction as the acks. Unacked rows
            // are never deleted here.
            database.execSQL("DELETE FROM usage WHERE acked=1 AND rowid <= (SELECT rowid FROM usage "
                + "WHERE acked=1 ORDER BY rowid DESC LIMIT 1 OFFSET " + MAX_ACKED_USAGE + ")");
            database.setTransactionSuccessful();
            return changed;
        } finally {
            database.endTransaction();
        }
    }

    synchronized void clearAll() {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("usage", null, null);
            database.delete("refusals", null, null);
            // Removing the epoch makes the next beginUsage create a fresh one.
            database.delete("metadata", "key='ledgerEpoch'", null);
            preparedAttempts.clear();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
