package com.sky.switcher;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;

/**
 * This device's RSA key pair, made once and kept in app-private storage: the lending service
 * seals each lease's content key to its public key.
 */
final class DeviceKeyStore {
    private DeviceKeyStore() {}

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "space-device-key.json"));
    }

    /** Creates the key pair unless it exists; answers whether it did. */
    static synchronized boolean ensureDeviceKey(Context context) throws Exception {
        if (file(context).getBaseFile().exists()) return false;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        JSONObject stored = new JSONObject();
        stored.put("public", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        stored.put("private", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        try {
            LibraryStore.writeAtomic(file(context), stored.toString());
        } catch (Exception error) {
            throw new IllegalStateException("secure_storage_unavailable");
        }
        return true;
    }

    private static JSONObject load(Context context) throws Exception {
        AtomicFile file = file(context);
        if (!file.getBaseFile().exists()) throw new IllegalStateException("device_key_unavailable");
        return new JSONObject(LibraryStore.readUtf8(file.openRead()));
    }

    /** The X.509 (SubjectPublicKeyInfo) public key, Base64. */
    static String getPublicKeyBase64(Context context) throws Exception {
        return load(context).getString("public");
    }

    /** Raw RSA decryption of a sealed key; the caller strips the padding. Returns the modulus-sized block. */
    static byte[] openSealed(Context context, byte[] sealed) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(load(context).getString("private"))));
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(sealed);
    }

    static int keyLength(Context context) throws Exception {
        java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(getPublicKeyBase64(context))));
        return (key.getModulus().bitLength() + 7) / 8;
    }

    static void delete(Context context) {
        file(context).delete();
    }
}
