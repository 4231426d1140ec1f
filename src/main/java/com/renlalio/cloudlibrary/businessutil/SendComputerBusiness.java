/*
 * Packs a customer's room data into one zip and hands it to the QQ SDK to send to the user's
 * computer. sendToComputer checks connectivity first: on Wi-Fi it starts at once, on other
 * networks it asks for confirmation, and offline it only shows a toast. startSendToComputerTask
 * then requires the QQ app to be installed. SendToComputerTask zips in the background behind a
 * waiting dialog and sends the file from onPostExecute unless the user cancelled that dialog.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.dao.DataPathManager;
import com.renlalio.cloudlibrary.dao.RoomManager;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.utils.FunctionLibrary;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.common.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendComputerBusiness {

	public static void sendToComputer(final Context context, Handler handler,
			final Customer customer) {
		final Handler mHandler = handler;
		StatService.onEvent(context, "3_sendtopc", customer.getCid(), 1);
		// The second branch is reached only when Wi-Fi is not connected, so its confirm dialog
		// appears only for sends over another network.
		if (NetworkUtils.isWifiConnected(context)) {
			startSendToComputerTask(context, mHandler, customer);
		} else if (NetworkUtils.isNetworkAvailable(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// setCancelable(false) forces the user to choose a button; confirming starts the same
			// task as the Wi-Fi path.
			builder.setTitle(context.getString(R.string.common_tip_message))
					.setMessage(context.getString(R.string.common_not_wifi_tip))
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(
							context.getString(R.string.common_comfirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									startSendToComputerTask(context, mHandler,
											customer);
								}
							})
					.setNegativeButton(
							context.getString(R.string.common_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		} else {
			Toast.makeText(context,
					context.getString(R.string.common_no_network),
					Toast.LENGTH_SHORT).show();
		}
	}

	private static void startSendToComputerTask(Context context,
			Handler mHandler, Customer customer) {
		// The send goes through the QQ app, so without it the task is never created.
		if (!FunctionLibrary.isInstallApp("com.tencent.mobileqq")) {
			Toast.makeText(context,
					context.getString(R.string.common_no_qq_tip),
					Toast.LENGTH_SHORT).show();
		} else {
			SendToComputerTask task = new SendToComputerTask(context, customer);
			task.execute();
		}
	}

	private static class SendToComputerTask extends
			AsyncTask<String, String, String> {

		private WatingDialog watingDialog;
		private Tencent tencent;
		/**
		 * Acts as a cancel flag: the waiting dialog's cancel listener appends to it, and the same
		 * object is passed to zipRooms and checked in onPostExecute.
		 */
		private StringBuilder isCancel = new StringBuilder();
		private Context context;
		private Customer customer;

		public SendToComputerTask(Context context, Customer customer) {
			this.context = context;
			this.customer = customer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String mAppid = StringValueUtil.getQQAppKey(context);
			// Created on the UI thread before the background work starts; the same instance sends
			// the file and is released in onPostExecute.
			tencent = Tencent.createInstance(mAppid, context);
			watingDialog = new WatingDialog(context);
			watingDialog.setMessage(context
					.getString(R.string.common_try_best_to_prepare));
			watingDialog.show();
			watingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					isCancel.append("cancel");
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			// The archive is named after the customer's name and phone, e.g. name Ann and phone
			// 555 give Ann-555.zip. It is written inside the customer's own data root.
			String zipFileName = customer.getCname() + "-" + customer.getCtel()
					+ ".zip";
			String srcPath = DataPathManager.getCustomerDataRootPath(
					customer.getCid(), customer.isTemp());
			String des = srcPath + File.separator + zipFileName;
			RoomManager roomManager = new RoomManager(customer.getCid(),
					customer.isTemp());
			String customerDataRoot = DataPathManager.getCustomerDataRootPath(
					customer.getCid(), customer.isTemp());
			List<RoomBean> validRooms = roomManager.getValidRooms();
			// Only the rooms returned by getValidRooms are passed in, and the filter returns true
			// just for paths ending in .zip, .thumb or .xml.
			try {
				MarkRenderer.zipRooms(validRooms, customerDataRoot,
						isCancel, des, new ZipUtils.ZipEntryFilter() {

							@Override
							public boolean accept(String filePath) {
								return filePath.endsWith(".zip")
										|| filePath.endsWith(".thumb")
										|| filePath.endsWith(".xml");
							}
						});
				// The path is returned whenever zipRooms does not throw; onPostExecute decides
				// whether to send it.
				return des;
			} catch (IOException e) {
				e.printStackTrace();
				// null makes onPostExecute show the send-failed toast.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				watingDialog.dismiss();
				// indexOf returns 0 once "cancel" has been appended at least once, so a cancelled
				// send shows nothing.
				if (isCancel.indexOf("cancel") == 0) {
				} else {
					if (result != null) {
						File destFile = new File(result);
						// A missing archive gets its own toast rather than being handed to the
						// SDK.
						if (destFile.exists()) {
							List<String> sendDataList = new ArrayList<String>();
							sendDataList.add(result);
							Bundle sendParams = new Bundle();
							sendParams.putString(
									"app_name",
									context.getString(R.string.common_data_from_lcb));
							sendParams
									.putString(
											"title",
											context.getString(R.string.common_send_to_my_computer));
							sendParams.putInt("req_type", 5);
							sendParams
									.putString(
											"description",
											context.getString(R.string.common_qqfav_dataline_description));
							// The cast is needed because putStringArrayList takes an ArrayList;
							// sendDataList is created as one.
							sendParams.putStringArrayList("file_data",
									(ArrayList<String>) sendDataList);
							// 发送到电脑版QQ
							tencent.sendToMyComputer((Activity) context,
									sendParams, new IUiListener() {

										@Override
										public void onError(UiError uiError) {
											String error = uiError.toString();
											Toast.makeText(context, error,
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onComplete(Object response) {
											System.out.println(response
													.toString());
										}

										@Override
										public void onCancel() {
											System.out.println("qq for cancel");
										}
									});
						} else {
							Toast.makeText(
									context,
									context.getString(R.string.common_zip_not_found),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								context,
								context.getString(R.string.common_send_fail),
								Toast.LENGTH_SHORT).show();
					}
				}
				// Reached after the send call, after a cancel and after either failure toast; an
				// exception earlier in the try skips it.
				tencent.releaseResource();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
