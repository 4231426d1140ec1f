package app.cloud;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.PreferenceStore;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The object storage that the measuring device's files go to: a file is PUT under its object name
 * below the address of the key_url_measure_upload setting (default R.string.url_measure_upload).
 */
public final class CloudUploader {
    private static final OkHttpClient client = new OkHttpClient();

    private CloudUploader() {}

    /**
     * Uploads the file and waits for the answer; call it off the main thread.
     *
     * @return the stored object's address and null, or null and the reason it was not stored
     */
    public static String[] uploadMeasurement(String localPath, String objectName) {
        String url = PreferenceStore.get().getString("key_url_measure_upload",
                YfApplication.getInstance().getString(R.string.url_measure_upload)) + objectName;
        Request request = new Request.Builder().url(url)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), new File(localPath)))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return new String[]{url, null};
            }
            return new String[]{null, response.code() + " " + response.message()};
        } catch (IOException e) {
            return new String[]{null, e.getMessage()};
        }
    }
}
