package com.sky.switcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BorrowedTest {
    static final String SCOPE = "scope-1", DEVICE = "device-1";

    /** Plays the lending service: signs leases with its EC key and seals items to the device key. */
    static final class Lender {
        final KeyPair key;
        final PublicKey device;

        Lender(TestHost host) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            key = generator.generateKeyPair();
            String publicKey = host.request("spaceDeviceKey", null).getJSONObject("value").getString("publicKey");
            device = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        }

        JSONObject lease(String itemId, String allowed, String leaseDevice, long notAfter) throws Exception {
            return lease(itemId, allowed, leaseDevice, notAfter, 1);
        }

        JSONObject lease(String itemId, String allowed, String leaseDevice, long notAfter, int count) throws Exception {
            long now = System.currentTimeMillis();
            JSONObject lease = new JSONObject();
            lease.put("leaseId", "lease-" + itemId);
            lease.put("issuedAt", now);
            lease.put("deviceId", leaseDevice);
            lease.put("packageName", "example.launcher.host");
            lease.put("keyId", "k1");
            lease.put("regions", JSONArray.parseArray("[\"cn\",\"global\"]"));
            lease.put("notBefore", now - 60_000);
            lease.put("notAfter", notAfter);
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key.getPrivate());
            signer.update(LeaseCrypto.buildLeaseMessage(lease.getString("leaseId"), now, leaseDevice, "example.launcher.host", "k1",
                    List.of("cn", "global"), now - 60_000, notAfter).getBytes(StandardCharsets.UTF_8));
            byte[] contentKey = new byte[32], nonce = new byte[12];
            new SecureRandom().nextBytes(contentKey);
            new SecureRandom().nextBytes(nonce);
            Cipher seal = Cipher.getInstance("RSA/ECB/OAEPPadding");
            seal.init(Cipher.ENCRYPT_MODE, device, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            JSONArray items = new JSONArray();
            for (int i = 0; i < count; i++) {
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"), new GCMParameterSpec(128, nonce));
                byte[] sealed = gcm.doFinal(("{\"url\":\"sky.thatg.co/?s=lent\",\"name\":\"Lent cape\",\"server\":\"cn\",\"allowedServers\":"
                        + allowed + "}").getBytes(StandardCharsets.UTF_8));
                JSONObject item = new JSONObject();
                item.put("lendItemId", i == 0 ? itemId : itemId + "-" + i);
                item.put("revision", 1);
                item.put("nonce", Base64.getEncoder().encodeToString(nonce));
                item.put("ciphertext", Base64.getEncoder().encodeToString(Arrays.copyOf(sealed, sealed.length - 16)));
                item.put("tag", Base64.getEncoder().encodeToString(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
                items.add(item);
            }
            JSONObject input = new JSONObject();
            input.put("scopeGen", SCOPE);
            input.put("deviceId", DEVICE);
            input.put("lease", lease);
            input.put("leaseKey", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
            input.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
            input.put("sealedKey", Base64.getEncoder().encodeToString(seal.doFinal(contentKey)));
            input.put("items", items);
            return input;
        }

        JSONObject lease(String itemId, String allowed) throws Exception {
            return lease(itemId, allowed, DEVICE, System.currentTimeMillis() + 3_600_000);
        }
    }

    private static int listed(TestHost host) throws Exception {
        return host.request("spaceBorrowedList", "{\"scopeGen\":\"" + SCOPE + "\",\"deviceId\":\"" + DEVICE + "\"}").getJSONArray("value").size();
    }

    private static JSONObject send(TestHost host, String itemId, String extra) throws Exception {
        return host.request("spaceSendBorrowed", "{\"scopeGen\":\"" + SCOPE + "\",\"lendItemId\":\"" + itemId + "\"" + extra + "}")
                .getJSONObject("value");
    }

    @Test
    public void aLeaseInstallsItsItemAndARefusedLeaseEmptiesTheScope() throws Exception {
        TestHost host = new TestHost();
        assertTrue(host.request("spaceDeviceKey", null).getJSONObject("value").getBooleanValue("created"));
        Lender lender = new Lender(host);
        assertFalse(host.request("spaceDeviceKey", null).getJSONObject("value").getBooleanValue("created"));
        assertTrue(host.request("spaceInstallLease", lender.lease("i1", "[\"cn\"]").toJSONString()).getBooleanValue("ok"));
        JSONObject item = host.request("spaceBorrowedList", "{\"scopeGen\":\"" + SCOPE + "\",\"deviceId\":\"" + DEVICE + "\"}")
                .getJSONArray("value").getJSONObject(0);
        assertEquals("i1", item.getString("lendItemId"));
        assertEquals("借来 · 国服", item.getString("title"));
        assertFalse(item.containsKey("url"));

        JSONObject tampered = lender.lease("i1", "[\"cn\"]");
        tampered.put("signature", lender.lease("i2", "[\"cn\"]").getString("signature"));
        JSONObject badSeal = lender.lease("i1", "[\"cn\"]");
        badSeal.put("sealedKey", Base64.getEncoder().encodeToString(new byte[256]));
        JSONObject[] refused = {tampered, lender.lease("i1", "[\"cn\"]", "device-2", System.currentTimeMillis() + 60_000),
                new Lender(host).lease("i1", "[\"cn\"]"), lender.lease("i1", "[\"cn\"]", DEVICE, System.currentTimeMillis() - 1), badSeal};
        String[] codes = {"lease_invalid", "wrong_device", "lease_key_changed", "lease_expired", "sealed_invalid"};
        for (int i = 0; i < refused.length; i++) {
            assertTrue(host.request("spaceInstallLease", lender.lease("i1", "[\"cn\"]").toJSONString()).getBooleanValue("ok"));
            assertEquals(codes[i], host.request("spaceInstallLease", refused[i].toJSONString()).getString("code"));
            assertEquals(0, listed(host));
        }
        host.request("spaceInstallLease", lender.lease("i1", "[\"cn\"]").toJSONString());
        assertEquals(true, host.request("spaceRemoveBorrowed", "{\"scopeGen\":\"" + SCOPE + "\",\"deviceId\":\"" + DEVICE
                + "\",\"lendItemId\":\"i1\"}").getBooleanValue("value"));
        assertEquals(0, listed(host));
        host.request("spaceInstallLease", lender.lease("i1", "[\"cn\"]", DEVICE, System.currentTimeMillis() + 60_000, 2).toJSONString());
        assertEquals(2, listed(host));
        host.request("spaceClearBorrowed", "{\"scopeGen\":\"" + SCOPE + "\",\"deviceId\":\"" + DEVICE + "\"}");
        assertEquals(0, listed(host));
        assertEquals("borrowed_limit", host.request("spaceInstallLease",
                lender.lease("i1", "[\"cn\"]", DEVICE, System.currentTimeMillis() + 60_000, LeaseStore.MAX_ITEMS + 1).toJSONString()).getString("code"));
        assertEquals("scope_invalid", host.request("spaceBorrowedList", "{\"scopeGen\":\"bad scope\",\"deviceId\":\"d\"}").getString("code"));
    }

    @Test
    public void anActiveItemIsSentAndLeavesOnePendingUseThatAckClears() throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        host.request("spaceInstallLease", new Lender(host).lease("i1", "[\"cn\"]").toJSONString());
        JSONObject sent = send(host, "i1", "");
        assertTrue(sent.toJSONString(), sent.getBooleanValue("submitted"));
        assertEquals("submitted", sent.getString("code"));
        JSONArray pending = host.request("spaceUsagePending", "{\"scopeGen\":\"" + SCOPE + "\"}").getJSONArray("value");
        assertEquals(1, pending.size());
        assertEquals("i1", pending.getJSONObject(0).getString("lendItemId"));
        assertEquals(1, host.request("spaceUsageAck", "{\"eventIds\":[\"" + pending.getJSONObject(0).getString("eventId") + "\"]}")
                .getIntValue("value"));
        assertEquals(0, host.request("spaceUsagePending", "{\"scopeGen\":\"" + SCOPE + "\"}").getJSONArray("value").size());
        TestHost.HostActivity.refuse = intent -> intent.getData() != null;
        assertEquals(SwitchDispatcher.NOTICE_RESEND, send(host, "i1", "").getString("message"));
    }

    @Test
    public void pausedWrongServerAndUntrustedSendsAreRefusedAndRecorded() throws Exception {
        TestHost host = new TestHost();
        host.selectGame();
        Lender lender = new Lender(host);
        host.request("spaceInstallLease", lender.lease("i1", "[\"cn\"]").toJSONString());
        host.request("spaceInstallLease", lender.lease("i2", "[\"global\"]").toJSONString());
        assertEquals("[{\"lendItemId\":\"i1\",\"status\":\"paused\"},{\"lendItemId\":\"i2\",\"status\":\"active\"}]",
                host.request("spaceUpdateBorrowedState", "{\"scopeGen\":\"" + SCOPE + "\",\"deviceId\":\"" + DEVICE
                        + "\",\"items\":[{\"lendItemId\":\"i1\",\"status\":\"paused\"}]}").getJSONArray("value").toJSONString());
        assertEquals("出借人已暂停", send(host, "i1", "").getString("message"));
        assertEquals("这枚只能在国际服使用", send(host, "i2", "").getString("message"));
        TestHost.installGame("com.netease.sky.huawei", "com.tgc.sky.GameActivity");
        host.request("spaceUpdateBorrowedState", "{\"scopeGen\":\"" + SCOPE + "\",\"deviceId\":\"" + DEVICE
                + "\",\"items\":[{\"lendItemId\":\"i1\",\"status\":\"active\"}]}");
        JSONObject untrusted = send(host, "i1", ",\"targetId\":\"com.netease.sky.huawei\"");
        assertEquals("untrusted_target", untrusted.getString("code"));
        assertEquals("游戏客户端未确认", untrusted.getString("message"));
        assertEquals("state_invalid", host.request("spaceUpdateBorrowedState", "{\"scopeGen\":\"" + SCOPE + "\",\"deviceId\":\"" + DEVICE
                + "\",\"items\":[{\"lendItemId\":\"i1\",\"status\":\"lost\"}]}").getString("code"));
        try (Cursor refusals = UsageLedgerDatabase.getInstance(host.activity).getReadableDatabase()
                .rawQuery("SELECT reason FROM refusals ORDER BY id", null)) {
            assertEquals(3, refusals.getCount());
        }
        assertEquals(0, host.request("spaceUsagePending", "{\"scopeGen\":\"" + SCOPE + "\"}").getJSONArray("value").size());
    }

    @Test
    public void theOverlayListsBorrowedItemsAfterTheLibraryAndSendsThem() throws Exception {
        TestHost host = OverlayTest.mounted(TestHost.badge("b1", "Cape", "aaa", "cn", 300));
        host.request("spaceInstallLease", new Lender(host).lease("i1", "[\"cn\"]").toJSONString());
        OverlayPreviewService.instance.handle.performClick();
        List<android.view.View> cells = OverlayTest.cells();
        assertEquals("b1", cells.get(0).getTag());
        assertEquals("lend:" + SCOPE + "/i1", cells.get(1).getTag());
        OverlayTest.gameStarts();
        cells.get(1).performClick();
        OverlayTest.pump(1500);
        assertEquals(List.of("https://sky.thatg.co/?s=lent"), OverlayTest.gameStarts());
    }

    @Test
    public void purgeEmptiesTheBorrowedStore() throws Exception {
        TestHost host = new TestHost();
        host.request("spaceInstallLease", new Lender(host).lease("i1", "[\"cn\"]").toJSONString());
        assertTrue(host.request("purge", null).getBooleanValue("ok"));
        assertEquals(0, listed(host));
        assertTrue(host.request("spaceDeviceKey", null).getJSONObject("value").getBooleanValue("created"));
    }
}
