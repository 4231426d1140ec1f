/*
 * Lets the user pick a formal customer to merge with the customer being operated on. newInstance
 * stores the segment titles and that customer in the arguments; onCreate reads them back and
 * onCreateView applies the titles to the segment control. loadData loads the formal customers and
 * splits them with CustomerDao.filterPendingMeasure, filterPostMeasure and filterOtherStatus, and
 * loadTab copies the selected group into shownCustomers. Tapping a row asks for confirmation
 * before DataCenterBusiness.startMergeCustomer runs.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.DataCenterBusiness;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;
import java.util.List;

public class CustomerPickerFragment extends CustomerSearchFragment {

    /**
     * The customer the merge starts from, read from the "operatedCustomer" argument and used in
     * both the dialog message and the merge call.
     */
    private Customer operatedCustomer;

    public static BaseCustomerFragment newInstance(CharSequence[] segmentStrings, Customer customer) {
        CustomerPickerFragment fragment = new CustomerPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable("segmentStrings", segmentStrings);
        args.putSerializable("operatedCustomer", customer);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomerPickerFragment() {
        // Required empty public constructor
    }

    @Override
    protected void loadData() {
        // A fresh list is built on each load and wrapped by a new adapter, so loadTab must fill
        // this instance.
        shownCustomers = new ArrayList<>();
        List<Customer> customers = CustomerDao.loadFormalCustomers();
        secondGroup = CustomerDao.filterPendingMeasure(customers);
        thirdGroup = CustomerDao.filterPostMeasure(customers);
        fourthGroup = CustomerDao.filterOtherStatus(customers);

        // firstGroup is not assigned here and keeps whatever value the parent holds.
        customerGroups = new List[]{firstGroup, secondGroup, thirdGroup, fourthGroup};

        resultAdapter = new CustomerAdapter(getActivity(), shownCustomers);
        listView.setAdapter(resultAdapter);

        // Restores the selected segment and shows its group.
        segmentControl.setSelectedIndex(selectedTab);
        loadTab(selectedTab);
    }

    @Override
    protected void bindListeners() {
        // The parent's listeners are bound first. Setting the item click listener afterwards
        // replaces any the parent set, so a row tap here always opens the merge dialog.
        super.bindListeners();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final Customer pickedCustomer = (Customer) listView.getItemAtPosition(i);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.merge_customer_title));
                builder.setMessage(getString(R.string.merge_customer_message, operatedCustomer.getCname(),
                        pickedCustomer.getCname()));
                // The dialog cannot be cancelled, so it closes only through one of its buttons.
                builder.setCancelable(false);
                // 确定 取消
                builder.setPositiveButton(android.R.string.cancel, null);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DataCenterBusiness.startMergeCustomer(getActivity(), operatedCustomer, pickedCustomer);
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, the titles and the operated customer stay unset.
        if (args != null) {
            titles = (CharSequence[]) args.getSerializable("segmentStrings");
            operatedCustomer = (Customer) args.getSerializable("operatedCustomer");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Titles are applied only when given; otherwise the segment control keeps whatever the
        // parent set up.
        if (titles != null) {
            segmentControl.setSegmentStrings(titles);
        }

        return view;
    }

    @Override
    protected void loadTab(int which) {
        selectedTab = which;

        shownCustomers.clear();

        // Tab 0 shows secondGroup, tab 1 thirdGroup and tab 2 fourthGroup; any other index falls
        // back to secondGroup.
        switch (selectedTab) {
            case 0:
                shownCustomers.addAll(secondGroup);
                break;
            case 1:
                shownCustomers.addAll(thirdGroup);
                break;
            case 2:
                shownCustomers.addAll(fourthGroup);
                break;
            default:
                shownCustomers.addAll(secondGroup);
                break;
        }

        // Reordering runs before the redraw, so rows appear in their final order.
        reorderCustomers();

        resultAdapter.notifyDataSetChanged();
    }
}
