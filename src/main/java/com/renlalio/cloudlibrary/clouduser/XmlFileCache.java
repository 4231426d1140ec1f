package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;
import android.text.TextUtils;

import com.renlalio.common.Node;
import com.renlalio.common.NodeFactory;
import com.renlalio.common.utils.FunctionLibrary;
import com.renlalio.common.utils.IOstreamUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Reads, queries and caches XML files in the app's files directory
 */
public class XmlFileCache {

        private Context context;
        private boolean cacheEnabled;
        private String cacheDir;

        /**
         * constructor
         * @param context
         * @param cacheEnabled  true to enable cache
         */
        public XmlFileCache(Context context, boolean cacheEnabled) {
            this.context = context;
            this.cacheEnabled = cacheEnabled;
            // Prefers the external files directory and falls back to the internal one when it is
            // null; the cache lives in a subfolder named after the package.
            File externalFilesDir = context.getExternalFilesDir(null);
            File filesDir = externalFilesDir != null ? externalFilesDir : context.getFilesDir();

            cacheDir = filesDir.getPath() + "/" + context.getPackageName();
        }

        /**
         * create object directly
         * @param context
         * @param cacheEnabled  true to enable cache
         * @return
         */
        public static XmlFileCache create(Context context, boolean cacheEnabled) {
            // Every call builds a new instance; instances share no state.
            return new XmlFileCache(context, cacheEnabled);
        }

        /**
         * open a input-stream
         *
         * @param relativePath  relative path
         * @param assetName  asset name of the external XML
         * @return  the opened stream
         */
        private InputStream openInputStream(String relativePath, String assetName) {
            InputStream stream = null;

            // The cached file is tried first; any failure to open it falls through to the asset.
            // Returns null when neither opens.
            if (!TextUtils.isEmpty(relativePath)) {
                try {
                    String path = FunctionLibrary.appendFileName(cacheDir, relativePath);
                    stream = new FileInputStream(path);
                } catch (Exception ex) {
                }
            }

            if (stream != null)
                return stream;

            if (!TextUtils.isEmpty(assetName)) {
                try {
                    stream = context.getAssets().open(assetName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return stream;
        }

        /**
         * open an output-stream
         * @param relativePath
         * @return  the opened stream
         */
        private OutputStream openOutputStream(String relativePath) {

            // Returns null for an empty path or a file that cannot be created.
            if (TextUtils.isEmpty(relativePath))
                return null;

            String path = FunctionLibrary.appendFileName(cacheDir, relativePath);

            try {
                return new FileOutputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * parse an XML string
         * @param xml
         * @return  root node
         */
        public Node parseXml(String xml) {
            try {
                return NodeFactory.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
            }
            return null;
        }

        /**
         * query some information from internal query.xml
         * @param path  the path of the node to query
         * @return  value the extracted value
         */
        public String queryValue(String path) {
            // Returns "[error]" rather than null when caching is off or nothing is found.
            if (!cacheEnabled)
                return "[error]";
            String value = "[error]";
            // A null relative path makes this read query.xml from the assets only.
            try (InputStream inputStream = openInputStream(null, "query.xml")) {
                Node rootNode = NodeFactory.read(inputStream);
                if (rootNode != null) {
                    Node node = rootNode.queryServer(path, false,
                            false, true);
                    if (node != null) {
                        value = node.getValue(null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return value;
        }

        /**
         * ensure the cache directory
         * @return  true if succeeded
         */
        public boolean ensureCacheDir() {
            // Always reports success, whether or not mkdirs creates anything.
            File f = new File(cacheDir);
            f.mkdirs();
            return true;
        }

        /**
         * load a cached XML
         * @param url  URL
         * @param relativePath  relative path
         * @return  the loaded Node
         */
        public Node loadXmlCached(String url, String relativePath) {

            // With caching on and a URL, the node for the URL from query.xml is first written to
            // the cached file.
            if (cacheEnabled && !TextUtils.isEmpty(url)) {
                try (InputStream inputStream = openInputStream(null, "query.xml")) {

                    Node node = NodeFactory.read(inputStream).
                            queryServer(url, false, true, true);

                    if (node != null) {
                        try (OutputStream os = openOutputStream(relativePath)) {
                            NodeFactory.write(node, os);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // The result is always read back from the cached file, with no asset fallback; with
            // caching off this returns an earlier cached copy.
            InputStream inputStream = openInputStream(relativePath, null);
            try {
                return NodeFactory.read(inputStream);
            } finally {
                IOstreamUtil.closeIOStream(inputStream);
            }
        }
    }
