/*
 * Tests three rows of DataCenterActivity. rl_import clears temp customers that have no rooms,
 * after a confirm. rl_export finds room folders named after no stored customer and deletes them on
 * confirming. rl_backup runs a sync through SyncDataService, bound to the app directly. Each test
 * adds a shared-storage dir for LocalPaths and, where work finishes off the main thread, polls the
 * looper in 25 ms steps up to 200 times. The sync test checks that answering the sync's question
 * after its progress dialog was cancelled leaves that dialog hidden and throws nothing.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.customview.YfProgressDialog;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.service.SyncDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServiceStandIn;

import java.io.File;
import java.util.Arrays;

/** The data centre (profile tab): clearing empty temp customers and history data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class DataCenterActivityTest {
    @Test
    public void clearingEmptyTempCustomersDropsOneWithoutRooms() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // T100 has no room folder, so it counts as empty.
        Customer temp = new Customer("T100");
        temp.setCname("临时客户");
        CustomerDao.addTempCustomer(temp);
        assertEquals(1, CustomerDao.loadTempCustomers().size());

        DataCenterActivity centre = Robolectric.buildActivity(DataCenterActivity.class).setup().get();
        centre.findViewById(R.id.rl_import).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast marks the end of the clear, so the test waits for any toast to appear.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, CustomerDao.loadTempCustomers().size());
        // the toast carries the count
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1"));
    }

    @Test
    public void clearingHistoryDataDeletesRoomFoldersOfNoCustomerOnConfirming() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        CustomerDao.saveAllCustomers(Arrays.asList(new Customer("C1")));
        // Room folders are named by customer id: C1 matches a saved customer and C9 none; both
        // mkdirs calls must succeed.
        File kept = new File(LocalPaths.getRoomDir(), "C1");
        File orphan = new File(LocalPaths.getRoomDir(), "C9");
        assertTrue(kept.mkdirs() && orphan.mkdirs());

        DataCenterActivity centre = Robolectric.buildActivity(DataCenterActivity.class).setup().get();
        centre.findViewById(R.id.rl_export).performClick();
        // The scan runs off the main thread; waits until an AlertDialog is the latest dialog.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The count formatted into the message is 1, since only C9 is orphaned.
        assertEquals(centre.getString(R.string.delete_orphan_room_customer_confirm, 1),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(orphan.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void continuingTheSyncAfterCancellingItsProgressDoesNotCrash() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        CloudServiceStandIn cloud = CloudServiceStandIn.start(18080);
        try {
            cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
            cloud.putCustomer("u1001", false, CloudSyncTest.customer("1001", "王五", "1"));
            CloudSyncTest.signIn("u1001", "secret");
            Application app = RuntimeEnvironment.getApplication();
            // setComponentNameAndServiceForBindServiceForIntent makes binding with this intent
            // connect to this instance's binder, so the screen drives a real service.
            SyncDataService service = Robolectric.buildService(SyncDataService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SyncDataService.class),
                    new ComponentName(app, SyncDataService.class), service.onBind(null));

            DataCenterActivity centre = Robolectric.buildActivity(DataCenterActivity.class).setup().get();
            centre.findViewById(R.id.rl_backup).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the service may already have asked, so the progress dialog is picked by its type
            Dialog progress = ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d instanceof YfProgressDialog).findFirst().get();
            progress.findViewById(R.id.dialog_btn_bottom_left).performClick(); // cancel
            assertFalse(progress.isShowing());
            // on mobile data the sync still stops to ask whether to go on
            for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(centre.getString(R.string.sync_error_message), shadowOf(ask).getMessage().toString());
            // Continuing must not reopen the cancelled progress dialog.
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // continue
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
        } finally {
            // Stopping in finally frees port 18080 for the other tests.
            cloud.stop();
        }
    }
}
