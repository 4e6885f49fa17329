package com.sky.switcher;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Prepares a borrowed-item send off the main thread: checks the item's lease against the target
 * and this device, records a refusal or begins the use, then hands off to BorrowedLaunchTask.
 */
class SendTask implements Runnable {
    final SettleDispatcher settler;
    final String packageName;
    final Context context;
    final String itemId;
    final String activity;
    final String tag;
    final SwitchDispatcher.ForegroundCallback callback;
    final String attemptId;
    final String origin;
    final String sessionId;
    final long targetRevision;
    final AtomicBoolean sent;

    SendTask(SettleDispatcher settler, String packageName, Context context, String itemId, String activity, String tag,
             SwitchDispatcher.ForegroundCallback callback, String attemptId, String origin, String sessionId,
             long targetRevision, AtomicBoolean sent) {
        this.settler = settler;
        this.packageName = packageName;
        this.context = context;
        this.itemId = itemId;
        this.activity = activity;
        this.tag = tag;
        this.callback = callback;
        this.attemptId = attemptId;
        this.origin = origin;
        this.sessionId = sessionId;
        this.targetRevision = targetRevision;
        this.sent = sent;
    }

    /**
     * The target for a borrowed item: the listed client targetId names, trusted or not, else the
     * selected client of the item's server.
     */
    static JSONObject resolveTarget(Context context, String server, String targetId) throws Exception {
        if (targetId != null && !targetId.isEmpty()) {
            org.json.JSONArray targets = TargetManager.listTargets(context);
            for (int i = 0; i < targets.length(); i++)
                if (targetId.equals(targets.getJSONObject(i).optString("id"))) return targets.getJSONObject(i);
            throw new IllegalStateException("target_unavailable");
        }
        TargetManager.TargetResult result = TargetManager.TargetResolver.create(context).resolveTarget(server, "");
        if (!result.hasTarget()) throw new IllegalStateException(result.error);
        return result.target;
    }

    @Override
    public void run() {
        if (!settler.isIdle()) return;
        String region = LendLabels.serverRegion(TargetManager.familyOfPackage(packageName));
        final String reason;
        final String message;
        try {
            JSONObject item = LeaseStore.findItem(context, tag, itemId);
            if (item == null) {
                reason = "no_lease";
                message = SwitchDispatcher.leaseErrorMessage(new LeaseStore.LeaseException(reason));
            } else {
                LeaseValidator.Session session = LeaseStore.sessionOf(item);
                boolean trusted = SignerVerifier.isSignerPinned(context, packageName);
                String refused = LeaseValidator.checkLease(session, region, trusted, System.currentTimeMillis(),
                        LeaseStore.scopeDevice(context, tag), tag);
                if (refused == null) {
                    UsageLedgerDatabase.getInstance(context).beginUsage(attemptId, "use", tag, itemId, region,
                            packageName, 1, item.optLong("revision"));
                    SwitchDispatcher.mainHandler.post(new BorrowedLaunchTask(this, item.getString("url"), region));
                    return;
                }
                reason = refused;
                message = SwitchDispatcher.leaseErrorMessage(new LeaseStore.LeaseException(reason, session.allowedServers));
            }
        } catch (Exception error) {
            TapDiagnostics.logEvent(context, "borrowed-reject", "attempt", attemptId, "error", error.getClass().getSimpleName());
            settler.finish(new Runnable() { @Override public void run() { callback.onOutcome(false, "operation_failed", "暂时无法使用"); } });
            return;
        }
        UsageLedgerDatabase.getInstance(context).recordRefusal(itemId, region, packageName, reason);
        TapDiagnostics.logEvent(context, "borrowed-reject", "attempt", attemptId, "origin", origin, "reason", reason);
        settler.finish(new Runnable() { @Override public void run() { callback.onOutcome(false, reason, message); } });
    }
}
