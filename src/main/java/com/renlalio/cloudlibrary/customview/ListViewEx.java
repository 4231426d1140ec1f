package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView inside a PullToRefreshLayout: while the list is not at its top, it keeps the layout
 * from taking the drag, so the drag scrolls the list; at the top the drag pulls to refresh.
 */
public class ListViewEx extends ListView {
    private PullToRefreshLayout pullToRefreshLayout;

    public ListViewEx(Context context) {
        super(context);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshLayout(PullToRefreshLayout layout) {
        this.pullToRefreshLayout = layout;
    }

    /** True when the first row is shown whole (or the list is empty). */
    public boolean isAtTop() {
        return getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pullToRefreshLayout != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            pullToRefreshLayout.requestDisallowInterceptTouchEvent(!isAtTop());
        }
        return super.dispatchTouchEvent(ev);
    }
}
