/*
 * Holds two strings for one banner advert: a picture address and a detail address. Each getter
 * returns what its setter last stored, or null if it was never set.
 */
package com.selvivia.oa.logic.home.model;

/**
 * One home banner advert, filled by fastjson.
 */
public class AdvertInfo {

	private String picUrl;
	private String detailUrl;

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}
}
