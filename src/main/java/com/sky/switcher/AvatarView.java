/*
 * An ImageView that draws either an image with a soft shadow and highlight behind it, or a rounded
 * square with one uppercase character when no image is set. setAvatar and setLetter each clear the
 * other's state, so only one of the two looks is active at a time. Any drawable set directly
 * through setImageDrawable drops the shadow, so it draws as a plain image. The letter look is
 * drawn by hand in onDraw and skips the ImageView drawing entirely.
 */
package com.sky.switcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Locale;

final class AvatarView extends ImageView {

    /**
     * Colour of the darker blurred copy drawn below the image; the constructor sets it to black at
     * 0x40 alpha.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Colour of the faint blurred copy drawn slightly above the image.
     */
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Non-null only after setAvatar; while set, onDraw paints two blurred copies under the image.
     */
    private BlurShadow avatar;
    /**
     * Either empty or exactly one code point, uppercased by setLetter.
     */
    private String letter = "";

    AvatarView(Context context) {
        super(context);
        shadowPaint.setColor(0x40000000);
        highlightPaint.setColor(0x10fff8eb);
        backgroundPaint.setColor(0x1affffff);
        textPaint.setColor(0x99ffffff);
    }

    /**
     * Only affects the letter look; the shadow paints keep their constructor colours.
     */
    void setColors(int background, int text) {
        backgroundPaint.setColor(background);
        textPaint.setColor(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The letter look applies only when no avatar is set; the method returns early so
        // super.onDraw never runs for it.
        if (avatar == null && !letter.isEmpty()) {
            drawLetterAvatar(canvas);
            return;
        }
        if (avatar != null) {
            canvas.save();
            // Repeats the padding-plus-image-matrix transform ImageView uses for its drawable,
            // then rescales from the drawable's intrinsic size to source bitmap pixels. For
            // example, an intrinsic width of 200 over a 100 px source gives a scale of 2, so the
            // blurred bitmap lines up with the drawn image.
            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.concat(getImageMatrix());
            canvas.scale(
                    (float) getDrawable().getIntrinsicWidth() / avatar.source.getWidth(),
                    (float) getDrawable().getIntrinsicHeight() / avatar.source.getHeight()
            );
            // 底部深投影
            canvas.drawBitmap(avatar.blurred, avatar.offsetX, avatar.offsetY + avatar.scale * 1.2F, shadowPaint);
            // 顶部淡光
            canvas.drawBitmap(avatar.blurred, avatar.offsetX, avatar.offsetY - avatar.scale * 0.3F, highlightPaint);
            // The transform is restored before super.onDraw, so the real image is drawn normally
            // on top of both blurred copies.
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // ImageView.setImageBitmap routes through this override, so avatar is cleared on every
        // image change, including the one inside setAvatar.
        avatar = null;
        if (drawable instanceof BitmapDrawable) ((BitmapDrawable) drawable).setFilterBitmap(true);
        super.setImageDrawable(drawable);
    }

    void setAvatar(BlurShadow shadow) {
        setImageBitmap(shadow.source);
        // Assigned after setImageBitmap, because that call passes through setImageDrawable and
        // resets avatar to null.
        avatar = shadow;
        letter = "";
    }

    void setLetter(String value) {
        // A null, empty or all-whitespace value clears the letter but leaves any current image in
        // place.
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            letter = "";
            invalidate();
            return;
        }
        // Measures by code points so that a character outside the Basic Multilingual Plane, such
        // as an emoji, is not cut into half a surrogate pair.
        int next = normalized.offsetByCodePoints(0, 1);
        // Locale.ROOT keeps the uppercasing the same on every device locale.
        letter = normalized.substring(0, next).toUpperCase(Locale.ROOT);
        avatar = null;
        // Removes the image, so onDraw falls through to the letter look.
        setImageDrawable(null);
        invalidate();
    }

    private void drawLetterAvatar(Canvas canvas) {
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn before layout or when padding leaves no room.
        if (availableWidth <= 0 || availableHeight <= 0) return;

        // The square uses the smaller free side and is centred along the other side.
        float size = Math.min(availableWidth, availableHeight);
        float left = getPaddingLeft() + (availableWidth - size) / 2F;
        float top = getPaddingTop() + (availableHeight - size) / 2F;
        float radius = size * 0.22F;
        canvas.drawRoundRect(left, top, left + size, top + size, radius, radius, backgroundPaint);

        textPaint.setTextSize(size * 0.46F);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent centres the glyph box
        // vertically. For example, with size 100, top 0, ascent -37 and descent 10, the baseline
        // is 50 + 13.5 = 63.5.
        float baseline = top + size / 2F - (metrics.ascent + metrics.descent) / 2F;
        canvas.drawText(letter, left + size / 2F, baseline, textPaint);
    }
}
