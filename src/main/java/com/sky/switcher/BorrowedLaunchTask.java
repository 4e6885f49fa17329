package com.sky.switcher;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Runs on the main handler after SendTask began the use: re-checks the caller and the target's
 * region, delivers the link through Dispatcher and hands the outcome to BorrowedResultTask.
 */
class BorrowedLaunchTask implements Runnable {
    final SendTask send;
    final String url;
    final String region;

    BorrowedLaunchTask(SendTask send, String url, String region) {
        this.send = send;
        this.url = url;
        this.region = region;
    }

    @Override
    public void run() {
        if (!send.settler.tryBegin()) return;
        boolean submitted = false;
        String code = "request_rejected";
        String message = "未能发送，请检查目标和材料";
        try {
            if ("overlay".equals(send.origin) && !OverlayPreviewService.validSession(send.sessionId)) throw new IllegalStateException();
            if ("foreground".equals(send.origin) && (!(send.context instanceof Activity) || !((Activity) send.context).hasWindowFocus())) {
                code = "foreground_required";
                throw new IllegalStateException();
            }
            if (send.targetRevision != TargetManager.getTargetRevision(send.context) || !SwitchDispatcher.matchesRegion(region, send.packageName)) {
                code = "target_unavailable";
                message = "这枚不能在这个区服使用";
                throw new IllegalStateException();
            }
            JSONObject game = new JSONObject().put("packageName", send.packageName).put("activity", send.activity);
            Dispatcher.Delivery delivery = SwitchDispatcher.deliver(send.context, url, game, send.attemptId);
            submitted = delivery.delivered;
            code = submitted ? "submitted" : "notify".equals(delivery.kind) ? "needs_tap" : "launched";
            message = submitted ? "" : "notify".equals(delivery.kind) ? SwitchDispatcher.NOTICE_INTERCEPTED : delivery.retryHint ? SwitchDispatcher.NOTICE_RESEND : SwitchDispatcher.NOTICE_NO_DATA;
            send.sent.set(true);
        } catch (Exception error) {
            if (error instanceof SecurityException) code = "security_rejected";
        }
        send.settler.beginSettle();
        TapDiagnostics.logEvent(send.context, "borrowed-result", "attempt", send.attemptId, "origin", send.origin, "code", code);
        SwitchDispatcher.worker.execute(new BorrowedResultTask(this, message, code, submitted));
    }
}
