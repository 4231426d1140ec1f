package com.renlalio.cloudlibrary.businessutil.bluetooth.ildm30;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.cem.client.Meterbox.Protocal.ProtocaliLDM;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothLeService;

public class ILDM30BluetoothLeService extends BluetoothLeService {
    public static String serviceUuid = "0000fff2-0000-1000-8000-00805f9b34fb";
    @Override
    public String getServiceUuid()
    {
        return serviceUuid;
    }



    @Override
    public void parseCharacteristic(BluetoothGattCharacteristic characteristic,String address) {

            Intent intent =  new Intent("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE");
            intent.setPackage(getPackageName());

            // collect bytes of a frame that starts with 0xD5
            byte[] value = characteristic.getValue();
            int next = 0;
            for (; (next < value.length) && (byteBuffer.size() < 25); next++) {
                byte t = value[next];
                // A byte is kept only if it is 0xD5 or the buffer already starts with 0xD5, so
                // bytes before a frame start are dropped; a 0xD5 inside a frame is kept as data.
                if ((t == (byte) 0xd5) || ((byteBuffer.size() > 0)&&(byteBuffer.get(0) == (byte) 0xd5))){
                    byteBuffer.add(t);
                }
            }

            // a complete frame is 25 bytes long and ends with 0x0D
            if ((byteBuffer.size() > 0 )&&(byteBuffer.get(0) == (byte) 0xd5) && (byteBuffer.get(byteBuffer.size()-1) == 0x0d) && (byteBuffer.size() == 25)) {
                int bytesLength = byteBuffer.size();
                byte[] tmpb = new byte[bytesLength];
                for (int i = 0; i < bytesLength; i++) tmpb[i] = byteBuffer.get(i);

                // The buffer is cleared before parsing, so the bytes after this frame start a new
                // frame.
                byteBuffer.clear();
                String strDataLine4 = (new ProtocaliLDM()).releasePacket(tmpb).getStrDataline4();

                if (0 < strDataLine4.length()) {
                    // Drops the last character of the fourth data line before it is parsed as a
                    // number.
                    strDataLine4 = strDataLine4.substring(0, strDataLine4.length() - 1);

                    try {
                        float fValue  = Float.parseFloat(strDataLine4);
                        // Scales by 1000 and rounds, for example "2.75" becomes "2750"; text that
                        // does not parse is sent as trimmed.
                        String strTmp = "" +  (int)(1000*fValue+0.5);
                        strDataLine4= strTmp;
                    } catch (NumberFormatException e) {
                    }


                    intent.putExtra("com.yf.bluetooth.le.EXTRA_DATA", strDataLine4);
                    intent.putExtra("com.yf.bluetooth.le.EXTRA_BYTE_DATA", tmpb);
                    intent.putExtra("com.yf.bluetooth.le.EXTRA_ADDRESS", address);
                    sendBroadcast(intent);
                }

            } else {
                // A buffer of a frame's length or more that is no frame is discarded, so a frame
                // without its 0x0D end cannot block the frames after it.
                if (byteBuffer.size() >= 25) {
                    byteBuffer.clear();
                }
            }

            // bytes after a frame's length are kept for the next frame
            for (; next < value.length; next++) {
                byte t = value[next];
                if ((t == (byte) 0xd5) || ((byteBuffer.size() > 0)&&(byteBuffer.get(0) == (byte) 0xd5))){
                    byteBuffer.add(t);
                }
            }
        }

}
