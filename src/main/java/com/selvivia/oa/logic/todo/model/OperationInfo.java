/*
 * Describes one action offered on a to-do item: the URL it calls, whether it is hidden, whether it
 * needs an address and its kind. The kind can be set from the enum or from a lowercase string.
 */
package com.selvivia.oa.logic.todo.model;

public class OperationInfo {
	public enum OpertionType {
		SUBMIT, SAVE, AGREE, REJECT, TRANSFER, ADDSIGN, COMMENT
	}

	private String opUrl;
	private boolean isHidden;
	private boolean needAddress;
	private OpertionType opertionType;

	public boolean isNeedAddress() {
		return needAddress;
	}

	public void setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public OpertionType getOpertionType() {
		return opertionType;
	}

	public void setOpertionType(OpertionType opertionType) {
		this.opertionType = opertionType;
	}

	public String getOpUrl() {
		return opUrl;
	}

	public void setOpUrl(String opUrl) {
		this.opUrl = opUrl;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	/**
	 * Matching is exact and case-sensitive, so "Agree", null or an unknown word leaves the current
	 * type unchanged rather than clearing it.
	 */
	public void setOpertionType(String type) {
		if ("submit".equals(type)) {
			setOpertionType(OpertionType.SUBMIT);
		} else if ("save".equals(type)) {
			setOpertionType(OpertionType.SAVE);
		} else if ("agree".equals(type)) {
			setOpertionType(OpertionType.AGREE);
		} else if ("reject".equals(type)) {
			setOpertionType(OpertionType.REJECT);
		} else if ("transfer".equals(type)) {
			setOpertionType(OpertionType.TRANSFER);
		} else if ("addsign".equals(type)) {
			setOpertionType(OpertionType.ADDSIGN);
		} else if ("comment".equals(type)) {
			setOpertionType(OpertionType.COMMENT);
		}
	}

}
