/*
 * Uploads crash log files to the configured crash URL and marks each accepted file by renaming it.
 * uploadFiles walks the array on the calling thread, deletes empty or malformed logs, and hands
 * each valid one to uploadFile. uploadFile posts it asynchronously. threadCount is shared between
 * the loop and the HTTP callbacks to cap how many posts are in flight at once. An optional
 * UploadCondition can end the walk before any file.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.text.TextUtils;

import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.cloudlibrary.ConfigKeys;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class CrashLogUploader {

    private File[] files;
    /**
     * Incremented before each post and decremented in onFinish, so it counts requests that have
     * not completed.
     */
    private final AtomicInteger threadCount = new AtomicInteger();
    /**
     * The loop admits a new upload while the count is at most this value.
     */
    private final int maxThreads = 5;
    private UploadCondition listener;

    public CrashLogUploader(File[] files) {
        this.files = files;
    }

    /**
     * Sends the user name, the first two log lines as ver and sys, and the whole text as log.
     */
    private void uploadFile(final File file, String ver, String sys, String log) {
        threadCount.incrementAndGet();
        HttpClient client = new HttpClient();
        RequestParams params = new RequestParams();
        PreferenceStore store = PreferenceStore.get();
        params.put("u", store.getString("userName", ""));
        params.put("ver", ver);
        params.put("sys", sys);
        params.put("log", log);
        params.put("cb", "0");
        String url = store.getStringValue(ConfigKeys.urlUploadCrashes, "");
        client.post(url, params, new StringMessageHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                if (response.contains("SUCCESS")) {
                    // Replaces every "txt" in the absolute path. Example: "/logs/crash.txt"
                    // becomes "/logs/crash.txt_ud".
                    String newPath = file.getAbsolutePath().replace("txt", "txt_ud");
                    File newFile = new File(newPath);
                    file.renameTo(newFile);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                threadCount.decrementAndGet();
            }
        });
    }

    public void setListener(UploadCondition listener) {
        this.listener = listener;
    }

    /**
     * Blocks the calling thread when it sleeps, so it must not run on the UI thread. synchronized
     * keeps two walks from running over the same array at once.
     */
    public synchronized void uploadFiles() {
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (Thread.interrupted()) break;
                if (threadCount.get() <= maxThreads) {
                    String log = FileTextUtils.readFileText(files[i].getAbsolutePath());
                    if (TextUtils.isEmpty(log)) { //日志为空
                        files[i].delete();
                    } else {
                        String[] sep = log.split("\n");
                        // A log needs at least three lines: the version, the system, and a body.
                        if (sep.length > 2) {
                            if (listener != null) {
                                // Checked once for each file about to be sent. A false answer ends
                                // the whole walk, not just this file.
                                if (!listener.canUpload()) {
                                    break;
                                }
                            }
                            LogUtil.d("UploadCrashBusiness", "i=" + i);
                            LogUtil.d("UploadCrashBusiness", "threadCount=" + threadCount);
                            String ver = sep[0];
                            String sys = sep[1];
                            uploadFile(files[i], ver, sys, log);
                        } else { //日志格式不对
                            files[i].delete();
                        }
                    }
                } else {
                    try {
                        // At capacity the loop waits 500 ms, and the i-- below retries the same
                        // index.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Restoring the interrupt flag makes the Thread.interrupted() check at the
                        // top of the loop stop the walk.
                        Thread.currentThread().interrupt();
                    }
                    i--;
                }
            }
        }
    }

    public interface UploadCondition {
        boolean canUpload();
    }
}
