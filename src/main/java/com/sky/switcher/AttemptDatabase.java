/*
 * Stores send attempts in one SQLite file, one row per attempt id, through a singleton whose
 * reading and writing methods are synchronized. saveAttempt lets a row change only while its
 * outcome is 'unknown', and the read methods count 'submitted' rows and order by rowid, not by at.
 * importLegacy copies a JSON list in once, and clearAttempts empties the table but keeps unknown
 * ids in memory so that their late reports are dropped.
 */
package com.sky.switcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AttemptDatabase extends SQLiteOpenHelper {
    /**
     * Every column is NOT NULL; toValues fills missing JSON fields with empty strings and at with
     * 0, so inserts built from it do not fail on nulls.
     */
    static final String CREATE_TABLE_SQL = "CREATE TABLE attempts (attempt TEXT PRIMARY KEY, generation TEXT NOT NULL, target TEXT NOT NULL, badgeId TEXT NOT NULL, origin TEXT NOT NULL, outcome TEXT NOT NULL, code TEXT NOT NULL, at INTEGER NOT NULL)";
    /**
     * The inner query counts submitted rows per badge and takes the highest rowid as seq; the join
     * fetches that row's at, so lastAt is the time stored on the most recently inserted submitted
     * row, not the largest at.
     */
    static final String SUMMARY_SQL = "SELECT a.badgeId,a.n,b.at,a.seq FROM (SELECT badgeId,COUNT(*) AS n,MAX(rowid) AS seq FROM attempts WHERE outcome='submitted' GROUP BY badgeId) a JOIN attempts b ON b.rowid=a.seq";
    private static AttemptDatabase instance;
    // Attempts still marked unknown when the history was cleared; later reports for them are ignored.
    private final Set<String> unknownAttempts = new LinkedHashSet<>();

    private AttemptDatabase(Context context) {
        super(context, "switch-sends.db", null, 1);
    }

    static synchronized AttemptDatabase getInstance(Context context) {
        if (instance == null) instance = new AttemptDatabase(context.getApplicationContext());
        return instance;
    }

    /**
     * optString gives an empty string for an absent key and optLong gives 0, so a missing at is
     * stored as 0 and a negative one, say -5, is clamped to 0.
     */
    private static ContentValues toValues(JSONObject value) {
        ContentValues values = new ContentValues();
        for (String key : new String[] {"attempt","generation","target","badgeId","origin","outcome","code"}) values.put(key, value.optString(key));
        values.put("at", Math.max(0L, value.optLong("at")));
        return values;
    }

    /**
     * lastAt and lastSeq come from the badge with the highest seq, not the largest at: badge A
     * with seq 3 at 1000 and badge B with seq 7 at 900 give lastAt 900 and lastSeq 7. With no
     * submitted rows the result holds zeros and an empty badges array.
     */
    synchronized JSONObject getSummary() throws Exception {
        JSONArray badges = new JSONArray();
        long total = 0L, latest = 0L, latestSeq = 0L;
        try (Cursor cursor = getReadableDatabase().rawQuery(SUMMARY_SQL, null)) {
            while (cursor.moveToNext()) {
                long count = cursor.getLong(1), at = cursor.getLong(2), seq = cursor.getLong(3);
                total += count;
                if (seq > latestSeq) {
                    latest = at;
                    latestSeq = seq;
                }
                badges.put(new JSONObject().put("id", cursor.getString(0)).put("count", count)
                        .put("lastAt", at).put("lastSeq", seq));
            }
        }
        return new JSONObject().put("total", total).put("lastAt", latest)
                .put("lastSeq", latestSeq).put("badges", badges).put("history", "available_records");
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        db.execSQL("CREATE INDEX recent_attempts ON attempts(at DESC)");
        db.execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.execSQL("CREATE INDEX IF NOT EXISTS badge_outcome ON attempts(badgeId,outcome)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { throw new IllegalStateException("send_schema_unsupported"); }

    /**
     * The marker and the rows share one transaction, so any throw, such as a non-object entry in
     * getJSONObject, rolls both back and a later call retries the whole list; CONFLICT_IGNORE
     * keeps any row already stored under the same attempt id.
     */
    synchronized void importLegacy(JSONArray legacy) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            boolean migrated;
            try (Cursor cursor = db.rawQuery("SELECT value FROM metadata WHERE key='legacyMigrated'", null)) { migrated = cursor.moveToFirst(); }
            if (!migrated) {
                for (int index = 0; index < legacy.length(); index++) {
                    JSONObject value = legacy.getJSONObject(index);
                    if (!value.optString("attempt").isEmpty() && !value.optString("badgeId").isEmpty()) {
                        ContentValues values = toValues(value);
                        values.put("target", "");
                        db.insertWithOnConflict("attempts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
                ContentValues marker = new ContentValues();
                marker.put("key", "legacyMigrated");
                marker.put("value", Long.toString(System.currentTimeMillis()));
                db.insertOrThrow("metadata", null, marker);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * The query takes the 200 rows with the highest rowid, newest first; the loop below reverses
     * them so the result runs oldest to newest, each carrying its rowid as seq.
     */
    synchronized JSONArray getRecentAttempts() throws Exception {
        JSONArray newestFirst = new JSONArray();
        String[] columns = {"attempt","generation","target","badgeId","origin","outcome","code"};
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT attempt,generation,target,badgeId,origin,outcome,code,at,rowid FROM attempts ORDER BY rowid DESC LIMIT 200", null)) {
            while (cursor.moveToNext()) {
                JSONObject value = new JSONObject();
                for (int column = 0; column < columns.length; column++) value.put(columns[column], cursor.getString(column));
                value.put("at", cursor.getLong(7)).put("seq", cursor.getLong(8));
                newestFirst.put(value);
            }
        }
        JSONArray ordered = new JSONArray();
        for (int index = newestFirst.length() - 1; index >= 0; index--) ordered.put(newestFirst.get(index));
        return ordered;
    }

    /**
     * Reports for ids remembered by clearAttempts are dropped before the outcome is validated. A
     * stored id must keep its generation and badgeId or the transaction rolls back with
     * attempt_identity_changed, and a stored outcome other than 'unknown' is final. An 'unknown'
     * row is updated in place, keeping its rowid and so its place in recent and summary ordering.
     */
    synchronized void saveAttempt(JSONObject value) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String attempt = value.getString("attempt");
            String outcome = value.getString("outcome");
            if (unknownAttempts.contains(attempt)) {
                db.setTransactionSuccessful();
                return;
            }
            if (!SendOutcomes.isValid(outcome)) throw new IllegalArgumentException("outcome_invalid");
            boolean exists;
            try (Cursor cursor = db.rawQuery("SELECT generation,badgeId,outcome FROM attempts WHERE attempt=?", new String[] {attempt})) {
                exists = cursor.moveToFirst();
                if (exists && (!cursor.getString(0).equals(value.getString("generation"))
                        || !cursor.getString(1).equals(value.getString("badgeId")))) {
                    throw new IllegalStateException("attempt_identity_changed");
                }
                if (exists && !cursor.getString(2).equals("unknown")) {
                    db.setTransactionSuccessful();
                    return;
                }
            }
            if (exists) db.update("attempts", toValues(value), "attempt=?", new String[] {attempt});
            else db.insertOrThrow("attempts", null, toValues(value));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    synchronized JSONObject getBadgeStats(String badgeId) throws Exception {
        long count = 0L;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM attempts WHERE badgeId=? AND outcome='submitted'", new String[] {badgeId})) {
            if (cursor.moveToFirst()) count = cursor.getLong(0);
        }
        long lastAt = 0L;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT at FROM attempts WHERE badgeId=? AND outcome='submitted' ORDER BY rowid DESC LIMIT 1", new String[] {badgeId})) {
            if (cursor.moveToFirst()) lastAt = cursor.getLong(0);
        }
        return new JSONObject().put("count", count).put("lastAt", lastAt);
    }

    /**
     * Clears every row. It first remembers up to 512 of the newest unknown ids so that late reports
     * for them stay ignored.
     */
    synchronized void clearAttempts() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the 512 newest unknown ids by rowid are remembered; a late report for an older
            // one is stored again as a new row after the clear.
            try (Cursor cursor = db.rawQuery("SELECT attempt FROM attempts WHERE outcome='unknown' ORDER BY rowid DESC LIMIT 512", null)) {
                while (cursor.moveToNext()) unknownAttempts.add(cursor.getString(0));
            }
            // LinkedHashSet iterates in insertion order, so this drops the earliest-added ids
            // until 1024 remain: 900 stored plus 300 new gives 1200, and the first 176 are
            // removed. Re-adding an id already present does not move it.
            while (unknownAttempts.size() > 1024) {
                Iterator<String> iterator = unknownAttempts.iterator();
                iterator.next();
                iterator.remove();
            }
            // Only the attempts table is emptied; the legacyMigrated marker in metadata stays, so
            // importLegacy does not import again after a clear.
            db.delete("attempts", null, null);
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
}
