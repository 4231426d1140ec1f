/*
 * Covers how the signed-in user's customers from the cloud service reach the recent tab and the
 * customer list tab of the home screen. Before each test the service holds one user with two
 * formal customers and one temporary customer. Each test signs in, or plants a token, and builds
 * the home screen. It then polls, clicking a segment again each time so the list filters the
 * latest data. The checks cover both tabs, pull to refresh, marking a customer invalid, uploading
 * a temporary customer, and a refused token.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.fragment.CustomerListFragment;
import com.renlalio.cloudlibrary.fragment.CustomerListFragment2;
import com.renlalio.cloudlibrary.customview.PullToRefreshLayout;
import com.renlalio.common.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudServiceStandIn;

/** The signed-in user's customers come from the cloud service into the home screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class ServerCustomersTest {
    /**
     * The service for the current test, stopped after each test so port 18080 is free for the
     * next.
     */
    private CloudServiceStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        cloud = CloudServiceStandIn.start(18080);
        // Sign-in is left to each test, so the last test can plant a token instead.
        cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
        // The second argument chooses the kind: false gives a formal customer, and true, used for
        // 9001 below, a temporary one.
        cloud.putCustomer("u1001", false, CloudSyncTest.customer("1001", "王五", "待量尺"));
        cloud.putCustomer("u1001", false, CloudSyncTest.customer("1002", "赵六", "已量尺"));
        cloud.putCustomer("u1001", true, CloudSyncTest.customer("9001", "临时甲", ""));
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * Unlike ProfilePagesTest.waitUntil, this returns quietly after about 5 seconds, so callers
     * make their own assertion.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns null if no fragment of the class is attached.
     */
    private static <T extends Fragment> T tab(HomepageActivity home, Class<T> cls) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /**
     * Only Customer items are collected; other items the adapter returns are skipped.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Customer) names.add(((Customer) item).getCname());
        }
        return names;
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    public void customersFromTheServerComeIntoBothTabsAndOnPullToRefresh() throws Exception {
        CloudSyncTest.signIn("u1001", "secret");
        // 1001 was opened on this device before, under the name it had then
        Customer seen = new Customer("1001");
        seen.setCname("王");
        seen.setCstatus("待量尺");
        // A non-zero last access time marks the customer as opened before; the recent tab must
        // then show the server's name "王五" in place of the stale "王".
        seen.setLastAccessTime(1000);
        CustomerDao.saveAllCustomers(new ArrayList<>(Arrays.asList(seen)));

        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        ListView recent = tab(home, CustomerListFragment2.class).getView().findViewById(R.id.customer_list);
        waitUntil(() -> names(recent).contains("王五"));
        assertTrue(names(recent).toString(), names(recent).contains("王五"));

        home.findViewById(R.id.tab_second).performClick();
        // Idles so the tab switch completes before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View tab2 = tab(home, CustomerListFragment.class).getView();
        ViewGroup segments = tab2.findViewById(R.id.customer_list_segment);
        ListView list = tab2.findViewById(R.id.customer_list_view);
        // Segment 0 lists the temporary customer, segment 1 the one with status "待量尺", and segment
        // 2 the one with "已量尺".
        segments.getChildAt(0).performClick();
        assertEquals(Arrays.asList("临时甲"), names(list));
        segments.getChildAt(1).performClick();
        assertEquals(Arrays.asList("王五"), names(list));
        segments.getChildAt(2).performClick();
        assertEquals(Arrays.asList("赵六"), names(list));

        // Added after the first sync, so only the refresh can bring it in.
        cloud.putCustomer("u1001", false, CloudSyncTest.customer("1003", "孙七", "已量尺"));
        PullToRefreshLayout pull = tab2.findViewById(R.id.refresh_view);
        long t = SystemClock.uptimeMillis();
        // Sends 41 ACTION_MOVE events from y 0 to 2000 in steps of 50, all with the same
        // timestamp, then an ACTION_UP at 2000 to release the pull.
        for (int y = 0; y <= 2000; y += 50) {
            pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, y, 0));
        }
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 2000, 0));
        // Clicking segment 2 on each poll reapplies the filter to whatever data the refresh has
        // loaded so far.
        waitUntil(() -> { segments.getChildAt(2).performClick(); return names(list).contains("孙七"); });
        assertTrue(names(list).containsAll(Arrays.asList("赵六", "孙七")));
    }

    @Test
    public void aCustomerMarkedInvalidOnItsCardLeavesTheServiceAndTheList() throws Exception {
        CloudSyncTest.signIn("u1001", "secret");
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab2 = tab(home, CustomerListFragment.class).getView();
        ViewGroup segments = tab2.findViewById(R.id.customer_list_segment);
        ListView list = tab2.findViewById(R.id.customer_list_view);
        // Waits until the first sync has put the customer into segment 1.
        waitUntil(() -> { segments.getChildAt(1).performClick(); return names(list).contains("王五"); });

        shadowOf(list).performItemClick(names(list).indexOf("王五"));
        // The card is opened for a result, so the intent is taken from the for-result queue.
        Intent opened = shadowOf(home).getNextStartedActivityForResult().intent;
        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class, opened).setup().get();
        // The header's right button opens the dialog of invalid reasons.
        card.findViewById(R.id.yf_header_tv_right).performClick();
        android.app.AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) reasons.findViewById(R.id.cb_invalid_reason_first)).setChecked(true);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the confirmation dialog that follows the reasons dialog is shown before its
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The card finishes only after the service call returns, so the test waits for it.
        waitUntil(card::isFinishing);
        assertTrue(card.isFinishing());

        waitUntil(() -> { segments.getChildAt(1).performClick(); return !names(list).contains("王五"); });
        assertEquals(Arrays.asList(), names(list));
        // The customer is gone from the local store too, while customer 1002 stays.
        assertEquals(null, CustomerDao.findFormalCustomer("1001"));
        assertTrue(CustomerDao.findFormalCustomer("1002") != null);
    }

    @Test
    public void inMergeMode2ATempCustomerIsUploadedAsANewCustomerAndItsRoomsOpen() throws Exception {
        CloudSyncTest.signIn("u1001", "secret");
        // The merge mode must be stored before the home screen and card are built.
        PreferenceStore.get().putInt("TEMPCLIENT_MERGEMODE", 2);
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tab2 = tab(home, CustomerListFragment.class).getView();
        ViewGroup segments = tab2.findViewById(R.id.customer_list_segment);
        ListView list = tab2.findViewById(R.id.customer_list_view);
        waitUntil(() -> { segments.getChildAt(0).performClick(); return names(list).contains("临时甲"); });
        shadowOf(list).performItemClick(names(list).indexOf("临时甲"));
        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();

        card.findViewById(R.id.btn_temp).performClick();
        Intent rooms = null;
        // Takes every started intent off the card and keeps only the one for RoomListActivity, for
        // up to 200 polls of 25 ms.
        for (int i = 0; i < 200 && rooms == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(card).getNextStartedActivity();
            if (next != null && RoomListActivity.class.getName().equals(next.getComponent().getClassName())) rooms = next;
        }
        Customer formal = (Customer) rooms.getSerializableExtra("customer");
        assertEquals("临时甲", formal.getCname());
        // The uploaded customer is formal and has an id other than the temporary 9001.
        assertTrue(!formal.isTemp() && !"9001".equals(formal.getCid()));
        // The temporary record is removed from the local store after the upload.
        assertEquals(null, CustomerDao.findTempCustomer("9001"));
    }

    @Test
    public void aTokenTheServerRefusesSendsTheUserBackToLogin() throws Exception {
        // A stored user name and a token the service never issued, with no sign-in.
        PreferenceStore.get().putString("userName", "u1001");
        PreferenceStore.get().putString("userToken", "forged");
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // peek leaves the intent queued, so the get on the next line still finds it.
        waitUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
        // The refused token must lead to the login screen.
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
