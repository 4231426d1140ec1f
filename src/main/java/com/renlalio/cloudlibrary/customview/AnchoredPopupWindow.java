/*
 * A full-screen popup wrapped around a caller-supplied content view, dimmed by a translucent black
 * backdrop and dismissed when a touch ends outside the inner view with id popupContent. The
 * constructor applies all window settings once. The show methods then place the window: centred on
 * the screen or on a view, near an x/y point (flipped above or below by screen half), vertically
 * centred, or just above an anchor view. The touch interceptor forwards events to the content only
 * while outside touches are disabled.
 */
package com.renlalio.cloudlibrary.customview;

import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.renlalio.cloudlibrary.R;
import com.renlalio.common.utils.AppUtils;

public class AnchoredPopupWindow extends PopupWindow {
    /**
     * The popup's root view; the positioning code measures it to size the window.
     */
    private View contentView;
    public AnchoredPopupWindow(View contentView)
    {
        this.contentView = contentView;
        setupPopup();
    }

    private void setupPopup()
    {
        setContentView(contentView);
        setWidth(-1);
        setHeight(-1);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.popupAnimation);
        setBackgroundDrawable(new ColorDrawable(0xb0000000));
        // Bounds come from popupContent's getTop/getBottom/getLeft/getRight, which are relative to
        // its parent, and are compared with event coordinates relative to contentView. Returning
        // true consumes every touch on the backdrop.
        contentView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                View view2 = contentView.findViewById(R.id.popupContent);
                if(view2 == null)
                    return false;
                int top = view2.getTop();
                int bottom = view2.getBottom();
                int left = view2.getLeft();
                int right = view2.getRight();
                int x = (int)event.getX();
                int y = (int)event.getY();
                // dismiss when the touch is released outside the inner content
                if(event.getAction() == 1 && (y < top || y > bottom || x < left || x > right))
                    dismiss();
                return true;
            }
        });
        setTouchInterceptor((view, motionevent) ->  handleTouch(view, motionevent));
    }

    /**
     * Setup sets outside-touchable, so by default nothing is forwarded and false is returned. Only
     * if outside-touchable is later turned off are events passed to the content and, while the
     * window stays focusable, consumed.
     */
    private boolean handleTouch(View view, MotionEvent motionevent)
    {
        if(!isOutsideTouchable())
        {
            View view2 = getContentView();
            if(view2 != null)
                view2.dispatchTouchEvent(motionevent);
        }
        return isFocusable() && !isOutsideTouchable();
    }

    public void showAt(View view, int gravity)
    {
        showAtLocation(view, gravity, 0, 0);
    }

    public void showNear(View view, int x, int y)
    {
        showAnchored(view, x, y, AppUtils.dp2px(view.getContext(), 60.0F));
    }

    /**
     * measure(0, 0) uses UNSPECIFIED specs to get the content's natural size before it is shown.
     * Example with a 1080 px screen and a 400 px wide popup: x=100 stays 100 (left edge at the
     * point), x=500 becomes 300 (centred), x=1000 becomes 600 (right edge at the point).
     */
    public void showAnchored(View view, int x, int y, int bearing)
    {
        contentView.measure(0, 0);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        DisplayMetrics dm = AppUtils.getScreenMetrics(view.getContext());
        int halfWidth = width / 2;
        if(x > halfWidth && dm.widthPixels - x > halfWidth)
            x -= halfWidth;
        else
        if(dm.widthPixels - x < width)
            x -= width;
        // Starts 44 dp below y. In the upper half of the screen it drops a further bearing px.
        // Otherwise the whole height plus bearing is subtracted, so the popup sits above the
        // point.
        int top = y + AppUtils.dp2px(view.getContext(), 44.0F);
        if(top < dm.heightPixels / 2)
            top += bearing;
        else
            top -= height + bearing;
        showAtLocation(view, 0, x, top);
    }

    public void showAnchoredCentered(View view, int x, int y, int bearing)
    {
        contentView.measure(0, 0);
        int width = contentView.getMeasuredWidth();
        int height = contentView.getMeasuredHeight();
        DisplayMetrics dm = AppUtils.getScreenMetrics(view.getContext());
        int halfWidth = width / 2;
        if(x > halfWidth && dm.widthPixels - x > halfWidth)
            x -= halfWidth;
        else
        if(dm.widthPixels - x < width)
            x -= width;
        int top = y + AppUtils.dp2px(view.getContext(), 44.0F);
        if(top < dm.heightPixels / 2)
            top += bearing;
        else
            top -= height + bearing;
        // Gravity 3 gives no vertical gravity, so the window manager centres the window vertically
        // and reads y as an offset from that centre. Subtracting half the screen minus half the
        // popup turns the top coordinate into that offset.
        top -= dm.heightPixels / 2 - height / 2;
        showAtLocation(view, 3, x, top);
    }

    public void showAboveView(View anchor, int yOffset)
    {
        contentView.measure(0, 0);
        int height = contentView.getMeasuredHeight();
        int location[] = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0];
        int top = location[1];
        // Puts the popup's bottom edge yOffset px above the anchor's top, with its left edge on
        // the anchor's left.
        top -= height + yOffset;
        showAtLocation(anchor, 0, x, top);
    }

}
