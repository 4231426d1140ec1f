/*
 * Drives a pan-tilt camera device over a line-based TCP socket and a measurement server over HTTP
 * and WebSocket, and reports progress to a weakly held view. requestIp looks up the device IP by
 * MAC over HTTP. connectDevice then opens the socket on a worker thread and starts a single-thread
 * read loop that hands each received line to handleDeviceLine. startMeasuring sends "@"; the angle
 * readings the device returns are averaged and sent back until the average is small, then six
 * snapshots are fetched, with a horizontal move after each one. The photos are then zipped and
 * uploaded, and a token, task-id and processing request chain runs and ends by opening a WebSocket
 * that relays data both ways between server and device. The pieces share the uploading flag, the
 * adjust and photo counters, taskId, token and ossUrl, and pendingCalls, which is keyed by request
 * name so that repeating a request cancels the previous one.
 */
package com.renlalio.cloudlibrary.presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.cloud.CloudUploader;

import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.http.HttpUtil;
import com.renlalio.cloudlibrary.http.StringCallback;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.IOstreamUtil;
import com.renlalio.common.utils.ZipUtils;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI updates go through mainHandler, while work runs on ioExecutor, socketExecutor or HTTP
 * callback threads, so fields such as uploading, photoIndex and angles are read and written from
 * several threads without locks.
 */
public class CloudDevicePresenter implements LibraryPresenter {
    /**
     * Weak so the presenter does not keep the view alive; cleared and nulled in release, after
     * which every posted UI task is skipped.
     */
    private Reference<PresenterView> viewRef;
    /**
     * Replaced by a new instance on each startWebSocket call; null until the first task channel is
     * opened.
     */
    private WebSocketClient wsClient;
    /**
     * Bound to the main looper; runOnMain posts every view callback through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cached pool for short blocking jobs (socket writes, uploads, connects); runOnWorker
     * recreates it lazily after release shuts it down.
     */
    private ExecutorService ioExecutor;
    /**
     * Single-thread executor that hosts the blocking readLoop, so device lines are handled one at
     * a time and in arrival order.
     */
    private ExecutorService socketExecutor;
    /**
     * 云台设备IP地址
     */
    private String ip;

    /**
     * Replaced on each connectSocket; isDeviceConnected requires it to be non-null, not closed and
     * connected.
     */
    private Socket socket;
    /**
     * 标记是否正在量房，防止重复控制
     */
    private boolean uploading;

    /**
     * 上传至OSS成功之后用来保存ossurl的值
     */
    private String ossUrl;
    /**
     * 云台设备MAC地址
     */
    private String mac;

    public static final int STATE_IDLE = 1;

    /**
     * Single-character device commands; the methods below send the same characters as string
     * literals, for example "!" in connectSocket and "@" in startMeasuring.
     */
    private final String CMD_READY = "!";
    private final String CMD_TILDE = "~";
    private final String CMD_DOLLAR = "$";
    private final String CMD_PERCENT = "%";
    private final String CMD_QUESTION = "?";
    private final String CMD_UNDERSCORE = "_";
    private final String CMD_AT = "@";
    private final String CMD_STAR = "*";

    /**
     * 用于保存OkHttpClient异步访问网络时用来取消或者完成时删除
     */
    private ConcurrentHashMap<String, Call> pendingCalls = new ConcurrentHashMap<>();

    /**
     * 标记云台在回调角度时的次数，0为未回调，1-3为回调次数
     */
    private int adjustCount;

    /**
     * 标记获取照片的索引
     */
    private int photoIndex = 0;

    /**
     * 标记测试房调整时的五次角度
     */
    private ArrayList<Double> angles;

    /**
     * Socket服务端的端口
     */
    private static final int socketPort = 9876;


    /**
     * 获取认证凭证的appId
     */
    private static final String appId = "YOUR_APP_ID";
    /**
     * 获取认证凭证的appSecret
     */
    private static final String appSecret = "YOUR_APP_SECRET";

    /**
     * 用于记录服务器返回的taskID
     */
    private String taskId;
    /**
     * 用于记录服务器返回的token
     */
    private String token;


    // ==== 主要接口方法 ====

    @Override
    public void bindListener(PresenterView view) {
        // Only a weak reference is kept; this must be called before startMeasuring, which calls
        // the view directly rather than through runOnMain.
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    public void release() {
        //清空view
        if (viewRef != null) {
            // Clearing the view first means callbacks from the cancelled calls and the socket
            // close below find no view and post nothing.
            viewRef.clear();
            viewRef = null;
        }
        //取消所有待处理的请求
        for (Call call : pendingCalls.values()) {
            // Cancelled calls report through their onError or onFailure callbacks, whose messages
            // are then dropped because the view is already gone.
            call.cancel();
        }
        //断开本地通信
        closeSocket();
        //断开websocket连接
        if (wsClient != null) {
            // closeSocket above also resets uploading, and closing the socket makes the blocking
            // readLine in readLoop throw, which ends that thread.
            wsClient.disconnect();
        }
        //关闭线程池
        if (ioExecutor != null) {
            // shutdownNow interrupts running tasks; runOnWorker and runOnSingle build new
            // executors if the presenter is used again.
            ioExecutor.shutdownNow();
        }

        if (socketExecutor != null) {
            socketExecutor.shutdownNow();
        }
    }

    @Override
    public void sendDeviceCommand(String command) {
        // Commands are silently dropped when there is no socket or the command is empty;
        // writeBytes also checks that the socket is still connected.
        if (socket == null || TextUtils.isEmpty(command)) {
            return;
        }
        logDeviceSend(command);
        // Each command is framed as "YF" + command + newline, so "!" goes out as "YF!\n"; the
        // actual write happens asynchronously on a worker.
        writeBytes(("YF" + command + "\n").getBytes());
    }

    @Override
    public void requestIp(String mac) {
        // Returns before notifyBusy, so the view is not marked busy when there is no MAC.
        if (TextUtils.isEmpty(mac)) {
            notifyStatus("MAC地址为空，请扫描设备的二维码");
            return;
        }
        //界面先设置为繁忙状态
        notifyBusy();
        this.mac = mac;
        //使用okhttp网络框架用GET请求访问获取云台IP地址
        final String url = String.format(com.renlalio.common.PreferenceStore.get().getString("key_url_yuntai_getip", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_yuntai_getip)), mac);
        // Only the newest lookup is tracked; an earlier in-flight lookup is cancelled before the
        // new one is stored under the same key.
        if (pendingCalls.get("getIpCall") != null) {
            pendingCalls.get("getIpCall").cancel();
        }
        final Call call = HttpUtil.getString(url, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String success = jsonObject.getString("success");

                    // The server's "success" field is compared as the text "true"; any other value
                    // makes the server's "msg" be shown instead.
                    if ("true".equals(success)) {
                        final String ip = jsonObject.getString("ip");
                        if (TextUtils.isEmpty(ip)) {
                            postMessages("IP为空");
                        } else {
                            // The view gets the IP before connecting starts; connectDevice is
                            // called on the HTTP callback thread and hands the blocking connect to
                            // a worker.
                            runOnMain(() -> getView().onIpReady(ip));
                            connectDevice(ip);
                        }
                    } else {
                        String msg = jsonObject.getString("msg");
                        postMessages(msg);
                    }
                    // Reached only when parsing succeeds; a JSONException goes to onError below,
                    // which also removes the entry.
                    pendingCalls.remove("getIpCall");
                } catch (JSONException e) {
                    // Routes parse failures through the same onError path so the map entry is
                    // removed and the reason is logged.
                    onError(new Exception(e.getMessage()));
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(Exception e) {
                pendingCalls.remove("getIpCall");
                postMessages("获取IP失败，原因" + e.getMessage());
            }
        });

        pendingCalls.put("getIpCall", call);
    }

    @Override
    public void connectDevice(String ip) {
        // Also stops a second connect while the socket is already open; the ip stored below is
        // reused later for the snapshot URL.
        if (TextUtils.isEmpty(ip)) {
            notifyStatus("请先获取扫码获取IP地址");
            return;
        }
        if (isDeviceConnected()) {
            notifyStatus("云台设备已连接");
            return;
        }

        this.ip = ip;

        notifyBusy();
        postMessages("正在连接云台设备...");
        // Socket.connect blocks for up to five seconds, so it must not run on the calling thread.
        runOnWorker(() -> connectSocket());
    }

    @Override
    public void uploadHandDrawing(String filepath) {
        // Both values are set by a finished measuring chain (requestTaskId and postOssUrl) or by
        // connectTaskChannel.
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(token)) {
            notifyStatus("请先执行量房任务，以便获取任务ID");
            return;
        }

        notifyBusy();
        postMessages("上传手绘图路径：" + filepath);
        // Hashing and uploading the file block, so uploadDrawing runs on a worker.
        runOnWorker(() -> uploadDrawing(filepath));
    }

    @Override
    public boolean isDeviceConnected() {
        // A new Socket that has not finished connecting reports isConnected false, and a locally
        // closed one reports isClosed true, so both checks are needed.
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    @Override
    public boolean isTaskChannelConnected() {
        return wsClient != null && wsClient.isConnected();
    }

    @Override
    public void startMeasuring() {
        // The device must be connected and idle; the uploading flag stays true from here until the
        // processing request answers or a step fails.
        if (!isDeviceConnected()) {
            notifyStatus("请先获取云台IP");
            return;
        }

        if (uploading) {
            notifyStatus("正在量房中...");
            return;
        }
        // Called directly on the caller's thread, so bindListener must have run first.
        getView().onAdjustStart();
        notifyBusy();
        postMessages("\n正在调整垂直方向角度...");
        // Resets per-session state: no pending adjustment, no photos captured yet, no angle
        // samples.
        adjustCount = 0;
        photoIndex = 0;
        angles = null;
        uploading = true;
        runOnWorker(() -> {
            // While the task channel is open, handleDeviceLine forwards "AT#" lines to the server
            // instead of driving photo capture locally, so the channel is closed first.
            if (isTaskChannelConnected()) {
                wsClient.disconnect();
            }
            // "@" starts a vertical adjustment; the device's "A" lines that follow are collected
            // into angles.
            sendDeviceCommand("@");
        });
    }

    @Override
    public void connectTaskChannel(String mac, String token, String taskId) {
        // Blocked during a measuring session, so an open channel cannot take over the device's
        // "AT#" lines mid-capture.
        if (uploading) {
            notifyStatus("正在量房中....");
            return;
        }
        // Stores the ids that uploadHandDrawing also checks before uploading a drawing.
        this.mac = mac;
        this.token = token;
        this.taskId = taskId;
        notifyBusy();
        runOnWorker(() -> startWebSocket(mac, token, taskId));
    }

    /**
     * Runs after the photo zip reaches the storage service: it posts the app id, app secret and
     * stored username to "/connect", and a status of "1" yields a token that starts requestTaskId.
     */
    private void requestToken() {
        final String url = com.renlalio.common.PreferenceStore.get().getString("key_url_measure_api", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_measure_api)) + "/connect";
        // Cancels an earlier token request so that only one is tracked under this key.
        if (pendingCalls.get("getTokenCall") != null) {
            pendingCalls.get("getTokenCall").cancel();
        }

        Map<String, String> params = new HashMap<>();
        params.put("appid", appId);
        params.put("appsecret", appSecret);
        params.put("username", PreferenceStore.get().getString("usernm", ""));

        final Call call = HttpUtil.postFormString(url, params, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");

                    if ("1".equals(status)) {
                        final String token = jsonObject.getString("token");
                        // The task-id request starts before the view hears about the token; the
                        // two run independently.
                        requestTaskId(token);
                        runOnMain(() -> getView().onTokenReady(token));
                    } else {
                        String message = jsonObject.getString("message");
                        postMessages(message);
                    }
                    pendingCalls.remove("getTokenCall");
                } catch (JSONException e) {
                    // Parse errors share onError, which ends the measuring session by clearing
                    // uploading.
                    onError(new Exception("getToken JSON解析失败，原因：" + e.getMessage()));
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(Exception e) {
                uploading = false;
                pendingCalls.remove("getTokenCall");
                postMessages(e.getMessage());
            }
        });
        pendingCalls.put("getTokenCall", call);
    }


    /**
     * Any socket failure also ends a measuring session, because uploading is cleared even when the
     * socket is already closed.
     */
    private void closeSocket() {
        uploading = false;
        // Only a connected socket is closed; a closed or never-connected socket is left as it is.
        if (isDeviceConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用IO多线程向输出流输出信息
     *
     * @param bytes 输出的文字流
     */
    private void writeBytes(final byte[] bytes) {
        // The connection is checked on the calling thread; the write itself runs later on a pool
        // thread.
        if (!isDeviceConnected()) {
            postMessages("云台设备已断开连接");
            return;
        }
        runOnWorker(() -> {

            OutputStream out = null;
            try {
                out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // A failed write closes the socket, which makes readLoop's pending readLine throw
                // so the read thread ends too.
                closeSocket();
                postMessages("发送数据失败，原因：" + e.getMessage());
            }
        });
    }

    private void logSend(String target, String content) {
        // Newlines are stripped so a framed command such as "YF@\n" shows as one log line.
        postMessages("发送数据->" + target + "：" + content.replace("\n", ""));
    }

    private void logWebSocketSend(String content) {
        logSend("WebSocket", content);
    }

    private void logDeviceSend(String content) {
        logSend("云台", content);
    }

    /**
     * Runs on the read-loop thread for each line the device sends. "AT#" is tested before the
     * plain "A" prefix because "AT#" lines also start with "A".
     */
    private void handleDeviceLine(String line) {

        if (!TextUtils.isEmpty(line))
            postMessages("接收云台数据：" + line);
        // The line is never null here because readLoop stops at end of stream.
        if (line.startsWith("AT#")) {

            //角度调整完成：已连接服务端时转发，否则拍照或继续调整
            if (isTaskChannelConnected()) {
                // With the server connected, adjustment results go to the server and no photo is
                // taken locally.
                wsClient.sendCommandAsync(line);
            } else {
                postMessages("接收云台数据adjustTimes：" + adjustCount);
                // A count of 0 means the last average was within range, or the retries were used
                // up, so the next photo is taken; otherwise "@" asks for another round of
                // readings.
                if (adjustCount == 0) {
                    captureNextPhoto();
                } else {
                    sendDeviceCommand("@");
                }
            }
        } else if (line.startsWith("A")) {

            if (angles == null) {
                angles = new ArrayList<>();
            }
            // Holds at most five samples, for example "A12.5" adds 12.5; a sixth reading is not
            // stored and instead makes the app send "*".
            if (angles.size() < 5) {
                angles.add(Double.parseDouble(line.substring(1)));
            } else {
                sendDeviceCommand("*");
            }

        } else if ("ReadyforCmd!".equals(line)) {
            // Handshake: the device's "ReadyforCmd!" is answered with "!", and a bare "!" line
            // means the device is ready.
            sendDeviceCommand("!");
        } else if ("!".equals(line)) {
            //设备处于等待命令状态
            postMessages("云台设备准备完成，可以开始工作");
        } else if ("*".equals(line)) {
            //查找移动的角度并发送给云台
            double sum = 0;
            for (double d : angles) {
                sum += d;
            }
            //平均值
            final double average = sum / 5;
            // With an average of 60 the count rises from 0 to 1, so the next "AT#" sends "@"
            // again; an average of 20 sets the count to 0, so the next "AT#" captures a photo.
            if (Math.abs(average) < 50) {
                adjustCount = 0;
            } else {
                // If the count is already 3, a fourth large average resets it to 0, so the next
                // "AT#" goes on to capture despite the error.
                if (adjustCount < 3) {
                    adjustCount++;
                } else {
                    //连续调整三次失败，直接重置
                    adjustCount = 0;
                }
            }
            // Emptied so the next adjustment round collects five fresh samples.
            angles.clear();
            postMessages("发送调整角度：" + average);
            // Sends the move as horizontal 0 and vertical equal to the average, for example
            // "YF0,60.0\n".
            sendAngle(String.valueOf(average));
        } else if (!"@".equals(line) && line.startsWith("D=") && isTaskChannelConnected()) {
            wsClient.sendCommandAsync(line);
        }

    }


    private void runOnWorker(Runnable task) {
        // Executors that have been shut down cannot accept tasks, so a new pool is created after
        // release.
        if (ioExecutor == null || ioExecutor.isShutdown()) {
            ioExecutor = Executors.newCachedThreadPool();
        }
        ioExecutor.execute(task);
    }

    private void runOnSingle(Runnable task) {
        // Same lazy recreation as runOnWorker, but with one thread so only one read loop runs per
        // executor.
        if (socketExecutor == null || socketExecutor.isShutdown()) {
            socketExecutor = Executors.newSingleThreadExecutor();
        }
        socketExecutor.execute(task);
    }

    private void runOnMain(Runnable task) {
        mainHandler.post(() -> {
            // The view is checked when the task runs, not when it is posted, so tasks already
            // queued at release are dropped.
            if (hasView()) {
                task.run();
            }
        });
    }

    private PresenterView getView() {
        // No null check; callers either run inside runOnMain, which checked hasView, or must have
        // bound a view.
        return viewRef.get();
    }

    private boolean hasView() {
        return viewRef != null && viewRef.get() != null;
    }

    private void postMessages(String... messages) {
        // All given messages are appended in order within one main-thread task.
        runOnMain(() -> {
            PresenterView view = getView();
            for (String msg : messages) {
                view.appendLog(msg);
            }
        });
    }

    /**
     * 按角度发送命令
     */
    private void sendAngle(String data) {
        // For a data value of "60.0" this produces "0,60.0", which sendDeviceCommand frames as
        // "YF0,60.0\n".
        String v = formatCoordinates("0", data);
        sendDeviceCommand(v);
    }

    /**
     * 格式化角度坐标
     */
    private String formatCoordinates(String horizontal, String vertical) {
        // Both arguments are already strings, so the fixed locale does not change them; the result
        // is "horizontal,vertical".
        return String.format(Locale.CHINESE, "%1$s,%2$s", horizontal, vertical);
    }

    /**
     * 从云台摄像头读取下一张照片，满6张后打包上传
     */
    private void captureNextPhoto() {
        // Only one snapshot request is tracked; an earlier one is cancelled.
        if (pendingCalls.get("getPhotoCall") != null) {
            pendingCalls.get("getPhotoCall").cancel();
        }

        // Reached on the call after the sixth photo, that is, on the "AT#" that follows the move
        // after the last photo; packaging blocks, so it runs on a worker.
        if (photoIndex == 6) {
            photoIndex = 0;
            runOnWorker(() -> onPhotoSetComplete());
            return;
        }

        // Incremented before the request, so files are named 1.jpg through 6.jpg.
        photoIndex++;
        postMessages("\n***开始读取第" + photoIndex + "张照片***");
        // Fetches one JPEG from the device's HTTP snapshot endpoint on port 8080, using the camera
        // user and password passed as the last arguments.
        final Call call = HttpUtil.enqueueAuthenticated("http://" + ip + ":8080/?action=snapshot", new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                if (body != null) {
                    String outpath = LocalPaths.getYuntaiPhotoDir();
                    // photoIndex does not change until the next "AT#", which comes only after the
                    // move sent below, so it still names this request's photo.
                    File photoFile = new File(outpath + "/" + photoIndex + ".jpg");
                    try {
                        IOstreamUtil.writeBinaryDataIntoOutput(body.bytes(), new FileOutputStream(photoFile));

                        // After each saved photo a fixed horizontal move is sent; the device's
                        // next "AT#" line, with adjustCount at 0, captures the following photo, so
                        // the six captures chain through the read loop.
                        String v = formatCoordinates("26666.67", "0");
                        sendDeviceCommand(v);

                    } catch (Exception e) {
                        // A failed photo clears uploading and sends no move, so no further "AT#"
                        // arrives and the session stops.
                        uploading = false;
                        postMessages("第" + photoIndex + "张照片获取失败，原因：" + e.getMessage());
                    }

                } else {
                    uploading = false;
                    postMessages("第" + photoIndex + "张照片获取失败");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                uploading = false;
                postMessages("第" + photoIndex + "张照片获取失败，失败原因：" + e.getMessage());
            }
        }, "YOUR_CAMERA_USER", "YOUR_CAMERA_PASSWORD");

        pendingCalls.put("getPhotoCall", call);

    }

    /**
     * 处理完成完整的一组拍摄动作
     */
    private void onPhotoSetComplete() {
        //通知云台拍照完成
        sendPhotoDoneSignal();
        //上传照片
        uploadPhotos();
    }

    /**
     * 发送"_"告诉云台，一次完整的拍照动作完成
     */
    private void sendPhotoDoneSignal() {
        // Framed as "YF_\n" by sendDeviceCommand.
        sendDeviceCommand("_");
    }

    /**
     * 压缩并上传拍摄的照片
     */
    private void uploadPhotos() {
        // Runs on a worker because zipping, hashing and uploading all block.
        postMessages("\n***已经获取完6张照片***");
        final String path = LocalPaths.getYuntaiPhotoDir();
        // A random UUID name keeps zips from different sessions from clashing.
        String dest = LocalPaths.getYuntaiZipDir() + "/" + UUID.randomUUID().toString() + ".zip";

        File file = new File(path);

        String fileMd5;
        final String md5Path;
        try {
            // Every file in the photo directory goes into the zip; the returned path is the one
            // hashed, uploaded and deleted below.
            md5Path = ZipUtils.zipFiles(Arrays.asList(file.listFiles()), new File(dest));

            postMessages("已经将照片压缩到" + md5Path);
            fileMd5 = FileUtils.fileMd5(md5Path);
            postMessages("压缩文件的md5值为:" + fileMd5);

            // The directory is emptied right after zipping so the next session's 1.jpg to 6.jpg
            // start clean.
            FileUtils.clearDirectory(path);
            postMessages("已经清扫完云台照片");
            postMessages("\n***正在上传zip文件至OSS服务器...***");
            // Stored under the MD5 of the zip plus ".zip"; the first result element is the URL, or
            // null with the reason in the second element.
            String[] result = CloudUploader.uploadMeasurement(md5Path, fileMd5 + ".zip");
            final String ossUrl = result[0];
            if (ossUrl == null) {
                postMessages("文件上传到OSS服务器失败，原因为：" + result[1]);
                uploading = false;
            } else {
                // Kept for postOssUrl, which sends it to "/processing".
                this.ossUrl = ossUrl;
                postMessages("***文件上传到OSS服务器成功***");
                // uploading stays true through the token, task-id and processing requests and is
                // cleared by the last of them or by any failure.
                requestToken();
            }

            // The local zip is deleted whether or not the upload succeeded.
            boolean isNoExist = FileUtils.deleteRecursively(md5Path);
            if (isNoExist) {
                postMessages("删除打包文件成功");
            } else {
                postMessages("删除打包文件失败");
            }

        } catch (IOException e) {
            uploading = false;
            postMessages("压缩失败，本次量房图片取消上传...");
        }

    }

    /**
     * 上传完成照片之后请求服务器，获取taskId用来上传手绘图和WebSocket通讯
     */
    private void requestTaskId(final String token) {
        // The token is stored before the request so that postOssUrl, uploadHandDrawing and the
        // WebSocket can use it.
        this.token = token;
        final String url = com.renlalio.common.PreferenceStore.get().getString("key_url_measure_api", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_measure_api)) + "/measuring";
        if (pendingCalls.get("getTaskIdCall") != null) {
            pendingCalls.get("getTaskIdCall").cancel();
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);

        final Call call = HttpUtil.postFormString(url, params, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");

                    if ("1".equals(status)) {
                        // The "id" is the task id; postOssUrl stores it and reports the uploaded
                        // zip URL against it.
                        final String id = jsonObject.getString("id");
                        runOnMain(() -> getView().onTaskIdReady(id));
                        postOssUrl(id);
                    } else {
                        String message = jsonObject.getString("message");
                        postMessages(message);
                    }
                    pendingCalls.remove("getTaskIdCall");
                } catch (JSONException e) {
                    // Parse errors share onError, which clears uploading and removes the entry.
                    onError(new Exception(e.getMessage()));
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(Exception e) {
                uploading = false;
                pendingCalls.remove("getTaskIdCall");
                postMessages("获取任务ID失败，原因：" + e.getMessage());
            }
        });

        pendingCalls.put("getTaskIdCall", call);
    }

    /**
     * WebSocket操作通讯类
     */
    private class WebSocketClient {

        /**
         * The client is not reused after it closes, because the scheduler below is shut down on
         * close; startWebSocket builds a new client each time.
         */
        private WebSocketConnection connection;
        /**
         * Runs the periodic ping once the server's config enables heartbeats.
         */
        private ScheduledExecutorService scheduler;

        /**
         * Copies set by connect and used as from, token and to in every outgoing message.
         */
        private String mac;
        private String token;
        private String taskId;

        public WebSocketClient() {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            connection = new WebSocketConnection();
        }

        /**
         * 创建WebSocket命令请求
         */
        private String buildMessage(
                String action, String from, String to, String token, String data
        ) {
            // Returns null if building the JSON fails; every caller checks for null and logs
            // instead of sending.
            try {

                String sequence = String.valueOf(System.currentTimeMillis());
                // The first ten digits of the millisecond clock are the seconds, so a 13-digit
                // value such as 1234567890123 gives the timestamp 1234567890.
                String timestamp = sequence.substring(0, 10);

                JSONObject params = new JSONObject();
                params.put("action", action);
                params.put("version", 1);
                params.put("timestamp", timestamp);
                params.put("sequence", sequence);
                params.put("appid", appId);
                params.put("appsecret", appSecret);
                params.put("token", token);
                // A fresh 9-character random nonce accompanies each message.
                params.put("nonce", AppUtils.generateRandomString(9));

                JSONObject msg = new JSONObject();
                msg.put("from", from);
                msg.put("to", to);
                msg.put("data", data);

                params.put("msg", msg);

                return params.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * 连接WebSocket命令请求
         */
        public void connect(final String mac, final String token, final String taskId) {
            // Each missing value stops the connect with a status message, and the view's server
            // status is left unchanged.
            if (TextUtils.isEmpty(mac)) {
                notifyStatus("MAC地址为空，请扫码获取MAC地址");
                return;
            }
            if (TextUtils.isEmpty(token)) {
                notifyStatus("token地址为空，请重新创建任务");
                return;
            }
            if (TextUtils.isEmpty(taskId)) {
                notifyStatus("taskId地址为空，请重新创建任务");
                return;
            }

            this.mac = mac;
            this.token = token;
            this.taskId = taskId;

            try {
                postMessages("\n***正在连接服务端***");
                // The WebSocket URL comes from preferences, falling back to a string resource.
                connection.connect(com.renlalio.common.PreferenceStore.get().getString("key_url_measure_ws", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_measure_ws)), new WebSocketHandler() {

                    @Override
                    public void onOpen() {
                        runOnMain(() -> getView().setServerStatus(true, "***服务端连接成功***"));
                        // The init message is sent from a worker rather than the library's
                        // callback thread.
                        sendInitAsync();
                    }

                    @Override
                    public void onTextMessage(String payload) {
                        dispatchText(payload);
                    }

                    @Override
                    public void onClose(int code, String reason) {
                        // Shutting down the scheduler stops the heartbeat, so this client cannot
                        // run another heartbeat.
                        scheduler.shutdown();
                        runOnMain(() -> getView().setServerStatus(false, "***服务端连接失败，原因：+" + reason + "***"));
                    }

                });
            } catch (WebSocketException e) {
                // A failed connect leaves the client unusable, and the view is told the server is
                // down.
                scheduler.shutdown();
                runOnMain(() -> getView().setServerStatus(false, "***服务端连接失败，原因：+" + e.getMessage() + "***"));

            }
        }

        private void dispatchText(final String text) {
            // Moves parsing and any device write off the WebSocket callback thread.
            runOnWorker(() -> handleMessage(text));
        }

        private void handleMessage(String result) {
            // A plain "pong" answers a ping; every other payload is parsed as JSON.
            if ("pong".equals(result)) {
                postMessages("websocket心跳：" + result);
            } else {
                postMessages("接收webscoket数据：" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("config")) {
                        JSONObject config = jsonObject.getJSONObject("config");
                        int hb = config.getInt("hb");
                        int ti = config.getInt("hbInterval");

                        if (hb == 1) {
                            // Heartbeats run only when "hb" is 1; the period is "hbInterval" plus
                            // 7 seconds, or 90 when it is 0, so an interval of 30 pings every 37
                            // seconds.
                            startHeartbeat(ti == 0 ? 90 : ti + 7);
                        }
                    } else if (jsonObject.has("data")) {
                        String data = jsonObject.getString("data");
                        // The "data" text is written to the device exactly as received, without
                        // the "YF" framing.
                        sendRawToDevice(data);
                    }
                } catch (JSONException ex) {
                    postMessages("WebSocket数据解析失败");
                }
            }
        }

        private void startHeartbeat(int interval) {
            // The initial delay is 0, so the first ping goes out immediately.
            scheduler.scheduleAtFixedRate(() -> sendPing(), 0, interval, TimeUnit.SECONDS);
        }

        private void sendInitAsync() {
            runOnWorker(() -> sendInit());
        }

        private void sendPing() {
            if (isConnected()) {
                sendText("ping");
            }
        }

        private void sendInit() {

            // Announces this client, from the MAC to the task id, with a fixed data text.
            String message = buildMessage("init", mac, taskId, token, "命令");
            if (message == null) {
                postMessages("创建消息失败");
            } else {
                logWebSocketSend(message);
                sendText(message);
            }
        }

        public void sendCommandAsync(final String command) {
            runOnWorker(() -> sendCommandNow(command));
        }

        private void sendCommandNow(String command) {
            // Wraps a device line as a "cmd" message to the server, for example an "AT#" or "D="
            // line.
            String message = buildMessage("cmd", mac, taskId, token, command);
            if (message == null) {
                postMessages("创建WebSocket消息失败");
            } else {
                logWebSocketSend(message);
                sendText(message);
            }
        }

        private void sendText(String text) {
            // Text is silently dropped when the connection is not open.
            if (isConnected()) {
                connection.sendTextMessage(text);
            }
        }

        public void disconnect() {
            if (isConnected()) {
                connection.disconnect();
            }
            // Also stops the heartbeat, so a later channel needs a new client.
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
            }
        }

        private boolean isConnected() {
            return connection.isConnected();
        }

    }

    /**
     * 开始连接websocket服务器
     */
    private void startWebSocket(final String mac, final String token, final String taskId) {
        // 已连接时不重复连接
        if (isTaskChannelConnected()) {
            // Keeps an open channel and its heartbeat instead of opening a second connection.
            return;
        }

        // A new client each time, because a closed client's scheduler cannot be restarted.
        this.wsClient = new WebSocketClient();
        wsClient.connect(mac, token, taskId);
    }

    /**
     * 连接云台Socket服务端
     */
    private void connectSocket() {
        try {
            // A fresh socket for each attempt, since a Socket cannot be reconnected once it has
            // been used.
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(this.ip, socketPort);
            // Waits up to five seconds; a timeout shows up as an IOException whose message is
            // "connect timed out".
            socket.connect(socketAddress, 5_000);
            //通信连接成功
            runOnMain(() -> notifyConnected());
            //发送数据给设备，查看连接状态和准备状态
            sendDeviceCommand("!");

            // Starts the blocking read loop only after a successful connect; the "!" probe sent
            // just before gets its reply through this loop.
            runOnSingle(this::readLoop);

        } catch (SocketException e) {
            // ConnectException is a SocketException, so it is separated inside this branch;
            // timeouts and unknown hosts are not SocketExceptions and fall to the IOException
            // branch.
            if ("Network is unreachable".equals(e.getMessage())) {
                failWithMessage("建立Socket连接失败，请检查网络");
            } else if (e instanceof ConnectException) {
                failWithMessage("建立Socket连接失败，请检查手机和云台设备是否处于同一局域网");
            } else {
                failWithMessage("建立Socket连接失败," + "原因：" + e.getMessage());
            }
        } catch (MalformedURLException e) {
            // Every branch goes through failWithMessage, which closes the socket and reports the
            // failure as a connect status.
            failWithMessage("IP地址错误，无法解析");
        } catch (IOException e) {
            if (e instanceof UnknownHostException) {
                failWithMessage("IP地址错误，请检查手机和云台设备是否处于同一局域网");
            } else if ("connect timed out".equals(e.getMessage())) {
                failWithMessage("云台设备连接超时，请重试");
            } else {
                failWithMessage("连接不上云台设备，请检查手机和云台设备是否处于同一局域网");
            }
        }
    }

    /**
     * Blocks on the device stream and handles each newline-terminated line in order on this single
     * thread until the stream ends or fails.
     */
    private void readLoop() {
        InputStream in = null;
        InputStreamReader reader;
        BufferedReader bufferedReader;

        String line;
        try {
            in = socket.getInputStream();
            reader = new InputStreamReader(in);
            bufferedReader = new BufferedReader(reader);
            while ((line = bufferedReader.readLine()) != null) {
                handleDeviceLine(line);
            }
            // End of stream means the device closed the connection; the socket is closed and the
            // view is told.
            closeSocket();
            runOnMain(() -> notifyError("云台设备已断开连接"));
        } catch (IOException e) {
            // Also reached when closeSocket or release closes the socket while readLine is
            // waiting.
            closeSocket();
            runOnMain(() -> notifyReadError(e));
        }
    }



    // ======== 抽象UI方法 ========

    public interface PresenterView {

        /**
         * Each callback is posted to the main thread, except onAdjustStart, which startMeasuring
         * calls on its caller's thread.
         */
        void onIpReady(String ip);

        void setConnectStatus(boolean success, String msg);

        void onReset();

        void onPhotosTaken();

        void onTaskIdReady(String id);

        /**
         * Besides photo URLs, notifyStatus passes every status message here as well.
         */
        void addPhotoUrl(String url);

        void onTokenReady(String token);

        void setServerStatus(boolean success, String msg);

        void onAdjustStart();

        void appendLog(String message);
    }


    //====== 各种notify ======

    private void notifyConnected() {
        // Called only through runOnMain, which has already checked the view.
        getView().setConnectStatus(true, "云台设备连接成功");
    }

    private void failWithMessage(final String message) {
        // Closing first also clears uploading, so a failed connect leaves no measuring session
        // behind.
        closeSocket();
        runOnMain(() -> notifyError(message));
    }

    private void notifyReadError(IOException e) {
        getView().setConnectStatus(false, "读取云台数据失败，原因：" + e.getMessage());
    }

    private void notifyDeviceDone() {
        // Invoked through notifyBusy whenever a user action starts work, not only after photos.
        getView().onPhotosTaken();
    }

    private void notifyStatus(String message) {
        runOnMain(() -> {
            // Status messages go both to the log and to addPhotoUrl.
            getView().appendLog(message);
            getView().addPhotoUrl(message);
        });
    }

    private void notifyBusy() {
        // requestIp, connectDevice, uploadHandDrawing, startMeasuring and connectTaskChannel call
        // this when they begin work.
        runOnMain(this::notifyDeviceDone);
    }

    private void notifyError(String message) {
        getView().setConnectStatus(false, message);
    }

    /**
     * 上传手绘图的MD5值（OSS的文件名）和手绘图到OSS服务器
     */
    private void uploadDrawing(String path) {
        // Runs on a worker; the local path is both the upload source and, through its MD5, the
        // stored name.
        final String fileName = path;
        final String fileMd5 = FileUtils.fileMd5(path);
        postMessages("上传手绘图的md5值为:" + fileMd5, "\n***正在上传手绘图至OSS服务器...***");
        String[] result = CloudUploader.uploadMeasurement(fileName, fileMd5 + ".jpg");
        // A null URL means the upload failed; the second element carries the reason, and the
        // server is not contacted.
        if (result[0] == null) {
            postMessages("文件上传到OSS服务器失败，原因为：" + result[1]);
            return;
        } else {
            postMessages("***文件上传到OSS服务器成功***");
        }
        final String ossUrl = result[0];

        // Only one drawing write-back is tracked at a time; an earlier one is cancelled.
        if (pendingCalls.get("uploadDraftCall") != null) {
            pendingCalls.get("uploadDraftCall").cancel();
        }
        postMessages("\n***开始将Ossurl回写到service.example***");

        final String url = com.renlalio.common.PreferenceStore.get().getString("key_url_measure_api", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_measure_api)) + "/upload_draw_file";

        // Links the drawing's storage URL to the current task using the task id and token from the
        // measuring chain.
        Map<String, String> params = new HashMap<>();
        params.put("id", taskId);
        params.put("token", token);
        params.put("file", ossUrl);

        final Call call = HttpUtil.postFormString(url, params, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");

                    if ("1".equals(status)) {
                        //走到此处，表示上传手绘图成功
                        postMessages("上传手绘图成功");
                    } else {
                        String message = jsonObject.getString("message");
                        postMessages("上传手绘图失败，原因：" + message);
                    }
                    pendingCalls.remove("uploadDraftCall");
                } catch (JSONException e) {
                    onError(new Exception(e.getMessage()));
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(Exception e) {
                uploading = false;
                pendingCalls.remove("uploadDraftCall");
                postMessages("上传手绘图失败，原因：" + e.getMessage());
            }
        });

        pendingCalls.put("uploadDraftCall", call);
    }

    private void postOssUrl(String taskId) {
        // Stored before the request; the success path reads the field back when it opens the task
        // channel.
        this.taskId = taskId;
        if (pendingCalls.get("postOSSUrlCall") != null) {
            pendingCalls.get("postOSSUrlCall").cancel();
        }

        // The last step of the chain reports the zip URL saved by uploadPhotos, together with the
        // device MAC, to "/processing".
        final String url = com.renlalio.common.PreferenceStore.get().getString("key_url_measure_api", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_measure_api)) + "/processing";

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("id", taskId);
        params.put("file", ossUrl);
        params.put("mac", mac);

        final Call call = HttpUtil.postFormString(url, params, new StringCallback() {
            @Override
            public void onSuccess(String response) {
                // Cleared before the status is checked, so connectTaskChannel below is not blocked
                // by its uploading guard.
                uploading = false;
                pendingCalls.remove("postOSSUrlCall");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");

                    if ("1".equals(status)) {
                        //走到此处，表示上传OSS成功
                        postMessages("***上传ossUrl成功***\n");

                        // Opens the WebSocket only when processing succeeded; it runs on a worker
                        // through connectTaskChannel.
                        connectTaskChannel(mac, token, CloudDevicePresenter.this.taskId);
                    } else {
                        String message = jsonObject.getString("message");
                        postMessages("***" + message + "***\n");
                    }

                } catch (JSONException e) {
                    onError(new Exception(e.getMessage()));
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(Exception e) {
                uploading = false;
                pendingCalls.remove("postOSSUrlCall");
                postMessages("OSS上传失败，原因：" + e.getMessage() + "\n");
            }
        });

        pendingCalls.put("postOSSUrlCall", call);
    }

    private void sendRawToDevice(String data) {
        // Unlike sendDeviceCommand, this adds no "YF" prefix or newline; the server's text is
        // written as-is.
        if (socket != null && !TextUtils.isEmpty(data)) {
            logDeviceSend(data);
            writeBytes(data.getBytes());
        }
    }

}
