/*
 * Static helpers for checking a lease: buildLeaseMessage forms the exact text a signature covers,
 * and parsePublicKey with verifySignature checks an ECDSA signature over it. unseal strips OAEP
 * encoding with SHA-256 and an empty label from a block of keyLength bytes, and aesGcmDecrypt
 * opens AES-256-GCM data whose tag is passed separately.
 */
package com.sky.switcher;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LeaseCrypto {
    static final String[] REGIONS = {"cn", "global", "test"};
    private LeaseCrypto() {}

    /**
     * Regions are written in REGIONS order, once each, and names outside REGIONS are dropped, so
     * {test, cn, eu} becomes cn,test. The nine fields are joined with newlines and no trailing
     * newline.
     */
    static String buildLeaseMessage(String leaseId, long issuedAt, String deviceId, String packageName,
                                    String keyId, Collection<String> regions, long notBeforeMs, long notAfterMs) {
        StringBuilder normalizedRegions = new StringBuilder();
        for (String region : REGIONS) {
            if (regions.contains(region)) {
                if (normalizedRegions.length() > 0) normalizedRegions.append(',');
                normalizedRegions.append(region);
            }
        }
        return "sample-lease-v1\n" + leaseId + "\n" + issuedAt + "\n" + deviceId + "\n" + packageName
                + "\n" + keyId + "\n" + normalizedRegions + "\n" + notBeforeMs + "\n" + notAfterMs;
    }

    static byte[] unseal(byte[] sealed, int keyLength) throws Exception {
        int hLen = 32;
        // keyLength must be at least 66 bytes, two hash lengths plus two, and a shorter sealed
        // array is right-aligned behind zero bytes: 255 bytes into 256 start at index 1.
        if (sealed == null || sealed.length > keyLength || keyLength < 2 * hLen + 2) throw new IllegalArgumentException("sealed_invalid");
        byte[] encoded = new byte[keyLength];
        System.arraycopy(sealed, 0, encoded, keyLength - sealed.length, sealed.length);
        byte[] maskedSeed = Arrays.copyOfRange(encoded, 1, 1 + hLen);
        byte[] maskedDb = Arrays.copyOfRange(encoded, 1 + hLen, keyLength);
        // MGF1 of the masked data block unmasks the 32-byte seed, and MGF1 of that seed unmasks
        // the block; for keyLength 256 the block is 223 bytes.
        byte[] seedMask = mgf1(maskedDb, hLen);
        for (int i = 0; i < hLen; i++) seedMask[i] ^= maskedSeed[i];
        byte[] db = mgf1(seedMask, keyLength - hLen - 1);
        for (int i = 0; i < db.length; i++) db[i] ^= maskedDb[i];

        byte[] labelHash = MessageDigest.getInstance("SHA-256").digest(new byte[0]);
        // Failures are OR-ed into bad rather than returned early: the first byte must be zero and
        // the block must start with the SHA-256 of an empty label.
        int bad = (encoded[0] & 0xff);
        for (int i = 0; i < hLen; i++) bad |= (db[i] ^ labelHash[i]) & 0xff;
        int sep = -1, continueZero = 1;
        // After the label hash only zero bytes may come before the first 0x01, which marks where
        // the message starts; bytes after that separator are not checked.
        for (int i = hLen; i < db.length; i++) {
            int value = db[i] & 0xff;
            int isSep = value == 1 ? 1 : 0, isZero = value == 0 ? 1 : 0;
            if (continueZero == 1 && isSep == 1) { continueZero = 0; sep = i; }
            if (continueZero == 1 && isZero == 0 && isSep == 0) bad |= 1;
        }
        if (sep < 0) bad |= 1;
        Arrays.fill(seedMask, (byte) 0);
        if (bad != 0) {
            Arrays.fill(db, (byte) 0);
            throw new IllegalArgumentException("sealed_invalid");
        }
        byte[] message = Arrays.copyOfRange(db, sep + 1, db.length);
        Arrays.fill(db, (byte) 0);
        Arrays.fill(encoded, (byte) 0);
        return message;
    }

    static PublicKey parsePublicKey(String spkiBase64) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(spkiBase64)));
        // Only EC keys over a 256-bit field pass; anything else throws lease_key_invalid.
        if (!(key instanceof ECPublicKey) || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("lease_key_invalid");
        }
        return key;
    }

    /**
     * SHA256withECDSA in Java expects a DER-encoded signature; any failure, including bad Base64
     * or a rejected key, returns false instead of throwing.
     */
    static boolean verifySignature(String publicKeyBase64, String message, String signatureBase64) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(parsePublicKey(publicKeyBase64));
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] mgf1(byte[] seed, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] output = new byte[length];
        int produced = 0;
        // Appends SHA-256 of the seed followed by a 4-byte big-endian counter from 0 until length
        // bytes exist, trimming the last block: length 223 takes seven blocks, the last giving 31
        // bytes.
        for (int counter = 0; produced < length; counter++) {
            digest.reset();
            digest.update(seed);
            digest.update(new byte[] {(byte) (counter >>> 24), (byte) (counter >>> 16),
                    (byte) (counter >>> 8), (byte) counter});
            byte[] block = digest.digest();
            int copy = Math.min(block.length, length - produced);
            System.arraycopy(block, 0, output, produced, copy);
            produced += copy;
        }
        return output;
    }

    static byte[] aesGcmDecrypt(byte[] key, byte[] nonce, byte[] ciphertext, byte[] tag) throws Exception {
        // Limits are a 32-byte key, 12-byte nonce, 16-byte tag and at most 4 MiB of ciphertext.
        // The tag is appended because the Java GCM cipher expects it at the end of the input, and
        // doFinal throws if authentication fails.
        if (key.length != 32 || nonce.length != 12 || tag.length != 16 || ciphertext.length > 4_194_304) {
            throw new IllegalArgumentException("sealed_invalid");
        }
        byte[] payload = new byte[ciphertext.length + tag.length];
        System.arraycopy(ciphertext, 0, payload, 0, ciphertext.length);
        System.arraycopy(tag, 0, payload, ciphertext.length, tag.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        return cipher.doFinal(payload);
    }
}
