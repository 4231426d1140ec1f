/*
 * A tooltip dialog that pages through drawable images in a Gallery, with a dot indicator following
 * the page, a close button and a check box saved under a preference key. loadImageIds and setKey
 * must run before onCreate, which reads both. With no images loaded, it shows one default image.
 * The check box appears only on the last page and writes its state to PreferenceStore on every
 * change.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;

import java.lang.reflect.Field;
import java.util.Vector;

public class TooltipDialog extends Dialog {
    private Button closeButton = null;

    private CheckBox dontShowCheckBox = null;

    private DotPager pager = null;

    private int[] imageResIds = null;

    private String tooltipKey = null;


    public TooltipDialog(Context context) {
        this(context, 0);
    }

    public TooltipDialog(Context context, int theme) {
        // Always applies the tooltipDialog style, whatever theme is passed, and sets the layout
        // here so the views exist when onCreate looks them up.
        super(context, R.style.tooltipDialog);
        setContentView(R.layout.tooltipDialog);
    }

    private void setImageResIds(int[] resIds) {
        this.imageResIds = resIds;
    }

    // base name starts with 1
    public void loadImageIds(String basename) {
        // Looks up R.drawable fields named basename1 to basename8 by reflection and stops at the
        // first one missing: with tip1, tip2 and tip4 present, only tip1 and tip2 are used.
        // Finding none leaves any earlier ids unchanged.
        Vector<Integer> imageIds = new Vector<Integer>();

        for (int i = 1; i < 9; i++) {
            try {
                Field field = R.drawable.class.getField(basename + i);
                imageIds.add(field.getInt(null));
            } catch (Exception e) {
                break;
            }
        }

        int count = imageIds.size();
        if (count == 0) return;

        int[] ids = new int[count];

        for (int i = 0; i < count; i++)
            ids[i] = imageIds.get(i);

        this.setImageResIds(ids);
    }

    public void setKey(String key) {
        this.tooltipKey = key;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.dontShowCheckBox = (CheckBox) this.findViewById(R.id.dontShowCheck);
        // An unset key reads as true, so the box starts checked.
        boolean bv = PreferenceStore.get().getBoolean(this.tooltipKey, true);
        dontShowCheckBox.setChecked(bv);

        dontShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceStore.get().putBoolean(tooltipKey, isChecked);
            }

        });

        this.pager = (DotPager) this.findViewById(R.id.dotPager);
        // The page count matches ImageAdapter.getCount: one page when no ids were loaded.
        int c = 1;
        if (this.imageResIds != null)
            c = this.imageResIds.length;
        pager.setPages(c);

        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        // Selection callbacks wait until a fling settles, so the dots and the check box update
        // once per landing.
        gallery.setCallbackDuringFling(false);
        gallery.setAdapter(new ImageAdapter(this.getContext()));
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, int pos,
                                       long arg3) {
                // the check box shows only on the last page
                if (imageResIds != null && (pos % imageResIds.length) == (imageResIds.length - 1)) {
                    // With three images, position 2 gives 2 % 3 == 2 and shows the box; positions
                    // 0 and 1 hide it.
                    dontShowCheckBox.setVisibility(View.VISIBLE);
                } else {
                    dontShowCheckBox.setVisibility(View.GONE);
                }

                // The raw gallery position goes to the pager unchanged.
                pager.setSelection(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        this.closeButton = (Button) this.findViewById(R.id.closeButton);
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TooltipDialog.this.dismiss();
            }

        });
    }

    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // One item when no ids are set, so the default image still shows.
            if (imageResIds == null) return 1;

            return imageResIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView image = null;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.tooltipItem, null);
                // FILL_PARENT makes each page span the whole gallery.
                view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
                ViewHolder vh = new ViewHolder();
                vh.image = (ImageView) view.findViewById(R.id.tooltipImage);
                view.setTag(vh);

                try {
                    // A failure while setting the image is logged rather than thrown.
                    if (imageResIds == null)
                        vh.image.setImageResource(R.drawable.defaultTooltip);
                    else
                        vh.image.setImageResource(imageResIds[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return view;
        }
    }
}
