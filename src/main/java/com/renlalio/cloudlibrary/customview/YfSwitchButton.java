package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * An on/off switch; setCheckedImmediately moves the thumb without the slide animation.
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
