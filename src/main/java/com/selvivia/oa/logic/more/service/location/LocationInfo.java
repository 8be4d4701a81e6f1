/*
 * Holds one position fix: latitude and longitude as doubles, plus a free-text address description.
 * Both coordinates start at 0.0, so a fix that was never set reads as 0,0 rather than null.
 */
package com.selvivia.oa.logic.more.service.location;

public class LocationInfo {

	private double latitude;
	private double longitude;
	private String addressDesc;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddressDesc() {
		return addressDesc;
	}

	public void setAddressDesc(String addressDesc) {
		this.addressDesc = addressDesc;
	}
}
