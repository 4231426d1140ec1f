package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.common.Node;

/**
 * An adapter showing a title and a value in each row
 */
public class KeyValueAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * Null when built with the context-only constructor.
     */
    private Node data;

    /**
     * get the value of the specified child
     *
     * @param idx  index
     * @param text_key  key
     * @return  the value of the child node
     */
    protected String getValueAt(int idx, String text_key) {
        // A negative index reads the value from data itself instead of from a child.
        if (idx < 0) {
            return data.getValue(text_key);
        }

        Node n = data.getChildAt(idx);
        if (n == null) {
            // Returns marker text instead of throwing when the index has no child.
            return "[out of range]";
        }
        return  n.getValue(text_key);
    }

    /**
     * {@hide}
     * @return  number of children of the named child, 0 if it is missing
     */
    protected int getChildSize(String name) {
        Node child = data.getChild(name);
        if (child == null) {
            return 0;
        }
        return child.size();
    }

    /**
     * get the number of children of the child at the index
     *
     * @param idx index
     * @return  number of children
     */
    protected int getChildSizeAt(int idx) {
        // Assumes the index names an existing child.
        return data.getChildAt(idx).size();
    }

    /**
     * {@hide}
     * override it for non-string "value"
     * @param position
     * @return
     */
    protected String getValueText(int position) {
        return "not implemented";
    }

    /**
     * get the title text
     *
     * @param position The position of the item
     * @return
     * @throws Exception
     */
    protected String getTitleText(int position) throws Exception {
        return "not implemented";
    }

    public String getDescription(int position) {
        return "not implemented";
    }

    public int getCount() {
        // One row per child of data.
        return data.size();
    }

    public Object getItem(int position) {
        // The item is the position itself, and subclasses look up the node by position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final int layout = R.layout.key_value_item;
        View child = convertView;

        // Inflates only when there is no recycled view to reuse.
        if (null == child) {
            child = inflater.inflate(layout, null);
        }

        // set title
        TextView view = (TextView) child.findViewById(android.R.id.text1);
        String str;
        try {
            // A throwing subclass shows a placeholder with the position, so one bad row does not
            // break the list.
            str = getTitleText(position);
        } catch (Exception ex) {
            str = String.format("wrong title@%1$d", position);
        }
        view.setText(str);

        // set value
        view = (TextView) child.findViewById(android.R.id.text2);
        try {
            // Same fallback for the value text.
            str = getValueText(position);
        } catch (Exception ex) {
            str = String.format("wrong value@%1$d", position);
        }
        view.setText(str);

        return child;
    }

    public KeyValueAdapter(Context _context, Node _data) {
        inflater = LayoutInflater.from(_context);
        data = _data;
    }

    public KeyValueAdapter(Context _context) {
        inflater = LayoutInflater.from(_context);
        data = null;

    }
}
