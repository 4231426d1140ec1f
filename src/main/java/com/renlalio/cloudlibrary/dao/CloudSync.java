/*
 * Keeps the cloud library's customer, order, room-tag and crash-log data in step with the server
 * over HTTP, using the user name and token held in PreferenceStore for each request. Responses
 * arrive in StringMessageHandler callbacks and are turned from XML into JSON by XmlUtil, then
 * handed to CustomerDao or written under LocalPaths directories. Customer refreshes always end in
 * refreshCustomerState, which tells the caller through a Handler message or, when no Handler is
 * given, through a force-refresh broadcast. That step may then chain into
 * fetchTempClientFromServer, so a formal-list refresh can also pull temporary customers. Toasts
 * can be shown from non-main threads through a Looper prepared on the spot.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.FileTextUtils;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.common.utils.XmlUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.renlalio.common.utils.json.GsonUtil;

/**
 * 客户、订单、房间数据与服务器的同步
 */
public class CloudSync {

    /**
     * 获取订单列表并保存到本地订单目录
     */
    public static void fetchOrderList() {
        // Posts a GBK-encoded form to the order URL stored in preferences; the result is only
        // persisted, with no callback to the caller, so readers must load order_list.json
        // themselves.
        HttpClient client = new HttpClient();
        RequestParams p = new RequestParams();
        p.setEncoding("GBK");
        PreferenceStore ps = PreferenceStore.get();
        String userName = ps.getString("userName", "");
        String userToken = ps.getString("userToken", "");
        // The token goes under key "p" here, while fetchCustomerList picks "auth_token" or "p" by
        // channel.
        p.put("n", userName);
        p.put("p", userToken);
        p.put("fn", "l");
        p.put("from", "yd");
        // On failure the default handler behaviour is all that runs, so a failed fetch leaves any
        // earlier order_list.json untouched.
        client.post(ps.getStringValue(ConfigKeys.urlOrder, ""), p, new StringMessageHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                JSONObject root = XmlUtil.xml2JSON(content);
                if (root != null) {
                    try {
                        // A response carrying an "err" key is ignored; otherwise only the "list"
                        // object is kept and overwrites order_list.json in the user's order
                        // directory.
                        if (!root.has("err")) {
                            FileTextUtils.writeTextFileInDir(root.getJSONObject("list").toString(),
                                    LocalPaths.getOrderDir(), "order_list.json", null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 按地址拉取客户，仅保留属于当前用户的数据并写入本地
     */
    public static void fetchCustomerByUser(final Context cxt, String url) {
        // Unlike the other fetches, the URL comes from the caller and is requested with GET and no
        // parameters.
        new HttpClient().get(url, new StringMessageHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                try {
                    JSONObject root = XmlUtil.xml2JSON(content);
                    if (root != null) {
                        JSONObject mobileapi = root.getJSONObject("mobileapi");
                        // getJSONObject and getString throw when a key is missing, and the catch
                        // below swallows that, so a malformed reply simply saves nothing.
                        if (mobileapi != null && "SUCCESS".equals(mobileapi.getString("retcode"))) {
                            String curUserName = PreferenceStore.get().getStringValue("userName", "");
                            if (mobileapi.has("interface")) {
                                List<Customer> customers = new ArrayList<Customer>();
                                // The server sends "data" as an array for several customers and as
                                // a single object for one, so both shapes are handled.
                                Object object = mobileapi.getJSONObject("interface").get("data");
                                if (object instanceof JSONArray) {
                                    JSONArray array = mobileapi.getJSONObject("interface").getJSONArray("data");
                                    // Only the first element's "username" is compared with the
                                    // logged-in user; when it matches, the whole array is kept,
                                    // and an empty array makes getJSONObject(0) throw into the
                                    // catch.
                                    if (array.getJSONObject(0).getString("username").equals(curUserName)) {
                                        customers = GsonUtil.parseList(array.toString(),
                                                new TypeToken<List<Customer>>() {});
                                    }
                                } else if (object instanceof JSONObject) {
                                    JSONObject data = mobileapi.getJSONObject("interface").getJSONObject("data");
                                    if (data.getString("username").equals(curUserName)) {
                                        customers.add(GsonUtil.parseObject(data.toString(), Customer.class));
                                    }
                                }
                                // Customers are added as temporary ones, and the broadcast carries
                                // the temp-customer flag so listeners reload that list.
                                if (customers.size() > 0) {
                                    CustomerDao.addTempCustomers(cxt, customers);
                                    sendForceRefreshBroadcast(cxt, YfConstant.FLAG_REFRESH_TEMP_CUSTOMER_VALUE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 从服务器拉取客户列表
     */
    public static void fetchCustomerList(final Context cxt, final Handler handler,
                                         final boolean isFoucusFromServer) {
        HttpClient client = new HttpClient();
        // Sets a 10 timeout value on this client; the other requests in this class keep the
        // HttpClient default.
        client.setTimeout(10);
        RequestParams p = new RequestParams();
        p.setEncoding("GBK");
        PreferenceStore ps = PreferenceStore.get();
        String userName = ps.getString("userName", "");
        String userToken = ps.getString("userToken", "");
        p.put("n", userName);
        // The channel decides the parameter name for the token: "auth_token" for the Yf channel,
        // "p" otherwise.
        if (SettingsHelper.isYfChannel(cxt)) {
            p.put("auth_token", userToken);
        } else {
            p.put("p", userToken);
        }
        p.put("fn", "cuslist");
        p.put("from", "yd");
        client.post(ps.getStringValue(ConfigKeys.urlCustomer, ""), p, new StringMessageHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                JSONObject root = XmlUtil.xml2JSON(content);
                if (root != null) {
                    // Two reply formats are accepted: a "root" object with a numeric retcode,
                    // tried first, and a "mobileapi" object, tried only when the first is absent
                    // or fails to parse.
                    boolean isParseSuccess;
                    try {
                        if (root.has("root")) {
                            JSONObject object = root.getJSONObject("root");
                            int code = object.getInt("retcode");
                            // retcode 3 means the session must be renewed; the server's retmsg is
                            // forwarded with FLAG_LOGIN_AGAIN and no refresh-finished message is
                            // sent.
                            if (code == 3) {
                                if (handler != null) {
                                    handler.obtainMessage(YfConstant.FLAG_LOGIN_AGAIN, 0, 0,
                                            object.getString("retmsg"))
                                            .sendToTarget();
                                }
                            } else if (code == 0) {
                                // With retcode 0 the "root" object is synced into storage; a false
                                // result is treated as missing storage permission and announced
                                // with the "broadcast_permission_sd_lack" broadcast instead of
                                // ending the refresh.
                                boolean res = CustomerDao.syncFromServerJson(cxt, object);
                                if (res) {
                                    refreshCustomerState(cxt, handler, isFoucusFromServer);
                                } else {
                                    Intent intent = new Intent("broadcast_permission_sd_lack");
                                    BusinessUtil.sendBroadcastWithPermission(cxt, intent);
                                }
                            } else if (code != 4) {
                                refreshCustomerState(cxt, handler, isFoucusFromServer);
                                showToast(cxt, cxt.getString(R.string.refresh_data_failure));
                            }
                            // Reached only when every call above returned without throwing, so the
                            // fallback parser is skipped for every handled retcode.
                            isParseSuccess = true;
                        } else {
                            isParseSuccess = false;
                        }
                    } catch (Exception e) {
                        isParseSuccess = false;
                    }

                    // Any exception in the "root" branch, such as a missing retcode, lands here
                    // with isParseSuccess false.
                    if (!isParseSuccess) {
                        try {
                            // optJSONObject returns null instead of throwing, so a reply with
                            // neither format skips to the final check below.
                            JSONObject mobileapi = root.optJSONObject("mobileapi");
                            if (mobileapi != null) {
                                String retcode = mobileapi.optString("retcode", "");
                                if ("SUCCESS".equals(retcode)) {
                                    List<Customer> customers = new ArrayList<Customer>();
                                    // Success needs both retcode "SUCCESS" and an "interface"
                                    // object; "SUCCESS" without it still counts as a failure.
                                    if (mobileapi.has("interface")) {
                                        isParseSuccess = true;
                                        JSONObject interface1 = mobileapi.getJSONObject("interface");
                                        Object obj = interface1.opt("data");
                                        String curUserName = PreferenceStore.get()
                                                .getStringValue("userName", "");
                                        if (obj instanceof JSONArray) {
                                            JSONArray array = interface1.getJSONArray("data");
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject data = array.getJSONObject(i);
                                                String serverUserName = data.optString("username", "");
                                                // An empty stored user name keeps every record;
                                                // otherwise only records whose "username" matches
                                                // are kept, each checked one by one, e.g. users
                                                // "a","b","a" with current "a" keep two.
                                                if (TextUtils.isEmpty(curUserName)
                                                        || curUserName.equals(serverUserName)) {
                                                    customers.add(GsonUtil.parseObject(data.toString(), Customer.class));
                                                }
                                            }
                                        } else if (obj instanceof JSONObject) {
                                            JSONObject data = interface1.getJSONObject("data");
                                            String serverUserName = data.optString("username", "");
                                            if (TextUtils.isEmpty(curUserName)
                                                    || curUserName.equals(serverUserName)) {
                                                customers.add(GsonUtil.parseObject(data.toString(), Customer.class));
                                            }
                                        }
                                        // Merges rather than replaces, and runs even when the
                                        // filtered list is empty.
                                        CustomerDao.mergeAndSaveCustomers(cxt, customers);
                                        refreshCustomerState(cxt, handler, isFoucusFromServer);
                                    }
                                }
                                // Here "mobileapi" was present but unusable, so the refresh ends
                                // with the data-failure toast and returns before the generic check
                                // below.
                                if (!isParseSuccess) {
                                    refreshCustomerState(cxt, handler, isFoucusFromServer);
                                    showToast(cxt, cxt.getString(R.string.refresh_data_failure));
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // A throw while parsing the fallback format shows the server-exception
                            // toast rather than the data-failure one.
                            refreshCustomerState(cxt, handler, isFoucusFromServer);
                            showToast(cxt, cxt.getString(R.string.connect_server_exception));
                            return;
                        }
                    }

                    // Reached when neither "root" nor "mobileapi" could be used.
                    if (!isParseSuccess) {
                        refreshCustomerState(cxt, handler, isFoucusFromServer);
                        showToast(cxt, cxt.getString(R.string.connect_server_exception));
                    }
                } else {
                    // xml2JSON gave null, so the reply was not parseable XML.
                    refreshCustomerState(cxt, handler, isFoucusFromServer);
                    showToast(cxt, cxt.getString(R.string.login_info_error));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // An "Unauthorized" error with a Handler sends only the token message and returns;
                // without a Handler it falls through to the generic failure path.
                if (error != null && "Unauthorized".equals(error.getLocalizedMessage())) {
                    if (handler != null) {
                        handler.sendEmptyMessage(YfConstant.FLAG_USER_TONKEN_UNAUTHORIZED);
                        return;
                    }
                }
                // Message 4 tells the Handler that the request failed; unlike refreshCustomerState
                // there is no broadcast fallback when the Handler is null.
                if (handler != null) {
                    handler.sendEmptyMessage(4);
                }
                // Temp customers are still fetched after a failed formal fetch, under the same
                // channel condition as refreshCustomerState.
                if (isFoucusFromServer && !SettingsHelper.isYfChannel(cxt)) {
                    fetchTempClientFromServer(cxt, handler);
                }
                // The toast tells apart a reachable network with no server answer from having no
                // network at all.
                if (NetworkUtils.isNetworkAvailable(cxt)) {
                    showToast(cxt, cxt.getString(R.string.refresh_data_no_bee));
                } else {
                    showToast(cxt, cxt.getString(R.string.connect_server_timeout));
                }
            }
        });
    }

    /**
     * 首页刷新客户：已登录且不受限时从服务器拉取，否则只结束刷新（本地数据重新载入）
     */
    public static void refreshCustomers(HomepageActivity activity, Handler handler, boolean isFoucusFromServer) {
        // With no token or a restricted router state, the server is skipped and false is passed so
        // no temp-customer fetch is chained either.
        if (TextUtils.isEmpty(PreferenceStore.get().getString("userToken", "")) || ActivityRouter.isRestricted()) {
            refreshCustomerState(activity, handler, false);
        } else {
            fetchCustomerList(activity, handler, isFoucusFromServer);
        }
    }

    /**
     * 首页全量同步：正式客户列表，之后一并拉取推送给当前用户的临时客户
     */
    public static void fetchAllCustomers(HomepageActivity activity, Handler handler) {
        // Passing true makes refreshCustomerState follow the formal list with
        // fetchTempClientFromServer, outside the Yf channel.
        refreshCustomers(activity, handler, true);
    }

    // ========== 内部工具方法 ==========

    /**
     * 拉取推送给当前用户的临时客户
     */
    public static void fetchTempClientFromServer(final Context cxt, final Handler handler) {
        PreferenceStore ps = PreferenceStore.get();
        // The "TEMPCLIENT_FROMSERVER" preference defaults to true, so the fetch runs unless it was
        // set false, and only while YfApplication.ready is false.
        boolean fetchTempFromServer = ps.getBoolean("TEMPCLIENT_FROMSERVER", true);
        if (!YfApplication.ready && fetchTempFromServer) {
            String userName = ps.getStringValue("userName", "");
            String url = ps.getStringValue(ConfigKeys.urlPushMeCustomer, "");
            // The stored URL is a format pattern into which the user name is substituted, e.g. a
            // pattern ending in "?u=%s" with user "li" becomes "?u=li".
            url = String.format(url, userName);
            HttpClient client = new HttpClient();
            client.get(url, new StringMessageHandler() {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    try {
                        JSONObject root = XmlUtil.xml2JSON(content);
                        if (root != null) {
                            JSONObject mobileapi = root.getJSONObject("mobileapi");
                            if (mobileapi != null && "SUCCESS".equals(mobileapi.getString("retcode"))) {
                                if (mobileapi.has("interface")) {
                                    List<Customer> customers = new ArrayList<Customer>();
                                    Object object = mobileapi.getJSONObject("interface").get("data");
                                    if (object instanceof JSONArray) {
                                        JSONArray array = mobileapi.getJSONObject("interface").getJSONArray("data");
                                        customers = GsonUtil.parseList(array.toString(),
                                                new TypeToken<List<Customer>>() {});
                                    } else if (object instanceof JSONObject) {
                                        JSONObject data = mobileapi.getJSONObject("interface").getJSONObject("data");
                                        customers.add(GsonUtil.parseObject(data.toString(), Customer.class));
                                    }
                                    // No matching data means no storage change and no
                                    // notification.
                                    if (customers.size() > 0) {
                                        CustomerDao.addTempCustomers(cxt, customers);
                                        // The Handler, when given, gets a success message;
                                        // otherwise listeners receive the temp-customer
                                        // force-refresh broadcast.
                                        if (handler != null) {
                                            handler.sendEmptyMessage(YfConstant.FLAG_TEMP_CUSTOMER_REQUEST_SUCCESS);
                                        } else {
                                            sendForceRefreshBroadcast(cxt, YfConstant.FLAG_REFRESH_TEMP_CUSTOMER_VALUE);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    // Other failures are silent here; only an unauthorized error reaches the
                    // Handler.
                    if (error != null && "Unauthorized".equals(error.getLocalizedMessage())) {
                        if (handler != null) {
                            handler.sendEmptyMessage(YfConstant.FLAG_USER_TONKEN_UNAUTHORIZED);
                        }
                    }
                }
            });
        }
    }

    /**
     * Broadcasts a force-refresh request whose int extra tells listeners which list to reload,
     * formal or temporary.
     */
    public static void sendForceRefreshBroadcast(Context cxt, int state) {
        Intent intent = new Intent(YfConstant.BROADCAST_FORCE_REFRESH_CUSTOMER);
        intent.putExtra(YfConstant.PRAM_FORCE_REFRESH_CUSTOMER, state);
        BusinessUtil.sendBroadcastWithPermission(cxt, intent);
    }

    /**
     * 通知刷新结束，并按需拉取临时客户
     */
    private static void refreshCustomerState(Context cxt, Handler handler,
                                             boolean isFoucusFromServer) {
        // Message 3 tells the Handler the refresh has finished; without a Handler the
        // formal-customer broadcast stands in for it.
        if (handler != null) {
            handler.sendEmptyMessage(3);
        } else {
            sendForceRefreshBroadcast(cxt, YfConstant.FLAG_REFRESH_FORMAL_CUSTOMER_VALUE);
        }
        // This is the single place where a successful formal refresh chains into the temp-customer
        // fetch, and only outside the Yf channel.
        if (isFoucusFromServer && !SettingsHelper.isYfChannel(cxt)) {
            fetchTempClientFromServer(cxt, handler);
        }
    }

    /**
     * Package-visible entry point so other classes in this package share the same thread handling.
     */
    static void showToast(final Context ctx, final String content) {
        makeToast(ctx, content);
    }

    // 非主线程时临时建立 Looper 来显示 Toast
    private static void makeToast(final Context ctx, final String content) {
        if (ctx != null) {
            // Network callbacks may run off the main thread, where Toast needs a Looper to be
            // created.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                LogUtil.d("toast", " Looper.prepare()");
                // prepare gives this thread its own message queue, and loop then runs that queue
                // on this thread so the toast can be shown.
                Looper.prepare();
                Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
                Looper.loop();
                LogUtil.d("toast", "Looper.loop();");
            } else {
                Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 上传客户信息到服务器
     */
    public static void uploadCustomer(Customer customer) {
        HttpClient client = new HttpClient();
        String customerXml = CustomerDao.getCustomerXml(customer);
        // With no xml for the customer, nothing is sent.
        if (!TextUtils.isEmpty(customerXml)) {
            StringEntity entity = null;
            try {
                // If UTF-8 were reported unsupported, entity would stay null and the post below
                // would still be made with it.
                entity = new StringEntity(customerXml, "UTF-8");
            } catch (java.nio.charset.UnsupportedCharsetException e) {
            }
            // No response handler is passed, so the upload result is not observed.
            client.post("RoomController",
                    PreferenceStore.get().getString(ConfigKeys.urlUploadCustomer, ""),
                    entity, "text/xml;charset=utf-8", null);
        }
    }

    /**
     * 上传崩溃日志到服务器，成功后将文件标记为已上传
     */
    public static void uploadLogFile(final File logFile, final String version,
                                     final String operationNum, final String remark) {
        HttpClient client = new HttpClient();
        RequestParams p = new RequestParams();
        PreferenceStore ps = PreferenceStore.get();
        p.put("u", ps.getString("userName", ""));
        p.put("ver", version);
        p.put("sys", operationNum);
        p.put("log", remark);
        p.put("cb", "0");
        client.post(ps.getStringValue(ConfigKeys.urlUploadCrashes, ""), p, new StringMessageHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The reply is only checked for the substring "SUCCESS"; anything else leaves the
                // file unrenamed.
                if (content.contains("SUCCESS")) {
                    // Every "txt" in the absolute path is replaced, e.g. "/yfcrash/c1.txt" becomes
                    // "/yfcrash/c1.txt_ud", which marks the log as uploaded.
                    String newAbsolutePath = logFile.getAbsolutePath().replace("txt", "txt_ud");
                    File renameFile = new File(newAbsolutePath);
                    logFile.renameTo(renameFile);
                }
            }
        });
    }

    /**
     * 上传各房间的标签文件到服务器
     */
    public static void uploadRoomTags(final String userName,
                                      boolean isTempClient) {
        // Loads the room list for this user and client kind before the loop; an empty or null list
        // uploads nothing.
        RoomListStore store = new RoomListStore(userName, isTempClient);
        List<RoomBean> rooms = store.ensureLoaded().getRoomList();
        String filePath = null;
        if (rooms != null && rooms.size() > 0) {
            for (RoomBean roomBean : rooms) {
                StringBuffer path;
                // Temporary clients' rooms sit under yfcloud/tempClient, formal ones under the
                // stored user's room directory.
                if (isTempClient) {
                    path = new StringBuffer(LocalPaths.getTempClientDir());
                } else {
                    path = new StringBuffer(LocalPaths.getRoomDir());
                }
                // Builds {base}/{userName}/{room_id}/{room_id}tag.xml, e.g. room "r7" gives
                // .../li/r7/r7tag.xml.
                path.append("/").append(userName).append("/").append(roomBean.room_id)
                        .append("/").append(roomBean.room_id).append("tag.xml");
                filePath = path.toString();
                File file = new File(filePath);
                if (file.exists()) {
                    String strxml = FileTextUtils.readFileText(filePath);
                    // Each room with a non-empty tag file is posted in its own request; rooms
                    // without one are skipped.
                    if (!TextUtils.isEmpty(strxml)) {
                        HttpClient client = new HttpClient();
                        StringEntity entity = null;
                        try {
                            entity = new StringEntity(strxml, "UTF-8");
                        } catch (java.nio.charset.UnsupportedCharsetException e) {
                        }
                        client.post("RoomController",
                                PreferenceStore.get().getString(ConfigKeys.urlUploadRoomLabel, ""),
                                entity, "text/xml;charset=utf-8", null);
                    }
                }
            }
        }
    }

}
