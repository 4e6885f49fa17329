/*
 * Runs on the handler thread and passes the photo to the callback only if its id is still current;
 * otherwise the photo is dropped.
 */
package com.sky.switcher;

class DeliverPhotoTask implements Runnable {
    final LoadPhotoTask loadTask;
    final PanelPhotoStore.PanelPhoto photo;

    DeliverPhotoTask(LoadPhotoTask loadTask, PanelPhotoStore.PanelPhoto photo) {
        this.loadTask = loadTask;
        this.photo = photo;
    }

    public void run() {
        if (loadTask.photoId.equals(PanelPhotoStore.currentPhotoId(loadTask.context))) loadTask.callback.accept(photo);
    }
}
