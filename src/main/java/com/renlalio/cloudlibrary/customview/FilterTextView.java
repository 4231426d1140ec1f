/*
 * Darkens a pressed TextView in two ways: each compound drawable gets a translucent black SRC_ATOP
 * tint, and the whole view fades to 60% alpha; releasing clears both.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text and drawables are darkened while it is pressed.
 */
public class FilterTextView extends TextView {
    private static final int PRESSED_FILTER = Color.argb(0x60, 0, 0, 0);

    public FilterTextView(Context context) {
        super(context);
    }

    public FilterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // getCompoundDrawables gives four slots (left, top, right, bottom), and any of them may be
        // null, hence the check.
        for (Drawable d : getCompoundDrawables()) {
            if (d != null) {
                if (pressed) {
                    d.setColorFilter(PRESSED_FILTER, PorterDuff.Mode.SRC_ATOP);
                } else {
                    d.clearColorFilter();
                }
            }
        }
        setAlpha(pressed ? 0.6f : 1f);
    }
}
