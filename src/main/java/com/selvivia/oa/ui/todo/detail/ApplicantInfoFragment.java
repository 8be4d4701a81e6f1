/*
 * Shows who filed a document and lets the user phone or text them. setDocumentInfo keeps the
 * ApplicantInfo, and init copies each of its non-empty fields into an injected text view, so the
 * info must be set before init runs or nothing appears. Taps on the number, the phone icon or the
 * SMS icon open a dialer or a messaging app for that number.
 */
package com.selvivia.oa.ui.todo.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.todo.model.ApplicantInfo;
import com.selvivia.oa.logic.todo.model.DocumentInfo;

public class ApplicantInfoFragment extends BasicFragment {
	@ViewInject(R.id.name_txt)
	private TextView nameTxt;
	@ViewInject(R.id.id_txt)
	private TextView idTxt;
	@ViewInject(R.id.job_txt)
	private TextView jobTxt;
	@ViewInject(R.id.dept_txt)
	private TextView deptTxt;
	@ViewInject(R.id.date_txt)
	private TextView dateTxt;
	@ViewInject(R.id.mobile_txt)
	private TextView mobileTxt;

	/**
	 * Null until setDocumentInfo runs; init and onClick both skip their work while it is null.
	 */
	private ApplicantInfo applicantInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container, R.layout.fragment_applicant_info,
				this);
	}

	@Override
	protected void init(View v) {
		super.init(v);
		if (applicantInfo != null) {
			// Null or empty fields are skipped, so the layout's own text stays in that view.
			if (!TextUtils.isEmpty(applicantInfo.getName())) {
				nameTxt.setText(applicantInfo.getName());
			}
			if (!TextUtils.isEmpty(applicantInfo.getEmployeeid())) {
				idTxt.setText(applicantInfo.getEmployeeid());
			}
			if (!TextUtils.isEmpty(applicantInfo.getJob())) {
				jobTxt.setText(applicantInfo.getJob());
			}
			if (!TextUtils.isEmpty(applicantInfo.getDept())) {
				deptTxt.setText(applicantInfo.getDept());
			}
			if (!TextUtils.isEmpty(applicantInfo.getAppdate())) {
				dateTxt.setText(applicantInfo.getAppdate());
			}
			if (!TextUtils.isEmpty(applicantInfo.getMobile())) {
				mobileTxt.setText(applicantInfo.getMobile());
			}
		}
	}

	@OnClick({R.id.mobile_txt, R.id.mobile_img, R.id.sms_img})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.mobile_txt:
		case R.id.mobile_img:
			if (applicantInfo != null && !TextUtils.isEmpty(applicantInfo.getMobile())) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call, so no call permission is needed.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ applicantInfo.getMobile()));
				startActivity(intent);
			}
			break;
		case R.id.sms_img:
			if (applicantInfo != null && !TextUtils.isEmpty(applicantInfo.getMobile())) {
				// The smsto: scheme with ACTION_SENDTO limits the chooser to apps that can text
				// that number.
				Uri uri = Uri.parse("smsto:" + applicantInfo.getMobile());
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	public void setDocumentInfo(DocumentInfo documentInfo) {
		// documentInfo must be non-null. Views already filled are not updated until the next init.
		applicantInfo = documentInfo.getApplicantInfo();
	}
}
