/*
 * Handles the second confirmation: once the user accepts the warning, it submits the reasons and
 * remark collected by ReasonConfirmListener to the server, or shows a toast when no network is
 * available.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.DialogInterface;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.common.utils.NetworkUtils;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

	private final ReasonConfirmListener outer;

	DeleteConfirmListener(final ReasonConfirmListener operator) {
		this.outer = operator;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (NetworkUtils.isNetworkAvailable(outer.activity)) {
			CustomerBusiness.submitInvalidCustomer(outer.activity, outer.remarkBuilder.toString(),
					outer.reasonBuilder.toString(), outer.customer);
		} else {
			Toast.makeText(outer.activity, outer.activity.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
		}

	}
}
