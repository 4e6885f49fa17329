package com.sky.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the host app in tests: an Activity of the host package, the module, and its replies. */
final class TestHost {
    static final String GAME = "com.netease.sky", GAME_ACTIVITY = "com.tgc.sky.GameActivity";
    final ActivityController<HostActivity> controller;
    final HostActivity activity;
    final SkyAndroidSwitch module = new SkyAndroidSwitch();
    final List<Object> replies = Collections.synchronizedList(new ArrayList<>());

    TestHost() throws Exception {
        reset();
        controller = Robolectric.buildActivity(HostActivity.class).setup().visible().windowFocusChanged(true);
        activity = controller.get();
        module.mUniSDKInstance = new UniModule.Instance(activity);
    }

    /** The host app's Activity; refuse makes its starts of matching intents throw, as a system refusal would. */
    public static class HostActivity extends Activity {
        static java.util.function.Predicate<Intent> refuse = intent -> false;

        @Override public void startActivity(Intent intent) {
            if (refuse.test(intent)) throw new SecurityException("refused");
            super.startActivity(intent);
        }
    }

    /** Installs a game package whose activity takes badge links, signed with one certificate. */
    static void installGame(String packageName, String activityName) {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.setLongVersionCode(412659L);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        Signature signature = new Signature(packageName.getBytes());
        info.signatures = new Signature[] {signature};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signature});
        shadowOf(manager).installPackage(info);
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = activityName;
        activity.exported = true;
        activity.enabled = true;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(manager).addOrUpdateActivity(activity);
        ComponentName component = new ComponentName(packageName, activityName);
        for (String action : new String[] {"android.nfc.action.NDEF_DISCOVERED", Intent.ACTION_VIEW}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            filter.addDataAuthority("sky.thatg.co", null);
            shadowOf(manager).addIntentFilterForActivity(component, filter);
        }
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(manager).addIntentFilterForActivity(component, launcher);
    }

    /** Installs the game and selects it as the cn target, confirming its signer as the app does. */
    void selectGame() throws Exception {
        installGame(GAME, GAME_ACTIVITY);
        String signer = TargetManager.listTargets(activity).getJSONObject(0).getString("signerSha256");
        JSONObject reply = request("selectTarget", "{\"family\":\"cn\",\"id\":\"" + GAME + "\",\"confirmedSigner\":\"" + signer + "\"}");
        if (!reply.getBooleanValue("ok")) throw new AssertionError(reply.toJSONString());
    }

    /** A badge row and its backup entry, as the app's library holds them. */
    static String[] badge(String id, String name, String payload, String server, int cooldownSec) {
        String url = "https://sky.thatg.co/?s=" + payload;
        String row = "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"uri\":\"" + url + "\",\"server\":\"" + server
                + "\",\"cooldownSec\":" + cooldownSec + "}";
        String backup = "{\"id\":\"" + id + "\",\"server\":\"" + server + "\",\"profile\":{\"skyMeta\":{\"url\":\"" + url + "\"}}}";
        return new String[] {row, backup};
    }

    /** adopt of a library with these badges, based on the current state. */
    JSONObject adopt(String[]... badges) throws Exception {
        JSONObject state = state();
        StringBuilder rows = new StringBuilder(), backup = new StringBuilder(), ids = new StringBuilder(), cooldowns = new StringBuilder();
        for (String[] badge : badges) {
            String id = JSONObject.parseObject(badge[0]).getString("id");
            rows.append(rows.length() == 0 ? "" : ",").append(badge[0]);
            backup.append(backup.length() == 0 ? "" : ",").append(badge[1]);
            ids.append(ids.length() == 0 ? "" : ",").append('"').append(id).append('"');
            cooldowns.append(cooldowns.length() == 0 ? "" : ",").append('"').append(id).append("\":")
                    .append(JSONObject.parseObject(badge[0]).getIntValue("cooldownSec"));
        }
        String backupJson = "{\"app\":\"sky-badge\",\"version\":1,\"badges\":[" + backup + "],\"menuOrder\":{\"ids\":[" + ids
                + "]},\"androidDisplay\":{\"version\":1,\"cooldowns\":{" + cooldowns + "}}}";
        JSONObject options = new JSONObject();
        options.put("baseGeneration", state.getString("generation"));
        options.put("baseRevision", state.getLongValue("revision"));
        options.put("backup", backupJson);
        options.put("rows", com.alibaba.fastjson.JSON.parseArray("[" + rows + "]"));
        return request("adopt", options.toJSONString());
    }

    /** Process-wide state the module keeps in statics, set back as a new process would have it. */
    static void reset() throws Exception {
        SkyAndroidSwitch.loaded = false;
        set(SkyAndroidSwitch.class, "visibilityHooked", false);
        Field started = SkyAndroidSwitch.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        ((java.util.Set<?>) started.get(null)).clear();
        for (Class<?> database : new Class<?>[] {AttemptDatabase.class, UsageLedgerDatabase.class}) {
            Field field = database.getDeclaredField("instance");
            field.setAccessible(true);
            if (field.get(null) != null) ((android.database.sqlite.SQLiteOpenHelper) field.get(null)).close();
            field.set(null, null);
        }
        set(BadgeCatalog.class, "catalog", null);
        set(LibraryStore.class, "snapshot", new LibraryStore.LibrarySnapshot(UUID.randomUUID().toString(), 0, "",
                Collections.<LibraryStore.Badge>emptyList()));
        set(SwitchDispatcher.class, "dispatchBusy", new java.util.concurrent.atomic.AtomicBoolean(false));
        set(EditTicketStore.class, "pendingTicket", "");
        set(BalProbe.class, "probing", false);
        set(BalProbe.class, "lastVerdict", "");
        set(PanelPhotoStore.class, "cachedPhoto", null);
        set(PanelPhotoStore.class, "cachedId", "");
        set(OverlayPreviewService.class, "instance", null);
        set(OverlayPreviewService.class, "mountedSession", null);
        set(OverlayPreviewService.class, "ownerVisible", false);
        set(OverlayPreviewService.class, "photoEditing", false);
        set(KeepAliveHealth.class, "running", false);
        set(KeepAliveHealth.class, "lastBeat", -1L);
        SwitchDispatcher.hintShown = false;
        SwitchDispatcher.repeatCount = 0;
        SwitchDispatcher.lastBadgeId = "";
        SwitchDispatcher.lastAttemptId = "";
        SwitchDispatcher.lastDirect = false;
        SwitchDispatcher.quickRepeatAt = 0L;
        HostActivity.refuse = intent -> false;
        Prompts.shown = null;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
            ((java.util.concurrent.atomic.AtomicBoolean) field.get(null)).set(false);
            return;
        }
        field.set(null, value);
    }

    /**
     * Runs main-looper work, the clock moving 10 ms a turn, until a reply arrives; null when none
     * came in the wait.
     */
    Object await(long timeoutMs) throws Exception {
        int before = replies.size();
        awaitCount(before + 1, timeoutMs);
        return replies.size() > before ? replies.get(before) : null;
    }

    /** Waits until count replies have arrived in all. */
    void awaitCount(int count, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** request(envelope) as the host's JavaScript sends it; answers the reply envelope. */
    JSONObject request(String op, String optionsJson) throws Exception {
        JSONObject envelope = new JSONObject();
        envelope.put("id", "r" + (replies.size() + 1));
        envelope.put("op", op);
        if (optionsJson != null) envelope.put("options", JSONObject.parseObject(optionsJson));
        module.request(envelope, replies::add);
        return (JSONObject) await(10_000);
    }

    /** The state's value, after a request("state"). */
    JSONObject state() throws Exception {
        return request("state", null).getJSONObject("value");
    }
}
