/*
 * Connects to a Bluetooth LE rangefinder by binding a device-specific service, listens for its
 * connection and data broadcasts, and passes valid metric readings to a Handler. The receiver is
 * registered first, then bindBlueTeethService stores the device address and name and binds;
 * onServiceConnected uses that stored address to connect. The services-discovered broadcast saves
 * the device in settings and enables notifications on matching characteristics, data broadcasts
 * are filtered by displayData into BLUETEETH_DATA_SEND messages, and a disconnect broadcast tears
 * everything down through BlueToothFactory and sends BLUETEETH_CONNECT_OFF. The address and name
 * fields are shared by the bind step, the later callbacks and the saved settings.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.businessutil.TtsManager;
import com.renlalio.cloudlibrary.businessutil.bluetooth.ildm30.ILDM30BluetoothLeService;
import com.renlalio.cloudlibrary.businessutil.bluetooth.mileseey.MileseeyBluetoothLeService;
import com.renlalio.cloudlibrary.drawing.Utils;
import com.renlalio.common.YFConfig;

import java.util.List;

/**
 * 蓝牙测距仪的服务绑定、广播接收与数据处理
 */
public class BlueToothControl {
	/**
	 * Message code whose obj holds the reading as a string.
	 */
	public static final int BLUETEETH_DATA_SEND =7;
	/**
	 * Sent as an empty message when the disconnect broadcast arrives.
	 */
	public static final int BLUETEETH_CONNECT_OFF =8;
	private final static String TAG = BlueToothControl.class.getSimpleName();
	private BluetoothLeService mBluetoothLeService;
	private Context context;
	private Handler handler;
	private String mDeviceName;//当前蓝牙设备名称
	private String currentDeviceAddress;//当前蓝牙设备地址
	/**
	 * A reading equal to this string is treated as a measurement error.
	 */
	private String blueErrorStr="Over Range";//蓝牙测量超出范围
	/**
	 * Set by the connected broadcast and cleared by the disconnected one; isConnected reports it.
	 */
	private boolean mConnected=false;//蓝牙连接标示
	private TtsManager yfbdtts;


	
	/**
	 * The speech manager is initialised on every construction and used to announce connect and
	 * disconnect.
	 */
	public BlueToothControl(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		TtsManager.init();
		yfbdtts=TtsManager.getInstance();
	}
	
	/**
	 * Leaves context and handler null until the setters are called; binding and registering both
	 * read context.
	 */
	public BlueToothControl() {
	}

	public void setHandler(Handler handler){
		this.handler = handler;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Registration uses the application context so the receiver outlives a single activity; the
	 * constant true is stored by the factory as its registration flag.
	 */
	public boolean registerBludeTeethReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE");
		context.getApplicationContext().registerReceiver(mGattUpdateReceiver, intentFilter);
		return true;
	}

	public void unRegisterBludeTeethReceiver() {
		context.getApplicationContext().unregisterReceiver(mGattUpdateReceiver);
	}

	// 开始连接蓝牙
	public boolean bindBlueTeethService(BluetoothDeviceInfo device) {
		
		currentDeviceAddress=device.getAddress();
		mDeviceName=device.getName();
		Intent gattServiceIntent;
		// 按设备型号选择对应的蓝牙服务
		if(Utils.ilDevice(device.getName())){
			gattServiceIntent = new Intent(context.getApplicationContext(), ILDM30BluetoothLeService.class);
		}else if(Utils.isMileseeyDevice(device.getName())){
			gattServiceIntent = new Intent(context.getApplicationContext(), MileseeyBluetoothLeService.class);
		}else{
			gattServiceIntent = new Intent(context.getApplicationContext(), BluetoothLeService.class);
		}
		// BIND_AUTO_CREATE creates the service if needed; true only means the bind request was
		// accepted, while the actual connection follows in onServiceConnected.
		boolean bBindService = context.getApplicationContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if(bBindService){
			Toast.makeText(context, "监听蓝牙测距仪服务启动成功!", Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(context, "监听蓝牙测距仪服务启动失败!", Toast.LENGTH_LONG).show();
		}
		return bBindService;
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Connects to the address stored by bindBlueTeethService, so that field must be set
			// before binding.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			//连接蓝牙
			connectDivce(currentDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};


	private void connectDivce(String mDeviceAddress) {

		// A null address, as left by saveLastDeviceInfo, skips the connection attempt.
		if (mDeviceAddress != null) {
			// Automatically connects to the device upon successful start-up
			// initialization.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "无法初始化蓝牙");
				Toast.makeText(context, "无法初始化蓝牙!", Toast.LENGTH_LONG).show();
			}else{
				Log.e(TAG, "初始化蓝牙成功");
				// Perform device connection
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}
	}
		
	public void unBindBlueTeethService(){
		context.getApplicationContext().unbindService(mServiceConnection);
	}
	
	// 蓝牙广播管理
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			System.out.println("action = " + action);
			if ("com.yf.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
			} else if ("com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				StatService.onEvent(context, "3_blueoff", mDeviceName, 1);
				mConnected = false;
				yfbdtts.speak("蓝牙测距仪连接失败");
				BlueToothFactory.disconnectBlueTooth();
				Toast.makeText(context, "蓝牙测距仪连接失败", Toast.LENGTH_LONG).show();
				//发送蓝牙链接关闭消息到Activity
				if(handler !=null){
					handler.sendEmptyMessage(BLUETEETH_CONNECT_OFF);
				}
			} else if ("com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				StatService.onEvent(context, "3_blueon", mDeviceName, 1);
				yfbdtts.speak("蓝牙测距仪已连接");
				Toast.makeText(context, "蓝牙测距仪已连接", Toast.LENGTH_LONG).show();
				saveCurrentDeviceInfo();
				displayGattServices(mBluetoothLeService.getGattServices());
			} else if ("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				displayData(intent.getStringExtra("com.yf.bluetooth.le.EXTRA_DATA"));
			}
		}
	};

	@SuppressLint("NewApi")
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		// A null service list leaves every notification off.
		if (gattServices == null)
			return;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

			// Loops through available Characteristics.
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				// 开启数据特征值的通知
				if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(mBluetoothLeService.getServiceUuid())) {
					mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
				}
			}
		}
	}

	private void displayData(String str) {

		// Without a handler, readings are dropped and no warnings are shown.
		if(handler ==null){
			return;
		}
		if (!Utils.isEmptyString(str)) {
			// Error strings are checked first: an exact "Over Range" or any text containing
			// "error".
			if (str.equals(blueErrorStr) || str.contains("error")) {
				Toast.makeText(context, "测量数据出错,请检查电池电量是否不足,或者查阅说明书!", Toast.LENGTH_SHORT).show();
				return;
			}
			// 当返回单位不是米制时提示调整
			if (!Utils.isNumeric(str)) {
				// Non-numeric readings are never forwarded; ones containing "-" are dropped
				// silently, others trigger the metric-units warning.
				if (!str.contains("-")) {
					Toast.makeText(context, "测距仪单位制不符要求,请使用米制单位!", Toast.LENGTH_SHORT)
							.show();
				}
				return;
			}
			StatService.onEvent(context, "3_bluedata", mDeviceName, 1);
			Message msg = new Message();
			msg.what = BLUETEETH_DATA_SEND;
			msg.obj = str;
			handler.sendMessage(msg);
		}
	}

	
	/**
	 * Moves the saved current device into "KEY_SAVE_LINK", empties "KEY_SAVE_DEVICE" and forgets
	 * address and name, so any next selection counts as a new device.
	 */
	public void saveLastDeviceInfo(){
		YFConfig.instance().put("KEY_SAVE_LINK", YFConfig.instance().get("KEY_SAVE_DEVICE", ""));
		YFConfig.instance().put("KEY_SAVE_DEVICE", "");
		currentDeviceAddress=null;
		mDeviceName= null;
	}
	
	/**
	 * Stores address and name joined by a slash, after copying the previous current entry into
	 * "KEY_SAVE_LINK"; a null field is written as "null".
	 */
	public void saveCurrentDeviceInfo() {
		YFConfig.instance().put("KEY_SAVE_LINK", YFConfig.instance().get("KEY_SAVE_DEVICE", ""));
		YFConfig.instance().put("KEY_SAVE_DEVICE", currentDeviceAddress+"/"+mDeviceName);

	}

	public boolean isConnected(){
		return mConnected;
	}
	public String getCurrentDeviceAddress() {
		return currentDeviceAddress;
	}
	

}
