/*
 * A full-screen, focusable popup with a ColorDrawable background and the AnimBottom animation
 * style. It dismisses when a touch is released outside its child with id pop_layout. The show
 * variants place it by gravity, just above a given view, or near a tap point, opening below the
 * point in the top half of the screen and above it in the bottom half.
 */
package com.renlalio.cloudlibrary.customview;

import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renlalio.cloudlib.R;
import com.renlalio.common.utils.AppUtils;

public class YfPopupWindow extends PopupWindow {

    private View contentView;

    public YfPopupWindow(View contentView) {
        this.contentView = contentView;
        init();
    }

    private void init() {
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        setBackgroundDrawable(dw);
        // While pop_layout exists, every touch is consumed, and an ACTION_UP outside its left,
        // top, right and bottom bounds dismisses; without pop_layout the touch is left unhandled.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View pop_layout = contentView.findViewById(R.id.pop_layout);
                if (pop_layout != null) {
                    int height = pop_layout.getTop();
                    int Bottomeight = pop_layout.getBottom();
                    int Lefteight = pop_layout.getLeft();
                    int Righteight = pop_layout.getRight();

                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < height || y > Bottomeight || x < Lefteight
                                || x > Righteight) {
                            dismiss();
                        }
                    }
                    return true;
                }

                return false;
            }
        });
    }

    public void show(View view, int gravity) {
        showAtLocation(view, gravity, 0, 0);
    }

    public void showUp(View v, int ydelta) {
        // measure(0,0) passes unspecified specs, so this is the content's natural height; the
        // popup's bottom then sits ydelta pixels above v's top on screen.
        contentView.measure(0,0);
        int popupHeight = contentView.getMeasuredHeight();
        int[] location = new int[2];

        v.getLocationOnScreen(location);
        showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - popupHeight - ydelta);
    }

    public void show(View v, int x, int y) {
        int deltaY = AppUtils.dp2px(v.getContext(), 60);
        show(v, x, y, deltaY);
    }

    //在点击位置上下显示popupwindow
    public void show(View v, int x, int y, int deltaY) {
        contentView.measure(0,0);
        int popupWidth = contentView.getMeasuredWidth();
        int popupHeight = contentView.getMeasuredHeight();
        int locationX = x;
        // The tap y is first moved 44dp down.
        int locationY = y + AppUtils.dp2px(v.getContext(), 44);

        DisplayMetrics dm = AppUtils.getScreenMetrics(v.getContext());
        // Centred on x when half the width fits on both sides; otherwise right-aligned to x only
        // if less than a full width remains to the right, else left-aligned at x. Example: screen
        // 1080, width 400, x 1000 leaves 80 on the right, so the left edge is 600.
        if(x > popupWidth / 2 && dm.widthPixels - x > popupWidth / 2){
            locationX -= popupWidth / 2;
        } else {
            if (dm.widthPixels - x < popupWidth ){
                locationX -= popupWidth;
            }
        }
        // In the top half the popup moves a further deltaY down; in the bottom half its bottom
        // edge is placed deltaY above the shifted point.
        if (locationY < dm.heightPixels /2){
            locationY += deltaY;
        } else {
            locationY = locationY - popupHeight - deltaY;
        }
        showAtLocation(v, Gravity.NO_GRAVITY, locationX, locationY);
    }

}
