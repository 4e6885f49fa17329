package com.sky.switcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The foreground service that floats over the game: a draggable edge handle and, on a tap, the
 * badge panel from which a badge is sent, one at a time or in a batch or auto run.
 */
public class OverlayPreviewService extends Service {
    static final String CHANNEL = "switch-overlay";
    static final int NOTIFICATION_ID = 4189;
    static final int DEFAULT_RUN_COUNT = 10;
    static volatile OverlayPreviewService instance;
    private static volatile String pendingSession, mountedSession;
    private static volatile boolean ownerVisible, photoEditing;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private WindowManager windows;
    private ThemeColors colors;
    private String side = "right";
    HandleView handle;
    private WindowManager.LayoutParams handleParams;
    FrameLayout panel;
    private BlurOverlay blur;
    private RoundedSwitchDrawable panelBackground;
    private TextView status, progress;
    private String layout = "grid";
    boolean selectMode;
    final Set<String> selected = new LinkedHashSet<>();
    private final Map<String, JSONObject> borrowed = new HashMap<>();
    private final Map<String, BlurShadow> artCache = new HashMap<>();
    Run run;
    int runMinutes = TimeUtil.defaultDurationMinutes(0), runCount = DEFAULT_RUN_COUNT;
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            KeepAliveHealth.beat();
            main.postDelayed(this, KeepAliveHealth.BEAT_MS);
        }
    };

    /** A fresh session id for the next start intent. */
    static String newSession() {
        pendingSession = UUID.randomUUID().toString();
        return pendingSession;
    }

    static String activeSession() {
        return mountedSession;
    }

    static boolean validSession(String id) {
        return id != null && id.equals(mountedSession);
    }

    /** Removes the windows, stops the service and clears the session; harmless when nothing runs. */
    static void stopPreview(Context context) {
        OverlayPreviewService service = instance;
        if (service != null) service.unmount();
        pendingSession = null;
        mountedSession = null;
        try {
            context.stopService(new Intent(context, OverlayPreviewService.class));
        } catch (RuntimeException ignored) {
        }
    }

    static boolean hasRun() {
        OverlayPreviewService service = instance;
        return service != null && service.run != null;
    }

    static void finishRunForRestart() {
        OverlayPreviewService service = instance;
        if (service != null) service.endRun("restart");
    }

    /** "panel", "handle" or "none". */
    static String visibleWindow() {
        OverlayPreviewService service = instance;
        if (service == null || mountedSession == null) return "none";
        return service.panel != null ? "panel" : service.handle != null ? "handle" : "none";
    }

    static JSONObject diagnostics() {
        JSONObject out = new JSONObject();
        OverlayPreviewService service = instance;
        try {
            out.put("session", mountedSession == null ? "" : mountedSession);
            out.put("mounted", service != null && mountedSession != null);
            out.put("side", service == null ? "" : service.side);
            out.put("window", visibleWindow());
            out.put("panelOpen", service != null && service.panel != null);
            out.put("ownerVisible", ownerVisible);
            out.put("photoEditing", photoEditing);
            Run current = service == null ? null : service.run;
            out.put("run", current == null ? JSONObject.NULL : new JSONObject().put("origin", current.origin)
                    .put("sent", current.sent).put("total", current.total));
        } catch (Exception ignored) {
        }
        return out;
    }

    static void refreshAppearance() {
        onMain(service -> {
            try {
                String palette = PaletteBridge.buildPaletteFromPrefs(service);
                service.colors = new ThemeColors(palette);
            } catch (Exception ignored) {
            }
            String stored = service.prefs().getString("side", service.side);
            if ("left".equals(stored) || "right".equals(stored) || "free".equals(stored)) service.side = stored;
            service.addHandle();
            if (service.panel != null) service.buildPanel();
        });
    }

    static void refreshArt() {
        onMain(service -> {
            service.artCache.clear();
            service.rebuildList();
        });
    }

    static void reloadItems() {
        onMain(OverlayPreviewService::rebuildList);
    }

    static void libraryReplaced() {
        onMain(service -> {
            service.endRun("library");
            service.selected.clear();
            service.rebuildList();
        });
    }

    static void ownerVisibility(boolean visible) {
        ownerVisible = visible;
        if (visible) onMain(OverlayPreviewService::closePanel);
    }

    static void photoEditing(boolean editing) {
        photoEditing = editing;
        if (editing) onMain(OverlayPreviewService::closePanel);
    }

    private static void onMain(final java.util.function.Consumer<OverlayPreviewService> step) {
        main.post(() -> {
            OverlayPreviewService service = instance;
            if (service != null && mountedSession != null) step.accept(service);
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        windows = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "悬浮窗", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("悬浮窗运行中").setOngoing(true).build());
        ResultReceiver receiver = intent == null ? null : intent.getParcelableExtra("receiver");
        try {
            String session = intent.getStringExtra("session");
            if (session == null || !session.equals(pendingSession) || !Settings.canDrawOverlays(this))
                throw new IllegalStateException("overlay_unavailable");
            unmount();
            colors = new ThemeColors(intent.getStringExtra("palette"));
            String requested = intent.getStringExtra("side");
            side = "left".equals(requested) || "free".equals(requested) ? requested : "right";
            if (intent.hasExtra("ownerVisible")) ownerVisible = intent.getBooleanExtra("ownerVisible", false);
            addHandle();
            mountedSession = session;
            KeepAliveHealth.beat();
            main.postDelayed(heartbeat, KeepAliveHealth.BEAT_MS);
            if (receiver != null) receiver.send(0, null);
        } catch (Exception error) {
            TapDiagnostics.logEvent(this, "overlay-mount-failed", "error", error.getClass().getSimpleName());
            unmount();
            mountedSession = null;
            if (receiver != null) receiver.send(1, null);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unmount();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    private void unmount() {
        endRun("stop");
        closePanel();
        removeView(handle);
        handle = null;
        main.removeCallbacks(heartbeat);
        KeepAliveHealth.stopped();
    }

    private void removeView(View view) {
        if (view == null) return;
        try {
            windows.removeView(view);
        } catch (RuntimeException ignored) {
        }
    }

    SharedPreferences prefs() {
        return getSharedPreferences("overlay-position", Context.MODE_PRIVATE);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static WindowManager.LayoutParams overlayParams(int width, int height, int flags) {
        return new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    /** (Re)adds the handle on its side, drawn with the palette and the appearance preferences. */
    private void addHandle() {
        removeView(handle);
        SharedPreferences prefs = prefs();
        int width = getResources().getDisplayMetrics().widthPixels;
        boolean free = "free".equals(side);
        int x = prefs.getInt("handleX", width - dp(32));
        boolean right = free ? x > width / 2 : !"left".equals(side);
        handle = new HandleView(this, colors.parseColor("accent"), right);
        handle.applyPreferences(prefs);
        handleParams = overlayParams(dp(32), dp(72), WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        handleParams.gravity = Gravity.TOP | (free || !right ? Gravity.LEFT : Gravity.RIGHT);
        handleParams.x = free ? x : 0;
        handleParams.y = prefs.getInt("handleY", dp(160));
        handle.setOnClickListener(v -> openPanel());
        handle.setOnTouchListener(new HandleDrag());
        if (run != null) handle.setState(TimeUtil.progressFraction(true, run.sent, run.total), true);
        windows.addView(handle, handleParams);
    }

    /** Drags the handle along its edge ("free" moves it anywhere); a tap without a drag clicks it. */
    private final class HandleDrag implements View.OnTouchListener {
        private float downX, downY;
        private int startX, startY;
        private long downAt;
        private boolean dragging;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = handleParams.x;
                    startY = handleParams.y;
                    downAt = SystemClock.elapsedRealtime();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(dx, dy) < slop) return true;
                    dragging = true;
                    handleParams.y = Math.max(0, startY + Math.round(dy));
                    if ("free".equals(side)) handleParams.x = Math.max(0, startX + Math.round(dx));
                    windows.updateViewLayout(view, handleParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    TapDiagnostics.logTouch(view, dragging ? "handle-drag" : "handle-tap", "handle",
                            dragging ? 1 : 0, (float) Math.hypot(dx, dy), slop, downAt);
                    if (dragging) prefs().edit().putInt("handleY", handleParams.y).putInt("handleX", handleParams.x).apply();
                    else view.performClick();
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Opens the badge panel, unless the host app is in front or the panel photo is being edited. */
    void openPanel() {
        if (panel != null || handle == null || ownerVisible || photoEditing) return;
        buildPanel();
    }

    void closePanel() {
        if (blur != null) blur.release();
        else removeView(panel);
        blur = null;
        panel = null;
        if (handle != null) handle.setVisibility(View.VISIBLE);
    }

    private void buildPanel() {
        closePanel();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SharedPreferences prefs = prefs();
        boolean left = "left".equals(side) || ("free".equals(side) && handleParams.x < metrics.widthPixels / 2);
        int width = LayoutMetrics.computeScaledWidth(metrics.widthPixels, metrics.heightPixels, metrics.density,
                PanelScaleParser.parsePanelScale(prefs.getString("panelScale", "100")));
        FrameLayout root = new FrameLayout(this);
        root.setOnClickListener(v -> {
            if (prefs().getBoolean("tapBlank", false)) closePanel();
        });
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setClickable(true);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        int text = colors.parseColor("text");
        panelBackground = new RoundedSwitchDrawable(colors.parseColor("surface"), dp(20), metrics.density, 12, left ? -1 : 1, text);
        if (prefs.getBoolean("panelSolidAlpha", false))
            panelBackground.setColorOverride(Opacity.clampPercent(prefs.getInt("panelSolidAlphaPercent", 97)) * 255 / 100);
        card.setBackground(panelBackground);
        PanelPhotoStore.loadPhotoAsync(this, photo -> {
            if (panelBackground == null) return;
            panelBackground.setImageSource(photo);
            panelBackground.setOverlayAlpha(Opacity.alphaIfEnabled(prefs().getBoolean("panelMask", false), photo != null,
                    prefs().getInt("panelMaskAlpha", Opacity.DEFAULT_OPACITY)));
        });
        card.addView(header());
        status = label(StatusText.describeStatus(SwitchDispatcher.buildStatus(this)), colors.parseColor("secondary"), 12);
        card.addView(status);
        if (selectMode) card.addView(runControls());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(new GridLayout(this));
        card.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(card, new FrameLayout.LayoutParams(width, -1, left ? Gravity.LEFT : Gravity.RIGHT));
        WindowManager.LayoutParams params = overlayParams(-1, -1, 0);
        panel = root;
        fillList();
        blur = BlurOverlay.create(this, windows, root, params, dp(20));
        if (blur == null) windows.addView(root, params);
        handle.setVisibility(View.GONE);
    }

    private TextView label(String value, int color, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        return view;
    }

    private View header() {
        LinearLayout row = new LinearLayout(this);
        int accent = colors.parseColor("accent"), line = colors.parseColor("text");
        for (String icon : new String[] {"close", "sort", layout, "home"}) {
            IconView view = new IconView(this, icon, line, accent);
            view.setContentDescription(icon);
            view.setOnClickListener(v -> headerAction(icon));
            row.addView(view, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        TextView select = label(selectMode ? "完成" : "多选", accent, 14);
        select.setOnClickListener(v -> {
            selectMode = !selectMode;
            if (!selectMode) selected.clear();
            buildPanel();
        });
        row.addView(select);
        progress = label(run == null ? "" : TimeUtil.formatRatio(run.sent, run.total), accent, 14);
        row.addView(progress);
        return row;
    }

    private void headerAction(String name) {
        if ("close".equals(name)) {
            closePanel();
        } else if ("sort".equals(name)) {
            prefs().edit().putBoolean("sortShared", !prefs().getBoolean("sortShared", true)).apply();
            rebuildList();
        } else if ("home".equals(name)) {
            Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (home != null) startActivity(home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            closePanel();
        } else {
            layout = "grid".equals(layout) ? "list" : "list".equals(layout) ? "dense" : "grid";
            buildPanel();
        }
    }

    /** The run controls of select mode: duration, count, batch, auto and stop. */
    private View runControls() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int accent = colors.parseColor("accent"), secondary = colors.parseColor("secondary");
        LinearLayout limits = new LinearLayout(this);
        limits.addView(label("时长 " + TimeUtil.formatDuration(runMinutes * 60) + " · 次数 " + runCount, secondary, 12));
        String[] steps = {"-时", "+时", "-分", "+分", "-次", "+次"};
        for (int i = 0; i < steps.length; i++) {
            final int index = i;
            TextView step = label(steps[i], accent, 12);
            step.setPadding(dp(6), 0, dp(6), 0);
            step.setOnClickListener(v -> {
                int direction = index % 2 == 0 ? -1 : 1;
                if (index >= 4) runCount = ScaleSteps.stepScale(runCount, direction);
                else {
                    TimeUtil.ClockTime clock = TimeUtil.toClock(runMinutes);
                    runMinutes = TimeUtil.adjustClock(clock.hour, clock.minute, index < 2,
                            index < 2 ? direction : direction * TimeUtil.STEP_MINUTES, TimeUtil.MIN_MINUTES).toMinutes();
                }
                buildPanel();
            });
            limits.addView(step);
        }
        box.addView(limits);
        LinearLayout actions = new LinearLayout(this);
        for (String name : new String[] {"批量发送", "自动发送", "停止"}) {
            TextView action = label(name, accent, 14);
            action.setPadding(0, dp(4), dp(16), dp(4));
            action.setOnClickListener(v -> {
                if ("停止".equals(name)) endRun("user");
                else startRun("批量发送".equals(name) ? "batch" : "auto");
            });
            actions.addView(action);
        }
        box.addView(actions);
        return box;
    }

    private void rebuildList() {
        if (panel != null) fillList();
    }

    /** The badges of the library, then the borrowed items, as cells of the panel's grid. */
    private void fillList() {
        GridLayout grid = (GridLayout) ((ScrollView) ((ViewGroup) panel.getChildAt(0)).getChildAt(selectMode ? 3 : 2)).getChildAt(0);
        grid.removeAllViews();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = ((FrameLayout.LayoutParams) panel.getChildAt(0).getLayoutParams()).width;
        int columns = LayoutMetrics.computeColumns(width, metrics.density, getResources().getConfiguration().fontScale,
                LayoutMetrics.isLargeScreen(metrics.widthPixels, metrics.heightPixels, metrics.density));
        grid.setColumnCount("list".equals(layout) ? 1 : "dense".equals(layout) ? columns + 1 : columns);
        for (BadgeItem item : menuItems()) grid.addView(cell(item));
    }

    List<BadgeItem> menuItems() {
        List<BadgeItem> items = new ArrayList<>();
        LibraryStore.LibrarySnapshot snapshot = LibraryStore.getSnapshot();
        try {
            TargetManager.TargetResolver resolver = TargetManager.TargetResolver.create(this);
            for (LibraryStore.Badge badge : snapshot.rows) items.add(badge.toMenuItem(resolver));
        } catch (Exception ignored) {
        }
        List<BadgeItem> out = ListSorter.sort(items, snapshot.menuOrder, LibraryStore.getBadgeCounters(),
                prefs().getBoolean("sortShared", true));
        borrowed.clear();
        try {
            for (JSONObject item : LeaseStore.items(this)) {
                String id = LendLabels.encodeLend(item.getString("scopeGen") + "/" + item.getString("lendItemId"));
                borrowed.put(id, item);
                String state = item.getString("status");
                out.add(new BadgeItem(id, item.optString("name"), LeaseStore.title(item), "",
                        "active".equals(state) ? "" : LendLabels.lendErrorMessage("paused".equals(state) ? "paused" : "not_active",
                                LeaseStore.strings(item.optJSONArray("allowedServers")), ""), false, true, ""));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private View cell(final BadgeItem item) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation("list".equals(layout) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        cell.setPadding(dp(4), dp(4), dp(4), dp(4));
        cell.setTag(item.id);
        FrameLayout avatarBox = new FrameLayout(this);
        RingProgressView ring = new RingProgressView(this, colors.parseColor("line"), colors.parseColor("accent"));
        AvatarView avatar = new AvatarView(this);
        avatar.setColors(colors.parseColor("raised"), colors.parseColor("text"));
        BlurShadow art = art(item.art.isEmpty() ? item.sku : item.art);
        if (art != null) avatar.setAvatar(art);
        else avatar.setLetter(item.name);
        ring.addView(avatar, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        avatarBox.addView(ring, new FrameLayout.LayoutParams(dp(52), dp(52)));
        if (selectMode && selected.contains(item.id))
            avatarBox.addView(new CheckBoxView(this, colors.parseColor("accent"), colors.parseColor("onAccent"),
                    colors.parseColor("line")), new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.END | Gravity.TOP));
        cell.addView(avatarBox);
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(label(item.name, item.favorite ? colors.parseColor("favorite") : colors.parseColor("text"), 14));
        texts.addView(label(item.meta, colors.parseColor("muted"), 11));
        LibraryStore.Badge badge = item.borrowed ? null : LibraryStore.findBadge(item.id);
        if (badge != null) {
            long now = System.currentTimeMillis(), at = LibraryStore.lastSubmittedAt(item.id);
            int cooldown = badge.cooldownSeconds(this);
            // Before the first send, a badge that takes the catalog's cooldown shows the catalog's words.
            texts.addView(label(at <= 0 && badge.cooldownSec == -2 ? BadgeCatalog.describeCooldown(this, badge.sku)
                    : CooldownFormat.shortCooldownText(at, cooldown, now), colors.parseColor("secondary"), 11));
            ring.setProgress(CooldownFormat.cooldownProgress(at, cooldown, now));
        }
        if (!item.error.isEmpty()) texts.addView(label(item.error, colors.parseColor("accent"), 11));
        cell.addView(texts);
        cell.setOnClickListener(v -> {
            if (selectMode) {
                if (!item.borrowed && !selected.remove(item.id)) selected.add(item.id);
                rebuildList();
            } else send(item);
        });
        return cell;
    }

    private BlurShadow art(String sku) {
        if (sku == null || sku.isEmpty()) return null;
        if (artCache.containsKey(sku)) return artCache.get(sku);
        BlurShadow shadow = null;
        File file = PngLibrary.findArt(new File(getFilesDir(), "badge-art"), sku);
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) shadow = BlurShadow.create(bitmap, dp(44), dp(3));
        artCache.put(sku, shadow);
        return shadow;
    }

    void setStatus(String text) {
        if (status != null) status.setText(text);
    }

    /** Sends one badge, or a borrowed item, from the panel. */
    void send(BadgeItem item) {
        setStatus("正在发送…");
        JSONObject lent = borrowed.get(item.id);
        if (lent != null) {
            try {
                JSONObject target = SendTask.resolveTarget(this, lent.optString("server"), "");
                SwitchDispatcher.dispatchForeground(this, lent.getString("lendItemId"), target.getString("packageName"),
                        target.getString("activity"), lent.getString("scopeGen"), "overlay",
                        (sent, outcome, message) -> main.post(() -> setStatus(sent ? "已发送" : message)));
            } catch (Exception error) {
                setStatus(error.getMessage());
            }
            return;
        }
        SwitchDispatcher.dispatch(this, LibraryStore.getSnapshot().generation, item.id, "overlay", new SwitchDispatcher.DispatchCallback() {
            @Override public void onMessage(String message) {
                setStatus(message);
            }

            @Override public void onResult(String message, boolean success) {
                setStatus(success ? "已发送" : message);
                rebuildList();
            }

            @Override public void retract() {
                if (prefs().getBoolean("retract", true)) closePanel();
            }
        });
    }

    /** A batch or auto run over the selected badges. */
    final class Run implements SwitchDispatcher.Gate {
        final String origin;
        final List<String> ids;
        final SubmitGate gate = new SubmitGate();
        final long[] dueAt;
        final boolean[] done;
        final long endAt;
        final int total;
        int next, sent;

        Run(String origin, List<String> ids) {
            this.origin = origin;
            this.ids = ids;
            dueAt = new long[ids.size()];
            done = new boolean[ids.size()];
            long now = SystemClock.elapsedRealtime(), wall = System.currentTimeMillis();
            // Each badge is due where the cooldown of its last send ends, or now when that has passed.
            for (int i = 0; i < dueAt.length; i++)
                dueAt[i] = now + Math.max(0L, LibraryStore.lastSubmittedAt(ids.get(i)) + cooldownMillis(ids.get(i)) - wall);
            endAt = now + runMinutes * 60_000L;
            total = "batch".equals(origin) ? ids.size() : runCount;
        }

        @Override public boolean allow() {
            return run == this;
        }
    }

    void startRun(String origin) {
        if (run != null || selected.isEmpty()) return;
        List<String> ids = new ArrayList<>();
        for (BadgeItem item : menuItems()) if (selected.contains(item.id)) ids.add(item.id);
        run = new Run(origin, ids);
        showProgress();
        step(run);
    }

    void endRun(String reason) {
        if (run == null) return;
        TapDiagnostics.logEvent(this, "run-end", "origin", run.origin, "reason", reason, "sent", String.valueOf(run.sent));
        run = null;
        if (handle != null) handle.setState(-1f, false);
        if (progress != null) progress.setText("");
    }

    private void showProgress() {
        if (run == null) return;
        if (progress != null) progress.setText(TimeUtil.formatRatio(run.sent, run.total));
        if (handle != null) handle.setState(TimeUtil.progressFraction(true, run.sent, run.total), true);
    }

    /** A badge's cooldown in ms; one whose cooldown is not known waits the fixed CooldownCheck span. */
    private long cooldownMillis(String id) {
        LibraryStore.Badge badge = LibraryStore.findBadge(id);
        int cooldown = badge == null ? -1 : badge.cooldownSeconds(this);
        return cooldown < 0 ? CooldownCheck.COOLDOWN_MS : cooldown * 1000L;
    }

    /** Sends the run's next badge once the previous one settled, or waits for the next due one. */
    private void step(final Run current) {
        if (run != current) return;
        long now = SystemClock.elapsedRealtime();
        if (current.sent >= current.total || ("auto".equals(current.origin) && now >= current.endAt)) {
            endRun("done");
            return;
        }
        final int index;
        if ("batch".equals(current.origin)) {
            index = current.next;
        } else {
            index = TimeUtil.indexOfDueItem(current.dueAt, current.done, now);
            if (index < 0) {
                long wait = TimeUtil.minRemainingMillis(current.dueAt, current.done, now);
                if (wait < 0) endRun("done");
                // The wait never runs past the run's end, so the run ends at its set time.
                else main.postDelayed(() -> step(current), Math.min(Math.max(250L, wait), current.endAt - now));
                return;
            }
        }
        final long token = current.gate.issueToken();
        SwitchDispatcher.dispatchGated(this, LibraryStore.getSnapshot().generation, current.ids.get(index), current.origin,
                current, new SwitchDispatcher.DispatchCallback() {
                    @Override public void onMessage(String message) {
                        current.gate.consume(token, false);
                        setStatus(message);
                        if (run == current) endRun("failed");
                    }

                    @Override public void onResult(String message, boolean success) {
                        if (!current.gate.consume(token, success)) return;
                        setStatus(success ? "已发送 " + TimeUtil.formatRatio(current.gate.getCount(), current.total) : message);
                        if (!success) {
                            if (run == current) endRun("failed");
                            return;
                        }
                        current.sent = current.gate.getCount();
                        current.next = index + 1;
                        current.dueAt[index] = SystemClock.elapsedRealtime() + cooldownMillis(current.ids.get(index));
                        showProgress();
                        rebuildList();
                        step(current);
                    }

                    @Override public void onBusy() {
                        current.gate.consume(token, false);
                        main.postDelayed(() -> step(current), 500L);
                    }
                });
    }
}
