/*
 * Dispatches one bridge request by its op string and answers through switcher.result with the
 * request's callback and id, or posts a task to switcher.main that carries the reply. Badge-art
 * and client-list ops run first and never touch library state. Every other op except purge and
 * stop loads LibraryStore state once per process, guarded by the static SkyAndroidSwitch.loaded
 * flag. Most queries answer directly, the listed editing ops require the activity to be in the
 * foreground, and any exception reaching the outer catch becomes an error reason code.
 */
package com.sky.switcher;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;

/**
 * 后台处理各 op，需要回主线程的交给对应任务（其余 op 交 SwitchCommandTask）。
 */
class OperationTask implements Runnable {
    /**
     * Every switcher.result call receives callback and requestId, and so does stateAfterRestart.
     * activity is used only for the foreground checks and stateAfterRestart.
     */
    final SkyAndroidSwitch       switcher;
    final JSONObject             request;
    final Context                context;
    final UniJSCallback          callback;
    final String                 requestId;
    final Activity               activity;

    OperationTask(SkyAndroidSwitch switcher, JSONObject request, Context context, UniJSCallback callback,
                  String requestId, Activity activity) {
        this.switcher = switcher;
        this.request = request;
        this.context = context;
        this.callback = callback;
        this.requestId = requestId;
        this.activity = activity;
    }

    @Override
    public void run() {
        // op is read inside the try, so a failure while reading the request is answered by the
        // outer catch instead of escaping the executor.
        try {
            String op = request.getString("op");
            // badgeArtState returns before the lazy library load below, so asking for it never
            // triggers LibraryStore.loadState.
            if ("badgeArtState".equals(op)) {
                JSONObject data = new JSONObject();
                try {
                    File dir = new File(context.getFilesDir(), "badge-art");
                    String[] keys = PngLibrary.listNames(dir);
                    org.json.JSONArray arr = new org.json.JSONArray();
                    for (int i = 0; i < keys.length; i++) {
                        arr.put(keys[i]);
                    }
                    // keys holds the text of an org.json array, e.g. ["a","b"], so the caller
                    // receives a string to parse rather than a nested array.
                    data.put("keys", arr.toString());
                } catch (Exception ignored) {
                    // 徽章目录不可读：按空集答
                }
                switcher.result(callback, requestId, data, null);
                return;
            }
            if ("syncBadgeArt".equals(op)) {
                try {
                    // options is carried from fastjson to org.json through its JSON text. A
                    // missing options object becomes {}, so items then defaults to an empty array.
                    org.json.JSONObject opts = new org.json.JSONObject(
                            request.getJSONObject("options") != null
                                    ? request.getJSONObject("options").toJSONString() : "{}");
                    org.json.JSONArray items = new org.json.JSONArray(opts.optString("items", "[]"));
                    String[] want = new String[items.length()];
                    String[] rev = new String[items.length()];
                    String[] path = new String[items.length()];
                    // The want, rev and path arrays stay index-aligned. A non-object entry keeps
                    // its slot with empty strings instead of shifting the items after it.
                    for (int i = 0; i < items.length(); i++) {
                        org.json.JSONObject item = items.optJSONObject(i);
                        want[i] = item == null ? "" : item.optString("sku");
                        rev[i] = item == null ? "" : item.optString("rev");
                        path[i] = item == null ? "" : item.optString("path");
                    }
                    File dir = new File(context.getFilesDir(), "badge-art");
                    // stats is read by position: [0] is 1 when ok, [1] stored, [2] pruned, [3]
                    // skipped, and [4] is 1 when the library changed.
                    int[] stats = PngLibrary.syncLibrary(dir, want, rev, path);
                    TapDiagnostics.logEvent(context, "art-sync",
                            "want", String.valueOf(items.length()),
                            "stored", String.valueOf(stats[1]),
                            "pruned", String.valueOf(stats[2]),
                            "skipped", String.valueOf(stats[3]),
                            "changed", stats[4] == 1 ? "1" : "0");
                    org.json.JSONObject data = new org.json.JSONObject();
                    data.put("ok", stats[0] == 1);
                    data.put("stored", stats[1]);
                    data.put("pruned", stats[2]);
                    data.put("skipped", stats[3]);
                    switcher.result(callback, requestId, switcher.json(data), null);
                    // The reply has already been sent, so a failed art refresh is only logged and
                    // cannot turn a finished sync into an error.
                    if (stats[4] == 1) {
                        try {
                            OverlayPreviewService.refreshArt();
                        } catch (RuntimeException refreshException) {
                            Log.w("SkyAndroidSwitch", "徽章图刷新失败", refreshException);
                        }
                    }
                } catch (Exception artException) {
                    // A parse or sync failure still answers as a normal result with ok false and
                    // skipped 1. The caller sees a failed sync rather than an error, and only a
                    // failure while building that object falls back to operation_failed.
                    Log.w("SkyAndroidSwitch", "徽章图落盘失败", artException);
                    try {
                        org.json.JSONObject empty = new org.json.JSONObject();
                        empty.put("ok", false);
                        empty.put("stored", 0);
                        empty.put("pruned", 0);
                        empty.put("skipped", 1);
                        switcher.result(callback, requestId, switcher.json(empty), null);
                    } catch (Exception resultException) {
                        switcher.result(callback, requestId, null, "operation_failed");
                    }
                }
                return;
            }
            // drainClearedClients：取走已清除的 clientId 列表，无前台要求。
            if ("drainClearedClients".equals(op)) {
                // The cleared list is converted to a fastjson array through its text form before
                // being returned.
                switcher.result(callback, requestId,
                        com.alibaba.fastjson.JSON.parseArray(
                                TargetManager.takeClearedClients(context).toString()), null);
                return;
            }
            // keepClient：把指定 clientId 交给 TargetManager 保留。
            if ("keepClient".equals(op)) {
                org.json.JSONObject kc = new org.json.JSONObject(
                        request.getJSONObject("options") != null
                                ? request.getJSONObject("options").toJSONString() : "{}");
                TargetManager.unclearClient(context, kc.optString("id"));
                // The reply is TRUE whenever unclearClient returns without throwing. An absent id
                // reaches it as an empty string.
                switcher.result(callback, requestId, Boolean.TRUE, null);
                return;
            }
            // purge and stop skip the load. purge sets loaded itself after wiping the library, so
            // later ops do not reload the wiped state.
            if (!SkyAndroidSwitch.loaded && !"purge".equals(op) && !"stop".equals(op)) {
                LibraryStore.loadState(context);
                SkyAndroidSwitch.loaded = true;
            }
            // From here on options is always an org.json object. getString on a missing key
            // throws, and that exception is reported by the outer catch.
            org.json.JSONObject options = new org.json.JSONObject(
                    request.getJSONObject("options") != null ? request.getJSONObject("options").toJSONString() : "{}");

            if ("libraryReady".equals(op)) {
                switcher.main.post(new LibraryRevisionTask(this, options));
            } else if ("state".equals(op)) {
                switcher.result(callback, requestId, switcher.json(PaletteBridge.diagnostics(context)), null);
            } else if ("stateLite".equals(op)) {
                // 轻量快照
                switcher.result(callback, requestId, switcher.json(
                        PaletteBridge.buildDiagnostics(context, false)), null);
            } else if ("panelPalettes".equals(op)) {
                org.json.JSONArray colors = options.getJSONArray("colors");
                // 批量设上限，避免失控入参。
                if (colors.length() > 64) {
                    // More than 64 entries reject the whole batch before any palette is built;
                    // exactly 64 is allowed.
                    throw new IllegalArgumentException("too_many_panel_colors");
                }
                org.json.JSONObject palettes = new org.json.JSONObject();
                for (int i = 0; i < colors.length(); i++) {
                    // The key is the string returned by validateHexColor, not the raw input.
                    // Repeated keys collapse into one entry holding the last palette built.
                    String color = ColorContrast.validateHexColor(colors.getString(i));
                    String cached = PaletteBridge.buildPalette(context, color);
                    // cached is JSON text, so it is parsed to nest the palette as an object
                    // instead of a string.
                    palettes.put(color, new org.json.JSONObject(cached));
                }
                switcher.result(callback, requestId, switcher.json(palettes), null);
            } else if ("sendStats".equals(op)) {
                switcher.result(callback, requestId, switcher.json(
                        AttemptDatabase.getInstance(context).getSummary()), null);
            } else if ("clearSendStats".equals(op)) {
                // 归零要求前台；批量运行中拒绝。
                if (!switcher.foreground(this.activity)) {
                    switcher.result(callback, requestId, null, "foreground_required");
                } else if (OverlayPreviewService.hasRun()) {
                    switcher.result(callback, requestId, null, "batch_running");
                } else {
                    // The reply is the summary as it stands after the reset, so the caller sees
                    // the new counts without a second request.
                    LibraryStore.resetJournal(context);
                    switcher.result(callback, requestId, switcher.json(
                            AttemptDatabase.getInstance(context).getSummary()), null);
                }
            } else if ("badgeSendStats".equals(op)) {
                // badgeId is required; if it is absent, getString throws and the outer catch
                // answers.
                switcher.result(callback, requestId, switcher.json(
                        AttemptDatabase.getInstance(context).getBadgeStats(
                                options.getString("badgeId"))), null);
            } else if ("receipts".equals(op)) {
                switcher.result(callback, requestId, com.alibaba.fastjson.JSON.parseArray(
                        LibraryStore.getJournal(context).toString()), null);
            } else {
                // 编辑类操作要求前台。
                if (("purge".equals(op) || "adopt".equals(op) || "appearance".equals(op)
                        || "selectTarget".equals(op) || "forgetTarget".equals(op) || "probeTarget".equals(op)
                        || "listPackages".equals(op))
                        && !switcher.foreground(this.activity)) {
                    // Only the listed ops are gated here. clearHandleImage and
                    // clearPanelBackground check the foreground in their own branches, and ops
                    // that fall through to SwitchCommandTask are not checked at all.
                    switcher.result(callback, requestId, null, "foreground_required");
                } else if ("purge".equals(op)) {
                    // The preview stops first and then each store is wiped in turn. A throw midway
                    // leaves the later stores untouched and is reported by the outer catch.
                    PaletteBridge.stopPreviewOnMain(context);
                    CloudSessionStore.wipe(context);
                    switcher.clearWebStorage();
                    LibraryStore.purge(context);
                    // Setting loaded after the purge stops the lazy load above from running for
                    // later ops in this process.
                    SkyAndroidSwitch.loaded = true;
                    LeaseStore.purge(context);
                    UsageLedgerDatabase.getInstance(context).clearAll();
                    LocalDataCleaner.clear(context);
                    switcher.result(callback, requestId, switcher.json(PaletteBridge.diagnostics(context)), null);
                } else if ("adopt".equals(op)) {
                    // 先停预览，再落盘新库，成功后通知服务并按原会话状态回 state。
                    boolean wasUp = OverlayPreviewService.activeSession() != null;
                    // wasUp is captured before this stop, so stateAfterRestart receives the
                    // session state from when the request arrived.
                    PaletteBridge.stopPreviewOnMain(context);
                    LibraryStore.saveLibrary(context, options);
                    OverlayPreviewService.libraryReplaced();
                    switcher.stateAfterRestart(this.activity, wasUp, this.callback, this.requestId);
                    OverlayPreviewService.reloadItems();
                } else if ("selectTarget".equals(op)) {
                    // family is required, while id and confirmedSigner default to empty strings
                    // when absent.
                    TargetManager.saveTarget(context, options.getString("family"), options.optString("id"),
                            options.optString("confirmedSigner"));
                    switcher.result(callback, requestId, switcher.json(PaletteBridge.diagnostics(context)), null);
                } else if ("forgetTarget".equals(op)) {
                    // An absent id is passed on as an empty string.
                    TargetManager.removeCustomTarget(context, options.optString("id"));
                    switcher.result(callback, requestId, switcher.json(PaletteBridge.diagnostics(context)), null);
                } else if ("probeTarget".equals(op)) {
                    switcher.result(callback, requestId, switcher.json(
                            TargetManager.buildTargetJson(context, options.optString("id"),
                                    options.optString("family"))), null);
                } else if ("listPackages".equals(op)) {
                    switcher.result(callback, requestId, com.alibaba.fastjson.JSON.parseArray(
                            TargetManager.listLaunchableApps(context).toString()), null);
                } else if ("clearHandleImage".equals(op)) {
                    if (!switcher.foreground(this.activity)) {
                        switcher.result(callback, requestId, null, "foreground_required");
                    } else {
                        HandleImageStore.reset(context);
                        switcher.main.post(new RefreshAppearanceTask(this));
                    }
                } else if ("clearPanelBackground".equals(op)) {
                    if (!switcher.foreground(this.activity)) {
                        switcher.result(callback, requestId, null, "foreground_required");
                    } else if (switcher.panelPhotoBusy) {
                        switcher.result(callback, requestId, null, "file_picker_busy");
                    } else {
                        PanelPhotoStore.clearPhoto(context);
                        // No result is sent here. This task is handed to the posted step so that
                        // step has the callback and request id.
                        switcher.main.post(new RefreshAppearanceTask(this));
                    }
                } else if ("appearance".equals(op)) {
                    // side must be left, right or free, and theme must be dark or light. Any other
                    // value, or a missing key, throws before anything is written.
                    String side = options.getString("side");
                    String theme = options.getString("theme");
                    if ((!"left".equals(side) && !"right".equals(side) && !"free".equals(side))
                            || (!"dark".equals(theme) && !"light".equals(theme))) {
                        throw new IllegalArgumentException();
                    }
                    // side is always written. Each other key below is written only when present,
                    // so omitted settings keep their stored values.
                    android.content.SharedPreferences.Editor editor = context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE)
                            .edit()
                            .putString("side", side);
                    if (options.has("retract")) {
                        // The default applies only when the key is present but not a boolean. For
                        // example, retract "yes" stores true, while tapBlank "yes" stores false.
                        editor.putBoolean("retract", options.optBoolean("retract", true));
                    }
                    // 球点空白：缺省关
                    if (options.has("tapBlank")) {
                        editor.putBoolean("tapBlank", options.optBoolean("tapBlank", false));
                    }
                    // 共享排序：缺省开
                    if (options.has("sortShared")) {
                        editor.putBoolean("sortShared", options.optBoolean("sortShared", true));
                    }
                    // 球形外观四键：逐键校验后增量写入
                    String[] handleKeys = {"handleStyle", "handleSize", "handleColor", "handleOpacity"};
                    for (String hk : handleKeys) {
                        if (options.has(hk)) {
                            // The stored value is whatever validateAppearance returns for that
                            // key, not the raw input.
                            editor.putString(hk, HandleAppearance.validateAppearance(hk, options.getString(hk)));
                        }
                    }
                    // 操控面板外观：同样逐键校验后增量写入
                    if (options.has("panelScale")) {
                        editor.putString("panelScale", PanelScaleParser.validatePanelScale(options.getString("panelScale")));
                    }
                    if (options.has("panelColor")) {
                        editor.putString("panelColor", ColorContrast.validateHexColor(options.getString("panelColor")));
                    }
                    if (options.has("panelMask")) {
                        editor.putBoolean("panelMask", options.optBoolean("panelMask", false));
                    }
                    if (options.has("panelMaskAlpha")) {
                        // A present but non-numeric value falls back to the default opacity before
                        // clamping.
                        editor.putInt("panelMaskAlpha", Opacity.clampPercent(options.optInt("panelMaskAlpha", Opacity.DEFAULT_OPACITY)));
                    }
                    if (options.has("panelSolidAlpha")) {
                        editor.putBoolean("panelSolidAlpha", options.optBoolean("panelSolidAlpha", false));
                    }
                    if (options.has("panelSolidAlphaPercent")) {
                        // A present but non-numeric value, e.g. "abc", becomes 97 before
                        // clampPercent.
                        editor.putInt("panelSolidAlphaPercent", Opacity.clampPercent(options.optInt("panelSolidAlphaPercent", 97)));
                    }
                    // 两份偏好分别提交，任一失败即抛错。
                    if (!editor.commit()) {
                        throw new IllegalStateException();
                    }
                    // The position preferences are committed before the theme is written. A failed
                    // theme commit therefore still leaves the new position settings saved.
                    if (!context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE)
                            .edit().putString("theme", theme).commit()) {
                        throw new IllegalStateException();
                    }
                    switcher.main.post(new RefreshAppearanceTask(this));
                } else {
                    // Every other op, including stop and unknown values, goes to SwitchCommandTask
                    // on the main handler together with the parsed options.
                    switcher.main.post(new SwitchCommandTask(this, op, options));
                }
            }
        } catch (Exception exception) {
            Log.w("SkyAndroidSwitch", "操作失败（外层，取 options/op 之前）", exception);
            // The exception is turned into a reason code, and operation_failed is the fallback
            // passed in.
            switcher.result(callback, requestId, null, SkyAndroidSwitch.reasonCode(exception, "operation_failed"));
        }
    }
}
