/*
 * Shows a popup menu of actions for one customer and runs the chosen one: dial, text, open the SMS
 * template screen, or add the customer to the phone's contacts. Every button, including cancel,
 * dismisses the popup after its action. The contact import runs in SendSmsTask. That task loads
 * the existing contact list on the UI thread, adds the contact in the background and reports the
 * one outcome as a toast.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.AnchoredPopupWindow;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;

public class CustomerActions {
	/**
	 * Builds the popup from the menu layout and wires its five buttons. The popup is anchored
	 * below whatever activity.findViewById(R.id.title_text) returns, centred horizontally.
	 */
	public static void showCustomerDialog(final BaseActivity activity, final Customer customer) {
		View input = LayoutInflater.from(activity).inflate(R.layout.dialog_customer_tel_sms_menu, null);
		TextView tel = (TextView) input.findViewById(R.id.DCTSMTelButton),
				sms = (TextView) input.findViewById(R.id.DCTSMSmsButton),
				smsTemp = (TextView) input.findViewById(R.id.DCTSMTemplateButton),
				imp = (TextView) input.findViewById(R.id.DCTSMImportButton),
				cancel = (TextView) input.findViewById(R.id.DCTSMCancelButton);
		final AnchoredPopupWindow dialog = new AnchoredPopupWindow(input);
		tel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri telUri = Uri.parse("tel:" + customer.getCtel());
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});
		sms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri smsUri = Uri.parse("smsto:" + customer.getCtel());
				// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the
				// customer's number, with no message body.
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
				activity.startActivity(intent);
				dialog.dismiss();
			}
		});
		smsTemp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("customer", customer);
				// The template screen is started by class name through
				// BaseActivity.launchActivity, with the customer under the "customer" extra.
				activity.launchActivity("com.renlalio.cloudlibrary.activity.SMStemplateActivity", intent);
				dialog.dismiss();
			}
		});
		imp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new SendSmsTask(activity, customer).execute();
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.showAt(activity.findViewById(R.id.title_text), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * Adds the customer as a device contact unless its phone number is already in the list loaded
	 * before the task starts.
	 */
	public static class SendSmsTask extends AsyncTask<Void, String, Void> {
		private Customer customer;
		private Context context;
		private ArrayList<String> sentPhones = new ArrayList<String>();

		public SendSmsTask(Context context, Customer customer) {
			this.context = context;
			this.customer = customer;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(String... message) {
			super.onProgressUpdate(message);
			// Only the first message is shown; doInBackground publishes exactly one per run.
			Toast.makeText(context, message[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the list is ready when the
			// background check reads it.
			sentPhones = ContactsUtil.getInstance(context).getContactNames();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String name = customer.getCname();
			String phoneNumber = customer.getCtel();
			String dooraddress = customer.getLoupan();
			String gender = customer.getCsex();
			if (!sentPhones.contains(phoneNumber)) {
				if (ContactsUtil.getInstance(context).addContact(name, phoneNumber, dooraddress, gender, null, null)) {
					publishProgress(context.getString(R.string.hint_add_mypublic_success));
				} else {
					publishProgress(context.getString(R.string.hint_add_mypublic_failure));
				}
			} else {
				publishProgress(context.getString(R.string.hint_add_already_exist));
			}
			return null;
		}
	}
}
