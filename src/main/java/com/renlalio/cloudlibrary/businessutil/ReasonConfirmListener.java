/*
 * Handles confirm in the invalid-reason dialog. It checks that at least one of the five reasons is
 * ticked, writes the chosen labels and the remark into the shared builders, then opens a warning
 * dialog. That dialog's confirm button is a DeleteConfirmListener, which reads the builders back.
 * If nothing is ticked, it only shows a hint toast.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.List;

class ReasonConfirmListener implements DialogInterface.OnClickListener {
	final CheckBox checkBox1;
	final CheckBox checkBox2;
	final CheckBox checkBox3;
	final CheckBox checkBox4;
	final CheckBox checkBox5;
	final StringBuilder reasonBuilder;
	/**
	 * Must hold at least five labels in checkbox order; checkBox n uses labels.get(n-1).
	 */
	final List<String> labels;
	final Activity activity;
	final StringBuilder remarkBuilder;
	final EditText remarkInput;
	final Customer customer;

	ReasonConfirmListener(CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5,
			StringBuilder reasonBuilder, List<String> labels, Activity activity, StringBuilder remarkBuilder, EditText remarks,
			Customer customer) {
		this.checkBox1 = checkBox1;
		this.checkBox2 = checkBox2;
		this.checkBox3 = checkBox3;
		this.checkBox4 = checkBox4;
		this.checkBox5 = checkBox5;
		this.reasonBuilder = reasonBuilder;
		this.labels = labels;
		this.activity = activity;
		this.remarkBuilder = remarkBuilder;
		this.remarkInput = remarks;
		this.customer = customer;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (checkBox1.isChecked() || checkBox2.isChecked() || checkBox3.isChecked() || checkBox4.isChecked()
				|| checkBox5.isChecked()) {
			if (checkBox1.isChecked()) {
				this.reasonBuilder.append(this.labels.get(0)).append(",");
			}
			if (checkBox2.isChecked()) {
				this.reasonBuilder.append(this.labels.get(1)).append(",");
			}
			if (checkBox3.isChecked()) {
				this.reasonBuilder.append(this.labels.get(2)).append(",");
			}
			if (checkBox4.isChecked()) {
				this.reasonBuilder.append(this.labels.get(3)).append(",");
			}
			if (checkBox5.isChecked()) {
				this.reasonBuilder.append(this.labels.get(4)).append(",");
			}
			// Each label is followed by a comma, and at least one box is checked, so the builder
			// always ends with one. For boxes 1 and 3 with labels A and C, "A,C," becomes "A,C".
			this.reasonBuilder.deleteCharAt(this.reasonBuilder.length() - 1);
			this.remarkBuilder.append(this.remarkInput.getText().toString());

			// 弹出警告对话框
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.activity);
			alertBuilder.setTitle(this.activity.getString(R.string.dialog_tip_title));
			alertBuilder.setMessage(this.activity.getString(R.string.invalid_customer_warning));
			alertBuilder.setCancelable(true);
			// The listener gets this object so it can read the activity, the customer and the
			// filled builders.
			alertBuilder.setPositiveButton(this.activity.getString(R.string.confirm), new DeleteConfirmListener(this));
			alertBuilder.setNegativeButton(this.activity.getString(R.string.cancel), null);
			alertBuilder.show();
		} else {
			Toast.makeText(this.activity, this.activity.getString(R.string.select_invalid_reason_hint), Toast.LENGTH_SHORT).show();
		}
	}
}
