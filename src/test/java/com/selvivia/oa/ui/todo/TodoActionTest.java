/*
 * Drives the actions on an open to-do document end to end against the test server from
 * AppTestCase, then checks what the server recorded. open() logs in once, taps the to-do tab and
 * the row whose document URL carries the unid, and returns the started detail activity. shown(),
 * pick(), popup() and answer() then act as the user on the visible tab, on list dialogs, on the
 * title popup and on the picture apps. Agree, submit and reject ask for a step and then a person
 * before their success toast, while transfer asks only for a person.
 */
package com.selvivia.oa.ui.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.logic.todo.model.RouterPersonInfo;
import com.selvivia.oa.logic.todo.model.ToDoInfo;
import com.selvivia.oa.logic.todo.parser.RouterPersonParser;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.ui.todo.detail.TodoDetailActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Actions on an open to-do document: picture upload, submit, save, comment. */
public class TodoActionTest extends AppTestCase {

	/**
	 * Cached by open() so a test that opens several documents logs in only once; JUnit makes a new
	 * instance for each test, so every test logs in afresh.
	 */
	private MainTabActivity main;

	/**
	 * Fills the first three picture slots from three sources: a content URI that the registered
	 * media provider resolves to g1, the camera, and g2's file URI. A long press on slot 1 then
	 * drops g1 again. Agreeing must upload exactly the two remaining files, each under a key
	 * ending in an underscore and the file name. The form's Photo value must be those same keys
	 * joined by commas.
	 */
	@Test
	public void picturesAreUploadedBeforeTheForm() throws Exception {
		TodoDetailActivity detail = open("L001");
		ViewGroup photos = (ViewGroup) find(shown(detail), "照片").getParent();
		File g1 = file("g1.png", "gallery one"), g2 = file("g2.png", "gallery two");
		mediaStore(g1);
		Uri content = Uri.parse("content://media/external/images/media/1");
		photos.getChildAt(1).performClick();
		pick(R.string.todo_img_upload_title, string(R.string.todo_img_upload_choose));
		answer(detail, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(content));
		photos.getChildAt(2).performClick();
		pick(R.string.todo_img_upload_title, string(R.string.todo_img_upload_camera));
		Intent camera = answer(detail, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
		photos.getChildAt(3).performClick();
		pick(R.string.todo_img_upload_title, string(R.string.todo_img_upload_choose));
		answer(detail, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(g2)));
		// a long press takes the first picture out again
		photos.getChildAt(1).performLongClick();
		pick(R.string.todo_img_upload_title, string(R.string.todo_img_delete));

		find(shown(detail), string(R.string.todo_btn_agree)).performClick();
		pick(R.string.todo_router_select, "总经理");
		pick(R.string.todo_person_select, "王五");
		waitForToast(string(R.string.todo_agree_success));
		assertTrue(detail.isFinishing());
		assertEquals(2, server.uploads.size());
		// The camera request carries the output URI the app chose; its file name is what the
		// camera upload key must end with.
		String shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getName();
		for (Map.Entry<String, byte[]> e : server.uploads.entrySet()) {
			assertTrue(e.getKey().endsWith("_g2.png") ? "gallery two".equals(new String(e.getValue()))
					: e.getKey().endsWith("_" + shot) && "camera shot".equals(new String(e.getValue())));
		}
		assertEquals(server.uploads.keySet(), new HashSet<String>(Arrays.asList(values("L001").get("Photo").toString().split(","))));
		assertFalse(server.todos("zhangsan").contains("L001"));
	}

	/**
	 * Seeds a last known GPS fix for the submit to send; the server keeps the coordinates as
	 * strings, so 121.4737 and 31.2304 come back as "121.4737" and "31.2304".
	 */
	@Test
	public void submitSendsTheLocationAndPicksStepAndPerson() throws Exception {
		TodoDetailActivity detail = open("L002");
		Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app().getSystemService(Application.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
		find(shown(detail), string(R.string.account_advice_submit)).performClick();
		pick(R.string.todo_router_select, "部门经理");
		pick(R.string.todo_person_select, "李四");
		waitForToast(string(R.string.todo_submit_success));
		assertTrue(detail.isFinishing());
		assertFalse(server.todos("zhangsan").contains("L002"));
		// The chosen person's id replaces the current user as the only holder of the document.
		assertEquals(Arrays.asList("lisi"), server.doc("L002").get("todo"));
		assertEquals("121.4737", values("L002").get("longitude"));
		assertEquals("31.2304", values("L002").get("latitude"));
	}

	/**
	 * Reject to the applicant step leaves the document at node N1. Transfer, started from the
	 * popup, asks only for a person. After both actions only L002 is left in the user's to-dos.
	 */
	@Test
	public void rejectAndTransferCloseWithTheirMessages() throws Exception {
		TodoDetailActivity detail = open("L001");
		find(shown(detail), string(R.string.todo_btn_reject)).performClick();
		pick(R.string.todo_router_select, "申请人");
		pick(R.string.todo_person_select, "李四");
		waitForToast(string(R.string.todo_reject_success));
		assertTrue(detail.isFinishing());
		assertEquals("N1", server.doc("L001").get("node"));

		detail = open("E001");
		popup(detail, R.string.todo_btn_transfer);
		pick(R.string.todo_person_select, "王五");
		waitForToast(string(R.string.todo_transfer_success));
		assertTrue(detail.isFinishing());
		assertEquals(Arrays.asList("wangwu"), server.doc("E001").get("todo"));
		assertEquals(Arrays.asList("L002"), server.todos("zhangsan"));
	}

	/**
	 * Save stores the form values without routing, so no step or person dialog appears and the
	 * document stays among the user's to-dos.
	 */
	@Test
	public void saveKeepsTheValues() throws Exception {
		TodoDetailActivity detail = open("L001");
		EditText subject = (EditText) ((ViewGroup) find(shown(detail), "主题").getParent()).getChildAt(1);
		subject.setText("年假 三天");
		// the form opens with a text view; the notify check boxes are all unticked, later fields still go out
		((ViewGroup) find(shown(detail), "邮件").getParent()).getChildAt(0).performClick();
		((ViewGroup) find(shown(detail), "短信").getParent()).getChildAt(0).performClick();
		((EditText) ((ViewGroup) find(shown(detail), "事由").getParent()).getChildAt(1)).setText("Wedding");
		popup(detail, R.string.todo_btn_save);
		waitForToast(string(R.string.todo_save_success));
		assertTrue(detail.isFinishing());
		assertEquals(Arrays.asList("年假 三天", "", "Wedding"),
				Arrays.asList(values("L001").get("Subject"), values("L001").get("Notify"), values("L001").get("Reason")));
		assertTrue(server.todos("zhangsan").contains("L001"));
	}

	/**
	 * A comment sent empty is refused with the input-empty toast while the same dialog stays open,
	 * so the second tap on its OK button sends the text. The new opinion must be the last history
	 * entry, with step, action and text at indexes 2 to 4.
	 */
	@Test
	public void commentReloadsTheHistoryTab() throws Exception {
		final TodoDetailActivity detail = open("L001");
		click(detail, R.id.todo_opinion_lay);
		popup(detail, R.string.todo_btn_comment);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok_btn).performClick();
		waitForToast(string(R.string.input_empty));
		((EditText) dialog.findViewById(R.id.commnet_edt)).setText("Fine, 2 days");
		dialog.findViewById(R.id.ok_btn).performClick();
		waitForToast(string(R.string.todo_comment_success));
		List<?> last = (List<?>) history("L001").get(history("L001").size() - 1);
		assertEquals(Arrays.asList("部门经理", "意见", "Fine, 2 days"), Arrays.asList(last.get(2), last.get(3), last.get(4)));
		// the history tab, rebuilt by the reload, shows the new opinion
		waitFor(() -> {
			// Looked up again on every check, because the reload rebuilds the history tab's view.
			ListView rows = shown(detail).findViewById(R.id.approveinfo_list);
			return rows != null && rows.getAdapter().getCount() == 2 && find(row(rows, 1), "Fine, 2 days") != null;
		});
		// the popup still works after a reload on another tab
		popup(detail, R.string.todo_btn_save);
		waitForToast(string(R.string.todo_save_success));
	}

	/**
	 * Runs the failure paths in order on one open document, so the order matters. A cancelled
	 * camera gives the camera error. A picture deleted before agreeing makes the upload fail. Once
	 * the user is dropped from the holders, reject, save and comment show the server's desc text.
	 * A stopped server gives the generic failure while the screen stays open.
	 */
	@Test
	public void failuresShowTheServersDescOrRequestFailed() throws Exception {
		TodoDetailActivity detail = open("L001");
		ViewGroup photos = (ViewGroup) find(shown(detail), "照片").getParent();
		// The provider is registered without a gallery item because only the camera and a file URI
		// are used below.
		mediaStore(null);
		photos.getChildAt(1).performClick();
		pick(R.string.todo_img_upload_title, string(R.string.todo_img_upload_camera));
		// Any result other than RESULT_OK makes answer() skip writing the camera file, and the
		// camera error toast follows.
		answer(detail, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_FIRST_USER, null);
		waitForToast(string(R.string.todo_img_camera_error));
		// a picture that is gone by the time of the upload
		File gone = file("gone.png", "x");
		photos.getChildAt(1).performClick();
		pick(R.string.todo_img_upload_title, string(R.string.todo_img_upload_choose));
		answer(detail, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		// Deleted only after the pick is accepted, so the failure surfaces when agree starts the
		// upload.
		assertTrue(gone.delete());
		find(shown(detail), string(R.string.todo_btn_agree)).performClick();
		waitForToast(string(R.string.requesting_failure));
		// The broken picture is removed so the later actions get past the upload step.
		photos.getChildAt(1).performLongClick();
		pick(R.string.todo_img_upload_title, string(R.string.todo_img_delete));

		// the server no longer has the document among zhangsan's to-dos
		((List<?>) server.doc("L001").get("todo")).remove("zhangsan");
		String desc = "The document is not in your to-dos";
		find(shown(detail), string(R.string.todo_btn_reject)).performClick();
		waitForToast(desc);
		// Cleared because the next action expects the very same desc text and must not pass on the
		// toast already shown.
		ShadowToast.reset();
		popup(detail, R.string.todo_btn_save);
		waitForToast(desc);
		ShadowToast.reset();
		popup(detail, R.string.todo_btn_comment);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.commnet_edt)).setText("late");
		dialog.findViewById(R.id.ok_btn).performClick();
		waitForToast(desc);
		server.stop();
		find(shown(detail), string(R.string.todo_btn_reject)).performClick();
		waitForToast(string(R.string.requesting_failure));
		// A request failure leaves the document open, unlike the successful actions, which finish
		// the activity.
		assertFalse(detail.isFinishing());
	}

	/**
	 * Each selectopt entry is label|value, and entries are separated by commas; a missing or empty
	 * value maps to an empty string, so "Nobody|" gives Nobody= and "Anyone" gives Anyone=. The
	 * expected string also shows the entries kept in the order given.
	 */
	@Test
	public void stepOrPersonWithoutValueIsOffered() throws Exception {
		RouterPersonInfo info = (RouterPersonInfo) new RouterPersonParser()
				.doParse("{\"success\":true,\"dialogtype\":\"person\",\"selectopt\":\"李四|lisi,Nobody|,Anyone\"}").getExtraObj();
		assertEquals("{李四=lisi, Nobody=, Anyone=}", info.getKeyValue().toString());
	}

	/** Logs in as zhangsan once, then opens the to-do of this unid from the to-do tab. */
	private TodoDetailActivity open(final String unid) throws Exception {
		main = main != null ? main : loginAsZhangsan();
		click(main, R.id.todo_lay);
		final int[] at = {-1};
		waitFor(() -> {
			Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.content_view);
			ListAdapter items = tab instanceof TodoListFragment ? ((ListView) tab.getView().findViewById(R.id.todo_list)).getAdapter() : null;
			for (int i = 0; items != null && i < items.getCount(); i++) {
				// The unid must sit between a slash and the query mark, so L001 does not match a
				// URL for L0011.
				if (items.getItem(i) instanceof ToDoInfo && ((ToDoInfo) items.getItem(i)).getDocUrl().contains("/" + unid + "?")) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		ListView list = main.findViewById(R.id.todo_list);
		list.performItemClick(list, at[0], 0);
		// The document may show after the activity starts, so the method waits until a tab view is
		// visible before returning.
		final TodoDetailActivity detail = startedActivity(TodoDetailActivity.class);
		waitFor(() -> shown(detail) != null);
		return detail;
	}

	/** The view of the tab shown in the document screen. */
	private static View shown(Activity detail) {
		// The first visible child counts as the shown tab; null while content_lay has no visible
		// child, which open() waits on.
		ViewGroup content = detail.findViewById(R.id.content_lay);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	private static View row(ListView list, int position) {
		// Asks the adapter for a new view for this position rather than a child the list has laid
		// out.
		return list.getAdapter().getView(position, null, list);
	}

	private void popup(Activity detail, int button) {
		// The title's right button opens the operations popup; the entry is found by the button's
		// string in the newest popup window.
		click(detail, R.id.title_right_btn);
		find(shadowOf(app()).getLatestPopupWindow().getContentView(), string(button)).performClick();
	}

	/** Waits for the list dialog with this title and picks the item with this label. */
	private void pick(final int title, String label) throws Exception {
		// Checking the title keeps the step dialog from being taken for the person dialog that
		// follows it.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && string(title).equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < dialog.getItems().length; i++) {
			if (label.equals(dialog.getItems()[i].toString())) {
				dialog.clickOnItem(i);
				return;
			}
		}
		// Fails with the label, so the missing step or person is named in the test output.
		fail(label + " is not offered");
	}

	/** Answers the app's last request for a picture; the camera writes its file first. */
	private Intent answer(Activity detail, String action, int result, Intent data) throws Exception {
		Intent asked;
		// Started intents from earlier clicks are taken off the queue until one with this action
		// turns up; the skipped ones are lost.
		while (!action.equals((asked = shadowOf(app()).getNextStartedActivity()).getAction())) {
		}
		if (result == Activity.RESULT_OK && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
			// Writes a known body to the output file the app chose, so the later upload has this
			// body to send, which picturesAreUploadedBeforeTheForm checks.
			Files.write(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "camera shot".getBytes());
		}
		shadowOf(detail).receiveResult(asked, result, data);
		// Returned so the caller can read the EXTRA_OUTPUT path the app asked for.
		return asked;
	}

	/** Stands in for the platform's media store: a scanned file stays itself, a gallery item is this file. */
	private static void mediaStore(final File galleryItem) {
		// call() returns arg as a file URI, so a scanned path keeps its own file; query() answers
		// any URI with one row holding the gallery item's path.
		ContentProvider media = new ContentProvider() {
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// The row holds one value, so the request must project exactly one column.
				MatrixCursor cursor = new MatrixCursor(projection);
				cursor.addRow(new Object[] {galleryItem.getPath()});
				return cursor;
			}

			public boolean onCreate() {
				return true;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		// Registered under the media store authority, so the app's content resolver reaches this
		// provider for media URIs.
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo(app(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
	}

	private static File file(String name, String content) throws Exception {
		// Written to the app's cache dir so the file URIs point at readable files with known
		// bodies.
		File file = new File(app().getCacheDir(), name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	private Map<?, ?> values(String unid) {
		// The server keeps each document as a map; values holds the form fields and history holds
		// the opinion entries.
		return (Map<?, ?>) server.doc(unid).get("values");
	}

	private List<?> history(String unid) {
		return (List<?>) server.doc(unid).get("history");
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
