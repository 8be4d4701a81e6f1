/*
 * Walks the start and login flow end to end against the local OA server. Results are read from
 * stored preferences, the server's recorded sessions, devices and login count, toasts, dialogs and
 * the alarm the login schedules. The offline helper removes the active network around one click,
 * and refreshAlarm waits until the login has stored everything.
 */
package com.selvivia.oa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.ui.more.ServerSettingActivity;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.SPDBHelper;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, server address, login, remember/auto-login, server logo, session refresh. */
public class LoginTest extends AppTestCase {

	private final SPDBHelper prefs = SPDBHelper.getInstance();

	@Test
	public void launcherShowsServerFormThenLogin() throws Exception {
		ServerSettingActivity form = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
		// The form starts with a default address filled in.
		assertEquals("http://mail.oaserver.example:8091", text(form, R.id.address_edt));
		// On the launcher there is no back button.
		assertEquals(View.GONE, form.findViewById(R.id.title_left_btn).getVisibility());

		setServer();
		// a stored server: the launcher goes straight on to the login screen
		ServerSettingActivity again = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
		// With an address already stored, the launcher finishes itself instead of staying open.
		assertTrue(again.isFinishing());
		startedActivity(LoginActivity.class);
	}

	@Test
	public void serverAddressFromLoginReturnsThereFromSettingsRestartsAtLogin() throws Exception {
		LoginActivity login = setServer();
		click(login, R.id.login_server_config);
		final ServerSettingActivity back = startedActivity(ServerSettingActivity.class);
		// Opened from login, the form shows the stored address and a back button.
		assertEquals(serverAddress(), text(back, R.id.address_edt));
		assertEquals(View.VISIBLE, back.findViewById(R.id.title_left_btn).getVisibility());
		// Clears old toasts so the wait below cannot match an earlier success toast.
		ShadowToast.reset();
		click(back, R.id.bt_ok);
		waitForToast(string(R.string.setting_sucess));
		assertTrue(back.isFinishing());
		assertFalse(login.isFinishing());
		// Saving from here only returns to the open login screen: nothing new is started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Opened with 1, saving starts a fresh login screen and finishes the old one along with
		// the form.
		ServerSettingActivity.actionStart(login, 1);
		ServerSettingActivity form = startedActivity(ServerSettingActivity.class);
		click(form, R.id.bt_ok);
		startedActivity(LoginActivity.class);
		assertTrue(login.isFinishing() && form.isFinishing());
	}

	@Test
	public void serverAddressChecksAndUnreachableServer() throws Exception {
		ServerSettingActivity form = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
		type(form, R.id.address_edt, "");
		click(form, R.id.bt_ok);
		// An empty address is refused at once, without any request.
		assertEquals(string(R.string.input_empty), ShadowToast.getTextOfLatestToast());
		// Opening and closing a socket on port 0 yields a port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		type(form, R.id.address_edt, "http://127.0.0.1:" + closed.getLocalPort());
		offline(form, R.id.bt_ok);
		click(form, R.id.bt_ok);
		waitForToast(string(R.string.setting_failure));
		// A failed check stores no address.
		assertNull(prefs.getString("server_address", null));
	}

	@Test
	public void loginStoresSessionDeviceAndRefreshAlarm() throws Exception {
		loginAsZhangsan();
		// Waiting for the alarm first means everything the login stores is in place before the
		// checks below.
		ShadowAlarmManager.ScheduledAlarm alarm = refreshAlarm();
		assertSessionOf(server, "zhangsan");
		assertEquals("zhangsan", prefs.getString("account", null));
		assertEquals(APKUtil.getUUID(), server.devices.get("zhangsan"));
		// Reading with a default of true shows both flags were stored as false, not just absent.
		assertFalse(prefs.getBoolean("remeber_password", true) || prefs.getBoolean("auto_login", true));
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// 1800 seconds, i.e. a refresh every 30 minutes.
		assertEquals(1800 * 1000L, alarm.interval);
		assertEquals("REFRESH_SESSION", shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	@Test
	public void loginChecksAndRefusals() throws Exception {
		LoginActivity login = setServer();
		// Empty fields are checked in order, account before password, before anything is sent.
		click(login, R.id.bt_logon_ok);
		assertEquals(string(R.string.account_null), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_account, "zhangsan");
		click(login, R.id.bt_logon_ok);
		assertEquals(string(R.string.password_null), ShadowToast.getTextOfLatestToast());
		type(login, R.id.login_password, "wrong");
		offline(login, R.id.bt_logon_ok);
		click(login, R.id.bt_logon_ok);
		// Wrong password: the server refuses and the app shows its input-error message.
		waitForToast(string(R.string.login_failure_input_error));
		// the server refuses a device without an id, with its own message
		prefs.putString("device_uuid", "");
		type(login, R.id.login_password, "123456");
		click(login, R.id.bt_logon_ok);
		waitForToast("No device id");
		// No device was recorded and the login screen stays open.
		assertTrue(server.devices.isEmpty());
		assertFalse(login.isFinishing());
	}

	@Test
	public void rememberPasswordAndAutoLoginOnNextStart() throws Exception {
		LoginActivity login = setServer();
		CheckBox auto = login.findViewById(R.id.automatic_logon), remember = login.findViewById(R.id.remerber_password);
		auto.performClick();
		// Ticking auto-login also ticks remember-password.
		assertTrue(remember.isChecked());
		remember.performClick();
		// Unticking remember-password also unticks auto-login.
		assertFalse(auto.isChecked());
		remember.performClick();
		login(login, "zhangsan", "123456");
		// Waits for the login's stored settings before the screen is built again.
		refreshAlarm();

		// next start: the password is filled in, nothing is sent
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("123456", text(login, R.id.login_password));
		assertTrue(((CheckBox) login.findViewById(R.id.remerber_password)).isChecked());
		assertFalse(((CheckBox) login.findViewById(R.id.automatic_logon)).isChecked());
		// Still one session: building the screen sent no login.
		assertEquals(1, server.sessions.size());
		click(login, R.id.automatic_logon);
		login(login, "zhangsan", "123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getBoolean("auto_login", false);
			}
		});

		// next start with auto-login: it logs in by itself
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With auto-login stored, building the screen is enough to reach the main tabs and finish
		// the login screen.
		startedActivity(MainTabActivity.class);
		// Three sessions: two manual logins plus this automatic one.
		assertEquals(3, server.sessions.size());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginScreenShowsServerLogo() throws Exception {
		final ImageView logo = setServer().findViewById(R.id.login_imageview);
		// The logo arrives asynchronously, so the image view is polled until a bitmap of that
		// width appears.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Drawable d = logo.getDrawable();
				// the stand-in's logo is a 16x16 PNG
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16;
			}
		});
	}

	@Test
	public void refreshBroadcastStoresNewSession() throws Exception {
		loginAsZhangsan();
		ShadowAlarmManager.ScheduledAlarm alarm = refreshAlarm();
		final String before = prefs.getString("session_key", null);
		long time = prefs.getLong("last_session_update_time" + "zhangsan", 0);
		// Firing the alarm sends the refresh broadcast, which logs in again and stores a new
		// session cookie.
		shadowOf(alarmManager()).fireAlarm(alarm);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !before.equals(prefs.getString("session_key", null));
			}
		});
		assertSessionOf(server, "zhangsan");
		// Two sessions: the login and the refresh.
		assertEquals(2, server.sessions.size());
		// At least, since both can fall in the same millisecond.
		assertTrue(prefs.getLong("last_session_update_time" + "zhangsan", 0) >= time);

		// a password changed elsewhere: the refused login is sent again at most three times
		prefs.putString("password", "changed");
		final int logins = server.logins;
		shadowOf(alarmManager()).fireAlarm(refreshAlarm());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Four logins: the refused one and three retries.
				return server.logins >= logins + 4;
			}
		});
		// Runs the looper for about half a second more (25 rounds of 20 ms) to show no fifth login
		// follows.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(logins + 4, server.logins);
	}

	@Test
	public void screenComingBackAfterExpiryOffersRelogin() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		refreshAlarm();
		// Marks the last session update an hour ago.
		prefs.putLong("last_session_update_time" + "zhangsan", System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
		Instrumentation instrumentation = new Instrumentation();
		// Pausing and resuming the screen makes it check the session age on return.
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		assertEquals(string(R.string.dialog_message_session_expired),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Accepting the dialog leads to the login screen and closes the main tabs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		startedActivity(LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** Clicks with no network: the screen says so and sends nothing. */
	private void offline(Activity activity, int id) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the click.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the click must stop at the no-network toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(activity, id);
		assertEquals(string(R.string.no_net), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The REFRESH_SESSION alarm, set last by the login's background thread once all is stored. */
	private ShadowAlarmManager.ScheduledAlarm refreshAlarm() throws Exception {
		final ShadowAlarmManager alarms = shadowOf(alarmManager());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alarms.peekNextScheduledAlarm() != null;
			}
		});
		// Only peeked, so the alarm stays scheduled and a later call can find it again.
		return alarms.peekNextScheduledAlarm();
	}
}
