/*
 * Walks the app library screens that open from the home tiles: the library list, an app's detail
 * with its tabs, search and create button, and the fill-in grid, all backed by the test server.
 * Each test logs in, opens a screen by tapping a tile, waits for the server's answer with waitFor,
 * and then reads rows, toasts or the intent of the started form activity. Navigation is read from
 * the fragment in the content_view container. For that reason tile, back and detail idle the main
 * looper after every tap, so that the fragment transaction is applied before the next read.
 */
package com.selvivia.oa.ui.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.ui.home.HomeFragment;
import com.selvivia.oa.ui.todo.detail.TodoDetailActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** App library, fill-in grid and app detail, opened from the home tiles. */
public class AppLibraryTest extends AppTestCase {

	@Test
	public void libraryListsAppsAndOpensTheirDetail() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		Fragment apps = tile(main, R.id.applibrary_lay);
		final ListView list = apps.getView().findViewById(R.id.app_list);
		// The adapter is set only once the server's answer has arrived, so the test waits for it
		// before reading any rows.
		waitFor(() -> list.getAdapter() != null);
		// flag=All: the app hidden for zhangsan is listed too
		assertEquals(Arrays.asList("Leave", "Expenses", "Dispatch"), column(list, 0, R.id.name_txt));
		// The row is built straight from the adapter, so it can be read without scrolling or
		// laying out the list.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("1.2", text(row, R.id.version_txt));
		assertEquals("Expense claims", text(row, R.id.desc_txt));
		final ImageView icon = row.findViewById(R.id.app_img);
		// The icon loads asynchronously. The wait ends only when the 16 px bitmap from the server
		// has replaced whatever the row started with.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 16);

		// A null view at position 0 is enough to call the list's item listener. The idle then lets
		// the transaction that shows the detail run.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment detail = top(main);
		assertTrue(detail instanceof AppDetailFragment);
		assertEquals("Leave", text(detail.getView(), R.id.title_txt));
		back(main, detail, R.id.title_back_btn);
		// assertSame shows that going back restores the very same library fragment instance rather
		// than a newly built one.
		assertSame(apps, top(main));
		back(main, apps, R.id.top_lay_back);
		assertTrue(top(main) instanceof HomeFragment);
	}

	@Test
	public void fillInGridOpensNewForm() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		Fragment grid = tile(main, R.id.fillin_lay);
		final ViewPager pager = grid.getView().findViewById(R.id.fill_application_viewPager);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(1, pager.getAdapter().getCount());
		ViewGroup icons = (ViewGroup) ((ViewGroup) grid.getView().findViewById(R.id.fill_application_pageIndicator)).getChildAt(0);
		// A single page of apps gives a single indicator, and that indicator starts out selected.
		assertEquals(1, icons.getChildCount());
		assertTrue(icons.getChildAt(0).isSelected());
		// Idling once more lets the pager build its page views before their cells are searched.
		shadowOf(Looper.getMainLooper()).idle();
		// flag=: only the apps zhangsan may create in (not Dispatch)
		ViewGroup cells = pager.findViewById(R.id.application_icons);
		assertEquals(2, cells.getChildCount());
		assertEquals("Expenses", text(cells.getChildAt(1), R.id.application_tv_content));

		cells.getChildAt(1).performClick();
		// Tapping an app cell starts the form activity for a new document, using that app's
		// OpenForm URL under the server address.
		assertForm(started(), "Expenses", serverAddress() + "/OA/App/Expense.nsf/MobilbeAppContent?OpenForm&language=EN", true);
		back(main, grid, R.id.title_back_btn);
		assertTrue(top(main) instanceof HomeFragment);
	}

	@Test
	public void appDetailTabsRefreshSearchOpenAndCreate() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		final Fragment detail = detail(main, 0);
		final ListView list = detail.getView().findViewById(R.id.app_detail_list);
		// The default tab's first fetch has to finish, with rows ordered newest first, before
		// anything else is checked.
		waitFor(() -> rows(list, R.id.tv_app_detail_time).equals(Arrays.asList("2015-03-04 08:15", "2015-03-01 09:30")));
		// The create button turns visible only once an answer arrives, so the test waits for it
		// instead of asserting it at once.
		waitFor(() -> detail.getView().findViewById(R.id.title_right_btn).getVisibility() == View.VISIBLE);

		// L002 moves on to the end: each other tab fetches when first shown, "for me" keeps its list
		server.doc("L002").put("node", "N9");
		server.doc("L002").put("date", "2015-03-05 10:00");
		select(detail, R.id.ll_app_detail_going, "2015-02-11 14:20");
		select(detail, R.id.ll_app_detail_finish, "2015-03-05 10:00");
		select(detail, R.id.ll_app_detail_for_me, "2015-03-04 08:15", "2015-03-01 09:30");
		// The pull refetches the tab that is shown. Its row for the changed document then carries
		// the new date in place of the old one.
		pull(list);
		waitFor(() -> rows(list, R.id.tv_app_detail_time).equals(Arrays.asList("2015-03-05 10:00", "2015-03-01 09:30")));

		EditText search = detail.getView().findViewById(R.id.et_app_detail);
		search.setText("李四");
		// Typing filters the rows already loaded, with no request, so the result is checked at
		// once.
		assertEquals(Arrays.asList("请假申请 - 李四"), rows(list, R.id.tv_app_detail_title));
		search.setText("");
		assertEquals(2, rows(list, R.id.tv_app_detail_title).size());

		list.performItemClick(null, 1, 0);
		// Position 1 is the first row after the header. It opens the existing document, with
		// isNewTodo false and its OpenDocument URL.
		assertForm(started(), "请假申请 - 张三", serverAddress() + "/OA/App/Leave.nsf/0/L002?OpenDocument", false);
		detail.getView().findViewById(R.id.title_right_btn).performClick();
		// The create button opens a new form for the same app.
		assertForm(started(), "Leave", serverAddress() + "/OA/App/Leave.nsf/MobilbeAppContent?OpenForm&language=EN", true);
	}

	@Test
	public void hiddenAppHasNoCreateAndFailuresShow() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		final Fragment detail = detail(main, 2);
		// The GONE state only means something once this app's rights answer has been handled, so
		// the test waits on the queue before asserting.
		rightsAnswered("APP003");
		assertEquals(View.GONE, detail.getView().findViewById(R.id.title_right_btn).getVisibility());

		// the session is gone: the server's description is shown for the visible tab
		server.sessions.clear();
		// Switching tab sends a fresh request, which the server now refuses, and the server's
		// message ends up in a toast.
		detail.getView().findViewById(R.id.ll_app_detail_going).performClick();
		waitForToast("Not logged in");
		back(main, detail, R.id.title_back_btn);
		back(main, top(main), R.id.top_lay_back);
		// Resetting makes sure the next wait cannot be met by the toast that is already shown.
		ShadowToast.reset();
		tile(main, R.id.fillin_lay);
		waitForToast("Not logged in");

		// no server at all: the generic failure
		server.stop();
		// This goes back from the fill-in grid to home before the library tile is tapped with no
		// server running.
		back(main, top(main), R.id.title_back_btn);
		tile(main, R.id.applibrary_lay);
		waitForToast(string(R.string.requesting_failure));
	}

	/** Taps a home tile and returns the screen it opened. */
	private static Fragment tile(MainTabActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return top(main);
	}

	private static Fragment top(MainTabActivity main) {
		// This is the screen now in the main content container; the tests compare it by type or by
		// identity.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_view);
	}

	private static void back(MainTabActivity main, Fragment screen, int id) {
		screen.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The library list, then the detail of the app in the given row. */
	private Fragment detail(MainTabActivity main, int position) throws Exception {
		final ListView list = tile(main, R.id.applibrary_lay).getView().findViewById(R.id.app_list);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return top(main);
	}

	private void select(Fragment detail, int tab, String... times) throws Exception {
		// Taps a tab and waits until the list shows exactly these times, in this order, with the
		// header row left out.
		final ListView list = detail.getView().findViewById(R.id.app_detail_list);
		detail.getView().findViewById(tab).performClick();
		waitFor(() -> rows(list, R.id.tv_app_detail_time).equals(Arrays.asList(times)));
	}

	/** A finger down at the top, moved more than twice the header height, then lifted. */
	private static void pull(ListView list) throws Exception {
		// Reads the list's private header height by reflection so that the pull is long enough for
		// whatever height the layout gives.
		Field f = list.getClass().getDeclaredField("headContentHeight");
		f.setAccessible(true);
		// For example, a 60 px header gives end = 10 + 120 + 40 = 170, reached in 20 px moves from
		// 10.
		int end = 10 + 2 * f.getInt(list) + 40;
		long t = SystemClock.uptimeMillis();
		// The events go through dispatchTouchEvent, as a real finger's would, and all of them
		// share one timestamp.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 10; y <= end; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, end, 0));
	}

	/** Waits until this server's answer to the rights check of the app is handled. */
	private void rightsAnswered(final String appId) throws Exception {
		// The shared Volley queue is a static field of BaseLogic, so the field is read with a null
		// instance.
		Field f = BaseLogic.class.getDeclaredField("requestQueue");
		f.setAccessible(true);
		final RequestQueue queue = (RequestQueue) f.get(null);
		waitFor(() -> {
			final int[] pending = {0};
			// The filter always returns false, so cancelAll cancels nothing. It is used only to
			// visit each request the queue still holds and count the ones with the rights URL; the
			// wait ends when none is left.
			queue.cancelAll(r -> {
				pending[0] += r.getUrl().equals(serverAddress() + "/OA/sys/sysOrg.nsf/ApplicationRights?openagent&AppID=" + appId) ? 1 : 0;
				return false;
			});
			return pending[0] == 0;
		});
	}

	private Intent started() throws Exception {
		final Intent[] intent = new Intent[1];
		// The intent is stored through the array from inside the lambda, so the wait both detects
		// it and keeps it.
		waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(TodoDetailActivity.class.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	private static void assertForm(Intent intent, String title, String url, boolean isNew) {
		assertEquals(title, intent.getStringExtra("title"));
		assertEquals(url, intent.getStringExtra("documentUrl"));
		// The default passed is the opposite of the expected value, so an intent without the extra
		// fails instead of passing.
		assertEquals(isNew, intent.getBooleanExtra("isNewTodo", !isNew));
	}

	/** One column of the shown rows, from the given list position on. */
	private static List<String> column(ListView list, int first, int id) {
		List<String> r = new ArrayList<String>();
		for (int i = first; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh, with no recycled view, so it reflects the adapter's current
			// data.
			r.add(text(list.getAdapter().getView(i, null, list), id));
		}
		return r;
	}

	/** The detail list's rows (its position 0 is the pull header). */
	private static List<String> rows(ListView list, int id) {
		// No adapter yet counts as no rows, so waits can start before the first answer arrives.
		return list.getAdapter() == null ? new ArrayList<String>() : column(list, 1, id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
