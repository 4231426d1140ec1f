/*
 * Connects to one Bluetooth LE measuring device and turns its readings into Handler messages.
 * connect binds a BluetoothLeService class chosen by device name, and once bound the service
 * connects to the stored address. gattReceiver, which must be registered, handles the GATT
 * broadcasts for that address. On service discovery it saves the device and enables notifications.
 * Each data broadcast is parsed into an integer string, in millimetres when a length unit is
 * given, and sent as MSG_DATA. sendCommand writes framed hex commands through the bound service.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.bluetooth.ildm30.ILDM30BluetoothLeService;
import com.renlalio.cloudlibrary.businessutil.bluetooth.mileseey.MileseeyBluetoothLeService;
import com.renlalio.cloudlibrary.drawing.Utils;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LogUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothManager2 {
	/**
	 * Set by connect. Broadcasts are handled only when they carry this address, so while it is
	 * null every broadcast is ignored.
	 */
	private String deviceAddress;
	private String deviceModel;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; sendCommand does nothing
	 * while it is null.
	 */
	private BluetoothLeService service;
	private boolean bound;

	private boolean connected = false;
	private boolean receiverRegistered;
	private Handler handler;
	private OnDisconnectListener disconnectListener;
	/**
	 * Codes of messages sent to handler. MSG_DATA carries the converted reading in obj and the raw
	 * bytes in its data bundle.
	 */
	public static final int MSG_DATA = 7;
	public static final int MSG_DISCONNECTED = 8;
	public static final int MSG_SERVICES_DISCOVERED = 9;

	/**
	 * Returns silently for a null address. On API 31 and above it stops with a toast unless
	 * BLUETOOTH_CONNECT is granted, and it also stops with a toast if the service fails to
	 * initialize.
	 */
	private void connectTo(String address) {
		if (address == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 31) {
			int permissionCheck = ContextCompat.checkSelfPermission(YfApplication.getInstance(), Manifest.permission.BLUETOOTH_CONNECT);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				YfApplication.showToastResource(R.string.hint_bluetooth_permission, Toast.LENGTH_LONG);
				return;
			}
		}
		if (!service.initialize()) {
			YfApplication.showToastResource(R.string.hint_cannot_initialize_bluetooth, Toast.LENGTH_LONG);
			return;
		}
		service.connect(address);
	}

	/**
	 * Ignores the reading when there is no handler or the text is empty. It toasts instead of
	 * sending a message for device errors or unparsable text.
	 */
	private void handleMeasurement(String data, byte[] rawBytes) {
		if (handler == null) {
			return;
		}
		if (Utils.isEmptyString(data)) {
			return;
		}
		String result = data.trim();
		if (result.equalsIgnoreCase("Over Range") || result.toLowerCase().contains("error")) {
			YfApplication.showToastResource(R.string.hint_please_try_again);
			return;
		}
		String converted = null;
		try {
			// Whitespace is removed before matching, so "12.5 in" becomes "12.5in": group 1 is the
			// number and group 2 the letters after it.
			String cleanedInput = result.replaceAll("\\s+", "");
			Pattern pattern = Pattern.compile("^(-?[0-9]+(?:\\.[0-9]+)?)([a-zA-Z]*)$");
			Matcher matcher = pattern.matcher(cleanedInput);
			if (matcher.find()) {
				double value = Double.parseDouble(matcher.group(1));
				String unit = matcher.group(2);
                if (unit == null || unit.length() == 0) {
                    // With no unit the value is only rounded, e.g. "1234.6" gives "1235".
                    converted = String.valueOf((int) Math.round(value));
                } else {
                    String lowerUnit = unit.toLowerCase();
                    switch (lowerUnit) {
                        case "i":
                        case "inch":
                        case "in":
                            // Inches to millimetres: 12.5in gives 317.5, rounded to 318; 3ft below
                            // gives 914.4, rounded to 914.
                            converted = String.valueOf((int) Math.round(value * 25.4d));
                            break;
                        case "ft":
                        case "feet":
                            converted = String.valueOf((int) Math.round(value * 304.8d));
                            break;
                        case "m":
                            converted = String.valueOf((int) Math.round(value * 1000.0d));
                            break;
                        case "cm":
                            converted = String.valueOf((int) Math.round(value * 10.0d));
                            break;
                        case "mm":
                            converted = String.valueOf((int) Math.round(value));
                            break;
                        default:
                            // With an unrecognised unit the number text is passed on unrounded, if
                            // Utils.isNumeric accepts it.
                            if (Utils.isNumeric(matcher.group(1))) {
                                converted = matcher.group(1);
                            }
                            break;
                    }
                }
            } else if (result.contains("i")) {
                // Handles text the pattern rejects but that contains an i. For example, "-.5i" has
                // no digit before the dot, so it lands here and gives -0.5 × 25.4 = -12.7, rounded
                // to -13. A parse failure goes to the catch below.
                converted = String.valueOf((int) Math.round(Double.parseDouble(result.replace("i", "")) * 25.4d));
            }

        } catch (Throwable e) {
			LogUtil.d("bt_parse_error", result);
		}
		// Text that no branch converted is passed on unchanged if Utils.isNumeric accepts it.
		if (converted == null && Utils.isNumeric(result)) {
			converted = result;
		}
		if (converted == null) {
			YfApplication.showToastResource(R.string.hint_cannot_get_data);
			return;
		}
		StatService.onEvent(YfApplication.getInstance(), "3_bluedata", deviceModel, 1);
		Message msg = new Message();
		msg.what = MSG_DATA;
		msg.obj = converted;
		Bundle originalBytes = new Bundle();
		// The raw bytes travel with the message, so the receiver also has the undecoded reading.
		originalBytes.putByteArray("com.yf.bluetooth.le.EXTRA_BYTE_DATA", rawBytes);
		msg.setData(originalBytes);
		handler.sendMessage(msg);
	}

	/**
	 * Binding is asynchronous, so the device connection waits until the service arrives here.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			service = ((BluetoothLeService.LocalBinder) iBinder).getService();
			connectTo(deviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			service = null;
			if (disconnectListener != null) {
				disconnectListener.onDisconnected();
			}
		}
	};

	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String address = intent.getStringExtra("com.yf.bluetooth.le.EXTRA_ADDRESS");
			if ((deviceAddress != null) && deviceAddress.equals(address)) {
				if ("com.yf.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
					// Only the flag changes here; the toast and saving the device wait for service
					// discovery.
					connected = Boolean.TRUE;

				} else if ("com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
					StatService.onEvent(context, "3_blueoff", deviceModel, 1);
					connected = Boolean.FALSE;
					YfApplication.showToastResource(R.string.hint_has_disconnect, Toast.LENGTH_LONG);
					BluetoothConnectionHelper.sendMessage(context.getString(R.string.hint_has_disconnect));
					// After a disconnect, connections held by BluetoothConnectionHelper are
					// released and the handler gets MSG_DISCONNECTED.
					BluetoothConnectionHelper.releaseConnections();
					if (handler != null) {
						handler.sendEmptyMessage(MSG_DISCONNECTED);
					}

				} else if ("com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					StatService.onEvent(context, "3_blueon", deviceModel, 1);
					YfApplication.showToastResource(R.string.hint_has_connected, Toast.LENGTH_LONG);
					BluetoothConnectionHelper.sendMessage(context.getString(R.string.hint_has_connected));
					saveLastDevice();
					enableNotifications(service.getGattServices());
					if (handler != null) {
						handler.sendEmptyMessage(MSG_SERVICES_DISCOVERED);
					}
				} else if ("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
					handleMeasurement(intent.getStringExtra("com.yf.bluetooth.le.EXTRA_DATA"), intent.getByteArrayExtra("com.yf.bluetooth.le.EXTRA_BYTE_DATA"));
				}
			}
		}
	};

	BluetoothManager2(Handler bluetoothHandler) {
		this.handler = bluetoothHandler;
	}

	/**
	 * Turns on notifications for each characteristic, in any discovered service, whose UUID
	 * matches, ignoring case, the string the bound service's getServiceUuid returns.
	 */
	private void enableNotifications(List<BluetoothGattService> gattServiceList) {
        if (gattServiceList == null) return;
		for (BluetoothGattService service : gattServiceList) {
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			for (BluetoothGattCharacteristic bluetoothGattCharacteristic : characteristics) {
				// The loop variable shadows the service field, hence the qualified
				// BluetoothManager2.this.service.
				if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(BluetoothManager2.this.service.getServiceUuid())) {
					BluetoothManager2.this.service.setCharacteristicNotification(bluetoothGattCharacteristic, true);
				}
			}
		}
	}

    /**
     * Spaces are removed, and each pair of hex digits becomes one byte, e.g. "1A" gives 1 << 4 |
     * 10 = 26. An odd trailing digit is dropped by the integer division.
     */
    private static byte[] hexToBytes(String data) {
        data = data.replaceAll(" ", "");
        byte[] b = new byte[data.length() / 2];
        char[] hexChar = data.toCharArray();
        for (int i = 0; i < b.length; i++) {
            int pos = i * 2;
            b[i] = (byte) (hexDigitValue(hexChar[pos]) << 4 | hexDigitValue(hexChar[pos + 1]));
        }
        return b;
    }

	private static byte hexDigitValue(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * unbindService throws IllegalArgumentException when nothing is bound, so callers should check
	 * isBound first.
	 */
	void unbind() {
		YfApplication.getInstance().unbindService(serviceConnection);
		bound = false;
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered; isReceiverRegistered tracks
	 * that state.
	 */
	void unregisterGattReceiver() {
		YfApplication.getInstance().unregisterReceiver(gattReceiver);
		receiverRegistered = false;
	}

	/**
	 * Stores the address and model, then binds the service class that matches the device name. A
	 * true result only means binding started; the device connection follows in onServiceConnected.
	 */
	boolean connect(BluetoothDeviceInfo deviceInfo) {
		this.deviceAddress = deviceInfo.getAddress();
		this.deviceModel = deviceInfo.getName();
		Context acitivity = YfApplication.getInstance();
		Intent gattServiceIntent;
		if (Utils.ilDevice(deviceInfo.getName())) {
			gattServiceIntent = new Intent(acitivity, ILDM30BluetoothLeService.class);
		} else if (Utils.isMileseeyDevice(deviceInfo.getName())) {
			gattServiceIntent = new Intent(acitivity, MileseeyBluetoothLeService.class);
		} else {
			gattServiceIntent = new Intent(acitivity, BluetoothLeService.class);
		}
		bound = acitivity.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		if (!bound) {
			YfApplication.showToastResource(R.string.hint_connect_fail, Toast.LENGTH_LONG);
		}
		return bound;
	}

	String getAddress(){
		return this.deviceAddress;
	}

	boolean isBound() {
		return bound;
	}

	boolean isConnected() {
		return connected;
	}

	boolean isReceiverRegistered() {
		return receiverRegistered;
	}

	void registerGattReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE");
        // On API 33 and above the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            // TIRAMISU
            YfApplication.getInstance().registerReceiver(gattReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else YfApplication.getInstance().registerReceiver(gattReceiver, intentFilter);
        receiverRegistered = true;
	}

	/**
	 * Moves the previously saved device value into KEY_SAVE_LINK and saves this device as
	 * "address/model".
	 */
	void saveLastDevice() {
		PreferenceStore.get().putString("KEY_SAVE_LINK", PreferenceStore.get().getString("KEY_SAVE_DEVICE", ""));
		PreferenceStore.get().putString("KEY_SAVE_DEVICE", deviceAddress + "/" + deviceModel);
	}

	/**
	 * Does the same shift as saveLastDevice, but leaves KEY_SAVE_DEVICE empty.
	 */
	void clearLastDevice() {
		PreferenceStore.get().putString("KEY_SAVE_LINK", PreferenceStore.get().getString("KEY_SAVE_DEVICE", ""));
		PreferenceStore.get().putString("KEY_SAVE_DEVICE", "");
	}

	void sendCommand(String command){
		if(service!=null){
            // The command hex is wrapped between a fixed two-byte prefix and a one-byte suffix, so
            // "01" becomes four bytes. The command is dropped while no service is bound.
            byte[] tData = hexToBytes("D5 F0 " + command + " 0D");
            service.writeData(tData);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	void setDisconnectListener(OnDisconnectListener listener) {
		this.disconnectListener = listener;
	}

	public interface OnDisconnectListener {
		void onDisconnected();
	}
}
