/*
 * Exposes an XML node tree as a ResourceParser. The public constructor reads the tree from a
 * stream, withParam narrows to a matching data child and returns it as a new reader, and
 * splitValues and formatPair read attributes from the current node. createPanel wraps a reader in
 * LocaleSpinnerHolder. That holder reads the key and locale attribute of every child once and
 * serves them by position to lookups and a spinner adapter.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.InputStream;

import com.renlalio.common.Node;
import com.renlalio.common.NodeFactory;

public class XmlResourceReader implements DrawingHost.ResourceParser {
    private Node root = null;

    private XmlResourceReader(Node node) {
        root = node;
    }

    @Override
    public DrawingHost.ResourceParser withParam(String name, String key) {
        String xpath = "data[@" + name + "=\"";
        xpath += key;
        xpath += "\"]";
        Node node = root.findNode(xpath);
        if (node == null) {
            return null;
        }
        return new XmlResourceReader(node);
    }

    @Override
    public String[] splitValues(String name) {
        int sz = root.size();
        // An empty node gives null rather than an empty array. LocaleSpinnerHolder turns that
        // null into an empty array.
        if (sz == 0) {
            return null;
        }

        String[] result = new String[sz];
        // Entry j is attribute name of child j, so two calls with different names give arrays
        // aligned by child.
        for (int j = 0; j < sz; j++) {
            result[j] = root.getChildAt(j).getValue(name);
        }
        return result;
    }

    @Override
    public String formatPair(String key, String format) {
        String xpath = "data[@key=\"";
        xpath += key;
        xpath += "\"]";
        Node node = root.findNode(xpath);
        if (node == null) {
            return "";
        }
        return node.getChildAt(0).getValue(format);
    }

    public XmlResourceReader(InputStream stream) {
        super();
        root = NodeFactory.read(stream);
    }

    @Override
    public DrawingHost.ResourceParser.ListPanel createPanel(Context context) {
        return new LocaleSpinnerHolder(context, this);
    }

    class LocaleSpinnerHolder implements DrawingHost.ResourceParser.ListPanel {
        private Context context = null;
        private XmlResourceReader reader = null;
        private String keys[] = null;
        private String locales[] = null;
        private LocaleSpinnerAdapter adapter = null;

        public LocaleSpinnerHolder(Context context, XmlResourceReader reader) {
            super();
            this.context = context;
            this.reader = reader;

            // Both arrays are read from the same children, so they have equal length and keys[j]
            // and locales[j] belong to one entry.
            keys = this.reader.splitValues("key");
            if (keys == null) keys = new String[0];
            locales = this.reader.splitValues("locale");
            if (locales == null) locales = new String[0];
        }

        @Override
        public String getLabelAt(int index) {
            return keys[index];
        }

        @Override
        public String getValueAt(int index) {
            return locales[index];
        }

        @Override
        public BaseAdapter createAdapter() {
            // One adapter is built on first use and reused on later calls.
            if (adapter == null) {
                adapter = new LocaleSpinnerAdapter();
            }
            return adapter;
        }

        @Override
        public int positionOf(String value) {
            // Case-insensitive match on locales; returns -1 when absent.
            int sz = locales.length;
            for (int j = 0; j < sz; j++) {
                if (locales[j].equalsIgnoreCase(value)) {
                    return j;
                }
            }
            return -1;
        }

        @Override
        public int indexOfKey(String key) {
            // Case-insensitive match on keys. Unlike positionOf, an absent key yields 0, the first
            // entry.
            int sz = keys.length;
            for (int j = 0; j < sz; j++) {
                if (keys[j].equalsIgnoreCase(key)) {
                    return j;
                }
            }
            return 0;
        }

        /**
         * The count comes from keys while items and text come from locales; the lengths match
         * because both arrays read the same children.
         */
        class LocaleSpinnerAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return keys.length;
            }

            @Override
            public Object getItem(int index) {
                return locales[index];
            }

            @Override
            public long getItemId(int index) {
                // Every row reports id 0.
                return 0;
            }

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                TextView button = null;
                String s = locales[index];
                // A null convertView gets a new view; a recycled one is reused.
                if (convertView == null) {
                    LayoutInflater factory = LayoutInflater.from(context);
                    // Rows use the platform's simple spinner item layout, whose root is a
                    // TextView, hence the casts.
                    int resId = android.R.layout.simple_spinner_item;
                    button = (TextView) factory.inflate(resId, parent, false);
                } else {
                    button = (TextView) convertView;
                }
                button.setText(s);
                return button;
            }
        }

    }
}
