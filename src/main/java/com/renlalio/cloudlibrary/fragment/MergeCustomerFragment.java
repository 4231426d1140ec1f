/*
 * Lets the user choose a second customer to merge with operatedCustomer. newInstance bundles the
 * operated customer and four customer lists, onCreate reads the operated customer and optional
 * segment labels, and switchStage fills the inherited listviewData from the list for the chosen
 * segment. Tapping a row asks for confirmation and then calls
 * DataCenterBusiness.startMergeCustomer with the operated customer first and the tapped one
 * second.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.businessutil.DataCenterBusiness;
import com.renlalio.cloudlibrary.entity.Customer;

import java.io.Serializable;
import java.util.List;

public class MergeCustomerFragment extends BaseCustomerListFragment {

    private Customer operatedCustomer;

    /**
     * Each list is cast to Serializable for the bundle, so callers must pass serializable list
     * types.
     */
    public static ViewPagerFrament newInstance(Customer operatedCustomer, List<Customer> tempCustomer,
            List<Customer> measureCustomer, List<Customer> designCustomer,
            List<Customer> productCustomer) {
        ViewPagerFrament fragment = new MergeCustomerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("operatedCustomer", operatedCustomer);
        bundle.putSerializable("tempCustomer", (Serializable) tempCustomer);
        bundle.putSerializable("measureCustomer",
                (Serializable) measureCustomer);
        bundle.putSerializable("designCustomer",
                (Serializable) designCustomer);
        bundle.putSerializable("productCustomer",
                (Serializable) productCustomer);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // segmentStrings may be absent from the arguments, so it is applied to the segmented
        // control only when present.
        segmentStrings = (CharSequence[]) getArguments().getSerializable(
                "segmentStrings");
        operatedCustomer = (Customer) getArguments().getSerializable(
                "operatedCustomer");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (segmentStrings != null) {
            eCSegmentedControl.setSegmentStrings(segmentStrings);
        }
        return v;
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // Set after super.bindListeners, so this listener replaces any row click listener
        // installed there.
        listview_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                final Customer item = (Customer) listview_contacts
                        .getItemAtPosition(position);
                AlertDialog.Builder tipdg = new AlertDialog.Builder(getActivity());
                tipdg.setTitle(getString(R.string.common_tip_message));
                // The message is formatted with the operated customer's name first and the tapped
                // customer's name second.
                tipdg.setMessage(getString(R.string.common_if_merge_customer,
                        operatedCustomer.getCname(), item.getCname()));
                // Not cancelable, so the user must press one of the two buttons. The positive slot
                // holds cancel with a null listener and only closes the dialog, while OK sits on
                // the negative slot and starts the merge.
                tipdg.setCancelable(false);
                tipdg.setPositiveButton(android.R.string.cancel, null);
                tipdg.setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                DataCenterBusiness
                                        .startMergeCustomer(
                                                getActivity(),
                                                operatedCustomer, item);
                            }
                        });
                tipdg.show();
            }
        });
    }

    @Override
    protected void switchStage(int stage) {
        currentStage = stage;
        listviewData.clear();
        switch (currentStage) {
            case 0:
                listviewData.addAll(measureCustomer);
                break;
            case 1:
                listviewData.addAll(designCustomer);
                break;
            case 2:
                listviewData.addAll(productCustomer);
                break;
            default:
                listviewData.addAll(measureCustomer);
                break;
        }
        listviewAdapter.notifyDataSetChanged();
    }
}
