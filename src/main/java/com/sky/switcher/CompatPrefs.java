/*
 * Stores one boolean compatibility switch in a private SharedPreferences file and probes whether
 * the device has an NFC adapter. Every method returns a fixed answer instead of throwing, so
 * callers never see a storage or NFC exception.
 */
package com.sky.switcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;

/**
 * compat-star 兼容开关的读写，以及 NFC 是否缺失的检测。
 */
final class CompatPrefs {

    private static final String PREFS_NAME = "switch-dispatch";
    private static final String KEY_COMPAT_STAR = "compat-star";

    private CompatPrefs() {}

    /** 读取兼容开关；未设置或读取失败时为 false。 */
    static boolean readCompatFlag(Context context) {
        if (context == null) return false;
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key and a stored false both give false.
            return sp.contains(KEY_COMPAT_STAR) && sp.getBoolean(KEY_COMPAT_STAR, false);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 写入兼容开关；写入失败时返回当前已存的值。 */
    static boolean writeCompatFlag(Context context, boolean value) {
        if (context == null) return false;
        try {
            // commit() writes synchronously and reports success, so the return value matches what
            // is stored: the requested value when the write succeeded, otherwise whatever reads
            // back.
            boolean ok = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_COMPAT_STAR, value).commit();
            return ok ? value : readCompatFlag(context);
        } catch (RuntimeException e) {
            return readCompatFlag(context);
        }
    }

    /**
     * 本机是否没有 NFC 适配器（getDefaultAdapter 返回 null）；检测出错时返回 false。
     */
    static boolean isNfcAbsent(Context context) {
        try {
            return NfcAdapter.getDefaultAdapter(context) == null;
        } catch (Throwable t) {
            // Any error counts as NFC present, so a failing check never reports the adapter as
            // missing.
            return false;
        }
    }

}
