package com.sky.switcher;

import android.content.Context;

import java.io.File;

/**
 * Removes the local data no other store's purge removes: the badge art, the imported wallpaper,
 * the tap trace and the dispatch and diagnostics preferences.
 */
final class LocalDataCleaner {
    private LocalDataCleaner() {}

    static void clear(Context context) {
        File art = new File(context.getFilesDir(), "badge-art");
        File[] files = art.listFiles();
        if (files != null) for (File file : files) file.delete();
        art.delete();
        new File(context.getFilesDir(), "wallpaper-incoming.jpg").delete();
        TapDiagnostics.clearTrace(context);
        context.getSharedPreferences("switch-dispatch", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("switch-diag", Context.MODE_PRIVATE).edit().clear().commit();
        if (art.exists()) throw new IllegalStateException("purge_unconfirmed");
    }
}
