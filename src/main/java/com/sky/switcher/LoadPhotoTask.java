package com.sky.switcher;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.function.Consumer;

class LoadPhotoTask implements Runnable {
    final Context context;
    final String photoId;
    final Consumer callback;
    final Handler handler;

    LoadPhotoTask(String id, Context ctx, Handler h, Consumer cb) {
        photoId = id;
        context = ctx;
        handler = h;
        callback = cb;
    }

    public void run() {
        PanelPhotoStore.PanelPhoto result = null;
        try {
            // Skips the load when the id was replaced while this task waited in the queue.
            if (photoId.equals(PanelPhotoStore.currentPhotoId(context))) {
                if (photoId.equals(PanelPhotoStore.cachedId)) result = PanelPhotoStore.cachedPhoto;
                else result = PanelPhotoStore.loadPhoto(context, photoId, false);
                // The id is checked again after decoding so a replaced photo is not cached under a
                // stale id.
                if (photoId.equals(PanelPhotoStore.currentPhotoId(context))) {
                    PanelPhotoStore.cachedPhoto = result;
                    PanelPhotoStore.cachedId = photoId;
                }
            }
        } catch (IOException ignored) {}
        handler.post(new DeliverPhotoTask(this, result));
    }
}
