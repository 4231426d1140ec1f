/*
 * Fills the measuring registration form for a customer and submits it. It then checks the form's
 * result, reads from the service what was posted for that user and customer, and reads the
 * customer's new status from the local store. The service is started and stopped inside the test
 * itself, with try/finally, instead of around it.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import standin.CloudServiceStandIn;

/** The measuring registration of a customer (nothing in the app starts it yet) posts its form to the service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class ScaleRegistrationActivityTest {

    @Test
    public void theFormReachesTheServiceAndMarksTheCustomerMeasured() throws Exception {
        // Storage setup runs before sign-in and before the customer is saved locally.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 18080, as in the other tests here; the finally block stops the service even when an
        // assertion fails.
        CloudServiceStandIn cloud = CloudServiceStandIn.start(18080);
        try {
            cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
            CloudSyncTest.signIn("u1001", "secret");
            Customer customer = new Customer("1001");
            customer.setCname("王五");
            customer.setCstatus("待量尺");
            // The customer must be in the local store so its status can be changed after the
            // submit.
            CustomerDao.saveAllCustomers(new ArrayList<>(Arrays.asList(customer)));

            ScaleRegistrationActivity form = Robolectric.buildActivity(ScaleRegistrationActivity.class,
                    new Intent().putExtra("customer", customer)).setup().get();
            ((EditText) form.findViewById(R.id.scale_area_edit)).setText("96.5");
            ((EditText) form.findViewById(R.id.scale_hxf_edit)).setText("3");
            form.findViewById(R.id.btn_submit).performClick();
            // Submitting works in the background, so the test waits until the form finishes before
            // checking.
            PhotoWallActivityTest.waitUntil(form::isFinishing);

            // A finished form must have set RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            // Asks the service what it received for user u1001 and customer 1001.
            String posted = PhotoWallActivityTest.http("GET", "/admin/lcdj?u=u1001&cid=1001", null);
            // The posted area and hxf must appear as quoted values exactly as typed.
            assertTrue(posted, posted.contains("area=\"96.5\"") && posted.contains("hxf=\"3\""));
            // After the submit the locally stored status changes from "待量尺" to "已量尺".
            assertEquals("已量尺", CustomerDao.findFormalCustomer("1001").getCstatus());
        } finally {
            cloud.stop();
        }
    }
}
