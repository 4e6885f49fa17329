/*
 * Maps a device's manufacturer and brand strings to a vendor family and then to a fixed, ordered
 * list of system activities described by package, class and an optional action, data URI and extra
 * name. detectVendor picks the family by case-insensitive substring match, targetsForVendor holds
 * the lists, and targetsForDevice and describeTargets chain the two, the second flattening the
 * list into text. Unrecognised devices map to generic, which has no targets.
 */
package com.sky.switcher;

import java.util.Locale;

public final class VendorAutoStart {
    /**
     * Describes one activity; action, dataUri and extraName are null where an entry does not use
     * them.
     */
    public static final class VendorTarget {
        public final String packageName;
        public final String activityName;
        public final String action;
        public final String dataUri;
        public final String extraName;

        public VendorTarget(String packageName, String activityName, String action, String dataUri, String extraName) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.action = action;
            this.dataUri = dataUri;
            this.extraName = extraName;
        }
    }

    /**
     * Shared by the oppo and oneplus lists; oppo lookups receive this same array instance on each
     * call.
     */
    private static final VendorTarget[] OPPO_TARGETS = {
            target("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity", null, null, null),
            target("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity", null, null, null),
            target("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity", null, null, null),
            target("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity", null, null, null),
    };

    /**
     * One empty array returned for every vendor without a list.
     */
    private static final VendorTarget[] NO_TARGETS = new VendorTarget[0];

    private VendorAutoStart() { }

    /**
     * Checks run top to bottom and the first hit wins: manufacturer HUAWEI with brand HONOR
     * returns honor because honor is tested before huawei. Matching is by substring on either
     * value, so realme maps to oppo and iqoo to vivo, and null inputs count as empty strings.
     */
    public static String detectVendor(String manufacturer, String brand) {
        String maker = normalize(manufacturer);
        String brandName = normalize(brand);

        if (any(maker, brandName, "xiaomi") || any(maker, brandName, "redmi") || any(maker, brandName, "blackshark")) return "xiaomi";
        if (any(maker, brandName, "honor") || any(maker, brandName, "hihonor")) return "honor";
        if (any(maker, brandName, "huawei")) return "huawei";
        if (any(maker, brandName, "oppo") || any(maker, brandName, "realme")) return "oppo";
        if (any(maker, brandName, "oneplus")) return "oneplus";
        if (any(maker, brandName, "vivo") || any(maker, brandName, "iqoo")) return "vivo";
        if (any(maker, brandName, "meizu")) return "meizu";
        if (any(maker, brandName, "samsung")) return "samsung";
        if (any(maker, brandName, "asus")) return "asus";
        if (any(maker, brandName, "lenovo") || any(maker, brandName, "motorola")) return "lenovo";
        if (any(maker, brandName, "letv") || any(maker, brandName, "leeco")) return "letv";
        return "generic";
    }

    /**
     * Output is the vendor name followed by one line per target, five fields joined by '|' with
     * null fields written empty, so lenovo adds
     * com.lenovo.security|com.lenovo.security.purebackground.PureBackgroundActivity|||. A generic
     * device yields just generic.
     */
    public static String describeTargets(String manufacturer, String brand) {
        String vendor = detectVendor(manufacturer, brand);
        StringBuilder sb = new StringBuilder(vendor);
        for (VendorTarget t : targetsForVendor(vendor)) {
            sb.append('\n').append(t.packageName).append('|').append(t.activityName).append('|')
              .append(t.action != null ? t.action : "").append('|')
              .append(t.dataUri != null ? t.dataUri : "").append('|')
              .append(t.extraName != null ? t.extraName : "");
        }
        return sb.toString();
    }

    public static VendorTarget[] targetsForDevice(String manufacturer, String brand) {
        return targetsForVendor(detectVendor(manufacturer, brand));
    }

    /**
     * Lists other than oppo and the default are built fresh on each call, so changing one returned
     * array does not affect later results.
     */
    private static VendorTarget[] targetsForVendor(String vendor) {
        switch (vendor) {
            case "xiaomi":
                // The first two xiaomi entries carry an action and the extra name extra_pkgname;
                // the third names only the component.
                return new VendorTarget[] {
                        target("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity", "miui.intent.action.APP_PERM_EDITOR", null, "extra_pkgname"),
                        target("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity", "miui.intent.action.APP_PERM_EDITOR", null, "extra_pkgname"),
                        target("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", null, null, null),
                };
            case "huawei":
                return new VendorTarget[] {
                        target("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", null, null, null),
                        target("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", null, null, null),
                        target("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity", null, null, null),
                };
            case "honor":
                return new VendorTarget[] {
                        target("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity", null, null, null),
                        target("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity", null, null, null),
                        target("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity", null, null, null),
                };
            case "vivo":
                return new VendorTarget[] {
                        target("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity", null, null, null),
                        target("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager", null, null, null),
                        target("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity", null, null, null),
                        target("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity", null, null, null),
                };
            case "oppo":
                return OPPO_TARGETS;
            // oneplus gets its own entry first, then the four oppo entries copied in order, five
            // in all.
            case "oneplus":
                VendorTarget[] targets = new VendorTarget[OPPO_TARGETS.length + 1];
                targets[0] = target("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity", null, null, null);
                System.arraycopy(OPPO_TARGETS, 0, targets, 1, OPPO_TARGETS.length);
                return targets;
            case "meizu":
                // Meizu's first entry pairs an action with the extra name packageName.
                return new VendorTarget[] {
                        target("com.meizu.safe", "com.meizu.safe.security.AppSecActivity", "com.meizu.safe.security.SHOW_APPSEC", null, "packageName"),
                        target("com.meizu.safe", "com.meizu.safe.permission.PermissionMainActivity", null, null, null),
                };
            case "samsung":
                return new VendorTarget[] {
                        target("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity", null, null, null),
                        target("com.samsung.android.sm", "com.samsung.android.sm.ui.ram.AutoRunActivity", null, null, null),
                };
            case "asus":
                // The first asus entry gives a data URI and no action.
                return new VendorTarget[] {
                        target("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity", null, "mobilemanager://function/entry/AutoStart", null),
                        target("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity", null, null, null),
                };
            case "lenovo":
                return new VendorTarget[] {
                        target("com.lenovo.security", "com.lenovo.security.purebackground.PureBackgroundActivity", null, null, null),
                };
            case "letv":
                return new VendorTarget[] {
                        target("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity", null, null, null),
                };
            // Covers generic and any other string.
            default:
                return NO_TARGETS;
        }
    }

    private static VendorTarget target(String pkg, String activity, String action, String dataUri, String extraName) {
        return new VendorTarget(pkg, activity, action, dataUri, extraName);
    }

    private static String normalize(String v) {
        return v == null ? "" : v.toLowerCase(Locale.ROOT);
    }

    /**
     * Substring test on both values, which callers pass already lowercased by normalize.
     */
    private static boolean any(String manufacturer, String brand, String needle) {
        return manufacturer.contains(needle) || brand.contains(needle);
    }
}
