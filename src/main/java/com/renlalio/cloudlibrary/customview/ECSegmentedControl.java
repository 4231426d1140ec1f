package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

/**
 * A row of segment buttons, one of them selected. The labels come from android:entries in the
 * layout, or from setSegmentStrings/setItems. A tap selects the segment and tells the listener;
 * selecting from code (setSelectedIndex, revertToIndex) does not.
 */
public class ECSegmentedControl extends LinearLayout {
    private ECSegmentedControlListener listener;
    private int selectedIndex = -1;
    private int lastSelectedIndex = -1;
    /** Segments from this index on act once: a tap tells the listener and leaves the selection to it. */
    private int actOnceFrom = Integer.MAX_VALUE;

    /** Told the index of a segment the user taps. */
    public interface ECSegmentedControlListener {
        void onSelectIndex(int index);
    }

    /** The same callback under the name CustomerSearchFragment uses. */
    public interface OnSegmentChangeListener extends ECSegmentedControlListener {
        void onSegmentChanged(int index);

        @Override
        default void onSelectIndex(int index) {
            onSegmentChanged(index);
        }
    }

    public ECSegmentedControl(Context context) {
        this(context, null);
    }

    public ECSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] entries = ta.getTextArray(0);
        ta.recycle();
        if (entries != null) {
            setSegmentStrings(entries);
        }
    }

    public void setECSegmentedControlListener(ECSegmentedControlListener listener) {
        this.listener = listener;
    }

    public void setSegmentStrings(CharSequence[] labels) {
        removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setText(labels[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(8, 16, 8, 16);
            segment.setTextColor(getResources().getColorStateList(R.color.selected_text, null));
            segment.setOnClickListener(v -> onSegmentTapped(index));
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        selectedIndex = -1;
        actOnceFrom = Integer.MAX_VALUE;
    }

    /** Labels from a string array; select says whether the first segment starts selected. */
    public void setItems(int arrayRes, boolean select) {
        setSegmentStrings(getResources().getTextArray(arrayRes));
        if (select) {
            setSelectedIndex(0);
        }
    }

    /**
     * Like setItems, where the first count segments stay selected when tapped and the ones after
     * act once (the listener keeps one selected with setSelectedIndex where it should stay).
     */
    public void setItemsWithCount(int arrayRes, int count, boolean select) {
        setSegmentStrings(getResources().getTextArray(arrayRes));
        actOnceFrom = count;
        if (select) {
            setSelectedIndex(0);
        }
    }

    /** Puts the drawable of that name above segment index's label, and selects it if asked. */
    public void setItemIcon(int index, String drawableName, boolean select) {
        TextView segment = (TextView) getChildAt(index);
        int res = getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        if (segment == null) {
            return;
        }
        Drawable icon = res == 0 ? null : getResources().getDrawable(res, null);
        segment.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        if (select) {
            setSelectedIndex(index);
        }
    }

    private void onSegmentTapped(int index) {
        if (index < actOnceFrom) {
            setSelectedIndex(index);
        } else {
            lastSelectedIndex = selectedIndex;
        }
        if (listener != null) {
            listener.onSelectIndex(index);
        }
    }

    public void setSelectedIndex(int index) {
        if (index != selectedIndex) {
            lastSelectedIndex = selectedIndex;
        }
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** The segment that was selected before the latest change. */
    public int getLastSelectedIndex() {
        return lastSelectedIndex;
    }

    /** Selects index again without telling the listener, e.g. after a refused tap. */
    public void revertToIndex(int index) {
        setSelectedIndex(index);
    }
}
