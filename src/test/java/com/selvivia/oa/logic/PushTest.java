/*
 * Drives the app through broadcasts as the push client would send them and reads back what
 * NotificationManager shows. The tests check notification rules, where a tap leads and the syncing
 * of registration ids to the local server per account. They also check that the crash handler
 * chains to a handler installed earlier.
 */
package com.selvivia.oa.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.util.SPDBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages, push registration, crash report. */
public class PushTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SPDBHelper prefs = SPDBHelper.getInstance();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	@Test
	public void pushMessageShowsNotificationThatOpensMainTabs() throws Exception {
		LoginActivity login = setServer();
		// Remembering the password is one of the settings that lets a push be shown.
		click(login, R.id.remerber_password);
		login(login, "zhangsan", "123456");
		assertTrue(push("New to-do", "{\"type\":2}"));
		Notification shown = notifications.getNotification(0);
		assertEquals("New to-do", shadowOf(shown).getContentTitle());
		assertEquals("text", shadowOf(shown).getContentText());
		// The notification's tap intent, read from its PendingIntent.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MainTabActivity.class.getName(), tap.getComponent().getClassName());
		// Needed because the activity is started from outside any activity.
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void notificationRules() throws Exception {
		// not remembered: nothing is shown
		assertFalse(push("t", null));
		// Auto-login alone is enough to show a notification.
		prefs.putBoolean("auto_login", true);
		assertTrue(push(null, null));
		Notification shown = notifications.getNotification(0);
		// With no title the app name is used instead.
		assertEquals(string(R.string.app_name), shadowOf(shown).getContentTitle());
		// not logged in: the tap opens the login screen
		assertEquals(LoginActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		prefs.putBoolean("auto_login", false);
		// Remember-password alone also enables notifications.
		prefs.putBoolean("remeber_password", true);
		// per type switch, on by default
		assertTrue(push("t", "{\"type\":0}"));
		assertTrue(push("t", "{\"type\":1}"));
		// Turning off the three switches silences types 0, 1 and 2 only.
		prefs.putBoolean("news_switch", false);
		prefs.putBoolean("notice_switch", false);
		prefs.putBoolean("todo_switch", false);
		assertFalse(push("t", "{\"type\":0}"));
		assertFalse(push("t", "{\"type\":1}"));
		assertFalse(push("t", "{\"type\":2}"));
		// other or no type is shown; malformed extras are not
		assertTrue(push("t", "{\"type\":7}"));
		assertTrue(push("t", "{}"));
		assertFalse(push("t", "not json"));
	}

	@Test
	public void registrationIdSyncedForStoredAccount() throws Exception {
		// the push client registered at app start with no account stored: nothing was sent
		LoginActivity login = setServer();
		assertTrue(server.registrations.isEmpty());
		login(login, "zhangsan", "123456");
		// After login the id the push client holds is sent for the account, and its synced flag is
		// set.
		awaitSynced(JPushInterface.getRegistrationID(app));

		// a new registration from the push client goes to the server for the stored account
		prefs.putBoolean("sync_registration_idzhangsan", false);
		Intent registration = new Intent(JPushInterface.ACTION_REGISTRATION_ID);
		registration.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "1a0018970a8c2d3e");
		app.sendBroadcast(registration);
		awaitSynced("1a0018970a8c2d3e");
	}

	@Test
	@Config(application = CrashApp.class)
	public void crashOffersReportAndPassesOn() throws Exception {
		final RuntimeException crash = new RuntimeException("boom");
		Thread worker = new Thread() {
			public void run() {
				// Uncaught on a worker thread, so the default handler runs on that thread; join
				// makes sure it has finished before the checks.
				throw crash;
			}
		};
		worker.start();
		worker.join();
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
		// The same exception object reaches the handler installed before the app.
		assertSame(crash, CrashApp.passedOn.get(0));
	}

	/** The app with a default handler already installed when it starts, as on a device. */
	public static class CrashApp extends AppDroid {
		static final List<Throwable> passedOn = new ArrayList<Throwable>();

		@Override
		public void onCreate() {
			// Installed before super.onCreate(), so it is already the default when the app sets up
			// its own handler, and it becomes the one crashes are handed on to.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread thread, Throwable ex) {
					passedOn.add(ex);
				}
			});
			super.onCreate();
		}
	}

	/** Sends a custom push message and tells whether a notification is shown. */
	private boolean push(String title, String extras) {
		// Clears earlier notifications so the count reflects this push alone.
		manager.cancelAll();
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.putExtra(JPushInterface.EXTRA_TITLE, title);
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, "text");
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
		app.sendBroadcast(intent);
		// Running the main looper delivers the broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
		return notifications.size() == 1;
	}

	private void awaitSynced(final String id) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the server's record for the account and the local synced flag must be in
				// place.
				return id.equals(server.registrations.get("zhangsan"))
						&& prefs.getBoolean("sync_registration_id" + "zhangsan", false);
			}
		});
	}
}
