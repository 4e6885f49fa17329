/*
 * Loads an image from a content Uri into a downsampled, correctly oriented bitmap, then shows a
 * full-screen dialog where the user pans and pinches the image under a circular window. The result
 * is a 256 by 256 bitmap that is transparent outside a centred circle. showCropDialog takes
 * ownership of the source bitmap: it is recycled on cancel, when the activity is finishing, and
 * during a successful crop. The callback receives only the new bitmap. A shared flag lets the
 * first of Cancel, Back or Done decide the outcome, so only one callback runs.
 */
package com.sky.switcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

final class ImageCropper {

    interface CropCallback {
        void onCropped(Bitmap bitmap);
        void onCancelled();
    }

    /**
     * Throws FileNotFoundException when the resolver returns no stream, IllegalArgumentException
     * above 20 MiB, and IOException when the bytes cannot be decoded.
     */
    static Bitmap loadBitmap(Context context, Uri uri) throws Exception {
        InputStream input = context.getContentResolver().openInputStream(uri);
        byte[] data;
        // The whole file is buffered in memory because it is decoded twice and then read again for
        // EXIF; a null input is allowed as a resource and is rejected on the next line.
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new FileNotFoundException();
            byte[] buffer = new byte[8 * 1024];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                // The limit is checked on the running total before writing, so no more than 20 MiB
                // is ever buffered.
                if (total > 20 * 1024 * 1024) throw new IllegalArgumentException("file_too_large");
                output.write(buffer, 0, read);
            }
            data = output.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first decode reads only the dimensions, so no pixels are allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
        int maxSize = 2048;
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSize) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap loaded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (loaded == null) throw new IOException();
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // Unreadable EXIF data leaves the orientation as normal.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
        }
        Matrix matrix = new Matrix();
        // Only these five orientations change the matrix; any other value leaves it as the
        // identity and the bitmap is returned as decoded.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.setRotate(180F);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.setRotate(90F);
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.setRotate(270F);
        else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.setScale(-1F, 1F);
        else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.setScale(1F, -1F);
        if (matrix.isIdentity()) return loaded;
        Bitmap oriented = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), matrix, true);
        // createBitmap can return the same instance, so the original is recycled only when a new
        // bitmap was made.
        if (oriented != loaded) loaded.recycle();
        return oriented;
    }

    static void showCropDialog(Activity activity, Bitmap source, CropCallback callback) {
        // When the activity is finishing, no dialog is shown, but ownership of the source is still
        // honoured and the result is reported as cancelled.
        if (activity.isFinishing()) {
            source.recycle();
            callback.onCancelled();
            return;
        }
        CropView cropView = new CropView(activity, source);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff000000);
        root.addView(cropView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 24));
        Button cancel = createButton(activity, "取消");
        Button done = createButton(activity, "完成");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(activity, 48), 1F));
        LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, dp(activity, 48), 1F);
        doneParams.leftMargin = dp(activity, 12);
        buttons.addView(done, doneParams);
        root.addView(buttons, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        dialog.setContentView(root);
        dialog.setCancelable(true);
        // A one-element array so that the anonymous listeners can share and change the flag.
        boolean[] completed = {false};
        Runnable cancelled = new Runnable() {
            @Override
            public void run() {
                if (completed[0]) return;
                completed[0] = true;
                // Cancel frees the source because the caller never gets it back.
                cropView.recycleBitmap();
                dialog.dismiss();
                callback.onCancelled();
            }
        };
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled.run();
            }
        });
        // Back runs the same cancel path; dismiss in the handlers does not trigger this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.run();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (completed[0]) return;
                completed[0] = true;
                // cropBitmap recycles the source itself, except when it returns null early.
                Bitmap cropped = cropView.cropBitmap();
                dialog.dismiss();
                if (cropped == null) {
                    // Reached only when cropBitmap returned before recycling, so the source is
                    // still live here.
                    cropView.recycleBitmap();
                    callback.onCancelled();
                } else {
                    callback.onCropped(cropped);
                }
            }
        });
        dialog.show();
    }

    /**
     * Converts dp to pixels, rounded to the nearest whole pixel.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static Button createButton(Activity activity, String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(0xffffffff);
        button.setAllCaps(false);
        return button;
    }

    /**
     * Shows the image scaled and moved by the user under a dimmed overlay with a clear circle, and
     * maps the circle back to bitmap pixels when cropping.
     */
    private static final class CropView extends View {

        private final Bitmap bitmap;
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path circlePath = new Path();
        /**
         * The user's zoom on top of getMinScale, kept between 1 and 5 by onTouchEvent.
         */
        private float scale = 1F;
        /**
         * Distance of the image centre from the view centre, in view pixels.
         */
        private float offsetX;
        private float offsetY;
        private float downX;
        private float downY;
        private float startOffsetX;
        private float startOffsetY;
        private float startScale;
        private float startSpan;
        private boolean pinching;

        CropView(Activity activity, Bitmap sourceBitmap) {
            super(activity);
            bitmap = sourceBitmap;
            dimPaint.setColor(0xb0000000);
            clearPaint.setColor(0x00000000);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // A software layer is set for the CLEAR-mode drawing inside saveLayer in onDraw.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        private float getMinScale() {
            // The scale at which the shorter bitmap side equals the circle diameter, so at zoom 1
            // the circle is always covered. For example, a 1000 by 2000 view has radius 360; with
            // a 1500 by 1000 bitmap the minimum scale is 720 / 1000 = 0.72.
            return getCircleRadius() * 2F / Math.min(bitmap.getWidth(), bitmap.getHeight());
        }

        private float getCircleRadius() {
            return Math.min(getWidth(), getHeight()) * 0.36F;
        }

        private void clampOffset() {
            float currentScale = getMinScale() * scale;
            // The image centre may move only by half the shown image size minus the radius, so the
            // circle stays on the image. With the numbers above at zoom 1 the shown size is 1080
            // by 720, which gives maxX 180 and maxY 0.
            float maxX = Math.max(0F, bitmap.getWidth() * currentScale / 2F - getCircleRadius());
            float maxY = Math.max(0F, bitmap.getHeight() * currentScale / 2F - getCircleRadius());
            offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
            offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        }

        Bitmap cropBitmap() {
            float currentScale = getMinScale() * scale;
            // Returns null before layout, before the source has been recycled.
            if (currentScale <= 0F || getWidth() == 0) return null;
            float imageLeft = getWidth() / 2F - bitmap.getWidth() * currentScale / 2F + offsetX;
            float imageTop = getHeight() / 2F - bitmap.getHeight() * currentScale / 2F + offsetY;
            // Maps the circle's bounding square from view pixels into bitmap pixels. With the
            // numbers above and zero offsets, imageLeft is -40, so cropLeft is (140 + 40) / 0.72 =
            // 250, and cropSize is 720 / 0.72 = 1000.
            float cropLeft = (getWidth() / 2F - getCircleRadius() - imageLeft) / currentScale;
            float cropTop = (getHeight() / 2F - getCircleRadius() - imageTop) / currentScale;
            float cropSize = getCircleRadius() * 2F / currentScale;
            int outputSize = 256;
            Bitmap cropped = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            // Scales the crop square down to the output size, for example 256 / 1000, before
            // shifting its corner to the origin.
            float scaleFactor = outputSize / cropSize;
            canvas.scale(scaleFactor, scaleFactor);
            canvas.translate(-cropLeft, -cropTop);
            canvas.drawBitmap(bitmap, 0F, 0F, null);
            // The source is freed here, so the view is not drawn again after a crop; the dialog is
            // dismissed right after.
            bitmap.recycle();

            Bitmap framed = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
            Canvas framedCanvas = new Canvas(framed);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The radius is 2 px less than half the output, leaving a thin transparent margin;
            // everything outside the circle stays transparent.
            framedCanvas.drawCircle(outputSize / 2F, outputSize / 2F, outputSize / 2F - 2F, paint);
            cropped.recycle();
            return framed;
        }

        void recycleBitmap() {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float currentScale = getMinScale() * scale;
            float imageLeft = getWidth() / 2F - bitmap.getWidth() * currentScale / 2F + offsetX;
            float imageTop = getHeight() / 2F - bitmap.getHeight() * currentScale / 2F + offsetY;
            canvas.drawBitmap(bitmap, null, new RectF(
                    imageLeft,
                    imageTop,
                    imageLeft + bitmap.getWidth() * currentScale,
                    imageTop + bitmap.getHeight() * currentScale
            ), null);
            float centerX = getWidth() / 2F;
            float centerY = getHeight() / 2F;
            float radius = getCircleRadius();
            // Dims the whole view inside a separate layer and clears the circle out of that dim,
            // so the image shows through only inside the circle.
            int saveCount = canvas.saveLayer(0F, 0F, getWidth(), getHeight(), null);
            canvas.drawRect(0F, 0F, getWidth(), getHeight(), dimPaint);
            circlePath.reset();
            circlePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.drawPath(circlePath, clearPaint);
            canvas.restoreToCount(saveCount);

            // The white ring is drawn after the layer is restored, so it stays opaque on top of
            // everything.
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(2F * getResources().getDisplayMetrics().density);
            border.setColor(0xffffffff);
            canvas.drawCircle(centerX, centerY, radius, border);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pinching = false;
                downX = event.getX();
                downY = event.getY();
                startOffsetX = offsetX;
                startOffsetY = offsetY;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
                pinching = true;
                startSpan = getFingerSpan(event);
                startScale = scale;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (pinching && event.getPointerCount() >= 2 && startSpan > 0F) {
                    // The zoom follows the ratio of finger spans. For example, a start zoom of 1
                    // and a span growing from 200 to 400 gives 2, and results are kept between 1
                    // and 5.
                    scale = Math.max(1F, Math.min(5F, startScale * getFingerSpan(event) / startSpan));
                } else if (!pinching) {
                    offsetX = startOffsetX + event.getX() - downX;
                    offsetY = startOffsetY + event.getY() - downY;
                }
                // Runs after every move because a smaller zoom also shrinks the allowed offset.
                clampOffset();
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pinching = false;
            }
            // Consumes every event so the view receives the rest of the gesture.
            return true;
        }

        private static float getFingerSpan(MotionEvent event) {
            // Uses the first two pointers only; any further fingers are ignored.
            return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
    }
}
