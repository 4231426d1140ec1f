/*
 * Reads build-time configuration from string and string-array resources. Most boolean flags are
 * true only when the resource text is exactly "true", case-sensitive, so "True" or "yes" read as
 * false. Channel checks compare the channel resource case-insensitively. The label and value
 * arrays are paired by index for labelToValue and valueToLabel. getNumericSetting parses an
 * integer and falls back to 3. isBluetoothFeatureEnabled reads PreferenceStore instead of
 * resources.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;

/**
 * 获取res/values/strings.xml中的字符串
 */
public class SettingsHelper {
    /**
     * Like each isXxxEnabled and isOptionX below, this uses "true".equals(...), so only the exact
     * lowercase text counts as on.
     */
    public static boolean isMeasureEnabled(Context context) {
        return "true".equals(context.getString(R.string.L2));
    }

    public static boolean isCommunicationEnabled(Context context) {
        return "true".equals(context.getString(R.string.M2));
    }

    public static boolean isMagazineEnabled(Context context) {
        return "true".equals(context.getString(R.string.q3));
    }

    public static boolean isMyWorksEnabled(Context context) {
        return "true".equals(context.getString(R.string.r3));
    }

    public static boolean isVideoTeachingEnabled(Context context) {
        return "true".equals(context.getString(R.string.A3));
    }

    public static boolean isYunTaiEnabled(Context context) {
        return "true".equals(context.getString(R.string.E3));
    }

    public static boolean isDesignIslandEnabled(Context context) {
        return "true".equals(context.getString(R.string.G3));
    }

    public static boolean isOrderManageEnabled(Context context) {
        return "true".equals(context.getString(R.string.H3));
    }

    public static boolean isPushMessageEnabled(Context context) {
        return "true".equals(context.getString(R.string.I3));
    }

    public static boolean isAddCustomerEnabled(Context context) {
        return "true".equals(context.getString(R.string.e4));
    }

    public static boolean isMeasureTipEnabled(Context context) {
        return "true".equals(context.getString(R.string.R4));
    }

    /**
     * Shows the add-customer entry of the activity's customer list when that feature is on.
     */
    public static void updateAddCustomerEntry(Activity activity) {
        // findViewById returns null when the current layout has no such view; then nothing
        // changes.
        View entry = activity.findViewById(R.id.add_customer_entry);
        if (entry != null) {
            // GONE takes the entry out of the layout rather than leaving an empty gap as INVISIBLE
            // would.
            entry.setVisibility(isAddCustomerEnabled(activity) ? View.VISIBLE : View.GONE);
        }
    }

    public static boolean isSpChannel(Context context) {
        // Case-insensitive, so "SP", "Sp" and "sp" all match; the same holds for the wy and yf
        // checks below.
        return getChannel(context).equalsIgnoreCase("sp");
    }

    public static boolean isWyChannel(Context context) {
        return getChannel(context).equalsIgnoreCase("wy");
    }

    public static boolean isYfChannel(Context context) {
        return getChannel(context).equalsIgnoreCase("yf");
    }

    public static String getValueA(Context context) {
        return context.getString(R.string.f);
    }

    public static String getValueB(Context context) {
        return context.getString(R.string.g);
    }

    public static String getValueC(Context context) {
        return context.getString(R.string.h);
    }

    public static String getChannel(Context context) {
        return context.getResources().getString(R.string.k);
    }

    public static String getValueE(Context context) {
        return context.getString(R.string.f5);
    }

    /**
     * Loads the class named by the resource text, which must be a fully qualified name; on
     * ClassNotFoundException it returns null, so callers must handle null.
     */
    public static Class getConfiguredClass(Context context) {
        String className = context.getString(R.string.yf);
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getValueH(final Context context) {
        return context.getString(R.string.d3);
    }

    // QQ 应用 id
    public static String getQqAppId(final Context context) {
        // QqShareHelper passes this to Tencent.createInstance on each share.
        return context.getString(R.string.k3);
    }

    /**
     * 提供设置项目的值
     *
     * @param context
     * @return
     */
    public static String[] getOptionValues(Context context) {
        // Must keep the same order as the label array from getOptionLabels, because lookups pair
        // the two by index.
        return context.getResources().getStringArray(R.array.t);
    }

    /**
     * 给房间标签，即厅室、楼层名称，给出对应的厅室类名称
     *
     * @param label
     * @return
     */
    public static String labelToValue(Context context, String label) {
        // Loops to values.length while indexing labels, so the label array must be at least as
        // long as the value array.
        String labels[] = getOptionLabels(context);
        String values[] = getOptionValues(context);
        for (int i = 0; i < values.length; i++) {
            // Returns the value at the first matching label. Example: labels [A, B], values [x,
            // y], label "B" gives "y"; a null or unknown label gives "".
            if (labels[i].equals(label)) {
                return values[i];
            }
        }
        return "";
    }

    /**
     * 提供设置项目的标识
     *
     * @param context
     * @return
     */
    public static String[] getOptionLabels(Context context) {
        return context.getResources().getStringArray(R.array.u);
    }

    /**
     * 给房间值，查出对应的厅室的名称
     *
     * @param value
     * @return
     */
    public static String valueToLabel(Context context, String value) {
        String labels[] = getOptionLabels(context);
        String values[] = getOptionValues(context);
        // Reverse of labelToValue with the same index pairing; for duplicate values the first
        // label wins, and no match gives "".
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return labels[i];
            }
        }
        return "";
    }

    //微信应用id
    public static String getWeChatAppId(final Context context) {
        // TextShareHelper and WeChatShareHelper register this id with the WeChat API before every
        // send.
        return context.getString(R.string.F4);
    }

    public static boolean isOptionO(final Context context){
        return "true".equals(context.getString(R.string.i));
    }

    public static boolean isOptionP(final Context context){
        return "true".equals(context.getString(R.string.z));
    }

    public static boolean isOptionQ(final Context context){
        return "true".equals(context.getString(R.string.V));
    }

    public static boolean isOptionR(final Context context){
        return "true".equals(context.getString(R.string.p1));
    }

    public static boolean isOptionS(final Context context){
        return "true".equals(context.getString(R.string.G1));
    }

    public static boolean isOptionT(final Context context){
        return "true".equals(context.getString(R.string.H1));
    }

    public static boolean isOptionU(final Context context){
        return "true".equals(context.getString(R.string.I1));
    }

    public static boolean isOptionV(final Context context){
        return "true".equals(context.getString(R.string.J1));
    }

    public static boolean isOptionW(final Context context){
        return "true".equals(context.getString(R.string.K1));
    }
    public static boolean isOptionX(final Context context){
        return "true".equals(context.getString(R.string.M1));
    }
    public static boolean isOptionY(final Context context){
        return "true".equals(context.getString(R.string.N1));
    }
    public static boolean isOptionZ(final Context context){
        return "true".equals(context.getString(R.string.J2));
    }

    /**
     * Example: "5" gives 5 and "-2" gives -2, since there is no range check; " 5" or "abc" throw
     * inside parseInt and leave the default 3.
     */
    public static int getNumericSetting(final Context context){
        String s = context.getString(R.string.Ae);
        int result = 3;
        try {
            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // 非数字时使用默认值 3
        }
        return result;
    }

    /** Whether the share screen shows the fixed QR code image instead of the configured page. */
    public static boolean useFixedQrcode(Context context) {
        return "true".equals(context.getString(R.string.use_fixed_qrcode));
    }

    /** Whether the settings screen offers these switches. */
    public static boolean showPicModeSetting(Context context) {
        return "true".equals(context.getString(R.string.show_pic_mode_setting));
    }

    public static boolean showKeyboardSetting(Context context) {
        return "true".equals(context.getString(R.string.show_keyboard_setting));
    }

    public static boolean showUserCamSetting(Context context) {
        return "true".equals(context.getString(R.string.show_user_cam_setting));
    }

    /** Whether this build has the laser meter: the BLUE_TOOTH setting (default_blue_tooth), as the meter's own checks read it. */
    public static boolean isBluetoothFeatureEnabled(Context context) {
        // Reads PreferenceStore rather than resources; when the key is unset the result is false.
        return PreferenceStore.get().getBoolean(ConfigKeys.blueTooth, false);
    }
}
