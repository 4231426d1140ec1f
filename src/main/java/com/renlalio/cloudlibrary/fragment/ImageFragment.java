/*
 * Shows one image inside a frame that also holds a loading indicator. The image path comes from
 * the fragment's arguments. newInstance packs the path into a Bundle, and onCreate reads it back
 * and builds caching display options. onCreateView inflates the frame and keeps it in
 * imageContainer. onActivityCreated then hands the path to the shared ImageLoader and reacts to
 * its callbacks. The order matters because onActivityCreated uses both imageContainer and
 * displayOptions, so it depends on the two earlier callbacks having run.
 */
package com.renlalio.cloudlibrary.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;

/**
 * Fragment for display image.
 */
public class ImageFragment extends BaseFragment {
    /**
     * Bundle key that newInstance writes and onCreate reads.
     */
    private static final String IMAGE_PATH_KEY = "imagePath";

    private FrameLayout imageContainer;
    private String imagePath;

    private DisplayImageOptions displayOptions;

    /**
     * Puts the path in the fragment arguments rather than a constructor field, so the framework
     * can restore it when it recreates the fragment.
     */
    public static ImageFragment newInstance(String imagePath) {
        ImageFragment fragment = new ImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IMAGE_PATH_KEY, imagePath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ImageView image = (ImageView) imageContainer.findViewById(R.id.image_view);
        // The tag is compared with imageUri in the callbacks below, so a callback only touches the
        // view while it still shows this path.
        image.setTag(imagePath);
        // load image
        ImageLoader.getInstance().displayImage(imagePath, image, displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Cancellation only hides the spinner, with no tag check and no placeholder.
                imageContainer.findViewById(R.id.loading_view).setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (view == null)
                    return;
                if (view.getTag() != null && view.getTag().toString().equals(imageUri)) {
                    // A completed load with no bitmap falls back to the placeholder as the image
                    // source.
                    if (bitmap != null) {
                        ((ImageView) view).setImageBitmap(bitmap);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.image_placeholder);
                    }
                    imageContainer.findViewById(R.id.loading_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (view == null)
                    return;
                if (view.getTag() != null && view.getTag().toString().equals(imageUri)) {
                    imageContainer.findViewById(R.id.loading_view).setVisibility(View.GONE);
                    // On failure the placeholder is set as the background, so the source image is
                    // left as it was.
                    view.setBackgroundResource(R.drawable.image_placeholder);
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (view == null)
                    return;
                if (view.getTag() != null && view.getTag().toString().equals(imageUri)) {
                    imageContainer.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
                    // While loading, the placeholder shows as the background and the spinner shows
                    // over it.
                    view.setBackgroundResource(R.drawable.image_placeholder);
                }
            }

        });
    }

    /**
     * Reads the path (empty when there are no arguments) and builds options that cache in memory
     * and on disk. RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha, so a 1000x1000
     * image takes about 2 MB rather than 4 MB.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = (getArguments() != null) ? getArguments().getString(IMAGE_PATH_KEY) : "";

        // initial display options
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Inflates with a null parent, so the layout_ attributes on the layout's root are not turned
     * into layout params. The root is cached in imageContainer for the loading callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return imageContainer = (FrameLayout) inflater.inflate(R.layout.fragment_image, null);
    }
}
