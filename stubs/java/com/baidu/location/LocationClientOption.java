// Stand-in for Baidu's LocationClientOption, written from its caller (LocationManager). Only the
// address flag matters to the stand-in client; the platform fix has no other such setting.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean isNeedAddress;

	public void setCoorType(String coorType) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setTimeOut(int timeOut) {
	}
}
