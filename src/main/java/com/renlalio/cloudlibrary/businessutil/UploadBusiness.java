/*
 * Starts a manual upload of a customer's photos after checking for a running background upload and
 * for the kind of network available. onekeyUpload logs a statistics event, refuses while
 * NetWorkListenerService.isUploading is set, starts at once on Wi-Fi, asks for confirmation before
 * using mobile data, and shows a toast when no network exists. startUploadTask counts the photos
 * still pending, broadcasts that count and starts NetWorkListenerService with the customer and a
 * mobile-data flag. startNetWorkListenerService starts the same service with no extras.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.dao.RoomManager;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.service.NetWorkListenerService;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.LogUtil;
import com.renlalio.common.utils.NetworkUtils;

public class UploadBusiness {
	public static void onekeyUpload(final Context context, final Customer customer) {

		// The stored user name labels the event, falling back to "other" when none is saved.
		String username = YFConfig.instance().getString("userName", "other");
		StatService.onEvent(context, "3_manualupload", username, 1);
		// A static flag on the service blocks a second upload while one is running.
		if (NetWorkListenerService.isUploading) {
			Toast.makeText(context, context.getString(R.string.common_wait_for_background_upload), Toast.LENGTH_SHORT).show();
			return;
		}
		if (NetworkUtils.isWifiConnected(context)) {
			startUploadTask(context, customer, false);
		} else {
			// A connected network that is not Wi-Fi is treated as mobile data; the dialog cannot
			// be dismissed by back, and only the OK button starts the upload while Cancel just
			// closes it.
			if(NetworkUtils.isNetworkAvailable(context)){
				AlertDialog.Builder dg = new AlertDialog.Builder(context);
				dg.setTitle(context.getString(R.string.common_tip_message));
				dg.setMessage(context.getString(R.string.common_use_mobile_data_tip));
				dg.setCancelable(false);
				dg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passing true tells the service it may upload over mobile data.
						startUploadTask(context, customer, true);
					}
				});
	
				dg.setNegativeButton(android.R.string.cancel, null);
				dg.show();
			}else{
				Toast.makeText(context, context.getString(R.string.common_no_network_to_upload), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void startUploadTask(Context context, Customer customer, boolean useMobileUpload) {
		// 启动的一键上传
		int[] ps = new RoomManager(customer.getCid(), customer.isTemp()).getPhotoSummary();
		// The first summary entry minus the second is the number still to upload; for example 10
		// and 7 give 3, while a result of zero or less shows the nothing-to-upload toast.
		int needToUploadTotal = ps[0] - ps[1];
		if (needToUploadTotal > 0) {
			Toast.makeText(context, context.getString(R.string.common_start_onekey_upload), Toast.LENGTH_SHORT).show();
			// The broadcast goes out before the service starts, carrying the same total and source
			// class name the service receives.
			Intent intent = new Intent(YfConstant.BROADCAST_ONEKEYUPLOAD);
			intent.putExtra("needToUploadTotal", needToUploadTotal);
			intent.putExtra("sourceActivity", context.getClass().getName());
			BusinessUtil.sendBroadcastWithPermission(context, intent);
			Intent serviceIntent = new Intent(context, NetWorkListenerService.class);
			serviceIntent.putExtra("customer", customer);
			serviceIntent.putExtra("sourceActivity", context.getClass().getName());
			serviceIntent.putExtra("useMobileUpload", useMobileUpload);
			serviceIntent.putExtra("uploadTotal", needToUploadTotal);
			// A failing startService is only logged; the start toast and broadcast have already
			// been sent.
			try {
				context.startService(serviceIntent);
			} catch (Exception e) {
				LogUtil.e("startUploadTask", e.getMessage());
			}
		} else {
			Toast.makeText(context, context.getString(R.string.common_no_resource_to_upload), Toast.LENGTH_SHORT).show();
		}
	}

		/**
		 * 启动网络监听服务
		 */
		public static void startNetWorkListenerService(Context context) {
			
				LogUtil.d("doStartUI", "启动网络监听服务");
				
				// Carries no customer or upload extras, unlike the intent built in
				// startUploadTask.
				Intent netListenerService = new Intent(context, NetWorkListenerService.class);
				context.startService(netListenerService);
		}

}
