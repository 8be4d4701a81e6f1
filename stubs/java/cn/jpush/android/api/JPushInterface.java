// Stand-in for the JPush client's JPushInterface, written from its callers: keeps a registration
// id and the stopped flag in a private prefs file; aliases and tags are answered with success.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.UUID;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static final String PREFS = "jpush";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_STOPPED = "push_stopped";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Creates the install's registration id on first use and broadcasts it to the app, as the
	 * real client does once it has registered.
	 */
	public static void init(Context context) {
		String regId = getRegistrationID(context);
		if (regId.length() == 0) {
			regId = UUID.randomUUID().toString().replace("-", "");
			prefs(context).edit().putString(KEY_REGISTRATION_ID, regId).commit();
		}
		Intent intent = new Intent(ACTION_REGISTRATION_ID);
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** The install's registration id, "" before init. */
	public static String getRegistrationID(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean(KEY_STOPPED, false).commit();
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean(KEY_STOPPED, false);
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		callback.gotResult(0, alias, tags);
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		callback.gotResult(0, alias, null);
	}
}
