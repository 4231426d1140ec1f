package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.customview.CusRow;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The customer detail (customer card's detail row): with the service out of reach it shows the last detail it kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class CustomerDetailActivityTest {
    private static String value(CusRow row) {
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void serviceOutOfReachShowsTheKeptDetail() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        PreferenceStore.get().putString("key_url_customer", "http://localhost:1/customer");
        FileTextUtils.writeTextFileInDir("{\"root\":{\"retcode\":0,\"custom\":{"
                + "\"baseinfo\":{\"cname\":\"李四\",\"csex\":\"男\",\"ctel\":\"13900000000\",\"loupan\":\"花园\"},"
                + "\"lcinfo\":{\"area\":\"120\"}}}}", LocalPaths.getCustomerDir(), "2001_detail.json", null);

        CustomerDetailActivity detail = Robolectric.buildActivity(CustomerDetailActivity.class,
                new Intent().putExtra("cid", "2001").putExtra("isTemp", false)).setup().get();
        CusRow name = detail.findViewById(R.id.sexRow);
        for (int i = 0; i < 200 && value(name).isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("李四[男]", value(name));
        assertEquals("花园", value(detail.findViewById(R.id.loupanRow)));
        assertEquals("120", value(detail.findViewById(R.id.p_cr_area)));
    }
}
