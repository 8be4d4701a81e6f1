/*
 * Tests the to-do list tab and the document screen it opens: listing, switching and refreshing the
 * three lists, reading and filling every form widget, the applicant and history tabs, attachments,
 * and failures. Tests log in through AppTestCase, open a document by its list position, and read
 * private fields of the app's classes through the reflective get() helper. Work posted to the main
 * looper runs only when idle() is called, so checks that follow a click or a transaction call
 * idle() or waitFor first.
 */
package com.selvivia.oa.ui.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.logic.todo.model.DocumentInfo;
import com.selvivia.oa.logic.todo.model.FormInfo;
import com.selvivia.oa.logic.todo.parser.TodoDetailParser;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.ui.more.WebViewActivity;
import com.selvivia.oa.ui.todo.detail.ApplicantInfoFragment;
import com.selvivia.oa.ui.todo.detail.TodoDetailActivity;
import com.selvivia.oa.ui.todo.detail.TodoInfoFragment;
import com.selvivia.oa.util.SPDBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** To-do lists and opening, filling and reading a document. */
public class TodoDocumentTest extends AppTestCase {

	/**
	 * Each constant is the time the list shows for the document with that unid, so order checks
	 * read as document order; lists show the newest document first.
	 */
	private static final String L002 = "2015-03-04 08:15", L001 = "2015-03-01 09:30", E001 = "2015-02-28 17:05",
			L003 = "2015-02-11 14:20", E002 = "2015-01-22 11:45";

	/**
	 * The first user's to-do list shows L002, L001 and E001, and each sub-tab shows one document.
	 * Selecting the to-do tab again brings the full list back.
	 */
	@Test
	public void tabsShowTheirLists() throws Exception {
		TodoListFragment tab = todoTab(loginAsZhangsan());
		assertEquals(Arrays.asList(L002, L001, E001), rows(tab, R.id.tv_todo_time));
		assertEquals("请假申请 - 李四", rows(tab, R.id.tv_todo_title).get(1));
		assertEquals("Leave", rows(tab, R.id.tv_todo_type).get(1));
		select(tab, R.id.ll_todo_ready_dealt, L003);
		select(tab, R.id.ll_todo_complete, E002);
		select(tab, R.id.ll_todo, L002, L001, E001);
		// a root tab: its back binding pops nothing and the list stays
		click(tab, R.id.rl_title_left);
		assertTrue(tab.isVisible());
	}

	/**
	 * A pull drops L002 once it leaves the user's holders. The resume check uses the
	 * last_todo_update_time preference. Set to one hour ago, it is left unchanged, so nothing was
	 * fetched. Set to then minus an hour and a minute, that is two hours and one minute ago, it
	 * moves forward, and the dealt list now shows L002 before L003.
	 */
	@Test
	public void pullAndAutoRefreshFetchAgain() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		TodoListFragment tab = todoTab(main);
		select(tab, R.id.ll_todo_ready_dealt, L003);
		select(tab, R.id.ll_todo_complete, E002);
		select(tab, R.id.ll_todo, L002, L001, E001);
		// L002 leaves zhangsan's to-dos for his dealt list
		((List<?>) server.doc("L002").get("todo")).remove("zhangsan");
		pull(list(tab));
		waitFor(rowsAre(tab, L001, E001));

		// under two hours a resume leaves the lists alone; over two hours it fetches all three
		long hour = DateUtils.HOUR_IN_MILLIS, then = System.currentTimeMillis() - hour;
		SPDBHelper.getInstance().putLong("last_todo_update_time", then);
		resume(main);
		assertEquals(then, SPDBHelper.getInstance().getLong("last_todo_update_time", 0));
		SPDBHelper.getInstance().putLong("last_todo_update_time", then - hour - DateUtils.MINUTE_IN_MILLIS);
		resume(main);
		assertTrue(SPDBHelper.getInstance().getLong("last_todo_update_time", 0) > then);
		click(tab, R.id.ll_todo_ready_dealt);
		waitFor(rowsAre(tab, L002, L003));
	}

	@Test
	public void itemOpensDocumentWithFormApplicantHistoryAndOperations() throws Exception {
		// Position 1 is the first row after the pull header, here L003 for this second user, as
		// the URL check confirms.
		TodoDetailActivity detail = open(todoTab(login(setServer(), "wangwu", "888888")), 1);
		assertEquals(serverAddress() + "/OA/App/Leave.nsf/0/L003?OpenDocument", detail.getIntent().getStringExtra("documentUrl"));
		View form = shown(detail).getView();
		// every field type of APP001, each beside its label
		assertEquals("婚假", text(field(form, "主题")));
		assertTrue(((CompoundButton) option(form, "否")).isChecked());
		assertFalse(((CompoundButton) option(form, "短信")).isChecked());
		assertEquals("年假", text(field(form, "类型")));
		assertEquals("2015-04-01", text(field(form, "开始日期")));
		assertEquals("09:00", text(field(form, "开始时间")));
		assertTrue(field(form, "事由") instanceof EditText);
		assertEquals(4, labelled(form, "照片").getChildCount());
		assertEquals("10", text(field(form, "天数")));
		assertFalse(field(form, "天数").isEnabled());
		// agree and reject at the bottom; transfer and comment in the popup, the hidden add sign left out
		assertTrue(find(form, string(R.string.todo_btn_agree)) != null && find(form, string(R.string.todo_btn_reject)) != null);
		assertNull(find(form, string(R.string.account_advice_submit)));
		click(detail, R.id.title_right_btn);
		// Read from the activity's private field, since the popup's view lives in its own window.
		PopupWindow popup = (PopupWindow) get(detail, "popupWindow");
		assertTrue(popup.isShowing());
		LinearLayout menu = (LinearLayout) popup.getContentView();
		assertEquals(3, menu.getChildCount());
		assertEquals(string(R.string.todo_btn_transfer), text(menu.getChildAt(0)));
		assertEquals(string(R.string.todo_btn_comment), text(menu.getChildAt(2)));
		// A second tap on the same button closes the popup.
		click(detail, R.id.title_right_btn);
		assertFalse(popup.isShowing());

		click(detail, R.id.applicant_lay);
		idle();
		View applicant = shown(detail).getView();
		assertEquals("张三", text(applicant.findViewById(R.id.name_txt)));
		assertEquals("U001", text(applicant.findViewById(R.id.id_txt)));
		assertEquals("信息部", text(applicant.findViewById(R.id.dept_txt)));
		applicant.findViewById(R.id.mobile_txt).performClick();
		// Both intents use the applicant's mobile number taken from the document.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:13800000001", dial.getAction() + " " + dial.getDataString());
		applicant.findViewById(R.id.sms_img).performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:13800000001", sms.getAction() + " " + sms.getDataString());

		click(detail, R.id.todo_opinion_lay);
		idle();
		ListView history = shown(detail).getView().findViewById(R.id.approveinfo_list);
		assertEquals(2, history.getAdapter().getCount());
		View row = history.getAdapter().getView(1, null, history);
		assertEquals(Arrays.asList(L003, "部门经理", "同意", "王五"), Arrays.asList(text(row.findViewById(R.id.approveinfo_date)),
				text(row.findViewById(R.id.approveinfo_name)), text(row.findViewById(R.id.approveinfo_acction)),
				text(row.findViewById(R.id.approveinfo_advice))));
		// the history view is made again for the same fragment and still lists both rows
		Fragment opinion = shown(detail);
		// Detach and attach destroy and recreate the view of this same fragment, so the history
		// list must be rebuilt from what the fragment kept.
		detail.getSupportFragmentManager().beginTransaction().detach(opinion).commit();
		idle();
		detail.getSupportFragmentManager().beginTransaction().attach(opinion).commit();
		idle();
		assertEquals(2, ((ListView) opinion.getView().findViewById(R.id.approveinfo_list)).getAdapter().getCount());

		// a document without applicant section: tapping the number or the SMS icon opens nothing
		ApplicantInfoFragment none = new ApplicantInfoFragment();
		none.setDocumentInfo(new DocumentInfo());
		detail.getSupportFragmentManager().beginTransaction().add(R.id.content_lay, none).commit();
		idle();
		none.getView().findViewById(R.id.mobile_txt).performClick();
		none.getView().findViewById(R.id.sms_img).performClick();
		// Null means neither click started any activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void tagsOverSeveralLinesAndOptionsWithoutValueAreShown() throws Exception {
		// Attributes run across lines and tabs, and one quoted value spans a newline; the parser
		// must keep that value with its newline and read required='true' as true.
		String page = "<html><body>\n<div id='operation'><button id='save'\n url='OA/App/Leave.nsf/save?OpenAgent'/></div>\n"
				+ "<div id='content'>\n<TextArea name='Reason'\n\tvalue='one\ntwo' readonly='false'\n required='true'>事由</TextArea>\n"
				+ "<RadioGroup name='Half' value='N' opt='是|Y,否|N,未定' readonly='false' required='false'>半天</RadioGroup>\n"
				+ "<CheckBox name='Notify' value='' opt='邮件|mail,其他' readonly='false' required='false'>通知方式</CheckBox>\n</div>\n</body></html>";
		DocumentInfo doc = (DocumentInfo) new TodoDetailParser().doParse(page).getExtraObj();
		FormInfo reason = doc.getFormInfos().get(0);
		assertEquals(Arrays.asList("OA/App/Leave.nsf/save?OpenAgent", "Reason", "one\ntwo", "事由", true), Arrays.asList(
				doc.getOperationInfos().get(0).getOpUrl(), reason.getName(), reason.getInputValue(), reason.getText(), reason.isRequired()));
		// the form draws the radio and check-box items that have no value
		TodoDetailActivity detail = Robolectric.buildActivity(TodoDetailActivity.class,
				new Intent().putExtra("documentUrl", serverAddress() + "/none")).setup().get();
		TodoInfoFragment form = new TodoInfoFragment();
		form.setDocumentInfo(doc);
		detail.getSupportFragmentManager().beginTransaction().add(R.id.content_lay, form).commit();
		idle();
		assertTrue(find(form.getView(), "未定") != null && find(form.getView(), "其他") != null);
	}

	@Test
	public void formWidgetsWriteTheirValues() throws Exception {
		// Position 1 is L002 in the first user's list.
		Fragment info = shown(open(todoTab(loginAsZhangsan()), 1));
		View form = info.getView();
		((EditText) field(form, "主题")).setText("Sick leave");
		((EditText) field(form, "事由")).setText("Flu\nthree days");
		option(form, "是").performClick();
		assertFalse(((CompoundButton) option(form, "否")).isChecked());
		option(form, "短信").performClick();
		field(form, "类型").performClick();
		// Item 2 is the type option without a value.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// an item without a value changes the text only
		assertEquals("其他", text(field(form, "类型")));
		// Choosing that item leaves the earlier input value S in place.
		assertEquals("S", inputs(info).get("LeaveType"));
		field(form, "类型").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		field(form, "开始日期").performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero, so month 8 is shown and stored as September: 2015-09-07.
		date.updateDate(2015, 8, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		field(form, "开始时间").performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes are padded to two digits: 14 and 5 give 14:05.
		time.updateTime(14, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the pending main-looper work before the fields are read.
		idle();
		assertEquals("2015-09-07", text(field(form, "开始日期")));
		assertEquals("14:05", text(field(form, "开始时间")));

		Map<String, String> values = inputs(info);
		assertEquals("Sick leave", values.get("Subject"));
		assertEquals("Flu\nthree days", values.get("Reason"));
		assertEquals("Y", values.get("Half"));
		// Compared as sets because the order of the joined check-box values is not part of the
		// contract.
		assertEquals(new HashSet<String>(Arrays.asList("mail", "sms")), new HashSet<String>(Arrays.asList(values.get("Notify").split(","))));
		assertEquals("A", values.get("LeaveType"));
		assertEquals("2015-09-07", values.get("StartDate"));
		assertEquals("14:05", values.get("StartTime"));
	}

	@Test
	public void requiredFieldLeftEmptyStopsSubmitAndAgree() throws Exception {
		// Position 1 is L002, which has a submit button; position 2 is L001, which has agree. Both
		// refuse an empty subject, while reject skips the check and reaches the server's step
		// dialog.
		TodoListFragment tab = todoTab(loginAsZhangsan());
		TodoDetailActivity detail = open(tab, 1);
		stoppedByEmptySubject(detail, R.string.account_advice_submit);
		detail.finish();
		// on L001 agree stops the same way, while reject is not checked and reaches the server
		detail = open(tab, 2);
		stoppedByEmptySubject(detail, R.string.todo_btn_agree);
		find(shown(detail).getView(), string(R.string.todo_btn_reject)).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && string(R.string.todo_router_select).equals(shadowOf(d).getTitle().toString());
			}
		});
	}

	@Test
	public void attachmentDownloadsWithCookieAndDetailOpensWebView() throws Exception {
		// Position 3 is E001, which has a read-only rules text, an attachment and a detail row.
		Fragment info = shown(open(todoTab(loginAsZhangsan()), 3));
		View form = info.getView();
		assertEquals("5000元以上需总经理审批", text(field(form, "制度")));
		find(form, "invoice.txt").performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.dialog_message_downloadfile), shadowOf(confirm).getMessage().toString());
		// Confirming queues one download, whose id the fragment records in downloadList.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager dm = (DownloadManager) info.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest((Long) ((List<?>) get(info, "downloadList")).get(0));
		assertEquals(serverAddress() + "/OA/App/Expense.nsf/0/E001/$FILE/invoice.txt", shadowOf(request).getUri().toString());
		// The request must carry the stored session key as its Cookie header.
		assertTrue(shadowOf(request).getRequestHeaders().contains(
				Pair.create("Cookie", SPDBHelper.getInstance().getString("session_key", null))));

		((View) find(form, string(R.string.todo_detail_txt)).getParent()).performClick();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(4, web.getIntExtra("From", 0));
		assertEquals(serverAddress() + "/OA/App/Expense.nsf/0/E001/detail", web.getStringExtra("url"));
	}

	@Test
	public void serverFailuresShowTheirMessage() throws Exception {
		// Clearing the server's sessions makes the list refresh and the document load both fail.
		// The list shows the server's desc text, and the document shows the generic failure with
		// no tab added.
		TodoListFragment tab = todoTab(loginAsZhangsan());
		// the session ends on the server: the list answers with its desc, the document with 403
		server.sessions.clear();
		pull(list(tab));
		waitForToast("Not logged in");
		list(tab).performItemClick(null, 1, 0);
		TodoDetailActivity detail = startedActivity(TodoDetailActivity.class);
		waitForToast(string(R.string.requesting_failure));
		assertNull(shown(detail));
		assertEquals(false, get(detail, "isOpenSuccesed"));
	}

	// ---- helpers

	private static void idle() {
		// Runs the tasks queued on the main looper now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static void click(Fragment f, int id) {
		f.getView().findViewById(id).performClick();
	}

	private TodoListFragment todoTab(MainTabActivity main) throws Exception {
		click(main, R.id.todo_lay);
		idle();
		final TodoListFragment tab = (TodoListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// More than one item is needed, because the adapter also counts the pull header,
				// so a count of one means an empty list.
				return list(tab).getAdapter() != null && list(tab).getAdapter().getCount() > 1;
			}
		});
		return tab;
	}

	private static ListView list(TodoListFragment tab) {
		return tab.getView().findViewById(R.id.todo_list);
	}

	/** One column of every row as shown (list positions start after the pull header). */
	private static List<String> rows(TodoListFragment tab, int column) {
		ListView list = list(tab);
		List<String> r = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			r.add(text(list.getAdapter().getView(i, null, list).findViewById(column)));
		}
		return r;
	}

	private static Callable<Boolean> rowsAre(final TodoListFragment tab, final String... dates) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Compares the time column, so a list is identified by which documents it shows
				// and in what order.
				return rows(tab, R.id.tv_todo_time).equals(Arrays.asList(dates));
			}
		};
	}

	private void select(TodoListFragment tab, int id, String... dates) throws Exception {
		click(tab, id);
		waitFor(rowsAre(tab, dates));
	}

	/** A finger down at the top, moved more than twice the header height, then lifted. */
	private static void pull(ListView list) throws Exception {
		// The move ends 50 pixels past twice the header height: with a 60-pixel header, moves go
		// from y 10 to 170 in 20-pixel steps and the finger lifts at 170.
		int end = 2 * (Integer) get(list, "headContentHeight") + 50;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y <= end; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, end, 0));
	}

	/** The main tabs go to the background and come back. */
	private static void resume(MainTabActivity main) throws Exception {
		// Reached through the activity's private field, so pause and resume run through the usual
		// lifecycle calls on this same instance.
		Instrumentation instrumentation = (Instrumentation) get(main, "mInstrumentation");
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		idle();
	}

	private TodoDetailActivity open(TodoListFragment tab, int position) throws Exception {
		// Positions count the pull header as 0, so 1 is the first document.
		list(tab).performItemClick(null, position, 0);
		final TodoDetailActivity detail = startedActivity(TodoDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(detail) != null;
			}
		});
		return detail;
	}

	private static Fragment shown(TodoDetailActivity detail) {
		// The shown tab is the fragment in content_lay; null when no tab was added, as after a
		// failed load.
		return detail.getSupportFragmentManager().findFragmentById(R.id.content_lay);
	}

	/** Clears the required subject and taps the button: the toast names it, nothing is sent. */
	private void stoppedByEmptySubject(TodoDetailActivity detail, int button) throws Exception {
		View form = shown(detail).getView();
		((EditText) field(form, "主题")).setText("");
		// Cleared so the assertion reads the toast from this tap only.
		ShadowToast.reset();
		find(form, string(button)).performClick();
		assertEquals("主题 is required", ShadowToast.getTextOfLatestToast());
		// The progress dialog stays hidden, which is the sign used here that nothing was sent.
		assertFalse(((Dialog) get(detail, "progressDialog")).isShowing());
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> inputs(Fragment info) throws Exception {
		Map<String, String> r = new HashMap<String, String>();
		// Reads the fragment's private formInfos, so the values are the stored inputs rather than
		// the widgets' text, as the type field shows: text 其他, value S.
		for (FormInfo f : (List<FormInfo>) get(info, "formInfos")) {
			r.put(f.getName(), f.getInputValue());
		}
		return r;
	}

	/** The row of a form field, found by its label; the input follows the label. */
	private static ViewGroup labelled(View form, String label) {
		return (ViewGroup) find(form, label).getParent();
	}

	private static View field(View form, String label) {
		// Child 1 of the row is the input; child 0 is the label.
		return labelled(form, label).getChildAt(1);
	}

	/** The radio button or check box of an option, found by its text. */
	private static View option(View form, String text) {
		// Child 0 of the option's row is the button; its text is a separate view.
		return ((ViewGroup) find(form, text).getParent()).getChildAt(0);
	}

	private static Object get(Object o, String name) throws Exception {
		// Walks from the runtime class up through the superclasses until one declares the field,
		// so base-class fields such as Activity's mInstrumentation are found.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
	}
}
