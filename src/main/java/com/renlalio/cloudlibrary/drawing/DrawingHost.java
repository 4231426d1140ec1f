/*
 * Declares what drawing code asks of its host: app name, version, context, labels, resource names,
 * messages, a refresh, and opening, resolving and creating files by path or numeric id. The file
 * and parse methods declare Exception, so callers must handle failures. parse returns a
 * ResourceParser, which splits and formats values and creates a ListPanel for index, key and value
 * lookups and a list adapter.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.io.OutputStream;

public interface DrawingHost {

    String getAppName();

    String findPathById(int id, boolean create) throws Exception;

    int getVersion();

    void showMessage(Activity parent, String message);

    Context getContext();

    String getResourceName(int resId);

    InputStream openAsset(int id, String fileName, String assetName) throws Exception;

    String findPath(String path, boolean create) throws Exception;

    OutputStream createOutputStream(String path, String fileName) throws Exception;

    OutputStream createOutputStreamById(int id, String fileName) throws Exception;

    String resolvePath(String path, String fileName) throws Exception;

    String resolveName(int id, String fileName) throws Exception;

    void refresh();

    ResourceParser parse(CharSequence name) throws Exception;

    InputStream openStream(String path, String fileName, String assetName) throws Exception;

    String getLabel(int stringResId);

    /**
     * withParam returns a ResourceParser, so calls can be chained before the lookups.
     */
    interface ResourceParser {
        ResourceParser withParam(String name, String value);

        String[] splitValues(String name);

        String formatPair(String key, String name);

        ListPanel createPanel(Context context);

        /**
         * Maps between positions, keys, values and labels, and builds a BaseAdapter for showing
         * them.
         */
        interface ListPanel {
            String getLabelAt(int index);
            int indexOfKey(String key);
            BaseAdapter createAdapter();
            int positionOf(String value);
            String getValueAt(int index);
        }
    }
}
