/*
 * Bundles everything read for one to-do document: the operations offered, the applicant, the
 * approval history, the form controls and the attachments, plus its detail address. The lists are
 * stored by reference, so changes made through a getter's list are seen by everyone holding this
 * object. This includes changes such as image paths added to a FormInfo. No list is created here,
 * and each one is null until it is set.
 */
package com.selvivia.oa.logic.todo.model;

import java.util.List;

/**
 * A to-do document as TodoDetailParser reads it.
 */
public class DocumentInfo {

	private List<OperationInfo> operationInfos;
	private ApplicantInfo applicantInfo;
	private List<ApproveInfo> approveInfos;
	private List<FormInfo> formInfos;
	private List<AttachInfo> attachInfos;
	private String detailUrl;

	public List<OperationInfo> getOperationInfos() {
		return operationInfos;
	}

	public void setOperationInfos(List<OperationInfo> operationInfos) {
		this.operationInfos = operationInfos;
	}

	public ApplicantInfo getApplicantInfo() {
		return applicantInfo;
	}

	public void setApplicantInfo(ApplicantInfo applicantInfo) {
		this.applicantInfo = applicantInfo;
	}

	public List<ApproveInfo> getApproveInfos() {
		return approveInfos;
	}

	public void setApproveInfos(List<ApproveInfo> approveInfos) {
		this.approveInfos = approveInfos;
	}

	public List<FormInfo> getFormInfos() {
		return formInfos;
	}

	public void setFormInfos(List<FormInfo> formInfos) {
		this.formInfos = formInfos;
	}

	public List<AttachInfo> getAttachInfos() {
		return attachInfos;
	}

	public void setAttachInfos(List<AttachInfo> attachInfos) {
		this.attachInfos = attachInfos;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}
}
