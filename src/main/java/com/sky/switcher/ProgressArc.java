package com.sky.switcher;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** The progress ring the handle and the header icons draw around themselves. */
final class ProgressArc {
    private ProgressArc() {}

    /**
     * Draws nothing for a negative progress; otherwise a faint track and a clockwise arc from the
     * top, as RingProgressView does. active draws both at full strength.
     */
    static void drawProgressRing(Canvas canvas, Paint paint, float cx, float cy, float radius, float stroke,
                                 int color, float progress, boolean active) {
        if (progress < 0f || radius <= 0f) return;
        RectF bounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(active ? stroke * 1.5f : stroke);
        paint.setColor(color);
        paint.setAlpha(active ? 96 : 48);
        canvas.drawOval(bounds, paint);
        paint.setColor(color);
        paint.setAlpha(active ? 255 : 200);
        canvas.drawArc(bounds, -90f, Math.min(1f, progress) * 360f, false, paint);
    }
}
