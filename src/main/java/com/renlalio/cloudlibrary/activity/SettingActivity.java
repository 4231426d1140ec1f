/*
 * Runs a settings screen whose toggles each mirror a boolean in PreferenceStore and whose
 * Bluetooth row starts a device scan once the needed permissions are held. initView inflates the
 * layout and binds the switches and the connect row. initData must run after it, because it reads
 * those fields to set each switch from its stored key or to hide rows that SettingsHelper,
 * ActivityRouter, BusinessUtil or stored flags turn off. initListener wires each switch to write
 * its key back and pass an on/off string to permissionDenied. Scanning is started by the Bluetooth
 * or location permission flow and by an activity result.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnectionHelper;
import com.renlalio.cloudlibrary.customview.YfSwitchButton;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * SettingPermissions calls the annotated permission methods below, so they
 * must stay non-private.
 */
@RuntimePermissions
public class SettingActivity extends BaseActivity {
    private YfSwitchButton switchPicMode;
    private YfSwitchButton switchKeyboard;
    private YfSwitchButton switchUserCam;
    private YfSwitchButton switchBluetooth;
    private YfSwitchButton switchContinuousLabel;
    private RelativeLayout bluetoothLayout;
    /**
     * An activity result carrying this request code and RESULT_OK starts a scan; it is separate
     * from 2002, which marks the Bluetooth permission request.
     */
    private final int requestCode = 5;
    /**
     * The same Handler is passed to every startScan call in this class.
     */
    private Handler handler = new Handler();

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);

        PreferenceStore pref = PreferenceStore.get();

        // The result of showPicModeSetting decides whether the picture-mode row is shown at all;
        // when false the row is hidden and the switch is never set.
        boolean noPicMode = SettingsHelper.showPicModeSetting(this);
        if(noPicMode){
            boolean showPic = pref.getBoolean("SETTING_PICMODE", true);
            switchPicMode.setChecked(showPic);
            // On devices reporting 512 MB or less, the stored value is overwritten with false and
            // the switch is locked, so a device with 512 MB stays in picture-off mode whatever was
            // saved.
            if (AppUtils.getTotalMemoryMb(this) <= 512) {
                //比较低端手机默认设置为无图模式
                pref.putBoolean("SETTING_PICMODE", false);
                switchPicMode.setChecked(false);
                switchPicMode.setEnabled(false);
            }
        }else{
            findViewById(R.id.layout_pic_mode).setVisibility(View.GONE);
        }

        boolean showKeyboard = SettingsHelper.showKeyboardSetting(this);
        if(showKeyboard){
            boolean popSearch = pref.getBoolean("SETTING_KEYBOARD", true);
            switchKeyboard.setChecked(popSearch);
        }else{
            findViewById(R.id.layout_keyboard).setVisibility(View.GONE);
        }

        boolean showAutoLogin = SettingsHelper.showUserCamSetting(this);
        if(showAutoLogin){
            boolean autoLogin = pref.getBoolean("SETTING_USERCAM", true);
            switchUserCam.setChecked(autoLogin);
        }else{
            findViewById(R.id.layout_user_cam).setVisibility(View.GONE);
        }

        // Restricted mode hides only the connect row; the Bluetooth switch row below is still
        // governed by BLUE_TOOTH.
        if(ActivityRouter.isRestricted()){
            bluetoothLayout.setVisibility(View.GONE);
        }
        // BLUE_TOOTH (default false) decides whether the Bluetooth switch row is shown, while
        // CUSTOMER_BLUE (default true) is the switch's own state.
        boolean showBlueTooth = pref.getBoolean("BLUE_TOOTH", false);
        boolean bluetooth = pref.getBoolean("CUSTOMER_BLUE", true);
        if (showBlueTooth) {
            switchBluetooth.setChecked(bluetooth);
        } else {
            findViewById(R.id.layout_bluetooth).setVisibility(View.GONE);
        }

        // The continuous-label visibility flag defaults to the BLUE_TOOTH value, so it follows
        // that flag until it has been stored separately.
        boolean showBluetoothContinuousLabel = pref.getBoolean("KEY_BLUE_CONTINUOUS_LABEL_SHOW", showBlueTooth);
        boolean bluetoothContinuousLabel = pref.getBoolean("CONTINUOUS_LABEL_MODE", false);
        // The continuous-label row survives only when BusinessUtil.isAvailable(), BLUE_TOOTH and
        // the visibility flag are all true; e.g. available, BLUE_TOOTH true, flag false hides it.
        if(BusinessUtil.isAvailable()) {
            if (showBlueTooth) {
                if(showBluetoothContinuousLabel){
                    switchContinuousLabel.setChecked(bluetoothContinuousLabel);
                    // With Bluetooth switched off the label switch stays visible but disabled,
                    // matching what the Bluetooth listener does when toggled.
                    if (!bluetooth) {
                        switchContinuousLabel.setEnabled(false);
                    }
                }else{
                    findViewById(R.id.layout_continuous_label).setVisibility(View.GONE);
                }
            }else{
                findViewById(R.id.layout_continuous_label).setVisibility(View.GONE);
            }
        }else{
            findViewById(R.id.layout_continuous_label).setVisibility(View.GONE);
        }

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The layout must be set before the lookups below, and these fields must be bound before
        // initData and initListener use them.
        setContentView(R.layout.activity_settings);
        switchPicMode = findViewById(R.id.switch_pic_mode);
        switchKeyboard = findViewById(R.id.switch_keyboard);
        switchUserCam = findViewById(R.id.switch_user_cam);
        switchBluetooth = findViewById(R.id.switch_bluetooth);
        switchContinuousLabel = findViewById(R.id.switch_continuous_label);
        bluetoothLayout = findViewById(R.id.layout_bluetooth_connect);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled result does nothing here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                BluetoothConnectionHelper.startScan(handler, false, 5);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is first handed to SettingPermissions so its annotated location methods get
        // their callbacks, and only then is the 2002 Bluetooth request checked.
        SettingPermissions.handleRequestResult(this, requestCode, grantResults);
        if(requestCode == 2002){
            // An empty result array returns without any message or scan.
            if (grantResults.length == 0) {
                return;
            }
            // A single denial among the requested permissions shows the hint and stops, so the
            // scan only starts when every one is granted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.bluetooth_permission_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            BluetoothConnectionHelper.startScan(handler, false, 5);
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Each listener writes its key on every change and passes the matching on or off string to
        // permissionDenied.
        switchPicMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    permissionDenied(R.string.setting_pic_mode_on);
                    PreferenceStore.get().putBoolean("SETTING_PICMODE", true);

                } else {
                    permissionDenied(R.string.setting_pic_mode_off);
                    PreferenceStore.get().putBoolean("SETTING_PICMODE", false);
                }
            }
        });


        switchKeyboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    permissionDenied(R.string.setting_keyboard_on);
                    PreferenceStore.get().putBoolean("SETTING_KEYBOARD", true);

                } else {
                    permissionDenied(R.string.setting_keyboard_off);
                    PreferenceStore.get().putBoolean("SETTING_KEYBOARD", false);
                }
            }
        });

        switchUserCam.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    permissionDenied(R.string.setting_user_cam_on);
                    PreferenceStore.get().putBoolean("SETTING_USERCAM", true);

                } else {
                    permissionDenied(R.string.setting_user_cam_off);
                    PreferenceStore.get().putBoolean("SETTING_USERCAM", false);
                }
            }
        });

        switchBluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning Bluetooth on re-enables the continuous-label switch; turning it off
                // disables it, which keeps the pair consistent with the rule applied in initData.
                if (isChecked) {
                    PreferenceStore.get().putBoolean("CUSTOMER_BLUE", true);
                    permissionDenied(R.string.setting_bluetooth_on);
                    switchContinuousLabel.setEnabled(true);
                } else {
                    permissionDenied(R.string.setting_bluetooth_off);
                    PreferenceStore.get().putBoolean("CUSTOMER_BLUE", false);
                    switchContinuousLabel.setEnabled(false);
                    // reset() is called only when Bluetooth is switched off, after the preference
                    // has been written.
                    BluetoothConnectionHelper.reset();
                }
            }
        });

        switchContinuousLabel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    permissionDenied(R.string.setting_continuous_label_on);
                    PreferenceStore.get().putBoolean("CONTINUOUS_LABEL_MODE", true);
                } else {
                    permissionDenied(R.string.setting_continuous_label_off);
                    PreferenceStore.get().putBoolean("CONTINUOUS_LABEL_MODE", false);
                }
            }
        });

        bluetoothLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the connect row goes through the permission checks rather than scanning
                // directly.
                requestBluetoothPermissions();
            }
        });
    }

    /**
     * Runs only through the SettingPermissions flow once both location permissions are held.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})
    public void startBluetoothScan(){
        BluetoothConnectionHelper.startScan(handler, false, 5);
    }

	/**
	 * Called before a location request when a rationale is due; the PermissionRequest lets the
	 * rationale dialog continue or cancel the request.
	 */
	@OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationRationale(PermissionRequest request) {
        showRationaleForPermision(R.string.location_permission_rationale, request);
    }

    /**
     * Called when location permission was denied with "don't ask again", so no request can be
     * shown.
     */
    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionDenied() {
        permissionDenied(R.string.location_permission_denied);
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationToast(){
        // On Android 12 (API 31) and later a different hint string is shown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            Toast.makeText(SettingActivity.this, R.string.bluetooth_permission_hint_s, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(SettingActivity.this, R.string.bluetooth_permission_hint, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestBluetoothPermissions() {
        // From Android 12 scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT at runtime; older
        // versions tie Bluetooth scanning to location permission instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together even if only one is missing; the answer
                // arrives in onRequestPermissionsResult under 2002.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 2002);
                return;
            }
            // Both permissions are already held, so the scan starts without a prompt.
            BluetoothConnectionHelper.startScan(handler, false, 5);
        } else {
            // Below API 31 the location permission flow is left to SettingPermissions.
            SettingPermissions.requestLocationPermission(this);
        }
    }

}
