package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;

/**
 * 该类为原生SlidingDrawer的重写类
 * 替换其中拦截判断逻辑
 */
public class YfSlidingDrawer extends SlidingDrawer {

    /**
     * Creates a new SlidingDrawer from a specified set of attributes defined in XML.
     *
     * @param context  The application's environment.
     * @param attrs    The attributes defined in XML.
     * @param defStyle The style to apply to this widget.
     */
    public YfSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YfSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 重写该方法，触摸点落在内容视图内时不拦截，使SlidingDrawer的子控件可以自行消化点击事件
     *
     * @param event MotionEvent
     * @return 返回是否拦截
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The content view is looked up again on every touch event.
        View contentView = findViewById(R.id.sld_ll_content);

        // Raw coordinates are relative to the screen, not to this view.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        // Touches inside the content are not intercepted, so its children get them. Only touches
        // elsewhere reach the drawer's own handling.
        if (BusinessUtil.pointInView(new Point(x, y), contentView)) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
