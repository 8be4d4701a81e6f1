/*
 * Base for the app tests: before each test it clears app singletons and starts a local OA server
 * on a free port, and after the test it stops that server. Helpers drive screens by view id, run
 * the main looper while polling a condition and catch the next activity the app starts. Further
 * helpers chain the launcher, login and session checks that most tests begin with.
 */
package com.selvivia.oa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvivia.oa.framework.db.BaseDAO;
import com.selvivia.oa.logic.more.service.location.LocationManager;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.ui.more.ServerSettingActivity;
import com.selvivia.oa.util.SPDBHelper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import oaserver.OaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app from its launcher under Robolectric against the OA server stand-in, as a user
 * would: each test gets a freshly seeded server on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected OaServer server;

	@Before
	public void startServer() throws Exception {
		// each test is a new app process: no singleton is left from an earlier test's application
		Object[][] singletons = { { LocationManager.class, "sInstance" }, { SkinManager.class, "sInstance" },
				{ EventBus.class, "defaultInstance" }, { BaseDAO.class, "instance" } };
		for (Object[] singleton : singletons) {
			reset((Class<?>) singleton[0], (String) singleton[1]);
		}
		// Port 0 lets the system pick a free port, read back through port(); the server is seeded
		// from the data file each time.
		server = OaServer.start(0, "stubs/oa-server/data.json");
	}

	/** Drops a singleton, as a new app process would. */
	protected static void reset(Class<?> cls, String field) throws Exception {
		Field instance = cls.getDeclaredField(field);
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected String serverAddress() {
		return "http://127.0.0.1:" + server.port();
	}

	/** Runs the main looper until the condition holds (replies arrive on network threads). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 second limit; each round first runs the main looper's pending work, so replies
		// posted from network threads are handled before the condition is checked.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// Gives network threads time to progress between rounds.
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	protected void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so an older toast with the same text already on
				// record passes at once; tests reset toasts when that matters.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The first text view under root showing exactly this text, or null. */
	protected static TextView find(View root, String text) {
		// Searched depth first in child order, so the first match in layout order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits until the app starts an activity of the given class, then creates and shows it. */
	protected <T extends Activity> T startedActivity(final Class<T> cls) throws Exception {
		// A one-slot array lets the anonymous Callable hand the intent back.
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent intent;
				// Started intents are consumed as they are read, so intents for other classes are
				// dropped while looking.
				while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
					if (cls.getName().equals(intent.getComponent().getClassName())) {
						started[0] = intent;
						return true;
					}
				}
				return false;
			}
		});
		// setup() runs create, start and resume with the started intent, so the screen sees the
		// extras it was launched with.
		T activity = Robolectric.buildActivity(cls, started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The launcher with no stored server: types this server's address and confirms it. */
	protected LoginActivity setServer() throws Exception {
		ServerSettingActivity server = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
		type(server, R.id.address_edt, serverAddress());
		click(server, R.id.bt_ok);
		return startedActivity(LoginActivity.class);
	}

	/** Logs in from the login screen and returns the main tabs once the session is stored. */
	protected MainTabActivity login(LoginActivity login, String account, String password) throws Exception {
		type(login, R.id.login_account, account);
		type(login, R.id.login_password, password);
		click(login, R.id.bt_logon_ok);
		MainTabActivity main = startedActivity(MainTabActivity.class);
		// Also waits for the login to be stored, which may finish after the main tabs are started.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppDroid.getInstance().isLogined();
			}
		});
		return main;
	}

	/** From the launcher to the main tabs as zhangsan. */
	protected MainTabActivity loginAsZhangsan() throws Exception {
		return login(setServer(), "zhangsan", "123456");
	}

	protected static void assertSessionOf(OaServer server, String account) {
		String cookie = SPDBHelper.getInstance().getString("session_key", null);
		// The stored cookie is name=value; the part after the first '=' is the session id, e.g.
		// DomAuthSessId=X gives X, which the server maps to the account.
		assertEquals(account, server.sessions.get(cookie.substring(cookie.indexOf('=') + 1)));
	}
}
