/* Stand-in for the Baidu Location SDK's request options (see LocationClient). */
package com.baidu.location;

/**
 * Only openGps is read, by LocationClient; the other settings are stored and have no effect.
 */
public class LocationClientOption {
    boolean openGps;
    String coorType;
    int scanSpan;
    String addrType;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }
}
