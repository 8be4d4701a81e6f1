/*
 * Holds the latest version's numeric code and name, its change log and its download address. The
 * code is an int, so it can be compared numerically with the installed code from
 * APKUtil.getVerCode().
 */
package com.selvivia.oa.logic.more.model;

/**
 * The latest client version, filled by fastjson.
 */
public class VersionInfo {

	/**
	 * An int field starts at zero, so this reads 0 when the reply has no versionCode key.
	 */
	private int versionCode;
	private String versionName;
	private String log;
	private String downloadUrl;

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
