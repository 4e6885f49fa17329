/*
 * Keeps a tab-separated event trace in a private file and turns it into a text report that can be
 * shared. Callers record events through logEvent or logTouch, which format a line on the calling
 * thread and append it on one background executor. Compaction, clearing and export also run on
 * that executor, so the shown writes to the trace never interleave. When the trace passes
 * 1,200,000 bytes, or before an export, it is rewritten to keep only the lines
 * RecordFilter.filterRecent returns. shareTapLog writes a report of device, power, window and
 * setting state, a DispatchLog verdict and the filtered raw lines to a cache file, then offers it
 * through a FileProvider URI in a send chooser.
 */
package com.sky.switcher;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class TapDiagnostics {
    static final String TAG = "tap-diag";
    /**
     * Checked before each append. A larger trace is compacted through RecordFilter rather than cut
     * at a byte offset.
     */
    private static final long MAX_LOG_BYTES = 1_200_000L;
    /**
     * This single thread orders every append, compaction, clear and export in submission order.
     * That ordering is what lets clearTrace and exportTapLog see a settled file.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Generated once when the class loads and stamped into every trace line. Lines from different
     * process runs can therefore be told apart in one file.
     */
    private static final String sessionId = UUID.randomUUID().toString();
    /**
     * Filled lazily by the first logEvent that finds it null, before formatLine reads it. It is
     * volatile so later callers on other threads see the value. A race at worst computes it more
     * than once.
     */
    private static volatile String buildInfo;

    private TapDiagnostics() {}

    /**
     * Keeps up to 24 ASCII letters and digits and drops everything else. For example, "dur Ms!"
     * becomes "durMs". Null, empty or all-symbol names such as "-_" fall back to "field", so a key
     * is never empty.
     */
    private static String toFieldKey(String name) {
        if (name == null || name.isEmpty()) {
            return "field";
        }
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < name.length() && clean.length() < 24; i++) {
            char ch = name.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                clean.append(ch);
            }
        }
        return clean.length() == 0 ? "field" : clean.toString();
    }

    /**
     * String.split drops trailing empty strings, so a final newline adds no empty line. Empty text
     * still yields one empty element, and null yields an empty list.
     */
    private static List<String> splitLines(String text) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        for (String line : text.split("\n")) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Runs on the executor through shareTapLog, so the compaction here cannot overlap an append.
     * Falls back to the internal cache directory when external storage is unavailable.
     */
    private static File exportTapLog(Context context) throws Exception {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Fixed name, overwritten on each export, so only the latest report is kept.
        File out = new File(dir, "qiguang-tap-log.txt");
        try {
            // A failed compaction is ignored; the report is then built from the uncompacted trace.
            compactTraceFile(traceFile(context));
        } catch (Exception ignored) {
        }
        String report = buildDiagnosticText(context);
        FileOutputStream stream = new FileOutputStream(out, false);
        try {
            stream.write(report.getBytes(StandardCharsets.UTF_8));
        } finally {
            stream.close();
        }
        return out;
    }

    /**
     * Builds the header block: one line per topic, with tab-separated key=value pairs. Every
     * system query that can fail is wrapped, so one unreadable service writes a marker instead of
     * aborting the report.
     */
    private static String buildReport(Context context) {
        StringBuilder report = new StringBuilder()
                .append("\u6816\u5149\u70b9\u51fb\u8bb0\u5f55").append('\t').append(TAG).append('\n');
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report.append("version=").append(pkg.versionName)
                    .append('\t').append("code=").append(pkg.versionCode).append('\n');
        } catch (Exception ignored) {
            // Replaces the whole version line, so the code= field is absent in this case.
            report.append("version=unknown\n");
        }
        report.append("brand=").append(LogSanitizer.sanitize(Build.BRAND))
                .append('\t').append("manufacturer=").append(LogSanitizer.sanitize(Build.MANUFACTURER))
                .append('\t').append("model=").append(LogSanitizer.sanitize(Build.MODEL))
                .append('\t').append("device=").append(LogSanitizer.sanitize(Build.DEVICE))
                .append('\n');
        report.append("sdk=").append(Build.VERSION.SDK_INT)
                .append('\t').append("release=").append(LogSanitizer.sanitize(Build.VERSION.RELEASE))
                .append('\t').append("incremental=").append(LogSanitizer.sanitize(Build.VERSION.INCREMENTAL))
                .append('\n');
        report.append("rom=").append(LogSanitizer.sanitize(romVersion())).append('\n');
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager reports all three flags as false rather than as unread.
            boolean saving = power != null && power.isPowerSaveMode();
            boolean awake = power != null && power.isInteractive();
            boolean ignoringBattery = power != null
                    && power.isIgnoringBatteryOptimizations(context.getPackageName());
            report.append("powerSave=").append(saving)
                    .append('\t').append("interactive=").append(awake)
                    .append('\t').append("ignoreBattery=").append(ignoringBattery).append('\n');
        } catch (Exception e) {
            report.append("power=unread\n");
        }
        // Unlike the power block, a failure here writes no line at all.
        try {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            report.append("locked=").append(keyguard != null && keyguard.isKeyguardLocked())
                    .append('\t').append("overlay=").append(Settings.canDrawOverlays(context)).append('\n');
        } catch (Exception ignored) {
        }
        // Cross-window blur state is only queryable on API 31+.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                report.append("crossWindowBlur=").append(windows != null && windows.isCrossWindowBlurEnabled())
                        .append('\n');
            } catch (Exception ignored) {
                report.append("crossWindowBlur=unread\n");
            }
        } else {
            // "api" marks a device below API 31, as distinct from "unread", which means the query
            // threw.
            report.append("crossWindowBlur=api\n");
        }
        report.append("nfc=").append(nfcState(context)).append('\n');
        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        report.append("swDp=").append(config.smallestScreenWidthDp)
                .append('\t').append("density=").append(metrics.density)
                .append('\t').append("font=").append(config.fontScale)
                .append('\t').append("screen=").append(metrics.widthPixels).append('x')
                .append(metrics.heightPixels).append('\n');
        try {
            report.append("window=").append(LogSanitizer.sanitize(
                    OverlayPreviewService.diagnostics().toString())).append('\n');
        } catch (Exception ignored) {
            report.append("window=unread\n");
        }
        report.append("diag=").append(SwitchDiagnostics.isSwitchEnabled(context) ? "on" : "off")
                .append('\n');
        report.append("compat=").append(CompatPrefs.readCompatFlag(context)
                ? "alt" : "native").append('\n');
        report.append("notif=").append(notificationState(context))
                .append('\t').append("nfcHardware=")
                .append(CompatPrefs.isNfcAbsent(context) ? "no" : "yes").append('\n');
        // Names the first three columns of each trace line, matching the order formatLine writes
        // them. The "---" separator ends the header.
        report.append("fields=elapsed\tepoch\tevent\n---\n");
        return report.toString();
    }

    // The attempt id of the newest dispatch-accept or dispatch-result line in the recent trace.
    static String findDispatchAttempt(Context context) {
        try {
            File file = traceFile(context);
            // A missing trace gives an empty result rather than an exception.
            if (!file.isFile()) {
                return "";
            }
            List<String> lines = RecordFilter.filterRecent(
                    splitLines(new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8)),
                    System.currentTimeMillis());
            // Scans from the end so the newest matching line wins. A match whose attempt field is
            // empty is skipped, and the scan goes on to older lines.
            for (int i = lines.size() - 1; i >= 0; i--) {
                String event = DispatchLog.eventName(lines.get(i));
                if ("dispatch-accept".equals(event) || "dispatch-result".equals(event)) {
                    String attempt = DispatchLog.fieldValue(lines.get(i), "attempt");
                    if (!attempt.isEmpty()) {
                        return attempt;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Lives in the app's private files directory. Every reader and writer in this class resolves
     * the same path here.
     */
    private static File traceFile(Context context) {
        return new File(context.getFilesDir(), "dispatch-trace.log");
    }

    /**
     * Returns one of four strings. "has:no" when there is no adapter, "has:yes enabled:unread"
     * when only isEnabled throws, "has:yes enabled:yes/no" otherwise, and "unread" when getting
     * the adapter itself throws.
     */
    private static String nfcState(Context context) {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter == null) {
                return "has:no";
            }
            boolean enabled = false;
            try {
                enabled = adapter.isEnabled();
            } catch (Throwable ignored) {
                return "has:yes enabled:unread";
            }
            return "has:yes enabled:" + (enabled ? "yes" : "no");
        } catch (Throwable e) {
            return "unread";
        }
    }

    /**
     * "unread" covers both a missing NotificationManager and a RuntimeException. Otherwise the
     * answer is yes or no from areNotificationsEnabled.
     */
    private static String notificationState(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return "unread";
            }
            return manager.areNotificationsEnabled() ? "yes" : "no";
        } catch (RuntimeException ignored) {
            return "unread";
        }
    }

    // The verdict counts only the recent window and always carries the raw lines beneath it; a
    // trace that cannot be read still yields a report rather than failing the export.
    static String buildDiagnosticText(Context context) {
        try {
            File file = traceFile(context);
            // A missing file becomes an empty list, so the verdict is still built with zero lines.
            List<String> lines = file.isFile()
                    ? RecordFilter.filterRecent(splitLines(new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8)), System.currentTimeMillis())
                    : new ArrayList<>();
            // Report order is header, verdict, a raw-record section marker, then the same filtered
            // lines the verdict counted.
            return buildReport(context) + buildVerdict(context, lines)
                    + "--- 原始记录 ---\n" + joinLines(lines);
        } catch (Exception e) {
            // The fallback skips the verdict and puts a fixed placeholder under the raw-record
            // marker.
            return buildReport(context) + "--- 原始记录 ---\n(读不到本机记录)\n";
        }
    }

    // Fire-and-forget: the line is written on the single background executor, the build
    // identity is resolved once, and every failure is swallowed.
    static void logEvent(Context context, String event, String... pairs) {
        // Null context and null or empty event names are dropped without writing anything.
        if (context == null || event == null || event.isEmpty()) {
            return;
        }
        try {
            // The queued task holds only the application context, so a pending write does not keep
            // the caller's Activity or View context alive.
            final Context appContext = context.getApplicationContext();
            if (buildInfo == null) {
                try {
                    PackageInfo info = appContext.getPackageManager()
                            .getPackageInfo(appContext.getPackageName(), 0);
                    buildInfo = info.versionName + "/" + info.versionCode;
                } catch (Exception ignored) {
                    buildInfo = "unknown";
                }
            }
            // Formatted here on the caller's thread, so both timestamps reflect the moment of the
            // call, not when the executor gets to the write.
            final String line = formatLine(event, pairs);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    appendLine(appContext, line);
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    static boolean clearTrace(Context context) {
        try {
            // A missing file counts as already cleared. The delete waits on the executor behind
            // queued appends and compactions, so none of them brings the old lines back.
            return executor.submit(() -> !traceFile(context).exists() || traceFile(context).delete()).get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only called from logEvent's queued task, so it always runs on the executor thread.
     */
    private static void appendLine(Context context, String line) {
        try {
            File file = traceFile(context);
            // Rotation happens before the write, so the new line is never lost to the compaction
            // that follows it.
            rotateIfLarge(file);
            FileOutputStream stream = new FileOutputStream(file, true);
            try {
                stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            } finally {
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    // Records a touch's geometry, duration and the view's parent chain as a trace line.
    static void logTouch(View view, String event, String type,
                         int moved, float travel, int slop, long downMs) {
        if (view == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Note that "id" carries the type argument and "action" carries moved. durMs is "0" when
        // downMs is 0, otherwise now minus downMs clamped at zero. For example, now 5000 and
        // downMs 4880 gives 120.
        logEvent(view.getContext(), event,
                "id", type,
                "action", String.valueOf(moved),
                "travel", String.valueOf(Math.round(travel)),
                "slop", String.valueOf(slop),
                "durMs", downMs == 0L ? "0" : String.valueOf(Math.max(0L, now - downMs)),
                "w", String.valueOf(view.getWidth()),
                "h", String.valueOf(view.getHeight()),
                "parents", viewParentChain(view));
    }

    /**
     * Only regular files over MAX_LOG_BYTES are rewritten. Smaller or missing files are left
     * untouched.
     */
    private static void rotateIfLarge(File file) throws Exception {
        if (file.isFile() && file.length() > MAX_LOG_BYTES) {
            compactTraceFile(file);
        }
    }

    // Candidate FileProvider authorities: the default one first, then every provider this
    // package declares whose authority ends in ".fileprovider".
    private static ArrayList<String> fileProviderAuthorities(Context context) {
        // LinkedHashSet keeps insertion order and drops duplicates, so a declared provider
        // matching the default authority is tried only once.
        LinkedHashSet<String> authorities = new LinkedHashSet<>();
        authorities.add(context.getPackageName() + ".dc.fileprovider");
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PROVIDERS);
            // A null PackageInfo or no declared providers leaves just the default authority.
            ProviderInfo[] providers = pkg == null ? null : pkg.providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if (provider != null && provider.authority != null
                            && provider.authority.endsWith(".fileprovider")) {
                        authorities.add(provider.authority);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return new ArrayList<>(authorities);
    }

    /**
     * Blocks the calling thread up to four seconds while the executor exports the report. Returns
     * false on timeout, interruption, a missing file, no usable authority or no activity to start.
     * On a timeout the export keeps running on the executor, but its file is not shared.
     */
    static boolean shareTapLog(final Activity activity) {
        // One-element array lets the anonymous Runnable hand its result back. The latch's
        // countDown/await pair makes the write visible to this thread.
        final File[] result = new File[1];
        final CountDownLatch latch = new CountDownLatch(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = exportTapLog(activity);
                } catch (Exception e) {
                    result[0] = null;
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            // A timeout returns false.
            if (!latch.await(4, TimeUnit.SECONDS)) {
                return false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
        final File file = result[0];
        if (file == null || !file.isFile()) {
            return false;
        }
        // Null when no candidate authority can map the file, for example when no provider's paths
        // cover the cache directory.
        Uri uri = fileUri(activity, file);
        if (uri == null) {
            return false;
        }
        final Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.putExtra(Intent.EXTRA_SUBJECT, "\u6816\u5149\u70b9\u51fb\u8bb0\u5f55");
        send.putExtra(Intent.EXTRA_TITLE, "\u6816\u5149\u70b9\u51fb\u8bb0\u5f55.txt");
        // The read grant is set on both the inner intent and the chooser, each with ClipData
        // holding the URI. The grant then reaches whichever app the user picks.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(ClipData.newRawUri("", uri));
        Intent chooser = Intent.createChooser(send, "\u53d1\u9001\u70b9\u51fb\u8bb0\u5f55");
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.setClipData(ClipData.newRawUri("", uri));
        try {
            activity.startActivity(chooser);
        } catch (RuntimeException ignored) {
            return false;
        }
        return true;
    }

    /**
     * Line layout is elapsedRealtime, wall-clock millis, event, session and build, then the
     * sanitized key=value pairs, all separated by tabs.
     */
    private static String formatLine(String event, String... pairs) {
        StringBuilder line = new StringBuilder();
        line.append(SystemClock.elapsedRealtime())
                .append('\t').append(System.currentTimeMillis())
                .append('\t').append(event)
                .append("\tsession=").append(sessionId)
                .append("\tbuild=").append(buildInfo);
        // Pairs are read two at a time. An odd trailing key with no value is dropped, so
        // ("a","1","b") writes only a=1.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // Spaces in values become underscores after LogSanitizer.sanitize runs.
            line.append('\t').append(toFieldKey(pairs[i])).append('=')
                    .append(LogSanitizer.sanitize(pairs[i + 1]).replace(' ', '_'));
        }
        return line.toString();
    }

    /**
     * Reads the whole trace, keeps the lines RecordFilter.filterRecent returns for the current
     * time, and rewrites the file with them. A missing file returns an empty list and creates
     * nothing.
     */
    private static List<String> compactTraceFile(File file) throws Exception {
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        List<String> lines = RecordFilter.filterRecent(splitLines(new String(bytes, StandardCharsets.UTF_8)),
                System.currentTimeMillis());
        StringBuilder compacted = new StringBuilder();
        for (String line : lines) {
            compacted.append(line).append('\n');
        }
        // Opens with append false, so the file is replaced by the kept lines, each ending with a
        // newline.
        FileOutputStream stream = new FileOutputStream(file, false);
        try {
            stream.write(compacted.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            stream.close();
        }
        return lines;
    }

    /**
     * Sections, in order: counters, origins, one retry line per recent accept, a launch count,
     * DispatchLog's judgement with the notification state, then signal lines.
     */
    private static String buildVerdict(Context context, List<String> lines) {
        StringBuilder verdict = new StringBuilder("--- 结论 ---\n");
        verdict.append("counters=").append(DispatchLog.summarize(lines)).append('\n');
        verdict.append("origins=").append(DispatchLog.describeOrigins(lines)).append('\n');
        List<String> accepted = DispatchLog.recentAccepts(lines);
        // An empty accept list writes "retry=none" instead of leaving the section out.
        if (accepted.isEmpty()) {
            verdict.append("retry=none\n");
        } else {
            for (String accept : accepted) {
                verdict.append("retry=").append(accept).append('\n');
            }
        }
        verdict.append("launch=verified=").append(DispatchLog.countForegroundDeliveries(lines)).append('\n');
        verdict.append(DispatchLog.buildJudgement(lines, notificationState(context)));
        boolean any = false;
        for (String line : lines) {
            String event = DispatchLog.eventName(line);
            // These nine event names are copied whole into the verdict, in trace order, each
            // prefixed with "signal=".
            if ("verdict".equals(event) || "verdict-probe".equals(event)
                    || "bal-probe".equals(event) || "diag-notify".equals(event)
                    || "rescue-arm".equals(event) || "deliver-window".equals(event)
                    || "launch-verified".equals(event) || "art-miss".equals(event)
                    || "art-sync".equals(event)) {
                verdict.append("signal=").append(line).append('\n');
                any = true;
            }
        }
        // With no matching event, one "signal=none" line keeps the section present.
        if (!any) {
            verdict.append("signal=none\n");
        }
        return verdict.toString();
    }

    /**
     * Every line, including the last, ends with a newline, and an empty list gives an empty
     * string.
     */
    private static String joinLines(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        return text.toString();
    }

    private static String romVersion() {
        // Vendor ROM version properties. The report lists every one that is set, not just the
        // first.
        final String[] keys = {
                "ro.miui.ui.version.name",
                "ro.mi.os.version.name",
                "ro.build.version.emui",
                "ro.build.version.harmonyos",
                "ro.harmony.version",
                "ro.vivo.os.version",
                "ro.vivo.os.build.display.id",
                "ro.vivo.rom.version",
                "ro.vivo.product.overseas",
                "ro.oplus.rom.version",
                "ro.build.version.oplusrom",
                "ro.coloros.rom.version"
        };
        // Nonempty values are joined as key=value with single spaces. An empty result means none
        // of the keys was set or readable.
        StringBuilder parts = new StringBuilder();
        for (String key : keys) {
            String value = systemProperty(key);
            if (!value.isEmpty()) {
                if (parts.length() > 0) {
                    parts.append(' ');
                }
                parts.append(key).append('=').append(value);
            }
        }
        return parts.toString();
    }

    /**
     * Reads a system property through reflection on android.os.SystemProperties.get(key, ""). Any
     * Throwable, including a missing class or method, yields "".
     */
    private static String systemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Object value = properties.getMethod("get", String.class, String.class)
                    .invoke(null, key, "");
            return value instanceof String ? (String) value : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    // Simple class names of up to six ancestors of the view, nearest first, joined with '/'.
    private static String viewParentChain(View view) {
        StringBuilder chain = new StringBuilder();
        ViewParent parent = view.getParent();
        int hops = 0;
        while (parent != null && hops < 6) {
            if (chain.length() > 0) {
                chain.append('/');
            }
            chain.append(parent.getClass().getSimpleName());
            // A non-View parent, such as the root of the hierarchy, is still named but ends the
            // walk, since it has no getParent.
            if (!(parent instanceof View)) {
                break;
            }
            parent = ((View) parent).getParent();
            hops++;
        }
        return chain.toString();
    }

    /**
     * Tries each authority in order and returns the first URI FileProvider can build. Authorities
     * that reject the file or are unknown are skipped, and null means all of them failed.
     */
    private static Uri fileUri(Context context, File file) {
        for (String authority : fileProviderAuthorities(context)) {
            try {
                return FileProvider.getUriForFile(context, authority, file);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }
}
