/*
 * Turns an image picked by the user into an upright bitmap, then shows a full-screen dialog where
 * the user drags and pinch-zooms it inside a frame shaped like the floating panel.
 * loadBackgroundImage copies the content URI into a cache file, checks its size and dimensions,
 * decodes it with a sample size and applies the EXIF orientation. showAdjustDialog builds the
 * layout around CropPreviewView and works out portrait and landscape panel aspect ratios from the
 * real screen size and the stored panel scale. A flag shared by every exit path lets at most one
 * ResultCallback method run, and the bitmap is recycled on cancel or handed on when the user
 * applies it.
 */
package com.sky.switcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds only static helpers; CropPreviewView keeps all per-dialog gesture state.
 */
final class BackgroundImageDialogs {
    /**
     * Receives the outcome of showAdjustDialog, with at most one of the two methods called per
     * dialog.
     */
    interface ResultCallback {
        void onApplied(PanelPhotoStore.PanelPhoto photo);

        void onCancelled();
    }

    /**
     * Returns an ARGB_8888 sRGB bitmap, rotated or mirrored to match its EXIF tag, that the caller
     * owns; bad input raises an IOException whose message is background_image_invalid or
     * background_image_too_large.
     */
    static Bitmap loadBackgroundImage(Context context, Uri uri) throws Exception {
        // The stream is read once into this file so the bounds pass, the pixel decode and the EXIF
        // read can all reopen it by path; the outer finally deletes it on success and on failure.
        File temporaryFile = File.createTempFile("panel-import-", ".image", context.getCacheDir());
        try {
            // Copy the source into a temporary file, rejecting anything larger than 20 MiB.
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                try (OutputStream output = new FileOutputStream(temporaryFile)) {
                    // openInputStream can return null, which is treated as an unreadable image
                    // rather than an empty one.
                    if (input == null) {
                        throw new java.io.IOException("background_image_invalid");
                    }
                    byte[] buffer = new byte[8192];
                    int totalBytes = 0;
                    int readCount;
                    while ((readCount = input.read(buffer)) != -1) {
                        totalBytes += readCount;
                        // The limit is checked before the write, so the chunk that crosses it
                        // never reaches disk, and the int total stops growing long before it could
                        // overflow.
                        if (totalBytes > 20971520) {
                            throw new java.io.IOException("background_image_too_large");
                        }
                        output.write(buffer, 0, readCount);
                    }
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the header dimensions without allocating pixels; a file that cannot be
            // decoded leaves non-positive sizes and is rejected by the check below.
            BitmapFactory.decodeFile(temporaryFile.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || Math.max(bounds.outWidth, bounds.outHeight) > 32768) {
                throw new java.io.IOException("background_image_invalid");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size keeps the decoded image within the decode edge and pixel limits
            // before any pixel memory is taken.
            options.inSampleSize = ImageSizing.sampleSize(
                    bounds.outWidth,
                    bounds.outHeight,
                    ImageSizing.MAX_DECODE_SIDE,
                    ImageSizing.MAX_DECODE_PIXELS
            );
            options.inJustDecodeBounds = false;
            // Turning off density scaling leaves inSampleSize as the only downscale, so the
            // decoded size is predictable.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            Bitmap bitmap = BitmapFactory.decodeFile(temporaryFile.getPath(), options);
            if (bitmap == null) {
                throw new java.io.IOException("background_image_invalid");
            }
            // A missing tag or an unreadable EXIF block falls back to normal orientation instead
            // of failing the import.
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(temporaryFile.getPath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                );
            } catch (java.io.IOException ignored) {
            }
            Matrix matrix = new Matrix();
            // Maps each EXIF orientation to a matrix; for example a 400x300 decode tagged
            // ROTATE_90 becomes 300x400, and TRANSPOSE and TRANSVERSE combine that same rotation
            // with a mirror.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1f, -1f);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(90);
                    matrix.postScale(1f, -1f);
                    break;
                default:
                    break;
            }
            // With no transform the decoded bitmap is returned as is, which avoids a second
            // full-size copy.
            if (matrix.isIdentity()) {
                return bitmap;
            }
            try {
                return Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true
                );
            } finally {
                // The source is recycled whether createBitmap succeeds or throws, so only the
                // transformed copy stays alive.
                bitmap.recycle();
            }
        } finally {
            temporaryFile.delete();
        }
    }

    /**
     * Takes ownership of photo.bitmap: every cancel path recycles it, and apply passes it on
     * inside a new PanelPhoto.
     */
    static void showAdjustDialog(
            final Activity activity,
            final PanelPhotoStore.PanelPhoto photo,
            final ResultCallback callback
    ) {
        // Without a live activity no dialog can be shown, so the bitmap is released and
        // cancellation is reported at once.
        if (activity.isFinishing() || activity.isDestroyed()) {
            photo.bitmap.recycle();
            callback.onCancelled();
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Reads the same panel scale that the overlay uses, defaulting to "100", so the preview
        // frame matches the panel the image will fill.
        int panelScale = PanelScaleParser.parsePanelScale(
                activity.getSharedPreferences("overlay-position", Activity.MODE_PRIVATE)
                        .getString("panelScale", "100")
        );
        // The panel's width divided by the long screen side gives its width-to-height ratio in
        // portrait; for example a scaled width of 540 on a 1080x2400 screen gives 540 / 2400 =
        // 0.225.
        float portraitAspect = (float) LayoutMetrics.computeScaledWidth(
                Math.min(metrics.widthPixels, metrics.heightPixels),
                Math.max(metrics.widthPixels, metrics.heightPixels),
                density,
                panelScale
        ) / Math.max(metrics.widthPixels, metrics.heightPixels);
        // Same ratio with the sides swapped: the scaled width for a landscape screen divided by
        // the short side.
        float landscapeAspect = (float) LayoutMetrics.computeScaledWidth(
                Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels),
                density,
                panelScale
        ) / Math.min(metrics.widthPixels, metrics.heightPixels);
        // The preview opens in the orientation the display is in now; the two buttons below switch
        // between the ratios.
        float initialAspect = metrics.widthPixels > metrics.heightPixels
                ? landscapeAspect
                : portraitAspect;
        // The crop view starts from the photo's stored pan and zoom, so reopening the editor keeps
        // earlier adjustments.
        final CropPreviewView cropView = new CropPreviewView(
                activity,
                photo,
                initialAspect
        );

        final Dialog dialog = new Dialog(
                activity,
                android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen
        );
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF171A20);

        TextView title = new TextView(activity);
        title.setText("调整悬浮窗背景");
        title.setTextSize(20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dpToPx(activity, 22), 0, dpToPx(activity, 10));
        root.addView(title);

        TextView help = new TextView(activity);
        help.setText("拖动调整位置，双指缩放\n保留完整图片，随屏幕比例自动铺满");
        help.setTextSize(13);
        help.setTextColor(0xFFCCD0D9);
        help.setGravity(Gravity.CENTER);
        root.addView(help);

        LinearLayout previewSwitcher = new LinearLayout(activity);
        previewSwitcher.setGravity(Gravity.CENTER);
        Button portraitPreview = createButton(activity, "竖屏预览");
        Button landscapePreview = createButton(activity, "横屏预览");
        previewSwitcher.addView(
                portraitPreview,
                new LinearLayout.LayoutParams(dpToPx(activity, 142), dpToPx(activity, 48))
        );
        previewSwitcher.addView(
                landscapePreview,
                new LinearLayout.LayoutParams(dpToPx(activity, 142), dpToPx(activity, 48))
        );
        root.addView(previewSwitcher);

        portraitPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View unused) {
                cropView.setAspectRatio(portraitAspect);
            }
        });
        landscapePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View unused) {
                cropView.setAspectRatio(landscapeAspect);
            }
        });

        // Zero height with weight 1 gives the preview all the vertical space left over by the
        // title, help text and button rows.
        root.addView(
                cropView,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                )
        );

        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(
                dpToPx(activity, 16),
                dpToPx(activity, 10),
                dpToPx(activity, 16),
                dpToPx(activity, 24)
        );
        Button cancel = createButton(activity, "取消");
        Button apply = createButton(activity, "使用背景");
        actions.addView(
                cancel,
                new LinearLayout.LayoutParams(0, dpToPx(activity, 48), 1f)
        );
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(activity, 48),
                1f
        );
        applyParams.leftMargin = dpToPx(activity, 12);
        actions.addView(apply, applyParams);
        root.addView(actions);

        dialog.setContentView(root);
        // A one-element array lets the anonymous listeners share a mutable flag; whichever of
        // close or apply runs first sets it, and every later attempt does nothing.
        final boolean[] completed = new boolean[]{false};
        // The single cancel path: it recycles the bitmap, dismisses and reports cancellation,
        // guarded by completed so repeated triggers act only once.
        final Runnable close = new Runnable() {
            @Override
            public void run() {
                if (completed[0]) {
                    return;
                }
                completed[0] = true;
                photo.bitmap.recycle();
                dialog.dismiss();
                callback.onCancelled();
            }
        };
        // Only onActivityDestroyed matters: if the host activity dies while the dialog is open,
        // the bitmap is released and cancellation is reported.
        final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity createdActivity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity startedActivity) {
            }

            @Override
            public void onActivityResumed(Activity resumedActivity) {
            }

            @Override
            public void onActivityPaused(Activity pausedActivity) {
            }

            @Override
            public void onActivityStopped(Activity stoppedActivity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity pausedActivity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity destroyedActivity) {
                if (destroyedActivity == activity) {
                    close.run();
                }
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Every dismissal ends here, including the one started by apply; because apply sets
        // completed first, close.run then returns without recycling the bitmap it has just handed
        // out.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface unused) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                close.run();
            }
        });
        // Back press and other dialog cancels go through the same guarded cancel path.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface unused) {
                close.run();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View unused) {
                close.run();
            }
        });
        // The flag is set before dismiss so the dismiss listener cannot recycle the bitmap; the
        // new PanelPhoto shares the same bitmap with the crop view's current pan and zoom.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View unused) {
                if (completed[0]) {
                    return;
                }
                completed[0] = true;
                dialog.dismiss();
                callback.onApplied(new PanelPhotoStore.PanelPhoto(
                        photo.bitmap,
                        cropView.offsetX,
                        cropView.offsetY,
                        cropView.scale
                ));
            }
        });
        // If show throws a RuntimeException the dismiss listener will never fire, so the lifecycle
        // callback is unregistered here and cancellation is reported directly.
        try {
            dialog.show();
        } catch (RuntimeException failure) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            close.run();
        }
    }

    private static Button createButton(Activity activity, String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        return button;
    }

    /**
     * Rounds to the nearest pixel; for example 48 dp at density 2.75 gives 132 px.
     */
    private static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the whole bitmap at imageRect, shades everything outside the rounded cropRect, and
     * turns touches into offsetX, offsetY and scale, which the apply listener reads straight from
     * the fields.
     */
    private static final class CropPreviewView extends View {
        private final Bitmap bitmap;
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint shadePaint = new Paint();
        private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * cropRect is the panel-shaped frame in view coordinates; imageRect is where the full
         * bitmap is drawn, and it is rebuilt from the crop and the pan and zoom values.
         */
        private final RectF cropRect = new RectF();
        private final RectF imageRect = new RectF();
        private final Path clipPath = new Path();
        /**
         * Pan position as a fraction of the image size at the crop centre, kept in range by
         * clampUnit.
         */
        private float offsetX;
        private float offsetY;
        private float scale;
        private float aspectRatio;
        /**
         * Touch-down position and image origin that each move measures its drag against.
         */
        private float startX;
        private float startY;
        private float startRectLeft;
        private float startRectTop;
        /**
         * Zoom and finger distance when the pinch began; a distance of 0 marks a pinch that can no
         * longer continue.
         */
        private float startScale;
        private float startPinchDistance;
        private boolean pinching;

        CropPreviewView(Context context, PanelPhotoStore.PanelPhoto photo, float aspectRatio) {
            super(context);
            bitmap = photo.bitmap;
            offsetX = photo.panX;
            offsetY = photo.panY;
            scale = photo.zoom;
            this.aspectRatio = aspectRatio;
            shadePaint.setColor(0xB8000000);
            borderPaint.setColor(0xFFF4E9D6);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Before the first layout cropRect is still empty, so nothing is drawn.
            if (cropRect.isEmpty()) {
                return;
            }
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
            // Save and restore keep the clip-out limited to the shade, so the border drawn next is
            // not clipped.
            int saveCount = canvas.save();
            canvas.clipOutPath(clipPath);
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
            canvas.restoreToCount(saveCount);
            canvas.drawPath(clipPath, borderPaint);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            updateCropRect();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // One finger pans; once a second finger lands, the rest of the gesture only zooms,
            // until the next ACTION_DOWN resets it.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pinching = false;
                    startX = event.getX();
                    startY = event.getY();
                    startRectLeft = imageRect.left;
                    startRectTop = imageRect.top;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() > 1) {
                        pinching = true;
                        startPinchDistance = pinchDistance(event);
                        startScale = scale;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Zoom scales with the change in finger spacing; for example startScale 1.2
                    // with fingers moving from 200 px to 300 px apart gives 1.8 before clampZoom.
                    if (pinching && event.getPointerCount() > 1 && startPinchDistance > 0f) {
                        scale = ImageSizing.clampZoom(
                                startScale * pinchDistance(event) / startPinchDistance
                        );
                    } else if (!pinching) {
                        // Subtracting the dragged image's left edge from the crop centre gives how
                        // far into the image the centre falls; for example an image 1000 wide
                        // starting at 0 with the crop centre at 500, dragged right by 100, gives
                        // 400, so offsetX becomes 0.4.
                        float translationX = cropRect.centerX() - startRectLeft - event.getX() + startX;
                        float translationY = cropRect.centerY() - startRectTop - event.getY() + startY;
                        offsetX = ImageSizing.clampUnit(
                                translationX / imageRect.width()
                        );
                        offsetY = ImageSizing.clampUnit(
                                translationY / imageRect.height()
                        );
                    }
                    // Rebuilding the image rect after either branch lets the new zoom or pan show
                    // at once.
                    updateImageRect();
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Staying in pinch mode with a zero distance stops the remaining finger from
                    // panning against stale start coordinates and stops the zoom from jumping.
                    pinching = true;
                    startPinchDistance = 0f;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pinching = false;
                    // Reports a click when the gesture ends so accessibility services see the
                    // touch handled as one.
                    performClick();
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * ImageSizing.cropRect returns the image's left, top, right and bottom relative to the
         * crop frame, and these are shifted into view coordinates.
         */
        private void updateImageRect() {
            float[] rect = ImageSizing.cropRect(
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    cropRect.width(),
                    cropRect.height(),
                    offsetX,
                    offsetY,
                    scale
            );
            imageRect.set(
                    cropRect.left + rect[0],
                    cropRect.top + rect[1],
                    cropRect.left + rect[2],
                    cropRect.top + rect[3]
            );
        }

        void setAspectRatio(float aspectRatio) {
            this.aspectRatio = aspectRatio;
            updateCropRect();
            invalidate();
        }

        /**
         * Fits the largest centred rectangle with the chosen aspect ratio inside 88% of the width
         * and 90% of the height; for example a 1000x1600 view at ratio 0.5 gives width min(880,
         * 1440 * 0.5) = 720, height 1440 and bounds (140, 80, 860, 1520).
         */
        private void updateCropRect() {
            // Before layout the size is zero and there is nothing to fit; onSizeChanged calls this
            // again once real sizes exist.
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            float maxWidth = getWidth() * 0.88f;
            float maxHeight = getHeight() * 0.90f;
            float width = Math.min(maxWidth, maxHeight * aspectRatio);
            float height = width / aspectRatio;
            cropRect.set(
                    (getWidth() - width) / 2f,
                    (getHeight() - height) / 2f,
                    (getWidth() + width) / 2f,
                    (getHeight() + height) / 2f
            );
            // The 8 dp rounded path is used both to keep the shade out of the frame and to draw
            // its border.
            clipPath.reset();
            clipPath.addRoundRect(
                    cropRect,
                    dpToPx(getContext(), 8),
                    dpToPx(getContext(), 8),
                    Path.Direction.CW
            );
            // The image rect depends on the crop size, so it is rebuilt every time the frame
            // changes.
            updateImageRect();
        }

        /**
         * Distance between the first two pointers; callers check that at least two are down.
         */
        private static float pinchDistance(MotionEvent event) {
            return (float) Math.hypot(
                    event.getX(0) - event.getX(1),
                    event.getY(0) - event.getY(1)
            );
        }
    }
}
