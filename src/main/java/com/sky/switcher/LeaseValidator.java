/*
 * Decides whether an action on a target server may go ahead, returning null on success or a reason
 * code for the first check that fails. checkActiveTarget handles a trusted target that must be the
 * current server and may be limited by an allow list. checkLease walks a session and its lease
 * through a fixed order of checks, so the reason it returns is the earliest rule broken.
 */
package com.sky.switcher;

/// 租约与目标校验
final class LeaseValidator {

    static final class Lease {
        final String holderId;
        final long revision;
        final String deviceId;
        final String scope;
        final java.util.Collection<String> allowedServers;
        final long expiresAt;
        final boolean active;

        Lease(String holderId, long revision, String deviceId, String scope,
              java.util.Collection<String> allowedServers, long expiresAt, boolean active) {
            this.holderId = holderId;
            this.revision = revision;
            this.deviceId = deviceId;
            this.scope = scope;
            this.allowedServers = allowedServers;
            this.expiresAt = expiresAt;
            this.active = active;
        }
    }

    static final class Session {
        final String sessionId;
        final String status;
        final long minLeaseRevision;
        final java.util.Collection<String> allowedServers;
        final Lease lease;

        Session(String sessionId, String status, long minLeaseRevision,
                java.util.Collection<String> allowedServers, Lease lease) {
            this.sessionId = sessionId;
            this.status = status;
            this.minLeaseRevision = minLeaseRevision;
            this.allowedServers = allowedServers;
            this.lease = lease;
        }
    }

    private LeaseValidator() {
    }

    static String checkActiveTarget(
            String currentServerId,
            java.util.Collection<String> allowedServers,
            String targetServerId,
            boolean trusted
    ) {
        if (!trusted) return "untrusted_target";
        // targetServerId is dereferenced, so it must not be null; a null currentServerId just
        // yields not_active.
        if (!targetServerId.equals(currentServerId)) return "not_active";
        // An empty allow list means no restriction here, unlike checkLease, where an empty list on
        // either the lease or the session rejects every server.
        if (!allowedServers.isEmpty()
                && !allowedServers.contains(targetServerId)) return "server_not_allowed";
        return null;
    }

    /// 返回 null 表示通过；否则为拒绝原因
    static String checkLease(Session session, String targetServerId,
                             boolean trusted, long now,
                             String callerDeviceId, String callerScope) {
        if (!trusted) return "untrusted_target";
        // paused is tested before the general status check, so a paused session reports paused
        // rather than not_active.
        if ("paused".equals(session.status)) return "paused";
        if (!"active".equals(session.status)) return "not_active";
        Lease lease = session.lease;
        if (lease == null) return "no_lease";
        // The lease must be active and belong to this session, which means its holderId must equal
        // the session's sessionId.
        if (!lease.active || !lease.holderId.equals(session.sessionId)) return "bad_lease";
        // Expiry is exclusive: when now equals expiresAt, the lease already counts as expired.
        if (now >= lease.expiresAt) return "lease_expired";
        if (!lease.deviceId.equals(callerDeviceId)) return "wrong_device";
        if (!lease.scope.equals(callerScope)) return "stale_scope";
        // Leases older than the session's minimum revision are refused: revision 3 with
        // minLeaseRevision 4 gives stale_lease, while revision 4 passes.
        if (lease.revision < session.minLeaseRevision) return "stale_lease";
        if (!lease.allowedServers.contains(targetServerId)
                || !session.allowedServers.contains(targetServerId)) return "server_not_allowed";
        return null;
    }
}
