/*
 * Holds one approval step as five strings: the date, two node names, the action taken and the
 * comments. DocumentInfo keeps these steps as a list, in the order the parser adds them. The date
 * is kept as unparsed text, exactly as it was read.
 */
package com.selvivia.oa.logic.todo.model;

/**
 * One approval step of a document (xmlcom element).
 */
public class ApproveInfo {

	private String date;
	private String curnodename;
	private String nodename;
	private String actionname;
	private String comments;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setCurnodename(String curnodename) {
		this.curnodename = curnodename;
	}

	public String getNodename() {
		return nodename;
	}

	public void setNodename(String nodename) {
		this.nodename = nodename;
	}

	public String getActionname() {
		return actionname;
	}

	public void setActionname(String actionname) {
		this.actionname = actionname;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
