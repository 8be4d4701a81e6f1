/*
 * Holds one request's outcome for the screen that receives it. A new instance reports failure,
 * with a null description and a null extra, until a parser sets them.
 */
package com.selvivia.oa.framework.logic;

/**
 * The outcome of a request: the success flag, the server's description and what the parser
 * extracted.
 */
public class InfoResult {

	private boolean success;
	private String desc;
	private Object extraObj;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Object getExtraObj() {
		return extraObj;
	}

	public void setExtraObj(Object extraObj) {
		this.extraObj = extraObj;
	}
}
