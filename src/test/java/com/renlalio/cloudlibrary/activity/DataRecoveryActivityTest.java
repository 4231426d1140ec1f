/*
 * Checks in Robolectric that the recovery screen lists one temporary customer stored through
 * CustomerDao, and that clicking its row twice toggles the header's right-hand action. The first
 * click shows the action with the recovery label, and the second click hides it. The stored
 * customer is the only row, so position 0 is that customer.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Customer recovery (data centre): picking customers offers the recover action, unpicking them takes it away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class DataRecoveryActivityTest {
    @Test
    public void pickingACustomerOffersRecovery() {
        ShadowEnvironment.addExternalDir("sdcard");
        // The customer is stored before the activity is built, because the row count is asserted
        // straight after setup.
        Customer temp = new Customer("T200");
        temp.setCname("临时乙");
        CustomerDao.addTempCustomer(temp);

        DataRecoveryActivity recovery = Robolectric.buildActivity(DataRecoveryActivity.class).setup().get();
        ListView list = recovery.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick needs a row view, so one is built from the adapter. The same view is
        // used for both clicks, which must act as a toggle.
        View row = list.getAdapter().getView(0, null, list);
        TextView action = recovery.findViewById(R.id.yf_header_tv_right);

        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(recovery.getString(R.string.data_recovery_action), action.getText().toString());

        // A second click on the same position unpicks the customer. With nothing picked, the
        // action is GONE rather than disabled.
        list.performItemClick(row, 0, 0);
        assertEquals(View.GONE, action.getVisibility());
    }
}
