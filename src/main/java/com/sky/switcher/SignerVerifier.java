/*
 * Checks a package's signing certificates against a SHA-256 fingerprint pinned under "signer-"
 * plus the package name in the "switch-settings" preferences, or against an expected fingerprint
 * passed in by the caller. getSigningCertificates reads the certificates, and fingerprintOf hashes
 * each one to lowercase hex. verifyPinnedSigner returns null when a pin already matches. Otherwise
 * it requires exactly one signer whose fingerprint equals the expected value, and returns that
 * fingerprint.
 */
package com.sky.switcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

final class SignerVerifier {
    private static String fingerprintOf(Signature signature) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
        StringBuilder builder = new StringBuilder();
        // Two lowercase hex digits per byte, giving 64 characters for a SHA-256 digest.
        for (byte value : digest) builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return builder.toString();
    }

    static boolean isSignerPinned(Context context, String packageName) {
        String pinned = context.getSharedPreferences("switch-settings", Context.MODE_PRIVATE)
            .getString("signer-" + packageName, "");
        // With no pin stored, the package manager is not queried.
        if (pinned.isEmpty()) return false;
        try {
            // Includes the rotation history, so a pin taken from an earlier certificate in the
            // lineage still matches.
            Signature[] signatures = getSigningCertificates(context, packageName, true);
            if (signatures != null) {
                for (Signature signature : signatures) {
                    if (pinned.equals(fingerprintOf(signature))) return true;
                }
            }
        } catch (Exception exception) { return false; }
        return false;
    }

    private static Signature[] getSigningCertificates(
        Context context,
        String packageName,
        boolean includeRollovers
    ) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) throw new IllegalStateException("target_identity_unavailable");
            // History is used only for a single signer; with multiple signers, the current signer
            // set is returned.
            return includeRollovers && !signingInfo.hasMultipleSigners()
                ? packageInfo.signingInfo.getSigningCertificateHistory()
                : packageInfo.signingInfo.getApkContentsSigners();
        }
        // Before API 28, falls back to the legacy signatures field.
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    static String getSignatureFingerprint(Context context, String packageName) throws Exception {
        Signature[] signatures = getSigningCertificates(context, packageName, false);
        // Zero or several signers cannot produce a single fingerprint, so both cases throw.
        if (signatures == null || signatures.length != 1) throw new IllegalStateException("target_identity_unavailable");
        return fingerprintOf(signatures[0]);
    }

    static String verifyPinnedSigner(Context context, String packageName, String expectedSigner) throws Exception {
        // Null means a pin already matches, so there is no new fingerprint to return.
        if (isSignerPinned(context, packageName)) return null;
        String fingerprint = getSignatureFingerprint(context, packageName);
        // The actual fingerprint is read first, so an unreadable package throws before a missing
        // expected value does.
        if (expectedSigner == null || expectedSigner.isEmpty()) {
            throw new IllegalStateException("target_identity_confirmation_required");
        }
        if (!fingerprint.equals(expectedSigner)) throw new IllegalStateException("target_identity_changed");
        return fingerprint;
    }
}
