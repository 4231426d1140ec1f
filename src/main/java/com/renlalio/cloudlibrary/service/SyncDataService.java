/*
 * Runs a per-customer resource sync, one customer at a time, for bound clients and reports it
 * through SyncCallback on the handler's thread. attachCallback stores the callback and hands the
 * handler to CloudSync.fetchCustomerList. Messages 3 or 4 start loadCustomersInBackground, which
 * either reports completion at once when a customer still has unsynced resources or starts the
 * loop. Each advanceAndProcess step bumps currentIndex and, after a Wi-Fi check, requests that
 * customer's resource info over HTTP, downloads the archive, unzips it into the room directory and
 * merges the list file. currentIndex, customers, sizeText and stopped are shared by the loader
 * thread, network callbacks and handler runnables.
 */
package com.renlalio.cloudlibrary.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.dao.CloudSync;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.DownloadTask;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.FunctionLibrary;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.common.utils.XmlUtil;
import com.renlalio.common.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class SyncDataService extends Service {
    private boolean stopped;
    /**
     * Set only by continueWithoutWifi; once true, every later advance skips the Wi-Fi check for
     * the rest of the service's life.
     */
    private boolean skipNetworkCheck;
    /**
     * Shared by showProgressNotification and cancelNotification, so unbinding removes the
     * notification that was posted.
     */
    private int notificationId = 0;
    private List<Customer> customers;
    /**
     * Archives are saved here under the file name taken from their URL, then extracted into the
     * room directory.
     */
    private String downloadDir = LocalPaths.getTempDir();
    /**
     * Kept so onUnbind can pause the transfer in flight; each downloadResource call replaces it.
     */
    private DownloadTask downloader;
    /**
     * Starts at -1 because advanceAndProcess increments before use, so the first step processes
     * index 0; after that it tracks the customer whose request, download or extraction is running.
     */
    private int currentIndex = -1;
    /**
     * Replaced only when a resource is found, so later progress messages for customers without a
     * resource keep showing the last found size.
     */
    private String sizeText = "0B";
    private SyncCallback callback;
    private SyncBinder binder = new SyncBinder();
    /**
     * Created with the looper of the thread that builds the service, so every case below runs
     * there even when messages come from the loader thread or network callbacks.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String msgStr;
            switch (msg.what) {
                // An unauthorized token clears the message text and restarts through
                // ActivityRouter; a login-again message first shows the string carried in obj.
                case YfConstant.FLAG_USER_TONKEN_UNAUTHORIZED:
                    callback.showMessage("");
                    ActivityRouter.showMessageAndRestart(SyncDataService.this);
                    break;
                case YfConstant.FLAG_LOGIN_AGAIN:
                    msgStr = (String) msg.obj;
                    callback.showMessage(msgStr);
                    ActivityRouter.startLauncherActivity(SyncDataService.this);
                    break;
                // attachCallback hands this handler to CloudSync.fetchCustomerList; what 3 and
                // what 4 both start the customer load the same way.
                case 3:
                    loadCustomersInBackground();
                    break;
                case 4:
                    loadCustomersInBackground();
                    break;
                case YfConstant.FLAG_SYNC_DATA_UPDATE:
                    msgStr = (String) msg.obj;
                    int progress = msg.arg1;
                    LogUtil.d("lpf", currentIndex + ":" + progress);
                    // arg1 carries the percent and obj the text, which formatProgress prefixes
                    // with the customer's position.
                    callback.onProgress(formatProgress(msgStr), progress, sizeText);
                    break;
                case YfConstant.FLAG_SYNC_DATA__FINISH:
                    callback.showMessage(getString(R.string.sync_finished));
                    break;
                case 10:
                    callback.onComplete();
                    break;
                case YfConstant.FLAG_SYNC_DATA__NO_WIFI:
                    callback.onError();
                    break;
            }
            // Returning true marks every message handled, unknown codes included, so Handler's own
            // handleMessage is not called.
            return true;
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The request, download and advance steps check this flag, so no new request or transfer
        // starts after unbinding.
        stopped = true;
        if (downloader != null) {
            downloader.pause();
        }
        cancelNotification();
        return super.onUnbind(intent);
    }

    /**
     * 下载文件
     *
     * @param fileUrl  文件下载路径
     * @param customer 客户对象
     */
    public void downloadResource(String fileUrl, final Customer customer) {
        if (stopped) {
            return;
        }
        final String fileName = FileUtils.getFileName(fileUrl, true);
        final String destPath = downloadDir + File.separator + fileName;
        // initialize download task
        downloader = new DownloadTask(fileUrl, destPath);
        downloader.downloadAsync(new DownloadTask.DownloadListener() {
            @Override
            public void onComplete(Map<String, String> result) {
                super.onStateChanged(result);
                // Completion moves the loop to the next customer; extraction and merging are
                // started separately from onFinished.
                advanceAndProcess();
            }

            @Override
            public void onProgress(Map<String, String> info) {
                super.onProgress(info);
                String message = getString(R.string.downloading_resource, customers.get(currentIndex).getCname(), fileName);
                long downloaded = 0;
                try {
                    // A missing key makes parseLong receive null and throw NumberFormatException
                    // just as a non-number does, so progress stays 0.
                    downloaded = Long.parseLong(info.get("progress"));
                } catch (NumberFormatException e) {
                    //ignore it
                }
                handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, (int) downloaded, 0, message).sendToTarget();
                // At exactly 100 a second message with the completion suffix follows the regular
                // progress text.
                if (downloaded == 100) {
                    handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, (int) downloaded, 0, fileName + getString(R.string.download_complete_suffix)).sendToTarget();
                }
            }

            @Override
            public void onResume(long pausedSize) {
                super.onResume(pausedSize);
            }

            @Override
            public void onFinished() {
                // Extracts and merges the archive just saved at destPath for this customer.
                downloadFile(destPath, customer);
            }

            @Override
            public void onError(String exception, Map<String, String> info) {
                super.onError(exception, info);
                long progress = 0;
                try {
                    progress = Long.parseLong(info.get("progress"));
                } catch (NumberFormatException e) {
                    //ignore it
                }
                // A failed transfer is reported with the last parsed percent, and the loop moves
                // to the next customer without retrying.
                handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, (int) progress, 0, fileName + getString(R.string.failed_suffix)).sendToTarget();
                advanceAndProcess();
            }
        });
    }

    private void processNext() {
        // Once currentIndex has passed the last customer the finish message is sent instead; with
        // an empty list the very first step ends here.
        if (currentIndex < customers.size()) {
            requestResource(customers.get(currentIndex));
            return;
        }
        handler.sendEmptyMessage(YfConstant.FLAG_SYNC_DATA__FINISH);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void downloadFile(String destPath, Customer customer) {
        // 解压文件到目标目录
        String fileName = FileUtils.getFileName(destPath, true);
        // Progress is pinned at 100 for the unzip and merge messages because the transfer itself
        // is done.
        handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 100, 0, fileName + getString(R.string.unzipping_suffix)).sendToTarget();
        try {
            String roomDir = LocalPaths.getRoomDir();
            // Entries are checked before extraction; an IOException from either call reports
            // failure and returns before the customer's list file is merged.
            checkZipEntries(destPath, roomDir);
            ZipUtils.extractZip(destPath, roomDir);
        } catch (IOException e) {
            e.printStackTrace();
            handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 100, 0, fileName + getString(R.string.failed_suffix)).sendToTarget();
            return;
        }
        handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 100, 0, getString(R.string.updating_customer_data, customer.getCname())).sendToTarget();
        new RoomListStore(customer.getCid(), false).mergeFromListFile();
    }

    /**
     * Rejects the whole archive if any entry's canonical path falls outside destDir, e.g. with
     * base /a/room an entry ../x resolves to /a/x and throws.
     */
    private static void checkZipEntries(String zipPath, String destDir) throws IOException {
        File base = new File(destDir).getCanonicalFile();
        // The trailing separator stops a sibling such as /a/room2 from passing the prefix test
        // against /a/room.
        String basePath = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                File target = new File(base, entries.nextElement().getName()).getCanonicalFile();
                // An entry that resolves to the base itself, such as ./, passes through the
                // equality test.
                if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
                    throw new IOException("Zip entry outside target directory: " + target.getPath());
                }
            }
        } finally {
            zip.close();
        }
    }

    private String formatProgress(String message) {
        // With currentIndex 0 and five customers this yields "(1/5) message"; before the first
        // advance the index is -1, giving "(0/5)".
        return new StringBuffer().append("(").append(currentIndex + 1).append("/").append(customers.size())
                .append(") ").append(message).toString();
    }

    private boolean hasCachedCustomer(List<Customer> customers) {
        if (customers == null) {
            return false;
        }
        boolean hasNew = false;
        // Returns true at the first customer whose store reports unsynced resources; null or an
        // empty list yields false.
        for (Customer c : customers) {
            hasNew = new RoomListStore(c.getCid(), false).hasUnsyncedResource();
            if (hasNew) {
                return hasNew;
            }
        }
        return hasNew;
    }

    private void advanceAndProcess() {
        if (stopped) {
            return;
        }
        // Runs on the handler thread, after any progress message already posted for this customer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again because onUnbind may run between posting and running this step.
                if (stopped) {
                    return;
                }
                // From 2 this becomes 3; if Wi-Fi is then missing, index 3 stays current, so
                // continueWithoutWifi resumes at that customer rather than skipping it.
                ++currentIndex;
                // Without Wi-Fi, the run stops with message 11 unless continueWithoutWifi has set skipNetworkCheck.
                if (skipNetworkCheck || NetworkUtils.isWifiConnected(SyncDataService.this)) {
                    processNext();
                } else {
                    handler.sendEmptyMessage(YfConstant.FLAG_SYNC_DATA__NO_WIFI);
                }
            }
        });
    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * 下载通知栏
     */
    private void showProgressNotification(String name, int percent,
                                          int downloaded, int fileSize) {
        NotificationManager manager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        RemoteViews contentView = new RemoteViews(this.getPackageName(),
                R.layout.notification_download);
        contentView.setTextViewText(R.id.notification_title,
                this.getString(R.string.notification_downloading) + name);
        contentView.setTextViewText(R.id.notification_percent, percent + "%");
        contentView.setProgressBar(R.id.notification_progress, downloaded, fileSize, false);

        notification.contentView = contentView;
        // 这个参数是通知提示闪出来的值.
        notification.tickerText = this.getString(R.string.notification_ticker);
        notification.icon = android.R.drawable.stat_sys_download; // 通知栏显示所用到的图标
        // 当我们点击通知时显示的内容
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Tapping the notification fires this ACTION_VIEW intent, which carries no data or target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notification.contentIntent = pendingIntent;
        // 把状态条的图标和内容，显示出来到通知栏上
        manager.notify(notificationId, notification);
    }

    /**
     * Expects XML with a mobileapi root; every path except a SUCCESS retcode advances to the next
     * customer here, while SUCCESS hands control to the download.
     */
    private void parseResourceResponse(Customer c, String content) {
        if (stopped) {
            return;
        }
        String msg2;
        try {
            JSONObject xml = XmlUtil.xml2JSON(content);
            if (xml.has("mobileapi")) {
                JSONObject mobileapi = xml.getJSONObject("mobileapi");
                String result = mobileapi.getString("retcode");
                if ("SUCCESS".equals(result)) {
                    // On SUCCESS, size gives the text shown as the file size and content gives the
                    // download URL.
                    JSONObject resource = mobileapi.getJSONObject("resource");
                    // 解析资源信息
                    int size = resource.getInt("size");
                    String fileUrl = resource.getString("content");
                    sizeText = FunctionLibrary.getFileSize(size);
                    msg2 = getString(R.string.resource_found, c.getCname());
                    handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, msg2).sendToTarget();
                    downloadResource(fileUrl, c);
                } else {
                    // Non-success replies name their case in interface; up-to-date shows 100
                    // percent, not-found shows 0, and any other value posts nothing but still
                    // advances.
                    msg2 = mobileapi.getString("interface");
                    if ("NOT_FOUND_RESOURCES".equals(msg2)) {
                        msg2 = getString(R.string.resource_not_found, c.getCname());
                        handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, msg2).sendToTarget();
                    } else if ("LATEST_VERSION".equals(msg2)) {
                        msg2 = getString(R.string.resource_up_to_date, c.getCname());
                        handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 100, 0, msg2).sendToTarget();
                    }
                    advanceAndProcess();
                }
            } else {
                msg2 = getString(R.string.resource_check_failed, c.getCname());
                handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, msg2).sendToTarget();
                advanceAndProcess();
            }
        } catch (Exception e) {
            msg2 = getString(R.string.resource_check_failed, c.getCname());
            handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, msg2).sendToTarget();
            advanceAndProcess();
        }
    }

    private void loadCustomersInBackground() {
        if (stopped) {
            return;
        }
        // Loads off the handler thread. advanceAndProcess then queues the first request back onto
        // the handler thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                customers = CustomerDao.loadFormalCustomers();
                handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, getString(R.string.checking_local_data)).sendToTarget();
                // If any customer still has unsynced resources, message 10 reports completion
                // without starting any requests.
                if (hasCachedCustomer(customers)) {
                    handler.sendEmptyMessage(10);
                } else {
                    handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, getString(R.string.start_sync)).sendToTarget();
                    advanceAndProcess();
                }
            }
        }).start();
    }

    /**
     * 请求资源信息
     */
    private void requestResource(final Customer customer) {
        if (stopped) {
            return;
        }
        StringBuffer info = new StringBuffer(getString(R.string.requesting_resource))
                .append(customers.get(currentIndex).getCname())
                .append("(")
                .append(customers.get(currentIndex).getCid())
                .append(")");
        handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, info.toString()).sendToTarget();
        HttpClient client = new HttpClient();
        client.setTimeout(15);
        PreferenceStore store = PreferenceStore.get();
        String username = store.getStringValue("userName", "");
        String version = new RoomListStore(customer.getCid(), false).getVersionText();
        // The configured template receives user name, customer id and local version text, in that
        // order; String.format ignores arguments the template does not use.
        String url = String.format(store.getString(ConfigKeys.urlAsync, ""), username, customer.getCid(), version);
        client.get(url, new StringMessageHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                parseResourceResponse(customer, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A failed request is reported under the customer's name and the loop moves on.
                handler.obtainMessage(YfConstant.FLAG_SYNC_DATA_UPDATE, 0, 0, customer.getCname() + SyncDataService.this.getString(R.string.failed_suffix)).sendToTarget();
                advanceAndProcess();
            }
        });
    }

    /**
     * Handed to every client by onBind; its methods act on the shared service state.
     */
    public class SyncBinder extends Binder {
        /**
         * Calls processNext directly, without advancing, so the customer held back by the failed
         * Wi-Fi check is requested next.
         */
        public void continueWithoutWifi() {
            skipNetworkCheck = true;
            processNext();
        }

        public void next() {
            advanceAndProcess();
        }

        public boolean isStopped() {
            return stopped;
        }

        /**
         * Must run before any handler message reaches a callback method, since the handler calls
         * callback without a null check.
         */
        public void attachCallback(SyncCallback callback) {
            SyncDataService.this.callback = callback;
            CloudSync.fetchCustomerList(SyncDataService.this, handler, false);
        }

    }

    /**
     * The service calls these from its handler, so they run on the handler's thread; onProgress
     * receives the position-prefixed text, the percent and sizeText.
     */
    public interface SyncCallback {

        void onError();

        void onCancelled();

        void onComplete();

        void onProgress(String message, int percent, String fileSize);

        void showMessage(String message);
    }
}
