/*
 * Maps a region key to its known game package and picks which entry to use for a region from three
 * parallel arrays, where index i gives one entry's package, region and game flag.
 * selectMatchingEntry relies on packageForRegion for its fallback package and returns an empty
 * string whenever nothing qualifies.
 */
package com.sky.switcher;

public final class RegionPackages {
    public static final String CN_PACKAGE_NAME = "com.netease.sky";
    public static final String INTERNATIONAL_PACKAGE_NAME = "com.tgc.sky.android";

    private RegionPackages() {
    }

    /**
     * Only the exact keys "cn" and "international" match; any other value, null included, yields
     * an empty string.
     */
    public static String packageForRegion(String region) {
        if ("cn".equals(region)) {
            return CN_PACKAGE_NAME;
        }
        if ("international".equals(region)) {
            return INTERNATIONAL_PACKAGE_NAME;
        }
        return "";
    }

    public static String selectMatchingEntry(
            String region,
            String pairedPackage,
            String[] packages,
            String[] regions,
            boolean[] isGame
    ) {
        // Index i must describe one entry across all three arrays, so unequal lengths are rejected
        // outright.
        if (packages == null || regions == null || isGame == null
                || packages.length != regions.length || packages.length != isGame.length) {
            return "";
        }

        if (pairedPackage == null) {
            pairedPackage = "";
        }
        String regionPackage = packageForRegion(region);
        String lastSameRegionPackage = "";
        boolean hasPairedPackage = false;
        boolean hasRegionPackage = false;
        int sameRegionCount = 0;
        for (int i = 0; i < packages.length; i++) {
            // A null region skips every entry, so the count stays zero and the result is empty.
            if (region == null || !region.equals(regions[i]) || packages[i] == null) {
                continue;
            }
            sameRegionCount++;
            if (isGame[i]) {
                if (!pairedPackage.isEmpty() && pairedPackage.equals(packages[i])) {
                    hasPairedPackage = true;
                }
                if (!regionPackage.isEmpty() && regionPackage.equals(packages[i])) {
                    hasRegionPackage = true;
                }
            }
            lastSameRegionPackage = packages[i];
        }

        // A paired package wins only if it is listed as a game in the region; a nonempty paired
        // package that is not found blocks the region-package fallback.
        if (hasPairedPackage) {
            return pairedPackage;
        }
        if (!pairedPackage.isEmpty()) {
            return "";
        }
        if (hasRegionPackage) {
            return regionPackage;
        }

        // A single entry for the region is only accepted when it is marked as a game
        if (sameRegionCount == 1) {
            // The first pass records entries whether or not they are games, so the single entry's
            // flag is checked again; for example, "cn" entry "a" with isGame false gives "".
            for (int i = 0; i < packages.length; i++) {
                if (lastSameRegionPackage.equals(packages[i])
                        && region.equals(regions[i])
                        && isGame[i]) {
                    return lastSameRegionPackage;
                }
            }
        }
        return "";
    }
}
