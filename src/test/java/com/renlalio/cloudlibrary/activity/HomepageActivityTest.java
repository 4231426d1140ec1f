/*
 * Starts HomepageActivity over customer files written through CustomerDao. It checks the four-tab
 * pager, the two-press back exit, and how the two customer tabs list, search and filter those
 * customers. setUp stores three synced customers and one temporary customer, each with a chosen
 * stage, access time and read flag, then builds the activity and idles the main looper. Every test
 * relies on that fixture. The second tab's fragment is looked up only after its button is clicked
 * and the looper idled.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.fragment.CustomerListFragment;
import com.renlalio.cloudlibrary.fragment.CustomerListFragment2;
import com.renlalio.cloudlibrary.fragment.ProfileFragment;
import com.renlalio.cloudlibrary.fragment.ToolboxFragment;
import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {
    private ActivityController<HomepageActivity> controller;
    private HomepageActivity activity;

    /**
     * Temporary customers get access time 2000, C001 gets 1000 and all others get 0. So only T001
     * and C001 count as opened, T001 the latest, and only C003 is marked read.
     */
    private static Customer customer(String cid, String name, String status, boolean temp) {
        Customer c = new Customer(cid);
        c.setCname(name);
        c.setCstatus(status);
        c.setTemp(temp);
        c.setLastAccessTime(temp ? 2000 : ("C001".equals(cid) ? 1000 : 0));
        c.read = "C003".equals(cid);
        return c;
    }

    /** Customer files as a sync leaves them on the device, then the app started as Android would. */
    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Customers are written before the activity is built, so the lists see them from startup.
        CustomerDao.saveAllCustomers(Arrays.asList(
                customer("C001", "张三", "待量尺", false),
                customer("C002", "李四", "已量尺", false),
                customer("C003", "王五", "已完工", false)));
        // The temporary customer goes through its own save call. It is the one shown by the stage
        // tab's first segment.
        CustomerDao.saveTempCustomers(new ArrayList<>(Arrays.asList(customer("T001", "赵六", "待量尺", true))));
        controller = Robolectric.buildActivity(HomepageActivity.class).setup();
        activity = controller.get();
        // Lets work posted during startup run before any test asserts.
        idle();
    }

    /** Runs what is due and lets a second pass, so smooth page scrolls end. */
    private static void idle() {
        // idleFor moves the Robolectric clock forward one second and runs every task due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.view_pager);
    }

    /**
     * Returns the first attached fragment of the class, or null when that tab has not been created
     * yet. Callers dereference the result directly, so the tab must already exist.
     */
    private <T extends Fragment> T tab(Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /**
     * Names are read through the adapter, not child views, so rows that are not laid out still
     * count. Every item, entry rows included, must be a Customer whose name is the shown text.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Customer) list.getAdapter().getItem(i)).getCname());
        }
        return names;
    }

    @Test
    public void appStartsOnTheHomepageWithItsFourTabs() {
        // Confirms that the running application is the instance YfApplication.getInstance returns,
        // and that PreferenceStore is ready without any test calling init.
        assertSame(YfApplication.getInstance(), RuntimeEnvironment.getApplication());
        assertNotNull(PreferenceStore.get());
        assertSame(activity, ActivityStack.getInstance().getCurrentActivity());
        assertEquals(4, pager().getAdapter().getCount());
        // instantiateItem returns the fragment at each position, which pins the order of the four
        // tabs.
        assertTrue(pager().getAdapter().instantiateItem(pager(), 0) instanceof CustomerListFragment2);
        assertTrue(pager().getAdapter().instantiateItem(pager(), 1) instanceof CustomerListFragment);
        assertTrue(pager().getAdapter().instantiateItem(pager(), 2) instanceof ToolboxFragment);
        assertTrue(pager().getAdapter().instantiateItem(pager(), 3) instanceof ProfileFragment);
        assertTrue(activity.findViewById(R.id.tab_first).isSelected());
    }

    @Test
    public void tabsSwitchBySwipingAndByTheirButtons() {
        ViewPager pager = pager();
        // Eight steps, each a tenth of the page width to the left, drag 80% of a page, so the
        // pager settles on page 1. The 10 ms idle between steps spreads the moves over time.
        pager.beginFakeDrag();
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.tab_second).isSelected());
        assertFalse(activity.findViewById(R.id.tab_first).isSelected());

        // A tab button jumps straight from page 1 to page 3 and moves the selected state with it.
        activity.findViewById(R.id.tab_fourth).performClick();
        idle();
        assertEquals(3, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.tab_fourth).isSelected());
        assertFalse(activity.findViewById(R.id.tab_second).isSelected());
        assertNotNull(tab(ProfileFragment.class).getView());
    }

    @Test
    public void backKeyAsksOnceThenLeavesTheApp() {
        // The first press only shows a toast. The second press comes with no clock advance in
        // between and finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customersOnTheDeviceShowInBothCustomerTabs() {
        ListView recent = tab(CustomerListFragment2.class).getView().findViewById(R.id.customer_list);
        // entry rows first, then the customers opened before, the latest first; 李四 and 王五 never were
        assertEquals(Arrays.asList(activity.getString(R.string.team_product_entry),
                activity.getString(R.string.push_message_entry), "赵六", "张三"), names(recent));

        activity.findViewById(R.id.tab_second).performClick();
        idle();
        ListView stageList = tab(CustomerListFragment.class).getView().findViewById(R.id.customer_list_view);
        // The stage tab opens on segment 0, which lists only the temporary customer.
        assertEquals(Arrays.asList("赵六"), names(stageList));
    }

    @Test
    public void searchBoxFiltersByNameOrNumber() {
        // The filter applies as soon as the text is set, with no idle. The two entry rows drop out
        // while a search is active.
        ListView recent = tab(CustomerListFragment2.class).getView().findViewById(R.id.customer_list);
        ((EditText) tab(CustomerListFragment2.class).getView().findViewById(R.id.search_input)).setText("张");
        assertEquals(Arrays.asList("张三"), names(recent));

        activity.findViewById(R.id.tab_second).performClick();
        idle();
        android.view.View tab2 = tab(CustomerListFragment.class).getView();
        ((EditText) tab2.findViewById(R.id.input_un)).setText("C00");
        // across all stages; unread before read, each by number from the highest
        assertEquals(Arrays.asList("李四", "张三", "王五"), names(tab2.findViewById(R.id.customer_list_view)));
        ((EditText) tab2.findViewById(R.id.input_un)).setText("");
        // Clearing the box leaves the list empty rather than restoring the segment's list.
        assertEquals(0, ((ListView) tab2.findViewById(R.id.customer_list_view)).getAdapter().getCount());
    }

    @Test
    public void stageSegmentsFilterTheSecondTabByStage() {
        activity.findViewById(R.id.tab_second).performClick();
        idle();
        android.view.View tab2 = tab(CustomerListFragment.class).getView();
        // Children 0 to 3 are the segments. Segments 1 to 3 hold the stages 待量尺, 已量尺 and 已完工, and
        // segment 0 shows the temporary customer.
        ViewGroup segments = tab2.findViewById(R.id.customer_list_segment);
        ListView list = tab2.findViewById(R.id.customer_list_view);

        segments.getChildAt(1).performClick();
        // T001 also has stage 待量尺, yet segment 1 lists only C001, so temporary customers stay out
        // of the stage segments.
        assertEquals(Arrays.asList("张三"), names(list));
        segments.getChildAt(2).performClick();
        assertEquals(Arrays.asList("李四"), names(list));
        segments.getChildAt(3).performClick();
        assertEquals(Arrays.asList("王五"), names(list));
        assertTrue(segments.getChildAt(3).isSelected());
        segments.getChildAt(0).performClick();
        assertEquals(Arrays.asList("赵六"), names(list));
    }
}
