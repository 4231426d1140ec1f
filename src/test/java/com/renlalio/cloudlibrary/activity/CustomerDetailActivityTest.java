/*
 * Checks that CustomerDetailActivity, reached through CustomerInfoActivity's detail row, shows
 * fields fetched from the cloud service. It also checks that it shows them again once the service
 * has been stopped. Customer 2001 is stored locally with only a name and status, so sex, loupan
 * and area can only come from the service. The second open happens after stop(), so it can only
 * use what the first open kept.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.customview.CusRow;
import com.renlalio.cloudlibrary.entity.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.CloudServiceStandIn;

/** The customer detail, opened from the customer card's detail row: filled by the cloud service, then kept for when it is out of reach. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDetailActivityTest {
    /**
     * A CusRow's value is its second child; this cast assumes that child is a TextView.
     */
    private static String value(CusRow row) {
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    /**
     * Builds the card for id 2001, clicks its detail row and builds the detail screen from the
     * intent that was started. The fetch completes asynchronously, so it polls up to 200 times
     * every 25 ms, about 5 s, idling the main looper, until sexRow has text. It returns the screen
     * even if the wait runs out and leaves the failure to the assertions.
     */
    private static CustomerDetailActivity openFromTheCard() throws Exception {
        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
                new Intent().putExtra("customerId", "2001")).setup().get();
        card.findViewById(R.id.rl_detail).performClick();
        Intent started = shadowOf(card).getNextStartedActivity();
        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class, started).setup().get();
        CusRow name = detail.findViewById(R.id.sexRow);
        for (int i = 0; i < 200 && value(name).isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return detail;
    }

    @Test
    public void theDetailRowShowsTheServicesDetailAndKeepsItForWhenTheServiceIsOutOfReach() throws Exception {
        // LocalPaths needs a shared-storage dir to exist.
        ShadowEnvironment.addExternalDir("sdcard");
        CloudServiceStandIn cloud = CloudServiceStandIn.start(18080);
        cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
        // The service's fields for 2001 get csex, loupan and area added, which the local record
        // lacks.
        Map<String, String> fields = CloudSyncTest.customer("2001", "李四", "待量尺");
        fields.put("csex", "男");
        fields.put("loupan", "花园");
        fields.put("area", "120");
        cloud.putCustomer("u1001", false, fields);
        CloudSyncTest.signIn("u1001", "secret");
        Customer c = new Customer("2001");
        c.setCname("李四");
        c.setCstatus("待量尺");
        // The card looks the id up in CustomerCache, so the record is saved and the cache reloaded
        // before any open.
        CustomerDao.saveAllCustomers(new ArrayList<>(Arrays.asList(c)));
        CustomerCache.reloadFormalCustomers();

        CustomerDetailActivity detail;
        try {
            detail = openFromTheCard();
        } finally {
            cloud.stop();
        }
        // Name and sex are shown joined as name[sex]; the phone is never set on the local
        // Customer, so it comes from the service's fields.
        assertEquals("李四[男]", value(detail.findViewById(R.id.sexRow)));
        assertEquals("1392001", value(detail.findViewById(R.id.phoneRow)));
        assertEquals("花园", value(detail.findViewById(R.id.loupanRow)));
        assertEquals("120", value(detail.findViewById(R.id.p_cr_area)));

        detail = openFromTheCard();
        assertEquals("李四[男]", value(detail.findViewById(R.id.sexRow)));
        assertEquals("120", value(detail.findViewById(R.id.p_cr_area)));
    }
}
