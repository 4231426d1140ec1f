/*
 * Both adapter setters go through setPages, which wraps a page-making function in a PagerAdapter
 * with a fixed page count. Each page is built on demand, added to fill the pager and removed when
 * destroyed, and the page view itself is the key object that ViewPager tracks.
 */
package com.renlalio.cloudlibrary.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renlalio.cloudlibrary.businessutil.GalleryManager;

import java.util.List;
import java.util.function.BiFunction;

/** Pager of full-screen images, one page per image address (a local path or a URI). */
public class AlbumViewPager extends ViewPager {
    /**
     * Read when each gallery page is built, so a page made before a change of listener keeps the
     * older one.
     */
    private MatrixImageView.OnSingleTapListener singleTapListener;

    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStringAdapter(final List<String> images) {
        setPages(images.size(), (container, position) -> {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String address = images.get(position);
            ImageLoader.getInstance().displayImage(address.startsWith("/") ? "file://" + address : address, image);
            return image;
        });
    }

    /** The gallery's pictures, each page a MatrixImageView that hands its single taps on. */
    public void setLocalFileAdapter(final List<GalleryManager.GalleryImage> images) {
        setPages(images.size(), (container, position) -> {
            MatrixImageView image = new MatrixImageView(container.getContext());
            image.setOnSingleTapListener(singleTapListener);
            ImageLoader.getInstance().displayImage(images.get(position).getUri(), image);
            return image;
        });
    }

    /** One full-size page per position, made by the given function. */
    private void setPages(final int count, final BiFunction<ViewGroup, Integer, View> page) {
        // The count is fixed when the adapter is made, so later changes to the list's size are not
        // seen.
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Holds because instantiateItem returns the view itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = page.apply(container, position);
                // Each page fills the pager in both directions.
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener listener) {
        singleTapListener = listener;
    }
}
