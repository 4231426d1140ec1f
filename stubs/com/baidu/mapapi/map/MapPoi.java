/* Stand-in for the Baidu Map SDK (not served; see stubs/com/baidu/mapapi/map/MapView.java): a point of interest tapped on the map (type only). */
package com.baidu.mapapi.map;

public class MapPoi {
}
