package com.sky.switcher;

import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a content URI in Base64 off the main thread and posts the result back to the main handler.
 */
final class ReadExternalFileTask implements Runnable {
    final SwitchCommandTask command;
    final Uri uri;

    ReadExternalFileTask(SwitchCommandTask command, Uri uri) {
        this.command = command;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            InputStream input = command.operation.context.getContentResolver().openInputStream(uri);
            String content = LibraryStore.readBase64(input);
            // The callback is answered only from the main handler, in both the success and the
            // failure case.
            command.operation.switcher.main.post(new ReadSuccessTask(this, content));
        } catch (Exception error) {
            // Only the scheme is logged, not the full URI.
            Log.w("SkyAndroidSwitch", "外部文件读取失败 uri=" + uri.getScheme(), error);
            String reason;
            // 文件不存在或权限被撤销 → file_unavailable；其余异常交由 reasonCode 归类。
            if (error instanceof FileNotFoundException) {
                reason = "file_unavailable";
            } else if (error instanceof SecurityException) {
                reason = "file_unavailable";
            } else {
                // Other exceptions are mapped by reasonCode, with file_operation_failed as the
                // default.
                reason = SkyAndroidSwitch.reasonCode(error, "file_operation_failed");
            }
            command.operation.switcher.main.post(new ReadFailureTask(this, reason));
        }
    }
}
