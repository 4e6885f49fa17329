package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void capabilitiesAndStateAnswerThroughTheHost() throws Exception {
        TestHost host = new TestHost();
        host.module.getCapabilities(host.replies::add);
        JSONObject capabilities = (JSONObject) host.replies.get(0);
        assertEquals(1, capabilities.getIntValue("schemaVersion"));
        assertTrue(capabilities.getBooleanValue("gameDispatch"));

        JSONObject reply = host.request("state", null);
        assertTrue(reply.getBooleanValue("ok"));
        JSONObject state = reply.getJSONObject("value");
        assertNotNull(state.getString("generation"));
        assertEquals(0, state.getJSONArray("targets").size());
        assertFalse(state.getJSONObject("overlay").getBooleanValue("mounted"));
    }

    /**
     * A host Activity drawn in software: Robolectric commits no hardware frame, and a held frame
     * waits for its first draw.
     */
    public static class SoftwareHostActivity extends TestHost.HostActivity {}

    private static JSONObject transition() {
        JSONObject request = new JSONObject();
        request.put("token", "t1");
        request.put("route", "pages/home/index");
        request.put("expiresAt", System.currentTimeMillis() + 5000);
        return request;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTabTransitionHoldsAFrameAndACancelAnswersTheWaitingFinish() throws Exception {
        ShadowView.setUseRealDrawTraversals(true);
        try {
            TestHost host = new TestHost();
            ActivityInfo info = new ActivityInfo();
            info.name = SoftwareHostActivity.class.getName();
            info.packageName = host.activity.getPackageName();
            info.applicationInfo = host.activity.getApplicationInfo();
            Shadows.shadowOf(host.activity.getPackageManager()).addOrUpdateActivity(info);
            Activity activity = Robolectric.buildActivity(SoftwareHostActivity.class).setup().windowFocusChanged(true).get();
            host.module.mUniSDKInstance = new UniModule.Instance(activity);

            host.module.beginTabTransition(transition(), host.replies::add);
            assertTrue(((JSONObject) host.await(1000)).getBooleanValue("held"));
            host.module.finishTabTransition(transition(), host.replies::add);
            host.module.cancelTabTransition(transition());
            assertEquals("cancelled", ((JSONObject) host.await(1000)).getString("reason"));
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void requestWithoutAnRnnIdGetsNoReply() throws Exception {
        TestHost host = new TestHost();
        JSONObject envelope = new JSONObject();
        envelope.put("id", "x1");
        envelope.put("op", "state");
        host.module.request(envelope, host.replies::add);
        assertNull(host.await(300));
    }
}
