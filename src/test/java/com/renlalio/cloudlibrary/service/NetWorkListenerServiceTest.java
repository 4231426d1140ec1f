/*
 * Runs the upload and sync services against a local cloud service on port 18080, with a signed-in
 * user and Wi-Fi reported as the active network. One test uploads a customer from its card,
 * deletes the customer locally, and restores it through the data centre's sync. The other test
 * starts uploads with a connectivity broadcast and checks that a crash log is sent and renamed.
 * Both tests poll with waitFor, which sleeps on the test thread and idles the main looper, so
 * background work and its main-thread callbacks can both advance.
 */
package com.renlalio.cloudlibrary.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.activity.CustomerInfoActivity;
import com.renlalio.cloudlibrary.activity.DataCenterActivity;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.CloudServiceStandIn;

/** Background uploads to the cloud service, and the data centre's sync that brings them back. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkListenerServiceTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private CloudServiceStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // The port is fixed because serverListsCustomer builds its URL with 18080.
        cloud = CloudServiceStandIn.start(18080);
        cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
        // Registers u1001 with its password and details, then signs in as that user.
        CloudSyncTest.signIn("u1001", "secret");
        wifiOn();
    }

    /**
     * Public and static so other tests can reuse it; it makes a connected Wi-Fi NetworkInfo the
     * active network.
     */
    public static void wifiOn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The factory call takes no type name, so "WIFI" is set on the object's field directly.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Checks the condition up to 400 times, 25 ms apart (about 10 s), idling the main looper after
     * each sleep. It then asserts the condition, so a timeout fails the test. A condition already
     * true returns at once.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** A customer with a room holding a plan, its picture and a marked photo, none uploaded yet. */
    private static Customer customerWithPlan(String cid, long lastAccess) throws Exception {
        Customer c = new Customer(cid);
        c.setCname("王五");
        c.setCstatus("待量尺");
        c.setLastAccessTime(lastAccess);
        // Saves the customer and reloads the formal-customer cache, so screens that look it up by
        // id can find it.
        CustomerDao.saveAllCustomers(Arrays.asList(c));
        CustomerCache.reloadFormalCustomers();
        RoomListStore store = new RoomListStore(cid, false);
        RoomBean room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "主卧";
        room.room_type = "1";
        store.addRoom(room);
        // Writes four files but registers only three; the .xml is skipped. That is why the tests
        // expect 3 resources.
        for (String path : new String[]{"/R1/R1.xtd", "/R1/R1.xtd.jpg", "/R1/p1.jpg", "/R1/p1.xml"}) {
            File f = new File(LocalPaths.toAbsolutePath(path, cid, false));
            f.getParentFile().mkdirs();
            // Each file holds a small XML naming its own path, so the files differ and the byte
            // comparison after sync can tell them apart.
            Files.write(f.toPath(), ("<?xml version=\"1.0\"?><data name=\"" + path + "\"/>").getBytes(StandardCharsets.UTF_8));
            if (!path.endsWith(".xml")) store.addFile(room, path, false);
        }
        return c;
    }

    /**
     * Drains the queue of started services and returns the first intent for cls, or null. Intents
     * for other classes are consumed and lost.
     */
    private Intent startedService(Class<?> cls) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /**
     * Fetches the user's customer list, passing the "userToken" preference as p, and looks for the
     * cid element of the given customer.
     */
    private static boolean serverListsCustomer(String cid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/customer?fn=cuslist&n=u1001&p="
                + PreferenceStore.get().getString("userToken", "")).openConnection();
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<cid>" + cid + "</cid>");
    }

    @Test
    public void cardUploadIsSyncedBackByTheDataCentreAfterTheCustomersFilesAreRemoved() throws Exception {
        customerWithPlan("C1", 0);
        // Kept before the upload so the restored plan can be compared byte for byte.
        byte[] plan = Files.readAllBytes(new File(LocalPaths.toAbsolutePath("/R1/R1.xtd", "C1", false)).toPath());
        CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
                new Intent().putExtra("customerId", "C1")).setup().get();
        // The click must start NetWorkListenerService. Robolectric does not run started services,
        // so the test builds one from the captured intent and delivers the start command itself.
        card.findViewById(R.id.btn_formal).performClick();
        Robolectric.buildService(NetWorkListenerService.class, startedService(NetWorkListenerService.class))
                .create().startCommand(0, 1);
        waitFor(() -> !NetWorkListenerService.isUploading && serverListsCustomer("C1"));
        assertEquals(card.getString(R.string.upload_done), ShadowToast.getTextOfLatestToast());
        // Index 1 of countResources must reach 3, the number of files registered in
        // customerWithPlan.
        assertEquals(3, new RoomListStore("C1", false).countResources()[1]);

        // the device loses the customer and its files
        FileUtils.deleteRecursively(LocalPaths.getRoomFilePath("C1", false));
        // Saving null together with deleting the room folder leaves the device without the
        // customer.
        CustomerDao.saveAllCustomers(null);

        SyncDataService sync = Robolectric.buildService(SyncDataService.class).create().get();
        // Makes a bind to SyncDataService return this instance's binder, since Robolectric binds
        // nothing by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncDataService.class), sync.onBind(null));
        DataCenterActivity centre = Robolectric.buildActivity(DataCenterActivity.class).setup().get();
        centre.findViewById(R.id.rl_backup).performClick();
        waitFor(() -> centre.getString(R.string.sync_finished).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("王五", CustomerDao.loadFormalCustomers().get(0).getCname());
        assertArrayEquals(plan, Files.readAllBytes(new File(LocalPaths.toAbsolutePath("/R1/R1.xtd", "C1", false)).toPath()));
        RoomBean room = new RoomListStore("C1", false).findRoom("R1");
        assertEquals("主卧", room.room_name);
        // The plan file is expected back as the room's first resource.
        assertEquals("/R1/R1.xtd", room.resource.get(0).getPath());
        assertEquals(3, room.resource.size());
    }

    @Test
    public void connectivityChangeUploadsOpenedCustomersAndCrashLogs() throws Exception {
        customerWithPlan("C2", 1000);
        // Unlike C1, C2 has last-access time 1000 and already exists on the server before the
        // broadcast.
        cloud.putCustomer("u1001", false, CloudSyncTest.customer("C2", "王五", "待量尺"));
        // An uncaught exception on a separate thread must leave a .txt file in the crash folder,
        // as the assertion below checks.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("测试崩溃");
        });
        crashing.start();
        crashing.join();
        File[] logs = LocalPaths.getCrashDir().listFiles((d, n) -> n.endsWith(".txt"));
        assertTrue(logs.length > 0);

        // Setting up the home page must start NetWorkListenerService, which startedService picks
        // out of the queue.
        Robolectric.buildActivity(HomepageActivity.class).setup();
        Robolectric.buildService(NetWorkListenerService.class, startedService(NetWorkListenerService.class)).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for three counted resources, a finished upload, and the first crash log gone from
        // its place.
        waitFor(() -> new RoomListStore("C2", false).countResources()[1] == 3
                && !NetWorkListenerService.isUploading && !logs[0].exists());
        // The uploaded log survives under its old name with "_ud" appended.
        assertTrue(new File(logs[0].getPath() + "_ud").exists());
    }
}
