/*
 * Checks an APK file against an expected byte size and SHA-256 hash, and reports the outcome as a
 * string code instead of an exception. verifyApk rejects a missing file first, then compares the
 * length, and only reads the whole file through sha256Hex when a hash is supplied.
 */
package com.sky.switcher;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

/// APK 完整性校验（SHA-256 + size）
public final class ApkIntegrity {

    private ApkIntegrity() {}

    /// 计算文件的 SHA-256 十六进制（小写）
    public static String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[65536];
        int n;
        try (FileInputStream in = new FileInputStream(file)) {
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0..255, so %02x always yields two
            // lowercase digits (byte -1 becomes "ff"), giving 64 characters for the 32-byte
            // digest.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /// 校验 APK：给出了 size/sha256 时必须严格匹配
    /// 返回空串表示通过；非空为错误码（apk_mismatch / apk_missing）
    public static String verifyApk(File file, long expectedSize, String expectedSha256) throws Exception {
        if (file == null || !file.isFile()) {
            return "apk_missing";
        }
        // A non-positive expectedSize turns the size check off, just as a null or empty hash turns
        // the hash check off; with both off, any existing regular file passes.
        if (expectedSize > 0L && file.length() != expectedSize) {
            return "apk_mismatch";
        }
        if (expectedSha256 != null && !expectedSha256.isEmpty()) {
            String actual = sha256Hex(file);
            if (!expectedSha256.equalsIgnoreCase(actual)) {
                return "apk_mismatch";
            }
        }
        return "";
    }
}
