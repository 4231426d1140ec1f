/*
 * Scans for Bluetooth LE devices with the adapter's startLeScan API and collects those whose names
 * pass the Utils filters into a list adapter. In manual mode a dialog shows the growing list and
 * the user's pick goes to OnDeviceSelectCallback. In auto mode the scan runs for five seconds, and
 * the device whose address matches the last saved link is picked without the user; if none
 * matches, the dialog opens instead. Pending timeouts, the mScanning flag, the mode flag and the
 * list are shared between the scan callback, the timer runnables and the dialog. The context must
 * be an Activity, and the callback must be set before any device can be chosen.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.drawing.Utils;
import com.renlalio.common.YFConfig;

import java.util.ArrayList;

public class BlueToothScan {

    /**
     * Fetched again from BluetoothManager on each scanLeDevice call, so it is null until the first
     * scan.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Created once and reused across scans; scanLeDevice clears it before each new scan, and any
     * later dialog shows this same list.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;

    /**
     * True from the start of a scan until stopScanLeDevice runs; it guards against stopping twice.
     */
    private boolean mScanning;

    /**
     * Manual-mode timeout in milliseconds: the scan stops after 10 s and the dialog stays open.
     */
    private final long SCAN_PERIOD = 10000;

    /**
     * Auto-mode timeout in milliseconds, after which autoScanThread checks what was found.
     */
    private final int AUTO_SCAN_PERIOD = 5000;

    private Context context;

    private Handler handler;

    private ProgressBar blue_progress;

    private OnDeviceSelectCallback onDeviceSelectCallback;

    /**
     * Kept so that retries from autoScanThread and the enable request reuse the caller's code.
     */
    private int request_code;

    /**
     * Read by the scan callback on the UI thread to decide whether to refresh the list view.
     */
    private boolean autoConnect;

    public BlueToothScan(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        mLeDeviceListAdapter = new LeDeviceListAdapter(context);
    }

    public interface OnDeviceSelectCallback {
        void onDeviceSelect(BluetoothDeviceInfo device);
    }

    @SuppressLint("NewApi")
    public void scanLeDevice(boolean autoConnect, int request_code) {

        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        this.request_code = request_code;

        if (mBluetoothAdapter == null) {
            Toast.makeText(context, "获取蓝牙适配器失败", Toast.LENGTH_SHORT).show();
            if (autoConnect) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(true, request_code);
                    }
                }, 2000);
            } else {
                return;
            }
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent,
                    this.request_code);
        } else {

            mScanning = true;
            mLeDeviceListAdapter.clear();

            if (autoConnect) {
                handler.postDelayed(autoScanThread, AUTO_SCAN_PERIOD);
            } else {
                handler.postDelayed(scanThread, SCAN_PERIOD);
                blueListDialog();
            }

            // Set before startLeScan so that the first callback already sees the current mode.
            this.autoConnect = autoConnect;

            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Returns true once the adapter reports enabled. If enable() accepts the request it re-checks
     * through recursion, calling enable again until isEnabled holds. It returns false as soon as
     * enable() refuses.
     */
    private boolean openBlueTooth() {

        if (!isBlueToothOpen()) {
            return mBluetoothAdapter.enable() ? openBlueTooth() : false;
        } else {
            return true;
        }
    }

    /**
     * Synchronized on this instance.
     */
    synchronized private boolean isBlueToothOpen() {
        return mBluetoothAdapter.isEnabled();
    }

    @SuppressLint("NewApi")
    public static boolean isBluetoothAvailable(Context context,
                                               boolean isShowMessage) {

        boolean canUseBlueTooth = false;

        // 检查设备是否支持蓝牙4.0
        if (!context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            BlueToothScan.iSsupportBLE = false;

            if (isShowMessage) {
                Toast.makeText(context, "设备不支持蓝牙4.0", Toast.LENGTH_SHORT)
                        .show();
            }
        } else {

            BlueToothScan.isSDKVersion_4_3 = BusinessUtil.isAvailable();

            BlueToothScan.hasBlueToothFunction = YFConfig
                    .instance().getBoolean("BLUE_TOOTH", false);

            BlueToothScan.isCejuVersion = YFConfig.instance().getBoolean("CUSTOMER_BLUE", false);


            if (!BlueToothScan.isSDKVersion_4_3) {
                if (isShowMessage) {
                    Toast.makeText(context, "版本号低于4.3，不能使用蓝牙功能",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!BlueToothScan.hasBlueToothFunction) {
                    if (isShowMessage) {
                        Toast.makeText(context, "该版本没有开放蓝牙功能",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!BlueToothScan.isCejuVersion) {
                        if (isShowMessage) {
                            Toast.makeText(context, "未开启测距仪开关",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        canUseBlueTooth = true;
                    }
                }
            }
        }

        return canUseBlueTooth;
    }

    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();

                    // 过滤掉iLDM和MileseeyD8之外的设备
                    if (Utils.ilDevice(name)
                            || Utils.isMileseeyDevice(name)) {
                        BluetoothDeviceInfo blueTeethDevice = new BluetoothDeviceInfo();
                        blueTeethDevice.setSaved(false);
                        blueTeethDevice.setAddress(device.getAddress());
                        blueTeethDevice.setName(device.getName());
                        // Duplicate reports of the same device are dropped by addDevice, based on
                        // BluetoothDeviceInfo.equals.
                        mLeDeviceListAdapter.addDevice(blueTeethDevice);

                        // In auto mode no list is on screen, so the refresh is skipped; a dialog
                        // opened later by autoScanThread reads the list when it is attached.
                        if (!autoConnect) {
                            mLeDeviceListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };


    @SuppressLint("NewApi")
    public void stopScanLeDevice() {
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            handler.removeCallbacks(autoScanThread);
            handler.removeCallbacks(scanThread);
        }
    }

    /**
     * Manual-mode timeout: it hides the spinner of the open dialog and ends the scan.
     */
    private Runnable scanThread = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            if (blue_progress != null) {
                blue_progress.setVisibility(View.INVISIBLE);
            }
            stopScanLeDevice();
        }
    };

    /**
     * Auto-mode timeout. With no devices found it starts another 5 s auto scan, so it loops until
     * something appears. Otherwise it selects the device whose address equals the saved link. If
     * none matches, it falls back to the picker dialog.
     */
    private Runnable autoScanThread = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {

            stopScanLeDevice();
            String adrrOld = YFConfig.instance().get(
                    "KEY_SAVE_LINK", "");

            // The saved link has the form "addr/name", so "addr/name" becomes "addr". A value
            // without '/' is compared whole.
            if (adrrOld != null && !"".equals(adrrOld)
                    && adrrOld.contains("/")) {
                adrrOld = adrrOld.substring(0, adrrOld.lastIndexOf("/"));
            }

            if (mLeDeviceListAdapter.getCount() == 0) {
                scanLeDevice(true, request_code);
            } else {
                if (adrrOld != null && !adrrOld.equals("")) {

                    for (int i = 0; i < mLeDeviceListAdapter.getCount(); i++) {
                        BluetoothDeviceInfo device = (BluetoothDeviceInfo) mLeDeviceListAdapter
                                .getItem(i);

                        if (device.getAddress().equals(adrrOld)) {
                            // Requires setOnDeviceSelectCallback to have been called; the return
                            // skips the dialog.
                            onDeviceSelectCallback.onDeviceSelect(device);
                            return;
                        }
                    }
                }

                blueListDialog();
                // The scan is already stopped here, so the spinner that blueListDialog just showed
                // is hidden again.
                if (blue_progress != null) {
                    blue_progress.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Builds a new dialog on each call and points blue_progress at that dialog's spinner, so the
     * timeouts only touch the latest dialog.
     */
    private void blueListDialog() {
        final Dialog blue_dg = new Dialog(context);
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.dialogDeviceList, null);
        ListView listView = (ListView) view
                .findViewById(R.id.deviceList);
        blue_progress = (ProgressBar) view.findViewById(R.id.scanProgress);
        blue_progress.setVisibility(View.VISIBLE);

        String curDevice = YFConfig.instance().get("KEY_SAVE_DEVICE",
                "");
        // The current device is stored as "addr/name", and the address must contain ':'. For
        // "addr/name", the name is the text after the last '/' and the address is the text before
        // it. The entry is marked saved so it can be listed even if the scan does not report it.
        if (curDevice.contains(":") && curDevice.contains("/")) {
            BluetoothDeviceInfo device = new BluetoothDeviceInfo();
            device.setName(curDevice.substring(curDevice.lastIndexOf("/") + 1));
            device.setAddress(curDevice.substring(0, curDevice.lastIndexOf("/")));
            device.setSaved(true);
            mLeDeviceListAdapter.addDevice(device);
        }

        listView.setAdapter(mLeDeviceListAdapter);

        blue_dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        blue_dg.setContentView(view);
        blue_dg.setCancelable(true);
        // If show() throws, the method returns before the click and dismiss listeners are
        // attached; the scan then ends only through its timeout.
        try {
            blue_dg.show();
        } catch (Exception e) {
            return;
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent,
                                                                    View view, int position, long id) {
                                                // The position is checked against the current list
                                                // size before reading the item.
                                                if (mLeDeviceListAdapter != null
                                                        && mLeDeviceListAdapter.getCount() > position) {
                                                    BluetoothDeviceInfo device = (BluetoothDeviceInfo) mLeDeviceListAdapter
                                                            .getItem(position);

                                                    if (blue_dg != null && blue_dg.isShowing()) {
                                                        // Dismissing first runs the dismiss listener, which
                                                        // stops the scan before the callback receives the
                                                        // device.
                                                        blue_dg.dismiss();
                                                    }

                                                    onDeviceSelectCallback
                                                            .onDeviceSelect(device);
                                                } else {
                                                    blue_dg.dismiss();
                                                }
                                            }
                                        }
        );

        // The dialog is cancelable, so this covers the back key and outside taps as well as
        // selection. Any way the dialog closes ends a running scan.
        blue_dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (mScanning) {
                    stopScanLeDevice();
                }
            }
        });
    }

    /**
     * Backs the device list with an ArrayList in insertion order; item ids are simply positions.
     */
    private static class LeDeviceListAdapter extends BaseAdapter {

        private ArrayList<BluetoothDeviceInfo> mLeDevices;

        private LayoutInflater mInflator;

        public LeDeviceListAdapter(Context context) {
            mLeDevices = new ArrayList<BluetoothDeviceInfo>();
            mInflator = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public void clear() {
            mLeDevices.clear();
        }

        public void addDevice(BluetoothDeviceInfo bluetoothDevice) {
            if (!mLeDevices.contains(bluetoothDevice)) {
                mLeDevices.add(bluetoothDevice);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final YFConfig config = YFConfig.instance();

            ViewHolder viewHolder;

            if (view == null) {
                view = mInflator.inflate(R.layout.itemDevice, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view
                        .findViewById(R.id.deviceAddress);
                viewHolder.deviceName = (TextView) view
                        .findViewById(R.id.deviceName);
                viewHolder.connected = (TextView) view
                        .findViewById(R.id.deviceStatus);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDeviceInfo device = mLeDevices.get(i);

            final String deviceName = device.getName();

            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
                viewHolder.deviceAddress.setText(device.getAddress());
            }

            // 显示当前连接和上次连接的设备
            String curDevice = config.get("KEY_SAVE_DEVICE",
                    "");
            String lastDevice = config.get("KEY_SAVE_LINK", "");

            // The row is marked connected only when its address matches the address part of
            // KEY_SAVE_DEVICE and BlueToothFactory reports a live connection.
            if (!curDevice.equals("")
                    && curDevice.contains("/")
                    && curDevice.substring(0, curDevice.lastIndexOf("/"))
                    .equals(device.getAddress())
                    && BlueToothFactory.isBluetoothConnected()) {
                viewHolder.connected.setVisibility(View.VISIBLE);
                viewHolder.connected.setText("已连接");
            } else {
                viewHolder.connected.setVisibility(View.INVISIBLE);
                // Otherwise a match with the address part of KEY_SAVE_LINK marks it as the last
                // connected device; with no match the label stays invisible.
                if (!lastDevice.equals("") && lastDevice.contains("/")
                        && lastDevice.substring(0, lastDevice.lastIndexOf("/"))
                        .equals(device.getAddress())) {
                    viewHolder.connected.setVisibility(View.VISIBLE);
                    viewHolder.connected.setText("上次连接");
                }
            }

            return view;
        }

        private class ViewHolder {
            private TextView connected;
            private TextView deviceName;
            private TextView deviceAddress;
        }
    }

    /**
     * Each of these static flags is written by isBluetoothAvailable and shared by all instances.
     */
    private static boolean iSsupportBLE = true;

    private static boolean isSDKVersion_4_3 = false;

    private static boolean hasBlueToothFunction = false;

    private static boolean isCejuVersion = false;

    /**
     * Runnables already posted on the previous handler are not removed by stopScanLeDevice after a
     * swap.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The context must be an Activity, since it is cast to one for the enable request and for
     * posting scan results to the UI thread.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setOnDeviceSelectCallback(OnDeviceSelectCallback onDeviceSelectCallback) {
        this.onDeviceSelectCallback = onDeviceSelectCallback;
    }
}
