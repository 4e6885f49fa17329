package com.sky.switcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The request ops that run on the main thread. Every op answers exactly once through
 * switcher.result, here or in the part it hands on to.
 */
class SwitchCommandTask implements Runnable {
    final OperationTask operation;
    final String op;
    final JSONObject options;

    SwitchCommandTask(OperationTask operation, String op, JSONObject options) {
        this.operation = operation;
        this.op = op;
        this.options = options;
    }

    private void answer(Object value, String code) {
        operation.switcher.result(operation.callback, operation.requestId, value, code);
    }

    @Override
    public void run() {
        final SkyAndroidSwitch switcher = operation.switcher;
        final Activity activity = operation.activity;
        final Context context = operation.context;
        try {
            if ("openSetting".equals(op)) {
                new OpenSettingTask(this, options.optString("target", null), activity).run();
            } else if ("batteryWhitelist".equals(op)) {
                new BatteryWhitelistTask(this, activity).run();
            } else if ("batteryStatus".equals(op)) {
                answer(SkyAndroidSwitch.batterySnapshot(context), null);
            } else if ("startOverlay".equals(op)) {
                try {
                    PaletteBridge.startOverlay(activity, options.optBoolean("ownerVisible", true),
                            new OverlayStartReceiver(this, switcher.main));
                } catch (IllegalStateException refused) {
                    answer(null, "overlay_permission_required".equals(refused.getMessage()) ? refused.getMessage() : "overlay_start_failed");
                }
            } else if ("stop".equals(op)) {
                PaletteBridge.stopPreviewOnMain(context);
                switcher.returnState(context, operation.callback, operation.requestId);
            } else if ("send".equals(op) || "sendVerified".equals(op)) {
                String badgeId = options.optString("badgeId");
                SwitchDispatcher.dispatch(activity, LibraryStore.getSnapshot().generation, badgeId, "foreground",
                        "send".equals(op) ? new VerifyRejectCallback(this)
                                : new LaunchVerifyCallback(this, new AtomicBoolean(false), operation.requestId));
            } else if ("probeLaunch".equals(op) || "probeLaunchManual".equals(op)) {
                String attempt = TapDiagnostics.findDispatchAttempt(context);
                if (attempt.isEmpty()) attempt = operation.requestId;
                if ("probeLaunch".equals(op)) BalProbe.startProbe(activity, "probe", new VerdictProbeCallback(this, attempt));
                else BalProbe.startProbe(activity, "manual", new VerdictFallbackCallback(this, attempt));
            } else if ("readFile".equals(op)) {
                String uri = options.optString("uri");
                if (uri.isEmpty()) throw new IllegalArgumentException("invalid_uri");
                SkyAndroidSwitch.IO.execute(new ReadExternalFileTask(this, Uri.parse(uri)));
            } else if ("adjustPanelBackground".equals(op)) {
                if (switcher.pendingFileCallback != null || switcher.panelPhotoBusy) { answer(null, "file_picker_busy"); return; }
                switcher.panelPhotoBusy = true;
                switcher.panelPhotoRequestId = operation.requestId;
                OverlayPreviewService.photoEditing(true);
                SkyAndroidSwitch.IO.execute(new PanelPhotoOfferTask(this));
            } else if ("pickHandleImage".equals(op) || "pickPanelBackground".equals(op) || "pickWallpaper".equals(op)) {
                switcher.beginImagePick(activity, operation.callback, operation.requestId, "pickHandleImage".equals(op)
                        ? "handleImage" : "pickPanelBackground".equals(op) ? "panelBackgroundImage" : "wallpaperImage");
            } else if ("importFile".equals(op)) {
                switcher.beginFilePick(activity, operation.callback, operation.requestId, "import",
                        new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), null);
            } else if ("exportFile".equals(op)) {
                String text = options.getString("text");
                switcher.beginFilePick(activity, operation.callback, operation.requestId, "export",
                        new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/json").putExtra(Intent.EXTRA_TITLE, options.optString("name", "backup.json")), text);
            } else if ("shareTapLog".equals(op)) {
                // shareTapLog blocks while the export runs, so it stays off the main thread.
                SkyAndroidSwitch.IO.execute(() -> {
                    boolean shared = TapDiagnostics.shareTapLog(activity);
                    answer(shared ? Boolean.TRUE : null, shared ? null : "operation_failed");
                });
            } else if ("clearTapLog".equals(op)) {
                boolean cleared = TapDiagnostics.clearTrace(context);
                answer(cleared ? Boolean.TRUE : null, cleared ? null : "operation_failed");
            } else if ("setCompat".equals(op)) {
                answer(CompatPrefs.writeCompatFlag(context, options.optBoolean("enabled")), null);
            } else if ("launchGame".equals(op)) {
                TargetManager.launchTarget(activity);
                answer(Boolean.TRUE, null);
            } else if ("verifyApk".equals(op)) {
                switcher.verifyApk(context, options, operation.callback, operation.requestId);
            } else if ("spaceSendBorrowed".equals(op)) {
                String scope = options.getString("scopeGen"), itemId = options.getString("lendItemId");
                JSONObject item = LeaseStore.findItem(context, scope, itemId);
                JSONObject target = SendTask.resolveTarget(context, item == null ? "" : item.optString("server"),
                        options.optString("targetId"));
                SwitchDispatcher.dispatchForeground(activity, itemId, target.getString("packageName"),
                        target.getString("activity"), scope, "foreground", new SubmitResultCallback(this));
            } else {
                answer(null, "unknown_operation");
            }
        } catch (Exception error) {
            answer(null, SkyAndroidSwitch.reasonCode(error, "operation_failed"));
        }
    }
}
