package com.renlalio.cloudlibrary.drawing;

import android.app.Activity;
import android.content.Context;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.io.OutputStream;

public interface DrawingHost {

    String getAppName();

    /**
     * Methods declared with throws Exception leave all error handling to the caller.
     */
    String loadText(int resId, boolean autoClose) throws Exception;

    int getVersion();

    void showMessage(Activity parent, String message);

    Context getContext();

    String getResourceName(int resId);

    InputStream openAsset(int parentResId, String subPath, String extension) throws Exception;

    String readFile(String fileName, boolean mapTo3D) throws Exception;

    OutputStream createOutputStream(String subPath, String extension) throws Exception;

    OutputStream createOutputStreamById(int parentResId, String file) throws Exception;

    String resolvePath(String subPath, String extension) throws Exception;

    String resolveName(int parentResId, String name) throws Exception;

    void refresh();

    ResourceParser parse(CharSequence dataFile) throws Exception;

    InputStream openStream(String subPath, String extension, String channel) throws Exception;

    String getLabel(int stringResId);

    interface ResourceParser {
        /**
         * Returns a ResourceParser, so calls can be chained.
         */
        ResourceParser withParam(String offset, String index);

        String[] splitValues(String value);

        String formatPair(String label, String value);

        /**
         * The returned ListPanel offers lookups both by index and by key, plus an adapter.
         */
        ListPanel createPanel(Context demoApp);

        interface ListPanel {
            String getLabelAt(int index);
            int indexOfKey(String key);
            BaseAdapter createAdapter();
            int positionOf(String key);
            String getValueAt(int index);
        }
    }
}
