/* Stand-in for the Baidu Location SDK's callback (see LocationClient). */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
