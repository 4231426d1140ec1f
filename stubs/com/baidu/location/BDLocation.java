/* Stand-in for the Baidu Location SDK's fix (see LocationClient). */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;

    public BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** No accuracy is reported. */
    public float getRadius() {
        return 0f;
    }

    /** The stand-in does not look the fix's address up, so there is no city. */
    public String getCity() {
        return null;
    }
}
