/*
 * Rounded panel background that fills with a multi-stop brightened gradient and can also show a
 * cropped photo underneath, with two inset stroke rings on top. The constructor fixes the corner
 * radii for the orientation and the stroke widths. refreshColors then picks the fill color: the
 * base color, the base color with an alpha override, or an overlay alpha when a photo is set.
 * applyGradientColors turns that color into five gradient stops. onBoundsChange rebuilds the
 * stroke paths, shaders and photo crop for each new size. draw paints the photo clipped to the
 * corners, then the gradient, then the inner and outer strokes.
 */
package com.sky.switcher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;

final class RoundedSwitchDrawable extends GradientDrawable {
    static final int BORDER_WIDTH_DP = 14;
    static final int HIGHLIGHT_ALPHA = 104;
    static final int TRACK_ALPHA = 96;
    static final int KNOB_INSET = 14;
    static final int SHADOW_OFFSET = 8;
    
    private final int baseColor;
    private final int shadeAmount;
    private final boolean isDarkBase;
    private final float[] cornerRadii;
    private final int textColor;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clipPath = new Path();
    private final RectF bitmapBounds = new RectF();
    private final Paint outerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outerStrokePath = new Path();
    private final Paint innerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path innerStrokePath = new Path();
    private final RectF strokeRect = new RectF();
    private int overlayAlpha;
    /**
     * -1 means no override; otherwise it is an alpha from 0 to 255 that replaces the base color's
     * alpha.
     */
    private int colorOverride = -1;
    private PanelPhotoStore.PanelPhoto imageSource;

    RoundedSwitchDrawable(int baseColor, float cornerRadius, float strokeWidth, int brightnessAdjust, int orientation, int textColor) {
        // A provisional two-stop gradient, replaced by refreshColors at the end of the
        // constructor.
        super(GradientDrawable.Orientation.TL_BR, new int[]{brighten(baseColor, brightnessAdjust), baseColor});
        this.baseColor = baseColor;
        this.shadeAmount = brightnessAdjust;
        this.textColor = textColor;
        // Luminance is taken on RGB only, with alpha masked off. Below 0.45 the base counts as
        // dark and gets lighter inner shading.
        this.isDarkBase = ColorContrast.relativeLuminance(baseColor & 0x00FFFFFF) < 0.45d;
        this.cornerRadii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        // Radii come in x/y pairs: top-left, top-right, bottom-right, bottom-left. A negative
        // orientation squares the left corners (pairs 0-1 and 6-7), a positive one squares the
        // right corners, and zero keeps all four rounded.
        if (orientation < 0) {
            cornerRadii[6] = 0f; 
            cornerRadii[7] = 0f; 
            cornerRadii[0] = 0f; 
            cornerRadii[1] = 0f; 
        }
        if (orientation > 0) {
            cornerRadii[2] = 0f; 
            cornerRadii[3] = 0f; 
            cornerRadii[4] = 0f; 
            cornerRadii[5] = 0f; 
        }
        setCornerRadii(cornerRadii);
        outerStrokePaint.setStyle(Paint.Style.STROKE);
        outerStrokePaint.setStrokeWidth(Math.max(1f, strokeWidth * 0.5f));
        innerStrokePaint.setStyle(Paint.Style.STROKE);
        innerStrokePaint.setStrokeWidth(Math.max(1f, strokeWidth * 0.5f));
        refreshColors();
    }

    /**
     * Without a photo, the alpha is raised for contrast against textColor unless an override is
     * set, and the brightening step is fitted to that text. With a photo, shadeAmount is used as
     * is. For example, an amount of 20 gives stops of +20, +10, +0, +2 and +6.
     */
    private void applyGradientColors(int color) {
        int amount = shadeAmount;
        if (imageSource == null) {
            if (colorOverride < 0) {
                color = ColorContrast.raiseAlphaForContrast(color, textColor);
            }
            amount = ColorContrast.fitBrightenStep(color, textColor, shadeAmount);
        }
        setColors(new int[]{
            brighten(color, amount),
            brighten(color, Math.round(amount * 0.48f)),
            color,
            brighten(color, Math.round(amount * 0.12f)),
            brighten(color, Math.round(amount * 0.30f)),
        });
    }

    /**
     * The crop is recomputed after the colors. A null source leaves an empty clip path and no
     * photo is drawn.
     */
    void setImageSource(PanelPhotoStore.PanelPhoto source) {
        imageSource = source;
        refreshColors();
        updateBitmapBounds();
        invalidateSelf();
    }

    void setColorOverride(int color) {
        // Any negative value clears the override; other values are clamped, so 300 becomes 255.
        colorOverride = color < 0 ? -1 : Math.max(0, Math.min(255, color));
        refreshColors();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The photo goes first, so the gradient, whose alpha comes from overlayAlpha, tints it
        // from above.
        if (imageSource != null) {
            int checkpoint = canvas.save();
            canvas.clipPath(clipPath);
            // The drawable's own alpha is applied to the photo and both strokes, as well as the
            // gradient.
            bitmapPaint.setAlpha(getAlpha());
            canvas.drawBitmap(imageSource.bitmap, null, bitmapBounds, bitmapPaint);
            canvas.restoreToCount(checkpoint);
        }
        super.draw(canvas);
        innerStrokePaint.setAlpha(getAlpha());
        canvas.drawPath(innerStrokePath, innerStrokePaint);
        outerStrokePaint.setAlpha(getAlpha());
        canvas.drawPath(outerStrokePath, outerStrokePaint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBitmapBounds();
        // Insets by half the stroke width so the outer stroke lies fully inside the bounds. A 2px
        // stroke insets by 1px.
        float inset = outerStrokePaint.getStrokeWidth() / 2f;
        strokeRect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        outerStrokePath.reset();
        innerStrokePath.reset();
        // For bounds too small to hold a stroke, both paths stay empty and the method returns
        // before the shaders are rebuilt.
        if (strokeRect.width() <= 0f || strokeRect.height() <= 0f) return;
        float[] strokeRadii = cornerRadii.clone();
        // Shrinks each radius by the inset, floored at 0, so the stroke curve follows the fill's
        // corners.
        for (int index = 0; index < strokeRadii.length; index++) strokeRadii[index] = Math.max(0f, strokeRadii[index] - inset);
        outerStrokePath.addRoundRect(strokeRect, strokeRadii, Path.Direction.CW);
        // With a 2px stroke, the outer line centers 1px in and covers 0 to 2px, while the inner
        // rect moves a further 3px in to 4px and covers 3 to 5px. This leaves a 1px gap between
        // the two rings.
        float innerInset = inset + outerStrokePaint.getStrokeWidth();
        strokeRect.inset(innerInset, innerInset);
        for (int index = 0; index < strokeRadii.length; index++) strokeRadii[index] = Math.max(0f, strokeRadii[index] - innerInset);
        if (strokeRect.width() > 0f && strokeRect.height() > 0f) {
            innerStrokePath.addRoundRect(strokeRect, strokeRadii, Path.Direction.CW);
        }
        // A diagonal white highlight from top-left to bottom-right, strongest at the start and
        // faint in the middle.
        outerStrokePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
            new int[]{Color.argb(HIGHLIGHT_ALPHA, 255, 255, 255), 0x28FFFFFF, 0x08FFFFFF, 0x30FFFFFF},
            new float[]{0f, 0.24f, 0.70f, 1f}, Shader.TileMode.CLAMP));
        // Vertical dark shading that is heaviest at the bottom and stronger on light bases than on
        // dark ones.
        innerStrokePaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
            new int[]{isDarkBase ? 0x08000000 : 0x10000000, 0x00000000, isDarkBase ? 0x18000000 : 0x24000000},
            new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
    }

    /**
     * The clip path uses the same corner radii as the fill. ImageSizing.cropRect returns left,
     * top, right and bottom offsets, which are added to the bounds origin.
     */
    private void updateBitmapBounds() {
        Rect b = getBounds();
        clipPath.reset();
        if (imageSource == null || b.isEmpty()) return;
        clipPath.addRoundRect(new RectF(b), cornerRadii, Path.Direction.CW);
        float[] crop = ImageSizing.cropRect(imageSource.bitmap.getWidth(), imageSource.bitmap.getHeight(),
            b.width(), b.height(), imageSource.panX, imageSource.panY, imageSource.zoom);
        bitmapBounds.set(b.left + crop[0], b.top + crop[1], b.left + crop[2], b.top + crop[3]);
    }

    /**
     * Clamped to 0 to 255. It only affects the fill while a photo is set.
     */
    void setOverlayAlpha(int alpha) {
        overlayAlpha = Math.max(0, Math.min(255, alpha));
        refreshColors();
        invalidateSelf();
    }

    private void refreshColors() {
        if (imageSource == null) {
            // An override replaces the base alpha byte. For example, override 128 with base
            // 0xFF3366AA gives 0x803366AA.
            applyGradientColors(colorOverride < 0 ? baseColor : ((colorOverride & 0xFF) << 24) | (baseColor & 0x00FFFFFF));
            return;
        }
        applyGradientColors((overlayAlpha << 24) | (baseColor & 0x00FFFFFF));
    }

    /**
     * Adds the amount to each RGB channel, caps each channel at 255, and keeps the alpha.
     */
    private static int brighten(int color, int amount) {
        return Color.argb(Color.alpha(color), Math.min(255, Color.red(color) + amount), Math.min(255, Color.green(color) + amount), Math.min(255, Color.blue(color) + amount));
    }
}
