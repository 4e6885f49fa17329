/*
 * A clickable view whose colours are fixed at construction and whose drawing is computed only from
 * its size and screen density. It draws a filled and outlined capsule around the centre, with a
 * four-pointed star inside it.
 */
package com.sky.switcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** 圆角胶囊底 + 描边 + 居中四角星图标 */
final class CheckBoxView extends View {

    private final int fillColor;
    private final int checkColor;
    private final int strokeColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CheckBoxView(Context context, int fillColor, int checkColor, int strokeColor) {
        super(context);
        this.fillColor = fillColor;
        this.checkColor = checkColor;
        this.strokeColor = strokeColor;
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The half-sizes are capped at 14 dp by 28 dp, or at half the view when that is smaller.
        // For example, at density 2 a 40 by 200 px view gives a half-width of 20 and a half-height
        // of 56.
        float boxWidth = Math.min(14f * density, getWidth() / 2f);
        float boxHeight = Math.min(28f * density, getHeight() / 2f);
        // The corner radius equals the largest half-width, so an unclamped box has fully round
        // ends.
        float corner = 14f * density;
        float left = cx - boxWidth;
        float top = cy - boxHeight;
        float right = cx + boxWidth;
        float bottom = cy + boxHeight;
        RectF rect = new RectF(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawRoundRect(rect, corner, corner, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 1 dp and is centred on the same rectangle, so it overlaps the fill edge by
        // half its width.
        paint.setStrokeWidth(1f * density);
        paint.setColor(strokeColor);
        canvas.drawRoundRect(rect, corner, corner, paint);
        Path path = new Path();
        // The outer star points reach size from the centre, and the inner corners sit at 24
        // percent of that on the diagonals, which gives the concave four-pointed shape.
        float size = Math.min(9f * density, boxWidth);
        float inner = size * 0.24f;
        path.moveTo(cx, cy - size);
        path.lineTo(cx + inner, cy - inner);
        path.lineTo(cx + size, cy);
        path.lineTo(cx + inner, cy + inner);
        path.lineTo(cx, cy + size);
        path.lineTo(cx - inner, cy + inner);
        path.lineTo(cx - size, cy);
        path.lineTo(cx - inner, cy - inner);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(checkColor);
        canvas.drawPath(path, paint);
    }
}
