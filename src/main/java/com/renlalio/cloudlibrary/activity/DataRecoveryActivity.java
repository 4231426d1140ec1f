/*
 * Hosts a SelectCustomerFragment where the user picks customers to recover. Each selection change
 * turns the header's right action on or off. Tapping it passes the selected set to
 * DataCenterBusiness.recoverCustomers, and the fragment's selection is cleared when recovery
 * finishes.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.DataCenterBusiness;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.fragment.BaseCustomerFragment;
import com.renlalio.cloudlibrary.fragment.SelectCustomerFragment;

import java.util.Set;

public class DataRecoveryActivity extends BaseActivity implements SelectCustomerFragment.OnSelectionChangeListener {
    private YfHeader header;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Unlike the usual order, the fragment sees each ACTION_DOWN before the activity
        // dispatches it; any fragment in the container is cast to BaseCustomerFragment.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                ((BaseCustomerFragment) fragment).onScreenTouch(ev);
            }
        }

        // An exception thrown during normal dispatch is swallowed and the event is reported as
        // consumed.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception excep) {
            return true;
        }
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        header.setTitle(getString(R.string.data_recovery_title));
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_data_recovery);
        StatService.onEvent(this, "dataRecovery", "", 1);

        header = (YfHeader) this.findViewById(R.id.header);

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        // Added only when absent, since a recreated activity gets its earlier fragment back from
        // the FragmentManager.
        if (fragment == null) {
            SelectCustomerFragment baseCustomerFragment = new SelectCustomerFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, baseCustomerFragment)
                    .commit();

        }
    }

    @Override
    public void onSelectionChanged(final Set<Customer> customers) {
        // A null or empty selection removes both the header action and its text.
        if (customers == null || customers.size() <= 0) {
            header.setRightListener(null);
            header.setRightText(false);
        } else {
            header.setRightText(getString(R.string.data_recovery_action));
            // The listener captures the set given at this call, and each selection change replaces
            // it.
            header.setRightListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataCenterBusiness.recoverCustomers(DataRecoveryActivity.this, customers,
                            new DataCenterBusiness.RecoveryCallback() {
                                @Override
                                public void onFinished() {
                                    // The fragment is looked up again when recovery finishes, and
                                    // its selection is cleared only if it is still attached.
                                    SelectCustomerFragment selectCustomerFragment = (SelectCustomerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                                    if (selectCustomerFragment != null) {
                                        selectCustomerFragment.clearSelection();
                                    }

                                }
                            });
                }
            });
        }
    }
}
