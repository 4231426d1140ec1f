/*
 * Fills the visit time SMS template for a customer and checks the SMS intent the screen starts.
 * The user's name and brand come from default shared preferences, and the customer comes in as the
 * "customer" extra. The expected body is built from the same string resource, so the test follows
 * the resource text.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SMS template screen (started from the customer card's call/SMS menu) fills a template and hands it to the SMS app. */
@RunWith(RobolectricTestRunner.class)
public class SMStemplateActivityTest {
    @Test
    public void visitTimeTemplateNamesCustomerUserDayHourAndBrand() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceStore.init(ctx);
        // commit() writes synchronously, so the values are stored before the screen reads them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("usernm", "Li").putString("userBrand", "wy").commit();
        Customer customer = new Customer("c1");
        customer.setCname("王");
        customer.setCsex("女");
        customer.setCtel("13800000000");
        // The template uses the day and hour parts of this time, 5 and 9.
        customer.setCtime("2026-12-05 09:30:00");

        SMStemplateActivity screen = Robolectric.buildActivity(SMStemplateActivity.class,
                new Intent().putExtra("customer", customer)).setup().get();
        screen.findViewById(R.id.smsVisitTimeButton).performClick();

        Intent sms = shadowOf(screen).getNextStartedActivity();
        // SENDTO with an "smsto:" URI addresses the customer's phone number.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000000", sms.getDataString());
        // Arguments in order: customer name, the title chosen for sex "女", user name, day 5, hour
        // 9, and the name of brand "wy".
        assertEquals(ctx.getString(R.string.smsTemplateVisitTime, "王", ctx.getString(R.string.femaleTitle), "Li", 5, 9,
                ctx.getString(R.string.brandNameWy)), sms.getStringExtra("sms_body"));
    }
}
