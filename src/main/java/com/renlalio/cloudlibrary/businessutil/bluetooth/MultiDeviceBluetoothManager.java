/*
 * A BluetoothDriver that keeps a static list of BluetoothManager2 connections, one per device
 * address, shared by all instances. initialize either adds a connection, only when its connect
 * call succeeds, or gives an existing one a new handler. attach tears down one connection or,
 * given null, all of them. isConnected and matches query the list.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.renlalio.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MultiDeviceBluetoothManager extends BluetoothDriver {
    private static List<BluetoothManager2> services = new ArrayList<>();

    @Override
    public void initialize(Context context, Handler handler, BluetoothDeviceInfo deviceInfo) {
        // Reuses the connection for the same address instead of opening a second one.
        BluetoothManager2 current = services.stream().filter(x -> x.getAddress().equals(deviceInfo.getAddress())).findFirst().orElse(null);
        if (current == null) {
            BluetoothManager2 service = new BluetoothManager2(handler);
            service.registerGattReceiver();
            // A failed connect is not kept, so every listed entry had a successful connect.
            if (service.connect(deviceInfo)) {
                services.add(service);
            } else {
                // registered just above, so unregistering cannot fail
                service.unregisterGattReceiver();
            }
        } else {
            current.setHandler(handler);
        }
    }

    @Override
    public void connect(BluetoothScanner scanner, Context context, Handler handler, int requestCode) {
        // Every entry gets the new handler; each entry that is not connected requests its own
        // quick scan.
        if (services.size() != 0) {
            for (var service : services) {
                service.setHandler(handler);
                if (!service.isConnected()) {
                    scanner.startScan(true, requestCode);
                }
            }
        }
    }

    @Override
    public void attach(BluetoothManager2 service) {
        // Null tears down every entry: clear, unregister, one unbind through the first entry, then
        // empty the list. A given connection gets the same teardown alone, unbinding only when it
        // is the sole entry, then leaves the list. Unregister and unbind failures are only logged.
        if (service == null) {
            if (services.size() != 0) {
                for (var bmService : services) {
                    bmService.clearLastDevice();
                    if (bmService.isReceiverRegistered()) {
                        try {
                            bmService.unregisterGattReceiver();
                        } catch (Exception e) {
                            LogUtil.d("unRegisterBludeTeethReceiver", e.getMessage());
                        }
                    }
                }

                try {
                    services.get(0).unbind();
                } catch (Exception e) {
                    LogUtil.d("unBindBlueTeethService", e.getMessage());
                }
                services.clear();
            }

        } else {
            service.clearLastDevice();
            if (service.isReceiverRegistered()) {
                try {
                    service.unregisterGattReceiver();
                } catch (Exception e) {
                    LogUtil.d("unRegisterBludeTeethReceiver", e.getMessage());
                }
            }
            if (services.size() == 1) {
                try {
                    service.unbind();
                } catch (Exception e) {
                    LogUtil.d("unBindBlueTeethService", e.getMessage());
                }
            }
            services.remove(service);
        }
    }

    @Override
    public boolean isConnected() {
        // An empty address makes matches report whether any entry is connected.
        return matches("");
    }

    @Override
    public boolean matches(String address) {
        if (TextUtils.isEmpty(address)) {
            for (var service : services) {
                if (service.isConnected()) {
                    return true;
                }
            }
            return false;
        } else {
            // 取最后一个地址匹配的连接
            BluetoothManager2 device = null;
            for (var service : services) {
                if (service.getAddress().equals(address)) {
                    device = service;
                }
            }
            return device != null && device.isConnected();
        }
    }

    @Override
    public void disconnect() {

    }

    /**
     * Only detaches handlers; entries are not unbound or removed.
     */
    @Override
    public void close() {
        for (var currentService : services) {
            currentService.setHandler(null);
        }
    }
}
