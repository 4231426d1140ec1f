/*
 * A pull-down refresh container that lays out its first child as a header above its second child
 * and shifts both down by pullDistance. Touch moves change pullDistance with growing resistance
 * and switch the header between the normal, pulling and refreshing views at refreshThreshold.
 * Releasing past the threshold starts refreshing and calls the listener. A Timer ticking every 5
 * ms then posts to a Handler that slides the header back, parking it at the threshold while
 * refreshing. onRefreshComplete shows a success or failure result for one second and then lets the
 * header slide fully away.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout {
    public static final String TAG ="PullToRefreshLayout";
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PULLING = 1;
    /**
     * STATE_RELEASING has the same value as STATE_PULLING, and STATE_DONE the same as
     * STATE_NORMAL, so either name selects the same switch case.
     */
    public static final int STATE_RELEASING = STATE_PULLING ;
    public static final int STATE_REFRESHING = 2;
    public static final int STATE_DONE = 0;
    private int state = STATE_NORMAL;
    private View headerView;
    private View contentView;
    public float pullDistance = 0;
    /**
     * Pixel distance at which the header switches to the release-to-refresh view and at which it
     * parks while refreshing.
     */
    private float refreshThreshold = 300;
    public float moveStep = 8;
    private boolean initialized = false;
    private RotateAnimation rotateUpAnim;
    private RotateAnimation rotateLoadingAnim;
    private float lastY;
    private boolean pullEnabled = true;
    /**
     * Set when the user drags while a refresh is running, so the return animation does not snap
     * the header back to the threshold.
     */
    private boolean holdAtRefresh=false;
    private Timer timer;
    private TimerTask timerTask;
    private OnRefreshListener refreshListener;
    private View arrowView;
    private View loadingView;
    private View resultView;
    private TextView statusText;
    private float dragFactor=2f;
    // Driven by the timer: moves the header back, stopping at the threshold while refreshing
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The step grows with the pull: with a measured height of 1000 and pullDistance 500,
            // tan(pi/4) is 1, so the step is 13 px. At pullDistance 0 it is 8 px.
            moveStep = (float)(8+5*Math.tan(Math.PI/2/getMeasuredHeight()*pullDistance));
            // While refreshing, the header stops at the threshold and ticks are cancelled, leaving
            // the refreshing view on screen until onRefreshComplete restarts the timer.
            if (state == STATE_REFRESHING && pullDistance <= refreshThreshold &&!holdAtRefresh) {
                pullDistance = refreshThreshold;
                timerTask.cancel();
            }
            if (pullEnabled)
                pullDistance -= moveStep;
            if (pullDistance <= 0) {
                pullDistance = 0;
                arrowView.clearAnimation();
                if (state != STATE_REFRESHING)
                    updateViewForState(STATE_NORMAL);

                timerTask.cancel();
            }
            requestLayout();
            return true;
        }
    });

    public PullToRefreshLayout(Context context) {
        super(context);
        initAnimations(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnimations(context);
    }

    /**
     * Stores the new state and updates the header views. A value other than the three cases only
     * changes the state field.
     */
    private void updateViewForState(int newState) {
        state = newState;
        switch (state) {
            case STATE_NORMAL:
                resultView.setVisibility(View.GONE);
                statusText.setText(R.string.pull_to_refresh);
                arrowView.clearAnimation();
                arrowView.setVisibility(View.VISIBLE);
                break;
            case STATE_PULLING:
                statusText.setText(R.string.release_to_refresh);
                arrowView.startAnimation(rotateUpAnim);
                break;
            case STATE_REFRESHING:
                arrowView.clearAnimation();
                loadingView.setVisibility(View.VISIBLE);
                arrowView.setVisibility(View.INVISIBLE);
                loadingView.startAnimation(rotateLoadingAnim);
                statusText.setText(R.string.refreshing);
                break;
        }
    }

    /**
     * Any earlier task is cancelled first, so only one task ticks at a time. The Handler was
     * created on the constructing thread, so the timer thread only sends messages and the layout
     * work runs on that thread.
     */
    private void startScheduledUpdate() {
        if (timer == null)
            timer = new Timer();
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        timer.schedule(timerTask, 0, 5);
    }

    /**
     * Needs a header that contains all four ids. It is called from the first onLayout, once the
     * header child is known.
     */
    private void bindViews() {
        arrowView = headerView.findViewById(R.id.pull_icon);
        statusText = (TextView) headerView.findViewById(R.id.refresh_state_text);
        loadingView = headerView.findViewById(R.id.refreshing_icon);
        resultView = headerView.findViewById(R.id.refresh_state_icon);
    }

    private void initAnimations(Context context) {
        rotateUpAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotate_up);
        rotateLoadingAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        rotateUpAnim.setInterpolator(lir);
        rotateLoadingAnim.setInterpolator(lir);
    }

    /**
     * Only acts while refreshing. A result of 0 shows success, 1 shows failure, and any other
     * value shows neither result icon.
     */
    public void onRefreshComplete(int result) {
        if (state == STATE_REFRESHING) {
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
            switch (result) {
                case STATE_DONE:
                    resultView.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.refresh_succeed);
                    resultView.setBackgroundResource(R.drawable.refresh_succeed);
                    break;
                case STATE_RELEASING:
                    resultView.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.refresh_fail);
                    resultView.setBackgroundResource(R.drawable.refresh_failed);
                    break;
            }
            // Show the result for a second, then let the header slide back
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Setting 0 means the normal state, so the next ticks slide the header back to
                    // zero instead of stopping at the threshold.
                    state = 0;
                    startScheduledUpdate();
                }
            }, 1000);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getAction()) {
            // A new touch stops any running return animation so the finger takes over from the
            // current pullDistance.
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                if (timerTask != null)
                    timerTask.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves under 10 px from the down point are left to the children, and larger ones
                // are taken over so that onTouchEvent drives the pull.
                if (Math.abs(y - lastY) < 10) {
                    return false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // On the first layout, child 0 becomes the header and child 1 the content. The layout
        // therefore needs at least two children in that order.
        if (!initialized) {
            headerView = getChildAt(0);
            contentView = getChildAt(1);
            initialized = true;
            bindViews();
        }
        if (pullEnabled) {
            // The header's bottom edge sits at pullDistance, so at 0 it is entirely above the
            // visible area.
            headerView.layout(0,(int)pullDistance-headerView.getMeasuredHeight(),headerView.getMeasuredWidth(),(int)pullDistance);
            contentView.layout(0,(int)pullDistance,contentView.getMeasuredWidth(),
                    (int)pullDistance+contentView.getMeasuredHeight());
        }
        else
            super.onLayout(changed,l,t,r,b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (pullEnabled) {
                    // The finger movement is divided by the current resistance, and the result is
                    // clamped between 0 and the layout's measured height.
                    pullDistance += (y - lastY) / dragFactor;
                    if (pullDistance < 0)
                        pullDistance = 0;
                    if (pullDistance > getMeasuredHeight())
                        pullDistance = getMeasuredHeight();
                    if(state == STATE_REFRESHING)
                        holdAtRefresh=true;
                }
                // Pulling gets harder the further the header is dragged
                dragFactor=(float)(2+2*Math.tan(Math.PI/2/getMeasuredHeight()*pullDistance));
                requestLayout();
                if (pullDistance <= refreshThreshold && state == STATE_PULLING)
                    updateViewForState(STATE_NORMAL);
                if (pullDistance >= refreshThreshold && state == STATE_NORMAL) {
                    updateViewForState(STATE_PULLING);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing beyond the threshold clears the hold, so a running refresh parks at
                // the threshold again.
                if (pullDistance > refreshThreshold) {
                    holdAtRefresh = false;
                }
                // Only a release while in the pulling state, which means past the threshold,
                // starts a refresh and calls the listener.
                if (state == STATE_PULLING) {
                    updateViewForState(STATE_REFRESHING);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                }
                // Every release starts the return animation, whether or not a refresh began.
                startScheduledUpdate();
                break;
        }
        lastY = y;
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the slide back if the view was detached while still pulled down.
        if (pullDistance > 0)
            startScheduledUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is nulled after cancelling because a cancelled Timer cannot schedule again.
        // startScheduledUpdate then creates a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }
}
