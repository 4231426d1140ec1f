package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is darkened while it is pressed. Its tag holds the address of the
 * picture it is meant to show (a String), which the grids compare before binding a loaded image.
 */
public class FilterImageView extends ImageView {
    private static final int PRESSED_FILTER = Color.argb(0x60, 0, 0, 0);

    public FilterImageView(Context context) {
        super(context);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            setColorFilter(PRESSED_FILTER, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
