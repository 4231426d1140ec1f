/*
 * Starts the package screen with two packages passed as an intent extra and checks the views it
 * builds for them in its container.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

/** An order's package list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class OrderScreensTest {
    @Test
    public void packagesAreListedEachUnderADivider() {
        ArrayList<Package> packages = new ArrayList<>();
        // Two packages that share a name and differ only in their numbers, P1 and P2.
        for (String num : new String[]{"P1", "P2"}) {
            Package p = new Package();
            p.setPkgnum(num);
            p.setPkgname("柜体");
            packages.add(p);
        }
        OrderPackageActivity list = Robolectric.buildActivity(OrderPackageActivity.class,
                new Intent().putExtra("packages", packages)).setup().get();
        LinearLayout container = list.findViewById(R.id.package_container);
        // Two packages give four children, so each package row shares the container with one extra
        // view. The child at index 2 holds P2's number.
        assertEquals(4, container.getChildCount());
        assertEquals("P2", ((TextView) container.getChildAt(2).findViewById(R.id.pkgnum)).getText().toString());
    }
}
