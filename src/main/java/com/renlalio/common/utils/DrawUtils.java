/*
 * Paints the capture overlay onto a given canvas: a white stroke around the frame and a centred
 * white hint text, with sizes scaled by screen density.
 */
package com.renlalio.common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/** The capture overlay: a framing rectangle and a hint line above the bottom edge. */
public class DrawUtils {

    public static void drawRectFrame(Context context, Canvas canvas, Rect rect, Paint paint) {
        // The caller's paint is changed in place and keeps these settings after the call.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // A 2 dp stroke: at density 3 the line is 6 px wide.
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        canvas.drawRect(rect, paint);
    }

    public static void drawHint(String text, Canvas canvas, float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // x is the canvas centre because the text is centre-aligned; y is the baseline 40 dp above
        // the bottom, 120 px up at density 3.
        canvas.drawText(text, canvas.getWidth() / 2f, canvas.getHeight() - 40 * density, paint);
    }
}
