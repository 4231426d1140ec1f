/*
 * Signs in against CloudServiceStandIn, opens AboutmeActivity from the profile tab's row, and
 * walks the head-photo flow. The test answers the gallery pick and the crop itself, using a PNG it
 * writes to the cache dir. It checks that the service then holds the same bytes for u1001. It also
 * checks that a newly built screen fetches the photo back after the local copy is deleted. Each
 * test starts its own cloud through ProfilePagesTest.signedIn and stops it afterwards.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.fragment.ProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.CloudServiceStandIn;
import standin.ProfileArea;

/** The profile row's screen: a picked and cropped head photo goes to the cloud service and comes back from it. */
@RunWith(RobolectricTestRunner.class)
public class AboutmeActivityTest {
    /**
     * Set before each test and stopped after it; the upload check reads u1001's stored head bytes
     * from it through ProfileArea.head.
     */
    private CloudServiceStandIn cloud;

    @Before
    public void signedIn() throws Exception {
        cloud = ProfilePagesTest.signedIn();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void aCroppedHeadPhotoIsUploadedAndShownAgainAfterReopening() throws Exception {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        ProfilePagesTest.homeTab(home, R.id.tab_fourth, ProfileFragment.class).findViewById(R.id.profile_layout).performClick();
        // The row starts AboutmeActivity for a result; this intent is reused for the reopened
        // screen so both get the same extras.
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        AboutmeActivity me = Robolectric.buildActivity(AboutmeActivity.class, open).setup().get();

        me.findViewById(R.id.iv_head).performClick();
        // Clicking the head shows a popup window; its gallery entry starts the picker for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_gallery).performClick();
        Intent pick = shadowOf(me).getNextStartedActivityForResult().intent;
        File picked = new File(me.getCacheDir(), "picked.png");
        // A blank 150x150 PNG; its width is what the reopened screen's bitmap is later matched
        // against.
        ImageIO.write(new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the crop screen writes the cropped picture where it was told to
        Intent crop = shadowOf(me).getNextStartedActivityForResult().intent;
        File head = new File(LocalPaths.getHeadPhotoPath());
        // No crop screen runs here, so the picture is copied to the head photo path before the
        // crop result is delivered, which is where the screen reads it.
        Files.copy(picked.toPath(), head.toPath());
        shadowOf(me).receiveResult(crop, Activity.RESULT_OK, null);
        // The upload finishes off the main thread, so the test polls until the service has bytes
        // for u1001 before comparing.
        ProfilePagesTest.waitUntil(() -> ProfileArea.head(cloud, "u1001") != null);
        assertArrayEquals(Files.readAllBytes(head.toPath()), ProfileArea.head(cloud, "u1001"));
        ProfilePagesTest.waitUntil(() -> me.getString(R.string.uploadHeadPhotoSuccess).equals(ShadowToast.getTextOfLatestToast()));

        // Deleting the local file means the reopened screen can only get the photo from the
        // service; the final check shows it is written back to disk.
        head.delete();
        AboutmeActivity reopened = Robolectric.buildActivity(AboutmeActivity.class, open).setup().get();
        ImageView shown = reopened.findViewById(R.id.iv_head);
        // the layout's default head shows until the photo comes back from the service
        ProfilePagesTest.waitUntil(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 150);
        assertTrue(head.exists());
    }
}
