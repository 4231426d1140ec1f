/* Stand-in for the Baidu Map SDK (not served; see stubs/com/baidu/mapapi/map/MapView.java): a marker's image, by resource id. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
