package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    private static TestHost hostWithLibrary(String[]... badges) throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        host.adopt(badges.length > 0 ? badges : new String[][] {TestHost.badge("b1", "Cape", "aaa", "cn", 300)});
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return host;
    }

    private static Intent nextGameStart() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
            if (TestHost.GAME.equals(pkg)) return intent;
        }
        return null;
    }

    private static int notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void aSendReachesTheGameAndIsRecorded() throws Exception {
        TestHost host = hostWithLibrary();
        JSONObject reply = host.request("send", "{\"badgeId\":\"b1\"}");
        assertEquals("", reply.getString("value"));
        Intent start = nextGameStart();
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, start.getAction());
        assertEquals("https://sky.thatg.co/?s=aaa", start.getDataString());
        assertEquals(TestHost.GAME_ACTIVITY, start.getComponent().getClassName());
        assertNotNull(start.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES));
        assertEquals(1, host.request("sendStats", null).getJSONObject("value").getJSONArray("badges").getJSONObject(0).getIntValue("count"));
        assertEquals("submitted", host.request("receipts", null).getJSONArray("value").getJSONObject(0).getString("outcome"));
    }

    @Test
    public void aRefusedStartFallsToTheNextStrategyAndAllRefusedNeedATap() throws Exception {
        TestHost host = hostWithLibrary();
        TestHost.HostActivity.refuse = intent -> NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction());
        assertEquals("", host.request("send", "{\"badgeId\":\"b1\"}").getString("value"));
        assertEquals(Intent.ACTION_VIEW, nextGameStart().getAction());
        assertEquals(0, notifications());

        TestHost.HostActivity.refuse = intent -> true;
        assertEquals(SwitchDispatcher.NOTICE_INTERCEPTED, host.request("send", "{\"badgeId\":\"b1\"}").getString("value"));
        assertEquals(1, notifications());
        assertEquals("needs_tap", host.request("receipts", null).getJSONArray("value").getJSONObject(1).getString("outcome"));
    }

    @Test
    public void aSecondSendWhileOneRunsIsBusy() throws Exception {
        TestHost host = hostWithLibrary();
        JSONObject first = new JSONObject(), second = new JSONObject();
        first.put("id", "r1"); first.put("op", "send"); first.put("options", JSONObject.parseObject("{\"badgeId\":\"b1\"}"));
        second.put("id", "r2"); second.put("op", "send"); second.put("options", JSONObject.parseObject("{\"badgeId\":\"b1\"}"));
        host.replies.clear();
        host.module.request(first, host.replies::add);
        host.module.request(second, host.replies::add);
        host.awaitCount(2, 10_000);
        assertEquals("r2", ((JSONObject) host.replies.get(0)).getString("id"));
        assertEquals("操作进行中", ((JSONObject) host.replies.get(0)).getString("value"));
        assertEquals("", ((JSONObject) host.replies.get(1)).getString("value"));
    }

    @Test
    public void refusedSendsAnswerTheirText() throws Exception {
        TestHost host = hostWithLibrary(TestHost.badge("b1", "Cape", "aaa", "cn", 300), TestHost.badge("t1", "Test", "ttt", "test", 0));
        assertEquals("这枚徽章已不在当前库中", host.request("send", "{\"badgeId\":\"gone\"}").getString("value"));
        assertEquals("测试服徽章不能发给正式客户端", host.request("send", "{\"badgeId\":\"t1\"}").getString("value"));

        SwitchDispatcher.dispatch(host.activity, "an-older-generation", "b1", "foreground", host.replies::add);
        assertEquals("徽章库已变化，请重新选择", host.await(5000));

        KeyguardManager keyguard = (KeyguardManager) host.activity.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        assertEquals("请解锁手机后重新选择", host.request("send", "{\"badgeId\":\"b1\"}").getString("value"));
        assertEquals(null, nextGameStart());
    }

    @Test
    public void theThirdQuickSendPostsTheRescue() throws Exception {
        TestHost host = hostWithLibrary();
        for (int i = 0; i < 3; i++) assertEquals("", host.request("send", "{\"badgeId\":\"b1\"}").getString("value"));
        assertEquals(2, SwitchDispatcher.repeatCount);
        assertEquals(1, notifications());
    }

    @Test
    public void theProbeReportsAllowedWhenTheActivityResumesAndBlockedWhenItNeverStarts() throws Exception {
        TestHost host = new TestHost();
        JSONObject envelope = new JSONObject();
        envelope.put("id", "r7"); envelope.put("op", "probeLaunch");
        host.module.request(envelope, host.replies::add);
        Intent probe = null;
        for (int i = 0; i < 200 && probe == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            probe = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(5);
        }
        assertEquals(BalProbeActivity.class.getName(), probe.getComponent().getClassName());
        Robolectric.buildActivity(BalProbeActivity.class, probe).setup();
        JSONObject allowed = (JSONObject) host.await(10_000);
        assertEquals("allowed", allowed.getJSONObject("value").getString("verdict"));
        assertEquals("r7", allowed.getJSONObject("value").getString("attempt"));

        host.selectGame();
        host.adopt(TestHost.badge("b1", "Cape", "aaa", "cn", 300));
        assertEquals("", host.request("send", "{\"badgeId\":\"b1\"}").getString("value"));
        assertEquals("blocked", host.request("probeLaunch", null).getJSONObject("value").getString("verdict"));
        assertTrue(BalProbe.isBlocked());
        JSONObject manual = host.request("probeLaunchManual", null);
        assertEquals("r" + host.replies.size(), manual.getString("id"));
        assertEquals("blocked", manual.getJSONObject("value").getString("verdict"));
        assertTrue(manual.getJSONObject("value").getBooleanValue("conclusive"));
        assertTrue(!BalProbe.isBlocked());
    }
}
