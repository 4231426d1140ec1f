package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.entity.Package;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** An order's detail (from order management) and its package list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class OrderScreensTest {
    @Test
    public void aReturnedOrderOffersResubmission() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra("code", "A1").putExtra("status", "审核退回")).setup().get();
        TextView action = detail.findViewById(R.id.yf_header_tv_right);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals(detail.getString(R.string.str_submit), action.getText().toString());
    }

    @Test
    public void packagesAreListedEachUnderADivider() {
        ArrayList<Package> packages = new ArrayList<>();
        for (String num : new String[]{"P1", "P2"}) {
            Package p = new Package();
            p.setPkgnum(num);
            p.setPkgname("柜体");
            packages.add(p);
        }
        OrderPackageActivity list = Robolectric.buildActivity(OrderPackageActivity.class,
                new Intent().putExtra("packages", packages)).setup().get();
        LinearLayout container = list.findViewById(R.id.package_container);
        assertEquals(4, container.getChildCount());
        assertEquals("P2", ((TextView) container.getChildAt(2).findViewById(R.id.pkgnum)).getText().toString());
    }
}
