/*
 * Starts the three contact operations: an incremental server fetch whose response ContactParser
 * stores into the local database, a background read of that database, and a background sort. The
 * two background jobs are handed to TaskExecutor with the caller's subscriber and an R.id action.
 */
package com.selvivia.oa.logic.contact.logic;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.asyncquery.TaskExecutor;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.volley.InfoResultRequest;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.logic.contact.parser.ContactParser;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.SPDBHelper;

import java.net.URLEncoder;
import java.util.List;

public class ContactLogic extends BaseLogic {

	public void getContactList() {
		String account = SPDBHelper.getInstance().getString("account",
				null);
		// Per-account sync cursor that ContactParser writes; the epoch default makes the first
		// call a full download.
		final String time = SPDBHelper.getInstance().getString(
				"last_conatct_update_time" + account,
				"1970/01/01 00:00:00");
		InfoResultRequest serverRequest = new InfoResultRequest(
				R.id.queryContactFromServer,
				Constants.GET_CONTACT_LIST_URL() + "&lastTimeStamp="
						+ URLEncoder.encode(time), new ContactParser(), this);
		sendRequest(serverRequest, R.id.queryContactFromServer);
	}

	public void getLocalContactList(Object subscriber) {
		TaskExecutor.getInstance().execute(
				new ContactQueryTask(R.id.queryContactFromLocal, subscriber));
	}

	public void sortContactList(Object subscriber,
			List<ContactInfo> contactInfos) {
		TaskExecutor.getInstance().execute(
				new ContactSortTask(R.id.sortContact, subscriber, contactInfos));
	}

}
