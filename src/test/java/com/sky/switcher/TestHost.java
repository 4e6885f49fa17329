package com.sky.switcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the host app in tests: an Activity of the host package, the module, and its replies. */
final class TestHost {
    final ActivityController<Activity> controller;
    final Activity activity;
    final SkyAndroidSwitch module = new SkyAndroidSwitch();
    final List<Object> replies = Collections.synchronizedList(new ArrayList<>());

    TestHost() throws Exception {
        reset();
        controller = Robolectric.buildActivity(Activity.class).setup().visible().windowFocusChanged(true);
        activity = controller.get();
        module.mUniSDKInstance = new UniModule.Instance(activity);
    }

    /** Process-wide state the module keeps in statics, set back as a new process would have it. */
    static void reset() throws Exception {
        SkyAndroidSwitch.loaded = false;
        set(AttemptDatabase.class, "instance", null);
        set(UsageLedgerDatabase.class, "instance", null);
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

    /** Runs main-looper work until a reply arrives, or fails after the wait. */
    Object await(long timeoutMs) throws Exception {
        int before = replies.size();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (replies.size() > before) return replies.get(replies.size() - 1);
            Thread.sleep(5);
        }
        return null;
    }

    /** Waits until count replies have arrived in all. */
    void awaitCount(int count, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (replies.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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
