/*
 * Links the adjust dialog to the PanelPhotoTask request. Cancelling calls finishPanelPhoto with no
 * error and false, the same exit a failed save uses apart from its error code.
 */
package com.sky.switcher;

// 面板背景调整结果：确定后在 IO 线程落盘，取消则直接结束请求。
class PanelPhotoCallback implements BackgroundImageDialogs.ResultCallback {
    final PanelPhotoTask task;

    PanelPhotoCallback(PanelPhotoTask task) {
        this.task = task;
    }

    @Override
    public void onApplied(PanelPhotoStore.PanelPhoto photo) {
        SkyAndroidSwitch.IO.execute(new PanelPhotoSaveTask(this, photo));
    }

    @Override
    public void onCancelled() {
        task.switcher.finishPanelPhoto(task.context, task.callback, task.requestId, null, false);
    }
}
