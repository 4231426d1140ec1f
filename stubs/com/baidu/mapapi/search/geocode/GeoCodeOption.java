/* Stand-in for the Baidu Map SDK (not served; see stubs/com/baidu/mapapi/map/MapView.java): an address to look up in a city. */
package com.baidu.mapapi.search.geocode;

public class GeoCodeOption {
    String city;
    String address;

    public GeoCodeOption city(String city) {
        this.city = city;
        return this;
    }

    public GeoCodeOption address(String address) {
        this.address = address;
        return this;
    }
}
