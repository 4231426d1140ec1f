/*
 * Base for ViewPager pages: subclasses override the empty hooks for refresh, touch-driven focus,
 * keyboard visibility and activity destruction, and get onDataChangeListener from the hosting
 * activity when it implements that interface.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * ViewPager中子Fragment的抽象类，
 * 方法刷新表单内容，监听焦点变化，监听软键盘弹出与隐藏
 */
public abstract class ViewPagerFrament extends BaseFragment {

    /**
     * 刷新表单内容时的回调接口
     */
    public interface OnDataChangeListener {
        /**
         * 刷新表单内容
         */
        public void refreshData();
    }

    /**
     * Set in onAttach only when the activity implements the interface and cleared in onDetach, so
     * it is null before attach, after detach, or when the host lacks the interface.
     */
    protected OnDataChangeListener onDataChangeListener;

    public void refreshData() {
    }

    /**
     * 监听焦点变化.
     */
    public void onFocusChange(MotionEvent event) {
    }

    /**
     * 监听软键盘弹出事件
     */
    public void onSoftKeyBoard(boolean isSoftKeyBoardShow) {
    }

    /**
     * Activity销毁时调用
     */
    public void onActivityDestroy() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDataChangeListener) {
            onDataChangeListener = (OnDataChangeListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onDataChangeListener = null;
    }
}
