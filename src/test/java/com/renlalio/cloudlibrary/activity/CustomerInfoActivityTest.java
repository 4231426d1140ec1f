/*
 * Exercises CustomerInfoActivity, which looks up the customerId extra and closes itself when no
 * customer matches. Each test writes customers through CustomerDao and reloads CustomerCache
 * before building the card. The tests cover the buttons: the reference and SMS template screens
 * with the customer's extras, and the picker fragment shown for a temp customer. They also cover
 * the full merge, in which a room added to a temp customer moves, with its folder, to the picked
 * formal customer and the temp customer is deleted.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The customer card, opened from the customer tab with the customer's id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class CustomerInfoActivityTest {
    @Before
    public void deviceHasSharedStorage() {
        // LocalPaths asks Environment.isExternalStorageManager, which reads the first shared-storage dir
        ShadowEnvironment.addExternalDir("sdcard");
    }

    @Test
    public void showsTheCustomerAndOpensItsReferenceAndSmsTemplates() {
        Customer c = new Customer("2001");
        c.setCname("李四");
        c.setCtel("13900000000");
        c.setCaddr("江南路 8 号");
        c.setCstatus("待量尺");
        CustomerDao.saveAllCustomers(new ArrayList<>(Arrays.asList(c)));
        // The card reads from the cache, so saving alone is not enough.
        CustomerCache.reloadFormalCustomers();

        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
                new Intent().putExtra("customerId", "2001")).setup().get();
        assertEquals("李四", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("13900000000", ((TextView) card.findViewById(R.id.tv_phone)).getText().toString());
        assertEquals("a formal customer can be uploaded", View.VISIBLE, card.findViewById(R.id.btn_formal).getVisibility());

        card.findViewById(R.id.btn_reference).performClick();
        Intent started = shadowOf(card).getNextStartedActivity();
        assertEquals(MeasurereferenceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2001", started.getStringExtra("cid"));
        assertEquals("江南路 8 号", started.getStringExtra("caddr"));
        // The default of 1 passed to getIntExtra makes a missing type extra fail, not pass as 0.
        assertEquals(0, started.getIntExtra("type", 1));

        // the contact row's menu: SMS templates for this customer
        card.findViewById(R.id.rl_action).performClick();
        // rl_action shows a popup window, so the template button is looked up in the latest
        // popup's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.DCTSMTemplateButton).performClick();
        Intent templates = shadowOf(card).getNextStartedActivity();
        assertEquals(SMStemplateActivity.class.getName(), templates.getComponent().getClassName());
        assertEquals("2001", ((Customer) templates.getSerializableExtra("customer")).getCid());
    }

    @Test
    public void aTempCustomersMergeButtonSlidesUpTheCustomerPicker() {
        Customer temp = new Customer("T300");
        temp.setCname("临时丙");
        temp.setTemp(true);
        // Temp customers are stored and cached apart from formal ones, hence addTempCustomer and
        // reloadTempCustomers.
        CustomerDao.addTempCustomer(temp);
        CustomerCache.reloadTempCustomers();

        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
                new Intent().putExtra("customerId", "T300")).setup().get();
        // A temp customer does not get the formal upload button.
        assertEquals(View.GONE, card.findViewById(R.id.btn_formal).getVisibility());
        card.findViewById(R.id.btn_temp).performClick();
        // The picker arrives through a fragment transaction; idling the looper commits it before
        // the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, card.findViewById(R.id.fragment_container).getVisibility());
        assertTrue(card.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof com.renlalio.cloudlibrary.fragment.CustomerPickerFragment);
    }

    @Test
    public void aTempCustomersJustAddedRoomMergesIntoTheFormalCustomerPicked() throws Exception {
        Customer formal = new Customer("2001");
        formal.setCname("李四");
        formal.setCstatus("待量尺");
        CustomerDao.saveAllCustomers(new ArrayList<>(Arrays.asList(formal)));
        Customer temp = new Customer("T300");
        temp.setCname("临时丙");
        temp.setTemp(true);
        CustomerDao.addTempCustomer(temp);
        CustomerCache.reloadFormalCustomers();
        CustomerCache.reloadTempCustomers();
        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
                new Intent().putExtra("customerId", "T300")).setup().get();

        // a room added on the temp customer's room list
        card.findViewById(R.id.btn_room).performClick();
        // Built from the intent the card started, so the room list gets the temp customer's
        // extras.
        RoomListActivity rooms = Robolectric.buildActivity(RoomListActivity.class,
                shadowOf(card).getNextStartedActivity()).setup().get();
        // The header's right text opens a choice dialog; item 0 adds a room, which after idling is
        // stored under T300 with the temp flag set.
        rooms.findViewById(R.id.yf_header_tv_right).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new RoomListStore("T300", true).getActiveRooms().size());
        // The id is kept to show that the merge moves this same room, not a copy with a new id.
        String roomId = new RoomListStore("T300", true).getActiveRooms().get(0).room_id;

        // merged into 李四 from the picker
        card.findViewById(R.id.btn_temp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView picker = card.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.list_view);
        // Item 0 is the only formal customer, 李四.
        shadowOf(picker).performItemClick(0);
        // Drains every intent started so far, so the poll below only sees one started after the
        // merge.
        while (shadowOf(card).getNextStartedActivity() != null) {
            // the room list's location permission request
        }
        // Answers the latest alert dialog with its negative button; the merge toast and the room
        // list started after it are checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent opened = null;
        // The merge finishes off the main thread; polls up to 200 times every 25 ms for the next
        // started screen.
        for (int i = 0; i < 200 && opened == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(card).getNextStartedActivity();
        }
        assertEquals(card.getString(R.string.merge_success), ShadowToast.getTextOfLatestToast());
        assertEquals(RoomListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2001", ((Customer) opened.getSerializableExtra("customer")).getCid());
        // The room is now in 2001's formal store (temp flag false), and its folder sits under
        // 2001's room path.
        assertEquals(roomId, new RoomListStore("2001", false).getActiveRooms().get(0).room_id);
        assertTrue(new java.io.File(LocalPaths.getRoomFilePath("2001", false), roomId).isDirectory());
        // The merge also deletes the temp customer.
        assertEquals(null, CustomerDao.findTempCustomer("T300"));
    }

    @Test
    public void anUnknownIdClosesTheCard() {
        // "none" matches no cached customer.
        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
                new Intent().putExtra("customerId", "none")).setup().get();
        assertTrue(card.isFinishing());
    }
}
