/*
 * Holds the home screen's per-user counts and summary strings, which HomeInfoParser fills through
 * fastjson's JSON.parseObject. Each @JSONField name ties a snake_case key in the response to a
 * field. Renaming a Java field therefore does not change the JSON it reads, but changing an
 * annotation does.
 */
package com.selvivia.oa.logic.home.model;

import com.alibaba.fastjson.annotation.JSONField;

public class HomeInfo {

	private String userID;
	/**
	 * Read from the key news_number even though the field and its accessors say newNumber; a
	 * missing key leaves the int at 0.
	 */
	@JSONField(name = "news_number")
	private int newNumber;
	@JSONField(name = "notice_number")
	private int noticeNumber;
	@JSONField(name = "todo_number")
	private int todoNumber;
	@JSONField(name = "todo_summary")
	private String todoSummary;
	@JSONField(name = "news_summary")
	private String newsSummary;
	@JSONField(name = "notice_summary")
	private String noticeSummary;
	@JSONField(name = "fillin_summary")
	private String fillinSummary;
	@JSONField(name = "applibrary_summary")
	private String applibrarySummary;
	@JSONField(name = "contact_summary")
	private String contactSummary;

	/**
	 * fastjson creates the object through this no-argument constructor and then fills it through
	 * the setters.
	 */
	public HomeInfo() {
		super();
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public int getNewNumber() {
		return newNumber;
	}

	public void setNewNumber(int newNumber) {
		this.newNumber = newNumber;
	}

	public int getNoticeNumber() {
		return noticeNumber;
	}

	public void setNoticeNumber(int noticeNumber) {
		this.noticeNumber = noticeNumber;
	}

	public int getTodoNumber() {
		return todoNumber;
	}

	public void setTodoNumber(int todoNumber) {
		this.todoNumber = todoNumber;
	}

	public String getTodoSummary() {
		return todoSummary;
	}

	public void setTodoSummary(String todoSummary) {
		this.todoSummary = todoSummary;
	}

	public String getNewsSummary() {
		return newsSummary;
	}

	public void setNewsSummary(String newsSummary) {
		this.newsSummary = newsSummary;
	}

	public String getNoticeSummary() {
		return noticeSummary;
	}

	public void setNoticeSummary(String noticeSummary) {
		this.noticeSummary = noticeSummary;
	}

	public String getFillinSummary() {
		return fillinSummary;
	}

	public void setFillinSummary(String fillinSummary) {
		this.fillinSummary = fillinSummary;
	}

	public String getApplibrarySummary() {
		return applibrarySummary;
	}

	public void setApplibrarySummary(String applibrarySummary) {
		this.applibrarySummary = applibrarySummary;
	}

	public String getContactSummary() {
		return contactSummary;
	}

	public void setContactSummary(String contactSummary) {
		this.contactSummary = contactSummary;
	}

}
