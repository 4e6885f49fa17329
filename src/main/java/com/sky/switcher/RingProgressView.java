/*
 * Draws a thin ring over a FrameLayout's own content. setProgress clamps and stores a fraction and
 * requests a redraw. onSizeChanged fits the circle inside the view, and onDraw paints a full track
 * plus a clockwise arc that starts at the top.
 */
package com.sky.switcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * 圆环进度容器：一圈底环 + 自顶部起顺时针绘制的进度弧，两种颜色由调用方传入。
 */
final class RingProgressView extends FrameLayout {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final float mStrokeWidth;

    /** 0..1 为有效进度；-1 表示无进度数据。进度不大于 0 时不绘制环。 */
    private float mProgress = -1f;

    RingProgressView(Context context, int trackColor, int progressColor) {
        super(context);
        // FrameLayout skips onDraw by default, so without this call the ring is never drawn.
        setWillNotDraw(false);
        setClipChildren(false);
        mStrokeWidth = 2f * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(mStrokeWidth);
        mTrackPaint.setColor(trackColor);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(progressColor);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setProgress(float progress) {
        float value;
        // NaN, infinity and negative values become -1, and values above 1 become 1. invalidate
        // runs only when the stored value actually changes.
        if (Float.isNaN(progress) || Float.isInfinite(progress) || progress < 0f) {
            value = -1f;
        } else {
            value = Math.min(1f, progress);
        }
        if (Float.compare(value, mProgress) != 0) {
            mProgress = value;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both 0 and -1 draw nothing, not even the track.
        if (mProgress <= 0f) return;
        canvas.drawOval(mArcBounds, mTrackPaint);
        canvas.drawArc(mArcBounds, -90f, mProgress * 360f, false, mProgressPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The radius is inset by half the stroke so the stroke stays inside the view: 48x48 px
        // with a 4 px stroke gives radius 22 and bounds from 2 to 46.
        float radius = Math.max(0f, (Math.min(w, h) - mStrokeWidth) / 2f);
        mArcBounds.set(w / 2f - radius, h / 2f - radius,
                w / 2f + radius, h / 2f + radius);
    }
}
