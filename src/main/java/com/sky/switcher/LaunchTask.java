package com.sky.switcher;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Runs on the main handler after DispatchTask has resolved the target off it, and re-checks every
 * precondition because state may have changed in between.
 */
class LaunchTask implements Runnable {

		final DispatchTask dispatch;
		final String resolvedId;

		LaunchTask(DispatchTask dispatch, String resolvedId) {
			this.dispatch = dispatch;
			this.resolvedId = resolvedId;
		}

		@Override
		public void run() {
			// Only one launch may hold the settler at a time; if tryBegin fails, nothing runs and
			// no result or report is produced.
			if (!dispatch.settler.tryBegin()) return;
			// These defaults are what the result reports when a check throws without setting its
			// own reason or text.
			String status = "failed";
			String reason = "request_rejected";
			String text = "未能发送，请检查目标和材料";
			String badgeUri = "";
			String packageName = "";
			String activityName = "";
			try {
				KeyguardManager keyguard = (KeyguardManager) dispatch.context.getSystemService(Context.KEYGUARD_SERVICE);
				PowerManager power = (PowerManager) dispatch.context.getSystemService(Context.POWER_SERVICE);
				// A locked keyguard or a non-interactive screen rejects the launch before any
				// target or library lookup.
				if (keyguard.isKeyguardLocked() || !power.isInteractive()) {
					reason = "device_locked";
					text = "请解锁手机后重新选择";
					throw new IllegalStateException();
				}
				if (!LibraryStore.getSnapshot().generation.equals(dispatch.libraryId)) {
					reason = "library_changed";
					text = "徽章库已重置，请重新选择";
					throw new IllegalStateException();
				}
				// Overlay, batch and auto dispatches need their preview session to still be valid;
				// foreground ones need the activity to still hold window focus.
				if (("overlay".equals(dispatch.origin) || "batch".equals(dispatch.origin) || "auto".equals(dispatch.origin)) && !OverlayPreviewService.validSession(dispatch.sessionId)) throw new IllegalStateException();
				boolean foreground = "foreground".equals(dispatch.origin);
				if (foreground && (!(dispatch.context instanceof Activity) || !((Activity) dispatch.context).hasWindowFocus())) throw new IllegalStateException();
				LibraryStore.Badge badge = LibraryStore.findBadge(dispatch.badgeId);
				if (badge == null) throw new IllegalStateException();
				TargetManager.TargetResolver resolver = TargetManager.TargetResolver.create(dispatch.context);
				String targetError = badge.checkTarget(resolver).error;
				if (targetError.length() > 0) {
					reason = "target_unavailable";
					text = targetError;
					throw new IllegalStateException();
				}
				TargetManager.TargetResult result = resolver.resolveTarget(badge.server, badge.client);
				if (!result.hasTarget()) {
					reason = "target_unavailable";
					text = result.error;
					throw new IllegalStateException();
				}
				badgeUri = badge.uri;
				packageName = result.target.getString("packageName");
				activityName = result.target.getString("activity");
				// The launch is refused if the target list was revised, or resolves to a different
				// id than DispatchTask recorded.
				if (dispatch.targetRevision != TargetManager.getTargetRevision(dispatch.context) || !resolvedId.equals(result.target.getString("id"))) throw new IllegalStateException();
				if (EditTicketStore.isTicketValid()) {
					text = "徽章改动正在同步，请稍后重试";
					throw new IllegalStateException();
				}
				if (!dispatch.gate.allow()) {
					text = "任务已暂停";
					throw new IllegalStateException();
				}
				Dispatcher.Delivery delivery = SwitchDispatcher.deliver(dispatch.context, badge.uri, result.target, dispatch.attemptId);
				// A notify delivery is checked first, so it reports needs_tap whatever the
				// delivered flag says.
				if ("notify".equals(delivery.kind)) {
					status = "needs_tap";
					reason = "notify_rescue";
					text = "系统拦截了本次唤起，请在通知栏点击重送";
				}
				else if (delivery.delivered) {
					status = "submitted";
					reason = "start_activity_returned";
				}
				else {
					status = "launched";
					reason = "launched_view_only";
					text = delivery.retryHint ? "游戏已唤起，但未收到徽章，请在通知栏点击重送" : "游戏已唤起，但未收到徽章数据";
				}
				dispatch.launched.set(true);
			} catch (Exception e) {
				// other failures keep the reason and text set before the throw
				if (e instanceof SecurityException) { reason = "security_rejected"; text = "系统拦下了这次发送，请检查游戏是否允许被唤起"; }
				else if (e instanceof ActivityNotFoundException) { reason = "activity_missing"; text = "没有找到能接收这枚徽章的客户端"; }
			}
			// The settler starts settling on every path past tryBegin, before reporting, since the
			// catch swallows all exceptions.
			dispatch.settler.beginSettle();
			if ("foreground".equals(dispatch.origin)) {
				SwitchDispatcher.schedulerHooks.postDelayed(new ForegroundReport(this, status), 1500L);
			}
			// a direct re-send of the same badge within 20 seconds counts as a retry
			boolean direct = "overlay".equals(dispatch.origin) || "foreground".equals(dispatch.origin);
			// Only counts when the previous dispatch was also direct, so an overlay or foreground
			// send following a batch or auto send starts a new count at zero.
			boolean repeated = direct && SwitchDispatcher.lastDirect && dispatch.badgeId.equals(SwitchDispatcher.lastBadgeId) && SystemClock.elapsedRealtime() - SwitchDispatcher.lastDispatchTime <= DispatchLog.REPEAT_WINDOW_MS;
			SwitchDispatcher.repeatCount = repeated ? SwitchDispatcher.repeatCount + 1 : 0;
			String previousAttemptId = SwitchDispatcher.lastAttemptId;
			SwitchDispatcher.lastBadgeId = dispatch.badgeId;
			SwitchDispatcher.lastDispatchTime = SystemClock.elapsedRealtime();
			SwitchDispatcher.lastAttemptId = dispatch.attemptId;
			SwitchDispatcher.lastDirect = direct;
			// A retry marks the previous, different attempt as having drawn no reaction.
			if (repeated && !previousAttemptId.isEmpty() && !previousAttemptId.equals(dispatch.attemptId)) {
				TapDiagnostics.logEvent(dispatch.context, "verdict", "attempt", previousAttemptId, "value", "no-reaction", "source", "auto-retry");
			}
			if (direct) {
				SwitchDispatcher.lastDirectTime = SystemClock.elapsedRealtime();
				SwitchDispatcher.quickRepeatAt = repeated ? SwitchDispatcher.lastDirectTime : 0L;
			}
			// The rescue notification is posted only from the second consecutive repeat on, e.g.
			// the third quick send of one badge.
			if ("submitted".equals(status) && SwitchDispatcher.repeatCount >= 2 && !badgeUri.isEmpty()) {
				boolean posted;
				try {
					posted = Dispatcher.postRescue(dispatch.context, Uri.parse(badgeUri), packageName, activityName);
				} catch (RuntimeException e) {
					TapDiagnostics.logEvent(dispatch.context, "rescue-failed", "attempt", dispatch.attemptId, "error", e.getClass().getSimpleName());
					posted = false;
				}
				TapDiagnostics.logEvent(dispatch.context, "rescue-arm", "attempt", dispatch.attemptId, "trigger", "retry", "posted", posted ? "1" : "0", "repeat", String.valueOf(SwitchDispatcher.repeatCount));
			}
			if ("submitted".equals(status)) {
				try {
					dispatch.callback.retract();
				} catch (RuntimeException e) {
					TapDiagnostics.logEvent(dispatch.context, "retract-failed", "attempt", dispatch.attemptId);
				}
			}
			TapDiagnostics.logEvent(dispatch.context, "dispatch-result", "attempt", dispatch.attemptId, "origin", dispatch.origin, "id", dispatch.badgeId, "outcome", status, "code", reason);
			// The dispatch prompt appears at most once per process, while hintShown stays set.
			if ("submitted".equals(status) && SwitchDiagnostics.isSwitchEnabled(dispatch.context) && !SwitchDispatcher.hintShown
					&& ("overlay".equals(dispatch.origin) || "auto".equals(dispatch.origin) || "batch".equals(dispatch.origin))) {
				SwitchDispatcher.hintShown = true;
				Prompts.show(dispatch.context, "dispatch", new PromptCallback(this));
			}
			SwitchDispatcher.worker.execute(new RecordTask(this, status, reason, text));
		}
	}
