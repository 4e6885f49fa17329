package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private static JSONObject pbkdf2(TestHost host, String password, String salt, int iterations, int keyLength) throws Exception {
        JSONObject request = new JSONObject();
        if (password != null) request.put("password", b64(password));
        request.put("salt", b64(salt));
        request.put("iterations", iterations);
        request.put("keyLength", keyLength);
        host.module.pbkdf2(request, host.replies::add);
        return (JSONObject) host.await(20_000);
    }

    @Test
    public void pbkdf2MatchesTheRfc7914VectorsAndRefusesBadInput() throws Exception {
        TestHost host = new TestHost();
        assertEquals("55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783",
                hex(Base64.decode(pbkdf2(host, "passwd", "salt", 1, 64).getString("key"), Base64.NO_WRAP)));
        assertEquals("4ddcd8f60b98be21830cee5ef22701f9641a4418d04c0414aeff08876b34ab56a1d425a1225833549adb841b51c9b3176a272bdebba1d078478f62b397f33c8d",
                hex(Base64.decode(pbkdf2(host, "Password", "NaCl", 80000, 64).getString("key"), Base64.NO_WRAP)));
        assertFalse(pbkdf2(host, null, "salt", 1, 32).getBooleanValue("ok"));
        assertFalse(pbkdf2(host, "passwd", "salt", 0, 32).getBooleanValue("ok"));
        assertFalse(pbkdf2(host, "passwd", "salt", 1, -1).getBooleanValue("ok"));
        assertFalse(pbkdf2(host, new String(new char[4200]).replace('\0', 'x'), "salt", 1, 32).getBooleanValue("ok"));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static JSONObject cloud(TestHost host, String json) throws Exception {
        host.module.cloudSession(JSONObject.parseObject(json), host.replies::add);
        return (JSONObject) host.await(5000);
    }

    @Test
    public void cloudSessionSavesLoadsClearsAndIsWipedByPurge() throws Exception {
        TestHost host = new TestHost();
        assertTrue(cloud(host, "{\"action\":\"save\",\"session\":{\"token\":\"t1\",\"user\":7}}").getBooleanValue("ok"));
        assertEquals("t1", cloud(host, "{\"action\":\"load\"}").getJSONObject("session").getString("token"));
        assertTrue(cloud(host, "{\"action\":\"clear\"}").getBooleanValue("ok"));
        assertNull(cloud(host, "{\"action\":\"load\"}").get("session"));
        assertEquals("unknown_action", cloud(host, "{\"action\":\"steal\"}").getString("code"));
        assertEquals("session_invalid", cloud(host, "{\"action\":\"save\"}").getString("code"));

        cloud(host, "{\"action\":\"save\",\"session\":{\"token\":\"t2\"}}");
        assertTrue(host.request("purge", null).getBooleanValue("ok"));
        assertNull(cloud(host, "{\"action\":\"load\"}").get("session"));
    }

    @Test
    public void editTicketBlocksSendingUntilLibraryReadyConfirmsIt() throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        host.adopt(TestHost.badge("b1", "Cape", "aaa", "cn", 300));
        assertEquals("edit_ticket_invalid", host.request("invalidate", "{\"ticket\":\"bad ticket!\"}").getString("code"));
        assertTrue(host.request("invalidate", "{\"ticket\":\"t-1\"}").getBooleanValue("ok"));
        assertEquals("徽章改动正在同步，请稍后重试", host.request("send", "{\"badgeId\":\"b1\"}").getString("value"));

        JSONObject state = host.state();
        assertEquals("stale_library", host.request("libraryReady", "{\"ticket\":\"t-1\",\"generation\":\"" + state.getString("generation")
                + "\",\"revision\":" + (state.getLongValue("revision") + 1) + "}").getString("code"));
        assertTrue(host.request("libraryReady", "{\"ticket\":\"t-1\",\"generation\":\"" + state.getString("generation")
                + "\",\"revision\":" + state.getLongValue("revision") + "}").getBooleanValue("ok"));
        assertFalse(EditTicketStore.isTicketValid());
    }

    private static File png(TestHost host, String name, boolean real) throws Exception {
        File file = new File(host.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(real ? new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0} : "not a png".getBytes());
        }
        return file;
    }

    @Test
    public void badgeArtSyncStoresPrunesAndSkips() throws Exception {
        TestHost host = new TestHost();
        String a = png(host, "a.png", true).getPath(), b = png(host, "b.png", true).getPath(), bad = png(host, "c.txt", false).getPath();
        JSONObject first = host.request("syncBadgeArt", "{\"items\":[{\"sku\":\"CAPE-A\",\"rev\":\"1\",\"path\":\"" + a
                + "\"},{\"sku\":\"MASK-B\",\"rev\":\"2\",\"path\":\"file://" + b + "\"},{\"sku\":\"HAIR-C\",\"rev\":\"1\",\"path\":\"" + bad
                + "\"},{\"sku\":\"bad sku\",\"rev\":\"1\",\"path\":\"" + a + "\"}]}").getJSONObject("value");
        assertEquals(2, first.getIntValue("stored"));
        assertEquals(2, first.getIntValue("skipped"));
        assertTrue(first.getBooleanValue("ok"));

        JSONObject second = host.request("syncBadgeArt", "{\"items\":[{\"sku\":\"CAPE-A\",\"rev\":\"2\",\"path\":\"" + a + "\"}]}")
                .getJSONObject("value");
        assertEquals(1, second.getIntValue("stored"));
        assertEquals(2, second.getIntValue("pruned"));
        assertEquals("[\"CAPE-A@2\"]", host.request("badgeArtState", null).getJSONObject("value").getString("keys"));
    }

    @Test
    public void panelPalettesBuildOnePalettePerColourAndRefuseABadBatch() throws Exception {
        TestHost host = new TestHost();
        JSONObject palettes = host.request("panelPalettes", "{\"colors\":[\"#204060\",\"#f0f0e0\"]}").getJSONObject("value");
        assertEquals("#204060", palettes.getJSONObject("#204060").getString("background"));
        assertEquals("#ffffff", palettes.getJSONObject("#204060").getString("text"));
        assertEquals("#000000", palettes.getJSONObject("#f0f0e0").getString("text"));
        assertFalse(host.request("panelPalettes", "{\"colors\":[\"#204060\",\"blue\"]}").getBooleanValue("ok"));
        JSONArray many = new JSONArray();
        for (int i = 0; i < 65; i++) many.add("#204060");
        assertFalse(host.request("panelPalettes", "{\"colors\":" + many + "}").getBooleanValue("ok"));
    }

    @Test
    public void adoptReplacesTheLibraryOnlyFromTheCurrentBase() throws Exception {
        TestHost host = new TestHost();
        JSONObject before = host.state();
        JSONObject adopted = host.adopt(TestHost.badge("b1", "Cape", "aaa", "cn", 300), TestHost.badge("b2", "Mask", "bbb", "global", 60));
        assertTrue(adopted.toJSONString(), adopted.getBooleanValue("ok"));
        assertEquals(before.getLongValue("revision") + 1, adopted.getJSONObject("value").getLongValue("revision"));
        assertEquals(2, LibraryStore.getSnapshot().rows.size());
        assertFalse(host.state().getJSONObject("overlay").getBooleanValue("mounted"));
        assertNull(host.request("stateLite", null).getJSONObject("value").get("backup"));

        JSONObject stale = new JSONObject();
        stale.put("baseGeneration", before.getString("generation"));
        stale.put("baseRevision", before.getLongValue("revision"));
        stale.put("backup", "{\"app\":\"sky-badge\",\"version\":1,\"badges\":[]}");
        stale.put("rows", new JSONArray());
        assertEquals("stale_library", host.request("adopt", stale.toJSONString()).getString("code"));

        JSONObject state = host.state();
        JSONObject mismatch = new JSONObject();
        mismatch.put("baseGeneration", state.getString("generation"));
        mismatch.put("baseRevision", state.getLongValue("revision"));
        mismatch.put("backup", "{\"app\":\"sky-badge\",\"version\":1,\"badges\":[]}");
        mismatch.put("rows", JSONArray.parseArray("[" + TestHost.badge("b3", "Hair", "ccc", "cn", 0)[0] + "]"));
        assertEquals("projection_count", host.request("adopt", mismatch.toJSONString()).getString("code"));
    }

    @Test
    public void sendStatsCountSubmittedAttemptsAndClearOnlyInTheForeground() throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        host.adopt(TestHost.badge("b1", "Cape", "aaa", "cn", 300));
        String generation = LibraryStore.getSnapshot().generation;
        LibraryStore.recordAttempt(host.activity, "a1", generation, TestHost.GAME, "b1", "foreground", "submitted", "ok");
        LibraryStore.recordAttempt(host.activity, "a2", generation, TestHost.GAME, "b1", "foreground", "failed", "x");
        assertEquals(1, host.request("badgeSendStats", "{\"badgeId\":\"b1\"}").getJSONObject("value").getIntValue("count"));
        assertEquals(2, host.request("receipts", null).getJSONArray("value").size());

        host.controller.windowFocusChanged(false);
        assertEquals("foreground_required", host.request("clearSendStats", null).getString("code"));
        host.controller.windowFocusChanged(true);
        assertTrue(host.request("clearSendStats", null).getBooleanValue("ok"));
        assertEquals(0, host.request("receipts", null).getJSONArray("value").size());
    }

    @Test
    public void purgeEmptiesEveryStore() throws Exception {
        TestHost host = new TestHost();
        host.adopt(TestHost.badge("b1", "Cape", "aaa", "cn", 300));
        host.request("appearance", "{\"side\":\"left\",\"theme\":\"dark\"}");
        host.request("syncBadgeArt", "{\"items\":[{\"sku\":\"CAPE-A\",\"rev\":\"1\",\"path\":\"" + png(host, "a.png", true).getPath() + "\"}]}");
        JSONObject purged = host.request("purge", null);
        assertTrue(purged.toJSONString(), purged.getBooleanValue("ok"));
        assertEquals(0, LibraryStore.getSnapshot().rows.size());
        assertEquals("right", purged.getJSONObject("value").getString("side"));
        assertFalse(new File(host.activity.getFilesDir(), "badge-art").exists());
    }

    @Test
    public void targetOpsSelectForgetProbeAndList() throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        JSONObject state = host.state();
        assertEquals(TestHost.GAME, state.getString("targetId"));
        assertTrue(state.getJSONArray("targets").getJSONObject(0).getBooleanValue("trusted"));
        assertEquals("cn", host.request("probeTarget", "{\"id\":\"" + TestHost.GAME + "\"}").getJSONObject("value").getString("family"));
        assertEquals("target_unavailable", host.request("probeTarget", "{\"id\":\"not a package\"}").getString("code"));
        assertEquals("target_unavailable", host.request("selectTarget",
                "{\"family\":\"cn\",\"id\":\"" + TestHost.GAME + ".huawei\",\"confirmedSigner\":\"00\"}").getString("code"));
        assertEquals(TestHost.GAME, host.request("listPackages", null).getJSONArray("value").getJSONObject(0).getString("id"));

        TestHost.installGame("org.example.custom", "org.example.custom.Main");
        String signer = SignerVerifier.getSignatureFingerprint(host.activity, "org.example.custom");
        assertEquals("target_identity_changed", host.request("selectTarget",
                "{\"family\":\"international\",\"id\":\"org.example.custom\",\"confirmedSigner\":\"00\"}").getString("code"));
        assertTrue(host.request("selectTarget", "{\"family\":\"international\",\"id\":\"org.example.custom\",\"confirmedSigner\":\""
                + signer + "\"}").getBooleanValue("ok"));
        assertTrue(host.request("forgetTarget", "{\"id\":\"org.example.custom\"}").getBooleanValue("ok"));
        assertEquals("[\"org.example.custom\"]", host.request("drainClearedClients", null).getJSONArray("value").toJSONString());
        assertEquals("target_unavailable", host.request("forgetTarget", "{\"id\":\"org.example.none\"}").getString("code"));
    }

    @Test
    public void appearanceWritesValidatedPreferencesAndClearsImages() throws Exception {
        TestHost host = new TestHost();
        JSONObject reply = host.request("appearance", "{\"side\":\"free\",\"theme\":\"light\",\"retract\":false,\"handleStyle\":\"double\","
                + "\"panelScale\":\"120\",\"panelColor\":\"#204060\",\"panelMaskAlpha\":140,\"panelSolidAlphaPercent\":-5}");
        JSONObject state = reply.getJSONObject("value");
        assertEquals("free", state.getString("side"));
        assertFalse(state.getBooleanValue("retract"));
        assertEquals("double", state.getString("handleStyle"));
        assertEquals("120", state.getString("panelScale"));
        assertEquals(100, state.getIntValue("panelMaskAlpha"));
        assertEquals(0, state.getIntValue("panelSolidAlphaPercent"));
        assertFalse(host.request("appearance", "{\"side\":\"top\",\"theme\":\"light\"}").getBooleanValue("ok"));
        assertFalse(host.request("appearance", "{\"side\":\"left\",\"theme\":\"light\",\"panelColor\":\"red\"}").getBooleanValue("ok"));
        assertEquals("free", host.state().getString("side"));

        assertEquals("line", host.request("clearHandleImage", null).getJSONObject("value").getString("handleStyle"));
        assertFalse(host.request("clearPanelBackground", null).getJSONObject("value").getBooleanValue("panelBackgroundAvailable"));
    }
}
