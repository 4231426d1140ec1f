/*
 * Zips a customer's active rooms and sends the archive to WeChat. shareToWeChat only needs some
 * network connection. sendZipToWeChat then registers the WeChat API and, below Android P, checks
 * that WeChat is installed before starting a WeChatZipShareTask. The task builds the zip off the
 * UI thread. In onPostExecute it sends the zip either as a FileProvider ACTION_SEND intent aimed
 * at the WeChat package (P and later) or as a WXFileObject request to a chat session (earlier).
 * Unlike the QQ path, there is no progress dialog and no cancel handling.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.common.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 调用微信api，分享zip到微信客户端
 */
public class WeChatShareHelper {

    /**
     * Same scheme as TextShareHelper: type prefix plus current millis, so "zip" at 1234 gives
     * "zip1234".
     */
    public static String buildTransactionId(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) :
                type + System.currentTimeMillis();
    }

    public static void shareToWeChat(final Context context, final Customer customer) {
        // Wi-Fi and any other connection take the same path here; only the no-connection case
        // differs, with a toast.
        if (NetworkUtils.isWifiConnected(context)) {
            sendZipToWeChat(context, customer);
        } else if (NetworkUtils.isNetworkAvailable(context)) {
            sendZipToWeChat(context, customer);
        } else {
            Toast.makeText(context, context.getString(R.string.j8),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void sendZipToWeChat(final Context context, final Customer customer) {
        final String appId = SettingsHelper.getWeChatAppId(context);
        // The IWXAPI registered here is the one the task uses for sendReq below Android P.
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);

        // From P on this check is skipped; a missing WeChat then shows up as
        // ActivityNotFoundException in onPostExecute, which shows the same R.string.r8 toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !api.isWXAppInstalled()) {
            Toast.makeText(context, context.getString(R.string.r8), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        WeChatZipShareTask weChatZipShareTask = new WeChatZipShareTask(context, customer, api);
        // A fresh task on each call, since an AsyncTask instance runs only once.
        weChatZipShareTask.execute();
    }

    private static class WeChatZipShareTask extends AsyncTask<String, String, String> {
        private Context context;
        private Customer customer;
        private IWXAPI api;

        /**
         * 构造函数
         *
         * @param context 使用本类的activity
         */
        public WeChatZipShareTask(Context context, Customer customer, IWXAPI api) {
            this.context = context;
            this.customer = customer;
            this.api = api;
        }

        /**
         * Mirrors QQ's sendFileIntent but grants and targets the WeChat package; the FileProvider
         * authority is this app's package name plus ".fileprovider".
         */
        private void sendFileIntent(Context context, File file) {
            Uri uriForFile = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);

            context.grantUriPermission("com.tencent.mm", uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
            intent.setPackage("com.tencent.mm");
            context.startActivity(intent);
        }

        @Override
        protected String doInBackground(String... params) {
            // Same naming as the QQ path: Cname-Ctel.zip inside the customer's room directory.
            String fileName = customer.getCname() + "-" + customer.getCtel() + ".zip";
            String savedFile = LocalPaths.getRoomFilePath(customer.getCid(), customer.isTemp()) + File.separator + fileName;
            RoomListStore roomListStore = new RoomListStore(customer.getCid(), customer.isTemp());
            String savedRoom = LocalPaths.getRoomFilePath(customer.getCid(), customer.isTemp());
            List<RoomBean> rooms = roomListStore.getActiveRooms();
            try {
                // zipRooms' log argument gets a fresh StringBuilder that nothing reads afterwards,
                // since this task has no cancel path.
                MarkRenderer.zipRooms(rooms, savedRoom, new StringBuilder(), savedFile, new ZipUtils.ZipEntryFilter() {
                    @Override
                    public boolean accept(String filePath) {
                        return (filePath.endsWith(".zip") || filePath.endsWith(".thumb") || filePath.endsWith(".xml"));
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // A null result makes onPostExecute show the zip-failure toast.
                return null;
            }

            return savedFile;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    File file = new File(result);
                    if (file.exists()) {
                        //Android 9.0 需要 使用FileProvider
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // An empty builder gives a VM policy with no checks, installed before
                            // the content URI intent is sent.
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            // The cast requires context to be an Activity.
                            sendFileIntent((Activity) context, file);
                        } else {
                            WXFileObject inputStreamObj = new WXFileObject();
                            // Before P the SDK receives a plain file path rather than a content
                            // URI.
                            inputStreamObj.filePath = result;
                            WXMediaMessage wxMediaMessage = new WXMediaMessage();
                            wxMediaMessage.mediaObject = inputStreamObj;
                            // The title repeats the zip file name built in doInBackground.
                            wxMediaMessage.title = customer.getCname() + "-" + customer.getCtel() + ".zip";
                            wxMediaMessage.description = context.getString(R.string.L8);

                            //构造一个Req
                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = buildTransactionId("zip");
                            req.message = wxMediaMessage;
                            // Always a chat session, never Timeline.
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            api.sendReq(req);
                        }
                    } else {
                        Toast.makeText(context,
                                context.getString(R.string.Ia),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context,
                            context.getString(R.string.w9),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, context.getString(R.string.r8), Toast.LENGTH_SHORT)
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
