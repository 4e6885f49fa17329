package com.sky.switcher;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The borrowed items: each installed from a signed lease for one scope generation and device,
 * opened with this device's key, and checked again on every use. The lease key is pinned per
 * scope. Every code thrown is one of SkyAndroidSwitch's BORROWED_CODES.
 */
final class LeaseStore {
    static final int MAX_ITEMS = 200;
    private static final String ID = "[A-Za-z0-9_.:-]{1,64}";

    private LeaseStore() {}

    /** A refused lease or use: the code, and the servers the item may be used on. */
    static final class LeaseException extends Exception {
        final String reason;
        final Collection<String> blockedServers;

        LeaseException(String reason, Collection<String> blockedServers) {
            super(reason);
            this.reason = reason;
            this.blockedServers = blockedServers;
        }

        LeaseException(String reason) {
            this(reason, Collections.<String>emptyList());
        }
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "space-leases.json"));
    }

    private static JSONObject load(Context context) throws Exception {
        AtomicFile file = file(context);
        if (!file.getBaseFile().exists()) return new JSONObject().put("scopes", new JSONObject()).put("items", new JSONArray());
        return new JSONObject(LibraryStore.readUtf8(file.openRead()));
    }

    private static void save(Context context, JSONObject store) throws Exception {
        try {
            LibraryStore.writeAtomic(file(context), store.toString());
        } catch (Exception error) {
            throw new LeaseException("secure_storage_unavailable");
        }
    }

    private static void checkScope(String scope, String device) throws LeaseException {
        if (scope == null || !scope.matches(ID) || device == null || !device.matches(ID)) throw new LeaseException("scope_invalid");
    }

    static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    /**
     * Installs the items of one lease (see README for its fields). Any refusal resets the scope's
     * items and throws the refusal's code.
     */
    static synchronized JSONObject acceptLeaseOrReset(Context context, JSONObject input) throws Exception {
        String scope = input.optString("scopeGen"), device = input.optString("deviceId");
        checkScope(scope, device);
        try {
            return accept(context, input, scope, device);
        } catch (LeaseException refused) {
            resetScope(context, scope, device);
            throw refused;
        } catch (Exception malformed) {
            resetScope(context, scope, device);
            throw new LeaseException("lease_invalid");
        }
    }

    private static JSONObject accept(Context context, JSONObject input, String scope, String device) throws Exception {
        JSONObject lease = input.getJSONObject("lease");
        if (!device.equals(lease.getString("deviceId"))) throw new LeaseException("wrong_device");
        if (!context.getPackageName().equals(lease.getString("packageName"))) throw new LeaseException("origin_rejected");
        String leaseKey = input.getString("leaseKey");
        try {
            LeaseCrypto.parsePublicKey(leaseKey);
        } catch (Exception invalid) {
            throw new LeaseException("lease_key_invalid");
        }
        JSONObject store = load(context);
        JSONObject pinned = store.getJSONObject("scopes").optJSONObject(scope);
        if (pinned != null && !leaseKey.equals(pinned.optString("leaseKey"))) throw new LeaseException("lease_key_changed");
        List<String> regions = strings(lease.getJSONArray("regions"));
        String leaseId = lease.getString("leaseId");
        long notBefore = lease.getLong("notBefore"), notAfter = lease.getLong("notAfter");
        String message = LeaseCrypto.buildLeaseMessage(leaseId, lease.getLong("issuedAt"), device,
                lease.getString("packageName"), lease.getString("keyId"), regions, notBefore, notAfter);
        if (!LeaseCrypto.verifySignature(leaseKey, message, input.getString("signature"))) throw new LeaseException("lease_invalid");
        long now = System.currentTimeMillis();
        if (now < notBefore) throw new LeaseException("lease_invalid");
        if (now >= notAfter) throw new LeaseException("lease_expired");
        byte[] contentKey;
        try {
            contentKey = LeaseCrypto.unseal(DeviceKeyStore.openSealed(context,
                    Base64.getDecoder().decode(input.getString("sealedKey"))), DeviceKeyStore.keyLength(context));
        } catch (IllegalStateException noKey) {
            throw new LeaseException("device_key_unavailable");
        } catch (Exception sealed) {
            throw new LeaseException("sealed_invalid");
        }
        JSONArray sealedItems = input.getJSONArray("items");
        List<JSONObject> opened = new ArrayList<>();
        try {
            for (int i = 0; i < sealedItems.length(); i++) {
                JSONObject sealed = sealedItems.getJSONObject(i);
                Base64.Decoder b64 = Base64.getDecoder();
                JSONObject content = new JSONObject(new String(LeaseCrypto.aesGcmDecrypt(contentKey,
                        b64.decode(sealed.getString("nonce")), b64.decode(sealed.getString("ciphertext")),
                        b64.decode(sealed.getString("tag"))), StandardCharsets.UTF_8));
                String itemId = sealed.getString("lendItemId");
                if (!itemId.matches(ID)) throw new IllegalArgumentException();
                JSONObject item = new JSONObject().put("scopeGen", scope).put("deviceId", device)
                        .put("lendItemId", itemId).put("leaseId", leaseId).put("revision", sealed.optLong("revision"))
                        .put("url", LibraryStore.canonicalUrl(content.getString("url")))
                        .put("name", content.optString("name")).put("server", LibraryStore.sanitizeServer(content.optString("server")))
                        .put("allowedServers", content.getJSONArray("allowedServers")).put("notAfter", notAfter)
                        .put("status", "active").put("minLeaseRevision", 0)
                        .put("sessionAllowed", content.getJSONArray("allowedServers"));
                opened.add(item);
            }
        } catch (Exception sealed) {
            throw new LeaseException("sealed_invalid");
        } finally {
            java.util.Arrays.fill(contentKey, (byte) 0);
        }
        JSONArray kept = new JSONArray(), items = store.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean replaced = false;
            for (JSONObject next : opened) replaced |= sameItem(item, scope, next.getString("lendItemId"));
            if (!replaced) kept.put(item);
        }
        if (kept.length() + opened.size() > MAX_ITEMS) throw new LeaseException("borrowed_limit");
        for (JSONObject next : opened) kept.put(next);
        store.put("items", kept);
        store.getJSONObject("scopes").put(scope, new JSONObject().put("deviceId", device).put("leaseKey", leaseKey));
        save(context, store);
        return new JSONObject().put("leaseId", leaseId).put("installed", opened.size());
    }

    private static boolean sameItem(JSONObject item, String scope, String itemId) {
        return scope.equals(item.optString("scopeGen")) && itemId.equals(item.optString("lendItemId"));
    }

    /** Applies the lending service's word on each item; answers every item's state in the scope. */
    static synchronized JSONArray syncItemsOrReset(Context context, JSONObject input) throws Exception {
        String scope = input.optString("scopeGen"), device = input.optString("deviceId");
        checkScope(scope, device);
        JSONObject store = load(context);
        JSONObject pinned = store.getJSONObject("scopes").optJSONObject(scope);
        if (pinned != null && !device.equals(pinned.optString("deviceId"))) {
            resetScope(context, scope, device);
            throw new LeaseException("stale_scope");
        }
        JSONArray updates = input.optJSONArray("items");
        JSONArray items = store.getJSONArray("items");
        try {
            for (int u = 0; updates != null && u < updates.length(); u++) {
                JSONObject update = updates.getJSONObject(u);
                String status = update.getString("status");
                if (!"active".equals(status) && !"paused".equals(status) && !"ended".equals(status)) throw new IllegalArgumentException();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (!sameItem(item, scope, update.getString("lendItemId"))) continue;
                    item.put("status", status).put("minLeaseRevision", update.optLong("minLeaseRevision", 0));
                    if (update.has("allowedServers")) item.put("sessionAllowed", update.getJSONArray("allowedServers"));
                }
            }
        } catch (Exception invalid) {
            resetScope(context, scope, device);
            throw new LeaseException("state_invalid");
        }
        save(context, store);
        JSONArray states = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (scope.equals(item.optString("scopeGen")))
                states.put(new JSONObject().put("lendItemId", item.getString("lendItemId")).put("status", item.getString("status")));
        }
        return states;
    }

    static synchronized void revokeItem(Context context, String scope, String device, String itemId) throws Exception {
        checkScope(scope, device);
        remove(context, scope, itemId);
    }

    /** Drops the scope's items; a null scope drops every item. The pinned lease key stays. */
    static synchronized void resetScope(Context context, String scope, String device) throws Exception {
        remove(context, scope, null);
    }

    private static void remove(Context context, String scope, String itemId) throws Exception {
        JSONObject store = load(context);
        JSONArray items = store.getJSONArray("items"), kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean inScope = scope == null || scope.equals(item.optString("scopeGen"));
            if (!inScope || (itemId != null && !itemId.equals(item.optString("lendItemId")))) kept.put(item);
        }
        save(context, store.put("items", kept));
    }

    /** The scope's items without their links. */
    static synchronized JSONArray listLeases(Context context, String scope, String device) throws Exception {
        checkScope(scope, device);
        JSONArray out = new JSONArray();
        for (JSONObject item : items(context)) {
            if (!scope.equals(item.optString("scopeGen"))) continue;
            out.put(new JSONObject().put("lendItemId", item.getString("lendItemId")).put("name", item.optString("name"))
                    .put("server", item.optString("server")).put("allowedServers", item.getJSONArray("allowedServers"))
                    .put("status", item.getString("status")).put("revision", item.optLong("revision"))
                    .put("notAfter", item.optLong("notAfter")).put("title", title(item)));
        }
        return out;
    }

    static String title(JSONObject item) {
        return LendLabels.borrowedLabel(item.optString("server").isEmpty() ? null
                : LendLabels.serverLabel(item.optString("server")), strings(item.optJSONArray("allowedServers")));
    }

    /** Every stored item, links included, for the overlay and the send path. */
    static synchronized List<JSONObject> items(Context context) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray items = load(context).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i));
        return out;
    }

    static JSONObject findItem(Context context, String scope, String itemId) throws Exception {
        for (JSONObject item : items(context)) if (sameItem(item, scope, itemId)) return item;
        return null;
    }

    /** What the lending service last said of the item, with the lease it was installed under. */
    static LeaseValidator.Session sessionOf(JSONObject item) throws Exception {
        LeaseValidator.Lease lease = new LeaseValidator.Lease(item.getString("leaseId"), item.optLong("revision"),
                item.getString("deviceId"), item.getString("scopeGen"), strings(item.getJSONArray("allowedServers")),
                item.getLong("notAfter"), true);
        return new LeaseValidator.Session(item.getString("leaseId"), item.getString("status"),
                item.optLong("minLeaseRevision"), strings(item.getJSONArray("sessionAllowed")), lease);
    }

    /** The device id a scope was installed for, or "". */
    static synchronized String scopeDevice(Context context, String scope) throws Exception {
        JSONObject pinned = load(context).getJSONObject("scopes").optJSONObject(scope);
        return pinned == null ? "" : pinned.optString("deviceId");
    }

    /** Everything gone, the device key included; checked afterwards. */
    static synchronized void purge(Context context) throws Exception {
        file(context).delete();
        DeviceKeyStore.delete(context);
        if (file(context).getBaseFile().exists() || !items(context).isEmpty()) throw new LeaseException("purge_unconfirmed");
    }
}
