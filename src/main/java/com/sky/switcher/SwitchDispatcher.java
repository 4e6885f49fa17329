package com.sky.switcher;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class SwitchDispatcher {
    /**
     * Interface for custom dispatch gating 自定义派发门阀接口.
     *
     * <p>用于控制切换操作是否允许执行的回调。
     *
     * <p>Callback to control whether a switch operation is allowed.
     */
    interface Gate {
        /**
         * 检查是否允许本次切换操作.
         *
         * <p>Check whether this switch operation is allowed.
         *
         * @return {@code true} if allowed, {@code false} otherwise 是否允许
         */
        boolean allow();
    }

    /**
     * 派发过程的最终结果回调.
     *
     * <p>Dispatch process result callback.
     */
    interface DispatchCallback {
        /**
         * 接收状态消息。
         *
         * <p>Receive status message.
         *
         * @param message 状态信息 Status message
         */
        void onMessage(String message);

        /**
         * 接收最终结果.
         *
         * <p>Receive result with explicit success flag.
         *
         * @param message 结果消息 Result message
         * @param success 是否已提交 Whether the send was submitted
         */
        default void onResult(String message, boolean success) {
            onMessage(message);
        }

        /**
         * 被占用时接到.
         *
         * <p>Called when the operation is rejected because another is in progress.
         */
        default void onBusy() {
            onMessage("操作进行中");
        }

        /**
         * 全部收尾完毕.
         *
         * <p>All follow-up done.
         */
        default void onIdle() {
        }

        /**
         * 提交成功后收起面板；缺省不做事.
         *
         * <p>Called after a submitted send; the overlay folds its panel here.
         */
        default void retract() {
        }
    }

    private static final long DISPATCH_TIMEOUT_MS = 20000L;
    /**
     * A single thread runs every dispatch task in submission order, so two tasks never run their
     * background steps at once.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Timing and posting hooks handed to each SettleDispatcher watchdog; now() uses
     * elapsedRealtime so wall-clock changes do not shift deadlines.
     */
    static final SettleDispatcher.Scheduler schedulerHooks = new SettleDispatcher.Scheduler() {
        @Override
        public long now() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public void postDelayed(Runnable task, long delayMs) {
            mainHandler.postDelayed(task, delayMs);
        }

        @Override
        public void post(Runnable task) {
            mainHandler.removeCallbacks(task);
        }

        @Override
        public void reportError(RuntimeException error) {
            Log.w("SkySwitch", "发送回调未能完成：" + error.getClass().getSimpleName());
        }
    };
    /**
     * Process-wide guard allowing one dispatch at a time. It is set by dispatchGated or
     * dispatchForeground and cleared only by the watchdog's idle runnable, so a watchdog that
     * never settles leaves every later dispatch busy.
     */
    private static final AtomicBoolean dispatchBusy = new AtomicBoolean(false);
    /**
     * Default gate for dispatch(), which never refuses a switch.
     */
    private static final Gate ALLOW_ALL = new Gate() {
        @Override
        public boolean allow() {
            return true;
        }
    };

    static final String NOTICE_NO_DATA = "游戏已唤起，但未收到徽章数据";
    static final String NOTICE_RESEND = "游戏已唤起，但未收到徽章，请在通知栏点击重送";
    static final String NOTICE_INTERCEPTED = "系统拦截了本次唤起，请在通知栏点击重送";

    /**
     * Active dispatch strategy 当前派发策略.
     */
    static volatile String strategy = "";

    /**
     * 最近唤起的来源.
     *
     * <p>Last launch origin.
     */
    static volatile String lastOrigin = "";

    static volatile long lastLaunchTime = 0L;

    static volatile boolean launchFlag;

    static volatile boolean overlayShown = false;

    static volatile int launchCount = 0;

    /**
     * 延迟屏启动时的 elapsedRealtime.
     *
     * <p>elapsedRealtime at launch-screen start, -1 when absent.
     */
    static volatile long launchStartedAt = -1L;

    /**
     * 同一枚徽章快速重送时的 elapsedRealtime.
     *
     * <p>elapsedRealtime of the last direct send that quickly repeated the badge before it, 0 when
     * the last direct send was no repeat; while recent, the panel's status shows the suspect state.
     */
    static volatile long quickRepeatAt = 0L;

    /**
     * What LaunchTask keeps of the previous send, to count quick repeats of one badge.
     */
    static volatile boolean lastDirect;
    static volatile String lastBadgeId = "";
    static volatile long lastDispatchTime;
    static volatile String lastAttemptId = "";
    static volatile int repeatCount;
    static volatile long lastDirectTime;
    static volatile boolean hintShown;

    /**
     * 快速重送"近期仍在"的时间窗.
     *
     * <p>How long a quick repeat still counts as recent.
     */
    private static final long RECENT_WINDOW_MS = 600000L;

    /**
     * Never returns null; a null strategy reads as the empty string.
     */
    static String getStrategy() {
        String current = strategy;
        return current == null ? "" : current;
    }

    /**
     * Returns -1 while launchStartedAt is unset (negative). Otherwise it returns the age clamped
     * at 0, so a stamp later than now yields 0 instead of a negative value.
     */
    static long getElapsedSinceLaunch() {
        long since = launchStartedAt;
        return since < 0 ? -1 : Math.max(0, SystemClock.elapsedRealtime() - since);
    }

    /**
     * 0 means unset. A stamp counts as recent up to and including 600000 ms after it; for example,
     * a stamp at 1000 is still recent at 601000 but not at 601001.
     */
    static boolean wasQuickRepeatRecent() {
        long stamp = quickRepeatAt;
        return stamp > 0 && SystemClock.elapsedRealtime() - stamp <= RECENT_WINDOW_MS;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("switch-dispatch", Context.MODE_PRIVATE);
    }

    /**
     * One cache entry per package and activity pair, e.g. "strategy.a.b/.Main" for package a.b and
     * activity .Main.
     */
    private static String strategyKey(String packageName, String activity) {
        return "strategy." + packageName + "/" + activity;
    }

    /**
     * Deliver a badge to a game 将徽章送达游戏.
     *
     * <p>送达后若落地策略是已知的，就把它记为该入口的首选策略。
     * Remembers the landed strategy for this entry when it is a known one.
     *
     * @param context   上下文 Context
     * @param uri       徽章 URI Badge URI
     * @param game      游戏记录 Game record
     * @param attemptId 本次尝试 ID Attempt ID
     * @return 送达结果 Delivery result
     * @throws Exception 读取游戏记录或发送失败 If the game record is incomplete or sending fails
     */
    static Dispatcher.Delivery deliver(Context context, String uri, JSONObject game, String attemptId) throws Exception {
        // getString throws JSONException when either field is absent, so an incomplete record
        // fails before anything is sent or logged.
        String packageName = game.getString("packageName");
        String activity = game.getString("activity");
        String preferred = loadStrategy(context, packageName, activity);
        boolean compat = CompatPrefs.readCompatFlag(context);
        // The compat flag chooses between two fixed intent flag values; only their hex form is
        // used here, as a diagnostics field.
        String flags = Integer.toHexString(compat ? Dispatcher.COMPAT_FLAGS : Dispatcher.FLAGS);
        TapDiagnostics.logEvent(context, "deliver-start",
                "attempt", attemptId, "pkg", packageName, "activity", activity,
                "flags", flags, "preferred", preferred,
                "compat", compat ? "alt" : "native",
                "candidates", candidatesOf(game),
                "gameVersion", game.optString("versionCode"),
                "overlayVisible", String.valueOf(OverlayPreviewService.visibleWindow()));
        Dispatcher.Delivery landed = Dispatcher.deliverTo(
                context, LibraryStore.canonicalUri(uri), packageName, activity, preferred, compat,
                new Dispatcher.DeliveryListener() {
                    @Override
                    public void onDelivered(String delivered, boolean ok, String error) {
                        TapDiagnostics.logEvent(context, ok ? "deliver-ok" : "deliver-fail",
                                "attempt", attemptId, "pkg", packageName,
                                "strategy", delivered, "error", error);
                    }
                });
        // 只记住认识的策略
        if (LaunchModes.findMode(landed.strategy) != null) {
            // The strategy cache is only a hint for the next delivery. A failed write leaves the
            // previous entry, and delivery still reports the landed result.
            try {
                prefs(context).edit().putString(strategyKey(packageName, activity), landed.strategy).apply();
            } catch (RuntimeException ignored) {
                // 写缓存失败不影响主流程
            }
        }
        TapDiagnostics.logEvent(context, "deliver-landed",
                "attempt", attemptId, "strategy", landed.strategy,
                "carriesBadge", landed.carriesBadge ? "1" : "0",
                "needsTap", landed.needsTap ? "1" : "0");
        return landed;
    }

    /**
     * Activity 候选列表序列化 用于 diagnostics 记录.
     *
     * <p>没有候选列表时回退到 single activity.
     *
     * @param game 游戏记录 Game record
     * @return 逗号分隔 Comma-separated activities or empty
     */
    private static String candidatesOf(JSONObject game) {
        // Diagnostics must never break delivery, so any runtime error falls back to the single
        // activity string.
        try {
            JSONArray many = game.optJSONArray("activities");
            // An empty array is treated like a missing one, so the log shows the single activity
            // instead of an empty list.
            if (many == null || many.length() == 0) return game.optString("activity", "");
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < many.length(); i++) {
                if (i > 0) out.append(',');
                out.append(many.optString(i));
            }
            return out.toString();
        } catch (RuntimeException e) {
            // 出错时回退到 single activity 字符串
            return game.optString("activity", "");
        }
    }

    private static String loadStrategy(Context context, String packageName, String activity) {
        // An unreadable cache gives "", the same value as a missing entry, and deliverTo is then
        // called with no preferred strategy.
        try {
            return prefs(context).getString(strategyKey(packageName, activity), "");
        } catch (RuntimeException e) {
            // 读取失败时按"没有缓存"处理
            return "";
        }
    }

    /**
     * Builds the per-attempt watchdog. Its first runnable releases dispatchBusy once the attempt
     * settles; its second reports a timeout through onTimeout.
     */
    private static SettleDispatcher newWatchdog(final Context context, final String attemptId,
                                                final String origin, final Runnable onTimeout) {
        return new SettleDispatcher(schedulerHooks, new Runnable() {
            @Override
            public void run() {
                // Releasing the guard here rather than in the tasks means the next dispatch can
                // start only after the watchdog settles.
                dispatchBusy.set(false);
                TapDiagnostics.logEvent(context, "dispatch-idle",
                        "attempt", attemptId, "origin", origin);
            }
        }, new Runnable() {
            @Override
            public void run() {
                TapDiagnostics.logEvent(context, "dispatch-timeout",
                        "attempt", attemptId, "origin", origin);
                onTimeout.run();
            }
        });
    }

    /**
     * Dispatch a switch operation 派发切换操作.
     *
     * <p>Dispatch a switch operation to the target game process.
     *
     * @param context   Android 上下文 Android context
     * @param libraryId 徽章库代次 Library generation
     * @param badgeId   徽章 ID Badge ID
     * @param origin    来源标识 Origin identifier
     * @param callback  结果回调 Result callback
     */
    static void dispatch(Context context, String libraryId, String badgeId, String origin, DispatchCallback callback) {
        dispatchGated(context, libraryId, badgeId, origin, ALLOW_ALL, callback);
    }

    /**
     * Dispatch a switch operation with custom gate 带检查的派发.
     *
     * <p>Gate 随任务一起交给后台线程。 The gate is handed to the background task.
     *
     * @param context   Android 上下文 Android context
     * @param libraryId 徽章库代次 Library generation
     * @param badgeId   徽章 ID Badge ID
     * @param origin    来源标识 Origin identifier
     * @param gate      派发门控 Dispatch gate
     * @param callback  结果回调 Result callback
     */
    static void dispatchGated(Context context, String libraryId, String badgeId, String origin, Gate gate, DispatchCallback callback) {
        // A concurrent request is turned away through onBusy without taking the guard, so the
        // running dispatch keeps ownership.
        if (!dispatchBusy.compareAndSet(false, true)) {
            TapDiagnostics.logEvent(context, "dispatch-busy", "origin", origin, "id", badgeId);
            callback.onBusy();
            return;
        }
        final String attemptId = UUID.randomUUID().toString();
        final String activeSession = OverlayPreviewService.activeSession();
        // Set by the task once the send is submitted, so a timeout can tell "sent but not
        // recorded" apart from "never sent".
        final AtomicBoolean sent = new AtomicBoolean(false);
        SettleDispatcher settle = newWatchdog(context, attemptId, origin, new Runnable() {
            @Override
            public void run() {
                // The timeout message depends on sent: once the send was submitted, the user is
                // told to check the game rather than to retry.
                callback.onResult(sent.get() ? "发送已提交，记录未完成，请先检查游戏" : "准备超时，请稍后重试", sent.get());
            }
        });
        TapDiagnostics.logEvent(context, "dispatch-accept",
                "attempt", attemptId, "origin", origin, "id", badgeId);
        // Captures the target revision at accept time, so the task runs against the targets as
        // they were when the request was accepted.
        long version = TargetManager.getTargetRevision(context);
        worker.execute(new DispatchTask(settle, libraryId, badgeId, context, attemptId, origin,
                callback, activeSession, version, gate, sent));
    }

    static boolean notificationsEnabled(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as notifications disabled.
            return nm != null && nm.areNotificationsEnabled();
        } catch (RuntimeException e) {
            // 读不到权限状态时按"有"处理 不打扰
            return true;
        }
    }

    /**
     * Build status line 构建状态栏文字.
     *
     * <p>Compose a one-line status summary for the UI.
     *
     * @param context Android 上下文 Android context
     * @return 状态文字 Status text
     */
    static String buildStatus(Context context) {
        return StatusText.resolveStatus(notificationsEnabled(context), BalProbe.isBlocked(),
                wasQuickRepeatRecent());
    }

    /**
     * Build a label from a LeaseException.
     *
     * <p>Uses err.reason and err.blockedServers.
     *
     * @param err the lease exception to read from
     * @return label text
     */
    static String leaseErrorMessage(LeaseStore.LeaseException err) {
        return LendLabels.lendErrorMessage(err.reason, err.blockedServers, "");
    }

    /**
     * Check if region matches the package name family.
     *
     * <p>cn 对 "cn"，global 对 "international". 判断地区与包名所在地区是否一致.
     *
     * @param region      地区 Region ("cn", "global")
     * @param packageName Android 包名 Android package
     * @return true 如果地区匹配
     */
    static boolean matchesRegion(String region, String packageName) {
        String pkgRegion = TargetManager.familyOfPackage(packageName);
        // Only two pairings match: cn with "cn", and global with "international". Any other
        // region, or a null region, gives false.
        return ("cn".equals(region) && "cn".equals(pkgRegion))
                || ("global".equals(region) && "international".equals(pkgRegion));
    }

    interface ForegroundCallback {
        void onOutcome(boolean sent, String outcome, String message);
    }

    /**
     * 前台派发：结果只回报是否已提交、原因码和提示文字.
     *
     * <p>origin 只能是 "foreground" 或 "overlay"。
     */
    static void dispatchForeground(Context context, String itemId, String packageName,
                                   String activity, String tag, String origin, ForegroundCallback result) {
        // This check runs before the guard is taken, so an invalid origin throws without leaving
        // dispatch marked busy.
        if (!"foreground".equals(origin) && !"overlay".equals(origin)) {
            throw new IllegalArgumentException("origin_invalid");
        }
        if (!dispatchBusy.compareAndSet(false, true)) {
            // Busy is reported synchronously, with sent=false and outcome "busy".
            result.onOutcome(false, "busy", "操作进行中");
            return;
        }
        final String attemptId = UUID.randomUUID().toString();
        final String activeSession = OverlayPreviewService.activeSession();
        final AtomicBoolean sent = new AtomicBoolean(false);
        SettleDispatcher settle = newWatchdog(context, attemptId, origin, new Runnable() {
            @Override
            public void run() {
                // Timeout always reports the outcome code "dispatch_timeout"; the sent flag
                // decides the message.
                result.onOutcome(sent.get(), "dispatch_timeout",
                        sent.get() ? "发送已提交，记录未完成，请先检查游戏" : "准备超时，请稍后重试");
            }
        });
        long version = TargetManager.getTargetRevision(context);
        worker.execute(new SendTask(settle, packageName, context, itemId, activity, tag,
                result, attemptId, origin, activeSession, version, sent));
    }
}
