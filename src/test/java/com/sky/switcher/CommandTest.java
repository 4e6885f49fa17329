package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private static Intent nextStart() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks the first view under root that shows text. */
    static boolean click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root.performClick();
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            if (click(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void openSettingStartsTheChosenSettingsScreen() throws Exception {
        TestHost host = new TestHost();
        assertTrue(host.request("openSetting", "{\"target\":\"overlaySettings\"}").getBooleanValue("value"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStart().getAction());
        assertTrue(host.request("openSetting", "{\"target\":\"somewhere\"}").getBooleanValue("value"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStart().getAction());
        assertTrue(host.request("batteryWhitelist", null).getBooleanValue("value"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStart().getAction());
        assertEquals("unknown_operation", host.request("teleport", null).getString("code"));
    }

    @Test
    public void aPickedHandleImageIsCroppedAndStored() throws Exception {
        TestHost host = new TestHost();
        JSONObject reply = pickImage(host, "pickHandleImage", "完成");
        assertEquals("r8", reply.getString("id"));
        assertTrue(reply.getJSONObject("value").getBooleanValue("handleImageAvailable"));
    }

    /** Runs a pick op, then answers the picker with the image file as the system would. */
    private static JSONObject pickImage(TestHost host, String op, String button) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        host.module.request(JSONObject.parseObject("{\"id\":\"r8\",\"op\":\"" + op + "\"}"), host.replies::add);
        for (int i = 0; i < 200 && shadowOf(host.activity).getNextStartedActivityForResult() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        File image = new File(host.activity.getCacheDir(), "pick.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(image)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        ShadowDialog.reset();
        host.module.onActivityResult(4187, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        if (button != null) {
            for (int i = 0; i < 400 && ShadowDialog.getLatestDialog() == null; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button));
        }
        return (JSONObject) host.await(10_000);
    }

    @Test
    public void aPickedPanelBackgroundIsAdjustedAndAPickedWallpaperIsCopied() throws Exception {
        TestHost host = new TestHost();
        assertTrue(pickImage(host, "pickPanelBackground", "使用背景").getJSONObject("value").getBooleanValue("panelBackgroundAvailable"));
        assertFalse(host.module.panelPhotoBusy);
        JSONObject wallpaper = pickImage(host, "pickWallpaper", null).getJSONObject("value");
        assertEquals(300, wallpaper.getIntValue("width"));
        assertTrue(new File(wallpaper.getString("path")).isFile());
    }

    @Test
    public void exportWritesTheTextAndImportAndReadFileReturnBase64() throws Exception {
        TestHost host = new TestHost();
        File target = new File(host.activity.getCacheDir(), "backup.json");
        host.replies.clear();
        host.module.request(JSONObject.parseObject("{\"id\":\"r1\",\"op\":\"exportFile\",\"options\":{\"name\":\"b.json\",\"text\":\"{\\\"v\\\":1}\"}}"),
                host.replies::add);
        Intent create = null;
        for (int i = 0; i < 200 && create == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
            create = started == null ? null : started.intent;
            Thread.sleep(5);
        }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        host.module.onActivityResult(4187, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        JSONObject written = (JSONObject) host.await(5000);
        assertTrue(written.toJSONString(), written.getBooleanValue("value"));
        assertEquals("{\"v\":1}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        host.module.request(JSONObject.parseObject("{\"id\":\"r9\",\"op\":\"importFile\"}"), host.replies::add);
        for (int i = 0; i < 200 && shadowOf(host.activity).getNextStartedActivityForResult() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        host.module.onActivityResult(4187, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals(Base64.encodeToString("{\"v\":1}".getBytes(), Base64.NO_WRAP), ((JSONObject) host.await(5000)).getString("value"));
        assertEquals(Base64.encodeToString("{\"v\":1}".getBytes(), Base64.NO_WRAP),
                host.request("readFile", "{\"uri\":\"" + Uri.fromFile(target) + "\"}").getString("value"));
        assertEquals("invalid_uri", host.request("readFile", "{}").getString("code"));
        assertEquals("file_unavailable", host.request("readFile", "{\"uri\":\"file:///nowhere/none.json\"}").getString("code"));
    }

    @Test
    public void shareTapLogStartsAChooserWithAFileProviderLink() throws Exception {
        TestHost host = new TestHost();
        TapDiagnostics.logEvent(host.activity, "dispatch-accept", "attempt", "a1", "origin", "foreground");
        assertTrue(host.request("shareTapLog", null).getBooleanValue("value"));
        Intent chooser = nextStart();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://example.launcher.host.dc.fileprovider", stream.toString().substring(0, 47));
        assertTrue(host.request("clearTapLog", null).getBooleanValue("value"));
    }

    @Test
    public void setCompatStoresTheFlagAndLaunchGameStartsTheSelectedGame() throws Exception {
        TestHost host = new TestHost();
        assertTrue(host.request("setCompat", "{\"enabled\":true}").getBooleanValue("value"));
        assertTrue(CompatPrefs.readCompatFlag(host.activity));
        assertFalse(host.request("setCompat", "{\"enabled\":false}").getBooleanValue("value"));
        assertEquals("operation_failed", host.request("launchGame", null).getString("code"));
        host.selectGame();
        nextStart();
        assertTrue(host.request("launchGame", null).getBooleanValue("value"));
        assertEquals(TestHost.GAME, nextStart().getComponent().getPackageName());
    }

    @Test
    public void verifyApkNeedsTheInstallPermissionAndAMatchingFile() throws Exception {
        TestHost host = new TestHost();
        File apk = new File(host.activity.getCacheDir(), "update.apk");
        Files.write(apk.toPath(), "apk bytes".getBytes());
        String options = "{\"path\":\"" + apk.getPath() + "\",\"size\":9,\"sha256\":\"%s\"}";
        assertEquals("install_permission", host.request("verifyApk", String.format(options, "")).getString("code"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStart().getAction());
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(host.request("verifyApk", String.format(options, ApkIntegrity.sha256Hex(apk))).getBooleanValue("value"));
        assertEquals("apk_mismatch", host.request("verifyApk", String.format(options, "00")).getString("code"));
        assertEquals("apk_missing", host.request("verifyApk", "{\"path\":\"/nowhere.apk\"}").getString("code"));
    }

    @Test
    public void sendVerifiedChecksWhetherTheLaunchLeftTheHost() throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        host.adopt(TestHost.badge("b1", "Cape", "aaa", "cn", 300));
        JSONObject verdict = host.request("sendVerified", "{\"badgeId\":\"b1\"}").getJSONObject("value");
        assertEquals("lost", verdict.getString("verdict"));
        assertTrue(verdict.getBooleanValue("submitted"));
        assertEquals("verify_rejected", host.request("sendVerified", "{\"badgeId\":\"gone\"}").getString("code"));
    }

    @Test
    public void startOverlayMountsTheServiceAndStopTakesItDown() throws Exception {
        TestHost host = new TestHost();
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        host.module.request(JSONObject.parseObject("{\"id\":\"r3\",\"op\":\"startOverlay\",\"options\":{\"ownerVisible\":false}}"),
                host.replies::add);
        Intent start = null;
        for (int i = 0; i < 200 && start == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Thread.sleep(5);
        }
        org.robolectric.Robolectric.buildService(OverlayPreviewService.class, start).create().startCommand(0, 1);
        host.awaitCount(1, 5000);
        assertTrue(((JSONObject) host.replies.get(0)).getBooleanValue("value"));
        assertEquals("handle", OverlayPreviewService.visibleWindow());
        assertFalse(host.request("stop", null).getJSONObject("value").getJSONObject("overlay").getBooleanValue("mounted"));
    }

    @Test
    public void startOverlayWithoutPermissionAnswersItsCode() throws Exception {
        TestHost host = new TestHost();
        assertEquals("overlay_permission_required", host.request("startOverlay", null).getString("code"));
        assertEquals("stopped", host.request("batteryStatus", null).getJSONObject("value").getString("health"));
        assertEquals("background_image_invalid", host.request("adjustPanelBackground", null).getString("code"));
    }
}
