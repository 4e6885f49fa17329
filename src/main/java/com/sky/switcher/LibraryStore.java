/*
 * Keeps the badge library as an immutable snapshot in a volatile field, replaced only by loadState
 * from the JSON file on disk or by saveLibrary from a checked edit. A saved edit must name the
 * current generation and revision. It is cross-checked against its embedded backup document and
 * written atomically, and then becomes a new snapshot with a fresh generation and the revision
 * plus one. Attempt history lives in AttemptDatabase, and this class mirrors it as cached journal
 * text, per-badge counters and last-submit times. Writers are synchronized on the class, while
 * snapshot and counter readers take no lock.
 */
package com.sky.switcher;

import android.content.Context;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryStore {
    /**
     * One cap, 16 MiB = 16,777,216 bytes, is shared by readLimited, writeAtomic and the backup
     * check in saveLibrary.
     */
    static final int MAX_FILE_BYTES = 16 * 1024 * 1024;
    /**
     * Maps a badge id to the time in ms of its latest submitted attempt. It is a plain HashMap,
     * and every method that touches it is synchronized.
     */
    private static final Map<String, Long> submittedAt = new HashMap<>();
    /**
     * The map is replaced whole and never mutated, so an unlocked reader sees either the old map
     * or the new one.
     */
    private static volatile Map<String, ListSorter.Score> badgeCounters = Collections.emptyMap();
    /**
     * Holds the recent attempts as JSON text, and getJournal parses a fresh array from it on each
     * call.
     */
    private static String journalJson = "[]";
    /**
     * Starts with a random generation, revision 0, no backup and no rows. It stays that way until
     * loadState finds a library file, so a first edit must be based on this generation.
     */
    private static volatile LibrarySnapshot snapshot = new LibrarySnapshot(UUID.randomUUID().toString(), 0, "", Collections.emptyList());

    /**
     * Holds one validated library row. A bad or missing id or name, or a non-integer cooldown,
     * fails the row, while the other fields are blanked, truncated or clamped instead.
     */
    static final class Badge {
        final String id, name, secondary, sku, server, client, uri, account, categoryId, category, art;
        final boolean favorite, noMagic;
        final int cooldownSec;
        Badge(JSONObject row) throws Exception {
            id = row.getString("id");
            // Ids are 1 to 96 letters, digits, underscores, dots or hyphens. Anything else fails
            // the whole row and with it the whole load or save.
            if (!id.matches("[A-Za-z0-9_.-]{1,96}")) throw new IllegalArgumentException("display_invalid");
            name = truncate(row.getString("name"), 160);
            secondary = truncate(row.optString("secondary"), 160);
            // sku is trimmed and then held to the uppercase pattern, while art below is checked
            // untrimmed.
            sku = sanitizeArt(row.optString("sku"));
            server = sanitizeServer(row.optString("server"));
            client = sanitizeClient(row.optString("client"));
            uri = canonicalUrlOrEmpty(row.optString("uri"));
            favorite = row.optBoolean("favorite");
            noMagic = row.optBoolean("noMagic");
            String artValue = row.optString("art");
            art = artValue.matches("[A-Z0-9-]{1,96}") ? artValue : "";
            account = truncate(row.optString("account"), 64);
            categoryId = truncate(row.optString("categoryId"), 96);
            category = truncate(row.optString("category"), 64);
            // -2 means the catalog cooldown applies; out-of-range values become -1
            int value = row.has("cooldownSec") ? row.getInt("cooldownSec") : -2;
            // 31536000 is kept, and 31536001 or -3 become -1; -1 and -2 pass through unchanged.
            cooldownSec = value < -2 || value > 31536000 ? -1 : value;
        }
        NdefMessage toNdefMessage() {
            // A tag can be written only for a row with a canonical link, and the message holds
            // that single URI record.
            if (uri.isEmpty()) throw new IllegalStateException("\u5fbd\u7ae0\u6570\u636e\u4e0d\u5b8c\u6574");
            return new NdefMessage(new NdefRecord[]{NdefRecord.createUri(uri)});
        }
        int cooldownSeconds(Context context) {
            // -2 defers to the catalog, which gives -1 when the SKU has no entry or the lookup
            // fails. Any other stored value wins, including -1.
            return cooldownSec == -2 ? BadgeCatalog.cooldownFor(context, sku) : cooldownSec;
        }
        /**
         * The resolver is consulted only for rows with a link. When the resolver finds a target,
         * the error is cleared; otherwise the resolver's error text is passed on.
         */
        TargetManager.TargetResult checkTarget(TargetManager.TargetResolver resolver) {
            // The same text toMenuItem shows for a badge that cannot be sent; "" when it can.
            if (uri.isEmpty()) return new TargetManager.TargetResult(null, "\u6570\u636e\u4e0d\u5b8c\u6574");
            TargetManager.TargetResult resolved = resolver.resolveTarget(server, client);
            return new TargetManager.TargetResult(resolved.target, resolved.hasTarget() ? "" : resolved.error);
        }
        BadgeItem toMenuItem(TargetManager.TargetResolver resolver) {
            // The meta line joins the account (or a placeholder), a server label and the category
            // name if set, separated by a middle dot. Server "test" and "" both get the default
            // label.
            String meta = (account.isEmpty() ? "\u672a\u6807\u6ce8\u8d26\u53f7" : account) + " \u00b7 " +
                    ("cn".equals(server) ? "\u56fd\u670d" : "global".equals(server) ? "\u56fd\u9645\u670d" : "\u8ddf\u968f\u9ed8\u8ba4") +
                    (category.isEmpty() ? "" : " \u00b7 " + category);
            // A row without a link gets the same fixed error text as checkTarget and never reaches
            // the resolver.
            if (uri.isEmpty()) return new BadgeItem(id, name, meta, sku, "\u6570\u636e\u4e0d\u5b8c\u6574", favorite, false, art);
            TargetManager.TargetResult resolved = resolver.resolveTarget(server, client);
            return new BadgeItem(id, name, meta, sku, resolved.hasTarget() ? "" : resolved.error, favorite, false, art);
        }
    }
    /**
     * Holds one immutable library version: the rows plus lookups derived from the backup JSON.
     * Derivation is best effort, so a parse error part-way keeps what was filled so far and leaves
     * the rest empty.
     */
    static final class LibrarySnapshot {
        final String generation; final long revision; final String backup; final List<Badge> rows;
        final Map<String, Badge> badgesById; final Map<String, Integer> menuOrder;
        final Map<String, Long> createdAt; final List<String> categories;
        LibrarySnapshot(String generation, long revision, String backup, List<Badge> rows) {
            this.generation = generation; this.revision = revision; this.backup = backup;
            this.rows = Collections.unmodifiableList(rows); Map<String, Badge> map = new HashMap<>();
            // parseBadges rejects duplicate ids, so no entry is overwritten here.
            for (Badge badge : rows) map.put(badge.id, badge);
            badgesById = Collections.unmodifiableMap(map);
            Map<String, Integer> order = new HashMap<>(); Map<String, Long> times = new HashMap<>();
            List<String> categories = new ArrayList<>(); Set<String> seenC = new HashSet<>();
            if (!backup.isEmpty()) try {
                // Both menuOrder and its ids may be absent. optJSONObject gives no order in that
                // case rather than an exception.
                JSONObject b = new JSONObject(backup); JSONArray ids = b.optJSONObject("menuOrder") == null ? null : b.optJSONObject("menuOrder").optJSONArray("ids");
                JSONArray authored = b.optJSONArray("badges"), cats = b.optJSONArray("categories");
                // Category ids keep first-seen order, and empty, over-96-character or repeated ids
                // are skipped: [a, b, a] gives [a, b].
                if (cats != null) for (int i = 0; i < cats.length(); i++) { JSONObject d = cats.optJSONObject(i); String id = d == null ? "" : d.optString("id"); if (!id.isEmpty() && id.length() <= 96 && seenC.add(id)) categories.add(id); }
                // putIfAbsent keeps the first index, so ids [x, y, x] map x to 0 and y to 1.
                if (ids != null) for (int i = 0; i < ids.length(); i++) order.putIfAbsent(ids.getString(i), i);
                // Deleted badges are included too, and a missing createdAt reads as 0.
                if (authored != null) for (int i = 0; i < authored.length(); i++) { JSONObject d = authored.getJSONObject(i); times.put(d.getString("id"), d.optLong("createdAt")); }
            } catch (Exception ignored) {}
            menuOrder = Collections.unmodifiableMap(order); createdAt = Collections.unmodifiableMap(times); this.categories = Collections.unmodifiableList(categories);
        }
    }

    static long getRevision() { return snapshot.revision; }
    static Map<String, ListSorter.Score> getBadgeCounters() { return badgeCounters; }
    /**
     * Returns "" for null, for empty input or for any link canonicalUrl rejects, instead of
     * throwing.
     */
    static String canonicalUrlOrEmpty(String value) {
        try { return value == null || value.isEmpty() ? "" : canonicalUrl(value); }
        catch (IllegalArgumentException ignored) { return ""; }
    }
    static Badge findBadge(String id) { return snapshot.badgesById.get(id); }
    /**
     * 0 means no submitted attempt is known for the id.
     */
    static synchronized long lastSubmittedAt(String id) {
        Long value = submittedAt.get(id);
        return value == null ? 0 : value;
    }

    // Accepts only sky.thatg.co root links carrying exactly one non-empty "s" parameter.
    static String canonicalUrl(String value) {
        if (value == null) throw new IllegalArgumentException("invalid_uri");
        String uri = value.trim();
        // Length, line breaks and NUL are checked before parsing, so such values never reach
        // Uri.parse.
        if (uri.isEmpty() || uri.length() > 8192 || uri.indexOf('\n') >= 0 || uri.indexOf('\r') >= 0 || uri.indexOf('\000') >= 0)
            throw new IllegalArgumentException("invalid_uri");
        if (uri.length() >= 7 && uri.regionMatches(true, 0, "http://", 0, 7)) uri = "https://" + uri.substring(7);
        else if (uri.length() >= 12 && uri.regionMatches(true, 0, "sky.thatg.co", 0, 12) &&
                (uri.length() == 12 || uri.charAt(12) == '/' || uri.charAt(12) == '?')) uri = "https://" + uri;
        Uri parsed = Uri.parse(uri);
        String path = parsed.getPath(); if (path == null || path.isEmpty()) path = "/";
        if (!"https".equals(parsed.getScheme()) || !"sky.thatg.co".equals(parsed.getHost()) ||
                parsed.getPort() != -1 || parsed.getUserInfo() != null || !"/".equals(path) ||
                parsed.getFragment() != null) throw new IllegalArgumentException("invalid_uri");
        // The query is cut from the raw text, not the parsed Uri, so its encoding stays exactly as
        // given.
        int query = uri.indexOf('?');
        if (query < 0) throw new IllegalArgumentException("invalid_uri");
        String raw = uri.substring(query + 1);
        int fragment = raw.indexOf('#'); if (fragment >= 0) raw = raw.substring(0, fragment);
        if (raw.isEmpty()) throw new IllegalArgumentException("invalid_uri");
        int count = 0; String payload = null;
        // split with -1 keeps empty parts. "s=a&t=b" passes, "s=a&s=b" fails with a count of 2,
        // and "s=" or a bare "s" fails as empty.
        for (String part : raw.split("&", -1)) {
            int eq = part.indexOf('='); String name = eq < 0 ? part : part.substring(0, eq);
            if ("s".equals(name)) { count++; payload = eq < 0 ? "" : part.substring(eq + 1); }
        }
        if (count != 1 || payload == null || payload.isEmpty()) throw new IllegalArgumentException("invalid_uri");
        // The result is rebuilt on the one accepted origin and root path, keeping every query
        // parameter in its original order.
        return "https://sky.thatg.co/?" + raw;
    }
    static Uri canonicalUri(String value) { return Uri.parse(canonicalUrl(value)); }
    /**
     * Builds the id-to-score map from summary rows. A row missing id, count or lastSeq throws and
     * leaves the published map unchanged.
     */
    private static void loadCounters(JSONArray attempts) throws Exception {
        Map<String, ListSorter.Score> next = new HashMap<>();
        for (int i = 0; i < attempts.length(); i++) {
            JSONObject row = attempts.getJSONObject(i);
            next.put(row.getString("id"), new ListSorter.Score(row.getLong("count"), row.getLong("lastSeq")));
        }
        // Only a changed map is published, so an unchanged summary keeps the same instance for
        // readers.
        if (!next.equals(badgeCounters)) badgeCounters = Collections.unmodifiableMap(next);
    }
    private static String truncate(String value, int max) { return value.length() <= max ? value : value.substring(0, max); }
    static synchronized JSONArray getJournal(Context context) throws Exception {
        return new JSONArray(journalJson);
    }
    static String sanitizeArt(String value) {
        String sku = value == null ? "" : value.trim();
        return sku.matches("[A-Z0-9-]{1,96}") ? sku : "";
    }
    static String sanitizeServer(String value) {
        String server = value == null ? "" : value.trim();
        // Any other value, including a case variant such as "CN", becomes "".
        return "cn".equals(server) || "global".equals(server) || "test".equals(server) ? server : "";
    }
    /**
     * Wipes the library, attempts, images and settings, then reloads from disk and throws if any
     * badge or journal entry survived.
     */
    static synchronized void purge(Context context) throws Exception {
        JSONObject empty = new JSONObject();
        // Basing the empty edit on the live generation and revision lets it pass saveLibrary's
        // stale check. It then gets a new generation like any other save.
        empty.put("baseGeneration", snapshot.generation);
        empty.put("baseRevision", snapshot.revision);
        // A minimal backup with no badges passes validateBackup against zero rows.
        empty.put("backup", "{\"app\":\"sky-badge\",\"version\":1,\"badges\":[]}");
        empty.put("rows", new JSONArray());
        saveLibrary(context, empty);
        writeAtomic(new AtomicFile(new File(context.getFilesDir(), "switch-journal.json")), "[]");
        HandleImageStore.reset(context);
        PanelPhotoStore.clearPhoto(context);
        AttemptDatabase.getInstance(context).clearAttempts();
        submittedAt.clear(); badgeCounters = Collections.emptyMap(); journalJson = "[]";
        // If either of these two commits fails, the purge stops. The clear of switch-edit below
        // ignores its result.
        if (!context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE).edit().clear().commit()
                || !context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE).edit().clear().commit())
            throw new IllegalStateException("settings_clear_failed");
        context.getSharedPreferences("switch-edit", Context.MODE_PRIVATE).edit().clear().commit();
        EditTicketStore.clearPendingTicket(context);
        // The reload rereads the file just written and the cleared database, so the check below
        // confirms the disk state, not only memory.
        loadState(context);
        if (!snapshot.rows.isEmpty() || new JSONObject(snapshot.backup).getJSONArray("badges").length() != 0 ||
                getJournal(context).length() != 0) throw new IllegalStateException("purge_unconfirmed");
    }
    static LibrarySnapshot getSnapshot() { return snapshot; }
    /**
     * Copies the stream into memory and throws the given message as soon as the total would pass
     * MAX_FILE_BYTES, so exactly MAX_FILE_BYTES bytes is still accepted. try-with-resources closes
     * the stream on every path.
     */
    static byte[] readLimited(InputStream input, String tooLarge) throws Exception {
        if (input == null) throw new IllegalArgumentException("file_unavailable");
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > MAX_FILE_BYTES) throw new IllegalArgumentException(tooLarge);
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
    static byte[] readBytes(InputStream input) throws Exception { return readLimited(input, "file_too_large"); }
    static String readBase64(InputStream input) throws Exception {
        // NO_WRAP yields a single line with no line breaks.
        return android.util.Base64.encodeToString(readLimited(input, "import_too_large"), android.util.Base64.NO_WRAP);
    }
    static String readUtf8(InputStream input) throws Exception {
        // Malformed or unmappable bytes throw instead of becoming replacement characters, so a
        // damaged file fails to load.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(readBytes(input))).toString();
    }
    /**
     * Runs in order: import the legacy journal file into the database, rebuild the attempt caches
     * from the database, then read the library file. A missing library file keeps the current
     * snapshot, and a file failing any check throws before the snapshot is replaced.
     */
    static synchronized void loadState(Context context) throws Exception {
        EditTicketStore.clearPendingTicket(context);
        AtomicFile legacy = new AtomicFile(new File(context.getFilesDir(), "switch-journal.json"));
        // The legacy file is read on every load. purge and resetJournal overwrite it with [].
        JSONArray legacyJournal = legacy.getBaseFile().exists() ? new JSONArray(readUtf8(legacy.openRead())) : new JSONArray();
        AttemptDatabase.getInstance(context).importLegacy(legacyJournal);
        submittedAt.clear();
        JSONArray summary = AttemptDatabase.getInstance(context).getSummary().getJSONArray("badges");
        loadCounters(summary);
        for (int i = 0; i < summary.length(); i++) {
            JSONObject row = summary.getJSONObject(i);
            submittedAt.put(row.getString("id"), row.getLong("lastAt"));
        }
        journalJson = AttemptDatabase.getInstance(context).getRecentAttempts().toString();
        AtomicFile file = libraryFile(context);
        if (!file.getBaseFile().exists()) return;
        JSONObject wrapper = new JSONObject(readUtf8(file.openRead()));
        if (wrapper.getInt("schemaVersion") != 1) throw new IllegalArgumentException("schema_mismatch");
        // UUID.fromString serves only to reject a malformed generation.
        String generation = wrapper.getString("generation"); UUID.fromString(generation);
        List<Badge> rows = parseBadges(wrapper.getJSONArray("rows"));
        // The stored rows must still match their backup, the same check saveLibrary applies before
        // writing.
        validateBackup(wrapper.getString("backup"), rows);
        if (wrapper.getLong("revision") < 0) throw new IllegalArgumentException();
        snapshot = new LibrarySnapshot(generation, wrapper.getLong("revision"), wrapper.getString("backup"), rows);
    }
    static String sanitizeClient(String value) {
        String client = value == null ? "" : value.trim();
        // A client needs at least two dot-separated segments, each starting with a letter: "a.b"
        // passes, while "ab" and "1a.b" fail.
        return !client.isEmpty() && client.length() <= 128 && client.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                ? client : "";
    }
    private static AtomicFile libraryFile(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "switch-library.json"));
    }
    private static List<Badge> parseBadges(JSONArray array) throws Exception {
        // The limit is checked before any row is parsed, so 1501 rows fail at once.
        if (array.length() > 1500) throw new IllegalArgumentException("too_many_badges");
        List<Badge> rows = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Badge badge = new Badge(array.getJSONObject(i));
            // A duplicate id fails the whole array rather than keeping one copy.
            if (!ids.add(badge.id)) throw new IllegalArgumentException("duplicate_id");
            rows.add(badge);
        }
        return rows;
    }
    /**
     * Size is measured in UTF-8 bytes, so multibyte text reaches the limit before its character
     * count does. On a write error, failWrite discards the partial file, the base file stays as it
     * was, and the error is rethrown.
     */
    static void writeAtomic(AtomicFile file, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_FILE_BYTES) throw new IllegalArgumentException("file_too_large");
        FileOutputStream output = null;
        try {
            output = file.startWrite(); output.write(bytes); file.finishWrite(output);
        } catch (Exception exception) {
            if (output != null) file.failWrite(output);
            throw exception;
        }
    }
    /**
     * Cross-checks rows against the backup. Active backup entries must match the rows one-to-one
     * by id, and each compared field must equal the same sanitizing of the backup entry's value.
     */
    static void validateBackup(String backupJson, List<Badge> rows) throws Exception {
        JSONObject backup = new JSONObject(backupJson);
        if (!"sky-badge".equals(backup.optString("app")) || backup.getInt("version") != 1)
            throw new IllegalArgumentException("backup_mismatch");
        JSONArray badges = backup.getJSONArray("badges");
        Map<String, JSONObject> active = new HashMap<>(); Set<String> seen = new HashSet<>();
        JSONObject display = backup.optJSONObject("androidDisplay");
        // A present androidDisplay block must carry cooldowns and version 1. getJSONObject throws
        // when cooldowns is missing.
        JSONObject cooldowns = display == null ? null : display.getJSONObject("cooldowns");
        if (display != null && display.getInt("version") != 1) throw new IllegalArgumentException("display_invalid");
        if (badges.length() > 1500) throw new IllegalArgumentException("too_many_badges");
        for (int i = 0; i < badges.length(); i++) {
            JSONObject row = badges.getJSONObject(i); String id = row.getString("id");
            if (!seen.add(id)) throw new IllegalArgumentException("duplicate_id");
            // An entry is active when deletedAt is absent or JSON null. Deleted entries still
            // count toward duplicates and the 1500 limit.
            if (!row.has("deletedAt") || row.isNull("deletedAt")) active.put(id, row);
        }
        // Equal counts, plus every row being found in active, make a one-to-one match because both
        // sides have unique ids.
        if (active.size() != rows.size()) throw new IllegalArgumentException("projection_count");
        for (Badge badge : rows) {
            JSONObject row = active.get(badge.id);
            if (row == null) throw new IllegalArgumentException("projection_id");
            JSONObject meta = row.getJSONObject("profile").optJSONObject("skyMeta");
            String url = meta == null ? "" : meta.optString("url"), sku = meta == null ? "" : meta.optString("sku");
            // Backup values pass through the same sanitizers as the Badge constructor, so a value
            // both sides blank compares equal.
            if (!badge.uri.equals(canonicalUrlOrEmpty(url)) || !badge.sku.equals(sanitizeArt(sku)) ||
                    !badge.server.equals(sanitizeServer(row.optString("server"))) ||
                    !badge.client.equals(sanitizeClient(row.optString("client"))) ||
                    badge.favorite != row.optBoolean("isFavorite"))
                throw new IllegalArgumentException("projection_mismatch");
            if (!badge.account.equals(truncate(row.optString("account"), 64))
                    || !badge.categoryId.equals(truncate(row.optString("categoryId"), 96)))
                throw new IllegalArgumentException("projection_mismatch");
            // When display cooldowns exist, each row needs a stored value of -1 or more that
            // equals its entry. A row left on -2 fails, and an id missing from cooldowns throws.
            if (cooldowns != null && (badge.cooldownSec < -1 ||
                    badge.cooldownSec != cooldowns.getInt(badge.id))) throw new IllegalArgumentException("projection_mismatch");
        }
    }
    /**
     * An edit must carry the generation and revision it was built on, so any save in between makes
     * it stale. Validation runs in full before the write, and the snapshot is swapped only after
     * the write succeeds.
     */
    static synchronized void saveLibrary(Context context, JSONObject edit) throws Exception {
        if (!snapshot.generation.equals(edit.getString("baseGeneration")) ||
                snapshot.revision != edit.getLong("baseRevision"))
            throw new IllegalStateException("stale_library");
        JSONArray rowData = edit.getJSONArray("rows");
        List<Badge> rows = parseBadges(rowData);
        String backupJson = edit.getString("backup");
        // The size is checked here as well as in writeAtomic, so an oversized backup fails before
        // validation parses it.
        if (backupJson.getBytes(StandardCharsets.UTF_8).length > MAX_FILE_BYTES)
            throw new IllegalArgumentException("file_too_large");
        validateBackup(backupJson, rows);
        // Each save gets a fresh random generation and the revision plus one: revision 4 becomes
        // 5.
        String generation = UUID.randomUUID().toString(); long revision = snapshot.revision + 1;
        JSONObject wrapper = new JSONObject();
        wrapper.put("schemaVersion", 1); wrapper.put("generation", generation);
        wrapper.put("revision", revision); wrapper.put("backup", backupJson);
        // The original row JSON is stored, not the sanitized fields, so loadState reruns the same
        // parsing on it.
        wrapper.put("rows", rowData);
        writeAtomic(libraryFile(context), wrapper.toString());
        snapshot = new LibrarySnapshot(generation, revision, backupJson, rows);
    }
    /**
     * Clears the database attempts, the in-memory caches and the legacy journal file, but keeps
     * the library.
     */
    static synchronized void resetJournal(Context context) throws Exception {
        AttemptDatabase.getInstance(context).clearAttempts();
        submittedAt.clear(); badgeCounters = Collections.emptyMap(); journalJson = "[]";
        writeAtomic(new AtomicFile(new File(context.getFilesDir(), "switch-journal.json")), "[]");
    }
    /**
     * Rejects attempts from an older generation, saves the attempt, then refreshes the cached
     * journal from the database's recent list. Counters are reloaded only for submitted outcomes.
     */
    static synchronized void recordAttempt(Context context, String attemptId, String generation,
                                           String target, String badgeId, String origin,
                                           String outcome, String code) throws Exception {
        if (!snapshot.generation.equals(generation)) throw new IllegalStateException("stale_library");
        JSONObject attempt = new JSONObject();
        attempt.put("attempt", attemptId); attempt.put("generation", generation);
        attempt.put("target", target); attempt.put("badgeId", badgeId);
        attempt.put("origin", origin); attempt.put("outcome", outcome);
        attempt.put("code", code); attempt.put("at", System.currentTimeMillis());
        AttemptDatabase.getInstance(context).saveAttempt(attempt);
        JSONArray attempts = AttemptDatabase.getInstance(context).getRecentAttempts();
        journalJson = attempts.toString();
        if ("submitted".equals(outcome))
            loadCounters(AttemptDatabase.getInstance(context).getSummary().getJSONArray("badges"));
        // Searches from the end for this attempt id and takes the stored time only when its
        // outcome is submitted. If the attempt is missing from the recent list, submittedAt stays
        // unchanged.
        for (int i = attempts.length() - 1; i >= 0; i--) {
            JSONObject row = attempts.getJSONObject(i);
            if (attemptId.equals(row.optString("attempt"))) {
                if ("submitted".equals(row.optString("outcome")))
                    submittedAt.put(badgeId, row.getLong("at"));
                break;
            }
        }
    }
}
