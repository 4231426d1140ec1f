/*
 * Zips a customer's active rooms and sends the archive to the QQ client, after a network check
 * and, off Wi-Fi, a confirmation dialog. shareToQq logs a Baidu stat event. On Wi-Fi it goes
 * straight to sendZipToQq. On another connection it asks first and continues through retryShare
 * only on the positive button. With no connection it shows a toast. sendZipToQq checks below
 * Android P that the QQ package is installed, then starts a QqZipShareTask. The task creates the
 * Tencent instance and a cancelable progress dialog on the UI thread, builds the zip in the
 * background, and in onPostExecute either sends a FileProvider intent (P and later) or calls
 * sendToMyComputer (earlier), then releases the Tencent resources.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.baidu.mobstat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.utils.FunctionLibrary;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.common.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * QQ客户端分享客户 zip 文件帮助类
 */
public class QqShareHelper {

    /**
     * Package-private entry that skips both the network checks and the stat event; the dialog's
     * positive button reaches the zip step through it.
     */
    static void retryShare(Context context, Handler handler, Customer customer) {
        sendZipToQq(context, handler, customer);
    }

    public static void shareToQq(final Context context, final Handler handler, final Customer customer) {

        // Logged before any network check, so the event is counted even when the share stops at
        // the dialog or the no-network toast.
        StatService.onEvent(context, "3_sendtopc", customer.getCid(), 1);
        // Wi-Fi skips the dialog; any other available connection must be confirmed by the user
        // first.
        if (NetworkUtils.isWifiConnected(context)) {
            sendZipToQq(context, handler, customer);
        } else if (NetworkUtils.isNetworkAvailable(context)) {
            // Not cancelable, so the user must press a button: positive continues the share,
            // negative only dismisses the dialog.
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.S9))
                    .setMessage(context.getString(R.string.v8))
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(context.getString(R.string.Z5),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    retryShare(context, handler, customer);
                                }
                            })
                    .setNegativeButton(context.getString(R.string.N5),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        } else {
            // No connection at all, so nothing is zipped or sent.
            Toast.makeText(context, context.getString(R.string.j8),
                    Toast.LENGTH_SHORT).show();
        }

    }

    private static void sendZipToQq(final Context context, Handler dataChangeHandler, final Customer customer) {
        // From Android P on this install check is skipped and the intent path is used; a failed
        // start then lands in onPostExecute's catch-all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !FunctionLibrary.isInstallApp("com.tencent.mobileqq")) {
            Toast.makeText(context, context.getString(R.string.n8),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A new task on each call, since an AsyncTask instance can be executed only once.
        QqZipShareTask qqZipShareTask = new QqZipShareTask(context, customer);
        qqZipShareTask.execute();
    }

    /**
     * Runs the zip off the UI thread. The String result is the zip path, or null when zipping
     * throws IOException. cancelLog is the only link from the dialog's cancel listener to
     * onPostExecute.
     */
    private static class QqZipShareTask extends AsyncTask<String, String, String> {
        private Context context;
        private Customer customer;
        private WatingDialog progressDialog;
        /**
         * Shared by the cancel listener, MarkRenderer.zipRooms and onPostExecute; onPostExecute
         * treats text starting with "cancel" as a user abort.
         */
        private StringBuilder cancelLog = new StringBuilder();
        /**
         * Created in onPreExecute and released at the end of onPostExecute's try block.
         */
        private Tencent tencent;

        /**
         * 构造函数
         *
         * @param context 使用本类的activity
         */
        public QqZipShareTask(Context context, Customer customer) {
            this.context = context;
            this.customer = customer;
        }

        /**
         * Builds a content URI through this app's FileProvider authority (package name plus
         * ".fileprovider"), grants QQ read access and starts an ACTION_SEND aimed at QQ.
         * getUriForFile throws if no provider with that authority covers the file's path.
         */
        private void sendFileIntent(Context context, File file) {
            Uri uriForFile = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);

            // Explicit grant so the QQ process can open the URI; the intent itself carries no
            // grant flag.
            context.grantUriPermission("com.tencent.mobileqq", uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
            // Setting the package means no chooser is shown; if QQ is absent, startActivity throws
            // ActivityNotFoundException.
            intent.setPackage("com.tencent.mobileqq");
            context.startActivity(intent);
        }


        @Override
        protected String doInBackground(String... params) {
            // Example: Cname "Li" and Ctel "138" give "Li-138.zip", placed inside the same room
            // directory that is zipped.
            String fileName = customer.getCname() + "-" + customer.getCtel() + ".zip";
            String savedFile = LocalPaths.getRoomFilePath(customer.getCid(), customer.isTemp()) + File.separator + fileName;
            RoomListStore roomListStore = new RoomListStore(customer.getCid(), customer.isTemp());
            String savedRoom = LocalPaths.getRoomFilePath(customer.getCid(), customer.isTemp());
            // Only active rooms go into the archive.
            List<RoomBean> rooms = roomListStore.getActiveRooms();
            try {
                // Only paths ending in .zip, .thumb or .xml are accepted by the filter; other
                // files in the room directory stay out.
                MarkRenderer.zipRooms(rooms, savedRoom, cancelLog, savedFile, new ZipUtils.ZipEntryFilter() {
                    @Override
                    public boolean accept(String filePath) {
                        return (filePath.endsWith(".zip") || filePath.endsWith(".thumb") || filePath.endsWith(".xml"));
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                // A null result tells onPostExecute that zipping failed.
                return null;
            }
            return savedFile;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Dismissed first, on every outcome including a user cancel.
                progressDialog.dismiss();
                // indexOf == 0 means the log starts with "cancel"; a user cancel suppresses every
                // send and every toast.
                if (cancelLog.indexOf("cancel") == 0) {
                    //ignore
                } else {
                    if (result != null) {
                        File file = new File(result);
                        // A non-null path whose file is missing gets its own toast, separate from
                        // the zip-failure toast below.
                        if (file.exists()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // An empty VmPolicy builder yields a policy with no checks, and it
                                // replaces the current VM policy before the file intent is sent.
                                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                StrictMode.setVmPolicy(builder.build());
                                // The cast requires context to be an Activity; otherwise the
                                // ClassCastException falls into the catch below.
                                sendFileIntent((Activity) context, file);
                            } else {
                                // Before P the Tencent SDK call is used instead; it takes a list
                                // of local file paths, here holding just the one zip.
                                ArrayList<String> fileArrays = new ArrayList<String>();
                                fileArrays.add(result);
                                final Bundle params = new Bundle();
                                params.putString("app_name", context.getString(R.string.n6));
                                params.putString("title", context.getString(R.string.x9));
                                params.putInt("req_type", 5);
                                params.putString("description", context.getString(R.string.L8));
                                params.putStringArrayList("file_data", fileArrays);
                                // Only errors reach the user, as a toast of the UiError text;
                                // complete and cancel are printed to stdout.
                                tencent.sendToMyComputer((Activity) context, params, new IUiListener() {

                                    @Override
                                    public void onError(UiError arg0) {
                                        String strError = arg0.toString();
                                        Toast.makeText(context, strError,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onComplete(Object arg0) {
                                        System.out.println(arg0.toString());
                                    }

                                    @Override
                                    public void onCancel() {
                                        System.out.println("qq for cancel");

                                    }
                                });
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
                }

                // Reached after every branch above, including a user cancel, unless an earlier
                // statement in the try throws.
                tencent.releaseResource();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground, using the QQ app id from
            // SettingsHelper; onPostExecute relies on it being non-null.
            tencent = Tencent.createInstance(SettingsHelper.getQqAppId(context), context);
            progressDialog = new WatingDialog(context);
            progressDialog.setMessage(context.getString(R.string.Z9));
            progressDialog.show();
            // Attached after show(). Cancelling the dialog only appends to cancelLog; it does not
            // cancel the AsyncTask.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelLog.append("cancel");
                }
            });
        }
    }

}
