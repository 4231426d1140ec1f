/*
 * Uploads the files listed in each customer's stored room resources to server endpoints, then
 * sends small text files from LocalPaths.getCrashDir, all from a started Android service. Two
 * entry points start a background thread: a connectivity broadcast on Wi-Fi walks the customers
 * returned by CustomerDao.filterAccessed without any on-screen messages, while onStartCommand
 * uploads one given customer with toasts and a completion broadcast. Both paths go through
 * uploadCustomerPhotos, which picks uploadFile or uploadFileWithXml per file. Failures re-enter
 * the same upload through the retry helpers, which share failedUrls and retryCounts. The static
 * isUploading flag keeps the two paths from overlapping, and resetState runs at the end of each
 * run to release it and clear the per-run counters.
 */
package com.renlalio.cloudlibrary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.businessutil.CrashLogUploader;
import com.renlalio.cloudlibrary.dao.CloudSync;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.drawing.DrawingHelper;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.NetworkUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkListenerService extends Service {
    /**
     * Set only from the useMobileUpload extra of the start intent and cleared by resetState; when
     * true, canUploadNow passes even without Wi-Fi.
     */
    private boolean useMobileUpload = false; // 控制是否允许移动网络上传
    /**
     * Static and public, so there is one flag for the whole process; it is set to true on the main
     * thread before a worker starts and cleared by resetState when that worker ends, so a
     * broadcast or start command arriving mid-run does not launch a parallel run.
     */
    public static boolean isUploading = false; // 标记是否正在上传
    /**
     * Echoed back in every progress and completion broadcast so the receiving screen can tell
     * which run it came from; getStringExtra can store null here.
     */
    private String sourceActivity = "";

    private final String tag = NetWorkListenerService.class.getSimpleName();

    /**
     * 注册网络变化监听器
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Listens for CONNECTIVITY_ACTION for as long as the service lives; the unregister in
        // onDestroy must stay paired with this registration or the receiver leaks.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and older versions take the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * 取消网络变化监听器
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkReceiver);
    }


    /**
     * Filter for the crash directory listing: the name must end in lower-case ".txt" (endsWith is
     * case-sensitive, so "log.TXT" is skipped) and the size must be below 4096 bytes, e.g. 4095
     * passes and 4096 does not.
     */
    private static boolean isSmallTextFile(
            File pathname) {
        return pathname.getName().endsWith(".txt")
                && pathname.length() < 4096;
    }

    /**
     * 上传本地目录中小于4K的txt文件
     */
    private synchronized void scanUploadFiles() {
        // 获取目录下的小文本文件
        File uploadDir = LocalPaths.getCrashDir();
        // listFiles returns null when the directory is missing or cannot be read, and that null is
        // passed on unchanged to CrashLogUploader.
        File[] files = uploadDir.listFiles(NetWorkListenerService::isSmallTextFile);

        // canUploadNow is handed in as the listener before uploadFiles runs, giving the uploader
        // the same Wi-Fi-or-mobile gate the photo uploads use.
        CrashLogUploader crashLogUploader = new CrashLogUploader(files);

        // 检查网络是否可用，如果可用则尝试上传
        crashLogUploader.setListener(this::canUploadNow);
        crashLogUploader.uploadFiles();

    }

    /**
     * 广播消息获取
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connectivity action starts work; the check keeps any other intent from
            // triggering an upload.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                //判断网络是否可用
                if (!NetworkUtils.isNetworkAvailable(NetWorkListenerService.this)) {
                    return;
                }

                //如果是wifi是可用的
                if (NetworkUtils.isWifiConnected(NetWorkListenerService.this)) {
                    // Checked and set on the main thread, where broadcasts are delivered, so two
                    // quick connectivity broadcasts cannot both start a worker.
                    if (!isUploading) {
                        isUploading = true; // 标记为正在上传
                        // Retry bookkeeping and the success counter start empty for each automatic
                        // run, so counts left from an earlier run do not cut retries short.
                        failedUrls.clear();
                        retryCounts.clear();
                        successCount = 0; // 重置计数
                        // Network I/O must stay off the main thread; the worker does customer
                        // photos first, then the crash files, and ends with resetState so
                        // isUploading is released for the next broadcast.
                        new Thread(() -> {
                            uploadAllCustomers();
                            scanUploadFiles(); // 扫描上传文件
                            resetState(); // 重置状态
                        }).start();
                    }
                }
            }
        }
    };

    /**
     * 扫描数据库，取有图片的客户，上传
     */
    private synchronized void uploadAllCustomers() {
        // Runs on the broadcast worker thread; temporary customers are skipped, and the whole loop
        // stops, not just the current customer, once canUploadNow turns false.
        List<Customer> list = CustomerDao.filterAccessed(CustomerDao.getAllCustomers());
        if (!list.isEmpty()) {
            for (Customer customer : list) {

                // 检查网络是否可用，如果可用则尝试上传
                if (!canUploadNow()) {
                    LogUtil.i(tag, "WIFI断开了");
                    break;
                }
                if (customer.isTemp()){
                    continue;
                }
                // uploadTotal is the first count returned by countResources minus the second, e.g.
                // {12, 9} gives 3; it and successCount are reset per customer, so the notification
                // shows progress for the current customer only.
                int[] photoCount = new RoomListStore(customer.getCid(), customer.isTemp()).countResources();
                uploadTotal = photoCount[0] - photoCount[1];
                successCount = 0;
                // Customers with an uploadTotal of 0 or less get neither a notification nor an
                // upload pass.
                if (uploadTotal > 0) {
                    if (!customer.isTemp()) {
                        showUploadNotification(0);
                    }

                    // interrupted is true here, so this automatic pass shows no toasts and sends
                    // no completion broadcast; the per-file progress broadcasts from the upload
                    // methods still go out.
                    uploadCustomerPhotos(customer, true);
                }
            }
        } else {//数据库没有客户就不去上传日志文件了
            LogUtil.d(tag,"没有客户，不需上传");
        }
    }

    /**
     * 上传客户未同步的照片；interrupted 为 true 时不弹提示、不发送完成广播
     */
    private void uploadCustomerPhotos(Customer customer, boolean interrupted) {
        if (customer.isTemp()){
            return;
        }
        String packageNm = AppUtils.getPackageNm(this);
        String usernm = PreferenceStore.get().getString("userName","");
        String loginNm = PreferenceStore.get().getString("usernm","");

        // ensureLoaded gives the stored room list; a null or empty roomList ends the method with
        // no toast, broadcast or cloud sync.
        HouseBean houseBean = new RoomListStore(customer.getCid(), customer.isTemp()).ensureLoaded();
        if (houseBean.roomList != null && !houseBean.roomList.isEmpty()) {

            // Three URL templates are used: urlUploadImage2 for an image with a companion xml,
            // urlUploadImage for an image alone, and urlUploadXtd, read further down, for xtd
            // files; each comes from preferences with an empty default.
            String imgUrl= PreferenceStore.get().getStringValue(ConfigKeys.urlUploadImage2, "");
            String modotUrl = PreferenceStore.get().getStringValue(ConfigKeys.urlUploadImage, "");
            String userToken = PreferenceStore.get().getString("userToken","");
            boolean hasPhotos = false;
            // User and login names are encoded once, before the loop, so the same encoded values
            // go into every template; room names are encoded per room below.
            usernm = encodeUtf8(usernm);
            loginNm = encodeUtf8(loginNm);
            for (RoomBean roomBean : houseBean.roomList) {
                // Checked before each room and again before each resource, so losing Wi-Fi stops
                // work between files; the two checks post different toast methods that show the
                // same upload_error text.
                if (!canUploadNow()) {
                    LogUtil.d(tag, "WIFI断开了");
                    if (!interrupted) {
                        mainHandler.post(this::showWifiInterruptedToast);
                    }
                    return;
                }
                String roomName = encodeUtf8(roomBean.room_name);

                List<RoomResourceBean> resourceBeans = roomBean.resource;
                // Rooms with no resource list are skipped without affecting hasPhotos.
                if (resourceBeans == null || resourceBeans.isEmpty()) continue;

                for (RoomResourceBean resource : resourceBeans) {
                    if (!canUploadNow()) {
                        LogUtil.d(tag, "WIFI断开了");
                        if (!interrupted) {
                            mainHandler.post(this::showConnectionFailedToast);
                        }
                        return;
                    }

                    // Only resources whose status is "3" are sent; a successful upload rewrites
                    // the status to "0" through updateStatusAndVersion, so the file is not picked
                    // up again on the next run.
                    if (!"3".equals(resource.getStatus())) {
                        continue;
                    }
                    String photoPath = resource.getPath();
                    File localFile = new File(LocalPaths.toAbsolutePath(photoPath,customer.getCid(),customer.isTemp()));
                    // result stays 0 when the local file is missing or 16 bytes or smaller, so
                    // such a resource is passed over without ending the customer.
                    int result = 0;
                    // 文件不存在或过小时不上传
                    if (localFile.exists() && localFile.length() > 16) {
                        //确定上传的URL
                        if (DrawingHelper.isXtdFile(photoPath,false)) {  //xtd文件
                            String url4xtd = PreferenceStore.get().getString(ConfigKeys.urlUploadXtd, "");
                            // All three URL templates take the same eight arguments in this order:
                            // user name, login name, customer id, room id, room name, room type,
                            // package name, token. The user name, login name and room name
                            // are URL-encoded.
                            String uploadxtdUrl = String.format(url4xtd, usernm, loginNm, customer.getCid(),
                                    roomBean.room_id, roomName, roomBean.room_type, packageNm, userToken);
                            result = uploadFile(uploadxtdUrl, photoPath, customer, roomBean.room_id);
                        } else {
                            // 尝试找对应的xml文件,判断对应的xml是否已经存在
                            File xmlFile = new File(LocalPaths.toAbsolutePath(BusinessUtil.replaceSuffix(photoPath, "jpg", "xml"),customer.getCid(),customer.isTemp()));
                            if (xmlFile.exists() && xmlFile.length() > 16) {
                                String modotXmlUrl = String.format(imgUrl, usernm, loginNm, customer.getCid(),
                                        roomBean.room_id, roomName, roomBean.room_type, packageNm, userToken);
                                result = uploadFileWithXml(modotXmlUrl, photoPath, customer, roomBean.room_id);
                            } else {
                                String modotUrl2 = String.format(modotUrl, usernm, loginNm, customer.getCid(),
                                        roomBean.room_id, roomName, roomBean.room_type, packageNm, userToken);
                                result = uploadFile(modotUrl2, photoPath, customer, roomBean.room_id);
                            }
                        }
                    }
                    // Set for every status-"3" resource, including ones passed over for a missing
                    // file, so the cloud sync after the loop still runs for them.
                    hasPhotos = true;
                    // Any negative result ends this customer at once: UPLOAD_TOKEN_INVALID (-2)
                    // restarts through ActivityRouter and UPLOAD_FAILED (-1) posts a toast, both
                    // silent when interrupted is true; the early return also skips the summary,
                    // the completion broadcast and the cloud sync below.
                    if (result < 0) {
                        if (!interrupted) {
                            if (result == UPLOAD_TOKEN_INVALID) {
                                // Called directly on the worker thread, not posted through
                                // mainHandler.
                                ActivityRouter.showMessageAndRestart(this);
                            } else if (result == UPLOAD_FAILED) {
                                mainHandler.post(this::showUploadFailedToast);
                            }
                        }
                        return;
                    }
                }
            }

            if (!interrupted) {
                // Copied into finals because the lambda runs later on the main thread, by which
                // time the worker may already have run resetState and zeroed the fields.
                final int summaryDone = successCount;
                final int summaryTotal = uploadTotal;
                mainHandler.post(() -> showUploadSummaryToast(summaryDone, summaryTotal));
                // Completion broadcast carries isPhotoUploadFinish and the sourceActivity from the
                // start intent; it is sent only on the onStartCommand path.
                Intent intent = new Intent(YfConstant.BROADCAST_ONEKEYUPLOAD);
                intent.putExtra("isPhotoUploadFinish",true);
                intent.putExtra("sourceActivity",sourceActivity);
                BusinessUtil.sendBroadcastWithPermission(this, intent);
            }
            // Customer data and room tags are pushed after the files, and only when at least one
            // status-"3" resource was seen and the network gate still passes.
            if (hasPhotos && canUploadNow()) {
                CloudSync.uploadCustomer(customer);
                if (!customer.isTemp()){
                    CloudSync.uploadRoomTags(customer.getCid(), customer.isTemp());
                }

            }
        }
    }

    /**
     * Negative codes returned by the upload methods; 0 covers success, a failure handled without a
     * retry and a retry that gave up, and uploadCustomerPhotos treats only negatives as fatal.
     */
    private static final int UPLOAD_FAILED = -1;        // 连接/IO 等失败
    private static final int UPLOAD_TOKEN_INVALID = -2; // 接口返回 token 过期

    /**
     * xml 格式的上传
     */
    private int uploadFileWithXml(String uploadUrl, String imgPath, Customer customer, String room_id) {
        // Starts at 0, so a JSON, missing-file or connection error that is only logged reports 0
        // and lets the caller move on to the next file.
        int re = 0;
        if (!canUploadNow()) {
            LogUtil.d(tag,
                    "没有wifi上传：" + imgPath);
            // A failed network gate returns UPLOAD_FAILED, which makes the caller stop this
            // customer and, on the interactive path, show the failure toast.
            return UPLOAD_FAILED;
        }
        LogUtil.d(tag, "uploadFileWithXml");

        HttpURLConnection connection = null;
        FileInputStream fis = null;
        try {
            StringBuilder sb = new StringBuilder();
            String end = "\r\n";
            String twoHyphens = "--";
            // The boundary string must match the one declared in the Content-Type header and every
            // separator written below; changing one without the others breaks multipart parsing on
            // the server.
            String boundary = "******";

            URL url = new URL(uploadUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Chunked streaming sends the body without knowing its length in advance and without
            // buffering the whole file in memory; 10 * 1024 * 1024 is the chunk size in bytes.
            connection.setChunkedStreamingMode(10 * 1024 * 1024); // 每次传输10M
            connection.setReadTimeout(15000); // 设置read 超时15s
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            // setRequestProperty replaces an earlier value for the same key, so the request goes
            // out with Connection: close.
            connection.setRequestProperty("Connection", "close");

            // The body is written as two parts, uploadedfile with the image bytes and xmlfile with
            // the companion xml, followed by the closing boundary.
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            // 上传第1个文件jpg
            sb.append(twoHyphens).append(boundary).append(end);

            String fileName = FileUtils.getFileName(imgPath, true);

            sb.append("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
                    + fileName + "\"" + end);
            sb.append("Content-Type: image/jpeg;" + end + end);

            // getBytes without a charset uses the platform default, which on Android is UTF-8, so
            // a non-ASCII file name is sent as UTF-8.
            dos.write(sb.toString().getBytes());

            String fileRealPath = LocalPaths.toAbsolutePath(imgPath, customer.getCid(),customer.isTemp());
            LogUtil.d(tag, "uploadFileWithXml开始上传 ->客户名：" + customer.getCname() + "," + fileRealPath);

            // The image is streamed in 8192-byte blocks so large files are never held whole in
            // memory; a missing file throws FileNotFoundException, which is logged and not
            // retried.
            fis = new FileInputStream(fileRealPath);

            byte[] buffer = new byte[8192];
            int count = 0;
            // 读取文件
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            // Closed before fis is reassigned to the xml stream, because the finally block only
            // closes whichever stream fis points to last.
            fis.close();

            // 上传第二个文件xml
            sb = new StringBuilder();
            // The leading CRLF ends the image part before the next boundary line.
            sb.append(end).append(twoHyphens).append(boundary).append(end);
            sb.append("Content-Disposition: form-data; name=\"xmlfile\"; filename=\""
                    + BusinessUtil.replaceSuffix(fileName, "jpg", "xml") + "\"" + end);
            sb.append("Content-Type: text/xml;" + end + end);
            dos.write(sb.toString().getBytes());

            String xmlFileRealPath = LocalPaths.toAbsolutePath(BusinessUtil.replaceSuffix(imgPath, "jpg", "xml"),customer.getCid(),customer.isTemp());
            fis = new FileInputStream(xmlFileRealPath);

            buffer = new byte[8192];
            count = 0;
            // 读取文件
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            fis.close();

            dos.writeBytes(end);
            // The closing delimiter is the boundary with two trailing hyphens, "--******--".
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

            // 响应
            dos.flush();
            // getInputStream completes the request and waits for the reply, so the whole body must
            // be written and the stream closed first (the JDK's connection refuses a later close).
            dos.close();
            InputStream is = connection.getInputStream();

            String result = FileTextUtils.readStreamText(is);
            is.close();

            // The reply is XML converted to JSON; the retcode of the mobileapi element decides the
            // outcome, and its interface value carries either the new version on success or the
            // failure reason.
            JSONObject json = com.renlalio.common.utils.XmlUtil.xml2JSON(result);

            if (json != null) {
                // getJSONObject throws JSONException when mobileapi is absent, which lands in the
                // outer catch and returns 0.
                JSONObject mobileapi = json.getJSONObject("mobileapi");

                if ("SUCCESS".equals(mobileapi.get("retcode"))) {
                    // Sets the resource status to "0" with the version from interface, which keeps
                    // it out of the next status-"3" scan.
                    new RoomListStore(customer.getCid(), customer.isTemp()).updateStatusAndVersion(imgPath, "0", String
                            .valueOf(mobileapi.opt("interface")));
                    LogUtil.d(tag, imgPath + "上传成功");
                    // successCount feeds the notification and the broadcast, so each success
                    // updates progress as successCount of uploadTotal.
                    successCount++;
                    if (!customer.isTemp()){
                        showUploadNotification(successCount);
                        Intent intent = new Intent(YfConstant.BROADCAST_ONEKEYUPLOAD);
                        intent.putExtra("roomid", room_id);
                        intent.putExtra("successCount", successCount);
                        intent.putExtra("sourceActivity", sourceActivity);
                        BusinessUtil.sendBroadcastWithPermission(this, intent);
                    }

                } else {
                    // A failure without an interface value is not retried and returns 0.
                    if (mobileapi.has("interface")) {
                        try {
                            String reason = mobileapi.getString("interface");
                            LogUtil.d(tag, imgPath + "上传失败," + "原因：" + reason);
                            // INVALID_TOKEN returns -2 so the caller restarts, INVALID_CLIENT
                            // returns 0 without retrying, and any other reason goes to
                            // retryXmlUpload, whose result becomes this call's result.
                            if ("INVALID_TOKEN".equals(reason)) {
                                return UPLOAD_TOKEN_INVALID;
                            }
                            if ("INVALID_CLIENT".equals(reason)) {
                                return re;
                            }
                            re = retryXmlUpload(uploadUrl, imgPath, customer, room_id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (JSONException e) {
            LogUtil.e(tag, imgPath + "上传失败:JSONException," + e);
        } catch (FileNotFoundException e) {
            LogUtil.e(tag, imgPath + "上传失败:FileNotFoundException," + e);
        } catch (ConnectException e) {
            LogUtil.e(tag, imgPath + "上传失败:ConnectException," + e);
        } catch (IOException e) {
            // Reached only by IOExceptions other than FileNotFoundException and ConnectException,
            // which Java requires to be caught above as subclasses; these, such as a read timeout,
            // are retried.
            LogUtil.e(tag, imgPath + "上传失败:IOException," + e);
            re = retryXmlUpload(uploadUrl, imgPath, customer, room_id);
        } finally {
            // Runs on every exit, including the early returns for INVALID_TOKEN and
            // INVALID_CLIENT, so the stream and connection are released on those paths too.
            IOstreamUtil.closeIOStream(fis);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return re;
    }


    /**
     * Shared by both retry helpers: a file gets one attempt plus up to three retries before giving
     * up.
     */
    private final int maxRetries = 3; // 设置最大重试次数
    /**
     * Written by the worker thread and zeroed by resetState; the summary toast reads a final copy
     * instead.
     */
    private int successCount = 0; // 成功上传计数
    /**
     * Set per customer from countResources or from the uploadTotal start extra; it is only
     * displayed and never stops the loop.
     */
    private int uploadTotal = 0; // 需上传总数
    private final int failCount = 0; // 失败上传计数
    // 失败的URL存储
    private final Map<String, String> failedUrls = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by the relative image path: failedUrls keeps the URL of the first failure, which every
     * retry reuses, and retryCounts counts retries; both are cleared at the start of an automatic
     * run and in resetState.
     */
    private final Map<String, Integer> retryCounts = Collections.synchronizedMap(new HashMap<>());
    /**
     * new Handler() binds to the looper of the thread that creates the service, the main thread,
     * so Toasts posted through it are shown there rather than on the worker, which has no looper.
     */
    private final Handler mainHandler = new Handler(); // 用于UI线程的Handler

    /**
     * Uploads go ahead only while this returns true, which happens when
     * NetworkUtils.isWifiConnected(this) is true or the caller enabled useMobileUpload. Every loop
     * and every request checks it again, so a network change stops work between files, not in the
     * middle of one.
     */
    private boolean canUploadNow() {
        return NetworkUtils.isWifiConnected(this) || useMobileUpload;
    }

    /**
     * The three failure toasts show the same upload_error string.
     */
    private void showWifiInterruptedToast() {
        Toast.makeText(this, getString(R.string.upload_error), Toast.LENGTH_LONG).show();
    }

    private void showConnectionFailedToast() {
        Toast.makeText(this, getString(R.string.upload_error), Toast.LENGTH_LONG).show();
    }

    private void showUploadFailedToast() {
        Toast.makeText(this, getString(R.string.upload_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Equal counts show upload_done; otherwise upload_summary gets the successes and the
     * remainder, e.g. 5 of 8 gives 5 and 3.
     */
    private void showUploadSummaryToast(int successCount, int uploadTotal) {
        if (successCount == uploadTotal) {
            Toast.makeText(this, getString(R.string.upload_done), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.upload_summary,
                    successCount, (uploadTotal - successCount)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 失败的马上再尝试，最多3次
     */
    private int retryMobileUpload(String uploadUrl, String imgPath, Customer customer, String room_id) {
        // Trace: the first failure stores the URL with count 0 and retries; later failures raise
        // the count to 1, 2 and then 3, and at 3 it stops, so a file gets four attempts in all;
        // uploadFile calls back here on failure, so retries recurse.
        Integer retryCount = retryCounts.get(imgPath);
        if (failedUrls.containsKey(imgPath)) {
            retryCounts.put(imgPath, (retryCount == null ? 0 : retryCount) + 1);
        } else {
            // 初次失败，存储URL并初始化重试次数
            failedUrls.put(imgPath, uploadUrl);
            retryCounts.put(imgPath, 0);
        }
        // 检查重试次数
        Integer finalRetryCount = retryCounts.get(imgPath);
        // Giving up returns 0, not a negative code, so the caller continues with the next
        // resource.
        if (finalRetryCount != null && finalRetryCount >= maxRetries) {
            // 达到最大重试次数，不再重试
            LogUtil.d(tag, imgPath + "  已传5次，不再上传");
        } else {
            LogUtil.d(tag, imgPath + "上传次数" + finalRetryCount + " ，所以重新上传");
            // Retries use the URL stored at the first failure rather than the uploadUrl argument.
            return uploadFile(failedUrls.get(imgPath), imgPath, customer, room_id);
        }

        return 0;
    }

    /**
     * Same counting as retryMobileUpload but retrying through uploadFileWithXml; the two helpers
     * share failedUrls and retryCounts, keyed only by image path.
     */
    private int retryXmlUpload(String uploadUrl, String imgPath, Customer customer, String room_id) {
        Integer retryCount = retryCounts.get(imgPath);
        if (failedUrls.containsKey(imgPath)) {
            retryCounts.put(imgPath, (retryCount == null ? 0 : retryCount) + 1);
        } else {
            // 初次失败，存储URL并初始化重试次数
            failedUrls.put(imgPath, uploadUrl);
            retryCounts.put(imgPath, 0);
        }
        // 检查重试次数
        Integer finalRetryCount = retryCounts.get(imgPath);
        if (finalRetryCount != null && finalRetryCount >= maxRetries) {
            // 达到最大重试次数，不再重试
            LogUtil.d(tag, imgPath + "  已传5次，不再上传");
        } else {
            LogUtil.d(tag, imgPath + "上传次数" + finalRetryCount + " ，所以重新上传");
            return uploadFileWithXml(failedUrls.get(imgPath), imgPath, customer, room_id);
        }
        return 0;
    }

    /**
     * 重置上传状态
     */
    private void resetState() {
        // Clears everything a run set up, including the mobile-upload permission, so the next run
        // is Wi-Fi only unless its start intent says otherwise; it runs on the worker thread at
        // the end of a run.
        isUploading = false;
        useMobileUpload = false;
        failedUrls.clear();
        retryCounts.clear();
        successCount = 0;
        uploadTotal = 0;
        sourceActivity = "";
    }

    /**
     * URLEncoder produces application/x-www-form-urlencoded text, so a space becomes "+".
     */
    private static String encodeUtf8(String s) {
        try {
            // UTF-8 support is guaranteed by the platform, so the catch only satisfies the checked
            // exception.
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns -1 when the network gate fails, 0 after success or a handled failure, and -2 for
     * INVALID_TOKEN; the file part carries only a file name, no Content-Type header.
     */
    public int uploadFile(String uploadUrl, String imgPath, Customer customer, final String room_id) {
        int re = -1;
        if (!canUploadNow()) {
            LogUtil.d(tag, "没有wifi上传：" + imgPath + "当前上传线程ID：" + Thread.currentThread().getId());
            return re;
        }
        re = 0;
        HttpURLConnection connection = null;
        FileInputStream fis = null;
        try {
            URL url = new URL(uploadUrl);

            connection = (HttpURLConnection) url.openConnection();
            // 128 KB chunks and a 60-second read timeout, against 10 MB and 15 seconds on the xml
            // path.
            connection.setChunkedStreamingMode(128 * 1024);// 128K
            connection.setReadTimeout(60 * 1000); // 设置read 超时60s
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");

            String BOUNDARY = "******"; // 定义数据分隔线
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            connection.setRequestProperty("Connection", "close");

            OutputStream outputStream = connection.getOutputStream();
            DataOutputStream dos = new DataOutputStream(outputStream);
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            // The file name is the text after the last "/", e.g. "room1/a.jpg" gives "a.jpg"; with
            // no "/", lastIndexOf returns -1 and the whole path is used.
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\"; filename=\""
                    + imgPath.substring(imgPath.lastIndexOf("/") + 1) + "\"" + "\r\n");
            dos.writeBytes("\r\n");

            String entireImagePath = LocalPaths.toAbsolutePath(imgPath, customer.getCid(), customer.isTemp());
            LogUtil.d(tag,"uploadFile开始上传 ->客户名：" + customer.getCname() + "," + entireImagePath );

            fis = new FileInputStream(entireImagePath);

            byte[] buffer = new byte[8192];
            int count = 0;
            // 读取文件 write 到  dos

            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            fis.close();
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + BOUNDARY + "--" + "\r\n");
            // 响应
            dos.flush();
            dos.close();

            InputStream is = connection.getInputStream();
            String text = FileTextUtils.readStreamText(is);// 读流内置为字符串

            is.close();

            // Same reply handling as uploadFileWithXml: retcode SUCCESS sets status "0" with the
            // returned version and reports progress.
            JSONObject json = com.renlalio.common.utils.XmlUtil.xml2JSON(text);
            if (json != null) {
                JSONObject mobileapi = json.getJSONObject("mobileapi");
                if ("SUCCESS".equals(mobileapi.get("retcode"))) {
                    new RoomListStore(customer.getCid(), customer.isTemp())
                            .updateStatusAndVersion(imgPath, "0",
                                    String.valueOf(mobileapi.opt("interface")));
                    LogUtil.d(tag, imgPath + "上传成功，当前上传线程ID：" + Thread.currentThread().getId() + ",品牌：" + SettingsHelper.getChannel(this));
                    successCount++;
                    if (!customer.isTemp()) {
                        showUploadNotification(successCount);
                        Intent intent = new Intent(YfConstant.BROADCAST_ONEKEYUPLOAD);
                        intent.putExtra("roomid", room_id);
                        intent.putExtra("successCount", successCount);
                        intent.putExtra("sourceActivity", sourceActivity);
                        BusinessUtil.sendBroadcastWithPermission(this,intent);
                    }

                } else {
                    if (mobileapi.has("interface")) {
                        try {
                            String interfaceValue = mobileapi.getString("interface");
                            LogUtil.d(tag, imgPath + "上传失败," + "原因：" + interfaceValue);
                            if ("INVALID_TOKEN".equals(interfaceValue)) {
                                //重新进入首页
                                return UPLOAD_TOKEN_INVALID;
                            }
                            // INVALID_CLIENT leaves re at 0, so the caller moves on without a
                            // retry.
                            if ("INVALID_CLIENT".equals(interfaceValue)) {
                                // 如果 "interface" 是 "INVALID_CLIENT"，什么也不做
                            } else {
                                // 其他失败原因则重试
                                re = retryMobileUpload(uploadUrl, imgPath, customer, room_id);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // 如果 "interface" 字段不存在或不是字符串，则不执行任何操作
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.e(tag, imgPath + "上传失败:JSONException," + e);
        } catch (FileNotFoundException e) {
            LogUtil.e(tag, imgPath + "上传失败:FileNotFoundException," + e);
        } catch (ConnectException e) {
            LogUtil.e(tag, imgPath + "上传失败:ConnectException," + e);
        } catch (IOException e) {
            LogUtil.e(tag, imgPath + "上传失败:IOException," + e);
             // Only IOExceptions not caught above are retried, such as a read timeout; a missing
             // local file or a refused connection is logged and returns 0.
             re = retryMobileUpload(uploadUrl, imgPath, customer, room_id);

        } finally {
            IOstreamUtil.closeIOStream(fis);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return re;
    }




    /**
     * 显示上传进度通知
     */
    private void showUploadNotification(int successCount) {
        // Tapping the notification opens HomepageActivity; FLAG_ACTIVITY_CLEAR_TOP brings an
        // existing instance forward by finishing the activities above it.
        Intent intent = new Intent(this, HomepageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31; FLAG_UPDATE_CURRENT lets
        // request code 0 replace the extras of an earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "upload_channel";
        NotificationChannel channel = new NotificationChannel(channelId, "上传通知", NotificationManager.IMPORTANCE_LOW);
        // createNotificationChannel does nothing for a channel id that already exists, so each
        // update reuses the same channel; NotificationChannel itself needs API 26.
        manager.createNotificationChannel(channel);

        // The text shows progress as successCount of uploadTotal, e.g. 3 and 10.
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.upload_notification_title))
                .setContentText(getString(R.string.upload_progress, successCount, uploadTotal))
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();
        // 点击后自动清除
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Fixed id 0, so each call replaces the previous progress notification instead of stacking
        // a new one.
        manager.notify(0, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent is null when the system restarts the service after killing it, and that case
        // starts nothing.
        if (intent != null) {
            // Only a start intent carrying a serialized customer starts a run; one arriving while
            // isUploading is true is ignored, not queued.
            Customer customer = (Customer) intent.getSerializableExtra("customer");
            // These extras are read only when a new run starts, so a run in progress keeps its
            // useMobileUpload, uploadTotal and sourceActivity. getStringExtra gives null when the
            // extra is absent.
            if (customer != null && !isUploading) {
                useMobileUpload = intent.getBooleanExtra("useMobileUpload", false);
                uploadTotal = intent.getIntExtra("uploadTotal",0);
                sourceActivity = intent.getStringExtra("sourceActivity");
                isUploading = true; // 标记为正在上传
                successCount = 0; // 重置计数
                // The worker runs finishCustomerUpload, which calls resetState at its end.
                new Thread(() -> {
                    finishCustomerUpload(customer);
                }).start();
            }
        }

        // The return value, and with it the restart policy, is left to the Service default.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 完成之前没有上传完的客户剩余的文件
     */
    private void finishCustomerUpload(Customer customer) {
        // uploadTotal here comes from the start intent; with 0 no initial notification appears,
        // though each success later still posts one for a non-temporary customer.
        if (uploadTotal > 0) {
            showUploadNotification(0); // 显示上传进度通知
        }
        // interrupted is false, so this interactive path shows toasts for interruptions and
        // failures and sends the completion broadcast.
        uploadCustomerPhotos(customer, false);
        resetState(); // 重置状态
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through start
        // intents.
        return null;
    }


}
