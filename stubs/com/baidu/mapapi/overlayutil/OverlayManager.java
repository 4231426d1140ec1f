/* Stand-in for the Baidu Map SDK (not served; see stubs/com/baidu/mapapi/map/MapView.java): the base of the route overlays (Baidu ships them as demo sources); keeps the route line, draws nothing. */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;

public abstract class OverlayManager<L> implements BaiduMap.OnMarkerClickListener {
    protected final BaiduMap map;
    protected L line;

    public OverlayManager(BaiduMap map) {
        this.map = map;
    }

    public void setData(L line) {
        this.line = line;
    }

    public void addToMap() {
    }

    public void zoomToSpan() {
    }

    /** null: the default start icon. */
    public BitmapDescriptor getStartMarker() {
        return null;
    }

    /** null: the default end icon. */
    public BitmapDescriptor getTerminalMarker() {
        return null;
    }
}
