package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
