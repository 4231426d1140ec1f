/*
 * Drives the communication-kit screens with Robolectric. The first test writes a seed list as JSON
 * to the seeds path. It then checks that the grid shows one cell titled by the seed's description,
 * with no download button, and that clicking the cell starts GoutongbaoSeedActivity with the seed
 * as a map under "seeds". The second test builds that map by hand and starts the gallery screen
 * with it. It checks that tapping an image starts ImageBrowserActivity with only the downloaded
 * image's local file URL.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.LocalPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The communication kit (toolbox tab) lists its material seeds; a fully downloaded seed opens its gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class GoutongbaoActivityTest {
    @Test
    public void listsSeedsAndOpensADownloadedOne() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // One seed holds one gallery whose images map has a single URL mapped to true. The true
        // flag is what makes the download button hidden below.
        String seeds = "[{\"version\":\"9\",\"description\":\"厨房\",\"data\":[{\"id\":\"1\",\"title\":\"橱柜\","
                + "\"images\":{\"http://localhost:18080/a.jpg\":true}}]}]";
        // The file must exist before the activity is built, since the grid count is checked right
        // after setup.
        try (FileOutputStream out = new FileOutputStream(LocalPaths.getSeedsPath(RuntimeEnvironment.getApplication()))) {
            out.write(seeds.getBytes(StandardCharsets.UTF_8));
        }

        GoutongbaoActivity kit = Robolectric.buildActivity(GoutongbaoActivity.class).setup().get();
        GridView grid = kit.findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("厨房", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("all downloaded: nothing to fetch", View.GONE, cell.findViewById(R.id.download_button).getVisibility());

        // The click goes to the cell view itself. The intent it starts is only recorded by the
        // shadow, not run, and is read back below.
        cell.performClick();
        Intent gallery = shadowOf(kit).getNextStartedActivity();
        assertEquals(GoutongbaoSeedActivity.class.getName(), gallery.getComponent().getClassName());
        // The extra arrives as a Map, so the seed object's description key is checked rather than
        // the JSON text.
        assertEquals("厨房", ((Map<?, ?>) gallery.getSerializableExtra("seeds")).get("description"));
    }

    @Test
    public void aGalleryOpensItsDownloadedImagesInTheBrowser() {
        ShadowEnvironment.addExternalDir("sdcard");
        java.util.HashMap<String, Object> images = new java.util.HashMap<>();
        // a.jpg is flagged downloaded and b.jpg is not. The browser list asserted below holds only
        // a.jpg, so entries flagged false are left out.
        images.put("http://localhost:18080/a.jpg", true);
        images.put("http://localhost:18080/b.jpg", false);
        java.util.HashMap<String, Object> gallery = new java.util.HashMap<>();
        gallery.put("id", "1");
        gallery.put("title", "橱柜");
        gallery.put("images", images);
        java.util.HashMap<String, Object> seed = new java.util.HashMap<>();
        seed.put("description", "厨房");
        seed.put("data", new java.util.ArrayList<>(java.util.Arrays.asList(gallery)));

        org.robolectric.android.controller.ActivityController<GoutongbaoSeedActivity> screen =
                Robolectric.buildActivity(GoutongbaoSeedActivity.class, new Intent().putExtra("seeds", seed)).setup();
        GoutongbaoSeedActivity galleries = screen.get();
        GridView grid = galleries.findViewById(R.id.grid_view);
        // Clicks the image view inside the first gallery cell, not the cell itself.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.image).performClick();

        Intent browser = shadowOf(galleries).getNextStartedActivity();
        assertEquals(ImageBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(java.util.Arrays.asList("file://" + LocalPaths.getImageDir(galleries) + "/厨房/1/a.jpg"),
                browser.getSerializableExtra("images"));
        // Takes the gallery screen through pause, stop and destroy before the test ends.
        screen.pause().stop().destroy();
    }
}
