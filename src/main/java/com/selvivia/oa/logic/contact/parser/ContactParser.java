/*
 * Parses the contact list response and, when it holds at least one contact, stores the contacts
 * locally and advances the per-account sync cursor. The stored timestamp is what ContactLogic
 * sends on the next fetch.
 */
package com.selvivia.oa.logic.contact.parser;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.logic.parser.JsonParser;
import com.selvivia.oa.logic.contact.db.ContactDBHelper;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.util.SPDBHelper;

import java.util.List;

public class ContactParser extends JsonParser {

	@Override
	public void parseResponse(InfoResult infoResult, String result) {
		if (infoResult.isSuccess()) {
			List<ContactInfo> contactInfos = JSON.parseArray(result,
					ContactInfo.class);
			if (contactInfos != null && contactInfos.size() > 0) {
				String account = SPDBHelper.getInstance().getString(
						"account", null);
				final String time = SPDBHelper.getInstance().getString(
						"last_conatct_update_time" + account,
						"1970/01/01 00:00:00");
				// First full sync: clear any stale local contacts
				if ("1970/01/01 00:00:00".equals(time)) {
					new ContactDBHelper().deleteAll();
				}
				// The new cursor comes from the first contact only, and it is saved before the
				// insert.
				String timeStamp = contactInfos.get(0).getTimeStamp();
				SPDBHelper.getInstance().putString(
						"last_conatct_update_time" + account,
						timeStamp);

				new ContactDBHelper().insert(contactInfos);
				// The result handed back is the whole database after the insert, not just this
				// batch; an empty or failed response sets nothing.
				infoResult.setExtraObj(new ContactDBHelper().queryAll());
			}

		}
	}
}
