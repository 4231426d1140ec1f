/*
 * Lists customers for picking only. loadData groups customers from CustomerDao into four tabs, and
 * loadTab copies one group into the list the adapter draws. Tapping a row toggles its checkbox and
 * its membership in selectedCustomers, and each change goes to the host activity, which must
 * implement OnSelectionChangeListener because onAttach casts it. The adapter checks rows against
 * the same set, so check marks survive scrolling and tab switches.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 选择客户的列表，只允许选择，不能查看
 */
public class SelectCustomerFragment extends CustomerSearchFragment {
    /**
     * Set in onAttach and cleared in onDetach; row taps and clearSelection call it without a null
     * check, so they need an attached fragment.
     */
    private OnSelectionChangeListener listener2;
    // 所有被选中的客户
    private Set<Customer> selectedCustomers;

    public static interface OnSelectionChangeListener {
        void onSelectionChanged(Set<Customer> selectedCustomers);
    }

    @Override
    protected void loadData() {
        // The adapter's list; loadTab refills it in place rather than replacing it.
        shownCustomers = new ArrayList<>();
        // 按分组获取好客户集合
        // 代客
        firstGroup = CustomerDao.getTempCustomers();
        // Formal customers are read once and split by three status filters for tabs 1 to 3, while
        // tab 0 holds temp customers.
        List<Customer> formalCustomers = CustomerDao.getFormalCustomers();
        secondGroup = CustomerDao.filterPendingMeasure(formalCustomers);// 待量
        thirdGroup = CustomerDao.filterPostMeasure(formalCustomers);// 高级
        fourthGroup = CustomerDao.filterOtherStatus(formalCustomers);// 其他
        customerGroups = new List[]{firstGroup, secondGroup, thirdGroup, fourthGroup};
        // A new empty selection is made on every loadData, so earlier picks are dropped.
        selectedCustomers = new HashSet<>();
        resultAdapter = new CustomerSelectAdapter(getActivity(), shownCustomers);
        listView.setAdapter(resultAdapter);
        // 加载segment按钮
        segmentControl.setSelectedIndex(selectedTab);
        loadTab(selectedTab);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // setup actions for listview
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Customer customer = (Customer) listView.getItemAtPosition(position);
                CustomerItemHolder holder = (CustomerItemHolder) view.getTag();
                // The new state is the inverse of the row's checkbox, read from the holder that
                // getView stored in the view tag; adding and removing rely on Customer's equals
                // and hashCode.
                final boolean checked = !holder.checkBox.isChecked();
                holder.checkBox.setChecked(checked);
                if (checked)
                    selectedCustomers.add(customer);
                else
                    selectedCustomers.remove(customer);
                // The listener receives the live set, not a copy.
                listener2.onSelectionChanged(selectedCustomers);
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement OnSelectionChangeListener.
        listener2 = (OnSelectionChangeListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener2 = null;
    }

    @Override
    protected void loadTab(int tab) {
        // Tabs 0 to 3 map to the four groups and any other index falls back to the first; no
        // reordering is applied here.
        selectedTab = tab;
        shownCustomers.clear();
        switch (selectedTab) {
            case 0:
                shownCustomers.addAll(firstGroup);
                break;
            case 1:
                shownCustomers.addAll(secondGroup);
                break;
            case 2:
                shownCustomers.addAll(thirdGroup);
                break;
            case 3:
                shownCustomers.addAll(fourthGroup);
                break;
            default:
                shownCustomers.addAll(firstGroup);
                break;
        }
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * 清空所有选中的客户信息集合
     */
    public void clearSelection() {
        // Notifying after clearing makes getView redraw every visible row unchecked.
        selectedCustomers.clear();
        listener2.onSelectionChanged(selectedCustomers);
        resultAdapter.notifyDataSetChanged();
    }


    private class CustomerItemHolder {
        ImageView avatarView;
        TextView statusView;
        TextView nameView;
        TextView loupanView;
        CheckBox checkBox;
    }

    protected class CustomerSelectAdapter extends BaseArrayAdapter<Customer> {

        public CustomerSelectAdapter(Context context, List<Customer> objects) {
            super(context, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Customer customer = getItem(position);

            CustomerItemHolder holder;
            // Views are looked up once per inflated row and kept in its tag, so recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.customer_item_select,
                        parent, false);
                holder = new CustomerItemHolder();
                holder.avatarView = (ImageView) convertView
                        .findViewById(R.id.avatar_customer);
                holder.statusView = (TextView) convertView
                        .findViewById(R.id.tvStatus);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.client_name);
                holder.loupanView = (TextView) convertView
                        .findViewById(R.id.tvLoupan);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_selectcustomer);
                convertView.setTag(holder);
            } else {
                holder = (CustomerItemHolder) convertView.getTag();
            }
            if (customer.isWomen()) {
                holder.avatarView.setImageResource(R.drawable.nu);
            } else {
                holder.avatarView.setImageResource(R.drawable.nan);
            }
            // An empty status falls back to the default_status string.
            holder.statusView.setText(("".equals(customer.getCstatus()) ? context
                    .getString(R.string.default_status) : customer.getCstatus()));
            holder.nameView.setText(customer.getCname());
            holder.loupanView.setText(customer.getLoupan());

            // Set both ways because a recycled row keeps whatever checked state it last had.
            if (selectedCustomers.contains(customer)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            return convertView;
        }
    }
}
