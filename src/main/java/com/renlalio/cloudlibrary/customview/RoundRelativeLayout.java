/*
 * A RelativeLayout that paints a rounded rectangle behind its children. A filled outer shape in
 * outerColor is covered by an inner shape in innerColor, inset by borderWidth on each side, so the
 * uncovered edge forms a border. The colours, border width and corner radius come from XML
 * attributes, with defaults of 1 dp for the border and 3 dp for the radius.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.renlalio.cloudlibrary.R;

/**
 * 自定义的Layout，绘制圆角效果和描边效果
 */

public class RoundRelativeLayout extends RelativeLayout {
    private Paint innerPaint, outerPaint;
    private float borderWidth;
    private float cornerRadius = 0;
    private int innerColor;
    private int outerColor;

    public RoundRelativeLayout(Context context) {
        this(context, null);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // ViewGroups skip onDraw by default. Without this line the background shapes would never
        // be painted.
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundRelativeLayout);
        innerColor = a.getColor(R.styleable.RoundRelativeLayout_innerColor, getResources().getColor(R.color.round_layout_inner));
        outerColor = a.getColor(R.styleable.RoundRelativeLayout_outerColor, getResources().getColor(R.color.round_layout_outer));
        borderWidth = a.getDimension(R.styleable.RoundRelativeLayout_borderWidth, dpToPx(1));
        cornerRadius = a.getDimension(R.styleable.RoundRelativeLayout_cornerRadius, dpToPx(3));
        a.recycle();

        outerPaint = new Paint();
        outerPaint.setAntiAlias(true);
        outerPaint.setStrokeJoin(Paint.Join.ROUND);
        outerPaint.setStrokeCap(Paint.Cap.ROUND);
        outerPaint.setColor(outerColor);// 边框的颜色
        outerPaint.setStyle(Paint.Style.FILL);// 设置填空的样式

        // 内部的圆角矩形
        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setStrokeJoin(Paint.Join.ROUND);
        innerPaint.setStrokeCap(Paint.Cap.ROUND);
        innerPaint.setColor(innerColor);
        innerPaint.setStyle(Paint.Style.FILL);

    }

    /**
     * The conversion is truncated to whole pixels. For example, 1 dp at a density of 1.5 gives 1
     * px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    @Override
    protected void onDraw(Canvas canvas) {
        RectF outer = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // onDraw runs before the children are drawn, so both shapes lie underneath the child
        // views.
        canvas.drawRoundRect(outer, cornerRadius, cornerRadius, outerPaint);
        // The inner shape is inset by borderWidth, so with a 1 px border only a 1 px ring of the
        // outer colour stays visible.
        RectF inner = new RectF(borderWidth, borderWidth, getMeasuredWidth() - borderWidth, getMeasuredHeight() - borderWidth);
        canvas.drawRoundRect(inner, cornerRadius, cornerRadius, innerPaint);
    }

}
