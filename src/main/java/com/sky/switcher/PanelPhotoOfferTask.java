package com.sky.switcher;

import android.content.Context;

/**
 * Loads the currently selected panel photo and offers it to the switcher.
 */
final class PanelPhotoOfferTask implements Runnable {
    final SwitchCommandTask command;

    PanelPhotoOfferTask(SwitchCommandTask command) {
        this.command = command;
    }

    @Override
    public void run() {
        try {
            Context context = command.operation.context;
            // The lookup of the current id and the load share one try, so a failure in either ends
            // as background_image_invalid.
            PanelPhotoStore.PanelPhoto photo = PanelPhotoStore.loadPhoto(context,
                    PanelPhotoStore.currentPhotoId(context), true);
            command.operation.switcher.offerPanelPhoto(context, photo,
                    command.operation.callback, command.operation.requestId);
        } catch (Exception ignored) {
            // Failures finish the photo flow rather than calling result directly, passing false as
            // the last argument.
            command.operation.switcher.finishPanelPhoto(command.operation.context,
                    command.operation.callback, command.operation.requestId,
                    "background_image_invalid", false);
        }
    }
}
