/*
 * Stand-in for the iLDM laser meter's protocol library, which can't be had. It reads a frame as
 * this app's ILDM30BluetoothLeService receives it (start byte 0xD5, end byte 0x0D) and takes the
 * bytes between them as the ASCII text of the reading, e.g. "2.750m"; a frame with another start
 * or end byte is rejected and gives no text.
 */
package com.cem.client.Meterbox.Protocal;

import java.nio.charset.StandardCharsets;

public class ProtocaliLDM {
    private String strDataline4 = "";

    public ProtocaliLDM releasePacket(byte[] frame) {
        boolean whole = frame.length > 1 && frame[0] == (byte) 0xd5 && frame[frame.length - 1] == 0x0d;
        strDataline4 = whole ? new String(frame, 1, frame.length - 2, StandardCharsets.US_ASCII).trim() : "";
        return this;
    }

    public String getStrDataline4() {
        return strDataline4;
    }
}
