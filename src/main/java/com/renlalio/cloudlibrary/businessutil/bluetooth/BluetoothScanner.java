/*
 * Finds BLE devices whose name passes DrawingHelper's model checks and hands the chosen one to a
 * DeviceSelectListener. startScan and stopScan queue work on a single-thread executor, while
 * timers, dialogs and list updates run on a main-looper Handler. Each scan clears the list, starts
 * a low-latency LE scan and arms one timer. In quick mode a device is picked after 4 seconds; in
 * full mode the list dialog shows at once and the scan stops after 10 seconds. Dismissing the
 * dialog stops the scan and shuts the executor down, and the next startScan creates a new
 * executor.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.drawing.DrawingHelper;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LocationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothScanner implements ScanController {
    public interface DeviceSelectListener {
        void onDeviceSelected(BluetoothDeviceInfo device);
    }

    /**
     * True only after the LE scan started successfully; stopScanning calls stopScan only then.
     */
    private boolean scanning;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Main-looper handler for the two timers, the dialogs and adapter changes.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so queued scan, stop and auto-connect tasks run one at a time in
     * submission order.
     */
    private ExecutorService executor;
    private DeviceSelectListener listener;
    /**
     * Stored by each scanDevices call so automatic rescans and the enable-Bluetooth request reuse
     * it.
     */
    private int requestCode;
    /**
     * Weak references let a dialog go with its activity; each use null-checks them.
     */
    private WeakReference<Dialog> deviceDialogRef;
    private WeakReference<Dialog> locationDialogRef;

    private Runnable autoConnectTask;
    private Runnable stopScanTask;
    private ScanCallback scanCallback;
    private DeviceListAdapter deviceAdapter;
    /**
     * Starts at 5 and is only decremented, so a scanner retries a missing adapter at most five
     * times in quick mode over its lifetime.
     */
    private int retryCount;

    BluetoothScanner(){
        stopScanTask = this::runStopScanTask;
        // On Android 12 and later the device name is read only with BLUETOOTH_CONNECT granted, and
        // a SecurityException counts as no name. A result is listed only when its name passes one
        // of the two model checks and the permission let address and name be copied into the
        // BluetoothDeviceInfo.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();

                String deviceName;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        deviceName = (ContextCompat.checkSelfPermission(YfApplication.getInstance(), android.Manifest.permission.BLUETOOTH_CONNECT) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                                ? device.getName() : null;
                    } else {
                        deviceName = device.getName();
                    }
                } catch (SecurityException e) {
                    deviceName = null;
                }
                // Falls back to the name advertised in the scan record when the device object
                // gives none.
                if(deviceName == null && result.getScanRecord() != null){
                    try{
                        deviceName = result.getScanRecord().getDeviceName();
                    }catch(Throwable ignored){}
                }

                if (!DrawingHelper.isIldm30(deviceName) && !DrawingHelper.isIldmLargeModel(deviceName)) return;

                BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
                // Marks a live result, unlike the saved entry the list dialog adds with
                // setSaved(true).
                deviceInfo.setSaved(false);
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                            ContextCompat.checkSelfPermission(YfApplication.getInstance(), android.Manifest.permission.BLUETOOTH_CONNECT)
                                    == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        deviceInfo.setAddress(device.getAddress());
                        deviceInfo.setName(deviceName);
                    }
                } catch (SecurityException ignored) {}

                if (deviceInfo.getName() == null) return; // 防护：名称为 null 不加入列表/不自动连接

                // addDevice ignores known addresses, so repeated advertisements of one device give
                // one row.
                deviceAdapter.addDevice(deviceInfo);
                deviceAdapter.notifyDataSetChanged();
            }
        };
        autoConnectTask = this::runAutoConnectTask;
        retryCount = 5;
        deviceAdapter = new DeviceListAdapter();
    }

    @Override
    public void startScan(boolean quickMode, int requestCode) {
        // Runs on the executor, so scanDevices's sleeps and system calls stay off the caller's
        // thread.
        runInBackground(() -> runScan(quickMode, requestCode));
    }

    @Override
    public void stopScan() {
        // Queued behind any pending scan task, so a stop issued right after a start takes effect
        // after that start has run.
        runInBackground(this::shutdownExecutor);
    }

    @Override
    public void showDeviceList() {
        handler.post(this::showDeviceListDialog);
    }

    void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    private void runScan(boolean quickMode, int requestCode) {
        scanDevices(quickMode, requestCode);
    }

    /**
     * Positive button of the location dialog; opens system location settings from the current
     * activity.
     */
    private static void openLocationSettings(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ActivityStack.getInstance().getCurrentActivity().startActivity(intent);
    }

    private static void showLocationHint(DialogInterface dialogInterface, int which) {
        showToastResource(R.string.locationNotEnabledHint);
    }

    /** Scans and their checks run on worker threads, so their toasts go through the main looper. */
    private static void showToastResource(int resId) {
        new Handler(Looper.getMainLooper()).post(() -> YfApplication.showToastResource(resId));
    }

    private boolean enableBluetoothIfNeeded() {
        if (!isBluetoothEnabled()) {
            if (bluetoothAdapter.enable()) {
                return enableBluetoothIfNeeded();
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Idempotent. The LE scan is stopped only while scanning. Both timers are cancelled and a
     * visible location dialog is dismissed either way.
     */
    private synchronized void stopScanning() {
        if (scanning) {
            if (bluetoothAdapter != null) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            }
            scanning = false;
        }
        handler.removeCallbacks(autoConnectTask);
        handler.removeCallbacks(stopScanTask);

        if (locationDialogRef != null) {
            Dialog dialog = locationDialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                locationDialogRef.clear();
                locationDialogRef = null;
            }
        }
    }

    /**
     * Synchronized with stopScanning and shutdownExecutor. A missing adapter shows a toast and, in
     * quick mode, retries after 2 seconds while retries remain. Below Android 12, location off
     * shows a dialog. Bluetooth off asks the current activity to enable it with the stored request
     * code. Otherwise the previous scan and timers stop, the list clears, the mode's timer is
     * armed and the LE scan starts.
     */
    private synchronized void scanDevices(boolean quickMode, int requestCode) {
        bluetoothAdapter = ((android.bluetooth.BluetoothManager) YfApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.requestCode = requestCode;

        if (bluetoothAdapter == null) {
            showToastResource(R.string.bluetoothAdapterMissing);
            if (quickMode) {
                if (retryCount > 0) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {

                    }
                    retryCount--;
                    // The retry is queued behind this task on the single-thread executor, so it
                    // runs only after this call returns.
                    startScan(true, this.requestCode);
                }
            }

            return;
        }

        boolean locationOn = LocationUtils.isLocationEnabled(YfApplication.getInstance());

        // 定位没有打开时提醒用户
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !locationOn) {
            postLocationDialog();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ActivityStack.getInstance().getCurrentActivity().startActivityForResult(intent, this.requestCode);
            return;
        } else {
            // Cancels the previous scan and both timers first, so a restart never leaves two
            // timers or two LE scans running.
            stopScanning();
            // Posted to the main thread, where the ListView reads the adapter.
            handler.post(() -> {
                deviceAdapter.clearDevices();
                deviceAdapter.notifyDataSetChanged();
            });
            if (quickMode) {
                // After 4000 ms autoConnectTask queues autoConnect on the executor.
                handler.postDelayed(autoConnectTask, 4000);
            } else {
                // After 10000 ms the scan stops and the dialog's progress bar is hidden.
                handler.postDelayed(stopScanTask, 10000);
                showDeviceList();
            }

            // The timer is already armed when permission is missing. In quick mode autoConnect
            // then finds no devices and exits without rescanning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(YfApplication.getInstance(), android.Manifest.permission.BLUETOOTH_SCAN) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                showToastResource(R.string.bluetoothScanPermissionDenied);
                return;
            }

            // 启动扫描
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            try {
                // An empty filter list reports every advertisement; filtering happens in
                // scanCallback.
                bluetoothLeScanner.startScan(new ArrayList<>(), scanSettings, scanCallback);
            } catch (SecurityException e) {
                showToastResource(R.string.bluetoothScanFailed);
                return;
            }
            // Set only after startScan returned, so a scan that threw is never stopped later.
            scanning = true;
        }
    }

    private void postLocationDialog() {
        handler.post(this::showLocationDialog);
    }

    /**
     * Cannot be cancelled, so the user must pick settings or cancel. The reference lets
     * stopScanning dismiss it.
     */
    private void showLocationDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(ActivityStack.getInstance().getCurrentActivity())
                .setPositiveButton(R.string.goToSettings, BluetoothScanner::openLocationSettings)
                .setNegativeButton(R.string.cancel, BluetoothScanner::showLocationHint)
                .setCancelable(false).setMessage(R.string.locationDisabledMessage).setOnDismissListener(DialogInterface::dismiss)
                .show();
        locationDialogRef = new WeakReference<>(alertDialog);
    }

    /**
     * With no devices it waits 2.5 seconds and starts another quick scan, unless BLUETOOTH_SCAN is
     * missing. Otherwise it first looks for the saved link address, then the only device found;
     * failing both it shows the list with its progress bar hidden.
     */
    private void autoConnect() {
        stopScanning();
        if (deviceAdapter.getCount() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(YfApplication.getInstance(), android.Manifest.permission.BLUETOOTH_SCAN) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                return;
            try {
                Thread.sleep(2500);
            } catch (InterruptedException ignored) {}

            startScan(true, requestCode);
            return;
        }

        String bindString = PreferenceStore.get().getString("KEY_SAVE_LINK", "");
        // Drops text from the last slash, e.g. "11:22:33:44:55:66/X" becomes "11:22:33:44:55:66";
        // a value without a slash is used whole.
        if (bindString != null && !"".equals(bindString) && bindString.contains("/"))
            bindString = bindString.substring(0, bindString.lastIndexOf("/"));
        if (!TextUtils.isEmpty(bindString)) {
            for (int i = 0; i < deviceAdapter.getCount(); i++) {
                var deviceInfo = (BluetoothDeviceInfo) deviceAdapter.getItem(i);
                if (deviceInfo.getAddress().equals(bindString)) {
                    listener.onDeviceSelected(deviceInfo);
                    return;
                }
            }
        }

        if (deviceAdapter.getCount() == 1) {
            var deviceInfo = (BluetoothDeviceInfo) deviceAdapter.getItem(0);
            listener.onDeviceSelected(deviceInfo);
        } else {
            showDeviceList();
            handler.post(this::hideProgressBar);
        }
    }

    /**
     * Runs after the 10-second full-scan timer: hides the progress bar, then stops the scan and
     * the executor.
     */
    private void finishScanAndShowList() {
        handler.post(this::hideProgressBar);
        shutdownExecutor();
    }

    /**
     * stopScanning runs first so the LE scan and timers end with the executor; runInBackground
     * creates a new executor on the next request.
     */
    private synchronized void shutdownExecutor() {
        stopScanning();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDeviceInfo> devices;

        private class ViewHolder {
            private TextView nameView;
            private TextView addressView;
            private TextView statusView;

            private static TextView getStatusView(ViewHolder holder) {return holder.statusView;}
            private static TextView getAddressView(ViewHolder holder) {return holder.addressView;}
            private static TextView getNameView(ViewHolder holder) {return holder.nameView;}

            private static void setStatusView(ViewHolder holder, TextView statusView) {holder.statusView = statusView;}
            private static void setAddressView(ViewHolder holder, TextView addressView) {holder.addressView = addressView;}
            private static void setNameView(ViewHolder holder, TextView nameView) {holder.nameView = nameView;}
        }

        DeviceListAdapter() {
            devices = new ArrayList<>();
        }

        /**
         * The first entry with an address wins, so the saved entry the dialog adds is kept over a
         * later live result for the same address.
         */
        void addDevice(BluetoothDeviceInfo device) {
            for (var currentDevice : devices) {
                if (currentDevice.getAddress().equals(device.getAddress())) return;
            }

            devices.add(device);
        }

        public void clearDevices() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int index) {
            return devices.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Reuses row views through their ViewHolder tag. The status label reads "connected" when
         * the saved-device preference's address matches this row and the helper reports a live
         * connection to it. Failing that it reads "linked" when the link preference's address
         * matches. Otherwise it stays hidden.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup container) {
            ViewHolder deviceHolder;

            var sharedPrefs = PreferenceStore.get();

            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityStack.getInstance().getCurrentActivity())
                        .inflate(R.layout.itemDevice, null);

                deviceHolder = new ViewHolder();
                ViewHolder.setAddressView(deviceHolder, convertView.findViewById(R.id.deviceAddress));
                ViewHolder.setNameView(deviceHolder, convertView.findViewById(R.id.deviceName));
                ViewHolder.setStatusView(deviceHolder, convertView.findViewById(R.id.deviceStatus));
                convertView.setTag(deviceHolder);
            } else {
                deviceHolder = (ViewHolder) convertView.getTag();
            }

            BluetoothDeviceInfo device = devices.get(index);
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0) {
                ViewHolder.getNameView(deviceHolder).setText(deviceName);
                ViewHolder.getAddressView(deviceHolder).setText(device.getAddress());
            }

            String devicePref = sharedPrefs.getString("KEY_SAVE_DEVICE", "");
            String linkPref = sharedPrefs.getString("KEY_SAVE_LINK", "");

            if (!devicePref.equals("") && devicePref.contains("/")
                    && devicePref.substring(0, devicePref.lastIndexOf("/")).equals(device.getAddress())
                    && BluetoothConnectionHelper.isConnectedTo(device.getAddress())) {
                ViewHolder.getStatusView(deviceHolder).setVisibility(View.VISIBLE);
                ViewHolder.getStatusView(deviceHolder).setText(YfApplication.getStringRes(R.string.deviceConnected));
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so row heights stay equal.
                ViewHolder.getStatusView(deviceHolder).setVisibility(View.INVISIBLE);
                if (!linkPref.equals("") && linkPref.contains("/")) {
                    int linkSlashIndex = linkPref.lastIndexOf("/");
                    String linkAddress = linkPref.substring(0, linkSlashIndex);
                    if (linkAddress.equals(device.getAddress())) {
                        ViewHolder.getStatusView(deviceHolder).setVisibility(View.VISIBLE);
                        ViewHolder.getStatusView(deviceHolder).setText(YfApplication.getStringRes(R.string.deviceLinked));
                    }
                }
            }

            return convertView;
        }
    }

    private void runAutoConnectTask() {
        runInBackground(this::autoConnect);
    }

    /**
     * Runs on the main thread via showDeviceList. A saved-device preference containing ':' and '/'
     * becomes a saved row, so that device is listed even when not advertising, unless its address
     * is already there. The click and dismiss listeners are set after show.
     */
    private void showDeviceListDialog() {
        Dialog deviceDialog = new Dialog(ActivityStack.getInstance().getCurrentActivity());
        deviceDialogRef = new WeakReference<>(deviceDialog);

        @SuppressLint("InflateParams") View dialogContent =
                LayoutInflater.from(deviceDialog.getContext()).inflate(R.layout.dialogDeviceList, null);
        ListView deviceListView = dialogContent.findViewById(R.id.deviceList);

        String devicePref = PreferenceStore.get().getString("KEY_SAVE_DEVICE", "");
        if(devicePref.contains(":") && devicePref.contains("/")) {
            BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
            // e.g. "11:22:33:44:55:66/X" gives name "X" and address "11:22:33:44:55:66".
            deviceInfo.setName(devicePref.substring(devicePref.lastIndexOf("/") + 1));
            deviceInfo.setAddress(devicePref.substring(0, devicePref.lastIndexOf("/")));
            deviceInfo.setSaved(true);

            deviceAdapter.addDevice(deviceInfo);
        }

        deviceListView.setAdapter(deviceAdapter);
        deviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deviceDialog.setContentView(dialogContent);
        deviceDialog.setCancelable(true);

        deviceDialog.show();
        deviceListView.setOnItemClickListener(this::onDeviceItemClick);
        deviceDialog.setOnDismissListener(this::onDeviceDialogDismissed);
    }

    private void hideProgressBar() {
        // 回到主线程才能调用
        if (deviceDialogRef != null) {
            Dialog dialog = deviceDialogRef.get();
            if (dialog != null && dialog.getWindow() != null) {
                ProgressBar progressBar = dialog.getWindow().getDecorView().findViewById(R.id.scanProgress);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Synchronized so concurrent callers cannot create two executors. A shut-down executor is
     * replaced here, which is how scanning resumes after stopScan.
     */
    private synchronized void runInBackground(Runnable task) {
        if (executor == null || executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
        executor.execute(task);
    }

    private boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Stops at the first failing check: BLE hardware, BusinessUtil.isAvailable, then the
     * "BLUE_TOOTH" and "CUSTOMER_BLUE" preferences. Both preferences default to false, so an unset
     * one blocks scanning. Each failure toasts only when showMessage is true.
     */
    static boolean checkBluetoothAvailable(boolean showMessage) {
        if (!YfApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (showMessage) {
                showToastResource(R.string.bleNotSupported);
            }
            return false;
        }

        boolean enabled = BusinessUtil.isAvailable();
        boolean blueTooth = PreferenceStore.get().getBoolean("BLUE_TOOTH", false);
        boolean customerBlue = PreferenceStore.get().getBoolean("CUSTOMER_BLUE", false);

        if (!enabled) {
            if (showMessage) {
                showToastResource(R.string.bluetoothFeatureUnavailable);
            }
            return false;
        }

        if (!blueTooth) {
            if (showMessage) {
                showToastResource(R.string.bluetoothSwitchOff);
            }
            return false;
        }

        if (!customerBlue) {
            if (showMessage) {
                showToastResource(R.string.customerBluetoothOff);
            }
            return false;
        }

        return true;
    }

    /**
     * Checks the position before notifying the listener, then dismisses the dialog; that dismissal
     * fires onDeviceDialogDismissed, which stops the scan.
     */
    private void onDeviceItemClick(AdapterView adapterView, View view, int i, long l) {
        if (deviceAdapter != null && deviceAdapter.getCount() > i) {
            var deviceInfo = (BluetoothDeviceInfo) deviceAdapter.getItem(i);
            listener.onDeviceSelected(deviceInfo);
        }
        Dialog dialog = deviceDialogRef.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            deviceDialogRef.clear();
            deviceDialogRef = null;
        }
    }

    /**
     * Every dismissal, by item click or back press, ends the scan through the executor.
     */
    private void onDeviceDialogDismissed(DialogInterface dialogInterface) {
        stopScan();
    }

    /**
     * Timer callbacks run on the main looper, so the stop work moves to the executor.
     */
    private void runStopScanTask() {
        runInBackground(this::finishScanAndShowList);
    }
}
