/*
 * Plain data holder for one entry of an app's document lists. fastjson fills it through the
 * setters by property name, so each setter name decides which JSON key it receives. Keys absent
 * from the JSON leave their field null.
 */
package com.selvivia.oa.logic.applibrary.model;

/**
 * One document of an app's lists, filled by fastjson.
 */
public class AppDetailInfo {

	private String title;
	private String finish;
	private String person;
	private String appStatus;
	private String docUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFinish() {
		return finish;
	}

	public void setFinish(String finish) {
		this.finish = finish;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getAppStatus() {
		return appStatus;
	}

	public void setAppStatus(String appStatus) {
		this.appStatus = appStatus;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}
}
