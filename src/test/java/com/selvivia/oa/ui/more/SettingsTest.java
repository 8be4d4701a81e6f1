/*
 * Exercises the settings tab and the screens it opens (check-in and check-out, skins, push
 * switches, the about page and version check, feedback, server address and logout) against the
 * local server inherited from AppTestCase. Each test logs in, opens settings with openSettings and
 * taps rows with tap, which idles the main looper so started activities and fragment changes are
 * in place. Results are read from lists the server records, such as checkIns and feedbacks, from
 * preferences through SPDBHelper, or from Robolectric shadows of system services. Failures are
 * produced by stopping the server or removing the active network.
 */
package com.selvivia.oa.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.AppTestCase;
import com.selvivia.oa.R;
import com.selvivia.oa.logic.more.service.location.LocationManager;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.util.SPDBHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;

import oaserver.OaServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	/**
	 * The Robolectric application, used for service lookups, asset reads and checks on started
	 * activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private SettingFragment openSettings(MainTabActivity main) {
		click(main, R.id.setting_lay);
		shadowOf(Looper.getMainLooper()).idle();
		// The cast throws if anything other than the settings fragment is on top of the content
		// view.
		return (SettingFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_view);
	}

	private static View view(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	private static void tap(Fragment f, int id) {
		view(f, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Enables the GPS provider in the shadow location service and gives it a last-known fix
	 * stamped with the current time; the check-in tests expect this fix to be sent.
	 */
	private void fix(double lat, double lng) {
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location);
	}

	/** Whether the drawable shows the picture of the asset. */
	private boolean shows(Drawable d, String asset) throws Exception {
		// Decodes the asset and compares pixel by pixel with sameAs. getCurrent resolves
		// state-list drawables to their current state, and a drawable that is not a bitmap fails
		// the cast.
		Bitmap want = BitmapFactory.decodeStream(app.getAssets().open(asset));
		return ((BitmapDrawable) d.getCurrent()).getBitmap().sameAs(want);
	}

	private Intent nextStarted() {
		// Each call consumes one started intent and returns null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void checkInAndOutSendTheLocation() throws Exception {
		SettingFragment settings = openSettings(loginAsZhangsan());
		// The fix is set before the tap because check-in reads the location when pressed.
		fix(31.2304, 121.4737);
		tap(settings, R.id.rl_work);
		waitForToast(string(R.string.check_in_sunmit_resultt_success));
		assertEquals(1, server.checkIns.size());
		tap(settings, R.id.rl_go_off_work);
		waitForToast(string(R.string.check_out_sunmit_resultt_success));
		assertEquals(2, server.checkIns.size());
		Map<String, Object> in = server.checkIns.get(0), out = server.checkIns.get(1);
		assertEquals("zhangsan", in.get("user"));
		assertEquals("checkIn", in.get("type"));
		assertEquals("121.4737", in.get("longitude"));
		assertEquals("31.2304", in.get("latitude"));
		// addr is the two coordinates formatted with six decimals: 31.2304 becomes "31.230400".
		assertEquals("31.230400,121.473700", in.get("addr"));
		assertEquals("checkOut", out.get("type"));
		assertEquals("121.4737", out.get("longitude"));
	}

	@Test
	public void checkInWithoutFixOrServerFails() throws Exception {
		SettingFragment settings = openSettings(loginAsZhangsan());
		// With no fix set, check-in fails with the location toast and sends nothing.
		tap(settings, R.id.rl_work);
		waitForToast(string(R.string.check_baidu_location_false));
		fix(31.2304, 121.4737);
		// The server stops only after a fix exists, so the failure comes from the upload and not
		// from the location.
		server.stop();
		tap(settings, R.id.rl_go_off_work);
		waitForToast(string(R.string.check_out_sunmit_resultt_false));
		assertTrue(server.checkIns.isEmpty());
	}

	@Test
	public void skinChangesOpenScreensAndSurvivesRestart() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		SettingFragment settings = openSettings(main);
		// Skin one is the starting skin, shown on the selected tab's background.
		assertTrue(shows(main.findViewById(R.id.setting_lay).getBackground(), "skin/skin1/tab_selected.jpg"));
		tap(settings, R.id.rl_system_skin);
		SystemSkinActivity skin = startedActivity(SystemSkinActivity.class);
		assertEquals(View.VISIBLE, skin.findViewById(R.id.skin1_img).getVisibility());
		click(skin, R.id.system_skin_iv_two);
		// Choosing skin two stores its path prefix and repaints screens that are already open: the
		// tab bar of the main activity and the settings fragment.
		assertEquals("skin/skin2/", SPDBHelper.getInstance().getString("skin_path", null));
		assertEquals(View.VISIBLE, skin.findViewById(R.id.skin2_img).getVisibility());
		assertEquals(View.GONE, skin.findViewById(R.id.skin1_img).getVisibility());
		assertTrue(shows(main.findViewById(R.id.setting_lay).getBackground(), "skin/skin2/tab_selected.jpg"));
		assertEquals(R.drawable.bg_layout_title2,
				shadowOf(view(settings, R.id.title_lay).getBackground()).getCreatedFromResId());
		assertTrue(shows(view(settings, R.id.exit_current_account).getBackground(),
				"skin/skin2/button_exit_current_account_normal.png"));

		// With the cached SkinManager instance reset, the fresh activity has to take skin two from
		// the stored path.
		reset(SkinManager.class, "sInstance");
		SystemSkinActivity again = Robolectric.buildActivity(SystemSkinActivity.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.skin2_img).getVisibility());
		assertEquals(R.drawable.bg_layout_title2,
				shadowOf(again.findViewById(R.id.title_lay).getBackground()).getCreatedFromResId());
	}

	@Test
	public void pushSwitchesToggleAndAreStored() throws Exception {
		tap(openSettings(loginAsZhangsan()), R.id.rl_new_message);
		PushSettingActivity push = startedActivity(PushSettingActivity.class);
		int[] ids = {R.id.news_switch, R.id.notice_switch, R.id.todo_switch};
		String[] keys = {"news_switch", "notice_switch", "todo_switch"};
		for (int i = 0; i < ids.length; i++) {
			// Each switch starts on, with skin one's image. A click stores false and shows the
			// common off image, which does not change with the skin.
			assertTrue(shows(push.findViewById(ids[i]).getBackground(), "skin/skin1/switch_on.png"));
			click(push, ids[i]);
			// The default of true means a missing key would fail the assertion.
			assertFalse(SPDBHelper.getInstance().getBoolean(keys[i], true));
			assertTrue(shows(push.findViewById(ids[i]).getBackground(), "skin/common/switch_off.png"));
		}
		click(push, R.id.news_switch);
		// The default is false this time, so the stored true must really be present.
		assertTrue(SPDBHelper.getInstance().getBoolean("news_switch", false));
		assertTrue(shows(push.findViewById(R.id.news_switch).getBackground(), "skin/skin1/switch_on.png"));
	}

	private AboutOaFragment openAbout() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		tap(openSettings(main), R.id.rl_about_oa);
		return (AboutOaFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_view);
	}

	@Test
	public void aboutOffersTheNewerVersionAndOpensPages() throws Exception {
		AboutOaFragment about = openAbout();
		assertEquals("Version 1.0", ((TextView) view(about, R.id.tv_about_oa_version)).getText().toString());
		// The version check runs when the about page opens; the update dialog appears because the
		// server offers a newer version.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog update = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) update.findViewById(R.id.apk_code)).getText().toString().endsWith("1.1.0"));
		assertEquals(string(R.string.about_oa_tv_voesion_info),
				((TextView) view(about, R.id.about_oa_tv_voesion_info)).getText().toString());
		assertEquals(View.VISIBLE, view(about, R.id.about_oa_iv_voesion_check_info).getVisibility());
		update.findViewById(R.id.bt_apk_update_ok).performClick();
		// The OK button launches a view intent for the server's download path and closes the
		// dialog.
		Intent download = nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(serverAddress() + "/download/oa.apk", download.getDataString());
		assertFalse(update.isShowing());
		// the known new version: the row shows the dialog again
		tap(about, R.id.about_oa_rl_voesion_check);
		// Comparing against the old dialog makes sure a new dialog instance was shown.
		assertTrue(ShadowDialog.getLatestDialog() != update && ShadowDialog.getLatestDialog().isShowing());

		tap(about, R.id.about_oa_rl);
		// The about row and the help row start web screens with From 0 and From 1.
		assertEquals(0, nextStarted().getIntExtra("From", -1));
		tap(about, R.id.about_oa_rl_help);
		assertEquals(1, nextStarted().getIntExtra("From", -1));
	}

	@Test
	public void versionCheckSameVersionOrFailure() throws Exception {
		// the stand-in keeps its version data private: serve a copy whose versionCode is the app's
		server.stop();
		File data = File.createTempFile("oa-data", ".json");
		data.deleteOnExit();
		String json = new String(Files.readAllBytes(Paths.get("stubs/oa-server/data.json")), "UTF-8");
		// The replace needs the exact text "\"versionCode\": 2"; if the file is spaced differently
		// nothing changes and the newer version would still be offered.
		Files.write(data.toPath(), json.replace("\"versionCode\": 2", "\"versionCode\": 1").getBytes("UTF-8"));
		// The restarted server replaces the inherited field, so later calls and stops act on it.
		server = OaServer.start(0, data.getPath());
		AboutOaFragment about = openAbout();
		waitForToast(string(R.string.tv_about_oa_version_new));
		// At the same version the new-version marker is made invisible, not gone.
		assertEquals(View.INVISIBLE, view(about, R.id.about_oa_iv_voesion_check_info).getVisibility());
		server.stop();
		// With the server stopped, the row's check fails with a toast while the label keeps its
		// earlier up-to-date text.
		tap(about, R.id.about_oa_rl_voesion_check);
		waitForToast(string(R.string.requesting_failure));
		assertEquals(string(R.string.tv_about_oa_version_new),
				((TextView) view(about, R.id.about_oa_tv_voesion_info)).getText().toString());
	}

	private AccountAdviceActivity openFeedback() throws Exception {
		tap(openAbout(), R.id.about_oa_rl_help);
		WebViewActivity help = startedActivity(WebViewActivity.class);
		// Feedback is reached through the help page's right title button.
		click(help, R.id.title_right_btn);
		return startedActivity(AccountAdviceActivity.class);
	}

	@Test
	public void feedbackIsSentAndClosesTheScreen() throws Exception {
		AccountAdviceActivity advice = openFeedback();
		type(advice, R.id.account_et_advice, "Great app, thanks");
		click(advice, R.id.account_advice_submit);
		waitForToast(string(R.string.feedback_advice_submit_success));
		assertTrue(advice.isFinishing());
		assertEquals("zhangsan", server.feedbacks.get(0).get("user"));
		assertEquals("Great app, thanks", server.feedbacks.get(0).get("msg"));
	}

	@Test
	public void feedbackRejectsShortTextOfflineAndServerFailure() throws Exception {
		AccountAdviceActivity advice = openFeedback();
		type(advice, R.id.account_et_advice, "too short");
		click(advice, R.id.account_advice_submit);
		// The rejection toast is read immediately without waiting, so it comes before any request;
		// "too short" has nine characters, while the fifteen-character text below passes this
		// check.
		assertEquals(string(R.string.account_advice_null_content), ShadowToast.getTextOfLatestToast());
		type(advice, R.id.account_et_advice, "long enough now");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app report no connection before sending. The original
		// info is restored afterwards, so the stopped server causes the next failure.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(advice, R.id.account_advice_submit);
		assertEquals(string(R.string.no_net), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(online);
		server.stop();
		click(advice, R.id.account_advice_submit);
		waitForToast(string(R.string.feedback_advice_submit_false));
		// After a failed send the screen stays open and the server has recorded no feedback.
		assertFalse(advice.isFinishing());
		assertTrue(server.feedbacks.isEmpty());
	}

	@Test
	public void serverAddressChangeRestartsAtLogin() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		tap(openSettings(main), R.id.rl_server_address);
		ServerSettingActivity form = startedActivity(ServerSettingActivity.class);
		assertEquals(serverAddress(), ((TextView) form.findViewById(R.id.address_edt)).getText().toString());
		// A second server is started from the same data file, and the finally block stops it even
		// if an assertion fails.
		OaServer other = OaServer.start(0, "stubs/oa-server/data.json");
		try {
			type(form, R.id.address_edt, "http://127.0.0.1:" + other.port());
			click(form, R.id.bt_ok);
			startedActivity(LoginActivity.class);
			// The new address is stored in AppDroid; the main activity and the form both finish
			// and login starts.
			assertEquals("http://127.0.0.1:" + other.port(), AppDroid.getInstance().getServerAddr());
			assertTrue(main.isFinishing());
			assertTrue(form.isFinishing());
		} finally {
			other.stop();
		}
	}

	@Test
	public void logoutClearsStateAndReturnsToLogin() throws Exception {
		MainTabActivity main = loginAsZhangsan();
		final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// An alarm is scheduled after login; waiting for it makes the later check that logout
		// cancelled it meaningful.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(am).getScheduledAlarms().isEmpty();
			}
		});
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A posted notification lets the test see that logout clears notifications.
		nm.notify(1, new android.app.Notification());
		tap(openSettings(main), R.id.exit_current_account);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(JPushInterface.isPushStopped(app));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertFalse(AppDroid.getInstance().isLogined());
		SPDBHelper prefs = SPDBHelper.getInstance();
		// Logout clears the password and both login flags and resets the session timestamp to zero
		// under a key suffixed with the user name, but keeps the account name for the login form.
		assertEquals(null, prefs.getString("password", null));
		assertFalse(prefs.getBoolean("auto_login", true));
		assertFalse(prefs.getBoolean("remeber_password", true));
		assertEquals(0, prefs.getLong("last_session_update_timezhangsan", -1));
		assertEquals("zhangsan", prefs.getString("account", null));
		assertTrue(main.isFinishing());
		startedActivity(LoginActivity.class);
	}
}
