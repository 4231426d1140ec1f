/*
 * Ends the current session and sends the user to the login screen in several situations. A bottom
 * popup confirms logout, exitLogin logs out and stops push, and a 401 handler shows a toast and
 * restarts login in a new task. Two brand checks compare the stored "userBrand" with the brand ID.
 * On a mismatch both checks log out and stop push before any dialog appears. Every login launch
 * gets its target class from StringValueUtil.getLoginClass, and the for-result variants share one
 * request code.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.clouduser.CloudUserState;
import com.renlalio.cloudlibrary.customview.YfPopupWindow;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.FunctionLibrary;
import com.renlalio.common.utils.NetworkUtils;

public class LoginBusiness {
    /**
     * Builds a confirm-or-cancel popup from popupwindow_exit_login. Both buttons dismiss it first,
     * and only the confirm text view goes on to exitLogin.
     */
    public static void showExitPopWindow(final BaseActivity context) {
        View popupwindow_telephone = LayoutInflater.from(context).inflate(R.layout.popupwindow_exit_login, null);
        TextView tv_exist = (TextView) popupwindow_telephone.findViewById(R.id.tv_exist);
        TextView tv_cancel = (TextView) popupwindow_telephone.findViewById(R.id.tv_cancel);
        final YfPopupWindow menuWindow = new YfPopupWindow(popupwindow_telephone);
        tv_exist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuWindow.dismiss();
                exitLogin(context);

            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menuWindow.dismiss();
            }
        });
        // The popup is anchored to the view with id about_me, so the calling activity's layout
        // must contain that view.
        menuWindow.show(context.findViewById(R.id.about_me), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }
    /**
     * 退出当前账号
     *
     * @param context
     */
    public static void exitLogin(BaseActivity context) {
        // A client flagged isTemCLient skips logout and push shutdown and goes straight to login.
        if (!YfApplication.isTemCLient) {
            // Without a network connection logout is not called at all; the user only sees a toast
            // and the session is left as it was.
            if (NetworkUtils.isNetworkAvailable(context)) {
                CloudUserState userstate = ((YfApplication) context.getApplication()).getUserState();
                userstate.logout();
                YFPushManager.stopPush(context);
                //这个界面不用finish
                LoginBusiness.startLoginActivityForResult(context, false);
            } else {
                context.showToast(R.string.common_exit_tip);
            }
        } else {
            LoginBusiness.startLoginActivityForResult(context, false);
        }
    }
    //用户401时更新界面
    public static void autokenInvalible(Context context) {
        // Shows the token-invalid message, then opens login through startLoginActivity, which
        // accepts a context that is not an activity.
        Toast.makeText(context, context.getString(R.string.common_token_invalid), Toast.LENGTH_SHORT).show();
        startLoginActivity(context);
    }
    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, StringValueUtil.getLoginClass(context));
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a context that
        // is not an activity, such as the application or a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    public static void startLoginActivityForResult(Activity context) {
        Class loginClass = StringValueUtil.getLoginClass(context);
        Intent intent = new Intent(context, loginClass);
        // If a login activity is already in the task, CLEAR_TOP closes the activities above it
        // rather than stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is derived from the common_login string id by
        // FunctionLibrary.shortForResID, so the caller's onActivityResult must compare against
        // that same value.
        context.startActivityForResult(intent, FunctionLibrary.shortForResID(R.string.common_login));
    }
    public static void startLoginActivityForResult(Activity context, boolean canBack) {
        Class loginClass = StringValueUtil.getLoginClass(context);
        Intent intent = new Intent(context, loginClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("canBack", canBack);
        context.startActivityForResult(intent, FunctionLibrary.shortForResID(R.string.common_login));
    }
    public static boolean checkAccount(final Activity context) {
        boolean ret = true;
        String brand = YFConfig.instance().getString("userBrand", "");
        String brand_id = StringValueUtil.getBrandID(context);
        // Brands are compared ignoring case, so a stored "ABC" matches a brand ID of "abc" and the
        // method returns true with no side effects.
        if (brand_id.compareToIgnoreCase(brand) != 0) {
            // On a mismatch the session is ended before the dialog is shown, so the user is logged
            // out whatever happens to the dialog.
            CloudUserState userstate = ((YfApplication) context.getApplication()).getUserState();
            userstate.logout();
            YFPushManager.stopPush(context);

            AlertDialog.Builder dg = new AlertDialog.Builder(context);
            dg.setTitle(context.getString(R.string.common_tip));
            dg.setMessage(context.getString(R.string.brand_error));
            // Not cancelable, so the confirm button, which opens login, is the only way out; the
            // caller has already received false before the user answers.
            dg.setCancelable(false);
            dg.setPositiveButton(context.getString(R.string.common_comfirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginBusiness.startLoginActivityForResult(context);
                }
            });
            dg.show();
            ret = false;
        }
        return ret;
    }
    public static void checkAccountWithUpdate(final Activity context, final View view) {
        String brand = YFConfig.instance().getString("userBrand", "");
        String brandid = StringValueUtil.getBrandID(context);
        if (brandid.compareToIgnoreCase(brand) != 0) {
            CloudUserState userstate = ((YfApplication) context.getApplication()).getUserState();
            userstate.logout();
            YFPushManager.stopPush(context);

            AlertDialog.Builder dg = new AlertDialog.Builder(context);
            dg.setTitle(context.getString(R.string.common_tip));
            dg.setMessage(context.getString(R.string.not_sp_brand_error));
            // Unlike checkAccount this dialog is cancelable, so the user can dismiss it while
            // already logged out, without relogging or downloading.
            dg.setCancelable(true);
            dg.setPositiveButton(context.getString(R.string.common_relogin), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginBusiness.startLoginActivityForResult(context);
                }
            });
            dg.setNegativeButton(context.getString(R.string.common_download_weiyi), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Picks the beta download URL when BusinessUtil.isOddPatchVersion is true,
                    // otherwise the regular one; either way the same UpdateTask is started.
                    if (BusinessUtil.isOddPatchVersion(context)) {
                        //启动更新任务
                        new UpdateTask(context, view, false).execute(context.getString(R.string.url_app_wy_beta));
                    } else {
                        new UpdateTask(context, view, false).execute(context.getString(R.string.url_app_wy));
                    }
                }
            });
            dg.show();
        }
    }
}
