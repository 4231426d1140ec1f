/*
 * Shares one BluetoothScanner, one BluetoothManager2 connection and one Handler across the app
 * through static fields. startScan and startConnect store the caller's Handler, then work on a new
 * thread. scanForDevices builds the scanner on first use and routes its device choice to
 * connectDevice, which creates or retargets the connection. The connection's disconnect listener
 * is reset, which detaches the handler, tears down scanner and connection, and releases the
 * TtsManager instance.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.os.Handler;

import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.TtsManager;
import com.renlalio.cloudlibrary.businessutil.TtsManager;
import com.renlalio.common.utils.LogUtil;

public class BluetoothConnectionHelper {
    private static BluetoothScanner scanner;
    private static BluetoothManager2 service;
    private static Handler handler;

    /**
     * The scan stops before the connection is cleared, unbound and unregistered. Unbind and
     * unregister failures are only logged, so the remaining steps and the nulling still run. The
     * next scan or connect then builds fresh objects.
     */
    static void releaseConnections() {
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
        if(service != null){
            service.clearLastDevice();
            if(service.isBound()){
                try {
                    service.unbind();
                } catch (Exception e){
                    LogUtil.d("unBindBlueTeethService", e.getMessage());
                }
            }
            if (service.isReceiverRegistered()){
                try{
                    service.unregisterGattReceiver();
                } catch (Exception e){
                    LogUtil.d("unRegisterBludeTeethReceiver", e.getMessage());
                }
            }
            service=null;
        }
    }

    public static boolean isConnected() {
        if (service != null) {
            return service.isConnected();
        }
        return false;
    }

    /**
     * The address must be non-null, since equals is called on it.
     */
    static boolean isConnectedTo(String address) {
        return service != null && address.equals(service.getAddress()) && service.isConnected();
    }

    /**
     * The scanner's selection callback. An existing connection gets the current handler, and
     * switches device only when its stored address is non-null and differs, unbinding first if
     * bound. A new connection registers its GATT receiver before connecting and reports
     * disconnects to reset.
     */
    private static void connectDevice(BluetoothDeviceInfo device) {
        if (service != null) {
            service.setHandler(handler);
            if (service.getAddress() != null && !device.getAddress().equals(service.getAddress())) {
                if(service.isBound()){
                    service.unbind();
                }
                service.connect(device);
            }
        } else {
            service = new BluetoothManager2(handler);
            service.registerGattReceiver();
            service.connect(device);
            service.setDisconnectListener(BluetoothConnectionHelper::reset);
        }
    }

    /**
     * Synchronized, so two start threads cannot both see a null scanner and build two. A quick
     * scan passes false to checkBluetoothAvailable, so its failure toasts stay silent.
     */
    private synchronized static void scanForDevices(boolean quickMode, int requestCode) {
        if(ActivityRouter.isRestricted()) return;
        if (scanner != null) {
            scanner.startScan(quickMode, requestCode);
        } else {
            if (BluetoothScanner.checkBluetoothAvailable(!quickMode)) {
                scanner = new BluetoothScanner();
                scanner.setListener(BluetoothConnectionHelper::connectDevice);
                scanner.startScan(quickMode, requestCode);

                TtsManager.init();
                TtsManager.init();
            }
        }
    }

    /**
     * The static handler was just set by startConnect to the same Handler. A connected link only
     * gets that handler; a disconnected one triggers a quick rescan; with no connection this falls
     * back to startScan.
     */
    private static void connectOrScan(int requestCode, Handler handler) {
        if (ActivityRouter.isRestricted()) return;
        if (service != null) {

            TtsManager.init();
            TtsManager.init();

            service.setHandler(BluetoothConnectionHelper.handler);
            if (!service.isConnected()) {
                scanner.startScan(true, requestCode);
            }
        } else {
            BluetoothConnectionHelper.startScan(handler, true, requestCode);
        }
    }

    public static void sendStatusRequest() {
        if (service != null) {
            service.sendCommand("E1");
        }
    }

    public static void stopScanning() {
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    static void releaseExternalServices() {
        TtsManager ttsManager = TtsManager.getInstance();
        if (ttsManager != null) {
            ttsManager.release();
        }

        TtsManager ttsManager2 = TtsManager.getInstance();
        if (ttsManager2 != null) {
            ttsManager2.release();
        }
    }

    /**
     * Also detaches the connection, so its messages stop reaching the previous caller.
     */
    public static void clearHandler() {
        if (BluetoothConnectionHelper.service != null) {
            service.setHandler(null);
        }
        handler = null;
    }

    /**
     * The Handler is stored before the thread starts, so connectDevice, called later by the
     * scanner, passes this caller's Handler to the connection.
     */
    public synchronized static void startScan(Handler h, boolean quickMode, int requestCode) {
        handler = h;
        new Thread(() -> BluetoothConnectionHelper.scanForDevices(quickMode, requestCode)).start();
    }

    /**
     * When the instance is not ready, speak is still called on whatever instance exists.
     */
    public static void sendMessage(String message) {
        TtsManager ttsManager = TtsManager.getInstance();
        if (ttsManager != null && ttsManager.isReady()) {
            ttsManager.speak(message);
        } else {
            TtsManager ttsManager2 = TtsManager.getInstance();
            if (ttsManager2 != null) {
                ttsManager2.speak(message);
            }
        }
    }

    public synchronized static void startConnect(Handler h, int requestCode) {
        handler = h;
        new Thread(() -> BluetoothConnectionHelper.connectOrScan(requestCode, h)).start();
    }

    /**
     * Clearing the handler first means the connection being released no longer holds the caller's
     * Handler.
     */
    public static void reset() {
        clearHandler();
        releaseConnections();
        releaseExternalServices();
    }
}
