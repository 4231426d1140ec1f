/* Stand-in for the Baidu Map SDK (not served; see stubs/com/baidu/mapapi/map/MapView.java): route searches; routing is the host's part, so each answers that no route was found. */
package com.baidu.mapapi.search.route;

public class RoutePlanSearch {
    private OnGetRoutePlanResultListener listener;

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        if (listener != null) listener.onGetWalkingRouteResult(new WalkingRouteResult());
        return true;
    }

    public boolean transitSearch(TransitRoutePlanOption option) {
        if (listener != null) listener.onGetTransitRouteResult(new TransitRouteResult());
        return true;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        if (listener != null) listener.onGetDrivingRouteResult(new DrivingRouteResult());
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
