// Stand-in for Baidu's location listener, written from its caller (LocationManager).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
