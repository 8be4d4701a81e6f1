/*
 * Runs the contacts tab in the Chinese locale against the test server. It covers the A–Z list and
 * the department view; search by name, pinyin, department and department id; the letter bar; the
 * contact detail screen with its dial, SMS and mail intents; and the refetch from settings. Some
 * tests seed the device first through loginWithStored, writing a contact array into the database
 * and a sync time into preferences before logging in. That way the first screen shows the stored
 * copy, and the sync then merges the server's changes into it. Screens are read back as strings
 * through rows and groups, built from fresh adapter views and compared inside waitFor while the
 * sync runs.
 */
package com.selvivia.oa.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.logic.contact.db.ContactDBHelper;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.util.SPDBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Contacts tab in Chinese, so names, departments and their pinyin all take part. */
@Config(qualifiers = "zh-rCN")
public class ContactTest extends AppTestCase {

	/**
	 * This is the preference key that holds the last contact sync time for the test account. Tests
	 * seed it before login and read it after a sync.
	 */
	private static final String TS = "last_conatct_update_timezhangsan";

	/**
	 * Launcher → server → login as zhangsan, with a copy of contacts stored on the device by an
	 * earlier session (JSON ContactInfo array) and the timestamp of its last sync.
	 */
	private MainTabActivity loginWithStored(String json, String lastSync) throws Exception {
		LoginActivity login = setServer();
		SPDBHelper.getInstance().putString("account", "zhangsan");
		// Both values are written before login, so the contact load that follows login already
		// finds them.
		SPDBHelper.getInstance().putString(TS, lastSync);
		new ContactDBHelper().insert(JSON.parseArray(json, ContactInfo.class));
		return login(login, "zhangsan", "123456");
	}

	/**
	 * Builds one contact in fastjson's lenient form (bare keys, single-quoted strings) with type
	 * 1. The more argument is appended raw inside the object, so it must be empty or start with a
	 * comma, as in ",qq:'…'".
	 */
	private static String stored(String id, String name, String job, String dept, int sort, String more) {
		return "{id:'" + id + "',type:1,nameCN:'" + name + "',job:'" + job + "',department:'" + dept
				+ "',departmentSort:" + sort + more + "}";
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The A–Z rows as the list shows them: "letter name/job", the letter only where a group starts. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// Adapter rows without a name view are not contacts, so they are skipped.
			if (row.findViewById(R.id.tv_contact_name) != null) {
				TextView letter = row.findViewById(R.id.tv_letter);
				// The letter is added only when it is visible. In ALL, for example, the second
				// contact under Z appears as just "name/job".
				rows.add((letter.getVisibility() == View.VISIBLE ? letter.getText() + " " : "") + text(row, R.id.tv_contact_name)
						+ "/" + text(row, R.id.tv_contact_position));
			}
		}
		return rows;
	}

	/** The department groups as shown: "department: names". */
	private static List<String> groups(ExpandableListView list) {
		List<String> groups = new ArrayList<String>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// The group title uses the same tv_letter id as the A–Z rows, and each group is asked
			// for as expanded.
			String group = text(adapter.getGroupView(g, true, null, list), R.id.tv_letter) + ":";
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				group += " " + text(adapter.getChildView(g, c, false, null, list), R.id.tv_contact_name);
			}
			groups.add(group);
		}
		return groups;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void waitForRows(final ListView list, String... expected) throws Exception {
		// The whole row list is compared in order on every poll, so extra, missing or reordered
		// rows keep the wait going.
		final List<String> want = Arrays.asList(expected);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return want.equals(rows(list));
			}
		});
	}

	private ListView contactsTab(MainTabActivity main) {
		click(main, R.id.contact_lay);
		idle();
		return main.findViewById(R.id.contacts_list);
	}

	/**
	 * This is the list after a full sync, ordered by the pinyin of each name with the Latin name
	 * sorted among them. The letter shows only on the first row of each group, as with the two Z
	 * contacts.
	 */
	private static final String[] ALL = { "A Anna Schmidt/顾问", "L 李四/经理", "S 孙八/专员", "W 王五/总经理", "Z 张三/工程师", "赵六/主管" };

	@Test
	public void storedContactsShowFirstThenSyncUpdatesThemInBothViews() throws Exception {
		MainTabActivity main = loginWithStored("[" + stored("U001", "张三", "实习生", "信息部", 1, "") + ","
				+ stored("U006", "陈七", "专员", "人事部", 2, "") + "]", "2015/02/01 00:00:00");
		ListView list;
		// the server waits while the stored copy is on screen
		synchronized (server) {
			list = contactsTab(main);
			// These rows must appear while the lock is held, which shows they come from the device
			// and not from the sync.
			waitForRows(list, "C 陈七/专员", "Z 张三/实习生");
		}
		// additions (U002-U005, U007), a change (U001) and a deletion (U006, type 2)
		waitForRows(list, ALL);
		// After the merge, TS holds the server's new sync time in place of the seeded one.
		assertEquals("2015/04/02 09:00:00", SPDBHelper.getInstance().getString(TS, null));

		// department view, in the server's order, and back: the header works in both lists
		ExpandableListView departments = main.findViewById(R.id.contacts_expandablelistview);
		// Two rounds check that switching views still works after coming back from the other one.
		for (int i = 0; i < 2; i++) {
			click(main, R.id.tv_contact_search_department);
			idle();
			// In the department view the A–Z list is hidden and the name header takes the place of
			// the department header.
			assertEquals(View.GONE, main.findViewById(R.id.contacts_list_lay).getVisibility());
			assertTrue(main.findViewById(R.id.tv_contact_search_name).isShown());
			assertEquals(Arrays.asList("信息部: 赵六 张三 Anna Schmidt", "人事部: 李四 孙八", "总经办: 王五"), groups(departments));
			click(main, R.id.tv_contact_search_name);
			idle();
			assertEquals(View.GONE, departments.getVisibility());
			assertTrue(main.findViewById(R.id.tv_contact_search_department).isShown());
			assertEquals(Arrays.asList(ALL), rows(list));
		}
		// the letter bar jumps to the first contact under the touched letter
		touchLetter(main, 'S');
		// getChildAt(0) is the first visible row, so the jump scrolled that contact to the top of
		// the list.
		assertEquals("孙八", text(list.getChildAt(0), R.id.tv_contact_name));

		// the letter bar's overlay goes with its screen: after a rotation only the new one is left
		int overlays = overlays(main);
		// recreate destroys the activity and builds a new one, so an overlay left behind by the
		// old one would raise the count.
		main.recreate();
		idle();
		assertEquals(overlays, overlays(main));
	}

	private void touchLetter(MainTabActivity main, char letter) {
		View bar = main.findViewById(R.id.indexbar);
		// The bar is split into 27 equal slots, A to Z and then #, and the touch lands in the
		// middle of the letter's slot. For 'S' the index is 18, so y = height × 18.5 / 27; '#'
		// becomes 'Z' + 1, which is index 26.
		float y = bar.getHeight() * ((letter == '#' ? 'Z' + 1 : letter) - 'A' + 0.5f) / 27;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		idle();
	}

	/** The letter overlays (text windows) open in the window manager. */
	private static int overlays(MainTabActivity main) {
		int count = 0;
		// Only TextView windows are counted among the views the window manager holds, so the
		// activity's own window is not included.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
			count += v instanceof TextView ? 1 : 0;
		}
		return count;
	}

	private static void keys(EditText search, String keys) {
		// Appends one character at a time, so each key triggers its own text change, as typing
		// would; setText replaces the whole text in one change.
		for (char c : keys.toCharArray()) {
			search.getText().append(c);
		}
	}

	private static void erase(EditText search, int count) {
		for (int i = 0; i < count; i++) {
			// Deletes the last character, one separate edit per character.
			search.getText().delete(search.length() - 1, search.length());
		}
	}

	@Test
	public void searchNarrowsAndWidensInBothViews() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		ListView list = contactsTab(main);
		waitForRows(list, ALL);
		EditText search = main.findViewById(R.id.et_search);
		keys(search, "z"); // pinyin of names and of a department (总经办 ZONGJINGBAN)
		assertEquals(Arrays.asList("W 王五/总经理", "Z 张三/工程师", "赵六/主管"), rows(list));
		keys(search, "han");
		// "zhan" matches only one of the two Z names. Erasing two characters leaves "zh", which
		// matches both again.
		assertEquals(Arrays.asList("Z 张三/工程师"), rows(list));
		erase(search, 2);
		assertEquals(Arrays.asList("Z 张三/工程师", "赵六/主管"), rows(list));
		search.setText("信息"); // department
		assertEquals(Arrays.asList("A Anna Schmidt/顾问", "Z 张三/工程师", "赵六/主管"), rows(list));
		search.setText("李"); // name
		assertEquals(Arrays.asList("L 李四/经理"), rows(list));
		search.setText("");
		keys(search, "d02"); // department id
		// The search also matches department ids, so both members of that department show.
		assertEquals(Arrays.asList("L 李四/经理", "S 孙八/专员"), rows(list));

		click(main, R.id.tv_contact_search_department); // clears the search
		ExpandableListView departments = main.findViewById(R.id.contacts_expandablelistview);
		assertEquals("", search.getText().toString());
		keys(search, "zh");
		// In the department view the search filters members within each group and drops groups
		// that have no match left.
		assertEquals(Arrays.asList("信息部: 赵六 张三"), groups(departments));
		keys(search, "ang");
		assertEquals(Arrays.asList("信息部: 张三"), groups(departments));
		erase(search, 4);
		// Back at "z", the department whose pinyin starts with Z returns with its member, while
		// the other group keeps only the matching names.
		assertEquals(Arrays.asList("信息部: 赵六 张三", "总经办: 王五"), groups(departments));
		search.setText("人事");
		assertEquals(Arrays.asList("人事部: 李四 孙八"), groups(departments));
		search.setText("");
		assertEquals(3, groups(departments).size());
	}

	/** Searches the A–Z list for the contact and taps its row. */
	private ContactListDetail open(MainTabActivity main, ListView list, String name) throws Exception {
		((EditText) main.findViewById(R.id.et_search)).setText(name);
		idle();
		list.getChildAt(1).findViewById(R.id.relativeLayout_contact_staff_detail).performClick();
		return startedActivity(ContactListDetail.class);
	}

	private static Intent next() {
		// Takes the next started intent off the record, or null if none was started. The
		// empty-fields test relies on that null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void detailShowsContactAndStartsDialSmsAndMail() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		ListView list = contactsTab(main);
		waitForRows(list, ALL);
		final ContactListDetail detail = open(main, list, "张三");
		// The texts are joined with spaces in the order of the ids, so one comparison covers every
		// field.
		assertEquals("张三 zhangsan 工程师 信息部 zhangsan@example.com 021-5550001 021-5559001 13800000001 10001 zhangsan_wx",
				text(detail, R.id.contact_detail_nikename, R.id.contact_detail_name, R.id.contact_detail_position,
						R.id.contact_detail_department, R.id.contact_detail_tv_email, R.id.contact_detail_tv_fix,
						R.id.contact_detail_tv_fax, R.id.contact_detail_tv_phone_number, R.id.contact_detail_tv_qq,
						R.id.contact_detail_tv_weixin));
		waitFor(new Callable<Boolean>() { // the avatar from the server (16 px) replaces the default image
			public Boolean call() {
				Object d = ((ImageView) detail.findViewById(R.id.contact_detail_iv_head)).getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16;
			}
		});
		// The WeChat and QQ rows are shown when their fields have values.
		assertTrue(detail.findViewById(R.id.wechat_lay).isShown() && detail.findViewById(R.id.qq_lay).isShown());

		click(detail, R.id.contact_detail_call_phone);
		Intent dial = next();
		// Each action leaves one intent, and next consumes it, so the following check sees only
		// its own intent.
		assertEquals(Intent.ACTION_DIAL + " tel:13800000001", dial.getAction() + " " + dial.getData());
		click(detail, R.id.fix_lay);
		dial = next();
		assertEquals(Intent.ACTION_DIAL + " tel:021-5550001", dial.getAction() + " " + dial.getData());
		click(detail, R.id.contact_detail_send_meaage);
		Intent sms = next();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13800000001", sms.getAction() + " " + sms.getData());
		click(detail, R.id.email_lay);
		Intent mail = next();
		assertEquals(Intent.ACTION_SEND + " text/plain zhangsan@example.com", mail.getAction() + " " + mail.getType() + " "
				+ mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(detail, R.id.title_left_btn);
		// The left title button finishes the detail activity.
		assertTrue(detail.isFinishing());
	}

	private static String text(android.app.Activity activity, int... ids) {
		String shown = "";
		for (int id : ids) {
			// A space is added only between texts, never before the first one.
			shown += (shown.isEmpty() ? "" : " ") + ((TextView) activity.findViewById(id)).getText();
		}
		return shown;
	}

	@Test
	public void detailActionsDoNothingForEmptyFields() throws Exception {
		// a stored contact the server no longer sends, with only a QQ number
		MainTabActivity main = loginWithStored("[" + stored("U099", "周九", "专员", "人事部", 2, ",qq:'90009'") + "]",
				"2015/04/02 09:00:00");
		ListView list = contactsTab(main);
		waitForRows(list, "Z 周九/专员");
		ContactListDetail detail = open(main, list, "周九");
		assertEquals("90009", text(detail, R.id.contact_detail_tv_qq));
		assertEquals(View.GONE, detail.findViewById(R.id.wechat_lay).getVisibility());
		// With no phone number, the row holding the call and SMS buttons is hidden.
		assertEquals(View.GONE, detail.findViewById(R.id.phone_btn_lay).getVisibility());
		for (int id : new int[] { R.id.contact_detail_tv_phone_number, R.id.contact_detail_call_phone,
				R.id.contact_detail_send_meaage, R.id.fix_lay, R.id.contact_detail_iv_fix, R.id.email_lay,
				R.id.contact_detail_iv_email }) {
			detail.findViewById(id).performClick();
			// Tapping an empty field must start nothing, so next returns null on every tap.
			assertNull(next());
		}
	}

	@Test
	public void updateInSettingsRefetchesAllContacts() throws Exception {
		// nothing newer on the server: the stale stored copy stays, one without a name under "#"
		MainTabActivity main = loginWithStored("[" + stored("U001", "张三", "实习生", "信息部", 1, "") + ","
				+ stored("U006", "陈七", "专员", "人事部", 2, "") + "," + stored("U008", "", "专员", "人事部", 2, "") + ","
				+ stored("U009", "110值班室", "值班", "总经办", 3, "") + "]", "2015/04/02 09:00:00");
		ListView list = contactsTab(main);
		// The contact without a name goes under "#" after the lettered groups. The name starting
		// with digits follows it with no letter of its own, so it falls in the same "#" group.
		waitForRows(list, "C 陈七/专员", "Z 张三/实习生", "# /专员", "110值班室/值班");
		touchLetter(main, '#'); // the letter bar passes over the row without a name
		click(main, R.id.setting_lay);
		idle();
		// The update button in settings refetches every contact, so the stale stored rows give way
		// to the full server list even though the sync time was already current.
		click(main, R.id.rl_contract_linkman_update);
		waitForToast(string(R.string.contact_update_success));
		waitForRows(list, ALL);
		contactsTab(main);
		// Going back to the tab keeps the refetched rows; the old stored copy does not return.
		assertEquals(Arrays.asList(ALL), rows(list));
	}

	@Test
	public void failedSyncWithNothingShownToastsTheServersReason() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		// With no sessions the server rejects the sync, and nothing was stored on the device.
		server.sessions.clear();
		ListView list = contactsTab(main);
		waitForToast("Not logged in");
		// The failed sync leaves the list empty rather than showing partial rows.
		assertTrue(rows(list).isEmpty());
	}
}
