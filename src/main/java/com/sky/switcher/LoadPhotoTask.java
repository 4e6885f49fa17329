/*
 * Loads a panel photo on the store's executor thread and always posts a DeliverPhotoTask to the
 * handler. It carries null when the id is no longer current or the read throws IOException.
 */
package com.sky.switcher;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.function.Consumer;

class LoadPhotoTask implements Runnable {
    final Context context;
    final String photoId;
    final Consumer<PanelPhotoStore.PanelPhoto> callback;
    final Handler handler;

    LoadPhotoTask(String photoId, Context context, Handler handler, Consumer<PanelPhotoStore.PanelPhoto> callback) {
        this.photoId = photoId;
        this.context = context;
        this.handler = handler;
        this.callback = callback;
    }

    public void run() {
        PanelPhotoStore.PanelPhoto result = null;
        try {
            if (photoId.equals(PanelPhotoStore.currentPhotoId(context))) {
                // Reuses the shared cache when it already holds this id.
                if (photoId.equals(PanelPhotoStore.cachedId)) result = PanelPhotoStore.cachedPhoto;
                else result = PanelPhotoStore.loadPhoto(context, photoId, false);
                // Checks the id again after loading, so a load overtaken by a newer selection does
                // not overwrite the shared cache.
                if (photoId.equals(PanelPhotoStore.currentPhotoId(context))) {
                    PanelPhotoStore.cachedPhoto = result;
                    PanelPhotoStore.cachedId = photoId;
                }
            }
        } catch (IOException ignored) {}
        handler.post(new DeliverPhotoTask(this, result));
    }
}
