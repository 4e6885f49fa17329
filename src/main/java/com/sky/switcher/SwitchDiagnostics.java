/*
 * Reads a stored switch flag from private preferences, treating it as on unless it was saved as
 * off.
 */
package com.sky.switcher;

import android.content.Context;

final class SwitchDiagnostics {
    private static final String PREFS_NAME = "switch-diag";
    private static final String KEY_ENABLED = "enabled";

    private SwitchDiagnostics() {
    }

    /**
     * A null context gives false, while a failure reading preferences gives true.
     */
    static boolean isSwitchEnabled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_ENABLED, true);
        } catch (RuntimeException failure) {
            return true;
        }
    }
}
