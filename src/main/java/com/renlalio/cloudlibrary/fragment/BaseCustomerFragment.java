/*
 * Base for customer-list fragments. It gives hosts no-op hooks to override for leaving, screen
 * touches, hidden-state changes, refresh and keyboard visibility, and it keeps the attached
 * context as a data-changed listener while the fragment is attached.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseCustomerFragment extends BaseFragment {

    protected OnCustomerChangedListener listener;

    public void onLeave() {
    }

    public void onScreenTouch(MotionEvent ev) {
    }

    public void onHiddenStateChanged(boolean hidden) {
    }

    public void onRefresh() {
    }

    public void onKeyboardVisibilityChanged(boolean visible) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only when the host implements the interface, and onDetach clears it
        // again.
        if (context instanceof OnCustomerChangedListener) {
            listener = (OnCustomerChangedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnCustomerChangedListener {
        void onDataChanged();
    }
}
