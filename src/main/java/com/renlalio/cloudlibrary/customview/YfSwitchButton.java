package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The on/off switch of the drawing screen's opening popups. setCheckedImmediately sets the state
 * without the thumb's slide, as when a popup opens on an existing opening.
 */
public class YfSwitchButton extends SwitchCompat {

    public YfSwitchButton(Context context) {
        super(context);
    }

    public YfSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedImmediately(boolean checked) {
        setChecked(checked);
        jumpDrawablesToCurrentState();
    }
}
