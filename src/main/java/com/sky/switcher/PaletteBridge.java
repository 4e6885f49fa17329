/*
 * Builds the JSON palette string handed to OverlayPreviewService and a diagnostics object of
 * overlay settings; both read the "overlay-position" preferences. buildPalette starts from the
 * light or dark palette asset, chosen by the night-mode flag. For a custom panel color it rewrites
 * the surface, background, raised and text colors around that color. startOverlay puts the palette
 * into the service's start intent, and stopPreviewOnMain stops the preview on the main thread.
 */
package com.sky.switcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PaletteBridge {
    static String buildPalette(Context context, String panelColor) throws Exception {
        String base = LibraryStore.readUtf8(context.getAssets().open("palette-" + themeName(context) + ".json"));
        // "default" returns the asset text unchanged, so only custom colors are recomputed.
        if ("default".equals(panelColor)) {
            return base;
        }

        ThemeColors themeColors = new ThemeColors(base);
        // Only the alpha byte of the theme's surface color is kept; the custom surface reuses it
        // with the panel's RGB.
        int surfaceAlpha = themeColors.parseColor("surface") >>> 24;
        int[] panelRgb = ColorContrast.parseRgb(panelColor);
        JSONObject palette = new JSONObject(base);
        // When dark text is preferred for this panel, primary text is black and fixed dark floors
        // are used; otherwise primary text is white and the floors come from the theme.
        boolean dark = ColorContrast.prefersDarkText(panelRgb);
        int primaryText = dark ? 0xFF000000 : 0xFFFFFFFF;
        // The opaque panel color: rgb 0x12, 0x34, 0x56 gives 0xFF123456.
        int panelSurface = 0xFF000000 | (panelRgb[0] << 16) | (panelRgb[1] << 8) | panelRgb[2];
        int resolvedSurface = surfaceAlpha << 24 | (panelSurface & 0x00FFFFFF);
        // The alpha written to "surface" is the one returned by raiseAlphaForContrast against the
        // primary text, not necessarily the theme's.
        resolvedSurface = ColorContrast.raiseAlphaForContrast(resolvedSurface, primaryText);
        int raised = ColorContrast.brighten(panelSurface, ColorContrast.fitBrightenStep(panelSurface, primaryText, 8));
        // Surface keeps the panel RGB and writes alpha as a fraction, so 204/255 prints 0.800000;
        // Locale.ROOT keeps the decimal separator a dot.
        palette.put("surface", String.format(Locale.ROOT,
                "rgba(%d,%d,%d,%.6f)",
                panelRgb[0],
                panelRgb[1],
                panelRgb[2],
                (resolvedSurface >>> 24) / 255f));
        palette.put(
                "background",
                String.format(
                        Locale.ROOT,
                        "#%02x%02x%02x",
                        panelRgb[0],
                        panelRgb[1],
                        panelRgb[2]));
        // The mask drops the alpha byte, so raised is always written as six hex digits.
        palette.put("raised", String.format(Locale.ROOT, "#%06x", raised & 0x00FFFFFF));
        String[] textKeys = {"text", "secondary", "muted", "accent"};
        int[] floors = dark
                ? new int[] {primaryText, 0xFF3A342C, 0xFF4E463C, 0xFF5C3D14}
                : new int[] {
                        primaryText,
                        themeColors.parseColor("secondary"),
                        themeColors.parseColor("muted"),
                        themeColors.parseColor("accent"),
                };
        // Each of text, secondary, muted and accent gets the floor at the same index in floors,
        // and the picked color is written without alpha.
        for (int index = 0; index < textKeys.length; index++) {
            int text = ColorContrast.pickContrastColor(
                    resolvedSurface,
                    raised,
                    primaryText,
                    floors[index],
                    14,
                    8);
            palette.put(
                    textKeys[index],
                    String.format(Locale.ROOT, "#%06x", text & 0x00FFFFFF));
        }
        palette.put("onAccent", dark ? "#ffffff" : "#000000");
        // With dark text the line and favorite colors are replaced; with light text the asset's
        // values stay.
        if (dark) {
            palette.put("line", "#6b645c");
            palette.put("favorite", "#a33d55");
        }
        return palette.toString();
    }

    static JSONObject diagnostics(Context context) throws Exception {
        return buildDiagnostics(context, true);
    }

    static String buildPaletteFromPrefs(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences(
                "overlay-position",
                Context.MODE_PRIVATE);
        // The stored color passes through colorOrDefault, and "default" is used when nothing is
        // stored.
        String panelColor = ColorContrast.colorOrDefault(
                prefs.getString("panelColor", "default"));
        return buildPalette(context, panelColor);
    }

    static String themeName(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Any mode other than night-yes, including an undefined one, picks the light palette.
        return nightMode == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
    }

    static JSONObject buildDiagnostics(Context context, boolean includeBackupLibrary) throws Exception {
        LibraryStore.LibrarySnapshot snapshot = LibraryStore.getSnapshot();
        JSONObject result = new JSONObject();
        result.put("generation", snapshot.generation);
        result.put("revision", snapshot.revision);
        // diagnostics always includes the backup; only callers passing false leave it out.
        if (includeBackupLibrary) {
            result.put("backup", snapshot.backup);
        }
        result.put("targets", TargetManager.listTargets(context));
        result.put("family", TargetManager.getSelectedFamily(context));
        // A failure to resolve the selected target leaves targetId empty instead of failing the
        // whole report.
        try {
            result.put("targetId", TargetManager.resolveSelectedTarget(context).getString("id"));
        } catch (Exception exception) {
            result.put("targetId", "");
        }
        result.put("canOverlay", Settings.canDrawOverlays(context));
        result.put("overlay", OverlayPreviewService.diagnostics());
        SharedPreferences prefs = context.getSharedPreferences(
                "overlay-position",
                Context.MODE_PRIVATE);
        result.put("side", prefs.getString("side", "right"));
        result.put("theme", themeName(context));
        result.put("retract", prefs.getBoolean("retract", true));
        result.put("tapBlank", prefs.getBoolean("tapBlank", false));
        result.put(
                "sortShared",
                prefs.getBoolean("sortShared", true));
        result.put("handleImageAvailable", HandleImageStore.hasImage(context));
        result.put(
                "panelBackgroundAvailable",
                PanelPhotoStore.hasPhoto(context));
        result.put(
                "panelBackgroundId",
                PanelPhotoStore.currentPhotoId(context));
        String[] handleKeys = {"handleStyle", "handleSize", "handleColor", "handleOpacity"};
        // Each handle setting goes through appearanceOrDefault, with null passed when the key is
        // unset.
        for (String key : handleKeys) {
            result.put(
                    key,
                    HandleAppearance.appearanceOrDefault(key, prefs.getString(key, null)));
        }
        // panelScale is parsed and then written back as a string.
        result.put(
                "panelScale",
                Integer.toString(PanelScaleParser.parsePanelScale(
                        prefs.getString("panelScale", "100"))));
        result.put("panelColor", ColorContrast.colorOrDefault(prefs.getString("panelColor", "default")));
        result.put("panelMask", prefs.getBoolean("panelMask", false));
        result.put("panelMaskAlpha", Opacity.clampPercent(prefs.getInt("panelMaskAlpha", Opacity.DEFAULT_OPACITY)));
        result.put("panelSolidAlpha", prefs.getBoolean("panelSolidAlpha", false));
        result.put("panelSolidAlphaPercent", Opacity.clampPercent(prefs.getInt("panelSolidAlphaPercent", 97)));
        return result;
    }

    static void stopPreviewOnMain(final Context context) throws Exception {
        // On the main thread the teardown runs inline, because waiting on a latch there would
        // block the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            OverlayPreviewService.finishRunForRestart();
            OverlayPreviewService.stopPreview(context);
            return;
        }
        final CountDownLatch teardown = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OverlayPreviewService.finishRunForRestart();
                OverlayPreviewService.stopPreview(context);
                teardown.countDown();
            }
        });
        // Other threads wait at most 4 seconds; on timeout the caller gets fence_timeout while the
        // posted teardown stays queued and may still run later.
        if (!teardown.await(4, TimeUnit.SECONDS)) {
            throw new IllegalStateException("fence_timeout");
        }
    }

    static void startOverlay(
            Context context,
            boolean ownerVisible,
            ResultReceiver result) throws Exception {
        // Checked before the palette or the intent is built, so without the permission nothing is
        // started.
        if (!Settings.canDrawOverlays(context)) {
            throw new IllegalStateException("overlay_permission_required");
        }
        // The palette is built first, so an asset or parse failure throws here instead of after
        // the service has been started.
        String palette = buildPaletteFromPrefs(context);
        Intent start = new Intent(context, OverlayPreviewService.class)
                .putExtra("session", OverlayPreviewService.newSession())
                .putExtra("ownerVisible", ownerVisible)
                .putExtra(
                        "side",
                        context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE)
                                .getString("side", "right"))
                .putExtra("palette", palette)
                .putExtra("receiver", result);
        // OverlayPreviewService is started as a foreground service and receives the palette, side and
        // a fresh session with the intent.
        context.startForegroundService(start);
    }
}
