/*
 * Signs in against a service started by ProfilePagesTest.signedIn and stores one order for user
 * u1001 through OrderArea, with a returned status and one text attachment. Each test walks the
 * real path into that order: profile tab, order list, then detail screen. It then checks on the
 * service what the comment, attachment and resubmit actions did. The service is stopped after
 * every test.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.fragment.ProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.CloudServiceStandIn;
import standin.OrderArea;

/** Order management from the profile tab: the user's orders as the cloud service keeps them, their comments, attachments and resubmission. */
@RunWith(RobolectricTestRunner.class)
public class OrdersFromServerTest {
    private CloudServiceStandIn cloud;

    @Before
    public void signedInWithAReturnedOrder() throws Exception {
        cloud = ProfilePagesTest.signedIn();
        Map<String, String> order = new LinkedHashMap<>();
        // Placeholder values for the fields the order carries. The two ending in tel, check_tel
        // and customer_tel, get an eleven-digit number instead of a dash.
        for (String field : new String[]{"jf_date", "check_tel", "create_time2", "check_man", "create_man", "space",
                "customer_addr", "color", "create_time", "customer_id", "order_type", "customer_tel"}) {
            order.put(field, field.endsWith("tel") ? "13900000000" : "-");
        }
        order.put("code", "A1");
        order.put("customer_name", "李四");
        order.put("product_info", "橱柜");
        // This status becomes the name of the first group in the order list, as openOrder asserts.
        order.put("status", "审核退回");
        Map<String, String> drawing = new LinkedHashMap<>();
        drawing.put("name", "图纸.txt");
        drawing.put("fid", "f1");
        drawing.put("content", "橱柜图纸");
        // The order's one attachment, keyed by name, file id and text content. The attachment test
        // expects that content back when it fetches the file.
        OrderArea.putOrder(cloud, "u1001", order, Arrays.asList(drawing));
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Profile tab → 订单管理 → the order in the list → its detail, loaded. */
    private OrderDetailActivity openOrder() throws Exception {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // The fourth tab is the profile page. Clicking its order entry starts OrderManageActivity,
        // which is built here from the intent the home screen recorded.
        ProfilePagesTest.homeTab(home, R.id.tab_fourth, ProfileFragment.class).findViewById(R.id.order_manage_layout).performClick();
        OrderManageActivity orders = Robolectric.buildActivity(OrderManageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ExpandableListView list = orders.findViewById(R.id.elpv_order);
        // The list is filled from the service after the screen starts, so the test polls until an
        // adapter is set.
        ProfilePagesTest.waitUntil(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals("审核退回", groups.getGroup(0));
        // The child view is made from the adapter and clicked directly, and that click starts the
        // detail screen.
        groups.getChildView(0, 0, true, null, list).performClick();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                shadowOf(orders).getNextStartedActivity()).setup().get();
        TextView name = detail.findViewById(R.id.tv_customer_name);
        // Detail fields load after the screen starts, and the customer name appearing marks the
        // load as done.
        ProfilePagesTest.waitUntil(() -> "李四".equals(name.getText().toString()));
        return detail;
    }

    @Test
    public void aCommentOnAnOrderIsKeptByTheServiceAndCountedInTheDetail() throws Exception {
        OrderDetailActivity detail = openOrder();
        detail.findViewById(R.id.tv_comments_count).performClick();
        // The comment screen is started for a result, so its result can be fed back to the detail
        // screen below.
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        OrderCommentActivity comments = Robolectric.buildActivity(OrderCommentActivity.class, open).setup().get();
        ((EditText) comments.findViewById(R.id.comment_input)).setText("请加急");
        comments.findViewById(R.id.comment_send).performClick();
        // The comment screen reports RESULT_OK once sending is done, which is what the test waits
        // for.
        ProfilePagesTest.waitUntil(() -> shadowOf(comments).getResultCode() == Activity.RESULT_OK);

        assertEquals("请加急", OrderArea.comments(cloud, "u1001", "A1").get(0).get("content"));
        assertEquals("张三", OrderArea.comments(cloud, "u1001", "A1").get(0).get("name"));
        // Delivering the comment screen's result to the detail screen updates its count text,
        // formatted with str_all_count and 1.
        shadowOf(detail).receiveResult(open, Activity.RESULT_OK, shadowOf(comments).getResultIntent());
        assertEquals(detail.getString(R.string.str_all_count, 1),
                ((TextView) detail.findViewById(R.id.tv_comments_count)).getText().toString());
    }

    @Test
    public void anAttachmentOpensFromTheService() throws Exception {
        OrderDetailActivity detail = openOrder();
        detail.findViewById(R.id.tv_attachments_count).performClick();
        OrderAttachmentActivity attachments = Robolectric.buildActivity(OrderAttachmentActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView list = attachments.findViewById(R.id.attachment_list);
        // The adapter's items are the attachment names as the service reports them.
        assertEquals("图纸.txt", list.getAdapter().getItem(0));
        // A null view is enough for performItemClick, which hands the position to the item click
        // listener.
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(attachments).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data address is fetched through ProfilePagesTest.fetch and must return
        // the attachment's stored content.
        assertEquals("橱柜图纸", ProfilePagesTest.fetch(view.getDataString()));
    }

    @Test
    public void aReturnedOrderIsResubmittedForReview() throws Exception {
        OrderDetailActivity detail = openOrder();
        // On a returned order, the header's right button opens the resubmit dialog, and its
        // negative button is the one that resubmits.
        detail.findViewById(R.id.yf_header_tv_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ProfilePagesTest.waitUntil(() -> detail.getString(R.string.str_submit_ok).equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast, the service holds the order under a different status from the
        // returned one set in @Before.
        assertEquals("待审核", OrderArea.status(cloud, "u1001", "A1"));
    }
}
