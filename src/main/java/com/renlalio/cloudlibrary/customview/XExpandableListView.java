/*
 * Detects pull-to-refresh by recording the finger's y at ACTION_DOWN only when the list is at its
 * top, then comparing the travel in dp with 60 at ACTION_UP. While refreshing is set, no refresh
 * or load-more fires until stopRefresh clears it. Every event still reaches the list's own
 * scrolling.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

/**
 * ExpandableListView with pull-to-refresh: dragging down from the top of the list asks the
 * listener to refresh until stopRefresh; reaching the end asks it to load more when enabled.
 */
public class XExpandableListView extends ExpandableListView {
    public interface PullRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final float PULL_DISTANCE_DP = 60;
    private PullRefreshListener listener;
    private boolean pullLoadEnabled = true;
    private boolean refreshing;
    private long refreshTime;
    private float downY = -1;

    public XExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setXListViewListener(PullRefreshListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
    }

    public void stopRefresh() {
        refreshing = false;
    }

    public void setRefreshTime(long time) {
        refreshTime = time;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // -1 marks a press that began away from the top, so the pull check on release
                // fails.
                downY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null && !refreshing) {
                    // Pixels are divided by density to get dp; 200 px at density 3 is about 66.7
                    // dp, above 60, so the refresh fires.
                    float pulled = (ev.getY() - downY) / getResources().getDisplayMetrics().density;
                    if (downY >= 0 && pulled > PULL_DISTANCE_DP) {
                        refreshing = true;
                        listener.onRefresh();
                    } else if (pullLoadEnabled && getAdapter() != null
                            && getLastVisiblePosition() == getAdapter().getCount() - 1) {
                        // Reached only when no refresh fired: any release, even a tap, while the
                        // last row is visible asks for more.
                        listener.onLoadMore();
                    }
                }
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }
}
