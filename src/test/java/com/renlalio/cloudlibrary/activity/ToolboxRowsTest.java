/*
 * Exercises three rows of the toolbox tab for a user whom ProfilePagesTest.signedIn has signed in
 * against the cloud service it starts. Each test clicks a row in the toolbox fragment's view and
 * builds the activity the home screen then starts from that intent. It waits with
 * ProfilePagesTest.waitUntil for the background work: the measurement page built for the device's
 * location, the magazine archive downloaded and unpacked, and the communication kit's images
 * fetched.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.fragment.ToolboxFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.CloudServiceStandIn;

/** The toolbox tab's rows: measurement reference, the magazine and the communication kit. */
@RunWith(RobolectricTestRunner.class)
public class ToolboxRowsTest {
    private CloudServiceStandIn cloud;
    private HomepageActivity home;
    private View toolbox;

    @Before
    public void toolboxOfASignedInUser() throws Exception {
        // signedIn returns the running cloud service, which stopCloud must stop; homeTab switches
        // the home screen to its third tab and returns the ToolboxFragment's view.
        cloud = ProfilePagesTest.signedIn();
        home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        toolbox = ProfilePagesTest.homeTab(home, R.id.tab_third, ToolboxFragment.class);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void measurementReferenceIsThePageForWhereTheDeviceIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and a GPS fix is set so the screen has a location
        // to send; 31.5 and 121.25 must come back on the page as 31.5,121.25, latitude first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(121.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        toolbox.findViewById(R.id.measure_layout).performClick();
        MeasurereferenceActivity page = Robolectric.buildActivity(MeasurereferenceActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ProfilePagesTest.waitUntil(() -> shadowOf(page.webView).getLastLoadedUrl() != null);
        // Fetching the URL over HTTP checks the page the cloud service built from the request,
        // since Robolectric's WebView shows no content.
        String shown = ProfilePagesTest.fetch(shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(shown, shown.contains("量尺参考") && shown.contains("张三") && shown.contains("31.5,121.25"));
    }

    @Test
    public void theMagazineIsDownloadedUnzippedAndOpened() throws Exception {
        toolbox.findViewById(R.id.download_button).performClick();
        File page = new File(LocalPaths.getMagazineDir(home), "mm_meetingroom.html");
        // The download button stops being clickable once the issue is on disk, which the test
        // takes as the end of downloading and unzipping; mm_meetingroom.html then holds the
        // issue's page.
        ProfilePagesTest.waitUntil(() -> !toolbox.findViewById(R.id.download_button).isClickable());
        assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("app快讯"));

        toolbox.findViewById(R.id.magazine_layout).performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        MagazineActivity magazine = Robolectric.buildActivity(MagazineActivity.class, open).setup().get();
        assertEquals("file:///" + page.getPath(), shadowOf(magazine.webView).getLastLoadedUrl());
    }

    @Test
    public void theCommunicationKitShippedWithTheAppDownloadsItsImages() throws Exception {
        toolbox.findViewById(R.id.communication_layout).performClick();
        GoutongbaoActivity kit = Robolectric.buildActivity(GoutongbaoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        GridView grid = kit.findViewById(R.id.grid_view);
        // The adapter builds the first cell directly, which is enough to reach its title and
        // download button without laying out the grid.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("沟通宝", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        cell.findViewById(R.id.download_button).performClick();
        // The button is hidden once the kit's images are saved; 沟通宝/1/2.png under the image
        // directory must then hold data.
        ProfilePagesTest.waitUntil(() -> cell.findViewById(R.id.download_button).getVisibility() == View.GONE);
        assertTrue(new File(LocalPaths.getImageDir(kit), "沟通宝/1/2.png").length() > 0);

        cell.performClick();
        assertEquals(GoutongbaoSeedActivity.class.getName(), shadowOf(kit).getNextStartedActivity().getComponent().getClassName());
    }
}
