/*
 * Sends the user back to the configured login-type screen when the session cannot go on, and
 * decides when that is needed. The brand checks compare the brand saved at login with the app's
 * channel. On a mismatch they log the user out, stop push and show a dialog whose buttons lead to
 * restartLoginActivity or to a version check. The welcome popup and openMainIfPermitted both end
 * in restartActivityWithBack, and each restart targets SettingsHelper.getConfiguredClass.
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

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.AnchoredPopupWindow;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.NetworkUtils;

public class ActivityRouter {
	
	/**
	 * Request code passed to startActivityForResult by both restart methods, so the calling
	 * activity's onActivityResult can tell the login result from others.
	 */
	public static final int REQUEST_CODE_REAUTH = 1000;
	
	
	/**
	 * Works with any Context because startLauncherActivity adds FLAG_ACTIVITY_NEW_TASK, which
	 * Android requires when the context is not an Activity.
	 */
	public static void showMessageAndRestart(Context context){
		Toast.makeText(context, context.getString(R.string.relogin_required), Toast.LENGTH_SHORT).show();
		ActivityRouter.startLauncherActivity(context);
	}
	
	
	/**
	 * 品牌检查
	 * @return 品牌如果不一致，返回false,一致返回true
	 */
	public static boolean checkUserBrand(final Activity activity){
		String userBrand = PreferenceStore.get().getStringValue("userBrand", "");
		String currBrand = SettingsHelper.getChannel(activity);
		
		// A stored brand of "HK" passes whatever the current channel is; showBrandMismatchDialog
		// makes no such exception.
		if ("HK".equals(userBrand))
			return true;
		
		// Case-insensitive, so "hk" matches "HK". The method returns false right after showing the
		// dialog, before the user answers.
		if (currBrand.compareToIgnoreCase(userBrand) != 0){
			//删除平台信息
			((YfApplication)activity.getApplication()).getUserManager().logout();
			PushHelper.stopPush(activity);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.dialog_title));
			builder.setMessage(activity.getString(R.string.brand_mismatch_message));
			// Not cancelable, so the button, which leads to login after the logout above, is the
			// only way out.
			builder.setCancelable(false);
			builder.setPositiveButton(activity.getString(R.string.go_login), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					restartLoginActivity(activity);
				}
			});
			
			builder.show();
			
			return false;
		}
		
		return true;
	}
	
	public static void showBrandMismatchDialog(final Activity activity, final View anchorView){
		String userBrand = PreferenceStore.get().getStringValue("userBrand", "");
		String currBrand = SettingsHelper.getChannel(activity);
		
		if (currBrand.compareToIgnoreCase(userBrand) != 0){
			//删除平台信息
			((YfApplication)activity.getApplication()).getUserManager().logout();
			PushHelper.stopPush(activity);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.dialog_title));
			builder.setMessage(activity.getString(R.string.brand_mismatch_update_message));
			// Cancelable, unlike the dialog in checkUserBrand, but the logout and push stop have
			// already happened by now.
			builder.setCancelable(true);
			builder.setPositiveButton(activity.getString(R.string.login_again), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					restartLoginActivity(activity);
				}
			});
			
			builder.setNegativeButton(activity.getString(R.string.download_version), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					
					// Picks the odd or even version URL by the installed patch version, then
					// checks for an update anchored on anchorView.
					if (BusinessUtil.isOddPatchVersion(activity)){
						new VersionCheckTask(activity, anchorView, false).execute(
								activity.getString(R.string.version_url_odd));
					}else{
						new VersionCheckTask(activity, anchorView, false).execute(
								activity.getString(R.string.version_url_even));
					}
				}
			});
			
			builder.show();
			
		}
	}
	
	
	
	/**
	 * Both branches open the configured class without back navigation. When the application is not
	 * ready, the user is first logged out, and only if the network is available; otherwise a toast
	 * is shown and nothing opens.
	 */
	public static void openMainIfPermitted(BaseActivity activity){
		if (!YfApplication.ready){
			if (NetworkUtils.isNetworkAvailable(activity)){
				//删除平台信息
				((YfApplication)activity.getApplication()).getUserManager().logout();
				PushHelper.stopPush(activity);
				
				ActivityRouter.restartActivityWithBack(activity, false);
			}else{
				activity.showToast(R.string.network_unavailable);
			}
			
			
		}else{
			ActivityRouter.restartActivityWithBack(activity, false);
		}
	}
	
	/**
	 * 判断当前用户是否受限
	 */

	public static boolean isRestricted(){
		String spriv = PreferenceStore.get().getString("priv", "");
		// The default 8 has the tested bit set, so a missing or non-numeric "priv" counts as not
		// restricted. Example: "12" gives 12 & 8 = 8, not restricted; "4" gives 4 & 8 = 0,
		// restricted.
		int priv = 8;
		try{
			priv = Integer.parseInt(spriv);
		}catch(NumberFormatException e){
			
		}
		
		if ((priv & 8) != 8){
			return true;
		}else{
			return false;
		}
	}
	
	
	
	public static void showWelcomePopup(final BaseActivity activity){
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		
		View content = layoutInflater.inflate(R.layout.popup_welcome, null);
		
		TextView tvLater = (TextView)content.findViewById(R.id.tv_later);
		TextView tvHaveKnown = (TextView)content.findViewById(R.id.tv_have_known);
		
		final AnchoredPopupWindow popup = new AnchoredPopupWindow(content);
		// "Later" dismisses and continues to openMainIfPermitted; the other button only dismisses
		// and leaves the user where they are.
		tvLater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				popup.dismiss();
				openMainIfPermitted(activity);
			}
		});
		
		tvHaveKnown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popup.dismiss();
			}
		});
		
		// The activity's layout must contain R.id.root_layout; the popup sits at its bottom
		// centre.
		View parent = activity.findViewById(R.id.root_layout);
		
		popup.showAt(parent, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		
	
	}
	
	public static void startLauncherActivity(Context context){
	  Intent loginIntent = new Intent(context, SettingsHelper.getConfiguredClass(context));
	  loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  context.startActivity(loginIntent);
	}
	
	public static void restartLoginActivity(Activity activity){
		Class loginClass = SettingsHelper.getConfiguredClass(activity);
		Intent loginIntent = new Intent(activity, loginClass);
		// CLEAR_TOP finishes the activities above an existing instance of the target instead of
		// stacking a new copy.
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(loginIntent, REQUEST_CODE_REAUTH);
	}
	

	public static void restartActivityWithBack(Activity activity, boolean canBack){
		Class loginClass = SettingsHelper.getConfiguredClass(activity);
		Intent loginIntent = new Intent(activity, loginClass);
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Same as restartLoginActivity, plus a "canBack" extra the target can read.
		loginIntent.putExtra("canBack", canBack);
		activity.startActivityForResult(loginIntent, REQUEST_CODE_REAUTH);
	}
}
