package com.sky.switcher;

import android.app.Activity;

/**
 * Opens one settings screen chosen by target and reports whether it opened.
 */
final class OpenSettingTask implements Runnable {
    final SwitchCommandTask command;
    final String target;
    final Activity activity;

    OpenSettingTask(SwitchCommandTask command, String target, Activity activity) {
        this.command = command;
        this.target = target;
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean opened;
        // Comparing on the literal keeps a null target safe; it falls through to the app settings
        // list.
        if ("autoStart".equals(target)) {
            opened = SkyAndroidSwitch.openAutoStartSettings(activity);
        } else if ("overlaySettings".equals(target)) {
            opened = SkyAndroidSwitch.openOverlaySettings(activity);
        } else if ("notificationSettings".equals(target)) {
            opened = SkyAndroidSwitch.openNotificationSettings(activity);
        } else {
            // Any unrecognised target, null included, opens the app settings list.
            opened = SkyAndroidSwitch.openAppSettingsList(activity);
        }
        // Success sends TRUE with no error; failure sends null with operation_failed.
        command.operation.switcher.result(command.operation.callback, command.operation.requestId,
                opened ? Boolean.TRUE : null, opened ? null : "operation_failed");
    }
}
