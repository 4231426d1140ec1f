/*
 * Starts a data migration by binding to SyncDataService and drives a progress dialog and prompts
 * from the service's callbacks. migrateData binds only for a client that is not isTemCLient and
 * has a network connection. onServiceConnected then shows the progress dialog at 0, attaches a
 * SyncCallback and wires the dialog's cancel button. Each ending path (cancel, the completion
 * prompt's yes, the error prompt's cancel, or showMessage) dismisses the dialog and unbinds using
 * the same serviceConnection instance. The shared syncBinder is nulled on disconnect or cancel,
 * which turns later progress updates and prompt buttons into no-ops.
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
import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.YfProgressDialog;
import com.renlalio.cloudlibrary.service.SyncDataService;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.NetworkUtils;

public class MigrateDataBusiness {
    private BaseActivity context;
    private YfProgressDialog yfProgressDialog;
    /**
     * Set when the service connects and null before that, after cancel and after an unexpected
     * disconnect; the prompt buttons and onProgress check it for null before use.
     */
    private SyncDataService.SyncBinder syncBinder;

    public MigrateDataBusiness(BaseActivity context) {
        this.context = context;
        yfProgressDialog = new YfProgressDialog(context);
    }

    public void migrateData() {
        if (YfApplication.isTemCLient) {
            context.showToast(R.string.DataCenterActivity_cannot_use_migrate_data);
        } else {
            Intent intent = new Intent(context, SyncDataService.class);
            if (NetworkUtils.isNetworkAvailable(context)) {
                // BIND_AUTO_CREATE creates the service if needed; the dialog and callback setup
                // waits until onServiceConnected runs, not in this method.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                // Records a dataAsync statistics event tagged with the stored user name, or "..."
                // when none is stored.
                String user = YFConfig.instance().getString("userName", "...");
                StatService.onEvent(context, "dataAsync", user, 1);
            } else {
                context.showToast(R.string.DataCenterActivity_no_network);
            }
        }
    }

    /**
     * Kept as a field because unbindService must receive the same connection object that was
     * passed to bindService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on a normal unbind;
            // nulling the binder makes the prompt buttons do nothing afterwards.
            syncBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            syncBinder = (SyncDataService.SyncBinder) service;
            yfProgressDialog.showProgress(context.getString(R.string.DataCenterActivity_start_migrate_data), 0, "");
            syncBinder.attachCallback(new SyncDataService.SyncCallback() {
                @Override
                public void onComplete() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(context.getString(R.string.common_tip));
                    dialog.setMessage(context.getString(R.string.DataCenterActivity_has_photo_not_upload));
                    dialog.setPositiveButton(context.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismissYfProgressDialog();
                            unbindSyncDataService();
                            Intent in = new Intent();
                            // Navigates to HomepageActivity with CLEAR_TOP, so activities stacked
                            // above an existing home screen are closed.
                            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.navigateTo("com.renlalio.cloudlibrary.activity.HomepageActivity", in);
                        }
                    });
                    dialog.setNegativeButton(context.getString(R.string.DataCenterActivity_still_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (syncBinder != null) {
                                // The negative button leaves the progress dialog up and the
                                // service bound, and asks the binder to go on with next().
                                syncBinder.next();
                            }
                        }
                    });
                    dialog.create().show();

                }

                @Override
                public void onProgress(String status, int p, String zipSize) {
                    // Updates are dropped once the binder is gone or reports stopped, so progress
                    // arriving after cancel does not reach the dialog.
                    if (syncBinder != null && !syncBinder.isStopped()) {
                        yfProgressDialog.showProgress(status, p, zipSize);
                    }
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onError() {
                    AlertDialog.Builder dg = new AlertDialog.Builder(context);
                    dg.setTitle(context.getString(R.string.common_tip));
                    dg.setMessage(context.getString(R.string.DataCenterActivity_no_wifi));
                    // Not cancelable: the user must either continue without Wi-Fi through the
                    // binder or cancel, and only cancel dismisses the progress dialog and unbinds.
                    dg.setCancelable(false);
                    dg.setPositiveButton(context.getString(R.string.DataCenterActivity_still_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (syncBinder != null) {
                                syncBinder.continueWithoutWifi();
                            }
                        }
                    });
                    dg.setNegativeButton(context.getString(R.string.common_cancel_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismissYfProgressDialog();
                            unbindSyncDataService();
                        }
                    });
                    dg.show();
                }

                @Override
                public void showMessage(String reason) {
                    // A message from the service ends the migration: the dialog is dismissed, the
                    // reason is shown as a toast and the service is unbound.
                    dismissYfProgressDialog();
                    context.toast(reason);
                    unbindSyncDataService();
                }
            });
            yfProgressDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The binder is cleared before unbinding so that callbacks still arriving are
                    // ignored by the null checks in the prompts and onProgress.
                    syncBinder = null;
                    dismissYfProgressDialog();
                    unbindSyncDataService();
                }
            });
        }
    };

    private void dismissYfProgressDialog() {
        // Checks isShowing so that each of the several ending paths can call this even when the
        // dialog is already gone.
        if (yfProgressDialog != null && yfProgressDialog.isShowing()) {
            yfProgressDialog.dismiss();
        }
    }

    private void unbindSyncDataService() {
        // Several paths reach this method, and unbindService throws IllegalArgumentException for a
        // connection that is no longer bound, so a repeated unbind is caught and only logged.
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
