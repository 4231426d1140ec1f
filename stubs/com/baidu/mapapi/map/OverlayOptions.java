/* Stand-in for the Baidu Map SDK (not served; see stubs/com/baidu/mapapi/map/MapView.java): what is put on the map. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
