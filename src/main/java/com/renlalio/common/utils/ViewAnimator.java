/*
 * Slides a view vertically with 300 ms property animations: slideIn places it fromY pixels down,
 * shows it and animates it back to its own position; slideOut moves it down by its height and sets
 * it GONE at the end.
 */
package com.renlalio.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Vertical slide of a panel: in from below, out downwards (then GONE). */
public class ViewAnimator {
    private static final long DURATION = 300;

    public static void slideIn(View view, int fromY) {
        view.setTranslationY(fromY);
        view.setVisibility(View.VISIBLE);
        // Clearing the listener removes a hide listener left by an earlier slideOut, which would
        // otherwise set the view GONE after it slides in.
        view.animate().translationY(0).setDuration(DURATION).setListener(null).start();
    }

    public static void slideOut(final View view) {
        // Uses the current height, so a view with height 0 that has not been laid out yet turns
        // GONE without visibly moving.
        view.animate().translationY(view.getHeight()).setDuration(DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                }).start();
    }
}
