/*
 * Runs a data sync by binding to SyncDataService and mirroring its progress in a progress dialog
 * owned by the controller. startSync binds only when YfApplication.ready is false and the network
 * is available; the connection then shows the dialog and attaches a callback. A service message,
 * cancel after an error, going home after completion and the dialog's cancel button each dismiss
 * the dialog and unbind, while the continue buttons keep both. The shared syncService field is set
 * on connect and cleared on disconnect or user cancel, and callbacks check it before using the
 * service.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.YfProgressDialog;
import com.renlalio.cloudlibrary.service.SyncDataService;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.NetworkUtils;

/**
 * 同步服务控制
 */
public class DataSyncController {
	
	/**
	 * Null before connecting and after a disconnect or user cancel; the callbacks use that null to
	 * ignore late events.
	 */
	private SyncDataService.SyncBinder syncService;
	private YfProgressDialog progressDialog;
	
	private BaseActivity activity;
	
	public DataSyncController(BaseActivity activity){
		this.activity = activity;
		progressDialog = new YfProgressDialog(activity);
	}
	
	private void dismissProgressDialog(){
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	private void unbindSyncService(){
		try{
			// unbindService throws IllegalArgumentException when the connection is not bound, as
			// after an earlier unbind; catching it lets every ending path call this without
			// tracking state.
			activity.unbindService(serviceConnection);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void startSync() {
		// Logged on each call with an empty label; the event below, labelled with the user name,
		// is logged only when binding starts.
		StatService.onEvent(activity, "dataAsync", "", 1);
		if (YfApplication.ready) {
			activity.showToast(R.string.sync_not_allowed);
		} else {
			Intent intent = new Intent(activity, SyncDataService.class);

			boolean hasInternet = NetworkUtils.isNetworkAvailable(activity);
			if (hasInternet) {
				// BIND_AUTO_CREATE starts the service if needed; the sync UI starts only in
				// onServiceConnected.
				activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				String name = PreferenceStore.get().getStringValue("userName", "...");
				StatService.onEvent(activity, "dataAsync", name, 1);
			} else {
				activity.showToast(R.string.sync_no_network);
			}
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			syncService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			syncService = (SyncDataService.SyncBinder) service;
			// Shown at 0 before the callback is attached, so the dialog is visible before the
			// first update arrives.
			progressDialog.showProgress(activity.getString(R.string.sync_progress_title), 0, "");
			syncService.attachCallback(new SyncDataService.SyncCallback() {

				@Override
				public void showMessage(String message) {
					dismissProgressDialog();
					activity.showToast(message);
					unbindSyncService();
				}

				@Override
				public void onProgress(String title, int progress, String message) {
					// Drops updates after a user cancel (syncService cleared) or once the service
					// reports itself stopped, so a dismissed dialog is not reopened.
					if (syncService == null || syncService.isStopped())
						return;

					progressDialog.showProgress(title, progress, message);
				}

				@Override
				public void onError() {

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.dialog_title));
					builder.setMessage(activity.getString(R.string.sync_error_message));
					builder.setCancelable(false);

					builder.setPositiveButton(activity.getString(R.string.sync_continue), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resumes through continueWithoutWifi and keeps both the progress dialog and the
							// binding.
							if (syncService != null)
								syncService.continueWithoutWifi();
						}
					});
					builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							dismissProgressDialog();
							unbindSyncService();
						}
					});
					builder.show();
				}

				@Override
				public void onComplete() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.dialog_title));
					builder.setMessage(activity.getString(R.string.sync_complete_message));

					builder.setPositiveButton(activity.getString(R.string.back_to_homepage), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							dismissProgressDialog();
							unbindSyncService();

							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							activity.startActivityByClassName("com.renlalio.cloudlibrary.activity.HomepageActivity", intent);
						}

					});
					builder.setNegativeButton(activity.getString(R.string.sync_continue), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// After a disconnect or cancel syncService is null, so the button only
							// closes the dialog.
							if (syncService != null)
								syncService.next();

						}
					});

					AlertDialog alert = builder.create();

					alert.show();
				}

				@Override
				public void onCancelled() {
					
				}
			});

			progressDialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Cleared before unbinding so that any onProgress still delivered is dropped
					// by the check there.
					syncService = null;
					dismissProgressDialog();
					unbindSyncService();
				}
				
			});
		}

	};
	
}
