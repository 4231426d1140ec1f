/*
 * Static helpers that either read one value from the given Context (version name, memory, cache
 * folder, screen metrics) or start one intent (SMS, APK install). Nothing is cached, so each call
 * reads fresh values. installApk builds its Uri through getFileUri, and setDialogWidth converts
 * through dp2px.
 */
package com.renlalio.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Random;

/** Device, screen and intent helpers for the screens. */
public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package data; a package that is not found gives an empty
            // string, never null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getPackageNm(Context context) {
        return context.getPackageName();
    }

    /** Opens the SMS app with the number and text filled in. */
    public static void sendSms(Activity activity, String phone, String content) {
        // The smsto: scheme sends ACTION_SENDTO to messaging apps; the phone text is appended as
        // given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", content);
        activity.startActivity(intent);
    }

    public static void installApk(Activity activity, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUri(activity, apkPath), "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task, and the read grant lets it open the
        // content Uri, which it could not read otherwise.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /** A content Uri for a file, through the app's FileProvider (authority: package + ".fileprovider"). */
    public static Uri getFileUri(Context context, String path) {
        // FileProvider throws IllegalArgumentException when the path lies outside the provider's
        // configured roots.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    /** Total RAM in MB. */
    public static long getTotalMemoryMb(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Integer division rounds down: 3,900,000,000 bytes gives 3719 MB.
        return info.totalMem / (1024 * 1024);
    }

    /** The external cache folder when storage is mounted, else the internal one. */
    public static String getDiskCacheDir(Context context) {
        File dir = null;
        // getExternalCacheDir can still return null while storage is mounted, which is why the
        // fallback checks dir again.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static DisplayMetrics getScreenMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getQuarterScreenWidth(Context context) {
        // Integer division: a width of 1080 or 1081 pixels both give 270.
        return getScreenMetrics(context).widthPixels / 4;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 is 27.5 + 0.5, which gives 28 px.
        return (int) (dp * getScreenMetrics(context).density + 0.5f);
    }

    /** Sets a shown dialog's width in dp. */
    public static void setDialogWidth(Dialog dialog, int widthDp) {
        // The dialog's window must already exist; only the width changes and the other attributes
        // are kept.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dp2px(dialog.getContext(), widthDp);
        dialog.getWindow().setAttributes(params);
    }

    /** Letters and digits, length characters. */
    public static String generateRandomString(int length) {
        // 62 possible characters; a length of 0 gives an empty string.
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
