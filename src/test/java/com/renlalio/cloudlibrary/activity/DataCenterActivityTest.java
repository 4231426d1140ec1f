package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The data centre (profile tab): its "clear empty temp customers" row drops temp customers that hold no room data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class DataCenterActivityTest {
    @Test
    public void clearingEmptyTempCustomersDropsOneWithoutRooms() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        Customer temp = new Customer("T100");
        temp.setCname("临时客户");
        CustomerDao.addTempCustomer(temp);
        assertEquals(1, CustomerDao.loadTempCustomers().size());

        DataCenterActivity centre = Robolectric.buildActivity(DataCenterActivity.class).setup().get();
        centre.findViewById(R.id.rl_import).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && !CustomerDao.loadTempCustomers().isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, CustomerDao.loadTempCustomers().size());
    }
}
