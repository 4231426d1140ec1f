package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** The map screen's scrolling route list (content_scroll); it scrolls past its ends as ScrollView does. */
public class BounceScrollView extends ScrollView {
    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
