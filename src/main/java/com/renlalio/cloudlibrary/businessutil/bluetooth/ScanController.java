/*
 * Start, stop and list operations a device scanner offers.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

public interface ScanController {
    void startScan(boolean quickMode, int requestCode);
    void stopScan();
    void showDeviceList();
}
