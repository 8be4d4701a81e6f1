// Stand-in for Baidu's BDLocation, written from its caller (LocationManager): a fix taken from
// the platform's android.location.LocationManager.
package com.baidu.location;

public class BDLocation {

	/** Success with a fix (the real SDK's GPS code). */
	static final int TypeGpsLocation = 61;
	/** No fix available. */
	static final int TypeCriteriaException = 62;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String addrStr;

	BDLocation(int locType, double latitude, double longitude, String addrStr) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
