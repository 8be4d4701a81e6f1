/*
 * Holds an applicant's details from a to-do document as six strings: name, employee id, job,
 * department, application date and mobile number. Nothing is parsed or validated, so appdate stays
 * raw text. DocumentInfo keeps one instance of this class, and fields that were never set stay
 * null.
 */
package com.selvivia.oa.logic.todo.model;

/**
 * The applicant of a document (applierInfo div); job comes from the title element.
 */
public class ApplicantInfo {

	private String name;
	private String employeeid;
	private String job;
	private String dept;
	private String appdate;
	private String mobile;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmployeeid() {
		return employeeid;
	}

	public void setEmployeeid(String employeeid) {
		this.employeeid = employeeid;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getDept() {
		return dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
	}

	public String getAppdate() {
		return appdate;
	}

	public void setAppdate(String appdate) {
		this.appdate = appdate;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
