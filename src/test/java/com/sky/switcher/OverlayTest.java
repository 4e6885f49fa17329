package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    static final String PALETTE = "{\"surface\":\"rgba(28,26,32,0.86)\",\"background\":\"#1c1a20\",\"raised\":\"#2a2730\",\"text\":\"#f3efe8\","
            + "\"secondary\":\"#cfc7bb\",\"muted\":\"#a89f93\",\"accent\":\"#e6bc78\",\"onAccent\":\"#000000\",\"line\":\"#4a4550\",\"favorite\":\"#f08aa4\"}";

    /** startPreviewOverlay as the JavaScript calls it, then the host runs the service it started. */
    static JSONObject startPreview(TestHost host, String palette) throws Exception {
        JSONObject request = JSONObject.parseObject("{\"schemaVersion\":1,\"side\":\"right\"}");
        request.put("palette", JSONObject.parseObject(palette));
        int before = host.replies.size();
        host.module.startPreviewOverlay(request, host.replies::add);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (start != null) Robolectric.buildService(OverlayPreviewService.class, start).create().startCommand(0, 1);
        host.awaitCount(before + 1, 5000);
        return (JSONObject) host.replies.get(before);
    }

    /** A host with a game selected, three badges and the overlay mounted, the host app sent to the back. */
    static TestHost mounted(String[]... badges) throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        host.adopt(badges.length > 0 ? badges : new String[][] {TestHost.badge("b1", "Cape", "aaa", "cn", 300),
                TestHost.badge("b2", "Mask", "bbb", "cn", 60), TestHost.badge("b3", "Hair", "ccc", "cn", 0)});
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("mounted", startPreview(host, PALETTE).getString("code"));
        host.controller.windowFocusChanged(false).pause().stop();
        host.module.onActivityStop();
        return host;
    }

    static List<View> cells() {
        GridLayout grid = find(OverlayPreviewService.instance.panel, GridLayout.class);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) out.add(grid.getChildAt(i));
        return out;
    }

    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static List<String> gameStarts() {
        List<String> links = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (intent.getDataString() != null && intent.getDataString().startsWith("https://sky.thatg.co/")) links.add(0, intent.getDataString());
        return links;
    }

    static void pump(long fakeMs) throws Exception {
        pump(fakeMs, 10);
    }

    /** Runs main-looper work, the clock moving stepMs a turn, while background work gets a moment each turn. */
    static void pump(long fakeMs, long stepMs) throws Exception {
        for (long t = 0; t < fakeMs; t += stepMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(2);
        }
    }

    @Test
    public void startPreviewRefusesWithoutPermissionFocusOrAValidPalette() throws Exception {
        TestHost host = new TestHost();
        assertEquals("permission_denied", startPreview(host, PALETTE).getString("code"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("preview_failed", startPreview(host, "{\"surface\":\"blue\"}").getString("code"));
        host.controller.windowFocusChanged(false);
        assertEquals("foreground_required", startPreview(host, PALETTE).getString("code"));
    }

    @Test
    public void theOverlayMountsListsSendsAndStops() throws Exception {
        TestHost host = mounted();
        OverlayPreviewService service = OverlayPreviewService.instance;
        assertTrue(service.handle.isAttachedToWindow());
        assertEquals("running", host.request("batteryStatus", null).getJSONObject("value").getString("health"));

        service.handle.performClick();
        assertEquals("panel", OverlayPreviewService.visibleWindow());
        List<View> cells = cells();
        assertEquals(3, cells.size());
        assertEquals("b1", cells.get(0).getTag());
        assertEquals("b3", cells.get(2).getTag());

        gameStarts();
        cells.get(1).performClick();
        pump(1500);
        assertEquals(List.of("https://sky.thatg.co/?s=bbb"), gameStarts());
        assertEquals("handle", OverlayPreviewService.visibleWindow());
        assertEquals(1, host.request("sendStats", null).getJSONObject("value").getJSONArray("badges").getJSONObject(0).getIntValue("count"));
        service.handle.performClick();
        for (View cell : cells()) if ("b2".equals(cell.getTag())) cell.performClick();
        pump(1500);
        service.handle.performClick();
        ArrayList<View> suspect = new ArrayList<>();
        service.panel.findViewsWithText(suspect, StatusText.describeStatus(StatusText.STATUS_SUSPECT), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, suspect.size());

        host.controller.restart().resume().windowFocusChanged(true);
        host.request("appearance", "{\"side\":\"left\",\"theme\":\"dark\",\"handleStyle\":\"triangle\"}");
        pump(50);
        assertEquals("left", host.state().getJSONObject("overlay").getString("side"));
        assertTrue(OverlayPreviewService.instance.handle.isAttachedToWindow());

        host.module.stopPreviewOverlay(host.replies::add);
        assertFalse(service.handle != null && service.handle.isAttachedToWindow());
        assertFalse(host.state().getJSONObject("overlay").getBooleanValue("mounted"));
        assertEquals("stopped", host.request("batteryStatus", null).getJSONObject("value").getString("health"));
    }

    @Test
    public void thePanelFoldsWhileTheHostIsInFrontAndATapOnBlankClosesIt() throws Exception {
        TestHost host = mounted();
        OverlayPreviewService service = OverlayPreviewService.instance;
        host.controller.restart().resume().windowFocusChanged(true);
        host.request("appearance", "{\"side\":\"right\",\"theme\":\"light\",\"tapBlank\":true}");
        pump(20);
        service.handle.performClick();
        assertEquals("handle", OverlayPreviewService.visibleWindow());

        host.controller.windowFocusChanged(false).pause().stop();
        service.handle.performClick();
        assertEquals("panel", OverlayPreviewService.visibleWindow());
        service.panel.performClick();
        assertEquals("handle", OverlayPreviewService.visibleWindow());
    }

    @Test
    public void theFirstOverlaySendAsksOnceWhetherTheBadgeArrivedAndANoStartsTheProbe() throws Exception {
        TestHost host = mounted();
        OverlayPreviewService.instance.handle.performClick();
        cells().get(0).performClick();
        pump(1500);
        assertNotNull(Prompts.shown);
        gameStarts();
        assertTrue(CommandTest.click(Prompts.shown, "没收到"));
        assertNull(Prompts.shown);
        Intent probe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BalProbeActivity.class.getName(), probe.getComponent().getClassName());
        pump(2000);
        String trace = TapDiagnostics.buildDiagnosticText(host.activity);
        assertTrue(trace.contains("\tverdict\t"));
        assertTrue(trace.contains("value=no"));

        OverlayPreviewService.instance.handle.performClick();
        cells().get(1).performClick();
        pump(1500);
        assertNull(Prompts.shown);
    }

    private static void select(TestHost host, String... ids) throws Exception {
        OverlayPreviewService service = OverlayPreviewService.instance;
        service.handle.performClick();
        assertTrue(CommandTest.click(service.panel, "多选"));
        for (View cell : cells()) for (String id : ids) if (id.equals(cell.getTag())) cell.performClick();
        assertEquals(ids.length, service.selected.size());
    }

    @Test
    public void aBatchRunSendsTheSelectedBadgesInOrder() throws Exception {
        TestHost host = mounted();
        select(host, "b1", "b2", "b3");
        gameStarts();
        assertTrue(CommandTest.click(OverlayPreviewService.instance.panel, "批量发送"));
        assertTrue(OverlayPreviewService.hasRun());
        host.controller.restart().resume().windowFocusChanged(true);
        assertEquals("batch_running", host.request("clearSendStats", null).getString("code"));
        for (int i = 0; i < 100 && OverlayPreviewService.hasRun(); i++) pump(100);
        assertFalse(OverlayPreviewService.hasRun());
        assertEquals(List.of("https://sky.thatg.co/?s=aaa", "https://sky.thatg.co/?s=bbb", "https://sky.thatg.co/?s=ccc"), gameStarts());
        com.alibaba.fastjson.JSONArray receipts = host.request("receipts", null).getJSONArray("value");
        assertEquals(3, receipts.size());
        for (int i = 0; i < 3; i++) assertEquals("batch", receipts.getJSONObject(i).getString("origin"));
    }

    @Test
    public void aStoppedRunSendsNoMore() throws Exception {
        TestHost host = mounted();
        select(host, "b1", "b2");
        gameStarts();
        assertTrue(CommandTest.click(OverlayPreviewService.instance.panel, "批量发送"));
        assertTrue(CommandTest.click(OverlayPreviewService.instance.panel, "停止"));
        pump(3000);
        assertFalse(OverlayPreviewService.hasRun());
        assertEquals(List.of(), gameStarts());
    }

    @Test
    public void anAutoRunWaitsOutARunningCooldownAndEndsAtItsSetTime() throws Exception {
        TestHost host = mounted(TestHost.badge("b1", "Cape", "aaa", "cn", 120));
        OverlayPreviewService.instance.handle.performClick();
        cells().get(0).performClick();
        pump(1500);
        select(host, "b1");
        for (int i = 0; i < 2; i++) assertTrue(CommandTest.click(OverlayPreviewService.instance.panel, "-分"));
        assertEquals(5, OverlayPreviewService.instance.runMinutes);
        gameStarts();
        assertTrue(CommandTest.click(OverlayPreviewService.instance.panel, "自动发送"));
        pump(100_000, 100);
        assertEquals(0, gameStarts().size());
        pump(25_000, 100);
        assertEquals(1, gameStarts().size());
        pump(170_000, 100);
        assertEquals(1, gameStarts().size());
        assertTrue(OverlayPreviewService.hasRun());
        pump(7_000, 100);
        assertFalse(OverlayPreviewService.hasRun());
    }
}
