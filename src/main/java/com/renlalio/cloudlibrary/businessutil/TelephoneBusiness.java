/*
 * Shows a bottom popup with contact actions for one customer: dial, text, pick an SMS template,
 * save to the phone's contacts, or cancel. Each button dismisses the popup after starting its
 * action. Saving runs AddContactAsyncTask, which loads existing contact entries on the UI thread.
 * It then adds the customer in the background only if their number is not among those entries, and
 * reports the outcome as a toast.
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

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.YfPopupWindow;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;

public class TelephoneBusiness {

	public static void showTelePhonePopWindow(final BaseActivity context,
			final Customer customer) {
		View popupwindow_telephone = LayoutInflater.from(context).inflate(
				R.layout.popupwindow_telephone, null);
		TextView btn_dial = (TextView) popupwindow_telephone
				.findViewById(R.id.btn_dial);
		TextView btn_send_message = (TextView) popupwindow_telephone
				.findViewById(R.id.btn_send_message);
		TextView btn_send_message_template = (TextView) popupwindow_telephone
				.findViewById(R.id.btn_send_message_template);
		TextView btn_save_telephone = (TextView) popupwindow_telephone
				.findViewById(R.id.btn_save_telephone);
		TextView btn_cancel = (TextView) popupwindow_telephone
				.findViewById(R.id.btn_cancel);
		final YfPopupWindow menuWindow = new YfPopupWindow(
				popupwindow_telephone);

		btn_dial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Uri uri = Uri.parse("tel:" + customer.getCtel());
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				context.startActivity(intent);
				menuWindow.dismiss();
			}
		});
		btn_send_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An smsto: URI with ACTION_SENDTO opens an SMS composer addressed to the
				// customer's number.
				Uri uri = Uri.parse("smsto:" + customer.getCtel());
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				context.startActivity(it);
				menuWindow.dismiss();
			}
		});
		btn_send_message_template.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The customer goes along as the "customer" extra to the template activity, which
				// navigateTo opens by its class name.
				intent.putExtra("customer", customer);
				context.navigateTo(
						"com.renlalio.cloudlibrary.activity.SMStemplateActivity",
						intent);
				menuWindow.dismiss();
			}
		});

		btn_save_telephone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AddContactAsyncTask(context, customer).execute();
				menuWindow.dismiss();
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuWindow.dismiss();
			}
		});
		// Anchored to the activity's customer_info view, so that view must be in the current
		// layout.
		menuWindow.show(context.findViewById(R.id.customer_info),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	public static class AddContactAsyncTask extends
			AsyncTask<Void, String, Void> {
		private ArrayList<String> mContactsNumber = new ArrayList<String>();
		private Customer customer = null;
		private Context context;

		public AddContactAsyncTask(Context context, Customer customer) {
			this.context = context;
			this.customer = customer;
		}

		@Override
		protected void onPreExecute() {
			// Loaded here on the UI thread, before doInBackground reads it.
			mContactsNumber = ContactsUtil.getInstance(context)
					.getContactNames();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// publishProgress delivers messages here on the UI thread, where a Toast can be shown;
			// only the first string is used.
			Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String name = customer.getCname();
			String phoneNum = customer.getCtel();
			String address = customer.getLoupan();
			String sex = customer.getCsex();
			// contains compares whole strings, so the number counts as existing only if it equals
			// an entry exactly, formatting included.
			if (!mContactsNumber.contains(phoneNum)) {
				if (ContactsUtil.getInstance(context).addContact(name, phoneNum,
						address, sex, null, null)) {
					publishProgress(context.getString(R.string.common_add_success));
				} else {
					publishProgress(context.getString(R.string.common_add_fail));
				}
			} else {
				publishProgress(context.getString(R.string.common_currrent_customer_exist));

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
