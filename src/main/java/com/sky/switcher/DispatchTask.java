package com.sky.switcher;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Prepares a dispatch off the main thread: validates the badge, resolves its target, records the
 * attempt, then hands off to LaunchTask.
 */
class DispatchTask implements Runnable {

		final SettleDispatcher settler;
		final String libraryId;
		final String badgeId;
		final Context context;
		final String attemptId;
		final String origin;
		final SwitchDispatcher.DispatchCallback callback;
		final String sessionId;
		final long targetRevision;
		final SwitchDispatcher.Gate gate;
		final AtomicBoolean launched;

		DispatchTask(SettleDispatcher settler, String libraryId, String badgeId, Context context, String attemptId, String origin, SwitchDispatcher.DispatchCallback callback, String sessionId, long targetRevision, SwitchDispatcher.Gate gate, AtomicBoolean launched) {
			this.settler = settler;
			this.libraryId = libraryId;
			this.badgeId = badgeId;
			this.context = context;
			this.attemptId = attemptId;
			this.origin = origin;
			this.callback = callback;
			this.sessionId = sessionId;
			this.targetRevision = targetRevision;
			this.gate = gate;
			this.launched = launched;
		}

		@Override
		public void run() {
			// Checked again after resolution, since another dispatch may have claimed the settler
			// in the meantime.
			if (!settler.isIdle()) return;
			String resolvedId = "";
			try {
				if (EditTicketStore.isTicketValid()) throw new IllegalStateException("徽章改动正在同步，请稍后重试");
				if (!LibraryStore.getSnapshot().generation.equals(libraryId)) throw new IllegalStateException("徽章库已变化，请重新选择");
				LibraryStore.Badge badge = LibraryStore.findBadge(badgeId);
				if (badge == null) throw new IllegalStateException("这枚徽章已不在当前库中");
				if (badge.uri.isEmpty()) throw new IllegalStateException("徽章数据不完整");
				TargetManager.TargetResult result = TargetManager.TargetResolver.create(context).resolveTarget(badge.server, badge.client);
				if (!result.hasTarget()) throw new IllegalStateException(result.error);
				resolvedId = result.target.getString("id");
			} catch (Exception e) {
				final String reason = e.getClass().getSimpleName();
				// Only IllegalStateException messages are user-facing text; any other exception
				// shows a generic message and logs its class name as the reason.
				final String text = e instanceof IllegalStateException ? e.getMessage() : "未能确认游戏，请重新选择";
				TapDiagnostics.logEvent(context, "dispatch-reject", "attempt", attemptId, "origin", origin, "id", badgeId, "reason", reason, "text", text);
				settler.finish(new Runnable() { @Override public void run() { callback.onMessage(text); } });
				return;
			}
			if (!settler.isIdle()) return;
			// The attempt must be recorded before launching; if the write fails the dispatch is
			// cancelled, not sent unrecorded.
			try { LibraryStore.recordAttempt(context, attemptId, libraryId, resolvedId, badgeId, origin, "unknown", "prepared_before_dispatch"); }
			catch (Exception e) { settler.finish(new Runnable() { @Override public void run() { callback.onMessage("未能保存记录，发送已取消"); } }); return; }
			SwitchDispatcher.mainHandler.post(new LaunchTask(this, resolvedId));
		}
	}
