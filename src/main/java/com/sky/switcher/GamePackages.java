package com.sky.switcher;

final class GamePackages {
    static final String[] GAME_PACKAGES = {
        "com.netease.sky",
        "com.netease.sky.bilibili",
        "com.netease.sky.m4399",
        "com.netease.sky.bytedance.gamecenter",
        "com.netease.sky.aligames",
        "com.tencent.tmgp.eyou.eygy",
        "com.netease.sky.mi",
        "com.netease.sky.vivo",
        "com.netease.sky.nearme.gamecenter",
        "com.netease.sky.huawei",
        "com.netease.sky.honor",
        "com.netease.sky.meta",
        "com.netease.sky.kuaishou",
        "com.tgc.sky.android",
        "com.tgc.sky.android.huawei",
        "com.tgc.sky.android.test.gold"
    };

    /**
     * An exact, case-sensitive match against the list; null or empty is never a game.
     */
    static boolean isGamePackage(String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        for (int index = 0; index < GAME_PACKAGES.length; index++) {
            if (GAME_PACKAGES[index].equals(packageName)) return true;
        }
        return false;
    }

    static boolean isSupportedBuild(
        String packageName,
        int versionCode,
        boolean installed,
        boolean enabled,
        boolean signerPinned,
        boolean serverBlocked,
        boolean serverAllowed
    ) {
        // Install, enable and pinned-signer checks come first, so the server cannot allow a build
        // that fails them.
        if (packageName == null || packageName.isEmpty()
            || !installed
            || !enabled
            || !signerPinned) return false;
        // A server block beats a server allow.
        if (serverBlocked) return false;
        if (serverAllowed) return true;
        // Only bits 16 to 27 of the version code are compared; the top four bits and the low
        // sixteen are ignored.
        return (versionCode & 0x0FFF0000) >= 0x00580000;
    }
}
