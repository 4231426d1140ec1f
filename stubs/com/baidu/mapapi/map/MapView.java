/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi), which no registry serves. A map view that
 * shows nothing: its BaiduMap keeps what the screen puts on it, route and geocode searches answer
 * that nothing was found, and drawing, routing and the hand-off to map apps are left to the host.
 * Only the members MapActivity calls are here.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }
}
