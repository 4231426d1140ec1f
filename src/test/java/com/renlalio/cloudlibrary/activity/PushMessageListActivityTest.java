/*
 * Writes two messages straight into MessageDB, then opens the message list screen and expects two
 * rows. It calls the list's long-click listener for the first row and confirms the dialog with its
 * positive button. It then expects one row in the adapter and one message left in the database.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.MessageDB;
import com.renlalio.cloudlibrary.entity.Message;
import com.renlalio.common.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The message centre (from the recent-customers tab) lists the stored messages; a long press deletes one. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageListActivityTest {
    @Test
    public void listsStoredMessagesAndDeletesOneOnLongPress() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceStore.init(ctx);
        MessageDB db = new MessageDB(ctx);
        db.insert(new Message(0, "first", "hello", "2026-12-01 10:00", "1", "", 1));
        db.insert(new Message(0, "second", "world", "2026-12-02 10:00", "1", "", 1));

        PushMessageListActivity screen = Robolectric.buildActivity(PushMessageListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.message_list);
        assertEquals(2, list.getAdapter().getCount());

        // Calls the listener directly with a null view and position 0, so no layout pass is needed
        // to get a row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work the delete posted finishes before the rows are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        // Reads back from the database, proving the delete reached storage and not only the
        // adapter.
        assertEquals(1, db.getMessages(0, 15).size());
    }
}
