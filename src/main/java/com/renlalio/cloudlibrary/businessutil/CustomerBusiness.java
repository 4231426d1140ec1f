/*
 * Helpers for deleting and uploading customers. Deletion goes one of two ways.
 * deleteCustomerContact handles the local-only cases and returns one of the DELETE_ codes. A
 * customer that needs the server goes through showReasonDialog, whose ReasonConfirmListener and
 * DeleteConfirmListener collect reasons, ask for confirmation and end in submitInvalidCustomer
 * posting to the configured URL. uploadCustomerAsync runs UploadCustomerTask, which posts a temp
 * customer as XML, merges the server's reply into a formal customer and opens the room list.
 * Results are reported to the user mostly through toasts.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.dao.CloudSync;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.CustomerXmlWriter;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.XmlUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class CustomerBusiness
{

	// 以下用于区分删除客户逻辑
	/**
	 * 废弃的燕房客户，不涉及服务器接口
	 */
	public static final int DELETE_DISCARDED = 3;
	/**
	 * 资产涉及正式客户，需要到服务器调删除接口
	 */
	public static final int DELETE_ON_SERVER = 4;
	/**
	 * 燕房删除客户，不用到服务器
	 */
	public static final int DELETE_LOCAL = 5;

	/**
	 * 显示删除客户确认对话框
	 */
	public static void showDeleteDialog(Context sender, final Customer customer, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(sender);
		builder.setTitle(sender.getString(R.string.dialog_tip_title));
		// Temp customers get a different confirmation text, and both messages take the customer's
		// name as their format argument.
		if (customer.isTemp()) {
			builder.setMessage(sender.getString(R.string.delete_temp_customer_confirm, customer.getCname()));
		} else {
			builder.setMessage(sender.getString(R.string.delete_customer_confirm, customer.getCname()));
		}
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		// Cancel sits in the positive slot and OK in the negative slot, so the caller's
		// positiveListener runs only when the user taps OK; tapping cancel just closes the dialog.
		builder.setPositiveButton(android.R.string.cancel, null);
		builder.setNegativeButton(android.R.string.ok, positiveListener);
		builder.show();
	}

	/**
	 * Decides how a customer is deleted and does the local part. If the customer's rooms are not
	 * all deleted, it returns DELETE_ON_SERVER and changes nothing. If they are all deleted and
	 * removeTempCustomer finds a temp record, that record is removed, its phone contact deleted
	 * and DELETE_LOCAL returned. If no temp record exists, it returns DELETE_DISCARDED.
	 */
	public static int deleteCustomerContact(Context sender, final Customer customer) {
		/**
		 * 检查客户下的燕房是否已经完全删除
		 */
		RoomListStore roomStore;
		roomStore = new RoomListStore(customer.getCid(), customer.isTemp());
		boolean allRoomsDeleted = roomStore.allRoomsDeleted();
		if (allRoomsDeleted) {
			Customer deleteCustomer = CustomerDao.removeTempCustomer(customer.getCid());
			if (deleteCustomer != null) {
				// 删除本地标准通讯录中的客户
				try {
					// A failure to delete the phone contact is only logged; the customer is
					// already removed locally, so DELETE_LOCAL is still returned.
					ContactsUtil yfUtil = ContactsUtil.getInstance(sender);
					yfUtil.deleteContactByPhone(deleteCustomer.getCtel());
				} catch (Exception localException1) {
					localException1.printStackTrace();
				}
				return DELETE_LOCAL;
			} else {
				return DELETE_DISCARDED;// 废弃燕房客户
			}
		} else {
			return DELETE_ON_SERVER;// 资产涉及正式客户，需要到服务器调删除接口
		}
	}

	/**
	 * 提交删除客户信息至服务器
	 */
	public static void submitInvalidCustomer(final Activity activity, String remarks, String reasons, Customer customer) {
		// The analytics event is recorded before the request, so it is counted whether or not the
		// submission later succeeds.
		StatService.onEvent(activity, "invalid", "pass", 1);
		HttpClient httpHelper = new HttpClient();
		RequestParams params = new RequestParams();
		// Parameters for this request are encoded as GBK.
		params.setEncoding("GBK");
		PreferenceStore ps = PreferenceStore.get();
		String userName = ps.getString("userName", "");
		String userToken = ps.getString("userToken", "");
		params.put("n", userName);
		// Both branches send the same stored userToken: under auth_token on the yf channel and
		// under p otherwise.
		if (SettingsHelper.isYfChannel(activity)) {
			params.put("auth_token", userToken);
		} else {
			params.put("p", userToken);
		}
		params.put("fn", "cuslost");
		params.put("cid", customer.getCid());
		params.put("cmt", remarks);
		params.put("reason", reasons);
		params.put("from", "yd");
		// The endpoint comes from preferences; if the key is unset, the URL is the empty default.
		String url = ps.getString("key_url_delete_customer", "");
		httpHelper.post(url, params, new StringMessageHandler() {

			@Override
			public void onFailure(Throwable error, String result) {
				super.onFailure(error, result);
				if (error != null) {
					String errMsg = error.getLocalizedMessage();
					// An Unauthorized error shows a message and restarts the app instead of
					// showing the failure toast.
					if (errMsg != null && errMsg.equals("Unauthorized")) {
						ActivityRouter.showMessageAndRestart(activity);
					} else {
						Toast.makeText(activity, activity.getString(R.string.submit_invalid_failed) + error.getLocalizedMessage(),
								0).show();
					}
				} else {
					// With no error object, the raw result is shown as the failure detail; if
					// result is also null, nothing is shown.
					if (result != null)
						Toast.makeText(activity, activity.getString(R.string.submit_invalid_failed) + result, 0).show();
				}
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					// The XML reply is converted to JSON, and success requires root.retcode == 0.
					// A missing key or unparsable XML falls into the catch and shows the
					// parse-error toast.
					JSONObject jsonObj = XmlUtil.xml2JSON(content);
					if (jsonObj != null) {
						JSONObject obj = jsonObj.getJSONObject("root");
						int retcode = obj.getInt("retcode");
						if (retcode == 0) // 提交成功
						{
							Toast.makeText(activity, activity.getString(R.string.submit_invalid_success), Toast.LENGTH_SHORT).show();
							// On success a forced refresh broadcast is sent and the activity that
							// started the submission is finished.
							CloudSync.sendForceRefreshBroadcast(activity, 6); // 发送同步广播
							activity.finish();
						} else // 提交失败
						{
							// On a non-zero retcode the server's retmsg is shown as it stands.
							String retmsg = obj.getString("retmsg");
							Toast.makeText(activity, retmsg, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(activity, activity.getString(R.string.data_parse_error), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(activity, activity.getString(R.string.data_parse_error), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 删除客户原因
	 */
	public static void showReasonDialog(Activity activity, Customer customer) {
		// Labels are added in the same order as the five checkboxes, so ReasonConfirmListener maps
		// checkbox n to index n-1.
		final List<String> reasons = new ArrayList<String>();
		reasons.add(activity.getString(R.string.invalid_reason_first));
		reasons.add(activity.getString(R.string.invalid_reason_second));
		reasons.add(activity.getString(R.string.invalid_reason_third));
		reasons.add(activity.getString(R.string.invalid_reason_fourth));
		reasons.add(activity.getString(R.string.invalid_reason_fifth));
		View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_invalid_reason, null);
		final CheckBox checkBox1 = (CheckBox) dialogLayout.findViewById(R.id.cb_invalid_reason_first);
		final CheckBox checkBox2 = (CheckBox) dialogLayout.findViewById(R.id.cb_invalid_reason_second);
		final CheckBox checkBox3 = (CheckBox) dialogLayout.findViewById(R.id.cb_invalid_reason_third);
		final CheckBox checkBox4 = (CheckBox) dialogLayout.findViewById(R.id.cb_invalid_reason_fourth);
		final CheckBox checkBox5 = (CheckBox) dialogLayout.findViewById(R.id.cb_invalid_reason_fifth);
		final EditText remarks = (EditText) dialogLayout.findViewById(R.id.et_invalid_remark);
		// Both builders start empty. ReasonConfirmListener fills them when the user confirms, and
		// DeleteConfirmListener later reads them.
		final StringBuilder reasonBuilder = new StringBuilder();
		final StringBuilder remarkBuilder = new StringBuilder();
		AlertDialog.Builder chooseReasonDialogBuilder = new AlertDialog.Builder(activity);
		chooseReasonDialogBuilder.setTitle(activity.getString(R.string.choose_invalid_reason));
		// The negative button has no listener, so Cancel closes the dialog and nothing is sent.
		chooseReasonDialogBuilder.setCancelable(false);
		chooseReasonDialogBuilder.setView(dialogLayout);
		chooseReasonDialogBuilder.setNegativeButton(activity.getString(R.string.cancel), null);
		// Confirm checks the selection and opens a second warning dialog rather than submitting
		// directly.
		chooseReasonDialogBuilder.setPositiveButton(
				activity.getString(R.string.confirm),
				new ReasonConfirmListener(checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, reasonBuilder, reasons, activity,
						remarkBuilder, remarks, customer));
		chooseReasonDialogBuilder.show();
	}

	/**
	 * Uploads one temp customer and reports each outcome through publishProgress, which dismisses
	 * the waiting dialog and shows a toast. The handler receives message 0 when doInBackground
	 * returns.
	 */
	private static class UploadCustomerTask extends AsyncTask<Void, String, Void> {
		/**
		 * Created in onPreExecute and dismissed in onProgressUpdate.
		 */
		private WatingDialog dialog;
		private Context context;
		private Handler handler;
		private Customer customer;

		public UploadCustomerTask(Context context, Customer customer, Handler handler) {
			this.context = context;
			this.handler = handler;
			this.customer = customer;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 先检查本地有无此待上传客户
			Customer cus = CustomerDao.findTempCustomer(this.customer.getCid());
			// The customer must still exist as a local temp record; otherwise the upload stops
			// with a not-found message.
			if (cus == null) {
				publishProgress(context.getString(R.string.upload_customer_not_found));
				return null;
			}
			// The customer passed in is serialized, not the lookup result. An empty XML string is
			// reported as a parse error.
			String xmlStr = CustomerXmlWriter.toXml(customer);
			if (!TextUtils.isEmpty(xmlStr)) {
				// Url holds the user token, which String.format puts into the configured add-temp
				// URL template.
				String Url = PreferenceStore.get().getString("userToken", "");
				String saveXmlUrl = String.format(PreferenceStore.get().getString(ConfigKeys.urlAddTempYf, ""), Url);
				HttpClient httpHelper = new HttpClient();
				StringEntity entity = null;
				try {
					// The XML body is encoded as UTF-8, matching the text/xml;charset=utf-8
					// content type passed to post.
					entity = new StringEntity(xmlStr, "UTF-8");
				} catch (java.nio.charset.UnsupportedCharsetException e1) {
				}
				httpHelper.post("RoomListActivity", saveXmlUrl, entity, "text/xml;charset=utf-8", new StringMessageHandler() {

					@Override
					public void onFailure(Throwable error, String result) {
						super.onFailure(error, result);
						String errMsg = error.getLocalizedMessage();
						// Unauthorized shows a message and restarts the app, as in
						// submitInvalidCustomer. Other errors are reported with the error text
						// appended.
						if (error.getLocalizedMessage() != null && error.getLocalizedMessage().equals("Unauthorized")) {
							ActivityRouter.showMessageAndRestart(context);
						} else {
							publishProgress(context.getString(R.string.upload_customer_failed) + errMsg);
						}
					}

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							// The expected reply has mobileapi.retcode equal to SUCCESS and
							// mobileapi.interface holding the new customer id. Otherwise interface
							// holds the error text. If mobileapi or retcode is missing, the whole
							// parsed reply is shown.
							JSONObject jsonObj = XmlUtil.xml2JSON(content);
							if (jsonObj != null) {
								if (jsonObj.has("mobileapi")) {
									JSONObject mapiJson = jsonObj.getJSONObject("mobileapi");
									if (mapiJson.has("retcode")) {
										if ("SUCCESS".equals(mapiJson.get("retcode"))) {

											String customerId = mapiJson.get("interface").toString();
											// 用户信息
											Customer reloadCustomer = new Customer(customerId);
											// mergeCustomer combines the uploaded customer with a
											// new Customer for the server id. A null return means
											// there are no warnings and counts as success.
											String warnings = DataCenterBusiness.mergeCustomer(
													UploadCustomerTask.this.context, UploadCustomerTask.this.customer, reloadCustomer,
													true);
											if (warnings == null) {
												publishProgress(new String[] { UploadCustomerTask.this.context
														.getString(R.string.upload_customer_success) });
												// The room list opens with the formal customer
												// looked up by the new id after the merge.
												Intent roomListIntent = new Intent().setClassName(context, "com.renlalio.cloudlibrary.activity.RoomListActivity");
												roomListIntent.putExtra("customer",
														CustomerDao.findFormalCustomer(customerId));
												context.startActivity(roomListIntent);
											} else {
												publishProgress(new String[] { UploadCustomerTask.this.context
														.getString(R.string.upload_customer_failed, new Object[] { warnings }) });
											}
										} else {
											publishProgress(new String[] { UploadCustomerTask.this.context
													.getString(R.string.upload_customer_failed,
															new Object[] { mapiJson.get("interface").toString() }) });
										}
									} else {
										publishProgress(new String[] {
												UploadCustomerTask.this.context.getString(R.string.response_retcode_missing,
														new Object[] { jsonObj.toString() }) });
									}
								} else {
									publishProgress(new String[] { UploadCustomerTask.this.context.getString(
											R.string.response_mobileapi_missing, new Object[] { jsonObj.toString() }) });
								}
							} else {
								publishProgress(UploadCustomerTask.this.context.getString(R.string.data_parse_error));
							}
						} catch (Exception e) {
							// Any exception from parsing or merging ends here as a parse-error
							// message.
							publishProgress(UploadCustomerTask.this.context.getString(R.string.data_parse_error));
						}
					}
				});
			} else {
				publishProgress(context.getString(R.string.data_parse_error));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Sent when doInBackground returns, whatever the outcome; message 0 carries no other
			// data.
			this.handler.sendEmptyMessage(0);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// Every published message dismisses the waiting dialog before showing progress[0] as a
			// toast.
			this.dialog.dismiss();
			Toast.makeText(this.context, progress[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The waiting dialog can't be cancelled, so it stays up until a message is published.
			this.dialog = new WatingDialog(this.context);
			this.dialog.setCancelable(false);
			this.dialog.show();
		}
	}

	/**
	 * Starts the upload with no arguments. Results arrive as toasts, plus message 0 on handler.
	 */
	public static void uploadCustomerAsync(Context context, Customer customer, Handler handler) {
		new UploadCustomerTask(context, customer, handler).execute(new Void[0]);
	}
}
