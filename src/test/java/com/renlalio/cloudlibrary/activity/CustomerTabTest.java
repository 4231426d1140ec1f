/*
 * Covers the two ways the customer tab adds a temp customer. The banner opens
 * TempCustomerActivity, whose save asks for WRITE_CONTACTS and also writes the person into the
 * address book. The add dialog enables confirm only once a phone is typed. Contacts is registered
 * under ContactsContract.AUTHORITY, so those address-book writes land in its static rows. Before
 * each test the home screen is built, the second tab clicked and the looper run for a second;
 * checks then poll until the list and CustomerDao show the new customer.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.fragment.CustomerListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** New temp customers from the customer tab: the 临时客户 banner's screen and the add dialog. */
@RunWith(RobolectricTestRunner.class)
public class CustomerTabTest {
    /** The phone's address book: keeps the rows inserted and lists the numbers. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the test can read it through holds; cleared in onCreate, which runs when
         * setupContentProvider registers the provider, so each test starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is the row count, so the first insert yields id 1, the second 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the projection or selection, only numbers are listed; rows without one,
            // such as a name row, are skipped.
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER});
            for (ContentValues v : rows) if (v.containsKey(Phone.NUMBER)) c.addRow(new Object[]{v.get(Phone.NUMBER)});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        static boolean holds(String column, String value) {
            // Scans a copy so an insert during the scan cannot throw
            // ConcurrentModificationException; a missing column gives null, which never equals
            // value.
            for (ContentValues v : new ArrayList<>(rows)) if (value.equals(v.getAsString(column))) return true;
            return false;
        }
    }

    private HomepageActivity home;
    private ListView list;

    @Before
    public void openTheCustomerTab() {
        ShadowEnvironment.addExternalDir("sdcard");
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_second).performClick();
        // One second of looper time lets the tab switch and load before its list view is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list = tab().getView().findViewById(R.id.customer_list_view);
    }

    /**
     * Finds the tab by type among the added fragments; callers do not check for null.
     */
    private CustomerListFragment tab() {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomerListFragment) return (CustomerListFragment) f;
        }
        return null;
    }

    /**
     * Up to 200 rounds of 25 ms, about 5 s, idling the main looper each round and stopping once
     * done holds; it never fails by itself, so the assertions after it do.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Scans the adapter's items by name, each cast to Customer.
     */
    private boolean listShows(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Customer) list.getAdapter().getItem(i)).getCname())) return true;
        }
        return false;
    }

    /**
     * Reads from CustomerDao rather than the list, so it checks what was persisted; null if no
     * temp customer has the name.
     */
    private static Customer storedTemp(String name) {
        for (Customer c : CustomerDao.loadTempCustomers()) if (name.equals(c.getCname())) return c;
        return null;
    }

    @Test
    public void theBannerOpensTheTempCustomerScreenWhichSavesIntoTheListAndTheContacts() throws Exception {
        tab().getView().findViewById(R.id.banner_entry).performClick();
        // Started for a result, so home later gets the screen's result code.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TempCustomerActivity.class.getName(), asked.getComponent().getClassName());
        TempCustomerActivity screen = Robolectric.buildActivity(TempCustomerActivity.class, asked).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("孙七");
        ((EditText) screen.findViewById(R.id.et_phone)).setText("13655556666");
        ((EditText) screen.findViewById(R.id.et_loupan)).setText("翠苑");
        screen.findViewById(R.id.yf_header_tv_right).performClick();

        // the contacts permission is asked for, then granted
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // calls back with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        // Hands the finished screen's result code back to home, as the system would on finish.
        shadowOf(home).receiveResult(asked, shadowOf(screen).getResultCode(), null);

        // The list and the address book are written separately, so both are awaited.
        waitUntil(() -> listShows("孙七") && Contacts.holds(Phone.NUMBER, "13655556666"));
        assertTrue(listShows("孙七"));
        Customer saved = storedTemp("孙七");
        assertEquals("13655556666", saved.getCtel());
        assertEquals("翠苑", saved.getLoupan());
        assertTrue(saved.isTemp());
        assertTrue(Contacts.holds(Phone.NUMBER, "13655556666"));
        assertTrue(Contacts.holds(StructuredName.DISPLAY_NAME, "孙七"));
    }

    @Test
    public void theAddDialogCreatesTheCustomerItWasTyped() throws Exception {
        tab().getView().findViewById(R.id.add_customer_entry).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The same confirm button submits first and, after success, closes the dialog.
        Button confirm = dialog.findViewById(R.id.confirm1);
        ((EditText) dialog.findViewById(R.id.user_name_input)).setText("钱八");
        assertTrue("提交 waits for the phone", !confirm.isEnabled());
        ((EditText) dialog.findViewById(R.id.user_tel_input)).setText("13612345678");
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        // Two seconds of looper time let the add finish; the dialog stays open with
        // add_customer_success in sure_msg.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.add_customer_success),
                ((TextView) dialog.findViewById(R.id.sure_msg)).getText().toString());
        confirm.performClick();
        assertTrue(!dialog.isShowing());

        waitUntil(() -> listShows("钱八"));
        assertTrue(listShows("钱八"));
        assertEquals("13612345678", storedTemp("钱八").getCtel());
    }

    @Test
    public void closingTheAddDialogWithTheCrossAfterSuccessKeepsTheCustomer() throws Exception {
        tab().getView().findViewById(R.id.add_customer_entry).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_name_input)).setText("周九");
        ((EditText) dialog.findViewById(R.id.user_tel_input)).setText("13687654321");
        dialog.findViewById(R.id.confirm1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.add_customer_success),
                ((TextView) dialog.findViewById(R.id.sure_msg)).getText().toString());

        // Closing with the cross after success still keeps the customer.
        dialog.findViewById(R.id.cross_img).performClick();
        assertTrue(!dialog.isShowing());

        waitUntil(() -> listShows("周九"));
        assertTrue(listShows("周九"));
        assertEquals("13687654321", storedTemp("周九").getCtel());
    }
}
