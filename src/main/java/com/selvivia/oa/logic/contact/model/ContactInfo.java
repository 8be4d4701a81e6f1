/*
 * Plain data holder for one contact. It is used both for the sync reply and for rows read back
 * from the contact table. getDisplayName picks the name to show for the device language. Text
 * fields stay null when the source lacks them, and the three int fields default to 0.
 */
package com.selvivia.oa.logic.contact.model;

import android.text.TextUtils;

import com.selvivia.oa.util.APKUtil;

import java.io.Serializable;

/**
 * One contact, filled by fastjson from the contact sync or read back from ContactDBHelper.
 * type 1 adds or updates the contact, 2 deletes it; timeStamp is the sync time of the reply.
 */
public class ContactInfo implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String nameCN;
	private String nameEN;
	private String loginName;
	private String avatar;
	private String job;
	private String jobEN;
	private String department;
	private String departmentEN;
	private String departmentId;
	private String mobile;
	private String email;
	private String oph;
	private String qq;
	private String wechat;
	private String fax;
	/**
	 * Kept as the text the server sent; no parsing or comparison happens here.
	 */
	private String timeStamp;
	/**
	 * Sort keys for ordering departments, and contacts within one department. Each is 0 when not
	 * given.
	 */
	private int departmentSort;
	private int userSortInDepartment;
	/**
	 * 0 when the source omits it, which is neither of the two values the class comment defines.
	 */
	private int type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNameCN() {
		return nameCN;
	}

	public void setNameCN(String nameCN) {
		this.nameCN = nameCN;
	}

	public String getNameEN() {
		return nameEN;
	}

	public void setNameEN(String nameEN) {
		this.nameEN = nameEN;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getJobEN() {
		return jobEN;
	}

	public void setJobEN(String jobEN) {
		this.jobEN = jobEN;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getDepartmentEN() {
		return departmentEN;
	}

	public void setDepartmentEN(String departmentEN) {
		this.departmentEN = departmentEN;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOph() {
		return oph;
	}

	public void setOph(String oph) {
		this.oph = oph;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWechat() {
		return wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getDepartmentSort() {
		return departmentSort;
	}

	public void setDepartmentSort(int departmentSort) {
		this.departmentSort = departmentSort;
	}

	public int getUserSortInDepartment() {
		return userSortInDepartment;
	}

	public void setUserSortInDepartment(int userSortInDepartment) {
		this.userSortInDepartment = userSortInDepartment;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The Chinese name when the device language is Chinese or there is no English name, else the
	 * English name; "" rather than null.
	 */
	public String getDisplayName() {
		// TextUtils.isEmpty treats both null and "" as empty. Example: on a non-Chinese device
		// with nameEN "", the Chinese name is returned. With both names null, the result is "".
		String name = APKUtil.isChineseLanguage() || TextUtils.isEmpty(nameEN) ? nameCN : nameEN;
		return name == null ? "" : name;
	}
}
