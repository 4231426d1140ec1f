/*
 * Builds MeasureReportActivity for a customer, with a user name saved in PreferenceStore. It
 * checks that the editor text starts with the user label and name, and contains the address label
 * and address. After the text is edited, the header's right button opens a share popup. Picking
 * the share item starts an intent for another app's package carrying the edited text, not the
 * generated text.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The measurement report (customer card's report row): built from the customer, edited, shared to QQ. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class MeasureReportActivityTest {
    @Test
    public void reportNamesUserAndCustomerAndGoesToQq() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Saved before the activity is built, since the report text is already present after
        // setup.
        PreferenceStore.get().putString("usernm", "Li");
        Customer c = new Customer("2001");
        c.setCname("李四");
        c.setCtel("13900000000");
        c.setCaddr("江南路 8 号");

        MeasureReportActivity report = Robolectric.buildActivity(MeasureReportActivity.class,
                new Intent().putExtra("customer", c)).setup().get();
        EditText editor = report.findViewById(R.id.report_edit);
        String text = editor.getText().toString();
        // The whole text is passed as the assertion message, so a failure shows the full report.
        assertTrue(text, text.startsWith(report.getString(R.string.report_user_label) + "Li"));
        assertTrue(text, text.contains(report.getString(R.string.report_address_label) + "江南路 8 号"));

        editor.setText("edited report");
        report.findViewById(R.id.yf_header_tv_right).performClick();
        // The popup is the latest one the application shadow recorded, and the share item is found
        // in its content view.
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        share.getContentView().findViewById(R.id.U).performClick();
        Intent qq = shadowOf(report).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getComponent().getPackageName());
        // EXTRA_TEXT carries what the editor holds at share time.
        assertEquals("edited report", qq.getStringExtra(Intent.EXTRA_TEXT));
    }
}
