/*
 * Lets the user pick customers for data recovery from four stage lists, shown one stage at a time
 * in a list with checkboxes. newInstance packs the four lists into the arguments bundle. loadData
 * creates the selection set and the adapter, then switchStage fills the shared listviewData from
 * the list for the current stage. Each row tap toggles its checkbox, adds or removes that customer
 * in recoveryCustomerSet, and passes the same set to the host activity through the
 * OnCustomerListener taken in onAttach. getView reads the set again on every bind, so checkmarks
 * follow the selection rather than the recycled row.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.adapter.YfBaseAdapter;
import com.renlalio.cloudlibrary.entity.Customer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 数据恢复Fragment
 */

public class DataRecoveryFragment extends BaseCustomerListFragment {

	public static ViewPagerFrament newInstance(List<Customer> tempCustomer,
			List<Customer> measureCustomer, List<Customer> designCustomer,
			List<Customer> productCustomer) {
		ViewPagerFrament fragment = new DataRecoveryFragment();
		Bundle bundle = new Bundle();
		// Each list is cast to Serializable, so a caller passing a List implementation that is not
		// Serializable gets a ClassCastException here.
		bundle.putSerializable("tempCustomer", (Serializable) tempCustomer);
		bundle.putSerializable("measureCustomer",
				(Serializable) measureCustomer);
		bundle.putSerializable("designCustomer", (Serializable) designCustomer);
		bundle.putSerializable("productCustomer",
				(Serializable) productCustomer);
		fragment.setArguments(bundle);
		return fragment;
	}

	/* 数据恢复客户 */
	private Set<Customer> recoveryCustomerSet;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnCustomerListener, or this cast throws
		// ClassCastException when the fragment attaches.
		onCustomerListener = (OnCustomerListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the detached fragment from calling back into the old
		// activity.
		onCustomerListener = null;
	}

	@Override
	protected void loadData() {
		rl_edit_search.setVisibility(View.GONE);
		// The selection set is created here, together with the adapter that reads it, so getView,
		// the item click handler and resetRecoveryCustomerSet all rely on loadData having run
		// first.
		recoveryCustomerSet = new HashSet<Customer>();
		listviewAdapter = new DataRecoveryAdapter(getActivity(), listviewData);
		listview_contacts.setAdapter(listviewAdapter);
		eCSegmentedControl.setSelectedIndex(currentStage);
		switchStage(currentStage);
	}

	/**
	 * 重置数据恢复客户集合
	 */
	public void resetRecoveryCustomerSet() {
		recoveryCustomerSet.clear();
		// The listener receives the fragment's own set, now empty, not a copy. The adapter refresh
		// then unchecks every visible row through getView.
		onCustomerListener.onCustomerClick(recoveryCustomerSet);
		listviewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void switchStage(int stage) {
		currentStage = stage;
		// Clearing first stops the previous stage's customers from piling up with the new ones.
		listviewData.clear();
		switch (currentStage) {
		case 0:
			listviewData.addAll(tempCustomer);
			break;
		case 1:
			listviewData.addAll(measureCustomer);
			break;
		case 2:
			listviewData.addAll(designCustomer);
			break;
		case 3:
			listviewData.addAll(productCustomer);
			break;
		// Any stage outside 0 to 3, for example 5, falls back to the temporary list, while
		// currentStage keeps the out-of-range value.
		default:
			listviewData.addAll(tempCustomer);
			break;
		}

		listviewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		listview_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Customer customer = (Customer) listview_contacts
						.getItemAtPosition(position);
				// The tag is the ViewHolder that getView stores, so the new state is the opposite
				// of what the row's checkbox currently shows.
				ViewHolder holder = (ViewHolder) view.getTag();
				boolean isChecked = !holder.cb_status.isChecked();
				holder.cb_status.setChecked(isChecked);
				if (isChecked) {
					// Set membership uses Customer's equals and hashCode, so adding the same
					// customer twice leaves one entry.
					recoveryCustomerSet.add(customer);
				} else {
					recoveryCustomerSet.remove(customer);
				}
				onCustomerListener.onCustomerClick(recoveryCustomerSet);
			}
		});
	}

	protected class DataRecoveryAdapter extends YfBaseAdapter<Customer> {

		public DataRecoveryAdapter(Context context, List<Customer> datas) {
			super(context, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Customer customer = getItem(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.common_select_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.imgv_leftphoto = (ImageView) convertView
						.findViewById(R.id.imgv_leftphoto);
				viewHolder.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				viewHolder.tv_text_top = (TextView) convertView
						.findViewById(R.id.tv_text_top);
				viewHolder.tv_text_bottom = (TextView) convertView
						.findViewById(R.id.tv_text_bottom);
				viewHolder.cb_status = (CheckBox) convertView
						.findViewById(R.id.cb_status);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Only these three exact values of the sex field pick the woman image; any other
			// value, including null, gets the man image.
			if ("女士".equals(customer.getCsex()) || "女".equals(customer.getCsex()) || "小姐".equals(customer.getCsex())) {
				viewHolder.imgv_leftphoto.setImageResource(R.drawable.woman_78);
			} else {
				viewHolder.imgv_leftphoto.setImageResource(R.drawable.man_78);
			}

			// Only an empty status is replaced by the fixed label; a null status is passed through
			// unchanged.
			viewHolder.tv_status
					.setText("".equals(customer.getCstatus()) ? "临时"
							: customer.getCstatus());
			viewHolder.tv_text_top.setText(customer.getCname());
			viewHolder.tv_text_bottom.setText(customer.getLoupan());

			// The state is set both ways because a recycled row may still show the previous
			// customer's check.
			if (recoveryCustomerSet.contains(customer)) {
				viewHolder.cb_status.setChecked(true);
			} else {
				viewHolder.cb_status.setChecked(false);
			}

			return convertView;
		}
	}

	private class ViewHolder {
		ImageView imgv_leftphoto;
		TextView tv_status;
		TextView tv_text_top;
		TextView tv_text_bottom;
		CheckBox cb_status;
	}

	private OnCustomerListener onCustomerListener;

	public interface OnCustomerListener {
		/**
		 * 客户单击
		 * 
		 * @param customerSet
		 */
		void onCustomerClick(Set<Customer> customerSet);
	}
}
