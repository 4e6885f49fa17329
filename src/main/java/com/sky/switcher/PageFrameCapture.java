/*
 * Puts a still image of the window over the host page while the page changes, and removes it once
 * the target page has painted. beginCapture copies the window with PixelCopy into a bitmap and
 * hangs it on the decor view's overlay above a full-screen touch blocker. It reports success once
 * that cover has reached a committed frame. finishCapture then polls for the target WebView, loops
 * on an image-readiness script through ScriptResultCallback and ScriptRetry, waits for a visual
 * state callback and a committed frame, and tears the cover down. Every step compares itself
 * against the single activeSession, and a 1200 ms deadline task cancels the session so that any
 * pending step reports failure.
 */
package com.sky.switcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

/**
 * Freezes the current host page under one PixelCopy frame of its window
 * until the target page has loaded and painted.
 */
final class PageFrameCapture {

    /**
     * Receives the outcome of a begin or finish call: whether the cover is held or the page has
     * painted, the milliseconds since the relevant start (0 for early rejections), and a short
     * reason such as "captured", "late" or "cancelled".
     */
    interface CaptureCallback {
        void onFinished(boolean captured, long elapsedMs, String detail);
    }

    /**
     * State of one capture, from the window copy through cover teardown; the non-final fields are
     * filled in as stages run and cleared by cancelSession.
     */
    static final class CaptureSession {
        final Activity activity;
        final String sessionId;
        final String pagePath;
        /**
         * Uptime at construction, used as the base for logStage timings and for the elapsed time
         * in the finish callback.
         */
        final long startedAt = SystemClock.uptimeMillis();
        /**
         * Taken once, so teardown removes the cover and the blocker from the same view they were
         * added to, even if the window's decor view changes later.
         */
        final View decorView;
        Runnable deadlineTask;
        ViewTreeObserver.OnDrawListener drawListener;
        /**
         * Makes pollForWebView log "target-wait" only on its first miss.
         */
        boolean waitLogged;
        /**
         * Holds whichever step is waiting on mainHandler, a WebView poll or a ScriptRetry, so
         * cancelSession can remove it and run it once to report cancellation.
         */
        Runnable pollTask;
        Bitmap bitmap;
        BitmapDrawable coverDrawable;
        View touchBlocker;

        CaptureSession(Activity activity, String sessionId, String pagePath) {
            this.activity = activity;
            this.sessionId = sessionId;
            this.pagePath = pagePath;
            this.decorView = activity.getWindow().getDecorView();
        }
    }

    /**
     * The posted steps, the PixelCopy result and the deadline all run on the main looper through
     * this handler.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the session stored here may proceed; every stage compares its own session to this by
     * identity, so a new begin or a cancel makes older stages stop.
     */
    static CaptureSession activeSession;

    /**
     * Idempotent teardown: removes the deadline, the draw listener, the cover and the touch
     * blocker, and tolerates a decor view that has already changed. A pending poll or retry and a
     * draw listener's action still run once, so their callers hear "cancelled" or "late".
     */
    static void cancelSession(CaptureSession session) {
        // The slot is cleared only while it still holds this session, so tearing down an old
        // session does not drop a newer one.
        if (activeSession == session) {
            activeSession = null;
        }
        if (session.deadlineTask != null) {
            mainHandler.removeCallbacks(session.deadlineTask);
        }
        // Removing and then posting again drops any delayed run and leaves one immediate run,
        // which sees the cleared slot and reports "cancelled".
        if (session.pollTask != null) {
            mainHandler.removeCallbacks(session.pollTask);
            mainHandler.post(session.pollTask);
            session.pollTask = null;
        }
        if (session.drawListener != null) {
            session.drawListener.onDraw();
        }
        detachDrawListener(session);
        if (session.coverDrawable != null) {
            try {
                session.decorView.getOverlay()
                        .remove(session.coverDrawable);
            } catch (RuntimeException ignored) {
            }
        }
        if (session.touchBlocker != null) {
            try {
                ((ViewGroup) session.decorView)
                        .removeView(session.touchBlocker);
            } catch (RuntimeException ignored) {
            }
        }
        session.coverDrawable = null;
        session.bitmap = null;
        session.touchBlocker = null;
    }

    /**
     * A full ARGB_8888 copy takes four bytes per pixel: 1080 x 2400 needs 10,368,000 bytes and
     * fits under this 16 MiB cap, while 2160 x 2160 needs 18,662,400 bytes and does not.
     */
    private static final long MAX_CAPTURE_BYTES = 16L * 1024L * 1024L;

    private static void detachDrawListener(CaptureSession session) {
        if (session.drawListener == null) {
            return;
        }
        ViewTreeObserver observer =
                session.decorView.getViewTreeObserver();
        // A dead observer means the decor view's tree was replaced, and removing a listener from
        // it would throw, so only the field is cleared.
        if (observer.isAlive()) {
            observer.removeOnDrawListener(session.drawListener);
        }
        session.drawListener = null;
    }

    private static void pollForWebView(
            final CaptureSession session,
            final CaptureCallback callback) {
        // This is also reached from the pollTask that cancelSession flushes, which is how a
        // cancelled wait gets reported.
        if (activeSession != session) {
            callback.onFinished(false, 0L, "cancelled");
            return;
        }
        WebView webView = findWebView(session.decorView, session.pagePath);
        if (webView != null) {
            logStage(session, "target-visible");
            checkImagesReady(session, webView, callback);
            return;
        }
        if (!session.waitLogged) {
            session.waitLogged = true;
            logStage(session, "target-wait");
        }
        session.pollTask = new Runnable() {
            @Override
            public void run() {
                pollForWebView(session, callback);
            }
        };
        // Checks again every 32 ms until the WebView appears or the session stops being active;
        // the deadline task bounds this wait.
        mainHandler.postDelayed(session.pollTask, 32L);
    }

    // Copies the window into a bitmap and holds it over the page as a cover.
    static void beginCapture(
            final Activity activity,
            final String sessionId,
            final String pagePath,
            final long deadlineMillis,
            final CaptureCallback callback) {
        // Only one capture runs at a time: a new begin tears down any earlier session, and that
        // session's pending steps then report cancellation.
        if (activeSession != null) {
            cancelSession(activeSession);
        }
        final long startedAt = SystemClock.uptimeMillis();
        // Before anything is allocated, rejects any of these: a session id that is not t followed
        // by 1 to 12 digits, a page path not of the form pages/<a>/<b> in lowercase letters and
        // hyphens, a wall-clock deadline that has already passed, or an activity that is destroyed
        // or unfocused.
        if (sessionId == null || !sessionId.matches("t[0-9]{1,12}")
                || pagePath == null
                || !pagePath.matches("pages/[a-z-]+/[a-z-]+")
                || deadlineMillis < System.currentTimeMillis()
                || activity.isDestroyed()
                || !activity.hasWindowFocus()) {
            Log.i("SkyTabFrame", "begin-unavailable");
            callback.onFinished(false, 0L, "unavailable");
            return;
        }

        final CaptureSession session =
                new CaptureSession(activity, sessionId, pagePath);
        logStage(session, "begin");
        final int width = session.decorView.getWidth();
        final int height = session.decorView.getHeight();
        // The product is computed in long so that width * height * 4 cannot overflow int.
        final long bytes = (long) width * height * 4L;
        // Besides the fixed cap, the copy may use at most an eighth of the heap limit; with a 96
        // MiB heap that is 12 MiB.
        if (width <= 0 || height <= 0
                || bytes > MAX_CAPTURE_BYTES
                || bytes > Runtime.getRuntime().maxMemory() / 8L) {
            logStage(session, "budget");
            callback.onFinished(false, 0L, "budget");
            return;
        }

        try {
            session.bitmap = Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888);
            // The session becomes active only after the bitmap allocation succeeds, so an
            // OutOfMemoryError leaves no session installed.
            activeSession = session;
            session.deadlineTask = new Runnable() {
                @Override
                public void run() {
                    logStage(session, "deadline");
                    cancelSession(session);
                }
            };
            // The deadline fires 1200 ms after begin whatever deadlineMillis says, and it outlasts
            // the capture stage: finishCapture's whole wait must end before it, or the cover is
            // removed and the pending step reports cancellation.
            mainHandler.postDelayed(session.deadlineTask, 1200L);

            // The copy completes asynchronously, and its listener runs on mainHandler.
            PixelCopy.request(
                    activity.getWindow(),
                    session.bitmap,
                    new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int copyResult) {
                            boolean held = false;
                            boolean coverAttached = false;
                            try {
                                // The cover is kept only when all of these hold: this is still the
                                // active session, the copy succeeded, the wall-clock deadline
                                // hasn't passed, the activity is alive and focused, and the decor
                                // view still has the copied size, so the image matches the window
                                // it covers.
                                held = activeSession == session
                                        && copyResult == PixelCopy.SUCCESS
                                        && System.currentTimeMillis() <= deadlineMillis
                                        && !activity.isDestroyed()
                                        && activity.hasWindowFocus()
                                        && session.decorView.getWidth() == width
                                        && session.decorView.getHeight() == height;
                                if (held) {
                                    session.coverDrawable = new BitmapDrawable(
                                            activity.getResources(),
                                            session.bitmap);
                                    session.coverDrawable
                                            .setBounds(0, 0, width, height);
                                    // Add a fullscreen touch blocker so the user
                                    // can't interact with the paused page.
                                    session.touchBlocker = new View(activity);
                                    session.touchBlocker.setClickable(true);
                                    // The blocker is clickable so it consumes touches, and it is
                                    // hidden from accessibility services so it isn't announced.
                                    session.touchBlocker
                                            .setImportantForAccessibility(
                                                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                    ((ViewGroup) session.decorView)
                                            .addView(
                                                    session.touchBlocker,
                                                    new ViewGroup.LayoutParams(
                                                            ViewGroup.LayoutParams
                                                                    .MATCH_PARENT,
                                                            ViewGroup.LayoutParams
                                                                    .MATCH_PARENT));
                                    // The overlay draws the bitmap on top of the view content, the
                                    // blocker included, without changing layout.
                                    session.decorView.getOverlay()
                                            .add(session.coverDrawable);
                                    coverAttached = true;
                                }
                            } catch (RuntimeException ignored) {
                                held = false;
                            }
                            // Any failure, including an exception while attaching, tears down
                            // whatever was added; the log says copy-failed when PixelCopy itself
                            // failed and copy-late otherwise.
                            if (!held || !coverAttached) {
                                logStage(
                                        session,
                                        copyResult != PixelCopy.SUCCESS
                                                ? "copy-failed"
                                                : "copy-late");
                                cancelSession(session);
                                callback.onFinished(
                                        false,
                                        SystemClock.uptimeMillis() - startedAt,
                                        copyResult != PixelCopy.SUCCESS
                                                ? "copy-failed"
                                                : "late");
                                return;
                            }
                            // Success is reported only after a frame containing the cover is
                            // committed, so the caller learns the cover is on screen before it
                            // changes the page behind it.
                            awaitFrameCommit(
                                    session,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again because the deadline or a newer begin
                                            // may have come in while waiting for the frame.
                                            boolean current =
                                                    activeSession == session
                                                            && System
                                                                            .currentTimeMillis()
                                                                    <= deadlineMillis;
                                            logStage(
                                                    session,
                                                    current
                                                            ? "cover-committed"
                                                            : "cover-late");
                                            if (!current) {
                                                cancelSession(session);
                                            }
                                            callback.onFinished(
                                                    current,
                                                    SystemClock
                                                                    .uptimeMillis()
                                                            - startedAt,
                                                    current
                                                            ? "captured"
                                                            : "late");
                                        }
                                    });
                        }
                    },
                    mainHandler);
        } catch (RuntimeException | OutOfMemoryError failure) {
            // Covers errors from creating the bitmap, requesting the copy and posting the
            // deadline; the session may not be active yet, which cancelSession tolerates.
            cancelSession(session);
            callback.onFinished(false, 0L, "capture-failed");
        }
    }

    // Asks the page whether every img inside the viewport has finished
    // loading; the result callback retries until it has.
    static void checkImagesReady(
            final CaptureSession session,
            final WebView webView,
            final CaptureCallback callback) {
        // The poll or retry that led here has run, so a later cancel does not run it again.
        session.pollTask = null;
        // A session that was replaced or cancelled while the script or retry was pending stops
        // here.
        if (activeSession != session) {
            callback.onFinished(false, 0L, "cancelled");
            return;
        }
        try {
            // The script returns true once the .app-page root has height and every img inside it
            // is complete, outside the viewport, or zero-sized; the box measured is the enclosing
            // uni-image element when there is one. evaluateJavascript hands back the JSON-encoded
            // result, so ScriptResultCallback compares it against the string "true".
            webView.evaluateJavascript(
                    "(function(){var root=document.querySelector('.app-page');"
                            + "if(!root||root.getBoundingClientRect().height<=0)return false;"
                            + "return Array.prototype.every.call(root.querySelectorAll('img'),function(img){"
                            + "var box=img.closest('uni-image')||img,r=box.getBoundingClientRect();"
                            + "return r.bottom<=0||r.top>=innerHeight||r.right<=0||r.left>=innerWidth"
                            + "||r.width===0||r.height===0||img.complete"
                            + "})})()",
                    new ScriptResultCallback(session, callback, webView));
        } catch (RuntimeException failure) {
            cancelSession(session);
            callback.onFinished(false, 0L, "visual-failed");
        }
    }

    // Runs the action once the next frame is committed: through the frame
    // commit callback on API 29+ with hardware acceleration, otherwise after
    // the first draw.
    static void awaitFrameCommit(
            final CaptureSession session,
            final Runnable action) {
        // An inactive session runs the action at once, so the action can report late or cancelled
        // instead of waiting for a frame.
        if (activeSession != session) {
            action.run();
            return;
        }
        try {
            final ViewTreeObserver observer =
                    session.decorView.getViewTreeObserver();
            // The callback posts the action to mainHandler, so the action runs on the main looper
            // like every other step.
            if (Build.VERSION.SDK_INT >= 29
                    && session.decorView.isHardwareAccelerated()) {
                observer.registerFrameCommitCallback(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(action);
                    }
                });
            } else {
                session.drawListener =
                        new ViewTreeObserver.OnDrawListener() {
                            private boolean drawn;

                            @Override
                            public void onDraw() {
                                // Draw listeners fire on every draw, so the flag limits the action
                                // to the first one; detaching happens in the posted run because a
                                // listener cannot be removed from inside onDraw.
                                if (drawn) {
                                    return;
                                }
                                drawn = true;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        detachDrawListener(session);
                                        action.run();
                                    }
                                });
                            }
                        };
                observer.addOnDrawListener(session.drawListener);
            }
            // Requests a new frame, so either callback fires even when nothing else on screen
            // changes.
            session.decorView.postInvalidateOnAnimation();
        } catch (RuntimeException failure) {
            // If registration fails, the session is torn down and the action runs at once, where
            // it finds the session inactive.
            cancelSession(session);
            action.run();
        }
    }

    static void logStage(CaptureSession session, String stage) {
        Log.i(
                "SkyTabFrame",
                session.pagePath
                        + " "
                        + stage
                        + " ms="
                        + (SystemClock.uptimeMillis() - session.startedAt));
    }

    static void finishCapture(
            Activity activity,
            String sessionId,
            CaptureCallback callback) {
        CaptureSession session = activeSession;
        // Finishing requires the same activity, the same session id and an attached cover, meaning
        // beginCapture's copy succeeded and the session hasn't ended.
        if (session == null
                || session.activity != activity
                || !session.sessionId.equals(sessionId)
                || session.coverDrawable == null) {
            Log.i("SkyTabFrame", "finish-not-held");
            callback.onFinished(false, 0L, "not-held");
            return;
        }
        logStage(session, "page-ready");
        // From here the flow goes: poll for the WebView, loop on the image script, then wait for
        // paint in ScriptResultCallback, which removes the cover.
        pollForWebView(session, callback);
    }

    private static WebView findWebView(View view, String pagePath) {
        // Hidden or zero-sized subtrees are skipped, so a WebView that is offscreen or not yet
        // laid out is not chosen.
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            String title = webView.getTitle();
            // The WebView's title identifies the page: either the exact path, or the path followed
            // by "[" and more text, such as pages/home/index[2] for pages/home/index.
            if (title != null && (title.equals(pagePath) || title.startsWith(pagePath + "["))) {
                return webView;
            }
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first, so the matching WebView drawn topmost
            // wins.
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                WebView found =
                        findWebView(group.getChildAt(index), pagePath);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void cancelCapture(
            Activity activity,
            String sessionId,
            String reason) {
        CaptureSession session = activeSession;
        // A null sessionId cancels any session belonging to this activity; a different activity or
        // id leaves the session alone.
        if (session == null
                || session.activity != activity
                || (sessionId != null
                        && !session.sessionId.equals(sessionId))) {
            return;
        }
        logStage(session, "cancel why=" + reason);
        cancelSession(session);
    }
}
