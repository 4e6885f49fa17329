/*
 * Runs one file or image operation off the calling thread, chosen by the op string, and reports
 * back through the switcher with the request id and JS callback. Known ops load a panel background
 * image, copy a wallpaper to a fixed file and report its path and size, load a handle image for a
 * task posted to the switcher's main handler, or import a file's contents. Any other op writes
 * content as UTF-8 to the URI. Failures are logged and mapped to a reason code whose fallback
 * depends on the op.
 */
package com.sky.switcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/// 图片处理、选择器等繁重操作移到后台线程执行
class ImageOperationTask implements Runnable {
    final Context context;
    final Uri uri;
    final UniJSCallback callback;
    final String requestId;
    final String op;
    final String content;
    final SkyAndroidSwitch switcher;

    ImageOperationTask(SkyAndroidSwitch switcher, String op, Context ctx, Uri uri,
                       UniJSCallback callback, String requestId, String content) {
        this.switcher = switcher;
        this.op = op;
        this.context = ctx;
        this.uri = uri;
        this.callback = callback;
        this.requestId = requestId;
        this.content = content;
    }

    @Override
    public void run() {
        try {
            if ("panelBackgroundImage".equals(op)) {
                final Bitmap image =
                        BackgroundImageDialogs.loadBackgroundImage(context, uri);
                switcher.offerPanelPhoto(context, new PanelPhotoStore.PanelPhoto(
                        image, 0.5f, 0.5f, 1f), callback, requestId);
            } else if ("wallpaperImage".equals(op)) {
                // The file name is fixed, so each wallpaper import overwrites the previous
                // incoming file.
                final java.io.File incoming = new java.io.File(
                        context.getFilesDir(), "wallpaper-incoming.jpg");
                // 最多复制 20 MB
                SkyAndroidSwitch.copyLimited(context.getContentResolver()
                        .openInputStream(uri), incoming, 20971520);
                final android.graphics.BitmapFactory.Options o =
                        new android.graphics.BitmapFactory.Options();
                // Only the bounds are decoded, so no pixels are allocated; when the file is not a
                // decodable image, BitmapFactory reports -1 for width and height, and those values
                // are returned as they are.
                o.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeFile(incoming.getAbsolutePath(), o);
                final JSONObject res = new JSONObject();
                res.put("path", incoming.getAbsolutePath());
                res.put("width", o.outWidth);
                res.put("height", o.outHeight);
                switcher.result(callback, requestId, res, null);
            } else if ("handleImage".equals(op)) {
                final Bitmap bmp = ImageCropper.loadBitmap(context, uri);
                switcher.main.post(new FloatingBallImageTask(this, bmp));
            } else if ("import".equals(op)) {
                switcher.result(callback, requestId,
                        LibraryStore.readBase64(
                                context.getContentResolver().openInputStream(uri)), null);
            } else {
                // Mode "wt" truncates the existing content, so a shorter write leaves no old tail
                // behind; a null stream is turned into an exception and reported like any other
                // failure.
                try (java.io.OutputStream out =
                             context.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IllegalStateException();
                    out.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                switcher.result(callback, requestId, Boolean.TRUE, null);
            }
        } catch (Exception e) {
            Log.w("SkyAndroidSwitch", "文件/图片操作失败 op=" + op, e);
            // 背景图失败标注 background_image_invalid
            if ("panelBackgroundImage".equals(op)) {
                // A panel background failure is reported through finishPanelPhoto with false, and
                // the method returns so the generic result call below is skipped.
                switcher.finishPanelPhoto(
                        context,
                        callback,
                        requestId,
                        SkyAndroidSwitch.reasonCode(e, "background_image_invalid"),
                        false
                );
                return;
            }
            // For import only, a missing file or a denied permission becomes file_unavailable.
            // Otherwise reasonCode gets operation_failed as its fallback for handleImage and
            // wallpaperImage, and file_operation_failed for imports and writes.
            final boolean unavailable = "import".equals(op)
                    && (e instanceof java.io.FileNotFoundException
                    || e instanceof SecurityException);
            switcher.result(callback, requestId, null, unavailable
                    ? "file_unavailable"
                    : SkyAndroidSwitch.reasonCode(e, ("handleImage".equals(op) || "wallpaperImage".equals(op))
                    ? "operation_failed"
                    : "file_operation_failed"));
        }
    }
}
