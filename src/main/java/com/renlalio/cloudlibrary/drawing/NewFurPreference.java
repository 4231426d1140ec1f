/*
 * A preference whose dialog shows a grid of selectable items read from the app's "data_furs"
 * resource, group "grp1". Labels come from the "locale" values and keys from the "key" values, and
 * each key also names the item's drawable. Binding the dialog builds the adapter and resets the
 * selection. Clicks and selections on the grid then toggle an index in selectedIndices and rewrite
 * the summary text. The getters map the selected indices back to labels or keys, and a positive
 * close raises a persisted counter.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFurPreference extends DialogPreference {
    private ImageGridAdapter adapter;
    private String[] labels;
    private String[] keys;
    private View dialogView;
    /**
     * Null until onBindDialogView runs, and replaced by an empty list on each bind. Toggling
     * therefore needs a bound dialog, and a selection does not outlive one showing.
     */
    private List<Integer> selectedIndices = null;

    public NewFurPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLayoutResource(R.layout.furPreference); // main layout
        this.setDialogLayoutResource(R.layout.furDialog); // dialog layout
    }

    static void handleItemSelection(NewFurPreference preference, View v, int position) {
        preference.toggleSelection(v, position);
    }

    private void toggleSelection(View v, int position) {
        TextView textView = (TextView) dialogView.findViewById(R.id.selectionText);

        if (selectedIndices.contains(position)) {
            // Boxing the position makes remove drop the matching value; remove(int) would instead
            // drop the element at that index.
            Integer ival = new Integer(position);
            selectedIndices.remove(ival);
            StringBuilder sb = new StringBuilder();

            // Rebuilds the text from the remaining selection in order, with a space after each
            // label; indices outside labels are skipped.
            for (int i = 0; i < selectedIndices.size(); i++) {
                Integer idx = selectedIndices.get(i);
                if (0 <= idx && idx < labels.length) {
                    sb.append(labels[idx]);
                    sb.append(" ");
                }
            }

            textView.setText(sb.toString());
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < selectedIndices.size(); i++) {
                Integer idx = selectedIndices.get(i);
                if (0 <= idx && idx < labels.length) {
                    sb.append(labels[idx]);
                    sb.append(" ");
                }
            }

            // The tapped item's text comes from the cell's second child, so the item layout must
            // be a LinearLayout with a TextView at index 1. With [2] selected, tapping an item
            // labelled Sofa gives label 2, a space, then Sofa.
            LinearLayout ll0 = (LinearLayout) v;
            TextView tv0 = (TextView) ll0.getChildAt(1);
            sb.append(tv0.getText());
            textView.setText(sb.toString());

            Integer ival = new Integer(position);
            selectedIndices.add(ival);
        }

        // Invalidates the adapter so the grid redraws its cells after the selection changes.
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Also fills labels and keys, which the toggling and the getters read; each map holds the
     * drawable under col1 and the label under col2. keys is indexed alongside labels, so it needs
     * at least as many entries. Any exception outside the drawable lookup is logged, and the list
     * built so far is returned.
     */
    public List<? extends Map<String, ?>> buildItemData(View v) {
        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

        String pkgName = v.getContext().getString(R.string.packageName);
        try {
            GlobalConfig gc = GlobalConfig.from(getContext());
            DrawingHost appData = gc.getAppData();
            DrawingHost.ResourceParser filtered = appData.parse("data_furs").withParam("group", "grp1");

            this.labels = filtered.splitValues("locale");
            this.keys = filtered.splitValues("key");

            int len = labels.length;

            for (int i = 0; i < len; i++) {
                Map<String, Object> map = new HashMap<String, Object>();

                Drawable drawable = null;
                try {
                    // getIdentifier returns 0 for an unknown name and getDrawable then throws, so
                    // that item gets a null image.
                    int resId = v.getResources().getIdentifier(keys[i], "drawable", pkgName);
                    drawable = v.getResources().getDrawable(resId);
                } catch (Exception e) {
                    // a missing drawable leaves the item without an image
                }

                map.put("col1", drawable);
                map.put("col2", labels[i]);

                listData.add(map);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return listData;
    }

    public List<String> getSelectedLabels() {
        // Returns null, not an empty list, when nothing is selected.
        if (this.selectedIndices == null || this.selectedIndices.isEmpty())
            return null;

        List<String> result = new ArrayList<String>();

        for (int i = 0; i < selectedIndices.size(); i++) {
            Integer idx = selectedIndices.get(i);
            if (0 <= idx && idx < labels.length) {
                result.add(labels[idx]);
            }
        }

        return result;
    }

    public List<Integer> getSelectedIndices() {
        // Returns the field itself, which is null before the first bind.
        return this.selectedIndices;
    }

    public List<String> getSelectedKeys() {
        if (this.selectedIndices == null || this.selectedIndices.isEmpty())
            return null;

        List<String> result = new ArrayList<String>();

        for (int i = 0; i < selectedIndices.size(); i++) {
            Integer idx = selectedIndices.get(i);
            if (0 <= idx && idx < keys.length) {
                result.add(keys[idx]);
            }
        }

        return result;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        this.dialogView = view;
        this.selectedIndices = new ArrayList<Integer>();

        try {
            GridView gridView = (GridView) view.findViewById(R.id.furGrid);

            int rid = R.layout.furGridItem;
            String[] from = {"col1", "col2"};
            int[] to = {R.id.itemImage, R.id.itemText};
            ImageGridAdapter ga = new ImageGridAdapter(
                    this.getContext(), this, this.buildItemData(view), rid, from, to);

            this.adapter = ga;

            gridView.setAdapter(ga);
            // Selection events and click events both go to the same toggle.
            gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v,
                                           int position, long id) {
                    handleItemSelection(NewFurPreference.this, v, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    handleItemSelection(NewFurPreference.this, v, position);
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            try {
                // Only a positive close writes anything. The stored integer, 0 if absent, goes up
                // by one each time, so the selection itself is not persisted here.
                int val0 = getPersistedInt(0);
                persistInt(val0 + 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
