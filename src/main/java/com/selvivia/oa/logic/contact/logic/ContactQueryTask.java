/*
 * Background task that reads every contact stored by ContactDBHelper and returns that list as its
 * result.
 */
package com.selvivia.oa.logic.contact.logic;

import com.selvivia.oa.framework.asyncquery.Task;
import com.selvivia.oa.logic.contact.db.ContactDBHelper;

public class ContactQueryTask extends Task {

	public ContactQueryTask(int action, Object subscriber) {
		super(action, subscriber);
	}

	@Override
	public Object doInBackground() {
		return new ContactDBHelper().queryAll();
	}

}
