/*
 * Sends the push SDK's bind and notification broadcasts to the application and follows their
 * effects. The bind must make the app register the device with the cloud service for the signed-in
 * user. The notification must be stored and show an unread count of one on the home screen's
 * message centre row. From that row the test opens the message list and then the detail screen,
 * checking its title and content and the stored message's flag.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.MessageDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServiceStandIn;

/** The push SDK's broadcasts, as the SDK would send them, reach the app's receiver: the device is registered, a message is listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private CloudServiceStandIn cloud;

    @Before
    public void signedIn() throws Exception {
        // Reuses the shared setup, so user u1001 exists on the service and is signed in on this
        // device.
        cloud = ProfilePagesTest.signedIn();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void aBoundDeviceIsRegisteredAndAPushedMessageIsCountedListedAndRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The bind broadcast carries the push user id and channel id the way the SDK sends them.
        app.sendBroadcast(new Intent(PushConstants.ACTION_BIND).putExtra(PushConstants.EXTRA_USER_ID, "pu7")
                .putExtra(PushConstants.EXTRA_CHANNEL_ID, "ch7"));
        // Idling delivers the broadcast to the receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Registration reaches the service asynchronously, so the test polls until the service has
        // a device for the user.
        ProfilePagesTest.waitUntil(() -> cloud.pushDevice("u1001") != null);
        // The device is recorded under the push user id from the bind broadcast.
        assertEquals("pu7", cloud.pushDevice("u1001").get("uid"));

        app.sendBroadcast(new Intent(PushConstants.ACTION_NOTIFICATION).putExtra(PushConstants.EXTRA_TITLE, "新订单")
                .putExtra(PushConstants.EXTRA_DESCRIPTION, "订单A1已发货"));
        // Delivers the notification so it is stored before the home screen is built and reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // Built after the message is stored, so the recent list shows the unread count from the
        // start.
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        ListView recent = home.findViewById(R.id.customer_list);
        // the rows: team products, then the message centre
        ViewGroup row = (ViewGroup) recent.getAdapter().getView(1, null, recent);
        // The first child of the row's icon group must hold the unread text formatted with a count
        // of 1.
        assertEquals(app.getString(R.string.push_message_unread, 1),
                ((TextView) ((ViewGroup) row.findViewById(R.id.room_icons)).getChildAt(0)).getText().toString());
        recent.performItemClick(row, 1, 1);
        // Builds the message list from the intent the row click started, as Android would.
        PushMessageListActivity list = Robolectric.buildActivity(PushMessageListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView messages = list.findViewById(R.id.message_list);
        assertEquals(1, messages.getAdapter().getCount());
        // A click on position 0 opens the only message; no row view is needed.
        messages.performItemClick(null, 0, 0);

        Intent open = shadowOf(list).getNextStartedActivity();
        PushMessageDetailActivity detail = Robolectric.buildActivity(PushMessageDetailActivity.class, open).setup().get();
        assertEquals("新订单", ((TextView) detail.findViewById(R.id.message_title)).getText().toString());
        assertEquals("订单A1已发货", ((TextView) detail.findViewById(R.id.message_content)).getText().toString());
        // Looks the message up by the "_id" extra the list put on the intent, and expects isNew()
        // to return 1.
        assertEquals(1, new MessageDB(app).findById(open.getIntExtra("_id", 0)).isNew());
    }
}
