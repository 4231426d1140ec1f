package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

/** One "title: value" row of a customer's detail; the title comes from the layout (cusRowTitle). */
public class CusRow extends LinearLayout {
    private final TextView valueView;

    public CusRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CusRow);
        titleView.setText(ta.getString(R.styleable.CusRow_cusRowTitle));
        ta.recycle();
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueView = new TextView(context);
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
    }

    public void setValue(String value) {
        valueView.setText(value);
    }

    /** Links in the value, e.g. Linkify.PHONE_NUMBERS (4) makes a phone number dialable. */
    public void setValueAutolink(int mask) {
        valueView.setAutoLinkMask(mask);
    }
}
