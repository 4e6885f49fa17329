/*
 * Draws a small edge handle in one of three modes: a circular view showing a user image or the app
 * icon, a user image inside a plain view, or a chevron arrow. Each mode finishes with a progress
 * ring on top. applyPreferences reads the appearance settings and, for the image style, starts an
 * asynchronous bitmap load guarded by a token. setState feeds in progress and pressed state. Both
 * methods update fields and call invalidate, and onDraw then picks the mode from circular,
 * handleStyle and whether a bitmap has arrived. A negative progress draws the full-size handle,
 * and zero or more draws a smaller one.
 */
package com.sky.switcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.util.function.Consumer;

final class HandleView extends View {
    private final int themeColor;
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrowPath = new Path();
    private final Path doubleArrowPath = new Path();
    private final Path clipPath = new Path();
    private String handleStyle = "line";
    private String handleSize = "standard";
    private String handleColor = "default";
    /**
     * Alpha from 0 to 255, derived from the opacity percentage in the preferences.
     */
    private int handleAlpha = 255;
    /**
     * -1 means no image has been requested. It is compared with the stored revision to decide
     * whether to reload.
     */
    private long imageRevision = -1L;
    /**
     * Incremented for each new load and whenever the style leaves image. Pending callbacks compare
     * it with the value they captured.
     */
    private long loadToken = 0L;
    private Bitmap imageBitmap;
    private final boolean rightSide;
    private final boolean circular;
    private Drawable appIcon;
    private Bitmap circularIcon;
    private final RectF imageRect = new RectF();
    /**
     * Negative means no progress is shown, which selects the full-size handle in onDraw.
     */
    private float progress = -1f;

    HandleView(Context context, int themeColor, boolean rightSide) {
        this(context, themeColor, rightSide, false);
    }

    HandleView(Context context, int themeColor, boolean rightSide, boolean circular) {
        super(context);
        this.themeColor = themeColor;
        this.rightSide = rightSide;
        this.circular = circular;
        setClickable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        if (circular) {
            // The oval outline plus setClipToOutline clips all drawing of the circular variant to
            // a circle matching the view bounds.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        }
    }

    void applyPreferences(SharedPreferences prefs) {
        String newStyle = HandleAppearance.appearanceOrDefault(
                "handleStyle", prefs.getString("handleStyle", "line"));
        String newSize = HandleAppearance.appearanceOrDefault(
                "handleSize", prefs.getString("handleSize", "standard"));
        String newColor = HandleAppearance.appearanceOrDefault(
                "handleColor", prefs.getString("handleColor", "default"));
        // Converts the opacity percentage to alpha: "100" gives 255, and "50" gives 127.5, which
        // rounds to 128.
        int newAlpha = Math.round(Integer.parseInt(HandleAppearance.appearanceOrDefault(
                "handleOpacity", prefs.getString("handleOpacity", "100"))) * 2.55f);
        long revision = prefs.getLong("handleImageRevision", 0L);
        // Loads only when switching into the image style or when the stored revision changed.
        // Staying in image style with the same revision keeps the current bitmap.
        if ("image".equals(newStyle)
                && (imageRevision != revision || !"image".equals(handleStyle))) {
            imageRevision = revision;
            final long token = ++loadToken;
            HandleImageStore.loadCachedBitmap(getContext().getApplicationContext(), revision, new Consumer<Bitmap>() {
                @Override public void accept(Bitmap bitmap) {
                    // A newer load was started meanwhile; drop this result.
                    if (token != loadToken) {
                        return;
                    }
                    imageBitmap = bitmap;
                    invalidate();
                }
            });
        } else if (!"image".equals(newStyle)) {
            // Bumping the token makes any load still in flight drop its result, so a late bitmap
            // cannot reappear after leaving the image style. Resetting the revision to -1 forces a
            // reload when the image style is chosen again.
            loadToken++;
            imageBitmap = null;
            imageRevision = -1L;
        }
        // Skips the redraw when nothing visible changed. A newly loaded bitmap triggers its own
        // invalidate in the callback.
        if (handleStyle.equals(newStyle) && handleSize.equals(newSize)
                && handleColor.equals(newColor) && handleAlpha == newAlpha) {
            return;
        }
        handleStyle = newStyle;
        handleSize = newSize;
        handleColor = newColor;
        handleAlpha = newAlpha;
        invalidate();
    }

    /**
     * Cached after the first success. If the lookup throws, the field stays null and the lookup is
     * retried on the next call.
     */
    private Drawable loadAppIcon() {
        if (appIcon != null) {
            return appIcon;
        }
        try {
            appIcon = getContext().getPackageManager()
                    .getApplicationIcon(getContext().getPackageName());
        } catch (Exception ignored) {
            appIcon = null;
        }
        return appIcon;
    }

    /**
     * Renders the app icon at 256x256, crops it to its opaque bounds, and scales it to cover a
     * circle of radius 127 clipped inside a new 256x256 bitmap. The result is cached until it is
     * recycled.
     */
    private Bitmap createCircularIcon() {
        if (circularIcon != null && !circularIcon.isRecycled()) {
            return circularIcon;
        }
        Drawable drawable = loadAppIcon();
        if (drawable == null) {
            return null;
        }

        Bitmap source = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas sourceCanvas = new Canvas(source);
        drawable.setBounds(0, 0, 256, 256);
        drawable.draw(sourceCanvas);

        Rect bounds = findOpaqueBounds(source);
        Bitmap result = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Path clip = new Path();
        float radius = 128f;
        clip.addCircle(radius, radius, radius - 1f, Path.Direction.CW);
        canvas.clipPath(clip);

        float sourceWidth = Math.max(1, bounds.width());
        float sourceHeight = Math.max(1, bounds.height());
        // Taking the larger ratio makes the image cover the circle rather than fit inside it.
        // Example: opaque bounds of 200x160 give max(1.28, 1.6) = 1.6, so the image is drawn
        // 320x256 from x=-32 to 288, and the sides are clipped.
        float scale = Math.max(256f / sourceWidth, 256f / sourceHeight);
        float width = sourceWidth * scale;
        float height = sourceHeight * scale;
        RectF destination = new RectF((256f - width) / 2f, (256f - height) / 2f,
                (256f + width) / 2f, (256f + height) / 2f);
        Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        canvas.drawBitmap(source, bounds, destination, bitmapPaint);
        // The intermediate bitmap is released once drawn, and only the cropped result is kept.
        source.recycle();
        circularIcon = result;
        return circularIcon;
    }

    /**
     * Returns the bounding box of pixels whose alpha exceeds 16, with right and bottom exclusive.
     * If no pixel qualifies, it returns the whole bitmap.
     */
    private static Rect findOpaqueBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The unsigned shift leaves the top byte of the ARGB int, which is alpha from 0 to
                // 255.
                int alpha = pixels[y * width + x] >>> 24;
                if (alpha > 16) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        // right starts at -1 and left at width, so right < left only when no pixel passed the
        // threshold.
        return right < left
                ? new Rect(0, 0, width, height)
                : new Rect(left, top, right + 1, bottom + 1);
    }

    /**
     * Redraws only when a value changes. Progress is compared exactly.
     */
    void setState(float progress, boolean pressed) {
        if (progress != this.progress || pressed != highlighted) {
            this.progress = progress;
            highlighted = pressed;
            invalidate();
        }
    }

    private boolean highlighted;

    @Override protected void onDraw(Canvas canvas) {
        final float density = getResources().getDisplayMetrics().density;
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        boolean shortHandle = progress >= 0f;

        if (circular) {
            // The radius is inset by one density unit from the smaller half-dimension.
            float centerRadius = Math.min(getWidth(), getHeight()) / 2f - density;
            // The user image wins when the image style is active and its bitmap has loaded.
            // Otherwise, including while the load is pending, the app icon is drawn.
            Bitmap iconBitmap = ("image".equals(handleStyle) && imageBitmap != null)
                    ? imageBitmap : createCircularIcon();
            if (iconBitmap != null) {
                drawCircularImage(canvas, iconBitmap, centerX, centerY, centerRadius, density);
            }
            ProgressArc.drawProgressRing(canvas, ringPaint, centerX, centerY, centerRadius,
                    density * 2f, themeColor, progress, highlighted);
            return;
        }

        if ("image".equals(handleStyle) && imageBitmap != null) {
            // The short handle uses a 22dp diameter, and the full handle uses 28dp times the size
            // scale. The radius is then capped so the circle fits in the view with 1dp to spare.
            float diameter = (shortHandle ? 22f : HandleAppearance.handleSizeScale(handleSize) * 28f) * density;
            float radius = Math.min(
                    diameter / 2f,
                    Math.min(getWidth(), getHeight()) / 2f - density);
            drawCircularImage(canvas, imageBitmap, centerX, centerY, radius, density);
            ProgressArc.drawProgressRing(canvas, ringPaint, centerX, centerY, Math.min(getWidth(), getHeight()) / 2f
                    - density * 7f, density * 2f, themeColor, progress, highlighted);
            return;
        }

        // The short arrow's tip extends 7dp past an origin 3.5dp behind centre, so it is centred
        // horizontally. Example: with density 2 and width 40, the origin is at 13 and the tip at
        // 27. The full arrow starts 4dp in from one edge. The apex points right when rightSide is
        // true and left otherwise.
        float originX = shortHandle
                ? centerX + (rightSide ? -3.5f * density : 3.5f * density)
                : (rightSide ? density * 4f : getWidth() - density * 4f);
        float scale = shortHandle ? 1f : HandleAppearance.handleSizeScale(handleSize);
        float halfHeight = (shortHandle ? 5f * density : 7f * density) * scale;
        float stretch = (rightSide ? 7f : -7f) * density * scale;
        float farX = originX + stretch;

        arrowPath.reset();
        arrowPath.moveTo(originX, centerY - halfHeight);
        arrowPath.lineTo(farX, centerY);
        arrowPath.lineTo(originX, centerY + halfHeight);
        // Only the triangle style closes the path, and it is filled in the second pass. Every
        // other style stays an open chevron.
        boolean triangle = "triangle".equals(handleStyle);
        if (triangle) {
            arrowPath.close();
        }
        // The double style appends a second chevron shifted 6dp further in the arrow's direction,
        // so both are stroked together.
        if ("double".equals(handleStyle)) {
            doubleArrowPath.reset();
            doubleArrowPath.moveTo(originX + (rightSide ? 6f : -6f) * density, centerY - halfHeight);
            doubleArrowPath.lineTo(farX + (rightSide ? 6f : -6f) * density, centerY);
            doubleArrowPath.lineTo(originX + (rightSide ? 6f : -6f) * density, centerY + halfHeight);
            arrowPath.addPath(doubleArrowPath);
        }

        // First pass: a wider, dark, translucent stroke that outlines the coloured pass. Its alpha
        // is 60% of handleAlpha. It is set after setColor, which would otherwise supply the alpha
        // from the colour.
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        handlePaint.setStrokeJoin(Paint.Join.ROUND);
        handlePaint.setStrokeWidth(shortHandle ? 3f * density : 4f * density);
        handlePaint.setColor(0x99000000);
        handlePaint.setAlpha(Math.round(handleAlpha * 0.6f));
        canvas.drawPath(arrowPath, handlePaint);

        // Second pass, drawn over the outline in the chosen colour. The triangle is filled rather
        // than stroked.
        handlePaint.setStyle(triangle ? Paint.Style.FILL : Paint.Style.STROKE);
        handlePaint.setStrokeWidth(2f * density);
        handlePaint.setColor(HandleAppearance.handleColorValue(handleColor, themeColor));
        handlePaint.setAlpha(handleAlpha);
        canvas.drawPath(arrowPath, handlePaint);
        // The progress ring is inset 7dp from the smaller half-dimension, as in the image branch.
        ProgressArc.drawProgressRing(canvas, ringPaint, centerX, centerY, Math.min(getWidth(), getHeight()) / 2f
                - density * 7f, density * 2f, themeColor, progress, highlighted);
    }

    /**
     * Draws the bitmap centre-cropped into a circle, then adds two border rings. It does nothing
     * for a null or recycled bitmap, a radius of 1 or less, or an empty bitmap.
     */
    private void drawCircularImage(Canvas canvas, Bitmap bitmap, float centerX, float centerY,
                                    float radius, float density) {
        if (bitmap == null || bitmap.isRecycled() || radius <= 1f) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (width <= 0f || height <= 0f) {
            return;
        }
        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
        float scale = Math.max((radius * 2f) / width, (radius * 2f) / height);
        float drawWidth = width * scale;
        float drawHeight = height * scale;
        imageRect.set(centerX - drawWidth / 2f, centerY - drawHeight / 2f,
                centerX + drawWidth / 2f, centerY + drawHeight / 2f);
        canvas.save();
        canvas.clipPath(clipPath);
        // handlePaint is shared with the arrow drawing, so leftover shader, transfer mode and
        // style are cleared before drawing the bitmap.
        handlePaint.setShader(null);
        handlePaint.setXfermode(null);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAlpha(handleAlpha);
        handlePaint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, imageRect, handlePaint);
        canvas.restore();
        // Dark outer ring and lighter inner ring around the image.
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(Math.max(1f, density));
        handlePaint.setColor(0xFF000000);
        handlePaint.setAlpha(Math.round(handleAlpha * 0.28f));
        // Insetting by half the stroke width keeps the outer ring's stroke inside the image
        // radius.
        canvas.drawCircle(centerX, centerY, Math.max(0f, radius - handlePaint.getStrokeWidth() / 2f), handlePaint);
        handlePaint.setStrokeWidth(Math.max(1f, density * 0.5f));
        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setAlpha(Math.round(handleAlpha * 0.4f));
        canvas.drawCircle(centerX, centerY, Math.max(0f, radius - density), handlePaint);
        // Leaves the shared paint in fill style for later use.
        handlePaint.setStyle(Paint.Style.FILL);
    }
}
