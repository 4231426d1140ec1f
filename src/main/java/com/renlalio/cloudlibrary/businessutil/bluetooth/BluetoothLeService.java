/*
 * Subclasses supply the characteristic UUID and the parsing of notified values, while the service
 * keeps the adapter, one BluetoothGatt and the address last connected. The needed order is bind,
 * initialize, then connect. On connecting, the callback broadcasts and starts service discovery,
 * and a successful discovery is broadcast too. After that a client can enable notifications and
 * write commands. Unbinding closes the connection.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A bound service holding one GATT connection to a laser meter. It broadcasts
 * com.yf.bluetooth.le.ACTION_GATT_CONNECTED / _DISCONNECTED / _SERVICES_DISCOVERED (with EXTRA_ADDRESS)
 * and hands each notified value to the device's parseCharacteristic, which broadcasts the reading.
 */
public abstract class BluetoothLeService extends Service {
    /**
     * The standard Client Characteristic Configuration descriptor, written to make the device
     * start or stop notifying.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Bytes of a frame that arrives over several notifications. */
    protected final List<Byte> byteBuffer = new ArrayList<Byte>();
    /**
     * Returns this very instance, so clients bound in the same process call its methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private String address;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /** The UUID of the characteristic that carries the readings and takes commands. */
    public abstract String getServiceUuid();

    public abstract void parseCharacteristic(BluetoothGattCharacteristic characteristic, String address);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After closing, getGattServices returns null and writeData does nothing until connect is
        // called again.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        return super.onUnbind(intent);
    }

    /** Gets the Bluetooth adapter; false when the device has none. */
    public boolean initialize() {
        // The adapter is looked up once and cached; a missing BluetoothManager or adapter makes
        // this return false.
        if (adapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            adapter = manager == null ? null : manager.getAdapter();
        }
        return adapter != null;
    }

    public boolean connect(String address) {
        // Fails when initialize has not succeeded or no address is given.
        if (adapter == null || address == null) {
            return false;
        }
        // Closes any earlier connection so only one GATT is open at a time.
        if (gatt != null) {
            gatt.close();
        }
        // Set before connecting so the broadcasts of this connection carry the new address.
        this.address = address;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is false, so this makes a direct connection attempt.
        gatt = device.connectGatt(this, false, callback);
        return gatt != null;
    }

    public List<BluetoothGattService> getGattServices() {
        // Null when not connected; the list stays empty until service discovery has finished.
        return gatt == null ? null : gatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (gatt == null) {
            return;
        }
        // This only enables delivery on the phone's side; the descriptor write below tells the
        // device itself to notify.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /** Writes a command to the device's characteristic (getServiceUuid). */
    public void writeData(byte[] data) {
        // Writes to the first characteristic, in any service, whose UUID matches getServiceUuid
        // ignoring case, and sends one write per call.
        List<BluetoothGattService> services = getGattServices();
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().equalsIgnoreCase(getServiceUuid())) {
                    characteristic.setValue(data);
                    gatt.writeCharacteristic(characteristic);
                    return;
                }
            }
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to this app's receivers; the address extra is null if connect
        // was never called.
        intent.setPackage(getPackageName());
        intent.putExtra("com.yf.bluetooth.le.EXTRA_ADDRESS", address);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.yf.bluetooth.le.ACTION_GATT_CONNECTED");
                // Discovery starts only once connected; its result arrives in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery broadcasts nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Passes the address of the latest connect call, not one read from g.
            parseCharacteristic(characteristic, address);
        }
    };
}
