/*
 * Keeps one shared scanner and one shared control in static fields and drives the scan, select,
 * bind and disconnect cycle for the rangefinder. scanBlueTooth creates the scanner once, with a
 * selection callback that creates or reuses the control, unbinds when a different device is picked
 * and binds the chosen one. startBlueTooth rescans with auto-connect only when not connected,
 * while disconnectBlueTooth and stopBlueTooth tear things down. The two flags record whether the
 * receiver and the service binding are active so each is undone once.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;

/**
 * 蓝牙测距仪:绑定函数，注册广播函数，执行函数
 */
public class BlueToothFactory {

	private static BlueToothControl blueToothControl;
	private static BlueToothScan blueToothScan;
	private static boolean isRegisterReceiver;// 是否注册了广播
	private static boolean isBindService;// 是否绑定了蓝牙服务

	/**
	 * 扫描蓝牙设备,选中设备后绑定对应的蓝牙服务
	 */
	public static void scanBlueTooth(final Context context, final Handler handler, final boolean autoConnect, final int request_code) {
		// 已经初始化过
		if (blueToothScan != null) {
			// A reused scanner gets the caller's context and handler and scans again without
			// repeating the availability check.
			blueToothScan.setContext(context);
			blueToothScan.setHandler(handler);
			blueToothScan.scanLeDevice(autoConnect,request_code);
			return;
		}

		// The opposite of autoConnect is passed to the availability check; if it fails nothing is
		// created, so the next call tries again.
		if (BlueToothScan.isBluetoothAvailable(context, autoConnect?false:true)) {
			blueToothScan = new BlueToothScan(context, handler);
			blueToothScan.setOnDeviceSelectCallback(new BlueToothScan.OnDeviceSelectCallback() {
				@Override
				public void onDeviceSelect(BluetoothDeviceInfo device) {

					// A reused control takes the scanner's current context and handler.
					if (blueToothControl != null) {
						blueToothControl.setContext(blueToothScan.getContext());
						blueToothControl.setHandler(blueToothScan.getHandler());
						// 同一设备直接进行操作，不需要重新绑定蓝牙服务
						if (blueToothControl.getCurrentDeviceAddress() != null && !device.getAddress().equals(blueToothControl.getCurrentDeviceAddress()) && isBindService) {
							blueToothControl.unBindBlueTeethService();
							isBindService=false;
						}
					} else {
						blueToothControl = new BlueToothControl(blueToothScan.getContext(), blueToothScan.getHandler());
						// The receiver is registered once, when the control is first created.
						isRegisterReceiver = blueToothControl.registerBludeTeethReceiver(context);
					}
					isBindService = blueToothControl.bindBlueTeethService(device);
				}
			});
			
			blueToothScan.scanLeDevice(autoConnect, request_code);
		}
	}

	/**
	 * 未连接时重新扫描并自动连接
	 */
	public static void startBlueTooth(Context context, Handler handler, int request_code) {

		if (blueToothControl != null) {
			blueToothControl.setContext(context);
			blueToothControl.setHandler(handler);

			if(!blueToothControl.isConnected()){
				blueToothScan.scanLeDevice(true, request_code);
			}
		} else {
			// With no control yet, the full scan path runs with auto-connect on.
			scanBlueTooth(context, handler, true, request_code);
		}
	}

	public static void stopBlueTooth() {
		// Also dropping the scanner makes the next scan rebuild it and rerun the availability
		// check.
		disconnectBlueTooth();
		blueToothScan = null;
		blueToothControl = null;
	}
	
	/**
	 * Keeps the scanner but drops the control, so the next selection builds a new control and
	 * registers a fresh receiver.
	 */
	public static void disconnectBlueTooth() {
		if (blueToothScan != null) {
			blueToothScan.stopScanLeDevice();
		}
		if (blueToothControl != null) {
			blueToothControl.saveLastDeviceInfo();
			if (isBindService) {
				// An unbind failure is printed and the flag is cleared anyway, so no second unbind
				// is attempted.
				try {
					blueToothControl.unBindBlueTeethService();						
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
				isBindService = false;
			}
			if (isRegisterReceiver) {				
				blueToothControl.unRegisterBludeTeethReceiver();
				isRegisterReceiver = false;
			}
			blueToothControl = null;
		}
	}

	
	/**
	 * Stops readings and disconnect notices reaching the handler while the connection stays up.
	 */
	public static void removeBlueToothControlHandler(){
		if(blueToothControl != null){
			blueToothControl.setHandler(null);
		}
	}
	public static void pauseScanLeDevice(){
		if(blueToothScan != null){
			blueToothScan.stopScanLeDevice();				
		}
	}
	/**
	 * Reports false whenever no control exists.
	 */
	public static boolean isBluetoothConnected(){
		if(blueToothControl != null){
			return blueToothControl.isConnected();
		}
		return false;
		
	}

}
