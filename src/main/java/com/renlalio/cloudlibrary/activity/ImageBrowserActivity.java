/*
 * Shows a swipeable pager of images from a list of URL strings, with the header title tracking the
 * position as "current/total". loadImageList fills imageUrls, from a JSON string in saved state
 * after recreation or from the "images" intent extra the first time. initData then needs that list
 * and the views found in initView. onSaveInstanceState writes the list back as JSON under the same
 * key.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.AlbumViewPager;
import com.renlalio.cloudlibrary.customview.YfHeader;

import java.util.List;

import com.renlalio.common.utils.json.GsonUtil;

public class ImageBrowserActivity extends BaseActivity {

    private List<String> imageUrls;

    private AlbumViewPager albumPager;
    private YfHeader header;

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);

        // With five URLs the title starts as "1/5"; an empty list leaves the header title
        // untouched.
        if (imageUrls.size() > 0 && header != null) {
            header.setTitle("1/" + imageUrls.size());
        }
        albumPager.setStringAdapter(imageUrls);
        albumPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                if (header!=null) {
                    // The pager index starts at zero, so selecting index 2 of five shows "3/5".
                    header.setTitle((i + 1) + "/" + imageUrls.size());
                }
            }
        });
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_image_browser);

        header = (YfHeader) this.findViewById(R.id.header);
        albumPager = (AlbumViewPager) findViewById(R.id.album_pager);
    }

    /***
     * 返回上一页面
     */
    public void goback(View btn) {
        finish();
    }

    @Override
    protected void loadImageList(Bundle savedInstanceState) {
        super.loadImageList(savedInstanceState);

        if (savedInstanceState != null) {
            imageUrls = GsonUtil.fromJson(savedInstanceState.getString("images"), new TypeToken<List<String>>() {});
        } else {
            // The extra must hold a serializable List of Strings; the cast is unchecked.
            imageUrls = (List<String>)getIntent().getSerializableExtra("images");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("images", GsonUtil.toJson(imageUrls));
    }

}
