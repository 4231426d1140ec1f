/*
 * Starts ImageBrowserActivity with three image paths and checks that the header title reads
 * position over count. The title is 1/3 on open and 3/3 after the pager moves to the last page.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renlalio.cloudlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The image browser (from the measuring tips and the communication kit) pages through its images with an "n/N" title. */
@RunWith(RobolectricTestRunner.class)
public class ImageBrowserActivityTest {
    @Test
    public void titleFollowsThePage() {
        // ImageLoader is a process-wide singleton. It is initialised here only if no earlier test
        // already did so, and before the activity is built.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RuntimeEnvironment.getApplication()).build());
        }
        // These files are never created. The title checks depend only on the count and the page
        // position.
        ArrayList<String> images = new ArrayList<>(Arrays.asList("/sdcard/a.jpg", "/sdcard/b.jpg", "/sdcard/c.jpg"));
        ImageBrowserActivity screen = Robolectric.buildActivity(ImageBrowserActivity.class,
                new Intent().putExtra("images", images)).setup().get();
        TextView title = screen.findViewById(R.id.yf_header_tv_title);
        assertEquals("1/3", title.getText().toString());

        ((ViewPager) screen.findViewById(R.id.album_pager)).setCurrentItem(2);
        // Index 2 is the third page, shown as 3/3. The title has already changed with no looper
        // idle.
        assertEquals("3/3", title.getText().toString());
    }
}
