/*
 * Plain data holder for one app in the library list, filled by fastjson through the setters, so
 * absent keys stay null. It is Serializable with a fixed serialVersionUID, so it can be stored in
 * a Bundle or an Intent extra. Compatible field changes do not break existing serialized forms.
 */
package com.selvivia.oa.logic.applibrary.model;

import java.io.Serializable;

/**
 * One app of the app library, filled by fastjson from the app list.
 */
public class AppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String appPath;
	private String name;
	private String img;
	private String version;
	private String desc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppPath() {
		return appPath;
	}

	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
