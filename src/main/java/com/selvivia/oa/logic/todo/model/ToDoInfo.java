/*
 * Holds one to-do list entry as five strings: title, date, person, app name and the document
 * address. The date stays unparsed text. fastjson matches JSON keys to these property names, so
 * renaming a getter/setter pair changes the key it reads.
 */
package com.selvivia.oa.logic.todo.model;

/**
 * One entry of a to-do list, filled by fastjson.
 */
public class ToDoInfo {

	private String title;
	private String date;
	private String person;
	private String appName;
	private String docUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}
}
