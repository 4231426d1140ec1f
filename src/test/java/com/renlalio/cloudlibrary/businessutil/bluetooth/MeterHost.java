package com.renlalio.cloudlibrary.businessutil.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.bluetooth.ildm30.ILDM30BluetoothLeService;
import com.renlalio.cloudlibrary.businessutil.bluetooth.mileseey.MileseeyBluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the laser meter jobs, played with Robolectric's Bluetooth shadows: a BLE
 * adapter that is on, the system binding the meters' GATT services, an iLDM meter that advertises,
 * accepts the GATT connection, takes commands and notifies the lengths it measures.
 */
public class MeterHost {
    public static final String ADDRESS = "00:11:22:33:AA:BB";
    public static final String NAME = "iLDM-30 0001";

    private final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString(ILDM30BluetoothLeService.serviceUuid),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt gatt;

    public MeterHost() {
        this(NAME);
    }

    /** A meter of the iLDM family under this name. */
    public MeterHost(String name) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        bind(ILDM30BluetoothLeService.class);
        bind(MileseeyBluetoothLeService.class);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
    }

    /** The system creates the service the app binds and hands over its binder. */
    private void bind(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        Service service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Runs the main looper, letting the app's threads work, until the condition holds (at most 5 s). */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private ArrayList<ScanCallback> scans() {
        return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    }

    /** Once the app scans, the meter's advertisement reaches the scan. */
    public void advertise() {
        until(() -> !scans().isEmpty());
        ScanResult result = new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -50, 0);
        for (ScanCallback callback : scans()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app has started a scan (or is about to). */
    public boolean scanning() {
        return !scans().isEmpty();
    }

    /** The scan dialog's device list, once it shows. */
    public static ListView deviceList() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.deviceList) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.deviceList);
    }

    /** Quick mode picks the meter after its 4 s scan. */
    public void letQuickScanEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** The app's connection attempt reaches the meter, which accepts it and offers its service. */
    public void acceptConnection() {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        until(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(characteristic.getService());
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The meter notifies these bytes on its characteristic. */
    public void notify(byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The frame an iLDM meter sends for a length in millimetres: 0xD5, the reading in metres as text, 0x0D. */
    public static byte[] frame(int millimetres) {
        byte[] frame = new byte[25];
        java.util.Arrays.fill(frame, (byte) ' ');
        byte[] text = String.format(java.util.Locale.US, "%.3fm", millimetres / 1000.0).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, frame, 1, text.length);
        frame[0] = (byte) 0xd5;
        frame[24] = 0x0d;
        return frame;
    }

    /** The bytes the meter was last sent, or null. */
    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
