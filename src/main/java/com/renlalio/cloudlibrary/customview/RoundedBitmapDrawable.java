/*
 * Draws a rounded rectangle onto a canvas with one Paint. With the bitmap constructors the paint
 * shades with the bitmap; with the bounds constructors it is a supplied paint or a default stroke.
 * draw uses the current rectangle, which setBounds replaces whenever the drawable is resized. With
 * the bitmap constructors that rectangle stays null until setBounds is called. Intrinsic size
 * comes from the bitmap when there is one, otherwise from the rectangle.
 */
package com.renlalio.cloudlibrary.customview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
    /**
     * x轴的圆角半径
     */
    private float cornerRadiusX;
    /**
     * y轴的圆角半径
     */
    private float cornerRadiusY;
    /**
     * 矩形框
     */
    private RectF bounds;
    /**
     * 画笔
     */
    private Paint paint;

    private Bitmap bitmap;

    public RoundedBitmapDrawable(Bitmap bmp) {
        this(bmp, 30, 30);
    }

    /**
     * Both axes use CLAMP, so where the rectangle extends past the bitmap, its edge pixels are
     * stretched outward. The shader has no matrix, so the bitmap sits unscaled at the canvas
     * origin.
     */
    public RoundedBitmapDrawable(Bitmap bmp, float cornerRadiusX, float cornerRadiusY) {
        bitmap = bmp;
        BitmapShader bs = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bs);
        this.cornerRadiusX = cornerRadiusX;
        this.cornerRadiusY = cornerRadiusY;
    }

    public RoundedBitmapDrawable(RectF bounds) {
        this(bounds, 30, 30, null);
    }

    /**
     * 初始化矩形的角为圆角的矩形框
     *
     * @param bounds        矩形框
     * @param cornerRadiusX x轴的圆角半径
     * @param cornerRadiusY y轴的圆角半径
     * @param paint         画笔，为null时使用透明描边画笔
     */
    public RoundedBitmapDrawable(RectF bounds, float cornerRadiusX, float cornerRadiusY, Paint paint) {
        // The default paint is a transparent 3-pixel stroke outline, so no fill is drawn.
        if (paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true); // 设置画笔为抗锯齿
            this.paint.setStyle(Paint.Style.STROKE); // 设置画笔为描边
            this.paint.setColor(Color.TRANSPARENT);
            this.paint.setStrokeWidth(3);
        } else {
            this.paint = paint;
        }
        this.bounds = bounds;
        this.cornerRadiusX = cornerRadiusX;
        this.cornerRadiusY = cornerRadiusY;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadiusX, cornerRadiusY, paint);
    }

    @Override
    public int getIntrinsicHeight() {

        // The bitmap size wins over the rectangle. For example, a 200x100 bitmap reports height
        // 100 even after larger bounds are set; with neither, the result is 0.
        if (bitmap != null) {
            return bitmap.getHeight();
        } else if (bounds != null) {
            return (int) bounds.height();
        }

        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        if (bitmap != null) {
            return bitmap.getWidth();
        } else if (bounds != null) {
            return (int) bounds.width();
        }

        return 0;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and colour filter act on the single paint, so they affect the bitmap shading or the
     * stroke alike.
     */
    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Rebuilds the float rectangle from the integer bounds so draw follows layout changes.
        // This discards any rectangle given to the constructor.
        bounds = new RectF(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
}
