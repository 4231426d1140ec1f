/*
 * Uploads and downloads the user's head photo with AsyncTasks that talk to URLs from stored
 * preferences. The upload sends the file as a single multipart part and reports the outcome as a
 * toast. The download first fetches an XML reply whose "interface" field holds the image address,
 * then fetches and decodes the image and caches it on disk. It hands the bitmap, or null, to a
 * HeadPhotoCallback. Both replies are XML converted to JSON, with success meaning
 * mobileapi.retcode is "SUCCESS".
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.PictureUtil;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.XmlUtil;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.dao.LocalPaths;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class HeadTask {

    /**
     * The callback runs on the UI thread. A null bitmap covers every failure.
     */
    public static void loadHeadPhoto(HeadPhotoCallback callback) {
        new DownloadHeadPhotoTask(callback).execute();
    }

    public static void uploadHeadPhoto(Context context, String path) {
        new UploadHeadPhotoTask(context).execute(path);
    }

    /**
     * publishProgress carries toast text from the worker thread to onProgressUpdate on the UI
     * thread.
     */
    private static class UploadHeadPhotoTask extends AsyncTask<String, String, Void> {

        private Context context;

        public UploadHeadPhotoTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            String path = params[0];
            String u = PreferenceStore.get().getString("userName", "");
            String usernm = PreferenceStore.get().getString("usernm", "");
            // The upload URL is a String.format template filled with the URL-encoded userName and
            // usernm, in that order.
            Object[] args = new Object[2];
            try {
                args[0] = URLEncoder.encode(u, "UTF-8");
                args[1] = URLEncoder.encode(usernm, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                publishProgress(context.getString(R.string.uploadHeadPhotoError));
                return null;
            }
            String uploadUrl = PreferenceStore.get().getStringValue(ConfigKeys.urlUploadHead, "");
            uploadUrl = String.format(uploadUrl, args);
            URL url = null;
            try {
                url = new URL(uploadUrl);
                HttpURLConnection con = null;
                // All settings must precede getOutputStream, which connects. Chunked mode streams
                // the body in 128 KiB pieces instead of buffering it to compute a length.
                con = (HttpURLConnection) url.openConnection();
                /* 允许Input、Output，不使用Cache */
                con.setChunkedStreamingMode(128 * 1024);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                /* 设置传送的method=POST */
                con.setRequestMethod("POST");
                /* setRequestProperty */
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", "UTF-8");
                /** * 设置DataOutputStream */

                String BOUNDARY = "******";
                con.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + BOUNDARY);
                // This replaces the earlier "Keep-Alive" value for the same header.
                con.setRequestProperty("Connection", "close");
                DataOutputStream ds = new DataOutputStream(con.getOutputStream());
                try {
                    // The body is one part named uploadedfile. Its filename is the text after the
                    // last "/", so "/sdcard/head/a.jpg" sends "a.jpg".
                    ds.writeBytes("--" + BOUNDARY + "\r\n");
                    ds.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
                            + " filename=\"" + path.substring(path.lastIndexOf("/") + 1) + "\"" + "\r\n");
                    ds.writeBytes("\r\n");
                    // The file is copied 8192 bytes at a time and closed; ds stays open.
                    IOstreamUtil.writeBinaryDataIntoOutput(new FileInputStream(path), ds, 8192, true, false);
                    ds.writeBytes("\r\n");
                    // The trailing "--" marks the final boundary.
                    ds.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                    /* flush stream */
                    ds.flush();
                } finally {
                    // Closed before the answer is read: closing the request stream afterwards fails and
                    // turned a successful upload into an error.
                    ds.close();
                }

                // Reading the response sends the request. An HTTP error status raises an exception
                // here and ends in the error toast.
                InputStream is = con.getInputStream();
                // readTextFromInput closes the response stream, whether or not the read succeeds.
                String result = IOstreamUtil.readTextFromInput(is);
                JSONObject jsonObject = XmlUtil.xml2JSON(result);
                // A reply without mobileapi or retcode throws JSONException and also ends in the
                // error toast.
                JSONObject mobileapi = jsonObject.getJSONObject("mobileapi");
                Object retcode = mobileapi.get("retcode");
                if ("SUCCESS".equals(retcode)) {
                    publishProgress(context.getString(R.string.uploadHeadPhotoSuccess));
                } else {
                    publishProgress(context.getString(R.string.uploadHeadPhotoFailed));
                }
            } catch (Exception e) {
                e.printStackTrace();
                publishProgress(context.getString(R.string.uploadHeadPhotoError));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the first value is shown.
            Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Its two phases run in sequence inside doInBackground, and onPostExecute delivers the result.
     */
    private static class DownloadHeadPhotoTask extends AsyncTask<String, Void, Bitmap> {

        private HeadPhotoCallback callback;

        public DownloadHeadPhotoTask(HeadPhotoCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            InputStream in = null;
            StringBuilder sb = new StringBuilder("");
            try {
                String u = PreferenceStore.get().getString("userName", "");
                Object[] args = new Object[2];
                try {
                    args[0] = URLEncoder.encode(u, "UTF-8");
                    // The second template placeholder is always filled with "0".
                    args[1] = "0";
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                String url = PreferenceStore.get().getString(ConfigKeys.urlRequestHead, "");
                url = String.format(url, args);
                URL audioUrl = new URL(url);

                URLConnection urlConnection = audioUrl.openConnection();
                urlConnection.setUseCaches(false);
                // Only the read wait is limited, to 7 seconds.
                urlConnection.setReadTimeout(7000);

                in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // Lines are joined with "\n" so the XML parser sees the original line breaks.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
            } catch (Exception e) {
                // request failed: no head photo
                return null;
            } finally {
                // Runs on the early return too, so the reply stream is closed on failure.
                IOstreamUtil.closeIOStream(in);
            }

            try {
                if (!TextUtils.isEmpty(sb.toString())) {
                    JSONObject jsonObject = XmlUtil.xml2JSON(sb.toString());
                    if (jsonObject != null) {
                        JSONObject mobileapi = jsonObject.getJSONObject("mobileapi");
                        if ("SUCCESS".equals(mobileapi.get("retcode"))) {
                            // On success, "interface" holds the image address for the second
                            // request.
                            String interfaceUrl = mobileapi.getString("interface");
                            HttpURLConnection conn = (HttpURLConnection) new URL(interfaceUrl).openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            IOstreamUtil.closeIOStream(is);
                            conn.disconnect();
                            // A failed disk write is only logged, and the decoded bitmap is still
                            // returned.
                            try {
                                PictureUtil.writeBitmapByToDisk(bitmap, LocalPaths.getHeadPhotoPath(), 100);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return bitmap;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the UI thread with the result of doInBackground.
            callback.onHeadPhotoReady(bitmap);
        }
    }

    public interface HeadPhotoCallback {
        void onHeadPhotoReady(Bitmap bitmap);
    }
}
