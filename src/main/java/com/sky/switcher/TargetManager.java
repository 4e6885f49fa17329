/*
 * Finds installed game clients and keeps the user's choice of client for each service family ("cn"
 * or "international") in the "switch-settings" SharedPreferences. listTargets queries the package
 * manager with an NFC NDEF_DISCOVERED probe and filters the results through GamePackages. It
 * builds one JSON record per package, then adds user-known ids that the probe missed and flags
 * them as custom. Selection state is stored under "family", "target-<family>", "custom-targets",
 * "cleared-clients", "signer-<id>" and "targetRevision", and the mutating methods are static
 * synchronized. TargetResolver reads the target list once, so it can resolve many requests without
 * repeating the query, while resolveSelectedTarget and launchTarget query again on every call.
 */
package com.sky.switcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TargetManager {
    /**
     * Both keys hold JSON arrays serialized as strings; the readers below fall back to an empty
     * array when the stored text is missing, empty or unparsable.
     */
    private static final String CUSTOM_TARGETS_KEY = "custom-targets";
    private static final String CLEARED_CLIENTS_KEY = "cleared-clients";

    /**
     * A successful result carries a target and the empty string as error, and a failed one carries
     * a null target and a user-facing message, so callers branch on hasTarget rather than on
     * error.
     */
    static final class TargetResult {
        final JSONObject target;
        final String error;

        TargetResult(JSONObject target, String error) {
            this.target = target;
            this.error = error;
        }

        boolean hasTarget() {
            return target != null;
        }
    }

    /**
     * Takes a snapshot when it is built: it lists the targets and resolves both families into
     * either a target or an error message. Later lookups only read these maps, so preference
     * changes made after create() are not seen until a new resolver is built.
     */
    static final class TargetResolver {
        private final Context context;
        private final JSONArray customTargets;
        private final Map<String, JSONObject> targetsByFamily = new HashMap<>();
        private final Map<String, String> errorsByFamily = new HashMap<>();

        private TargetResolver(Context context) throws Exception {
            // Prefers the application context so that a resolver kept for a long time does not
            // hold the caller's possibly shorter-lived context; it uses the passed context when
            // that is null.
            this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
            customTargets = TargetManager.listTargets(context);
            // Each family ends up in exactly one of the two maps, because loadTarget stores either
            // a target or a selection error.
            for (String family : new String[] { "cn", "international" }) {
                loadTarget(family);
            }
        }

        static TargetResolver create(Context context) throws Exception {
            return new TargetResolver(context);
        }

        /**
         * An empty stored id means no explicit choice, and RegionPackages.selectMatchingEntry then
         * decides among the listed entries of that family.
         */
        private void loadTarget(String family) throws Exception {
            String selectedId = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE)
                .getString("target-" + family, "");
            JSONObject target = TargetManager.findTargetEntry(customTargets, family, selectedId);
            if (target != null) {
                targetsByFamily.put(family, target);
            } else {
                errorsByFamily.put(family, TargetManager.buildSelectionError(customTargets, family, selectedId));
            }
        }

        JSONObject getTarget(String family) {
            return targetsByFamily.get(family);
        }

        String getError(String family) {
            return errorsByFamily.get(family);
        }

        /**
         * Tries the family the user last selected, then cn, then international, and returns the
         * first family that resolved to a target, or null if neither did.
         */
        JSONObject getDefaultTarget() {
            JSONObject selected = targetsByFamily.get(TargetManager.getSelectedFamily(context));
            if (selected != null) {
                return selected;
            }
            for (String family : new String[] { "cn", "international" }) {
                JSONObject target = targetsByFamily.get(family);
                if (target != null) {
                    return target;
                }
            }
            return null;
        }

        TargetResult resolveFamily(String rawFamily) {
            return resolveTarget(rawFamily, "");
        }

        /**
         * Has two paths: a non-empty id that is not cleared must name an exact listed entry whose
         * trusted flag is set and whose family agrees; otherwise the request resolves by family
         * from the preloaded selection. "test" is refused before either path.
         */
        TargetResult resolveTarget(String rawFamily, String rawTargetId) {
            if ("test".equals(rawFamily)) {
                return new TargetResult(null, "测试服徽章不能发给正式客户端");
            }
            // A cleared id is treated as if none was given, so the request falls back to the
            // family's selected target instead of failing. For example, "x.y" listed in
            // cleared-clients becomes "" and takes the family path.
            String targetId = TargetManager.isClientCleared(context, rawTargetId) ? "" : rawTargetId;
            if (targetId != null && !targetId.isEmpty()) {
                JSONObject selected = null;
                // JSON read errors during the scan are swallowed, which leaves selected null and
                // yields the "client no longer on the phone" message.
                try {
                    for (int i = 0; i < customTargets.length(); i++) {
                        JSONObject candidate = customTargets.getJSONObject(i);
                        if (targetId.equals(candidate.optString("id"))) {
                            selected = candidate;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
                if (selected == null) {
                    return new TargetResult(null, "这个客户端已不在手机上");
                }
                if (!selected.optBoolean("trusted")) {
                    return new TargetResult(null, "请先在栖光里确认这个客户端");
                }
                // "cn" maps to cn and "global" maps to international. Any other raw value,
                // including null or empty, takes the entry's own family, so the check below can
                // only fail for an explicit "cn" or "global". For example, "global" with an entry
                // whose family is "cn" gives the mismatch error.
                String family = "cn".equals(rawFamily)
                    ? "cn"
                    : ("global".equals(rawFamily)
                        ? "international"
                        : selected.optString("family"));
                if (!family.equals(selected.optString("family"))) {
                    return new TargetResult(null, "这枚徽章的服别和所选客户端不一致");
                }
                return new TargetResult(selected, "");
            }
            // Same mapping as above, except that an unrecognised raw family uses the family stored
            // in preferences instead of an entry's family.
            String family = "cn".equals(rawFamily)
                ? "cn"
                : ("global".equals(rawFamily) ? "international" : TargetManager.getSelectedFamily(context));
            JSONObject target = targetsByFamily.get(family);
            if (target != null) {
                return new TargetResult(target, "");
            }
            String error = errorsByFamily.get(family);
            // Reached only when the family is neither cn nor international, for example when the
            // stored "family" preference holds another value, since those two families always have
            // a target or an error.
            return new TargetResult(null, error == null ? "请先选择已安装的游戏" : error);
        }
    }

    /**
     * Never throws: a missing, empty or malformed stored string gives an empty array.
     */
    private static JSONArray loadCustomTargets(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE);
        String raw = prefs.getString(CUSTOM_TARGETS_KEY, "[]");
        try {
            return new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Flattens the entries into parallel arrays of id, family and trusted flag, lets
     * RegionPackages.selectMatchingEntry pick an id, and maps that id back to its entry. getString
     * makes any entry without "id" throw. An empty pick gives null.
     */
    private static JSONObject findTargetEntry(JSONArray rawTargets, String family, String selectedId) throws Exception {
        String[] ids = new String[rawTargets.length()];
        String[] families = new String[rawTargets.length()];
        boolean[] trusted = new boolean[rawTargets.length()];
        for (int i = 0; i < rawTargets.length(); i++) {
            JSONObject entry = rawTargets.getJSONObject(i);
            ids[i] = entry.getString("id");
            families[i] = entry.optString("family");
            trusted[i] = entry.optBoolean("trusted");
        }
        String resolved = RegionPackages.selectMatchingEntry(family, selectedId, ids, families, trusted);
        if (resolved.isEmpty()) {
            return null;
        }
        // The family must match as well as the id, so an id that is listed only under the other
        // family gives null.
        for (int i = 0; i < rawTargets.length(); i++) {
            if (resolved.equals(ids[i]) && family.equals(families[i])) {
                return rawTargets.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONArray listTargets(Context context) throws Exception {
        // Activities that handle this NDEF_DISCOVERED view of a fixed web URI with the default
        // category are the candidate game clients; the query is not limited to one package.
        Intent launchProbe = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://sky.thatg.co/?s=discovery-only"))
            .addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(launchProbe, 0);
        JSONArray targets = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        LinkedHashMap<String, ResolveInfo> firstActivityByPackage = new LinkedHashMap<>();
        LinkedHashMap<String, JSONArray> activityNamesByPackage = new LinkedHashMap<>();
        // First pass: groups the resolve results by package, keeping the first ResolveInfo in
        // query order (LinkedHashMap) and collecting each distinct activity name. Items without
        // activity info or a name are dropped.
        for (ResolveInfo item : activities) {
            ActivityInfo info = item.activityInfo;
            if (info == null || info.name == null || info.name.isEmpty()) {
                continue;
            }
            String packageName = info.packageName;
            String knownFamily = familyOfPackage(packageName);
            // A package counts as known if GamePackages recognises it or if its prefix gives a
            // family. This flag goes to GamePackages.isSupportedBuild together with the match
            // quality, the exported and enabled states and whether a permission is required.
            boolean hasKnownPackage = GamePackages.isGamePackage(packageName) || !knownFamily.isEmpty();
            if (!GamePackages.isSupportedBuild(
                packageName,
                item.match,
                info.exported,
                info.enabled,
                info.applicationInfo != null && info.applicationInfo.enabled,
                info.permission != null && !info.permission.isEmpty(),
                hasKnownPackage
            )) {
                continue;
            }
            if (!firstActivityByPackage.containsKey(packageName)) {
                firstActivityByPackage.put(packageName, item);
            }
            JSONArray names = activityNamesByPackage.get(packageName);
            if (names == null) {
                names = new JSONArray();
                activityNamesByPackage.put(packageName, names);
            }
            if (!containsString(names, info.name)) {
                names.put(info.name);
            }
        }
        for (Map.Entry<String, ResolveInfo> entry : firstActivityByPackage.entrySet()) {
            String packageName = entry.getKey();
            ActivityInfo info = entry.getValue().activityInfo;
            String family = familyOfPackage(packageName);
            // A package that passed the filter but has no recognised prefix is listed as
            // international.
            if (family.isEmpty()) {
                family = "international";
            }
            if (!seen.add(packageName)) {
                continue;
            }
            // getPackageInfo throws NameNotFoundException if the package was removed after the
            // query, and that exception propagates out of the whole listing.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // getLongVersionCode exists from API 28; older releases only expose the int
            // versionCode field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
            JSONObject target = new JSONObject();
            target.put("id", packageName);
            target.put("packageName", packageName);
            target.put("activity", info.name);
            target.put("family", family);
            target.put("activities", activityNamesByPackage.get(packageName));
            target.put("trusted", SignerVerifier.isSignerPinned(context, packageName));
            // A failed fingerprint lookup is stored as an empty string so that one package cannot
            // stop the listing.
            try {
                target.put("signerSha256", SignerVerifier.getSignatureFingerprint(context, packageName));
            } catch (Exception signatureError) {
                target.put("signerSha256", "");
            }
            target.put("versionCode", versionCode);
            target.put("versionName", packageInfo.versionName);
            // Uses fixed channel names for the ".huawei" and ".bilibili" suffixes and for the base
            // cn package; otherwise it uses the last package segment. For example,
            // "com.netease.sky.foo" gives "foo".
            String displayName = packageName.endsWith(".huawei")
                ? "华为渠道"
                : (packageName.endsWith(".bilibili")
                    ? "哔哩哔哩渠道"
                    : (packageName.equals("com.netease.sky") ? "官方渠道" : packageName.substring(packageName.lastIndexOf('.') + 1)));
            String label = family.equals("cn")
                ? "国服 · " + displayName
                : "国际服";
            // International packages other than com.tgc.sky.android show their app label. When
            // that label is empty or equals one of the two stock game titles they show the package
            // name instead, so two clients with the stock title still get distinct labels.
            if (family.equals("international") && !packageName.equals("com.tgc.sky.android")) {
                CharSequence applicationLabel = info.applicationInfo.loadLabel(context.getPackageManager());
                String applicationLabelText = applicationLabel == null ? "" : applicationLabel.toString().trim();
                label = applicationLabelText.isEmpty() || applicationLabelText.equals("光·遇") || applicationLabelText.equals("Sky")
                    ? "国际服 · " + packageName
                    : "国际服 · " + applicationLabelText;
            }
            target.put("label", label);
            // True only for one package at one exact version code.
            target.put("userVerified", packageName.equals("com.netease.sky.huawei") && versionCode == 412659L);
            targets.put(target);
        }
        // The merge runs first so that markCustomTargets can also flag the entries it appends.
        addClearedTargets(context, targets, seen);
        markCustomTargets(context, targets);
        return targets;
    }

    /**
     * Tries three launch routes in order: the package's default launch intent, a fixed boot
     * activity name, and the activity recorded in the target. If none is usable, it throws
     * "launch_unavailable".
     */
    static void launchTarget(Context context) throws Exception {
        JSONObject selected = resolveSelectedTarget(context);
        String packageName = selected.getString("packageName");
        PackageManager manager = context.getPackageManager();
        Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            launchIntent = launchIntentFor(manager, packageName, "com.tgc.sky.TGCBootActivity");
        }
        if (launchIntent == null) {
            launchIntent = launchIntentFor(manager, packageName, selected.optString("activity", ""));
        }
        if (launchIntent == null) {
            throw new IllegalStateException("launch_unavailable");
        }
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Lists the launcher entries of other apps, one per package, with a label that falls back to
     * the package name, sorted by Collator for Locale.CHINA.
     */
    static JSONArray listLaunchableApps(Context context) throws Exception {
        PackageManager manager = context.getPackageManager();
        Intent launcherProbe = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchers = manager.queryIntentActivities(launcherProbe, 0);
        ArrayList<JSONObject> apps = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        String selfPackage = context.getPackageName();
        for (ResolveInfo launcher : launchers) {
            String packageName = launcher.activityInfo == null ? null : launcher.activityInfo.packageName;
            // seen.add is evaluated last, so a disabled or unexported launcher activity does not
            // claim its package, and a later usable activity of the same package can still be
            // listed.
            if (packageName == null || packageName.equals(selfPackage)
                || !launcher.activityInfo.exported || !launcher.activityInfo.enabled
                || !seen.add(packageName)) {
                continue;
            }
            CharSequence label = launcher.loadLabel(manager);
            String normalizedLabel = label == null ? "" : label.toString().trim();
            JSONObject option = new JSONObject();
            option.put("id", packageName);
            option.put("label", normalizedLabel.isEmpty() ? packageName : normalizedLabel);
            apps.add(option);
        }
        Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(apps, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject left, JSONObject right) {
                return collator.compare(left.optString("label"), right.optString("label"));
            }
        });
        JSONArray result = new JSONArray();
        for (JSONObject app : apps) {
            result.put(app);
        }
        return result;
    }

    /**
     * Returns 0 when never written. saveTarget and removeCustomTarget increment it, so a caller
     * can compare values to detect a change of selection.
     */
    static long getTargetRevision(Context context) {
        return context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE)
            .getLong("targetRevision", 0);
    }

    /**
     * Applies the same selection rule as TargetResolver.loadTarget but queries again. A failure
     * becomes "target_not_installed" when buildSelectionError reports that no client of the family
     * is listed (its message begins with the checked prefix), and "target_selection_required"
     * otherwise.
     */
    static JSONObject resolveSelectedTarget(Context context) throws Exception {
        String family = getSelectedFamily(context);
        String selectedId = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE)
            .getString("target-" + family, "");
        JSONArray rawTargets = listTargets(context);
        JSONObject returned = findTargetEntry(rawTargets, family, selectedId);
        if (returned != null) {
            return returned;
        }
        String error = buildSelectionError(rawTargets, family, selectedId);
        throw new IllegalStateException(error.startsWith("未安装") ? "target_not_installed" : "target_selection_required");
    }

    /**
     * Any value other than "international", including null, is labelled as cn.
     */
    static String familyLabel(String family) {
        return "international".equals(family) ? "国际服" : "国服";
    }

    static String getSelectedFamily(Context context) {
        return context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE)
            .getString("family", "cn");
    }

    /**
     * The prefix must be followed by a dot or end the name: "com.netease.sky.huawei" gives cn,
     * "com.tgc.sky.android" gives international, and "com.netease.skyx" gives "".
     */
    static String familyOfPackage(String packageName) {
        if (packageName.equals("com.netease.sky") || packageName.startsWith("com.netease.sky.")) {
            return "cn";
        }
        if (packageName.equals("com.tgc.sky.android") || packageName.startsWith("com.tgc.sky.")) {
            return "international";
        }
        return "";
    }

    /**
     * Returns the ids of stored custom entries plus any selected ids that have no family prefix.
     * For example, a stored target-international of "org.example.game" is included, but
     * "com.tgc.sky.android" is not.
     */
    private static HashSet<String> getKnownTargetIds(Context context) {
        HashSet<String> ids = new HashSet<>();
        JSONArray customTargets = loadCustomTargets(context);
        for (int i = 0; i < customTargets.length(); i++) {
            try {
                String id = customTargets.getJSONObject(i).optString("id");
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            } catch (Exception ignored) {
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE);
        for (String family : new String[] { "cn", "international" }) {
            String selectedId = prefs.getString("target-" + family, "");
            if (selectedId != null && !selectedId.isEmpty() && familyOfPackage(selectedId).isEmpty()) {
                ids.add(selectedId);
            }
        }
        return ids;
    }

    static JSONObject buildTargetJson(Context context, String rawPackage, String requestedFamily) throws Exception {
        String packageName = rawPackage == null ? "" : rawPackage.trim();
        // Requires at least two dot-separated segments, each starting with a letter: "a.b" passes,
        // while "sky" or "1a.b" throw "target_unavailable".
        if (!packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
            throw new IllegalArgumentException("target_unavailable");
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalArgumentException("target_unavailable");
        }
        if (packageInfo.applicationInfo == null || !packageInfo.applicationInfo.enabled) {
            throw new IllegalArgumentException("target_unavailable");
        }
        // Runs the same discovery probe as listTargets but limited to this package, and only the
        // first match is used.
        List<ResolveInfo> launchActivities = manager.queryIntentActivities(
            new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://sky.thatg.co/?s=discovery-only"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(packageName),
            0
        );
        ResolveInfo activity = launchActivities.isEmpty() ? null : launchActivities.get(0);
        // Only a match whose category rank is at least MATCH_CATEGORY_SCHEME_SPECIFIC_PART sets
        // origin; matches at the scheme, host or path level do not.
        boolean origin = activity != null && (activity.match & IntentFilter.MATCH_CATEGORY_MASK)
            >= IntentFilter.MATCH_CATEGORY_SCHEME_SPECIFIC_PART;
        String knownFamily = familyOfPackage(packageName);
        boolean serviceSelected = "cn".equals(requestedFamily) || "international".equals(requestedFamily);

        if (knownFamily.isEmpty() && !origin && !serviceSelected) {
            // 服别未知时只返回安装信息，并标记 needsFamily。
            JSONObject candidate = new JSONObject();
            candidate.put("id", packageName);
            candidate.put("packageName", packageName);
            candidate.put("family", "");
            candidate.put("needsFamily", true);
            CharSequence applicationLabel = packageInfo.applicationInfo.loadLabel(manager);
            candidate.put("label", applicationLabel == null || applicationLabel.toString().trim().isEmpty()
                ? packageName
                : applicationLabel.toString().trim());
            candidate.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
            candidate.put("trusted", SignerVerifier.isSignerPinned(context, packageName));
            try {
                candidate.put("signerSha256", SignerVerifier.getSignatureFingerprint(context, packageName));
            } catch (Exception signatureError) {
                candidate.put("signerSha256", "");
            }
            return candidate;
        }

        // An unprefixed package without origin must still be launchable from the launcher.
        if (knownFamily.isEmpty() && !origin && manager.getLaunchIntentForPackage(packageName) == null) {
            throw new IllegalArgumentException("launch_unavailable");
        }

        // The family comes from the prefix first, then origin (international), then the request.
        // When this line is reached with neither prefix nor origin, the early return guarantees
        // that the requested family is cn or international.
        String family = knownFamily.isEmpty() ? (origin ? "international" : requestedFamily) : knownFamily;
        String activityName = activity == null || activity.activityInfo == null ? "" : activity.activityInfo.name;
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode()
            : packageInfo.versionCode;
        JSONObject target = new JSONObject();
        target.put("id", packageName);
        target.put("packageName", packageName);
        target.put("activity", activityName);
        target.put("family", family);
        target.put("trusted", SignerVerifier.isSignerPinned(context, packageName));
        try {
            target.put("signerSha256", SignerVerifier.getSignatureFingerprint(context, packageName));
        } catch (Exception signatureError) {
            target.put("signerSha256", "");
        }
        target.put("versionCode", versionCode);
        target.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
        String displayName = packageName.endsWith(".huawei")
            ? "华为渠道"
            : (packageName.endsWith(".bilibili")
                ? "哔哩哔哩渠道"
                : (packageName.equals("com.netease.sky") ? "官方渠道" : packageName.substring(packageName.lastIndexOf('.') + 1)));
        CharSequence applicationLabel = packageInfo.applicationInfo.loadLabel(manager);
        String applicationLabelText = applicationLabel == null ? "" : applicationLabel.toString().trim();
        // Only prefixed cn packages use the channel display name. Every other case uses the app
        // label rule from listTargets, and com.tgc.sky.android gets the bare international label.
        String label = knownFamily.isEmpty() || !family.equals("cn")
            ? (packageName.equals("com.tgc.sky.android")
                ? "国际服"
                : (family.equals("cn") ? "国服 · " : "国际服 · ")
                    + (applicationLabelText.isEmpty() || applicationLabelText.equals("光·遇") || applicationLabelText.equals("Sky")
                        ? packageName : applicationLabelText))
            : "国服 · " + displayName;
        target.put("label", label);
        target.put("userVerified", packageName.equals("com.netease.sky.huawei") && versionCode == 412659L);
        return target;
    }

    /**
     * Passes no family, so an unprefixed package without origin comes back as a needsFamily
     * candidate.
     */
    static JSONObject describeTarget(Context context, String packageName) throws Exception {
        return buildTargetJson(context, packageName, "");
    }

    synchronized static void selectTarget(Context context, String family, String id) throws Exception {
        saveTarget(context, family, id, "");
    }

    /**
     * An empty id clears that family's selection. A non-empty id must be listed under that family
     * or must build under it. For example, "com.tgc.sky.android" with "cn" fails both checks,
     * because buildTargetJson returns international, and the call throws "target_unavailable".
     */
    synchronized static void saveTarget(Context context, String family, String id, String signerSha256) throws Exception {
        if (!family.equals("cn") && !family.equals("international")) {
            throw new IllegalArgumentException("family_invalid");
        }
        if (!id.isEmpty()) {
            JSONArray targets = listTargets(context);
            boolean found = false;
            for (int i = 0; i < targets.length(); i++) {
                JSONObject target = targets.getJSONObject(i);
                if (id.equals(target.getString("id")) && family.equals(target.getString("family"))) {
                    found = true;
                }
            }
            if (!found) {
                try {
                    found = family.equals(buildTargetJson(context, id, family).getString("family"));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (!found) {
                throw new IllegalArgumentException("target_unavailable");
            }
        }

        SharedPreferences.Editor edit = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE).edit();
        if (!id.isEmpty()) {
            // The signer pin is written only when verifyPinnedSigner returns a value.
            String verifiedSignerSha256 = SignerVerifier.verifyPinnedSigner(context, id, signerSha256);
            if (verifiedSignerSha256 != null) {
                edit.putString("signer-" + id, verifiedSignerSha256);
            }
            // Unprefixed ids have their chosen family recorded in the custom list so that
            // addClearedTargets and familyOfTarget can place them later.
            if (familyOfPackage(id).isEmpty()) {
                edit.putString(CUSTOM_TARGETS_KEY, updateCustomTargetFamily(context, id, family).toString());
            }
            edit.putString(CLEARED_CLIENTS_KEY, removeString(getClearedClients(context), id).toString());
        }
        edit.putString("family", family)
            .putString("target-" + family, id)
            .putLong("targetRevision", getTargetRevision(context) + 1L);
        // commit is synchronous, so a failed write throws instead of leaving the in-memory and
        // stored selection out of step.
        if (!edit.commit()) {
            throw new IllegalStateException("settings_write_failed");
        }
    }

    /**
     * Accepts only ids from getKnownTargetIds. It drops the id from the custom list and its signer
     * pin, adds it to the cleared list once, empties any selection that points at it and bumps the
     * revision, all in one commit.
     */
    synchronized static void removeCustomTarget(Context context, String id) throws Exception {
        if (id == null || id.isEmpty() || !getKnownTargetIds(context).contains(id)) {
            throw new IllegalArgumentException("target_unavailable");
        }
        JSONArray customTargets = loadCustomTargets(context);
        JSONArray nextCustomTargets = new JSONArray();
        for (int i = 0; i < customTargets.length(); i++) {
            JSONObject target = customTargets.getJSONObject(i);
            if (!id.equals(target.optString("id"))) {
                nextCustomTargets.put(target);
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(CUSTOM_TARGETS_KEY, nextCustomTargets.toString())
            .remove("signer-" + id);
        JSONArray clearedClients = getClearedClients(context);
        boolean alreadyCleared = false;
        for (int i = 0; i < clearedClients.length(); i++) {
            if (id.equals(clearedClients.optString(i))) {
                alreadyCleared = true;
            }
        }
        if (!alreadyCleared) {
            clearedClients.put(id);
        }
        edit.putString(CLEARED_CLIENTS_KEY, clearedClients.toString());
        if (id.equals(prefs.getString("target-cn", ""))) {
            edit.putString("target-cn", "");
        }
        if (id.equals(prefs.getString("target-international", ""))) {
            edit.putString("target-international", "");
        }
        edit.putLong("targetRevision", getTargetRevision(context) + 1L);
        if (!edit.commit()) {
            throw new IllegalStateException("settings_write_failed");
        }
    }

    /**
     * Does nothing for a null, empty or not-cleared id, and does not bump targetRevision.
     */
    synchronized static void unclearClient(Context context, String id) throws Exception {
        if (id == null || id.isEmpty() || !isClientCleared(context, id)) {
            return;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE).edit();
        edit.putString(CLEARED_CLIENTS_KEY, removeString(getClearedClients(context), id).toString());
        if (!edit.commit()) {
            throw new IllegalStateException("settings_write_failed");
        }
    }

    /**
     * Reads and empties the cleared list in one synchronized step and returns the list as it was
     * before clearing. An empty list skips the write.
     */
    synchronized static JSONArray takeClearedClients(Context context) throws Exception {
        JSONArray clearedClients = getClearedClients(context);
        if (clearedClients.length() == 0) {
            return clearedClients;
        }
        SharedPreferences.Editor edit = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE).edit();
        edit.putString(CLEARED_CLIENTS_KEY, "[]");
        if (!edit.commit()) {
            throw new IllegalStateException("settings_write_failed");
        }
        return clearedClients;
    }

    /**
     * Sets the family on every entry with this id, or appends a minimal {id, family} entry when
     * none matches. It only builds the array; the caller persists it.
     */
    private static JSONArray updateCustomTargetFamily(Context context, String id, String family) throws Exception {
        JSONArray customTargets = loadCustomTargets(context);
        JSONArray nextCustomTargets = new JSONArray();
        boolean updated = false;
        for (int i = 0; i < customTargets.length(); i++) {
            JSONObject target = customTargets.getJSONObject(i);
            if (id.equals(target.optString("id"))) {
                target.put("family", family);
                updated = true;
            }
            nextCustomTargets.put(target);
        }
        if (!updated) {
            JSONObject selectedTarget = new JSONObject();
            selectedTarget.put("id", id);
            selectedTarget.put("family", family);
            nextCustomTargets.put(selectedTarget);
        }
        return nextCustomTargets;
    }

    /**
     * Entries that cannot be read are skipped, so marking never fails the listing.
     */
    private static void markCustomTargets(Context context, JSONArray targets) {
        HashSet<String> customIds = getKnownTargetIds(context);
        for (int i = 0; i < targets.length(); i++) {
            try {
                JSONObject target = targets.getJSONObject(i);
                if (customIds.contains(target.optString("id"))) {
                    target.put("custom", true);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * For each known id that the probe missed and whose stored family is cn or international,
     * rebuilds the target for that family. It adds the target only if the built family agrees and
     * the id is new. Packages that are no longer installed throw and are skipped.
     */
    private static void addClearedTargets(Context context, JSONArray targets, HashSet<String> existingIds) {
        for (String id : getKnownTargetIds(context)) {
            if (existingIds.contains(id)) {
                continue;
            }
            String family = familyOfTarget(context, id);
            if (!family.equals("cn") && !family.equals("international")) {
                continue;
            }
            try {
                JSONObject target = buildTargetJson(context, id, family);
                if (family.equals(target.optString("family")) && existingIds.add(id)) {
                    targets.put(target);
                }
            } catch (Exception ignored) {
            }
        }
    }

    static boolean isClientCleared(Context context, String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        JSONArray clearedClients = getClearedClients(context);
        for (int i = 0; i < clearedClients.length(); i++) {
            if (id.equals(clearedClients.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The family stored in the custom list takes precedence. Otherwise the id is looked up among
     * the selections, with cn checked before international, and "" means unknown.
     */
    private static String familyOfTarget(Context context, String id) {
        JSONArray customTargets = loadCustomTargets(context);
        for (int i = 0; i < customTargets.length(); i++) {
            try {
                JSONObject target = customTargets.getJSONObject(i);
                if (id.equals(target.optString("id"))) {
                    return target.optString("family");
                }
            } catch (Exception ignored) {
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE);
        if (id.equals(prefs.getString("target-cn", ""))) {
            return "cn";
        }
        if (id.equals(prefs.getString("target-international", ""))) {
            return "international";
        }
        return "";
    }

    /**
     * Counts the listed entries of the family. With none, the message says the game is not
     * installed. With a stored id, it asks the user to select and confirm a client. Otherwise it
     * says several channels are installed and one must be chosen in the floating window.
     */
    private static String buildSelectionError(JSONArray rawTargets, String family, String selectedId) throws Exception {
        int familyCount = 0;
        boolean selectedInstalled = false;
        for (int i = 0; i < rawTargets.length(); i++) {
            JSONObject target = rawTargets.getJSONObject(i);
            if (!family.equals(target.optString("family"))) {
                continue;
            }
            familyCount++;
            if (selectedId != null && !selectedId.isEmpty() && selectedId.equals(target.optString("id"))) {
                selectedInstalled = true;
            }
        }
        if (familyCount == 0) {
            return "未安装" + familyLabel(family) + "光遇";
        }
        if (selectedInstalled || (selectedId != null && !selectedId.isEmpty())) {
            return "请先选择并确认" + familyLabel(family) + "客户端";
        }
        return "装了多个" + familyLabel(family) + "渠道，请先在悬浮窗里选定";
    }

    private static JSONArray getClearedClients(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE);
        String raw = prefs.getString(CLEARED_CLIENTS_KEY, "[]");
        try {
            return new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Copies everything except value. Non-string items are written back as empty strings.
     */
    private static JSONArray removeString(JSONArray source, String value) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            Object item = source.get(i);
            String text = item instanceof String ? (String) item : "";
            if (!value.equals(text)) {
                result.put(text);
            }
        }
        return result;
    }

    private static boolean containsString(JSONArray source, String value) {
        if (source == null) {
            return false;
        }
        for (int i = 0; i < source.length(); i++) {
            if (value.equals(source.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a fully qualified (dotted) activity name that is enabled, exported and not guarded
     * by a permission. Any failure, including NameNotFoundException, returns null so that the
     * caller tries its next route.
     */
    private static Intent launchIntentFor(PackageManager manager, String packageName, String activityName) {
        if (activityName == null || activityName.isEmpty() || activityName.indexOf('.') < 0) {
            return null;
        }
        try {
            ActivityInfo info = manager.getActivityInfo(new ComponentName(packageName, activityName), 0);
            if (!info.enabled || !info.exported || (info.permission != null && !info.permission.isEmpty())) {
                return null;
            }
            return new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(packageName, activityName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (PackageManager.NameNotFoundException error) {
            return null;
        }
    }
}
