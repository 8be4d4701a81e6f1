/*
 * Keeps a local table of contacts, split by the logged-in account. Every read, write and delete
 * filters on the user_account column, using the "account" value read from SPDBHelper at call time.
 * insert applies a batch of changes from contact records: type 1 updates the row when isExist
 * finds it and inserts it otherwise, and type 2 deletes it. queryAll rebuilds ContactInfo objects
 * from the current account's rows. deleteAll clears only that account's rows. All database access
 * goes through the shared BaseDAO instance.
 */
package com.selvivia.oa.logic.contact.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selvivia.oa.framework.db.BaseDAO;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.util.SPDBHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactDBHelper {

	private static final String TAG = "ContactDBHelper";

	public static final String TABLE_NAME = "contact_info";

	private static final String COLUMN_ID = "id";
	private static final String COLUMN_NAME_CN = "nameCN"; // 中文名
	private static final String COLUMN_NAME_EN = "nameEN"; // 英文名
	private static final String COLUMN_NAME_LOGIN = "nameLogin";
	private static final String COLUMN_AVATAR = "avatar"; // 头像
	private static final String COLUMN_JOB = "job"; // 职位
	private static final String COLUMN_JOB_EN = "job_en"; // 职位英文
	private static final String COLUMN_DEPARTMENT = "department"; // 部门
	private static final String COLUMN_DEPARTMENT_EN = "department_en"; // 部门英文

	private static final String COLUMN_DEPARTMENT_ID = "departmentId"; // 部门ID
	private static final String COLUMN_MOBILE = "mobile";
	private static final String COLUMN_EMAIL = "email";
	private static final String COLUMN_OPH = "oph";
	private static final String COLUMN_QQ = "qq";
	private static final String COLUMN_WECHAT = "wechat";
	private static final String COLUMN_FAX = "fax";

	private static final String COLUMN_USER_ORDER_IN_DEPARTMENT = "userOrderInDepartment"; // 用户在部门的排序位置
	private static final String COLUMN_DEPARTMENT_ORDER = "departmentOrder"; // 部门排序位置
	private static final String COLUMN_USER_ACCOUNT = "user_account";

	/**
	 * The table has no primary key or unique constraint. Keeping one row per (id, account) pair
	 * depends entirely on insert checking isExist before it writes. The two order columns are
	 * INTEGER and all other columns are TEXT.
	 */
	public static final String TABLE_CREATE_SQL = "CREATE TABLE " + TABLE_NAME
			+ "(" + COLUMN_ID + " TEXT," + COLUMN_NAME_CN + " TEXT,"
			+ COLUMN_NAME_EN + " TEXT," + COLUMN_NAME_LOGIN + " TEXT,"
			+ COLUMN_AVATAR + " TEXT," + COLUMN_JOB + " TEXT,"
			+ COLUMN_DEPARTMENT + " TEXT," + COLUMN_JOB_EN + " TEXT,"
			+ COLUMN_DEPARTMENT_EN + " TEXT," + COLUMN_DEPARTMENT_ID + " TEXT,"
			+ COLUMN_MOBILE + " TEXT," + COLUMN_EMAIL + " TEXT," + COLUMN_OPH
			+ " TEXT," + COLUMN_QQ + " TEXT," + COLUMN_WECHAT + " TEXT,"
			+ COLUMN_FAX + " TEXT," + COLUMN_DEPARTMENT_ORDER + " INTEGER,"
			+ COLUMN_USER_ORDER_IN_DEPARTMENT + " INTEGER,"
			+ COLUMN_USER_ACCOUNT + " TEXT)";

	private BaseDAO baseDAO = null;

	public ContactDBHelper() {
		super();
		baseDAO = BaseDAO.getInstance();
	}

	/**
	 * Only rows tagged with the current account are removed, so other accounts' cached contacts
	 * survive. Any exception is printed and swallowed.
	 */
	public void deleteAll() {
		try {
			String userAccount = SPDBHelper.getInstance().getString("account",
					null);
			baseDAO.delete(TABLE_NAME, COLUMN_USER_ACCOUNT + "=?",
					new String[] { userAccount });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty list returns at once. The account is read once and used for every row in the
	 * batch.
	 */
	public void insert(List<ContactInfo> contactList) {
		if (contactList == null || contactList.size() == 0)
			return;

		String currentUserAccount = SPDBHelper.getInstance().getString(
				"account", null);

		for (ContactInfo contactInfo : contactList) {

			// Entries with an empty or null id are skipped. Types other than 1 and 2 are ignored.
			if (!TextUtils.isEmpty(contactInfo.getId())) {
				// 新增或更新
				if (contactInfo.getType() == 1) {
					// isExist reads the account again and looks for the same id under it. For
					// example, id "42" of type 1 updates the existing row for this account, or
					// inserts a new row if there is none.
					if (isExist(contactInfo.getId())) {
						// 更新
						ContentValues cv = new ContentValues();
						cv.put(COLUMN_ID, contactInfo.getId());
						cv.put(COLUMN_NAME_CN, contactInfo.getNameCN());
						cv.put(COLUMN_NAME_EN, contactInfo.getNameEN());
						cv.put(COLUMN_NAME_LOGIN, contactInfo.getLoginName());
						cv.put(COLUMN_AVATAR, contactInfo.getAvatar());
						cv.put(COLUMN_JOB, contactInfo.getJob());
						cv.put(COLUMN_DEPARTMENT, contactInfo.getDepartment());
						cv.put(COLUMN_JOB_EN, contactInfo.getJobEN());
						cv.put(COLUMN_DEPARTMENT_EN,
								contactInfo.getDepartmentEN());
						cv.put(COLUMN_DEPARTMENT_ID,
								contactInfo.getDepartmentId());
						cv.put(COLUMN_MOBILE, contactInfo.getMobile());
						cv.put(COLUMN_EMAIL, contactInfo.getEmail());
						cv.put(COLUMN_OPH, contactInfo.getOph());
						cv.put(COLUMN_QQ, contactInfo.getQq());
						cv.put(COLUMN_WECHAT, contactInfo.getWechat());
						cv.put(COLUMN_FAX, contactInfo.getFax());
						cv.put(COLUMN_DEPARTMENT_ORDER,
								contactInfo.getDepartmentSort());
						cv.put(COLUMN_USER_ORDER_IN_DEPARTMENT,
								contactInfo.getUserSortInDepartment());
						// The account column is written again, so the row stays within the current
						// account's set.
						cv.put(COLUMN_USER_ACCOUNT, currentUserAccount);
						// The update is filtered on both id and account, so a contact with the
						// same id cached under another account is not touched.
						baseDAO.update(TABLE_NAME, cv, COLUMN_ID + "=? AND "
								+ COLUMN_USER_ACCOUNT + "=?", new String[] {
								contactInfo.getId(), currentUserAccount });
					} else {
						// 新增
						ContentValues cvNew = new ContentValues();
						cvNew.put(COLUMN_ID, contactInfo.getId());
						cvNew.put(COLUMN_NAME_CN, contactInfo.getNameCN());
						cvNew.put(COLUMN_NAME_EN, contactInfo.getNameEN());
						cvNew.put(COLUMN_NAME_LOGIN, contactInfo.getLoginName());
						cvNew.put(COLUMN_AVATAR, contactInfo.getAvatar());
						cvNew.put(COLUMN_JOB, contactInfo.getJob());
						cvNew.put(COLUMN_DEPARTMENT, contactInfo.getDepartment());
						cvNew.put(COLUMN_JOB_EN, contactInfo.getJobEN());
						cvNew.put(COLUMN_DEPARTMENT_EN,
								contactInfo.getDepartmentEN());
						cvNew.put(COLUMN_DEPARTMENT_ID,
								contactInfo.getDepartmentId());
						cvNew.put(COLUMN_MOBILE, contactInfo.getMobile());
						cvNew.put(COLUMN_EMAIL, contactInfo.getEmail());
						cvNew.put(COLUMN_OPH, contactInfo.getOph());
						cvNew.put(COLUMN_QQ, contactInfo.getQq());
						cvNew.put(COLUMN_WECHAT, contactInfo.getWechat());
						cvNew.put(COLUMN_FAX, contactInfo.getFax());
						cvNew.put(COLUMN_DEPARTMENT_ORDER,
								contactInfo.getDepartmentSort());
						cvNew.put(COLUMN_USER_ORDER_IN_DEPARTMENT,
								contactInfo.getUserSortInDepartment());
						cvNew.put(COLUMN_USER_ACCOUNT, currentUserAccount);
						baseDAO.insert(TABLE_NAME, cvNew);
					}
				}
				// 删除
				else if (contactInfo.getType() == 2){
					// The delete is also filtered on id and account, so only this account's copy
					// of the contact is removed.
					if (isExist(contactInfo.getId())) {
						baseDAO.delete(TABLE_NAME, COLUMN_ID + "=? AND "
								+ COLUMN_USER_ACCOUNT + "=?", new String[] {
								contactInfo.getId(), currentUserAccount });
					}
				}	
			}
		}
	}

	/**
	 * Returns an empty list, never null, when there are no rows or when the query fails. The
	 * cursor is closed in finally on every path.
	 */
	public List<ContactInfo> queryAll() {
		List<ContactInfo> contactList = new ArrayList<ContactInfo>();
		Cursor cursor = null;
		try {
			String userAccount = SPDBHelper.getInstance().getString("account",
					null);
			// Passing null for the columns selects all of them. No ordering is requested, so rows
			// come back in whatever order the database returns them.
			cursor = baseDAO.query(TABLE_NAME, null, COLUMN_USER_ACCOUNT
					+ "=?", new String[] { userAccount }, null, null, null);
			while (cursor.moveToNext()) {
				ContactInfo contactInfo = new ContactInfo();
				contactInfo
						.setId(cursor.getString(cursor.getColumnIndex(COLUMN_ID)));
				contactInfo.setNameCN(cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_CN)));
				contactInfo.setNameEN(cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_EN)));
				contactInfo.setLoginName(cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_LOGIN)));
				contactInfo.setAvatar(cursor.getString(cursor
						.getColumnIndex(COLUMN_AVATAR)));
				contactInfo
						.setJob(cursor.getString(cursor.getColumnIndex(COLUMN_JOB)));
				contactInfo.setDepartment(cursor.getString(cursor
						.getColumnIndex(COLUMN_DEPARTMENT)));
				contactInfo.setJobEN(cursor.getString(cursor
						.getColumnIndex(COLUMN_JOB_EN)));
				contactInfo.setDepartmentEN(cursor.getString(cursor
						.getColumnIndex(COLUMN_DEPARTMENT_EN)));
				contactInfo.setDepartmentId(cursor.getString(cursor
						.getColumnIndex(COLUMN_DEPARTMENT_ID)));
				contactInfo.setMobile(cursor.getString(cursor
						.getColumnIndex(COLUMN_MOBILE)));
				contactInfo.setEmail(cursor.getString(cursor
						.getColumnIndex(COLUMN_EMAIL)));
				contactInfo
						.setOph(cursor.getString(cursor.getColumnIndex(COLUMN_OPH)));
				contactInfo
						.setQq(cursor.getString(cursor.getColumnIndex(COLUMN_QQ)));
				contactInfo.setWechat(cursor.getString(cursor
						.getColumnIndex(COLUMN_WECHAT)));
				contactInfo.setFax(cursor.getString(cursor
						.getColumnIndex(COLUMN_FAX)));
				// The two sort positions are read as ints into the department and in-department
				// order fields.
				contactInfo.setDepartmentSort(cursor.getInt(cursor
						.getColumnIndex(COLUMN_DEPARTMENT_ORDER)));
				contactInfo.setUserSortInDepartment(cursor.getInt(cursor
						.getColumnIndex(COLUMN_USER_ORDER_IN_DEPARTMENT)));
				contactList.add(contactInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return contactList;
	}


	/**
	 * 查找是否存在
	 * 
	 * @param contactId
	 * @return
	 */
	private boolean isExist(String contactId) {
		// Only the id column is fetched, because the result only needs a row count. Exceptions are
		// not caught here and pass up to insert.
		Cursor cursor = null;
		try {
			String userAccount = SPDBHelper.getInstance().getString("account",
					null);
			cursor = baseDAO.query(TABLE_NAME, new String[] { COLUMN_ID },
					COLUMN_ID + "=? AND " + COLUMN_USER_ACCOUNT + "=?",
					new String[] { contactId, userAccount }, null, null, null);
			// Any count above zero gives true, so duplicate rows for the same id and account also
			// count as existing.
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
