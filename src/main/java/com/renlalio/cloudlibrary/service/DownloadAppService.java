/*
 * Checks on the IntentService worker thread whether a newer app version exists, then either opens
 * the install screen for an already valid APK or, with network available, starts downloading it.
 * onStartCommand runs on the main thread for each intent before it is queued and can set a stop
 * flag that pauses the running download and makes queued checks return early. Download state lives
 * in a map read from and written to CloudSettings for the current channel.
 */
package com.renlalio.cloudlibrary.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.activity.AutoupdateActivity;
import com.renlalio.cloudlibrary.businessutil.AppUpdateHelper;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.dao.CloudSettings;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.UpdateUtils;
import com.renlalio.common.utils.DownloadTask;
import com.renlalio.common.utils.NetworkUtils;

import java.util.Map;

/**
 * <p>具有自动检查软件更新的功能，并进行下载，但不在这里安装</p>
 */
public class DownloadAppService extends IntentService {
    private static final String TAG = "DownloadAppService";
    private volatile boolean isHandling;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean stopRequested;
    /**
     * Assigned in startDownload on the worker thread and paused from the main thread; null until
     * the first download starts.
     */
    private volatile DownloadTask downloader;
    
    
    public DownloadAppService() {
        // 必须调用父类的构造函数才行，否则会报错
        super("DownloadAppService");
    }
    
    // 当前task是在一个工作队列中进行的，所以后续task会等待前一个task结束后再开始
    // 程序检查到存在文件，会直接启动安装，不会重复下载
    @Override
    protected void onHandleIntent(Intent intent) {
        // stopRequested reflects the most recently delivered intent, which can be newer than the
        // one being handled.
        if (stopRequested || isHandling) {
            //不要重复检查更新
            return;
        }
        isHandling = true; //只有不是在停止中状态才会进行检查
        Bundle bundle = UpdateUtils.loadUpdateInfo(getApplication(), intent.getStringExtra("url"));

        if (bundle == null) {
            return;
        }
        String versionName = bundle.getString("name");

        if (TextUtils.isEmpty(versionName)
                //再次检查是否已要求停止
                || stopRequested
                || UpdateUtils.isVersionAtLeast(getApplication(), versionName)) {
            //无更新
            return;
        }

        String channel = SettingsHelper.getChannel(this);
        Map<String, String> map = CloudSettings.readMap(channel);
        String savePath = LocalPaths.getAppFilePath(bundle.getString("url"), channel);
        if (AppUpdateHelper.isApkFileValid(this, map, savePath, versionName)) {
            // 已经下载完成，启动安装包即可
            Intent installAppIntent = new Intent(this, AutoupdateActivity.class);
            installAppIntent.putExtra("versionBundle", bundle);
            // A service is not an Activity, so starting one from here needs
            // FLAG_ACTIVITY_NEW_TASK.
            installAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installAppIntent);
        }
        else if (NetworkUtils.isNetworkAvailable(this)) {
            //有网络连接才去下载
            startDownload(bundle);
        }
    }
    
    private void startDownload(Bundle bundle) {
        String urlStr = bundle.getString("url");
        String channel = SettingsHelper.getChannel(this);
        String savePath = LocalPaths.getAppFilePath(urlStr, channel);
        String targetUrlStr;
        if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            targetUrlStr = "http://" + urlStr;
        }
        else {
            targetUrlStr = urlStr;
        }
        Map<String, String> map = CloudSettings.readMap(channel);
        downloader = new DownloadTask(targetUrlStr, savePath, map);

        DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
            @Override
            public void onError(String downloadError, Map<String, String> map) {
                super.onError(downloadError, map);
                CloudSettings.writeMap(map, channel);
            }


            @Override
            public void onPaused(Map<String, String> map) {
                super.onPaused(map);
                // Paused and completed states are saved with the bundle's version name as
                // VERSION_NAME; onError saves the map without it.
                map.put("VERSION_NAME", bundle.getString("name"));
                CloudSettings.writeMap(map, channel);
            }

            @Override
            public void onComplete(Map<String, String> map) {
                super.onStateChanged(map);
                map.put("VERSION_NAME", bundle.getString("name"));
                CloudSettings.writeMap(map, channel);
            }
        };

        downloader.download(listener);// 开始下载
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent overwrites the flag, so a later one without isStop clears a pending stop;
        // pausing needs a started download.
        stopRequested = intent.getBooleanExtra("isStop", false);
        if (stopRequested && (downloader != null)) {
            downloader.pause();
        }
        
        // The intent is still queued, so a stop intent later reaches onHandleIntent and returns at
        // the stopRequested check unless a newer intent cleared it.
        return super.onStartCommand(intent, flags, startId);
    }
}
