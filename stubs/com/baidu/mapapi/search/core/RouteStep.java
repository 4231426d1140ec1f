/* Stand-in for the Baidu Map SDK (not served; see stubs/com/baidu/mapapi/map/MapView.java): one step of a route, with its instructions. */
package com.baidu.mapapi.search.core;

public class RouteStep {
    protected String instructions = "";

    public String getInstructions() {
        return instructions;
    }
}
