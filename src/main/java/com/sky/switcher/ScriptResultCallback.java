/*
 * Receives the image-readiness script's result for one capture session, then either schedules
 * another check or waits for the page to paint and removes the cover. It keeps the session,
 * callback and WebView so that ScriptRetry can rerun PageFrameCapture.checkImagesReady with the
 * same arguments.
 */
package com.sky.switcher;

import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

class ScriptResultCallback implements ValueCallback<String> {
        final PageFrameCapture.CaptureSession session;
        final PageFrameCapture.CaptureCallback callback;
        final WebView view;

        ScriptResultCallback(
                PageFrameCapture.CaptureSession session,
                PageFrameCapture.CaptureCallback callback,
                WebView view) {
            this.session = session;
            this.callback = callback;
            this.view = view;
        }

        @Override
        public void onReceiveValue(String result) {
            if (PageFrameCapture.activeSession != session) {
                callback.onFinished(false, 0L, "cancelled");
                return;
            }
            // Anything other than the JSON text true, such as false or null, is retried after 50
            // ms; the retry is stored as pollTask so that a cancel or the deadline can flush it
            // into a "cancelled" report.
            if (!"true".equals(result)) {
                session.pollTask = new ScriptRetry(this);
                PageFrameCapture.mainHandler.postDelayed(session.pollTask, 50L);
                return;
            }
            PageFrameCapture.logStage(session, "assets-ready");
            try {
                // The visual state callback waits for the WebView's current content to be ready to
                // draw, and awaitFrameCommit then waits for a frame to actually commit.
                view.postVisualStateCallback(0L, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long ignoredRequestId) {
                        PageFrameCapture.awaitFrameCommit(
                                session,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean ready =
                                                PageFrameCapture.activeSession == session;
                                        PageFrameCapture.logStage(
                                                session,
                                                ready
                                                        ? "paint-ready"
                                                        : "paint-cancelled");
                                        // The cover is torn down whether or not the session is
                                        // still current; the result reports paint-ready only when
                                        // it was.
                                        PageFrameCapture.cancelSession(session);
                                        callback.onFinished(
                                                ready,
                                                SystemClock.uptimeMillis()
                                                        - session.startedAt,
                                                ready
                                                        ? "paint-ready"
                                                        : "cancelled");
                                    }
                                });
                    }
                });
            } catch (RuntimeException failure) {
                PageFrameCapture.cancelSession(session);
                callback.onFinished(false, 0L, "visual-failed");
            }
        }
    }
