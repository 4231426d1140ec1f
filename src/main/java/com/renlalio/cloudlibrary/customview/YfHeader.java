/*
 * Builds a title bar by inflating R.layout.yf_header into itself and reading its styled attributes
 * into fields. bindViews then finds the left, title, subtitle, right and divider views and applies
 * those fields through the update methods. Public setters change a field, and usually a show flag,
 * and rerun the matching update method. onMeasure uses the full screen width and a 44.5dp height
 * when the parent doesn't fix them, adds the padding, and caps the result at the screen size. By
 * default the left button calls onBackPressed on the context.
 */
package com.renlalio.cloudlibrary.customview;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

public class YfHeader extends FrameLayout {

    /**
     * Used for display metrics and, in the default left listener, cast to Activity.
     */
    private Context context;

    private FrameLayout headerLayout;

    private FilterTextView leftButton;

    private TextView titleView;

    private TextView subtitleView;

    private FilterTextView rightButton;

    private TextView dividerView;

    private Drawable leftIcon;

    private String leftText;

    private Drawable rightIcon;

    private String rightText;

    private String titleText;

    private String subtitleText;

    private int backgroundColor;

    private boolean showLeft;

    private boolean showRight;

    /**
     * The one show flag not read from attributes. It starts true and changes only through the
     * setTitle overloads.
     */
    private boolean showTitle = true;

    private boolean showSubtitle;

    private boolean showDivider;

    private int dividerColor;

    private int textColor;

    /**
     * Stored in scaled-pixel units, because TextView.setTextSize(float) reads its argument as sp.
     */
    private float textSize;

    private float leftIconPadding;

    private float rightIconPadding;

    private float defaultPadding;

    /**
     * The four padding fields both pad the inner header layout and are added to the measured size.
     */
    private float paddingLeft;

    private float paddingTop;

    private float paddingRight;

    private float paddingBottom;

    public YfHeader(Context context) {
        this(context, null);
    }

    public YfHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YfHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.yf_header, this);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.YfHeader);
        leftIcon = ta.getDrawable(R.styleable.YfHeader_yfHeaderLeftIcon);
        rightIcon = ta.getDrawable(R.styleable.YfHeader_yfHeaderRightIcon);
        backgroundColor = ta.getColor(R.styleable.YfHeader_yfHeaderBackgroundColor, Color.WHITE);
        leftText = ta.getString(R.styleable.YfHeader_yfHeaderLeftText);
        titleText = ta.getString(R.styleable.YfHeader_yfHeaderTitleText);
        subtitleText = ta.getString(R.styleable.YfHeader_yfHeaderSubtitleText);
        rightText = ta.getString(R.styleable.YfHeader_yfHeaderRightText);
        showLeft = ta.getBoolean(R.styleable.YfHeader_yfHeaderShowLeft, true);
        showSubtitle = ta.getBoolean(R.styleable.YfHeader_yfHeaderShowSubtitle, false);
        showRight = ta.getBoolean(R.styleable.YfHeader_yfHeaderShowRight, false);
        showDivider = ta.getBoolean(R.styleable.YfHeader_yfHeaderShowDivider, true);
        textColor =
                ta.getColor(R.styleable.YfHeader_yfHeaderTextColor, getResources().getColor(R.color.yf_text_color));
        dividerColor =
                ta.getColor(R.styleable.YfHeader_yfHeaderDividerColor, getResources().getColor(R.color.yf_line_color));
        // getDimensionPixelSize returns pixels, and dividing by scaledDensity turns them back into
        // sp. For example, the 45 px default at scaledDensity 3 gives 15 sp.
        textSize = ta.getDimensionPixelSize(R.styleable.YfHeader_yfHeaderTextSize, 45)
                / getContext().getResources().getDisplayMetrics().scaledDensity;
        leftIconPadding = ta.getDimension(R.styleable.YfHeader_yfHeaderLeftIconPadding, 0);
        rightIconPadding = ta.getDimension(R.styleable.YfHeader_yfHeaderRightIconPadding, 0);

        defaultPadding = ta.getDimension(R.styleable.YfHeader_yfHeaderPadding, 0);
        // Each side falls back to yfHeaderPadding, so one attribute pads every side and a
        // side-specific attribute overrides it.
        paddingLeft = ta.getDimension(R.styleable.YfHeader_yfHeaderPaddingLeft, defaultPadding);
        paddingTop = ta.getDimension(R.styleable.YfHeader_yfHeaderPaddingTop, defaultPadding);
        paddingRight = ta.getDimension(R.styleable.YfHeader_yfHeaderPaddingRight, defaultPadding);
        paddingBottom = ta.getDimension(R.styleable.YfHeader_yfHeaderPaddingBottom, defaultPadding);

        // All values are copied into fields before recycling, so the TypedArray is no longer
        // needed.
        ta.recycle();
        // bindViews must come after the attribute reads because it applies those fields.
        // setupListeners must come after bindViews because it uses leftButton.
        bindViews();
        setupListeners();
    }

    /**
     * Rounds to the nearest pixel. For example, 44.5dp at density 3 is 133.5 + 0.5, which gives
     * 134.
     */
    private int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes set by super are replaced by the setMeasuredDimension call below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // 若无父容器设定大小，则默认填充满屏
        if (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST) {
            width = context.getResources().getDisplayMetrics().widthPixels;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST) {
            height = dpToPx(44.5f);
        }
        // Padding is added on top of the chosen size and then capped. For example, a 1080 px
        // screen width plus 16 px on each side gives 1112, which is clamped back to 1080.
        width += paddingLeft + paddingRight;
        if (width > context.getResources().getDisplayMetrics().widthPixels) {
            width = context.getResources().getDisplayMetrics().widthPixels;
        }
        height += paddingTop + paddingBottom;
        if (height > context.getResources().getDisplayMetrics().heightPixels) {
            height = context.getResources().getDisplayMetrics().heightPixels;
        }
        setMeasuredDimension(width, height);
        // 迭代每个子视图
        for (int i = 0, count = getChildCount(); i < count; ++i) {
            final View child = getChildAt(i);
            // Every child is measured to exactly the header's final size, padding included.
            measureChild(child,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * A null icon neither hides the button nor removes a drawable already set, because updateLeft
     * only applies non-null icons.
     */
    public void setLeftIcon(Drawable res) {
        leftIcon = res;
        if (leftIcon != null) {
            showLeft = true;
        }
        updateLeft();
    }

    /**
     * 设置左侧文字
     *
     * @param leftText String
     */
    public void setLeftText(String leftText) {
        // Always shows the left button, even for empty text, and in that case keeps any earlier
        // text.
        showLeft = true;
        this.leftText = leftText;
        updateLeft();
    }

    public void setRightIcon(Drawable rightIcon) {
        this.rightIcon = rightIcon;
        if (this.rightIcon != null) {
            showRight = true;
        }
        updateRight();
    }

    public void setRightListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    /**
     * 设置右侧文字
     *
     * @param rightText String
     */
    public void setRightText(String rightText) {
        showRight = true;
        this.rightText = rightText;
        updateRight();
    }

    /**
     * 设置副标题
     *
     * @param subTitle String
     */
    public void setSubtitle(String subTitle) {
        // Sets the flag, but updateSubtitle still hides the view when the text is empty.
        showSubtitle = true;
        this.subtitleText = subTitle;
        updateSubtitle();
    }

    /**
     * 设置标题
     *
     * @param title String
     */
    public void setTitle(String title) {
        showTitle = true;
        this.titleText = title;
        updateTitle();
    }

    /**
     * 设置标题事件
     */
    public void setTitleListener(View.OnClickListener listener) {
        titleView.setOnClickListener(listener);
    }

    /**
     * 设置左侧点击事件，默认onBackPressed()
     */
    public void setleftListener(View.OnClickListener onClickListener) {
        // Replaces the default onBackPressed action set in setupListeners.
        leftButton.setOnClickListener(onClickListener);
    }

    /**
     * The icon is given its intrinsic bounds because setCompoundDrawables draws only drawables
     * that have bounds. Text, size, colour and padding are applied only for nonempty text.
     */
    private void updateLeft() {
        if (showLeft) {
            leftButton.setVisibility(View.VISIBLE);
            if (leftIcon != null) {
                leftIcon.setBounds(0, 0, leftIcon.getIntrinsicWidth(), leftIcon.getIntrinsicHeight());
                leftButton.setCompoundDrawables(leftIcon, null, null, null);
            }

            if (!TextUtils.isEmpty(leftText)) {
                leftButton.setText(leftText);
                leftButton.setTextSize(textSize);
                leftButton.setTextColor(textColor);
                leftButton.setCompoundDrawablePadding((int) leftIconPadding);
            }
        } else {
            leftButton.setVisibility(View.GONE);
        }
    }

    private void updateRight() {
        if (showRight) {
            rightButton.setVisibility(View.VISIBLE);

            if (rightIcon != null) {
                rightIcon.setBounds(0, 0, rightIcon.getIntrinsicWidth(), rightIcon.getIntrinsicHeight());
                rightButton.setCompoundDrawables(null, null, rightIcon, null);
            }

            if (!TextUtils.isEmpty(rightText)) {
                rightButton.setText(rightText);
                rightButton.setTextSize(textSize);
                rightButton.setTextColor(textColor);
                rightButton.setCompoundDrawablePadding((int) rightIconPadding);
            }
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * The subtitle shows only when the flag is set and the text is nonempty. The text size is left
     * as the layout defines it.
     */
    private void updateSubtitle() {
        if (showSubtitle) {
            if (!TextUtils.isEmpty(subtitleText)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitleText);
                subtitleView.setTextColor(textColor);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * The title shows whenever the flag is set, even with null text.
     */
    private void updateTitle() {
        if (showTitle) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);
            titleView.setTextSize(textSize);
            titleView.setTextColor(textColor);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from bindViews, so the divider's colour and visibility are fixed at
     * construction.
     */
    private void updateDivider() {
        if (showDivider) {
            dividerView.setBackgroundColor(dividerColor);
        } else {
            dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * The background colour goes on this view, while the padding goes on the inner header layout.
     */
    private void bindViews() {
        headerLayout = (FrameLayout) findViewById(R.id.yf_header);
        leftButton = (FilterTextView) headerLayout.findViewById(R.id.yf_header_tv_left);
        titleView = (TextView) headerLayout.findViewById(R.id.yf_header_tv_title);
        subtitleView = (TextView) headerLayout.findViewById(R.id.yf_header_tv_subtitle);
        rightButton = (FilterTextView) headerLayout.findViewById(R.id.yf_header_tv_right);
        dividerView = (TextView) findViewById(R.id.yf_header_tv_line);

        setBackgroundColor(backgroundColor);
        headerLayout.setPadding((int) paddingLeft, (int) paddingTop, (int) paddingRight, (int) paddingBottom);
        updateLeft();
        updateTitle();
        updateSubtitle();
        updateRight();
        updateDivider();
    }

    /**
     * The cast requires the context to be an Activity once the left button is clicked.
     */
    private void setupListeners() {
        setleftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).onBackPressed();
            }
        });
    }

    /**
     * The boolean overloads only toggle visibility and leave the stored text and icons unchanged.
     */
    public void setLeftText(boolean showLeft) {
        this.showLeft = showLeft;
        updateLeft();
    }

    public void setRightText(boolean showRight) {
        this.showRight = showRight;
        updateRight();
    }

    public void setSubtitle(boolean showSubtitle) {
        this.showSubtitle = showSubtitle;
        updateSubtitle();
    }

    public void setTitle(boolean showTitle) {
        this.showTitle = showTitle;
        updateTitle();
    }
}
