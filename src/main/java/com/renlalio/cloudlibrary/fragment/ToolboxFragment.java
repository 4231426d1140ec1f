/*
 * Builds the toolbox tab. It has rows for measurement, communication, magazine, my works, video
 * teaching and YunTai, each shown or hidden by settings, plus an in-place download of a zipped
 * magazine. Measurement goes through PermissionHelper, which calls back into the public handlers
 * here. Once permission is held, startMeasurement either opens a screen or asks the user to switch
 * location on. The download runs in a DownloadTask kept in downloader. Its state map is saved
 * through CloudSettings on pause, error and completion, and a finished download is unzipped in the
 * background before the button shows the downloaded look.
 */
package com.renlalio.cloudlibrary.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.customview.RoundProgressBar;
import com.renlalio.cloudlibrary.dao.CloudSettings;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.utils.DownloadTask;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.LocationUtils;
import com.renlalio.common.utils.ZipUtils;

import java.io.IOException;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;

import permissions.dispatcher.PermissionRequest;

@RuntimePermissions
public class ToolboxFragment extends BaseCustomerFragment {
    private RelativeLayout measureLayout;
    private RelativeLayout communicationLayout;
    private RelativeLayout magazineLayout;
    private RelativeLayout myWorksLayout;
    private RelativeLayout videoTeachingLayout;
    private RelativeLayout magazineHintLayout;
    private RelativeLayout reserveLayout;
    private RelativeLayout yunTaiLayout;
    private TextView downloadButton;
    private RoundProgressBar downloadProgressBar;

    /**
     * Kept so onDestroy can dismiss the dialog if it is still showing.
     */
    private Dialog locationDialog;

    /**
     * Non-null only from a download-button click until the listener's onFinished.
     * updateDownloadState and onLeave test it to decide whether a download is running.
     */
    private DownloadTask downloader;

    /**
     * Read once when the fragment is constructed. A stored preference value wins over the string
     * resource, and later changes to the preference are not seen by this instance.
     */
    private final String magazineUrl = com.renlalio.common.PreferenceStore.get().getString("key_url_magazine", com.renlalio.cloudlibrary.YfApplication.getInstance().getString(com.renlalio.cloudlibrary.R.string.url_magazine));

    /**
     * Resets the magazine row to its idle "download" look and arms the click. Each click builds a
     * new DownloadTask from the saved state map, so whatever onPaused or onError last wrote is
     * what the next attempt receives.
     */
    private void setupDownloadButton() {
        // init download button
        downloadButton.setText(R.string.magazine_download);
        downloadButton.setBackgroundResource(R.drawable.bg_download_button);
        downloadButton.setVisibility(View.VISIBLE);
        downloadProgressBar.setVisibility(View.GONE);
        downloadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The local zip path is derived from the magazine URL, and the same path is later
                // handed to unzipMagazine.
                final String filePath = LocalPaths.getMagazineFilePath(magazineUrl, YfApplication.getInstance());
                final Map<String,String> savedMap = CloudSettings.readDefaultMap(YfApplication.getInstance());
                downloader = new DownloadTask(magazineUrl, filePath, savedMap);
                downloader.downloadAsync(new DownloadTask.DownloadListener() {
                    @Override
                    public void onProgress(Map<String, String> state) {
                        // A missing or non-numeric value leaves progress at 0, since parseLong
                        // throws NumberFormatException for null too. For example, "42" sets 42,
                        // while null sets 0.
                        long progress = 0;
                        try {
                            progress = Long.parseLong(state.get("progress"));
                        } catch (NumberFormatException ignore) {
                        }
                        downloadProgressBar.setProgress((int) progress);
                    }

                    @Override
                    public String getErrorMessage() {
                        // Checks the map captured at click time, not the state saved during this
                        // run. The message is "has downloaded" only when that map reports the full
                        // size; otherwise it is null.
                        if (savedMap != null && CloudSettings.isSizeComplete(savedMap)) {
                            return "has downloaded";
                        }
                        return null;
                    }

                    @Override
                    public void onFailed(String msg) {
                        showShortToast(msg);
                    }

                    @Override
                    public void onError(String msg, Map<String, String> state) {
                        // On error the idle button comes back, and the state is saved so a later
                        // click starts from it.
                        showShortToast(msg);
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadProgressBar.setVisibility(View.GONE);
                        CloudSettings.writeDefaultMap(state, YfApplication.getInstance());
                    }

                    @Override
                    public void onResume(long progress) {
                        // Swaps the button for the progress bar and shows the progress the task
                        // reports.
                        downloadButton.setVisibility(View.GONE);
                        downloadProgressBar.setVisibility(View.VISIBLE);
                        downloadProgressBar.setProgress((int) progress);
                    }

                    @Override
                    public void onComplete(Map<String, String> state) {
                        // Forces the bar to 100 and saves the final state before unzipping. The
                        // bar stays visible until the unzip task's onPostExecute hides it.
                        downloadProgressBar.setProgress(100);
                        CloudSettings.writeDefaultMap(state, YfApplication.getInstance());
                        // 下载完成 解压zip包到指定目录
                        unzipMagazine(filePath);
                    }

                    @Override
                    public void onFinished() {
                        super.onFinished();
                        // Clearing the field marks no download as running for updateDownloadState
                        // and onLeave.
                        downloader = null;
                    }

                    @Override
                    public void onPaused(Map<String, String> state) {
                        CloudSettings.writeDefaultMap(state, YfApplication.getInstance());
                    }
                });
            }
        });
    }

    private void onMeasureClick(View v) {
        // Results come back through startMeasurement, showLocationRationale,
        // onLocationPermissionDenied or onLocationNeverAskAgain.
        PermissionHelper.requestLocationPermission(this);
    }

    private void onCommunicationClick(View v) {
        // Records a statistics event under "4_lgtb" with count 1 before opening the screen.
        StatService.onEvent(getActivity(), "4_lgtb", "", 1);
        openActivity("com.renlalio.cloudlibrary.activity.GoutongbaoActivity");
    }

    private void onMagazineClick(View v) {
        // The magazine screen opens only once CloudSettings reports the download complete. Request
        // code 1 is checked again in onActivityResult.
        boolean magzineSyncComplete = CloudSettings.isDownloadComplete(YfApplication.getInstance());
        if(magzineSyncComplete){
            openActivityForResult("com.renlalio.cloudlibrary.activity.MagazineActivity", 1);
        } else {
            showShortToastResource(R.string.downloingmagazine);
        }
    }

    private void onMyWorksClick(View v) {
        openActivity("com.renlalio.cloudlibrary.activity.MyWorksActivity");
    }

    private void onVideoTeachingClick(View v) {
        openActivity("com.renlalio.cloudlibrary.activity.VideoTeachingActivity");
    }

    private void onYunTaiClick(View v) {
        openActivity("com.renlalio.cloudlibrary.activity.YunTaiActivity");
    }

    /**
     * Static so it can be used as a method reference in the dialog. The settings screen is started
     * from ActivityStack's current activity rather than from this fragment.
     */
    private static void openLocationSettings(DialogInterface dialog, int which) {
        Intent lsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ActivityStack.getInstance().getCurrentActivity().startActivity(lsIntent);
    }

    private static void showToastMessage(DialogInterface dialog, int which) {
        // The cancel button of the location dialog only shows a hint toast.
        YfApplication.showToastResource(R.string.location_disabled_hint);
    }

    /**
     * Picks one of three looks. A running task shows the progress bar at its current percent. A
     * download flagged complete shows a blank, unclickable button. Anything else resets to the
     * idle download button.
     */
    private void updateDownloadState() {
        if (downloader != null && !downloader.isAllDone()) {
            downloadButton.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);
            int progress = downloader.getProgressPercent();
            downloadProgressBar.setProgress(progress);
        } else if (CloudSettings.isDownloadComplete(YfApplication.getInstance())) {
            downloadButton.setText("");
            downloadButton.setClickable(false);
            downloadButton.setBackgroundResource(R.drawable.bg_downloaded);
        } else {
            setupDownloadButton();
        }
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void startMeasurement() {
        // Holding the permission is not enough, because location services must also be on.
        // Otherwise a dialog offers to open the location settings.
        if (!LocationUtils.isLocationEnabled(YfApplication.getInstance())) {
            buildLocationDialog();
        } else {
            Intent intent = new Intent();
            // Opens the measurement screen with the extra "type" set to 1.
            intent.putExtra("type", 1);
            launchActivity("com.renlalio.cloudlibrary.activity.MeasurereferenceActivity", intent);
        }
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionDenied() {
        showShortToastResource(R.string.location_permission_denied);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationNeverAskAgain() {
        showShortToastResource(R.string.location_permission_never_ask);
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationRationale(PermissionRequest request) {
        showConfirmDialog(R.string.location_permission_rationale, request);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The parent of each row is toggled, so the whole cell, not only the row, is hidden. All
        // six rows follow the same pattern.
        if (SettingsHelper.isMeasureEnabled(YfApplication.getInstance())) {
            ((View)measureLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)measureLayout.getParent()).setVisibility(View.GONE);
        }
        if (SettingsHelper.isCommunicationEnabled(YfApplication.getInstance())) {
            ((View)communicationLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)communicationLayout.getParent()).setVisibility(View.GONE);
        }
        if (SettingsHelper.isMagazineEnabled(YfApplication.getInstance())) {
            ((View)magazineLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)magazineLayout.getParent()).setVisibility(View.GONE);
        }
        // These last three checks pass the activity, while the first three pass the application
        // instance.
        if (SettingsHelper.isMyWorksEnabled(getActivity())) {
            ((View)myWorksLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)myWorksLayout.getParent()).setVisibility(View.GONE);
        }
        if (SettingsHelper.isVideoTeachingEnabled(getActivity())) {
            ((View)videoTeachingLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)videoTeachingLayout.getParent()).setVisibility(View.GONE);
        }
        if (SettingsHelper.isYunTaiEnabled(getActivity())) {
            ((View)yunTaiLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)yunTaiLayout.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListeners() {
        measureLayout.setOnClickListener(v -> onMeasureClick(v));
        communicationLayout.setOnClickListener(v -> onCommunicationClick(v));
        magazineLayout.setOnClickListener(v -> onMagazineClick(v));
        myWorksLayout.setOnClickListener(v -> onMyWorksClick(v));
        videoTeachingLayout.setOnClickListener(v -> onVideoTeachingClick(v));
        yunTaiLayout.setOnClickListener(v -> onYunTaiClick(v));

        // Sets the magazine download view after the rows are wired. The download button's own
        // click listener is set inside setupDownloadButton.
        updateDownloadState();
    }

    /**
     * Pausing fires the listener's onPaused, which saves the state map for later.
     */
    @Override
    public void onLeave() {
        if (downloader != null) downloader.pause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the magazine screen. A result code of 3 from it puts the download
        // button back to its idle state.
        if (requestCode == 1 && resultCode == 3) {
            setupDownloadButton();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toolboxLayout = inflater.inflate(R.layout.fragment_toolbox, container, false);
        measureLayout = toolboxLayout.findViewById(R.id.measure_layout);
        communicationLayout = toolboxLayout.findViewById(R.id.communication_layout);
        magazineLayout = toolboxLayout.findViewById(R.id.magazine_layout);
        myWorksLayout = toolboxLayout.findViewById(R.id.my_works_layout);
        videoTeachingLayout = toolboxLayout.findViewById(R.id.video_teaching_layout);
        magazineHintLayout = toolboxLayout.findViewById(R.id.magazine_hint_layout);
        reserveLayout = toolboxLayout.findViewById(R.id.reserve_layout);
        yunTaiLayout = toolboxLayout.findViewById(R.id.yuntai_layout);
        // The download button and progress bar are looked up inside the magazine row, not the
        // whole layout.
        downloadButton = magazineLayout.findViewById(R.id.download_button);
        downloadProgressBar = magazineLayout.findViewById(R.id.download_progress);
        return toolboxLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the fragment is destroyed is dismissed, so it is not left
        // attached to a finished activity.
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    private void buildLocationDialog() {
        // setCancelable(false) stops back-press and outside taps from closing it, so the user has
        // to pick one of the two buttons.
        locationDialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.open_settings, ToolboxFragment::openLocationSettings)
                .setNegativeButton(R.string.location_dialog_cancel, ToolboxFragment::showToastMessage)
                .setCancelable(false)
                .setMessage(R.string.location_dialog_message)
                .setOnCancelListener(DialogInterface::dismiss).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper acts only on request code 2 and ignores other codes.
        PermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    /**
     * 开启后台任务执行 zip文件解压操作
     *
     * @param filePath zip文件路径
     */
    private void unzipMagazine(final String filePath) {
        // Extraction runs off the main thread. onPostExecute runs on the main thread, so it can
        // touch the views.
        AsyncTask<Void, Void, Boolean> unzipTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ZipUtils.extractZip(filePath, LocalPaths.getMagazineDir(YfApplication.getInstance()));
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // The zip is deleted only after a successful extraction. After an IOException it
                // stays on disk.
                FileUtils.deleteRecursively(filePath);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // The button is made visible again in both outcomes before its look is chosen.
                downloadProgressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                // On failure the magazine JSON path is deleted and the idle button is rearmed, so
                // the user can download again.
                if (!success) {
                    showShortToastResource(R.string.unzip_failed);
                    FileUtils.deleteRecursively(LocalPaths.getMagazineJsonPath(YfApplication.getInstance()));
                    setupDownloadButton();
                } else {
                    downloadButton.setText("");
                    downloadButton.setBackgroundResource(R.drawable.bg_downloaded);
                    downloadButton.setClickable(false);
                }
            }
        };
        // Runs once per completed download. It is started from onComplete on the task's own
        // callback.
        unzipTask.execute();
    }

}
