package com.sky.switcher;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** PBKDF2 with HMAC-SHA256 over raw password and salt bytes (RFC 8018, section 5.2). */
final class Pbkdf2 {
    private Pbkdf2() {}

    /** keyLength is in bytes; bad arguments throw IllegalArgumentException. */
    static byte[] pbkdf2HmacSha256(byte[] password, byte[] salt, int iterations, int keyLength) throws Exception {
        if (password == null || salt == null || iterations < 1 || keyLength < 1) throw new IllegalArgumentException();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password, "HmacSHA256"));
        int hLen = mac.getMacLength();
        byte[] key = new byte[keyLength];
        byte[] block = new byte[hLen], u = new byte[hLen];
        for (int index = 1, offset = 0; offset < keyLength; index++, offset += hLen) {
            // U1 = PRF(P, S || INT(i)); each later U is PRF(P, previous U), all XOR-ed into T_i.
            mac.update(salt);
            mac.update(new byte[] {(byte) (index >>> 24), (byte) (index >>> 16), (byte) (index >>> 8), (byte) index});
            mac.doFinal(u, 0);
            System.arraycopy(u, 0, block, 0, hLen);
            for (int round = 1; round < iterations; round++) {
                mac.update(u);
                mac.doFinal(u, 0);
                for (int i = 0; i < hLen; i++) block[i] ^= u[i];
            }
            System.arraycopy(block, 0, key, offset, Math.min(hLen, keyLength - offset));
        }
        java.util.Arrays.fill(block, (byte) 0);
        java.util.Arrays.fill(u, (byte) 0);
        return key;
    }
}
