/*
 * Holds the server address, file upload address, logo and name of the verified server as plain
 * strings. Nothing here checks or normalises them, so an address keeps the exact form the user
 * typed or the reply carried.
 */
package com.selvivia.oa.logic.more.model;

/**
 * The verified server, filled by fastjson from the verify reply plus the typed serverAddress.
 */
public class ServerInfo {

	private String serverAddress;
	private String fileUploadAddress;
	private String logo;
	private String name;

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getFileUploadAddress() {
		return fileUploadAddress;
	}

	public void setFileUploadAddress(String fileUploadAddress) {
		this.fileUploadAddress = fileUploadAddress;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
