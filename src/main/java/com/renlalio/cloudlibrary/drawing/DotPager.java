/*
 * Shows a row of page dots. setPages rebuilds the row with one dot per page, and setSelection
 * gives the chosen dot the pressed image and every other child the normal one.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renlalio.cloudlibrary.R;

/**
 * Customized control to present current state in a sequence of actions
 *
 */
public class DotPager extends LinearLayout {
	
	public DotPager(Context context) {
		this(context, null);
	}
	
	public DotPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dot_pager, this);
	}

	/**
	 * Removing all views also drops what the constructor inflated, so afterwards the children are
	 * exactly sz dots. A count of zero leaves the row empty.
	 */
	public void setPages(int sz) {
		removeAllViews();
        for (int i = 0; i < sz; i++) {
        	inflate(getContext(), R.layout.dot_pager_item, this);
        }
        setSelection(0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * A cursor outside 0 to count-1 matches no child. For example, cursor 3 with three dots leaves
	 * every dot normal.
	 */
	public void setSelection(int cursor) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View iv = getChildAt(i);
            iv.setBackgroundResource((i == cursor) ? R.drawable.image_point_pressed
            	: R.drawable.image_point_normal);
        }
	}
}
