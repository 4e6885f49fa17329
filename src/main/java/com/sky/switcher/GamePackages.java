package com.sky.switcher;

import android.content.IntentFilter;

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

    /**
     * Whether an activity that answered the discovery intent may receive badges, from its intent
     * filter match, its exported and enabled flags, its application's enabled flag, whether a
     * permission guards it, and whether its package is a known game package.
     */
    static boolean isSupportedBuild(
        String packageName,
        int match,
        boolean exported,
        boolean enabled,
        boolean applicationEnabled,
        boolean permissionRequired,
        boolean knownPackage
    ) {
        // Export and enable checks come first, so a known package cannot pass without them.
        if (packageName == null || packageName.isEmpty()
            || !exported
            || !enabled
            || !applicationEnabled) return false;
        // A permission-guarded activity is refused even for a known package.
        if (permissionRequired) return false;
        if (knownPackage) return true;
        // Other packages need their filter to match the link at least by its scheme-specific part;
        // only the category part of the match is compared.
        return (match & IntentFilter.MATCH_CATEGORY_MASK) >= IntentFilter.MATCH_CATEGORY_SCHEME_SPECIFIC_PART;
    }
}
