/*
 * A BluetoothDriver holding one static BluetoothManager2 shared by all instances. initialize
 * creates it with a registered GATT receiver or retargets it. connect refreshes its handler and
 * asks the scanner for a quick scan while disconnected. attach tears it down whatever argument it
 * gets, so the next initialize builds a new one.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.renlalio.common.utils.LogUtil;

public class SingleDeviceBluetoothManager extends BluetoothDriver {
    private static BluetoothManager2 service;

    @Override
    public void initialize(Context context, Handler handler, BluetoothDeviceInfo deviceInfo) {
        // Switches device only when the stored address is non-null and differs; the same address
        // or a null address leaves the connection as is, with only its handler updated.
        if (service != null) {
            service.setHandler(handler);

            //已经记住了光机，将进行重连
            if (service.getAddress() != null && !deviceInfo.getAddress().equals(service.getAddress())) {
                if (service.isBound()) {
                    service.unbind();
                }
                service.connect(deviceInfo);
            }
        } else {
            service = new BluetoothManager2(handler);
            service.registerGattReceiver();

            service.connect(deviceInfo);
        }
    }

    @Override
    public void connect(BluetoothScanner scanner, Context context, Handler handler, int requestCode) {
        if (service != null) {
            service.setHandler(handler);
            if (!service.isConnected()) {

                if (scanner != null) {
                    scanner.startScan(true, requestCode);
                }
            }
        }
    }

    @Override
    public void attach(BluetoothManager2 bmService) {
        // The argument is ignored. Unbind and unregister failures are only logged, so the field is
        // still nulled.
        if (service != null) {
            service.clearLastDevice();
            if (service.isBound()) {
                try {
                    service.unbind();
                } catch (Exception e) {
                    LogUtil.d("unBindBlueTeethService", e.getMessage());
                }
            }
            if (service.isReceiverRegistered()) {
                try {
                    service.unregisterGattReceiver();
                } catch (Exception e) {
                    LogUtil.d("unRegisterBludeTeethReceiver", e.getMessage());
                }
            }
            service = null;
        }
    }

    @Override
    public boolean isConnected() {
        return service != null && service.isConnected();
    }

    @Override
    public boolean matches(String address) {
        // True only for a live connection whose stored address equals the given one.
        return service != null && service.getAddress().equals(address) && service.isConnected();
    }

    @Override
    public void disconnect() {
        // Sends the "E1" command; the connection is not unbound or cleared here.
        if (service != null) {
            service.sendCommand("E1");
        }
    }

    @Override
    public void close() {
        // Detaches the handler only; the connection stays bound and stored.
        if (service != null) {
            service.setHandler(null);
        }
    }
}
