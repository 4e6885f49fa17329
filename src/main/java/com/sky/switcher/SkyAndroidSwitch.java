/*
 * Bridges UniApp JavaScript calls to Android work: PBKDF2 key derivation, cloud session requests,
 * borrowed-space lease operations, image and document picking, overlay preview control,
 * page-transition capture and system settings navigation. Entry points validate input and pass
 * heavy work to one of four static single-thread executors (CRYPTO, CLOUD_IO, IO, SPACE), so tasks
 * within one category run one at a time in submission order. Answers go back through result, which
 * posts an id envelope to the main thread, or through reply, which calls back at once. Picking is
 * a small state machine in the pending* fields: beginImagePick or beginFilePick claims it, the
 * permission and activity-result hooks advance it, and finishImagePick or onActivityResult
 * releases it, so at most one pick is outstanding. The static startedActivities set records which
 * host activities are started and drives OverlayPreviewService.ownerVisibility.
 */
package com.sky.switcher;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebStorage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** UniApp 与 Android native 之间的 JS/native bridge。 */
public class SkyAndroidSwitch extends UniModule {
	/**
	 * Derives a key on the CRYPTO thread and answers {ok, key} on the main thread. Any failure,
	 * such as missing fields, bad Base64 or an exception from Pbkdf2, yields only {ok:false}. The
	 * caps apply to the Base64 text before decoding; for example, 5500 characters decode to at
	 * most 4125 bytes.
	 */
	@UniJSMethod(uiThread = false)
	public void pbkdf2(final JSONObject request, final UniJSCallback callback) {
		CRYPTO.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject value = new JSONObject();
				byte[] password = null;
				byte[] salt = null;
				byte[] key = null;
				try {
					// The null check on request comes first, so getString is never called on a
					// null request. A missing password or salt makes getString return null, and
					// the length() call then throws into the catch, which reports ok:false.
					if (request == null || request.getString("password").length() > 5500
							|| request.getString("salt").length() > 1400) throw new IllegalArgumentException();
					password = Base64.decode(request.getString("password"), Base64.NO_WRAP);
					salt = Base64.decode(request.getString("salt"), Base64.NO_WRAP);
					// An absent iterations or keyLength reaches Pbkdf2 as 0, because fastjson's
					// getIntValue returns 0 for a missing key.
					key = Pbkdf2.pbkdf2HmacSha256(password, salt, request.getIntValue("iterations"),
							request.getIntValue("keyLength"));
					value.put("ok", true);
					value.put("key", Base64.encodeToString(key, Base64.NO_WRAP));
				} catch (Exception error) {
					value.put("ok", false);
				} finally {
					// Zeroes the decoded secrets and the derived key on every outcome. The key has
					// already been copied into the Base64 string in value, so the reply is not
					// affected.
					if (password != null) Arrays.fill(password, (byte) 0);
					if (salt != null) Arrays.fill(salt, (byte) 0);
					if (key != null) Arrays.fill(key, (byte) 0);
				}
				// The callback always runs on the main looper, never on the CRYPTO thread.
				main.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) callback.invoke(value);
					}
				});
			}
		});
	}

	/**
	 * Runs CloudSessionStore.processRequest on CLOUD_IO, so cloud calls queue only behind each
	 * other and not behind crypto or IO work. The JSON it returns goes unchanged to the callback
	 * on the main thread.
	 */
	@UniJSMethod(uiThread = false)
	public void cloudSession(final JSONObject request, final UniJSCallback callback) {
		CLOUD_IO.execute(new Runnable() {
			@Override
			public void run() {
				final JSONObject value = CloudSessionStore.processRequest(mUniSDKInstance.getContext(), request);
				main.post(new Runnable() {
					@Override public void run() { if (callback != null) callback.invoke(value); }
				});
			}
		});
	}

	/**
	 * Request codes that separate this module's activity result and permission result from others
	 * arriving at the same hooks. beginFilePick reuses IMAGE_PICK, so document picks land in the
	 * same onActivityResult branch as image picks.
	 */
	private static final int IMAGE_PICK = 4187, PHOTO_PERMISSION = 4188;
	static boolean loaded;
	/**
	 * awaitingPhotoPermission is true only between requestPermissions and the permission result,
	 * or until a resume finds access granted. albumOpening keeps launchAlbum from starting a
	 * second picker while one is already open.
	 */
	private boolean awaitingPhotoPermission, albumOpening;
	/**
	 * A non-null pendingFileCallback marks the one outstanding pick, and new picks are refused
	 * with file_picker_busy while it is set. The id, op and export text are carried with it until
	 * onActivityResult.
	 */
	UniJSCallback pendingFileCallback;
	String pendingFileOp, pendingFileId, pendingExportText;
	/**
	 * Volatile, so a write on one thread is visible to the others. panelPhotoRequestId lets
	 * finishPanelPhoto drop a completion whose id no longer matches the current panel photo
	 * request.
	 */
	volatile boolean panelPhotoBusy; volatile String panelPhotoRequestId;
	final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Each executor has a single thread and is static, so all module instances share the same
	 * serial queue for each category.
	 */
	private static final ExecutorService CLOUD_IO = Executors.newSingleThreadExecutor(), CRYPTO = Executors.newSingleThreadExecutor();
	static final ExecutorService IO = Executors.newSingleThreadExecutor();
	private static final ExecutorService SPACE = Executors.newSingleThreadExecutor();
	/**
	 * Exception messages from space operations that may reach JavaScript unchanged; any other
	 * message is reported as operation_failed.
	 */
	private static final Set<String> BORROWED_CODES = new HashSet<>(Arrays.asList("scope_invalid",
			"origin_rejected", "lease_invalid", "lease_key_invalid", "lease_key_changed", "sealed_invalid",
			"borrowed_limit", "state_invalid", "ack_invalid", "device_key_unavailable", "secure_storage_unavailable",
			"purge_unconfirmed", "untrusted_target", "paused", "not_active", "no_lease", "bad_lease", "lease_expired",
			"wrong_device", "stale_scope", "stale_lease", "server_not_allowed"));
	/**
	 * Plays the same role for reasonCode: a message in this set becomes the reported code, and any
	 * other message falls back to the caller's default.
	 */
	private static final Set<String> REASONS = new HashSet<>(Arrays.asList("stale_library",
			"too_many_badges", "file_too_large", "file_unavailable", "import_too_large", "target_identity_unavailable",
			"target_identity_confirmation_required", "target_identity_changed", "projection_mismatch",
			"projection_count", "projection_id", "duplicate_id", "display_invalid", "server_invalid", "backup_mismatch",
			"invalid_uri", "fence_timeout", "schema_mismatch", "apk_missing", "apk_mismatch", "install_permission",
			"target_unavailable", "launch_unavailable", "invalid_panel_scale", "photo_permission",
			"background_image_invalid", "background_image_too_large"));

	/** 只接受宿主应用自身的 Activity。 */
	final Activity activity() {
		// Throws IllegalStateException when the UniApp context is not an Activity or has a
		// different package name. Callers catch it; request, for example, reports
		// operation_unavailable.
		Context context = mUniSDKInstance.getContext();
		if (!(context instanceof Activity) || !"example.launcher.host".equals(context.getPackageName()))
			throw new IllegalStateException();
		return (Activity) context;
	}

	/**
	 * Each probe sits in its own try, so a failing system service drops only its own key. The
	 * returned object may therefore lack any of ignoring, notifications, overlay or vendor. The
	 * four health keys share one try, so a failure in HealthText can leave health set while the
	 * later keys are missing.
	 */
	static JSONObject batterySnapshot(Context context) {
		JSONObject value = new JSONObject();
		try {
			PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A missing PowerManager reports false instead of leaving the key out.
			value.put("ignoring", power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
		} catch (Exception ignored) {}
		try {
			NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			value.put("notifications", notifications != null && notifications.areNotificationsEnabled());
		} catch (Exception ignored) {}
		try { value.put("overlay", Settings.canDrawOverlays(context)); } catch (Exception ignored) {}
		try { value.put("vendor", VendorAutoStart.detectVendor(Build.MANUFACTURER, Build.BRAND)); } catch (Exception ignored) {}
		try {
			String health = KeepAliveHealth.status(context);
			value.put("health", health);
			value.put("healthShort", HealthText.shortText(health));
			value.put("healthHint", HealthText.hint(health, KeepAliveHealth.lastAgeMs()));
			value.put("lastAgeMs", KeepAliveHealth.lastAgeMs());
		} catch (Exception ignored) {}
		return value;
	}

	/**
	 * Claims the single pick slot. It launches the album at once when access is already granted;
	 * otherwise it requests permissions, and the flow resumes in onRequestPermissionsResult or
	 * onActivityResume. A busy slot or a panel photo in progress is refused with file_picker_busy
	 * without changing any state.
	 */
	final void beginImagePick(Activity activity, UniJSCallback callback, String id, String op) {
		if (pendingFileCallback != null || panelPhotoBusy) { result(callback, id, null, "file_picker_busy"); return; }
		pendingFileCallback = callback; pendingFileId = id; pendingFileOp = op; pendingExportText = null;
		// For a panel background, marks the panel photo as busy and puts the preview into editing
		// mode. Every way out (finishImagePick, a cancelled result, onActivityDestroy) clears
		// these flags again.
		if ("panelBackgroundImage".equals(op)) {
			panelPhotoBusy = true; panelPhotoRequestId = id; OverlayPreviewService.photoEditing(true);
		}
		if (photoGranted(activity)) { launchAlbum(activity); return; }
		// The stored flag separates a first request (flag false) from an earlier refusal. A first
		// request always goes on to requestPermissions, even when no rationale is due.
		boolean asked = activity.getSharedPreferences("switch-settings", Context.MODE_PRIVATE).getBoolean("photo-permission-asked", false);
		boolean rationale = false;
		for (String permission : photoPermissions())
			if (activity.shouldShowRequestPermissionRationale(permission)) rationale = true;
		if (asked && !rationale) {
			// 已被永久拒绝：打开应用详情页让用户手动授权。
			awaitingPhotoPermission = false;
			// A failure to open app details is ignored; the pick still ends with photo_permission.
			try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + activity.getPackageName()))); } catch (Exception ignored) {}
			finishImagePick("photo_permission"); return;
		}
		// The flag is written before the permission dialog appears, so the next call sees that the
		// user has already been asked.
		activity.getSharedPreferences("switch-settings", Context.MODE_PRIVATE).edit().putBoolean("photo-permission-asked", true).apply();
		awaitingPhotoPermission = true;
		activity.requestPermissions(photoPermissions(), PHOTO_PERMISSION);
	}

	/** A document picker that reports through onActivityResult like the image pick. */
	final void beginFilePick(Activity activity, UniJSCallback callback, String id, String op, Intent intent, String text) {
		// Unlike beginImagePick, there is no permission step: the intent goes straight to
		// startActivityForResult under IMAGE_PICK. If the launch throws, the slot is freed with
		// operation_failed.
		if (pendingFileCallback != null || panelPhotoBusy) { result(callback, id, null, "file_picker_busy"); return; }
		pendingFileCallback = callback; pendingFileId = id; pendingFileOp = op; pendingExportText = text;
		try { activity.startActivityForResult(intent, IMAGE_PICK); }
		catch (RuntimeException error) { finishImagePick("operation_failed"); }
	}

	/**
	 * Runs WebStorage.deleteAllData on the main thread and blocks the caller for up to 3 seconds.
	 * It throws web_storage_clear_unconfirmed on timeout or if the delete threw. Called on the
	 * main thread, it waits the full 3 seconds and then throws, because the posted task cannot run
	 * until the caller returns.
	 */
	final void clearWebStorage() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean cleared = new AtomicBoolean(false);
		main.post(new Runnable() {
			@Override
			public void run() {
				try { WebStorage.getInstance().deleteAllData(); cleared.set(true); }
				catch (Exception ignored) {}
				finally { done.countDown(); }
			}
		});
		if (!done.await(3, TimeUnit.SECONDS) || !cleared.get()) throw new IllegalStateException("web_storage_clear_unconfirmed");
	}

	/** 经临时文件复制，超过 limit 字节即中止。 */
	static void copyLimited(InputStream input, File target, int limit) throws Exception {
		// A null stream becomes FileNotFoundException before any file is created.
		if (input == null) throw new FileNotFoundException();
		// The temp file sits in the target's directory, so renameTo stays within one folder.
		File temp = new File(target.getParentFile(), target.getName() + ".tmp");
		try {
			try (InputStream in = input; OutputStream out = new FileOutputStream(temp)) {
				// total counts all bytes read, and the check comes before each write. With limit
				// 10000 and 8192-byte reads, the first chunk is written; the second brings total
				// to 16384 and throws, and the partial temp is then deleted.
				byte[] buffer = new byte[8192]; int total = 0;
				for (int read; (read = in.read(buffer)) >= 0; ) {
					total += read;
					if (total > limit) throw new IllegalArgumentException("file_too_large");
					out.write(buffer, 0, read);
				}
			}
		} catch (Exception error) { temp.delete(); throw error; }
		// The old target is replaced only after a complete copy. If deleting it or renaming the
		// temp fails, the temp is removed and an IOException is thrown.
		if (target.exists() && !target.delete()) { temp.delete(); throw new IOException(); }
		if (!temp.renameTo(target)) { temp.delete(); throw new IOException(); }
	}

	/**
	 * Clears all pick state and reports code; a null code would report success with no value.
	 * pendingFileOp is not cleared, so the panel check still sees the op of the pick being ended.
	 * With no pick pending, nothing is reported.
	 */
	final void finishImagePick(String code) {
		UniJSCallback callback = pendingFileCallback; String id = pendingFileId;
		pendingFileCallback = null; pendingExportText = null; awaitingPhotoPermission = false; albumOpening = false;
		if ("panelBackgroundImage".equals(pendingFileOp)) {
			panelPhotoBusy = false; panelPhotoRequestId = null; OverlayPreviewService.photoEditing(false);
		}
		if (callback != null) result(callback, id, null, code);
	}

	/**
	 * Runs on the main thread and acts only if id still equals panelPhotoRequestId, so a
	 * completion that arrives after destroy or after a newer request is ignored. On success it
	 * refreshes the overlay appearance and returns fresh diagnostics through returnState;
	 * otherwise it reports code.
	 */
	final void finishPanelPhoto(final Context context, final UniJSCallback callback, final String id, final String code, final boolean ok) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (!id.equals(panelPhotoRequestId)) return;
				panelPhotoBusy = false; panelPhotoRequestId = null; OverlayPreviewService.photoEditing(false);
				try {
					if (ok) { OverlayPreviewService.refreshAppearance(); returnState(context, callback, id); }
					else result(callback, id, null, code);
				} catch (Exception error) { result(callback, id, null, "operation_failed"); }
			}
		});
	}

	/**
	 * Asks the main thread whether the activity is alive and has window focus, and waits up to 4
	 * seconds. A timeout returns false, so a call made on the main thread always returns false
	 * after the wait.
	 */
	final boolean foreground(final Activity activity) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean visible = new AtomicBoolean(false);
		main.post(new Runnable() {
			@Override
			public void run() {
				visible.set(!activity.isDestroyed() && activity.hasWindowFocus());
				done.countDown();
			}
		});
		return done.await(4, TimeUnit.SECONDS) && visible.get();
	}

	private static boolean granted(Activity activity, String permission) {
		return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Tries up to three launches in order: the system photo picker on SDK 33 and later, then
	 * ACTION_PICK aimed at a preferred gallery activity, then a chooser over ACTION_PICK. Each
	 * launch failure falls through to the next, and only a failed chooser ends the pick with
	 * operation_failed.
	 */
	private void launchAlbum(Activity activity) {
		// albumOpening stays true until onActivityResult or finishImagePick, so a resume and a
		// permission result arriving together cannot open two pickers.
		if (albumOpening) return;
		albumOpening = true;
		PackageManager packages = activity.getPackageManager();
		if (Build.VERSION.SDK_INT >= 33) {
			Intent picker = new Intent("android.provider.action.PICK_IMAGES").setType("image/*");
			// The picker action is used only if some activity resolves it; otherwise the
			// ACTION_PICK route is taken.
			if (picker.resolveActivity(packages) != null) {
				try { activity.startActivityForResult(picker, IMAGE_PICK); return; } catch (RuntimeException ignored) {}
			}
		}
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ResolveInfo gallery = preferGallery(packages, intent);
		if (gallery != null && gallery.activityInfo != null) {
			intent.setClassName(gallery.activityInfo.packageName, gallery.activityInfo.name);
			try { activity.startActivityForResult(intent, IMAGE_PICK); return; }
			catch (RuntimeException error) { intent.setComponent(null); }
		}
		try { activity.startActivityForResult(Intent.createChooser(intent, "\u9009\u62e9\u7167\u7247"), IMAGE_PICK); }
		catch (RuntimeException error) { albumOpening = false; finishImagePick("operation_failed"); }
	}

	/**
	 * Hands the chosen photo to PanelPhotoTask on the main thread.
	 */
	final void offerPanelPhoto(Context context, PanelPhotoStore.PanelPhoto photo, UniJSCallback callback, String id) {
		main.post(new PanelPhotoTask(this, id, photo, context, callback));
	}

	/**
	 * On SDK 34 and later, either full image access or user-selected partial access counts as
	 * granted, so a user who allowed only some photos can still open the picker.
	 */
	private boolean photoGranted(Activity activity) {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 34) return granted(activity, "android.permission.READ_MEDIA_IMAGES")
				|| granted(activity, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
		if (sdk >= 33) return granted(activity, "android.permission.READ_MEDIA_IMAGES");
		return granted(activity, "android.permission.READ_EXTERNAL_STORAGE");
	}

	/**
	 * Uses the same SDK tiers as photoGranted, so the permissions requested always match those
	 * checked.
	 */
	private static String[] photoPermissions() {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 34) return new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"};
		if (sdk >= 33) return new String[]{"android.permission.READ_MEDIA_IMAGES"};
		return new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
	}

	/** 优先相册类应用，其次第一个非文件管理器。 */
	private static ResolveInfo preferGallery(PackageManager packages, Intent intent) {
		ResolveInfo fallback = null;
		// Returns the first candidate whose lower-cased package name or raw label looks like a
		// gallery. Otherwise it returns the first candidate that is not a file manager, or null
		// when there are no candidates or all are file managers, in which case launchAlbum falls
		// back to the chooser.
		for (ResolveInfo candidate : packages.queryIntentActivities(intent, 0)) {
			ActivityInfo info = candidate.activityInfo;
			if (info == null) continue;
			String pkg = info.packageName == null ? "" : info.packageName.toLowerCase(Locale.ROOT);
			CharSequence labelText = candidate.loadLabel(packages);
			String label = labelText == null ? "" : labelText.toString();
			boolean gallery = pkg.contains("gallery") || pkg.contains("photos") || pkg.contains("album")
					|| label.contains("\u76f8\u518c") || label.contains("\u56fe\u5e93") || label.contains("\u7167\u7247");
			boolean fileManager = pkg.contains("filemanager") || pkg.contains("documentsui") || label.contains("\u6587\u4ef6");
			if (gallery) return candidate;
			if (fallback == null && !fileManager) fallback = candidate;
		}
		return fallback;
	}

	/**
	 * ok is true exactly when code is null. A null code with a null value therefore reports
	 * success with no data, as onActivityResult does for a cancelled pick. Delivery is posted to
	 * the main thread and exceptions from invoke are swallowed, so any thread may call this.
	 */
	final void result(final UniJSCallback callback, String id, Object value, String code) {
		if (callback == null) return;
		final JSONObject envelope = new JSONObject();
		envelope.put("id", id); envelope.put("ok", code == null);
		if (code != null) envelope.put("code", code); else envelope.put("value", value);
		main.post(new Runnable() {
			@Override
			public void run() { try { callback.invoke(envelope); } catch (Exception ignored) {} }
		});
	}

	/**
	 * Collects diagnostics on IO, converts them from org.json to fastjson through json, and
	 * reports them, or operation_failed if anything throws.
	 */
	final void returnState(final Context context, final UniJSCallback callback, final String id) {
		IO.execute(new Runnable() {
			@Override
			public void run() {
				try { result(callback, id, json(PaletteBridge.diagnostics(context)), null); }
				catch (Exception error) { result(callback, id, null, "operation_failed"); }
			}
		});
	}

	/**
	 * Without a restart, state is returned straight away. After a restart, FocusedPreviewTask is
	 * posted to the main thread with the activity.
	 */
	final void stateAfterRestart(Activity activity, boolean restarted, UniJSCallback callback, String id) {
		Context context = activity.getApplicationContext();
		if (!restarted) { returnState(context, callback, id); return; }
		main.post(new FocusedPreviewTask(this, activity, context, callback, id));
	}

	/**
	 * Checks install permission first. If it is missing, the unknown-sources settings page is
	 * opened and install_permission is reported without looking at the file. ApkIntegrity returns
	 * an empty string on success or a problem code, which is passed through. Any exception is
	 * logged and reported as apk_missing.
	 */
	final void verifyApk(Context context, org.json.JSONObject options, UniJSCallback callback, String id) {
		try {
			if (!context.getPackageManager().canRequestPackageInstalls()) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				result(callback, id, null, "install_permission"); return;
			}
			String path = options.optString("path", "");
			String file = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
			String problem = ApkIntegrity.verifyApk(new File(file), options.optLong("size", 0L), options.optString("sha256", ""));
			if (!problem.isEmpty()) { result(callback, id, null, problem); return; }
			result(callback, id, true, null);
		} catch (Exception error) {
			Log.w("SkyAndroidSwitch", "\u5b89\u88c5\u5305\u6838\u5bf9\u5931\u8d25", error);
			result(callback, id, null, "apk_missing");
		}
	}

	/**
	 * Unlike result, this calls back synchronously on the caller's thread and carries no id. It
	 * serves the uiThread overlay methods.
	 */
	private static void reply(UniJSCallback callback, boolean ok, String code) {
		if (callback == null) return;
		JSONObject value = new JSONObject(); value.put("ok", ok); value.put("code", code); callback.invoke(value);
	}

	/**
	 * Requires a focused activity and overlay permission, then validates schemaVersion 1, the
	 * palette and a left or right side before starting the foreground service with a new session.
	 * The final answer comes later through the ResultReceiver: result code 0 gives mounted, and
	 * any other code gives preview_failed.
	 */
	@UniJSMethod(uiThread = true)
	public void startPreviewOverlay(JSONObject request, final UniJSCallback callback) {
		Context context = mUniSDKInstance.getContext(); hookActivityVisibility(context);
		if (!(context instanceof Activity) || !((Activity) context).hasWindowFocus()) {
			reply(callback, false, "foreground_required"); return;
		}
		// Losing overlay permission also stops any preview that is still running.
		if (!Settings.canDrawOverlays(context)) { OverlayPreviewService.stopPreview(context); reply(callback, false, "permission_denied"); return; }
		try {
			if (request == null || request.getIntValue("schemaVersion") != 1) throw new IllegalArgumentException();
			// ThemeColors is built and discarded here, so a palette it rejects by throwing fails
			// before the service is started.
			String palette = request.getJSONObject("palette").toJSONString(); new ThemeColors(palette);
			String side = request.getString("side");
			if (!"left".equals(side) && !"right".equals(side)) throw new IllegalArgumentException();
			String session = OverlayPreviewService.newSession();
			ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
				@Override protected void onReceiveResult(int code, Bundle bundle) {
					reply(callback, code == 0, code == 0 ? "mounted" : "preview_failed");
				}
			};
			context.startForegroundService(new Intent(context, OverlayPreviewService.class).putExtra("session", session)
					.putExtra("palette", palette).putExtra("side", side)
					.putExtra("receiver", receiver));
		} catch (Exception error) {
			OverlayPreviewService.stopPreview(context); reply(callback, false, "preview_failed");
		}
	}

	@UniJSMethod(uiThread = true)
	public void stopPreviewOverlay(UniJSCallback callback) {
		// Always replies stopped with ok true, whether or not a preview was running.
		OverlayPreviewService.stopPreview(mUniSDKInstance.getContext().getApplicationContext()); reply(callback, true, "stopped");
	}

	@UniJSMethod(uiThread = false)
	public void noteLogicTiming(JSONObject request) {
		// Logs only the listed tasks with elapsed between 32 and 60000 ms inclusive. A 31 ms
		// sample or an unlisted task is dropped silently, and no callback is ever made.
		if (request == null) return;
		String task = request.getString("task"); long elapsed = request.getLongValue("elapsedMs");
		if (task != null && task.matches("storage-keys|storage-keys-fast|library-prepare|prepare-migrate|prepare-categories|prepare-index|prepare-flags|library-initialize|badge-list|replica-read|native-baseline|native-document|native-backup-parse|native-preload-commit|cloud-download|cloud-intent") && elapsed >= 32 && elapsed <= 60_000)
			Log.i("SkyLogicTiming", task + " ms=" + elapsed);
	}

	/**
	 * Converts org.json to fastjson by serializing to text and parsing it again.
	 */
	Object json(org.json.JSONObject value) { return JSONObject.parseObject(value.toString()); }

	@UniJSMethod(uiThread = true)
	public void getCapabilities(UniJSCallback callback) {
		// Returns a fixed capability object without touching any device state.
		JSONObject value = new JSONObject();
		value.put("schemaVersion", 1); value.put("previewOnly", false);
		value.put("overlayPreview", true); value.put("gameDispatch", true);
		if (callback != null) callback.invoke(value);
	}

	@UniJSMethod(uiThread = true)
	public void beginTabTransition(JSONObject request, final UniJSCallback callback) {
		// PageFrameCapture answers later with held, captureMs and reason. If anything throws
		// first, such as a rejected activity or a null request, the reply is only held:false.
		try {
			Activity activity = activity(); hookActivityVisibility(activity);
			PageFrameCapture.beginCapture(activity, request.getString("token"), request.getString("route"), request.getLongValue("expiresAt"),
					new PageFrameCapture.CaptureCallback() {
						@Override public void onFinished(boolean ready, long elapsedMs, String reason) {
							JSONObject value = new JSONObject(); value.put("held", ready); value.put("captureMs", elapsedMs);
							value.put("reason", reason); if (callback != null) callback.invoke(value);
						}
					});
		} catch (Exception error) { if (callback != null) { JSONObject v = new JSONObject(); v.put("held", false); callback.invoke(v); } }
	}
	@UniJSMethod(uiThread = true)
	public void finishTabTransition(JSONObject request, final UniJSCallback callback) {
		// Mirrors beginTabTransition, but the timing key in the reply is elapsedMs.
		try {
			PageFrameCapture.finishCapture(activity(), request.getString("token"),
					new PageFrameCapture.CaptureCallback() {
						@Override public void onFinished(boolean held, long elapsedMs, String reason) {
							if (callback != null) { JSONObject v = new JSONObject(); v.put("held", held);
								v.put("elapsedMs", elapsedMs); v.put("reason", reason); callback.invoke(v); }
						}
					});
		} catch (Exception error) { if (callback != null) { JSONObject v = new JSONObject(); v.put("held", false); callback.invoke(v); } }
	}
	@UniJSMethod(uiThread = true)
	public void cancelTabTransition(JSONObject request) {
		// why is kept only if it is 1 to 24 lower-case letters or hyphens; anything else becomes
		// js-unknown, and the result is prefixed with js:. Errors are ignored and no reply is
		// sent.
		try { String why = request.getString("why");
			if (why == null || !why.matches("[a-z-]{1,24}")) why = "js-unknown";
			PageFrameCapture.cancelCapture(activity(), request.getString("token"), "js:" + why);
		} catch (Exception ignored) {}
	}

	@Override
	public void onActivityDestroy() {
		// Drops the pending callback without calling it, so that pick is never answered. It also
		// leaves photo editing mode; since panelPhotoRequestId is cleared, a later
		// finishPanelPhoto for the old id returns early.
		super.onActivityDestroy();
		pendingFileCallback = null; pendingExportText = null;
		if (panelPhotoBusy) {
			panelPhotoBusy = false; panelPhotoRequestId = null; OverlayPreviewService.photoEditing(false);
		}
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		// Marks the owner visible on every resume.
		OverlayPreviewService.ownerVisibility(true);
		// If a permission prompt is still pending for an outstanding pick, access is rechecked
		// here and the album is opened once it has been granted.
		if (awaitingPhotoPermission && pendingFileCallback != null) {
			// 用户可能从系统设置页授权后返回。
			try {
				Activity activity = activity();
				if (photoGranted(activity)) { awaitingPhotoPermission = false; launchAlbum(activity); }
			} catch (Exception ignored) {}
		}
	}

	@Override
	public void onActivityStop() {
		super.onActivityStop();
		boolean empty;
		// The overlay owner is hidden only when no tracked activity remains started. The lifecycle
		// callback removes stopped activities from the set.
		synchronized (SkyAndroidSwitch.class) { empty = startedActivities.isEmpty(); }
		if (empty) OverlayPreviewService.ownerVisibility(false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);
		// Ignored unless this is the photo request the module is waiting for. The decision uses
		// photoGranted instead of the results array, so a partial grant on SDK 34 and later still
		// opens the album.
		if (requestCode != PHOTO_PERMISSION || !awaitingPhotoPermission) return;
		awaitingPhotoPermission = false;
		Activity activity = null;
		try { activity = activity(); } catch (Exception ignored) {}
		if (activity == null) finishImagePick("operation_unavailable");
		else if (photoGranted(activity)) launchAlbum(activity);
		else finishImagePick("photo_permission");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Re-hooks visibility first, because returning from an external picker may bring a focused
		// activity back.
		try { hookActivityVisibility(mUniSDKInstance.getContext()); } catch (Exception ignored) {}
		// Other request codes, or a result that arrives after the pick was cleared (for example by
		// onActivityDestroy), are ignored.
		if (requestCode != IMAGE_PICK || pendingFileCallback == null) return;
		albumOpening = false;
		UniJSCallback callback = pendingFileCallback; String id = pendingFileId, op = pendingFileOp, text = pendingExportText;
		pendingFileCallback = null; pendingExportText = null;
		// A cancel or a missing URI reports ok with no value, not an error.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			if ("panelBackgroundImage".equals(op)) {
				panelPhotoBusy = false; panelPhotoRequestId = null; OverlayPreviewService.photoEditing(false);
			}
			result(callback, id, null, null); return;
		} Uri uri = data.getData();
		Context context;
		try {
			context = activity().getApplicationContext();
		} catch (Exception error) {
			panelPhotoBusy = false; panelPhotoRequestId = null; OverlayPreviewService.photoEditing(false);
			result(callback, id, null, "operation_failed"); return;
		}
		// The actual copy or import runs on IO in ImageOperationTask, which also receives the op
		// and the export text.
		IO.execute(new ImageOperationTask(this, op, context, uri, callback, id, text));
	}

	@UniJSMethod(uiThread = true)
	public void request(final JSONObject envelope, UniJSCallback callback) {
		// A null envelope becomes an empty id, which fails the pattern. Any envelope whose id is
		// not r followed by 1 to 12 digits (so r42 passes, r or x1 do not) is dropped with no
		// reply.
		final String id = envelope == null ? "" : envelope.getString("id");
		if (id == null || !id.matches("r[0-9]{1,12}")) return;
		final Activity activity;
		try { activity = activity(); } catch (Exception ignored) { result(callback, id, null, "operation_unavailable"); return; }
		hookActivityVisibility(activity); Context context = activity.getApplicationContext();
		// invalidate is handled inline on the UI thread by storing the edit ticket.
		if ("invalidate".equals(envelope.getString("op"))) {
			try { EditTicketStore.storeEditTicket(context, envelope.getJSONObject("options").getString("ticket"));
				result(callback, id, true, null);
			} catch (Exception error) { result(callback, id, null, "edit_ticket_invalid"); }
			return;
		}
		String op = envelope.getString("op");
		// Space ops go to the SPACE queue, except spaceSendBorrowed, which falls through to IO
		// with every other op through OperationTask.
		if (op != null && op.startsWith("space") && !"spaceSendBorrowed".equals(op)) {
			space(context, op, envelope.getJSONObject("options"), callback, id); return;
		}
		IO.execute(new OperationTask(this, envelope, context, callback, id, activity));
	}

	/**
	 * Runs each space op on the SPACE thread. LeaseException reasons reach JavaScript unchanged;
	 * other exception messages reach it only when they are in BORROWED_CODES.
	 */
	private void space(final Context context, final String op, final JSONObject options, final UniJSCallback callback, final String id) {
		SPACE.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Null options become an empty object, so opt* lookups return their defaults.
					org.json.JSONObject input = new org.json.JSONObject(options == null ? "{}" : options.toJSONString());
					if ("spaceDeviceKey".equals(op)) {
						boolean created = DeviceKeyStore.ensureDeviceKey(context);
						JSONObject result = new JSONObject(); result.put("publicKey", DeviceKeyStore.getPublicKeyBase64(context));
						result.put("created", created); result(callback, id, result, null);
					} else if ("spaceInstallLease".equals(op)) {
						// The lease-changing and list branches reload overlay items in finally,
						// even when the store call throws.
						try { result(callback, id, json(LeaseStore.acceptLeaseOrReset(context, input)), null); }
						finally { OverlayPreviewService.reloadItems(); }
					} else if ("spaceUpdateBorrowedState".equals(op)) {
						try { result(callback, id, JSON.parseArray(LeaseStore.syncItemsOrReset(context, input).toString()), null); }
						finally { OverlayPreviewService.reloadItems(); }
					} else if ("spaceRemoveBorrowed".equals(op)) {
						try { LeaseStore.revokeItem(context, input.getString("scopeGen"), input.getString("deviceId"), input.getString("lendItemId")); result(callback, id, true, null); }
						finally { OverlayPreviewService.reloadItems(); }
					} else if ("spaceClearBorrowed".equals(op)) {
						try { LeaseStore.resetScope(context, input.optString("scopeGen", null), input.optString("deviceId", null)); result(callback, id, true, null); }
						finally { OverlayPreviewService.reloadItems(); }
					} else if ("spaceBorrowedList".equals(op)) {
						try { result(callback, id, JSON.parseArray(LeaseStore.listLeases(context, input.getString("scopeGen"), input.getString("deviceId")).toString()), null); }
						finally { OverlayPreviewService.reloadItems(); }
					} else if ("spaceUsagePending".equals(op)) {
						String scope = input.getString("scopeGen");
						// scope_invalid is in BORROWED_CODES, so it reaches JavaScript. A missing
						// scopeGen makes org.json throw a message outside the set, which is
						// reported as operation_failed.
						if (!scope.matches("[A-Za-z0-9_.:-]{1,64}")) throw new IllegalArgumentException("scope_invalid");
						// Clamps limit to the range 1 to 200: 0 becomes 1, 500 becomes 200, and an
						// absent limit gives 200.
						int limit = Math.max(1, Math.min(200, input.optInt("limit", 200)));
						result(callback, id, JSON.parseArray(UsageLedgerDatabase.getInstance(context).loadPendingUsage(scope, limit).toString()), null);
					} else if ("spaceUsageAck".equals(op)) {
						result(callback, id, UsageLedgerDatabase.getInstance(context).acknowledge(input.getJSONArray("eventIds")), null);
					} else result(callback, id, null, "unknown_operation");
				} catch (LeaseStore.LeaseException denied) { result(callback, id, null, denied.reason); }
				catch (Exception error) { Log.w("SkyAndroidSwitch", "借出操作失败 op=" + op, error); String reason = error.getMessage(); result(callback, id, null, reason != null && BORROWED_CODES.contains(reason) ? reason : "operation_failed"); }
			}
		});
	}

	private static boolean startSettings(Activity activity, String packageName, String activityName) {
		return startSettings(activity, new Intent().setComponent(new ComponentName(packageName, activityName)));
	}

	/**
	 * Starts the intent only if some activity resolves it, and returns false instead of throwing.
	 */
	private static boolean startSettings(Activity activity, Intent intent) {
		try { if (activity.getPackageManager().resolveActivity(intent, 0) == null) return false;
			activity.startActivity(intent); return true; }
		catch (Exception error) { return false; }
	}

	static String reasonCode(Exception error, String fallback) {
		// Example: the message file_too_large is returned as is, while a null message or one
		// outside REASONS returns fallback.
		String reason = error == null ? null : error.getMessage();
		return reason == null || !REASONS.contains(reason) ? fallback : reason;
	}

	static boolean openOverlaySettings(Activity activity) {
		// If the overlay permission page cannot be started, falls back to app details.
		try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName())));
			return true; } catch (Exception error) { return openAppSettingsList(activity); }
	}

	/**
	 * Requests the exemption directly unless the app is already exempt or PowerManager is missing.
	 * It then tries the generic optimization list, two vendor power pages when the vendor is one
	 * of the two values checked, and finally app details. Returns true as soon as any page opens.
	 */
	static boolean openBatteryWhitelist(Activity activity) {
		PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		if (power == null || !power.isIgnoringBatteryOptimizations(activity.getPackageName())) {
			try { activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
					Uri.parse("package:" + activity.getPackageName()))); return true; }
			catch (Exception error) { /* 请求页不可用时回退到系统电池列表。 */ }
		}
		if (startSettings(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) return true;
		String vendor = VendorAutoStart.detectVendor(Build.MANUFACTURER, Build.BRAND);
		if ("huawei".equals(vendor) || "honor".equals(vendor)) {
			if (startSettings(activity, "com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity")) return true;
			if (startSettings(activity, "com.hihonor.systemmanager", "com.hihonor.systemmanager.power.ui.HwPowerManagerActivity")) return true;
		}
		return openAppSettingsList(activity);
	}

	static boolean openNotificationSettings(Activity activity) {
		try {
			// Besides the standard package extra, sets app_package and app_uid. If starting the
			// intent throws, falls back to app details.
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
			intent.putExtra("app_package", activity.getPackageName());
			intent.putExtra("app_uid", activity.getApplicationInfo().uid);
			activity.startActivity(intent); return true;
		} catch (Exception error) {
			return openAppSettingsList(activity);
		}
	}

	static boolean openAutoStartSettings(Context context) {
		// Tries each vendor target in order, and the first one that resolves and starts ends the
		// search.
		for (VendorAutoStart.VendorTarget target : VendorAutoStart.targetsForDevice(Build.MANUFACTURER, Build.BRAND))
			if (openOemPage(context, target)) return true;
		return openAppSettingsList(context);
	}

	/**
	 * Builds an explicit intent from the target's optional action, data URI and extra, where the
	 * extra's value is this app's package name. NEW_TASK is added because the context may not be
	 * an Activity.
	 */
	private static boolean openOemPage(Context context, VendorAutoStart.VendorTarget target) {
		try {
			Intent intent = new Intent();
			if (target.action != null) intent.setAction(target.action);
			intent.setComponent(new ComponentName(target.packageName, target.activityName));
			if (target.dataUri != null) intent.setData(Uri.parse(target.dataUri));
			if (target.extraName != null) intent.putExtra(target.extraName, context.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PackageManager packages = context.getPackageManager();
			if (packages == null || packages.resolveActivity(intent, 0) == null) return false;
			context.startActivity(intent); return true;
		} catch (Exception error) { return false; }
	}

	/**
	 * Final fallback for every settings helper; NEW_TASK allows a non-Activity context to start
	 * it.
	 */
	static boolean openAppSettingsList(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + context.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent); return true;
		} catch (Exception error) { return false; }
	}

	/**
	 * Does two jobs under the class lock. It records an already-focused activity as started, since
	 * that activity's start callback may have passed before registration. It also registers
	 * lifecycle callbacks once, limited to activities of the app's own package. Pause or destroy
	 * cancels any page capture for that activity.
	 */
	private static void hookActivityVisibility(Context context) {
		synchronized (SkyAndroidSwitch.class) {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (activity.hasWindowFocus()) { startedActivities.add(activity); OverlayPreviewService.ownerVisibility(true); }
			}
			if (visibilityHooked) return;
			Context app = context.getApplicationContext();
			if (!(app instanceof Application)) return;
			final String pkg = app.getPackageName();
			((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				public void onActivityCreated(Activity activity, Bundle state) {}
				public void onActivityStarted(Activity activity) {
					if (!pkg.equals(activity.getPackageName())) return;
					synchronized (SkyAndroidSwitch.class) { startedActivities.add(activity); }
					OverlayPreviewService.ownerVisibility(true);
				}
				public void onActivityResumed(Activity activity) {}
				public void onActivityPaused(Activity activity) {
					PageFrameCapture.cancelCapture(activity, null, "activity-paused");
				}
				public void onActivityStopped(Activity activity) {
					if (!pkg.equals(activity.getPackageName())) return;
					boolean empty;
					synchronized (SkyAndroidSwitch.class) { startedActivities.remove(activity); empty = startedActivities.isEmpty(); }
					if (empty) OverlayPreviewService.ownerVisibility(false);
				}
				public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
				public void onActivityDestroyed(Activity activity) {
					PageFrameCapture.cancelCapture(activity, null, "activity-destroyed");
				}
			});
			visibilityHooked = true;
		}
	}

	/**
	 * The WeakHashMap backing does not keep activities reachable. Every read and write holds the
	 * SkyAndroidSwitch.class lock.
	 */
	private static final Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
	/**
	 * Guarded by the same lock and set only after registration, so the callbacks are registered
	 * once per loaded class.
	 */
	private static boolean visibilityHooked;
}
