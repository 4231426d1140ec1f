/*
 * Declares what each Bluetooth device driver provides: setup from device info, attachment to a
 * BluetoothManager2, connecting through a BluetoothScanner, a state query, disconnect, close and
 * string matching.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;

public abstract class BluetoothDriver {
    public abstract void connect(BluetoothScanner bs, Context context, Handler handler, int connectType);

    public abstract void disconnect();

    public abstract void close();

    public abstract void initialize(Context context, Handler handler, BluetoothDeviceInfo device);

    public abstract void attach(BluetoothManager2 bluetoothManager);

    public abstract boolean isConnected();

    public abstract boolean matches(String str);
}
