package com.sky.switcher;

import java.util.Collection;

/**
 * Pure classification and formatting for borrowed target labels. Borrowed
 * identity uses explicit non-empty identifiers (`lend:<own-token>`).
 */
final class LendLabels {
    static final String LEND_PREFIX = "lend:";
    static final String LABEL = "借来";

    static final String LEND_NOTICE = "借来的徽章只能点选使用";

    private LendLabels() {
    }

    /** True for a borrowed target id (`lend:<own-token>`). */
    static boolean isLent(String targetId) {
        // "lend:" with nothing after it is not treated as borrowed.
        return stripLendPrefix(targetId) != null;
    }

    /** Strip the borrowed prefix into its own lease token, or null. */
    static String stripLendPrefix(String targetId) {
        if (targetId == null || !targetId.startsWith(LEND_PREFIX)
                || targetId.length() <= LEND_PREFIX.length()) {
            return null;
        }
        return targetId.substring(LEND_PREFIX.length());
    }

    /** Canonical borrowed target id for one item's lease token. */
    static String encodeLend(String ownToken) {
        return LEND_PREFIX + ownToken;
    }

    /** User-facing server-region label for borrowed badge titles. */
    static String serverLabel(String server) {
        // Values other than "global" and "test", including null, show the domestic label.
        return "global".equals(server)
                ? "国际服"
                : "test".equals(server) ? "测试服" : "国服";
    }

    /** Maps a server to its region: international to global, anything else to cn. */
    static String serverRegion(String server) {
        // Only "international" maps to "global"; null and every other value map to "cn".
        return "international".equals(server)
                ? "global"
                : "cn";
    }

    /**
     * Title for a borrowed card: the exact server whenever it is known,
     * otherwise the known regions in order, leaving out the test region.
     */
    static String borrowedLabel(
            String exactServer,
            Collection<String> serverRegions) {
        if (exactServer != null && !exactServer.isEmpty()) {
            return LABEL + " · " + exactServer;
        }
        StringBuilder out = new StringBuilder(LABEL);
        // Regions follow the fixed LeaseCrypto.REGIONS, not the collection's order, and test is never
        // listed.
        for (String region : LeaseCrypto.REGIONS) {
            if (serverRegions.contains(region)
                    && !"test".equals(region)) {
                out.append(" · ").append(serverLabel(region));
            }
        }
        return out.toString();
    }

    /** User-facing message for a borrowed-use rejection. */
    static String lendErrorMessage(
            String errorCode,
            Collection<String> servers,
            String platform) {
        // A null code gives an empty message.
        if (errorCode == null) {
            return "";
        }
        switch (errorCode) {
            case "server_not_allowed": {
                boolean cn = servers.contains(
                        "cn");
                boolean global = servers.contains(
                        "global");
                // Names a region only when exactly one of cn and global is allowed.
                if (cn && !global) {
                    return "这枚只能在国服使用";
                }
                if (global && !cn) {
                    return "这枚只能在国际服使用";
                }
                return "这枚不能在这个区服使用";
            }
            case "bad_lease":
            case "no_lease":
            case "stale_lease":
            case "lease_expired":
                return "需要联网更新";
            case "paused":
                return "出借人已暂停";
            case "not_active":
                return "这项借出已结束";
            case "wrong_device":
            case "stale_scope":
                return "需要重新登录";
            case "untrusted_target":
                // Shows the platform text when given, otherwise a generic notice.
                return platform == null || platform.isEmpty()
                        ? "游戏客户端未确认" : platform;
            default:
                return "暂时无法使用";
        }
    }

}
