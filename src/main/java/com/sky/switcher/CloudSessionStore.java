package com.sky.switcher;

import android.content.Context;
import android.util.AtomicFile;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * Keeps the JavaScript side's cloud session in app-private storage. Requests are
 * {action: "save", session: {...}}, {action: "load"} and {action: "clear"}; replies are
 * {ok: true[, session]} or {ok: false, code}.
 */
final class CloudSessionStore {
    static final int MAX_SESSION_BYTES = 64 * 1024;

    private CloudSessionStore() {}

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "cloud-session.json"));
    }

    static synchronized JSONObject processRequest(Context context, JSONObject request) {
        JSONObject reply = new JSONObject();
        String action = request == null ? null : request.getString("action");
        try {
            if ("save".equals(action)) {
                JSONObject session = request.getJSONObject("session");
                if (session == null) return failure(reply, "session_invalid");
                String text = session.toJSONString();
                if (text.length() > MAX_SESSION_BYTES) return failure(reply, "session_too_large");
                LibraryStore.writeAtomic(file(context), text);
            } else if ("load".equals(action)) {
                AtomicFile file = file(context);
                reply.put("session", file.getBaseFile().exists()
                        ? JSONObject.parseObject(LibraryStore.readUtf8(file.openRead())) : null);
            } else if ("clear".equals(action)) {
                file(context).delete();
            } else {
                return failure(reply, "unknown_action");
            }
        } catch (Exception error) {
            return failure(reply, "session_invalid");
        }
        reply.put("ok", true);
        return reply;
    }

    /** Deletes the stored session; throws when it is still there. */
    static synchronized void wipe(Context context) {
        AtomicFile file = file(context);
        file.delete();
        if (file.getBaseFile().exists()) throw new IllegalStateException("purge_unconfirmed");
    }

    private static JSONObject failure(JSONObject reply, String code) {
        reply.put("ok", false);
        reply.put("code", code);
        return reply;
    }
}
