/*
 * Drives the main tab screen and its home screen under Robolectric against the local OA server
 * held in the inherited server field. Each test logs in first, then clicks tabs or home tiles and
 * runs the main looper with idle() so queued fragment transactions and posted work finish. Results
 * are read from AppDroid's shared fragment stack or from the fragment in the content view. Tests
 * that need other server data edit its private data map in place through data() before the screen
 * requests it, so each edit must come before the request that reads it.
 */
package com.selvivia.oa.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.logic.home.parser.NewsImgPathParser;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.ui.applibrary.AppGridFragment;
import com.selvivia.oa.ui.applibrary.AppListFragment;
import com.selvivia.oa.ui.contact.ContactListFragment;
import com.selvivia.oa.ui.more.AccountAdviceActivity;
import com.selvivia.oa.ui.more.SettingFragment;
import com.selvivia.oa.ui.more.WebViewActivity;
import com.selvivia.oa.ui.todo.TodoListFragment;
import com.selvivia.oa.util.SPDBHelper;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import oaserver.OaServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestCase {

	@Test
	public void tabsAreCreatedOnceMarkedAndBackMovesTaskToBack() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		int[] tabs = { R.id.todo_lay, R.id.contact_lay, R.id.setting_lay, R.id.home_lay, R.id.todo_lay };
		Class<?>[] shown = { TodoListFragment.class, ContactListFragment.class, SettingFragment.class, HomeFragment.class, TodoListFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			View bar = main.findViewById(R.id.tab_layout);
			bar.findViewById(tabs[i]).performClick();
			idle();
			List<Fragment> visible = new ArrayList<Fragment>();
			// Visibility is counted across the whole shared stack rather than read from the
			// content view, which proves that a switch hides every other tab and does not just add
			// one on top.
			for (Fragment f : AppDroid.getInstance().fragmentStack) {
				if (f.isVisible()) {
					visible.add(f);
				}
			}
			assertEquals(1, visible.size());
			assertEquals(shown[i], visible.get(0).getClass());
			for (int id : new int[] { R.id.home_lay, R.id.todo_lay, R.id.contact_lay, R.id.setting_lay }) {
				assertEquals(id == tabs[i], bar.findViewById(id).getBackground() != null);
			}
		}
		assertEquals(4, AppDroid.getInstance().fragmentStack.size());

		// a pushed screen is dropped by a tab switch, and popped by back
		main.findViewById(R.id.home_lay).performClick();
		// tile() idles before tapping, so the home click above has taken effect before the news
		// tile is pressed.
		tile(main, R.id.news_lay);
		main.findViewById(R.id.tab_layout).findViewById(R.id.contact_lay).performClick();
		idle();
		// The count is still four, so the news screen pushed from home did not stay on the stack
		// after the tab switch.
		assertEquals(4, AppDroid.getInstance().fragmentStack.size());
		main.findViewById(R.id.home_lay).performClick();
		tile(main, R.id.notice_lay);
		// The first back pops the notice screen. The second, with only tab roots left, moves the
		// task to the back instead of finishing the activity.
		main.onBackPressed();
		idle();
		assertEquals(4, AppDroid.getInstance().fragmentStack.size());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());

		// rebuilt after a rotation: the restored tabs are taken up again, home alone is shown
		ActivityController<MainTabActivity> again = Robolectric.buildActivity(MainTabActivity.class).setup();
		again.get().findViewById(R.id.tab_layout).findViewById(R.id.todo_lay).performClick();
		idle();
		again.recreate();
		idle();
		ViewGroup content = again.get().findViewById(R.id.content_view);
		assertEquals(2, content.getChildCount());
		assertEquals(View.VISIBLE, content.getChildAt(0).getVisibility());
		assertEquals(View.GONE, content.getChildAt(1).getVisibility());
	}

	@Test
	public void homeShowsServerCountsSummariesAndName() throws Exception {
		// ten news, no to-do for zhangsan, the seeded two notices
		List<Map<String, Object>> news = data("news");
		// Appending N3 to N10 to the two seeded articles makes ten, and the badge shows "9+", so
		// counts above nine are capped in the label.
		for (int i = 3; i <= 10; i++) {
			news.add(new HashMap<String, Object>(Collections.singletonMap("title", "N" + i)));
		}
		for (String unid : server.todos("zhangsan")) {
			((List<?>) server.doc(unid).get("todo")).remove("zhangsan");
		}
		final View home = top(loginAsZhangsan()).getView();
		// The counts load asynchronously, so this polls until the news badge shows the capped
		// value before the other labels are read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(home, R.id.news_num_txt).equals("9+");
			}
		});
		assertEquals("Selvivia OA", text(home, R.id.title_txt));
		assertEquals(View.GONE, home.findViewById(R.id.todo_num_txt).getVisibility());
		assertEquals("2", text(home, R.id.notice_num_txt));
		assertEquals("0 items waiting", text(home, R.id.todo_desc_txt));
		assertEquals("公司春季运动会", text(home, R.id.news_desc_txt));
		assertEquals("清明节放假通知", text(home, R.id.notice_desc_txt));
		assertEquals("2 forms to fill in", text(home, R.id.fillin_desc_txt));
		assertEquals("3 apps", text(home, R.id.applibrary_desc_txt));
		assertEquals("6 people", text(home, R.id.contact_desc_txt));
	}

	@Test
	public void homeTilesOpenTheirScreens() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		tile(main, R.id.todo_lay);
		assertTrue(top(main).isVisible() && top(main) instanceof TodoListFragment);
		main.findViewById(R.id.home_lay).performClick();
		tile(main, R.id.contact_lay);
		assertTrue(top(main) instanceof ContactListFragment);
		int[] tiles = { R.id.news_lay, R.id.notice_lay, R.id.fillin_lay, R.id.applibrary_lay };
		Class<?>[] opened = { NewsAndNoticeFragment.class, NewsAndNoticeFragment.class, AppGridFragment.class, AppListFragment.class };
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(R.id.home_lay).performClick();
			tile(main, tiles[i]);
			assertEquals(opened[i], top(main).getClass());
			if (i < 2) {
				assertEquals(i, top(main).getArguments().getInt("from"));
			}
		}
	}

	@Test
	public void bannerPagesByItselfAndOpensAdvertInWebView() throws Exception {
		// The server name is changed before login; the advert page opened below must show it as
		// its title.
		data().put("name", "Acme Works");
		MainTabActivity main = loginAsZhangsan();
		final View home = top(main).getView();
		final ViewPager pager = home.findViewById(R.id.viewPager);
		// The indicator icons sit in the first child of the pageIndicator group, one icon per
		// banner page.
		final ViewGroup icons = (ViewGroup) ((ViewGroup) home.findViewById(R.id.pageIndicator)).getChildAt(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the adapter is attached, both pages exist and the first page has its
				// picture set as a background.
				return pager.getAdapter() != null && pager.getChildCount() == 2 && pager.getChildAt(0).getBackground() != null;
			}
		});
		assertEquals(2, icons.getChildCount());
		assertTrue(icons.getChildAt(0).isSelected());
		// Advancing the main looper clock by three seconds causes one automatic page turn, from 0
		// to 1, and three more seconds wrap it back to 0; the selected indicator icon follows the
		// current page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, pager.getCurrentItem());
		assertTrue(icons.getChildAt(1).isSelected() && !icons.getChildAt(0).isSelected());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, pager.getCurrentItem());

		// the second advert has no detail page
		pager.getChildAt(1).performClick();
		// Clicking the second page starts no activity at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		pager.getChildAt(0).performClick();
		WebViewActivity web = startedActivity(WebViewActivity.class);
		assertEquals(6, web.getIntent().getIntExtra("From", -1));
		assertEquals("Acme Works", text(web.getWindow().getDecorView(), R.id.title_txt));
		// Besides the URL, the helper also checks that the session cookie is set for this address.
		assertServerPage(web, serverAddress() + "/OA/App/News.nsf/0/A01?OpenDocument");
	}

	@Test
	public void pushAliasIsMd5OfUserAndTagMd5OfServerName() throws Exception {
		data().put("name", "Acme Works");
		MainTabActivity main = loginAsZhangsan();
		HomeFragment home = (HomeFragment) top(main);
		final List<Object[]> calls = new ArrayList<Object[]>();
		// Swaps in a recording callback and keeps the previous one, which field() returns, so its
		// retry path can be driven directly further down.
		TagAliasCallback original = (TagAliasCallback) field(home, "aliasCallback", new TagAliasCallback() {
			public void gotResult(int code, String alias, Set<String> tags) {
				calls.add(new Object[] { code, alias, tags });
			}
		});
		// registration is tried once per home screen: a fresh one registers again on its next counters,
		// and counters that come before the push client has its id leave it to the next ones
		field(home, "hasRegisted", false);
		RuntimeEnvironment.getApplication().getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().clear().commit();
		final TextView newsNum = home.getView().findViewById(R.id.news_num_txt);
		// Blanking the badge lets the wait below detect the fresh counter load, which sets it back
		// to the seeded count of two.
		newsNum.setText("");
		main.findViewById(R.id.home_lay).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return newsNum.getText().toString().equals("2");
			}
		});
		// No registration was attempted during that load.
		assertTrue(calls.isEmpty());
		// Once the push client is initialised, the counters loaded by the next home click do
		// register.
		JPushInterface.init(RuntimeEnvironment.getApplication());
		main.findViewById(R.id.home_lay).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return calls.size() == 1;
			}
		});
		// The alias is the MD5 hex of the user name, and the tag set holds only the MD5 of the
		// server name set above.
		assertEquals(md5("zhangsan"), calls.get(0)[1]);
		assertEquals(Collections.singleton(md5("Acme Works")), calls.get(0)[2]);
		// the push client is busy (6002): tried again at once
		original.gotResult(6002, md5("zhangsan"), (Set<String>) calls.get(0)[2]);
		assertEquals(2, calls.size());
	}

	@Test
	public void newsListHeaderAndArticleWithSession() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		ListView list = list(tile(main, R.id.news_lay));
		// Once the rows are in, the loading dialog must already be dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The first article has a picture, so it becomes the single header, titled with that
		// article's title. Adapter positions count the header, so position 1 is the second
		// article.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("公司春季运动会", text(list, R.id.news_title));
		assertEquals("New canteen opens", text(row(list, 1), R.id.title_txt));
		assertEquals("2015-02-20", text(row(list, 1), R.id.date_txt));
		// The count of two is the header plus the one remaining ordinary row.
		assertEquals(2, list.getAdapter().getCount());
		// Position 0 is the header, so this opens the first article, A01.
		list.performItemClick(null, 0, 0);
		WebViewActivity web = startedActivity(WebViewActivity.class);
		assertEquals(2, web.getIntent().getIntExtra("From", -1));
		assertEquals(string(R.string.tv_home_enterprise_news), text(web.getWindow().getDecorView(), R.id.title_txt));
		assertServerPage(web, serverAddress() + "/OA/App/News.nsf/0/A01?OpenDocument");
	}

	@Test
	public void noticeListOpensNoticeWithSession() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		ListView list = list(tile(main, R.id.notice_lay));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Notices get no header, so position 1 is the second notice, B02, which the click below
		// opens.
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals("Network maintenance on Saturday", text(row(list, 1), R.id.title_txt));
		list.performItemClick(null, 1, 1);
		WebViewActivity web = startedActivity(WebViewActivity.class);
		assertEquals(3, web.getIntent().getIntExtra("From", -1));
		assertServerPage(web, serverAddress() + "/OA/App/Notice.nsf/0/B02?OpenDocument");
	}

	@Test
	public void newsRulesAndFailures() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		// a first article without a picture gives no header
		List<Map<String, Object>> news = data("news");
		news.remove(0);
		// The list is opened only after the removal, because the server reads its data when the
		// request arrives.
		ListView list = list(tile(main, R.id.news_lay));
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals("New canteen opens", text(row(list, 0), R.id.title_txt));
		// Back pops the news screen before the next tile is used.
		main.onBackPressed();
		// an article with two pictures: the first one heads the list
		assertEquals("/a.png", new NewsImgPathParser().doParse("<p><img src=\"/a.png\"></p><p><img src=\"/b.png\"></p>").getExtraObj());
		// no news: the loading dialog goes away
		news.clear();
		// With the list emptied, the request returns no rows and the loading dialog must still
		// close.
		tile(main, R.id.news_lay);
		final Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !loading.isShowing();
			}
		});
		main.onBackPressed();
		// the server refuses the list
		server.sessions.clear();
		tile(main, R.id.notice_lay);
		waitForToast("Not logged in");
		assertFalse(loading.isShowing());
	}

	@Test
	public void aboutAndHelpPagesAndFeedbackButton() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		// The setting tab is clicked through the activity directly rather than through the tab
		// bar.
		main.findViewById(R.id.setting_lay).performClick();
		idle();
		top(main).getView().findViewById(R.id.rl_about_oa).performClick();
		idle();
		View about = top(main).getView();
		about.findViewById(R.id.about_oa_rl).performClick();
		WebViewActivity web = startedActivity(WebViewActivity.class);
		// The about page is loaded from the app's assets and hides the right title button; the
		// help page shows it.
		assertAssetPage(web, "html/about.htm");
		assertEquals(View.GONE, web.findViewById(R.id.title_right_btn).getVisibility());
		about.findViewById(R.id.about_oa_rl_help).performClick();
		web = startedActivity(WebViewActivity.class);
		assertAssetPage(web, "html/help.htm");
		// On the help page the right button opens feedback and the left button closes the web
		// screen.
		click(web, R.id.title_right_btn);
		startedActivity(AccountAdviceActivity.class);
		click(web, R.id.title_left_btn);
		assertTrue(web.isFinishing());
	}

	// ---- helpers

	private static void idle() {
		// Runs every task already due on the main looper without moving its clock; delayed posts
		// stay queued, which is why the banner test uses idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment top(MainTabActivity main) {
		// Returns the fragment attached to the content view, which is the one currently on top.
		return main.getSupportFragmentManager().findFragmentById(R.id.content_view);
	}

	/** Taps a tile of the home screen and returns the screen on top afterwards. */
	private static Fragment tile(MainTabActivity main, int id) {
		idle();
		// The tap goes to the home fragment found in the shared stack, so it works while another
		// tab is showing; if the stack holds no home fragment, nothing is clicked.
		for (Fragment f : AppDroid.getInstance().fragmentStack) {
			if (f instanceof HomeFragment) {
				f.getView().findViewById(id).performClick();
			}
		}
		idle();
		return top(main);
	}

	/** The news or notice list, once it has its rows. */
	private ListView list(Fragment f) throws Exception {
		final ListView list = f.getView().findViewById(R.id.news_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list counts as loaded once an adapter is set, so it is returned only then.
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading an attached child, so it
		// works before layout; positions include any header.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void assertServerPage(WebViewActivity web, String url) {
		WebView view = web.findViewById(R.id.webview_about_oa);
		// Checks both the loaded URL and that the cookie manager holds the stored session key for
		// it.
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		String session = SPDBHelper.getInstance().getString("session_key", null);
		assertTrue(CookieManager.getInstance().getCookie(url).contains(session));
	}

	private static void assertAssetPage(WebViewActivity web, String asset) throws Exception {
		WebView view = web.findViewById(R.id.webview_about_oa);
		// Asset pages load as file URLs under /android_asset/. Opening the asset afterwards
		// confirms that the file ships with the app and throws if it does not.
		URI uri = new URI(shadowOf(view).getLastLoadedUrl());
		assertEquals("file", uri.getScheme());
		assertEquals("/android_asset/" + asset, uri.getPath());
		web.getAssets().open(asset).close();
	}

	/** Sets a private field and returns its old value. */
	private static Object field(Object target, String name, Object value) throws Exception {
		// getDeclaredField looks only at the target's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(target);
		f.set(target, value);
		return old;
	}

	/** The server's seeded data (name, news, notices, ...), changed in place. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> data() throws Exception {
		// Reflection returns the server's own map, so edits made here appear in its later
		// responses.
		Field f = OaServer.class.getDeclaredField("data");
		f.setAccessible(true);
		return (Map<String, Object>) f.get(server);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> data(String key) throws Exception {
		// The cast is unchecked, so a key holding something other than a list fails with
		// ClassCastException when it is used.
		return (List<Map<String, Object>>) data().get(key);
	}

	private static String md5(String s) throws Exception {
		// Signum 1 keeps the digest positive, and %032x pads leading zeros so the hex is always 32
		// characters; a digest starting with byte 0x0a gives "0a…" rather than "a…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}
}
