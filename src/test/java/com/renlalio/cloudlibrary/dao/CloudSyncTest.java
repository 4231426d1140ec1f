/*
 * Runs CloudSync against a local customer service on port 18080 that is seeded with one user.
 * Every Message it posts to a main-looper Handler is recorded, so each test can read its what code
 * and payload. Sign-in goes through the real login-form submission and the user manager, so the
 * token and the user's rights come from the service's answers. The sync answers arrive off the
 * main thread, so each test polls the main looper until a message has been recorded. The service
 * is started before each test and stopped after it.
 */
package com.renlalio.cloudlibrary.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.SignInTest;
import com.renlalio.common.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.CloudServiceStandIn;

/** What CloudSync tells the home screen for each answer of the customer service. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private CloudServiceStandIn cloud;
    private Context ctx;
    /**
     * Messages are copied with Message.obtain, because the looper recycles each message once its
     * callback returns.
     */
    private final List<Message> told = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        cloud = CloudServiceStandIn.start(18080);
        cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
        // The callback returns the result of List.add, which is true, so the handler treats each
        // message as handled.
        handler = new Handler(Looper.getMainLooper(), m -> told.add(Message.obtain(m)));
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Builds a customer record with the field names the service returns. Phone and address are
     * derived from the cid: cid 9001 gives ctel 1399001. LinkedHashMap keeps the fields in
     * insertion order.
     */
    public static Map<String, String> customer(String cid, String name, String status) {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("cid", cid);
        c.put("cname", name);
        c.put("ctel", "139" + cid);
        c.put("caddr", "幸福路" + cid + "号");
        c.put("cstatus", status);
        return c;
    }

    /**
     * Shared with other tests. It posts the login form to the configured login URL and hands the
     * reply to the user manager, which stores the userToken that later sync calls send.
     */
    public static void signIn(String name, String password) throws Exception {
        YfApplication.getInstance().getUserManager().handleLoginResponse(
                SignInTest.submitLoginForm(RuntimeEnvironment.getApplication()
                        .getString(com.renlalio.cloudlibrary.R.string.login_url), name, password));
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper so the handler runs,
     * and fails if nothing was recorded.
     */
    private void waitForMessage() throws InterruptedException {
        for (int i = 0; i < 200 && told.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no answer reached the handler", !told.isEmpty());
    }

    @Test
    public void tokenReplacedByANewerSignInGetsTheServerMessage() throws Exception {
        signIn("u1001", "secret");
        // Keeps the first token, signs in again so the service issues a newer one, then writes the
        // old token back. The fetch below therefore sends a token the service has replaced.
        String old = PreferenceStore.get().getString("userToken", "");
        signIn("u1001", "secret");
        PreferenceStore.get().putString("userToken", old);
        CloudSync.fetchCustomerList(ctx, handler, false);
        waitForMessage();
        // What 1 carries the server's text in obj, and it must not be empty.
        assertEquals(1, told.get(0).what);
        assertTrue(((String) told.get(0).obj).length() > 0);
    }

    @Test
    public void temporaryCustomersPushedToTheUserAreAddedOnce() throws Exception {
        cloud.putCustomer("u1001", true, customer("9001", "临时甲", ""));
        cloud.putCustomer("u1001", true, customer("9002", "临时乙", ""));
        signIn("u1001", "secret");
        // Both rounds fetch the same two pushed customers. The final count of 2 shows that the
        // second round adds no duplicates.
        for (int round = 0; round < 2; round++) {
            told.clear();
            CloudSync.fetchTempClientFromServer(ctx, handler);
            waitForMessage();
            assertEquals(2, told.get(0).what);
        }
        assertEquals(2, CustomerDao.loadTempCustomers().size());
    }

    @Test
    public void refreshWithoutSignInOrForARestrictedUserOnlyEndsTheRefresh() throws Exception {
        cloud.putCustomer("u1001", false, customer("1001", "王五", "待量尺"));
        // Nobody is signed in, so the refresh ends without fetching, and the handler gets what 3.
        CloudSync.refreshCustomers(null, handler, false);
        waitForMessage();
        assertEquals(3, told.get(0).what);

        // Registers the same user again with 7 where the setup had 8, and with no phone. After
        // this sign-in the refresh also ends with what 3 and stores no formal customer.
        cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "7", "");
        signIn("u1001", "secret");
        told.clear();
        CloudSync.refreshCustomers(null, handler, false);
        waitForMessage();
        assertEquals(3, told.get(0).what);
        assertEquals(0, CustomerDao.loadFormalCustomers().size());
    }
}
