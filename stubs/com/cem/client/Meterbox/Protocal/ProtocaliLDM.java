/*
 * Stand-in for the iLDM laser meter's protocol library, which can't be had. It reads a frame as
 * this app's ILDM30BluetoothLeService receives it (start byte 0xD5, end byte 0x0D) and takes the
 * bytes between them as the ASCII text of the reading, e.g. "2.750m".
 */
package com.cem.client.Meterbox.Protocal;

import java.nio.charset.StandardCharsets;

public class ProtocaliLDM {
    private String strDataline4 = "";

    public ProtocaliLDM releasePacket(byte[] frame) {
        int start = frame.length > 0 && frame[0] == (byte) 0xd5 ? 1 : 0;
        int end = frame.length > start && frame[frame.length - 1] == 0x0d ? frame.length - 1 : frame.length;
        strDataline4 = new String(frame, start, end - start, StandardCharsets.US_ASCII).trim();
        return this;
    }

    public String getStrDataline4() {
        return strDataline4;
    }
}
