/*
 * Writes an order list file into the app's data directory, then checks that the order management
 * screen groups those orders by the name of each category.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.utils.FileTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Order management (profile tab) shows the kept order list grouped by status. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class OrderManageActivityTest {
    @Test
    public void keptOrdersAreGroupedByStatus() {
        ShadowEnvironment.addExternalDir("sdcard");
        // The first category lists its two orders as an array, while the second gives its single
        // order as a bare object. The screen is expected to read both forms, giving two children
        // and one child.
        FileTextUtils.writeTextFileInDir("{\"category\":[{\"name\":\"生产中\",\"order\":["
                + "{\"code\":\"A1\",\"customer_name\":\"李四\",\"product_info\":\"橱柜\"},"
                + "{\"code\":\"A2\",\"customer_name\":\"王五\",\"product_info\":\"衣柜\"}]},"
                + "{\"name\":\"已发货\",\"order\":{\"code\":\"B1\",\"customer_name\":\"赵六\",\"product_info\":\"门\"}}]}",
                LocalPaths.getDataDir(), "order_list.json", null);

        // No idling follows setup(), so the list is expected to be filled while the screen starts.
        OrderManageActivity orders = Robolectric.buildActivity(OrderManageActivity.class).setup().get();
        ExpandableListAdapter groups = ((ExpandableListView) orders.findViewById(R.id.elpv_order)).getExpandableListAdapter();
        assertEquals(2, groups.getGroupCount());
        assertEquals(2, groups.getChildrenCount(0));
        assertEquals(1, groups.getChildrenCount(1));
    }
}
