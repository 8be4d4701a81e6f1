/*
 * Background task that turns one contact list into two views, returned together as an Object
 * array: an ordered list of department groups and a single list ordered by name.
 */
package com.selvivia.oa.logic.contact.logic;

import com.selvivia.oa.framework.asyncquery.Task;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactSortTask extends Task {

	private List<ContactInfo> contactInfos;

	public ContactSortTask(int action, Object subscriber,
			List<ContactInfo> contactInfos) {
		super(action, subscriber);
		this.contactInfos = contactInfos;
	}

	@Override
	public Object doInBackground() {
		// Both sorts reorder the caller's list in place, so grouping must run first; the
		// department groups are built before the name sort changes that order.
		List<List<ContactInfo>> byDepartment = sortByDepartment(contactInfos);
		List<ContactInfo> byName = sortByName(contactInfos);

		// Index 0 holds the name-sorted copy and index 1 the department groups.
		return new Object[] { byName, byDepartment };
	}

	private List<ContactInfo> sortByName(List<ContactInfo> contacts) {
		if (contacts != null && contacts.size() > 0) {
			Collections.sort(contacts, new Comparator<ContactInfo>() {

				// Names whose sort key starts with A-Z come before all others
				@Override
				public int compare(ContactInfo lhs, ContactInfo rhs) {
					int ret = 0;

					try {
						String lhsStr = HanziToPinyin.getInstance()
								.getSortKey(lhs.getDisplayName()).toUpperCase();
						String rhsStr = HanziToPinyin.getInstance()
								.getSortKey(rhs.getDisplayName()).toUpperCase();
						// an empty sort key (no name) counts as a non-letter
						char lhsFirst = lhsStr.isEmpty() ? '#' : lhsStr.charAt(0);
						char rhsFirst = rhsStr.isEmpty() ? '#' : rhsStr.charAt(0);
						if (!((lhsFirst <= 'Z' && lhsFirst >= 'A') || (rhsFirst <= 'Z'
								&& rhsFirst >= 'A'))) {
							// Neither key starts with A-Z, so the full uppercased keys are
							// compared as plain strings.
							ret = lhsStr.compareTo(rhsStr);
						} else if (lhsFirst <= 'Z' && lhsFirst >= 'A') {
							if (rhsFirst <= 'Z' && rhsFirst >= 'A') {
								ret = lhsStr.compareTo(rhsStr);
							} else {
								ret = -1;
							}
						} else {
							// Only the right key starts with a letter, so the left one sorts after
							// it; any exception above leaves ret at 0, and the pair counts as
							// equal.
							ret = 1;
						}
					} catch (Exception e) {

					}
					return ret;
				}
			});
		}

		// Returns a new list, so later changes to the caller's list do not reorder this result.
		return new ArrayList<ContactInfo>(contacts);
	}

	private List<List<ContactInfo>> sortByDepartment(List<ContactInfo> contacts) {
		if (contacts != null && contacts.size() > 0) {
			Collections.sort(contacts, new Comparator<ContactInfo>() {

				@Override
				public int compare(ContactInfo lhs, ContactInfo rhs) {
					int ret = 0;
					if (lhs.getDepartmentSort() != rhs.getDepartmentSort()) {
						// Lower departmentSort comes first; for example, 2 against 5 gives -3.
						// Equal values fall back to the position inside the department.
						ret = lhs.getDepartmentSort()
								- rhs.getDepartmentSort();
					} else {
						ret = lhs.getUserSortInDepartment()
								- rhs.getUserSortInDepartment();
					}

					return ret;
				}

			});
		}

		// LinkedHashMap keeps department names in first-seen order, so the groups follow the
		// sorted order; a name met again later joins its earlier group.
		Map<String, List<ContactInfo>> map = new LinkedHashMap<String, List<ContactInfo>>();

		for (ContactInfo contact : contacts) {
			String key = contact.getDepartment();
			if (map.containsKey(key)) {
				List<ContactInfo> conList = map.get(key);
				conList.add(contact);
			} else {
				List<ContactInfo> conListTemp = new ArrayList<ContactInfo>();
				conListTemp.add(contact);
				map.put(key, conListTemp);
			}
		}

		Set<String> keySet = map.keySet();
		Iterator<String> itr = keySet.iterator();

		List<List<ContactInfo>> conList = new ArrayList<List<ContactInfo>>();
		while (itr.hasNext()) {
			conList.add(map.get(itr.next()));
		}

		return conList;
	}

}
