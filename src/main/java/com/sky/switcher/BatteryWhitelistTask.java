package com.sky.switcher;

import android.app.Activity;

/**
 * Opens the battery whitelist screen and reports whether it opened.
 */
final class BatteryWhitelistTask implements Runnable {
    final SwitchCommandTask command;
    final Activity activity;

    BatteryWhitelistTask(SwitchCommandTask command, Activity activity) {
        this.command = command;
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean opened = SkyAndroidSwitch.openBatteryWhitelist(activity);
        // Success sends TRUE with no error; failure sends null with operation_failed, never both.
        command.operation.switcher.result(command.operation.callback, command.operation.requestId,
                opened ? Boolean.TRUE : null, opened ? null : "operation_failed");
    }
}
