/*
 * Saves one panel background photo and loads it back; a shared-preferences key names the current
 * file. Each save writes a new UUID-named file (a header int, pan and zoom floats, then JPEG),
 * commits its id, and only then deletes older photo files. Loads read the header and image bounds,
 * then decode a downsampled sRGB bitmap. Async loads run on a one-thread executor and share the
 * volatile cachedPhoto and cachedId with LoadPhotoTask.
 */
package com.sky.switcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class PanelPhotoStore {
    static final class PanelPhoto {
        final Bitmap bitmap;
        final float panX, panY, zoom;

        PanelPhoto(Bitmap bitmap, float panX, float panY, float zoom) {
            this.bitmap = bitmap;
            this.panX = panX;
            this.panY = panY;
            this.zoom = zoom;
        }
    }

    private static final String PHOTO_PREFIX = "panel-photo-";
    private static final int PHOTO_MAGIC = 1363628081;
    /**
     * One worker and a one-slot queue with DiscardOldestPolicy mean that at most one load runs and
     * one waits. A newer submission evicts the waiting load, whose callback then never fires.
     */
    private static final ThreadPoolExecutor LOAD_EXECUTOR = new ThreadPoolExecutor(1, 1, 15L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Cache shared with LoadPhotoTask; every change to the stored id through this class clears it.
     */
    static volatile PanelPhoto cachedPhoto;
    static volatile String cachedId = "";

    static {
        // Lets the single thread exit after 15 seconds idle.
        LOAD_EXECUTOR.allowCoreThreadTimeOut(true);
    }

    /**
     * Returns "" unless the stored value is 36 lowercase hex or dash characters, the shape
     * UUID.toString produces. A value starting with "theme-" is also removed from preferences and
     * clears the cache.
     */
    static String currentPhotoId(Context context) {
        SharedPreferences local = context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE);
        String value = local.getString("panelBackgroundId", "");
        if (value != null && value.startsWith("theme-")) {
            context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE).edit()
                    .remove("panelBackgroundId").commit();
            cachedPhoto = null;
            cachedId = "";
            return "";
        }
        return value != null && value.matches("[a-f0-9-]{36}") ? value : "";
    }

    static synchronized void clearPhoto(Context context) throws IOException {
        // A failed commit throws before the cache or files are touched; otherwise every stored
        // photo file is deleted.
        if (!context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE).edit().remove("panelBackgroundId").commit()) {
            throw new IOException();
        }
        cachedPhoto = null;
        cachedId = "";
        deleteStalePhotos(context, null);
    }

    private static File photoFile(Context context, String id) {
        return new File(context.getFilesDir(), PHOTO_PREFIX + id + ".bin");
    }

    static boolean hasPhoto(Context context) {
        String id = currentPhotoId(context);
        return !id.isEmpty() && photoFile(context, id).isFile();
    }

    /**
     * Deletes each file with the photo prefix and .bin suffix except keep; null keeps none. Delete
     * failures are ignored.
     */
    private static void deleteStalePhotos(Context context, File keep) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith(PHOTO_PREFIX) && f.getName().endsWith(".bin") && !f.equals(keep)) f.delete();
        }
    }

    /**
     * Returns a stream positioned after the header int. It closes the stream and rethrows if the
     * header does not match or the file is too short.
     */
    private static DataInputStream openPhotoStream(Context context, String id) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(photoFile(context, id))));
        try {
            if (in.readInt() != PHOTO_MAGIC) throw new IOException();
            return in;
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Always recycles source, even on failure, so the caller must not use it afterwards.
     */
    static synchronized void savePhoto(Context context, Bitmap source, float panX, float panY, float zoom) throws Exception {
        String id = UUID.randomUUID().toString();
        File destination = photoFile(context, id);
        boolean success = false;
        Bitmap opaque = null;
        try {
            // JPEG stores no alpha, so a source with alpha is drawn onto an opaque dark gray
            // first.
            if (source.hasAlpha()) {
                opaque = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(opaque);
                canvas.drawColor(0xFF282828);
                canvas.drawBitmap(source, 0, 0, null);
            } else opaque = source;
            try (FileOutputStream out = new FileOutputStream(destination);
                    DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(out))) {
                stream.writeInt(PHOTO_MAGIC);
                stream.writeFloat(ImageSizing.clampUnit(panX));
                stream.writeFloat(ImageSizing.clampUnit(panY));
                stream.writeFloat(ImageSizing.clampZoom(zoom));
                if (!opaque.compress(Bitmap.CompressFormat.JPEG, 92, stream)) throw new IOException();
                stream.flush();
                // Flushes the buffer and syncs the file to disk before the preference points at
                // it.
                out.getFD().sync();
            }
            // Old files are deleted only after this commit succeeds. On any failure the finally
            // block removes the new file and the previous photo stays current.
            if (!context.getSharedPreferences("overlay-position", Context.MODE_PRIVATE).edit().putString("panelBackgroundId", id).commit()) throw new IOException();
            success = true;
            cachedPhoto = null;
            cachedId = "";
            deleteStalePhotos(context, destination);
        } finally {
            if (!success) destination.delete();
            if (opaque != null && opaque != source) opaque.recycle();
            source.recycle();
        }
    }

    static PanelPhoto loadPhoto(Context context, String id, boolean backdrop) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        float x, y, z;
        // The first pass reads the three floats and decodes only the bounds, which consumes the
        // stream. The second pass therefore reopens the file and skips the same floats.
        try (DataInputStream stream = openPhotoStream(context, id)) {
            x = stream.readFloat();
            y = stream.readFloat();
            z = stream.readFloat();
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        // A missing or undecodable JPEG leaves the bounds at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Downsamples the decode to fit the decode edge and pixel limits.
        opts.inSampleSize = ImageSizing.sampleSize(bounds.outWidth, bounds.outHeight,
                ImageSizing.MAX_DECODE_SIDE, ImageSizing.MAX_DECODE_PIXELS);
        opts.inJustDecodeBounds = false;
        // Keeps the decoded pixel size independent of screen density, in 32-bit sRGB.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
        Bitmap decoded;
        try (DataInputStream stream = openPhotoStream(context, id)) {
            stream.readFloat();
            stream.readFloat();
            stream.readFloat();
            decoded = BitmapFactory.decodeStream(stream, null, opts);
        }
        if (decoded == null) throw new IOException();
        return new PanelPhoto(decoded, ImageSizing.clampUnit(x), ImageSizing.clampUnit(y), ImageSizing.clampZoom(z));
    }

    /** Loads off the UI thread. Latest call supersedes queued loads. */
    static void loadPhotoAsync(Context context, Consumer<PanelPhoto> callback) {
        // The queued task stores this context, so the application context is used instead of the
        // caller's.
        Context app = context.getApplicationContext();
        String id = currentPhotoId(app);
        Handler main = new Handler(Looper.getMainLooper());
        // The empty-id and cache-hit paths still reply through the main handler, so the callback
        // never runs inside this call.
        if (id.isEmpty()) {
            main.post(() -> callback.accept(null));
            return;
        }
        PanelPhoto cached = cachedPhoto;
        if (id.equals(cachedId) && cached != null) {
            main.post(() -> callback.accept(cached));
            return;
        }
        LOAD_EXECUTOR.execute(new LoadPhotoTask(id, app, main, callback));
    }
}
