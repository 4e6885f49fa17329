/*
 * Draws one named line icon, centered and scaled to 24dp, and then a progress ring around it. The
 * glyphs are laid out on a 24-unit grid. setProgressState stores the progress value and active
 * flag and requests a redraw, and onDraw reads them each time it paints. A name that matches none
 * of the branches draws no glyph, only the ring.
 */
package com.sky.switcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class IconView extends View {
    private final String iconName;
    private final int strokeColor;
    private final int ringColor;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds -1 until setProgressState supplies a value, and is passed to the ring unchanged.
     */
    private float progress = -1f;
    private boolean active;

    IconView(Context context, String name, int color) {
        this(context, name, color, color);
    }

    IconView(Context context, String name, int color, int haloColor) {
        super(context);
        iconName = name;
        strokeColor = color;
        ringColor = haloColor;
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.7f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    void setProgressState(float foregroundMs, boolean activeSync) {
        // Exact comparison, so a repeated identical state triggers no redraw.
        if (foregroundMs == progress && activeSync == active) return;
        progress = foregroundMs;
        active = activeSync;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Re-applies the constructor's stroke settings on every draw, so the glyph is always drawn
        // with them.
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1.7f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The 24-unit box becomes 24dp. At density 2 it is 48px with scale 2, and a 64px-wide view
        // offsets it by (64-48)/2 = 8px to center it.
        float size = 24f * getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        if ("home".equals(iconName)) {
            Path path = new Path();
            path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10);
            path.moveTo(5, 9); path.lineTo(5, 21); path.lineTo(10, 21); path.lineTo(10, 14);
            path.lineTo(14, 14); path.lineTo(14, 21); path.lineTo(19, 21); path.lineTo(19, 9);
            canvas.drawPath(path, strokePaint);
        } else if ("close".equals(iconName)) {
            canvas.drawLine(6, 6, 18, 18, strokePaint); canvas.drawLine(18, 6, 6, 18, strokePaint);
        } else if ("grid".equals(iconName)) {
            for (int x : new int[]{4, 14}) for (int y : new int[]{4, 14}) {
                canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, strokePaint);
            }
        } else if ("list".equals(iconName)) {
            // Rows at y = 5, 12 and 19, each a short dot segment followed by a long line.
            for (int y = 5; y <= 19; y += 7) { canvas.drawLine(4, y, 5, y, strokePaint); canvas.drawLine(9, y, 20, y, strokePaint); }
        } else if ("sort".equals(iconName)) {
            canvas.drawLine(7, 4, 7, 20, strokePaint); canvas.drawLine(4, 7, 7, 4, strokePaint); canvas.drawLine(10, 7, 7, 4, strokePaint);
            canvas.drawLine(17, 4, 17, 20, strokePaint); canvas.drawLine(14, 17, 17, 20, strokePaint); canvas.drawLine(20, 17, 17, 20, strokePaint);
        } else if ("dense".equals(iconName)) {
            // A 3x3 grid of touching 6-unit cells at x and y values of 3, 9 and 15.
            for (int x = 3; x <= 15; x += 6) for (int y = 3; y <= 15; y += 6) canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, strokePaint);
        } else if ("store".equals(iconName)) {
            canvas.drawRoundRect(4, 6, 20, 21, 2, 2, strokePaint); canvas.drawLine(3, 3, 21, 3, strokePaint);
            canvas.drawLine(12, 9, 12, 17, strokePaint); canvas.drawLine(9, 14, 12, 17, strokePaint); canvas.drawLine(15, 14, 12, 17, strokePaint);
        }
        // Restores the canvas first, so the ring is drawn in view pixels rather than the 24-unit
        // scale.
        canvas.restore();
        float density = getResources().getDisplayMetrics().density;
        // Radius is half the smaller side minus 4dp. For example, a 48x48px view at density 2
        // gives 24 - 8 = 16px with a 4px stroke.
        ProgressArc.drawProgressRing(canvas, ringPaint, getWidth() / 2f, getHeight() / 2f,
            Math.min(getWidth(), getHeight()) / 2f - 4f * density, 2f * density, ringColor, progress, active);
    }
}
