/*
 * Turns each characteristic value into a text reading and broadcasts it with the device address.
 * The value must hold at least four bytes. A packet starting with the bytes 'e','r' gives "error"
 * followed by a 16-bit code taken from bytes 2 and 3. Any other packet is read as a 32-bit
 * big-endian signed integer and sent as its decimal digits.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth.mileseey;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothLeService;

public class MileseeyBluetoothLeService extends BluetoothLeService {
    public static String serviceUuid = "0000FFB2-0000-1000-8000-00805f9b34fb";
    @Override
    public String getServiceUuid()
    {
        return serviceUuid;
    }



    @Override
    public void parseCharacteristic(BluetoothGattCharacteristic characteristic,String address) {

            Intent intent =  new Intent("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.setPackage(getPackageName());

            String strDataLine4 = "";
            byte[] rawData = characteristic.getValue();
            int rawValue = 0;
            // a packet starting with 'e','r' carries an error code
            if (rawData[0] == 0x65 && rawData[1] == 0x72) {
                // Masking with 0xFF00 and 0x00FF drops the sign extension of the Java bytes. For
                // example, 'e','r',0x01,0x02 gives 258, which is sent as "error258".
                rawValue = rawData[2] << 8 & 0xFF00 | rawData[3] & 0x00FF;
                strDataLine4 = "error" + String.valueOf(rawValue);
            } else {
                // Bytes are combined with the most significant first. For example, 00 00 04 D2
                // gives 1234, and FF FF FF FF gives -1.
                rawValue = rawData[0] << 24 & 0xFF000000 | rawData[1] << 16 & 0x00FF0000 | rawData[2] << 8 & 0x0000FF00 | rawData[3] & 0x000000FF;
                float fValue  = (float) rawValue;
                String strTmp = "" +  Math.round(fValue);
                strDataLine4 = strTmp;
            }

            intent.putExtra("com.yf.bluetooth.le.EXTRA_DATA", strDataLine4);
            intent.putExtra("com.yf.bluetooth.le.EXTRA_ADDRESS", address);
            sendBroadcast(intent);
    }
}
