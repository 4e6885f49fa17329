/*
 * Stores a user-chosen handle image as one PNG in the app's files directory and tracks it with a
 * revision counter in the "overlay-position" preferences. importImage reads the source URI up to a
 * byte cap, decodes it downsampled, applies EXIF orientation and hands it to saveBitmap.
 * saveBitmap shrinks the image so its longest edge is at most 256 px, writes it atomically, bumps
 * the revision and sets the style to image. loadCachedBitmap decodes on a single background thread
 * only when the requested revision differs from the cached one, and reset deletes the file and
 * clears that cache.
 */
package com.sky.switcher;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

/// 自定义手柄图片存储：拒绝过大输入，按原比例缩放到最长边不超过 256 后以 PNG 缓存。
final class HandleImageStore {
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;
    private static final int MAX_EDGE_PX = 256;
    /**
     * A single worker runs the submitted loads one at a time, in the order they were submitted.
     */
    private static final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * -1 marks the cache as stale; revisions written by saveBitmap start at 1 (0 + 1), so after a
     * save or reset the next load decodes from disk.
     */
    private static volatile long cachedRevision = -1L;
    private static volatile android.graphics.Bitmap cachedBitmap;

    private static java.io.File file(Context context) {
        return new java.io.File(context.getFilesDir(), "edge-handle.png");
    }

    static boolean hasImage(Context context) {
        return file(context).isFile();
    }

    static void reset(Context context) throws java.io.IOException {
        java.io.File target = file(context);
        // The file is deleted before the style is reset to line, so a failed delete leaves the
        // preferences untouched; commit is synchronous, and a false return becomes an IOException.
        if (target.exists() && !target.delete()) throw new java.io.IOException();
        boolean saved = context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE)
                .edit()
                .putString("handleStyle", "line")
                .commit();
        if (!saved) throw new java.io.IOException();
        cachedBitmap = null;
        cachedRevision = -1L;
    }

    static void importImage(Context context, android.net.Uri source) throws Exception {
        final byte[] bytes;
        try (java.io.InputStream input = context.getContentResolver()
                .openInputStream(source);
             java.io.ByteArrayOutputStream output =
                     new java.io.ByteArrayOutputStream()) {
            if (input == null) throw new java.io.IOException();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The size is checked before each write, so at most 8 MiB is buffered: a stream of
                // exactly 8 MiB passes, and one more byte fails.
                if (output.size() + count > MAX_IMAGE_BYTES) {
                    throw new java.io.IOException();
                }
                output.write(buffer, 0, count);
            }
            bytes = output.toByteArray();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions. A non-positive size means the bytes did not
        // decode as an image, and sides over 32768 are refused before any pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0
                || options.outWidth > 32768 || options.outHeight > 32768) {
            throw new java.io.IOException();
        }
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side is within 512, twice the final edge,
        // which leaves room for the smooth scaling in saveBitmap. For 4000x3000 the longest side
        // goes 4000, 2000, 1000, 500, so inSampleSize 8 decodes about 500x375.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize
                > MAX_EDGE_PX * 2) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        android.graphics.Bitmap bitmap = BitmapFactory.decodeByteArray(
                bytes, 0, bytes.length, options);
        if (bitmap == null) throw new java.io.IOException();

        try {
            android.graphics.Matrix transform = new android.graphics.Matrix();
            // Orientation is read from the same buffered bytes; if that read throws IOException,
            // the matrix stays identity and the image is saved as decoded.
            try {
                android.media.ExifInterface exif =
                        new android.media.ExifInterface(
                                new java.io.ByteArrayInputStream(bytes));
                switch (exif.getAttributeInt(
                        android.media.ExifInterface.TAG_ORIENTATION,
                        android.media.ExifInterface.ORIENTATION_NORMAL)) {
                    case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                        transform.setRotate(90f);
                        break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                        transform.setRotate(180f);
                        break;
                    case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                        transform.setRotate(270f);
                        break;
                    case android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        transform.setScale(-1f, 1f);
                        break;
                    case android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        transform.setScale(1f, -1f);
                        break;
                    case android.media.ExifInterface.ORIENTATION_TRANSPOSE:
                        transform.setRotate(90f);
                        transform.postScale(-1f, 1f);
                        break;
                    case android.media.ExifInterface.ORIENTATION_TRANSVERSE:
                        transform.setRotate(270f);
                        transform.postScale(-1f, 1f);
                        break;
                    default:
                        break;
                }
            } catch (java.io.IOException ignored) {
            }
            if (!transform.isIdentity()) {
                android.graphics.Bitmap oriented =
                        android.graphics.Bitmap.createBitmap(
                                bitmap,
                                0,
                                0,
                                bitmap.getWidth(),
                                bitmap.getHeight(),
                                transform,
                                true
                        );
                // createBitmap can return the same instance when nothing changes, so the source is
                // recycled only when a new bitmap was made.
                if (oriented != bitmap) {
                    bitmap.recycle();
                    bitmap = oriented;
                }
            }
            saveBitmap(context, bitmap);
        } finally {
            bitmap.recycle();
        }
    }

    static void saveBitmap(Context context, android.graphics.Bitmap source)
            throws Exception {
        if (source == null) throw new java.io.IOException();
        android.graphics.Bitmap scaled = source;
        // The scale is capped at 1, so small images are never enlarged. For 500x375 it is 256/500
        // = 0.512, which gives 256x192; a 200x100 image is kept as it is.
        float scale = Math.min(1f, (float) MAX_EDGE_PX
                / Math.max(source.getWidth(), source.getHeight()));
        if (scale < 1f) {
            scaled = android.graphics.Bitmap.createScaledBitmap(
                    source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)),
                    true
            );
            if (scaled != source) source.recycle();
        }
        try {
            // AtomicFile writes to a separate file and commits only on finishWrite, so a failed
            // compress leaves the previous PNG in place; failWrite discards the partial output
            // before the exception is rethrown.
            AtomicFile atomic = new AtomicFile(file(context));
            java.io.FileOutputStream output = atomic.startWrite();
            try {
                if (!scaled.compress(
                        android.graphics.Bitmap.CompressFormat.PNG,
                        100,
                        output
                )) {
                    throw new java.io.IOException();
                }
                atomic.finishWrite(output);
            } catch (Exception e) {
                atomic.failWrite(output);
                throw e;
            }
            android.content.SharedPreferences prefs = context.getSharedPreferences(
                    "overlay-position",
                    Context.MODE_PRIVATE
            );
            // The counter goes up on every save (0 to 1, then 2), so loaders can tell the image
            // was replaced even though the path stays the same; resetting cachedRevision then
            // forces a fresh decode.
            long revision = prefs.getLong("handleImageRevision", 0L) + 1L;
            boolean saved = prefs.edit()
                    .putString("handleStyle", "image")
                    .putLong("handleImageRevision", revision)
                    .commit();
            if (!saved) throw new java.io.IOException();
            cachedRevision = -1L;
        } finally {
            scaled.recycle();
        }
    }

    static void loadCachedBitmap(
            Context context,
            long revision,
            java.util.function.Consumer<android.graphics.Bitmap> callback) {
        executor.execute(() -> {
            android.graphics.Bitmap bitmap = cachedBitmap;
            // The image is decoded from disk only when the requested revision differs from the
            // cached one. decodeFile returns null for a missing or unreadable file, and that null
            // is cached and delivered as well.
            if (cachedRevision != revision) {
                bitmap = android.graphics.BitmapFactory.decodeFile(
                        file(context).getAbsolutePath()
                );
                cachedBitmap = bitmap;
                cachedRevision = revision;
            }
            android.graphics.Bitmap result = bitmap;
            // The callback always runs on the main looper, even though the decode happened on the
            // worker thread.
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .post(() -> callback.accept(result));
        });
    }
}
