/*
 * Starts customer uploads through NetWorkListenerService, and starts and stops that service.
 * manualUpload runs the checks in order: temporary customer, an upload already running, Wi-Fi,
 * mobile data with a confirmation dialog, and no network. A request that passes reaches
 * startUploadService with a flag saying whether mobile data may be used. startUploadService counts
 * the resources still to send. If any remain it broadcasts the total and then starts the service
 * with the customer and that count.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.service.NetWorkListenerService;

public class UploadHelper {

    /**
     * Entry point for the mobile-data path, reached from the dialog with true.
     */
    static void uploadCustomer(Context context, Customer customer, boolean useMobileUpload) {
        startUploadService(context, customer, useMobileUpload);
    }

    public static void manualUpload(final Context context, final Customer customer) {
        if (customer.isTemp()) {
            Toast.makeText(context, context.getString(R.string.tempCustomerNoUpload), Toast.LENGTH_SHORT).show();
        } else {
            // Logged for every non-temporary request, including ones later refused because an
            // upload is running or there is no network.
            StatService.onEvent(context, "3_manualupload", PreferenceStore.get().getStringValue("userName", "other"), 1);
            // A static flag on the service, read directly and not synchronized with it.
            if (NetWorkListenerService.isUploading) {
                Toast.makeText(context, context.getString(R.string.uploadInProgress), Toast.LENGTH_SHORT).show();
            } else {
                // Wi-Fi is checked first, so a device with both connections uploads without
                // asking.
                if (NetworkUtils.isWifiConnected(context)) {
                    startUploadService(context, customer, false);
                } else if (NetworkUtils.isMobileConnected(context)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.mobileUploadTitle));
                    builder.setMessage(context.getString(R.string.mobileUploadMessage));
                    // Not cancelable, so the user must choose OK or Cancel.
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadCustomer(context, customer, true);
                        }
                    });
                    // A null listener just dismisses the dialog.
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.show();
                } else {
                    Toast.makeText(context, context.getString(R.string.networkUnavailable), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static void startNetworkListener(Context context) {
        Intent service = new Intent(context, NetWorkListenerService.class);
        context.startService(service);
    }

    public static void stopNetworkListener(Context context) {
        Intent service = new Intent(context, NetWorkListenerService.class);
        context.stopService(service);
    }

    private static void startUploadService(Context context, Customer customer, boolean useMobileUpload) {
        RoomListStore listStore = new RoomListStore(customer.getCid(), customer.isTemp());
        // Index 0 is the total resource count and index 1 the uploaded count. Example: 10 total
        // with 4 uploaded gives 6 to upload.
        int[] resCount = listStore.countResources();
        int total = resCount[0];
        int uploaded = resCount[1];
        int needToUploadTotal = total - uploaded;

        if (needToUploadTotal > 0) {
            Toast.makeText(context, context.getString(R.string.uploadStarted), Toast.LENGTH_SHORT).show();
            // Sent before the service starts so listeners already know the total and the
            // originating Activity when progress begins.
            Intent intent = new Intent(YfConstant.BROADCAST_ONEKEYUPLOAD);
            intent.putExtra("needToUploadTotal", needToUploadTotal);
            intent.putExtra("sourceActivity", context.getClass().getName());
            BusinessUtil.sendBroadcastWithPermission(context, intent);//通知App component，开始上传业务

            Intent service = new Intent(context, NetWorkListenerService.class);
            service.putExtra("customer", customer);
            service.putExtra("sourceActivity", context.getClass().getName());
            service.putExtra("useMobileUpload", useMobileUpload);
            service.putExtra("uploadTotal", needToUploadTotal);
            // A failed start is only logged. The broadcast and the "started" toast have already
            // gone out.
            try {
                context.startService(service);
            } catch (Exception e) {
                LogUtil.e("startUploadTask", e.getMessage());
            }
        } else {
            Toast.makeText(context, context.getString(R.string.nothingToUpload), Toast.LENGTH_SHORT).show();
        }
    }
}
