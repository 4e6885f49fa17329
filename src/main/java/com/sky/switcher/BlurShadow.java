/*
 * Builds a blurred alpha mask of a bitmap for drawing as a shadow, keeping the source, the mask,
 * the offset extractAlpha reports for placing it, and the blur scale in source pixels.
 */
package com.sky.switcher;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

final class BlurShadow {
    final Bitmap source;
    final Bitmap blurred;
    final int offsetX;
    final int offsetY;
    final float scale;

    private BlurShadow(Bitmap source, Bitmap blurred, int offsetX, int offsetY, float scale) {
        this.source = source;
        this.blurred = blurred;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
    }

    static BlurShadow create(Bitmap source, int renderSize, float blurRadius) {
        // Ratio of source pixels to render size: a 300-pixel bitmap drawn at 100 gives 3, so
        // radius 4 blurs by 21.6 with scale 12; the 0.5 floor keeps the mask radius positive.
        float sourceDpr = (float) Math.max(source.getWidth(), source.getHeight()) / Math.max(1, renderSize);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setMaskFilter(new BlurMaskFilter(Math.max(0.5f, blurRadius * 1.8f * sourceDpr), BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        Bitmap blurred = source.extractAlpha(paint, offset);
        return new BlurShadow(source, blurred, offset[0], offset[1], blurRadius * sourceDpr);
    }

    int byteCount() { return source.getByteCount() + blurred.getByteCount(); }
}
