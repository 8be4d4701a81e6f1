/*
 * Holds shared key strings, timing and origin codes, and builders for server endpoints. Each URL
 * method reads the server address from the AppDroid singleton on every call, so a changed address
 * applies to the next string built. SERVER_VERTIFY_URL alone returns a path with no address. Most
 * endpoints come in groups that share a database path and differ in the view name, with an _EN
 * twin per view.
 */
package com.selvivia.oa.util;

import com.selvivia.oa.AppDroid;

public class Constants {
	/**
	 * Lookups match each key's value, not its constant name, so renaming a constant is harmless
	 * but changing its text is not.
	 */
	public static final String DEVICE_UUID_KEY = "device_uuid";
	/**
	 * In milliseconds: 3600000 = 60 × 60 × 1000, one hour.
	 */
	public static final long SESSION_EXPIRED_TIME = 3600000;
	public static final String ACCOUNT_KEY = "account";
	public static final String PASSWORD_KEY = "password";
	public static final String SESSION_KEY = "session_key";
	public static final String REMEMBER_PASSWORD_KEY = "remeber_password";
	public static final String AUTO_LOGIN_KEY = "auto_login";
	public static final String SERVER_INFO_KEY = "server_address";
	public static final String DEFAULT_CONTACT_SHOW_KEY = "contact_show";
	public static final String LAST_SESSION_UPDATE_TIME = "last_session_update_time";
	public static final String LAST_TODO_AUTO_UPDATE_TIME = "last_todo_update_time";
	public static final String LAST_CONTACT_UPDATE_TIME = "last_conatct_update_time";
	public static final String REFRESH_SESSION = "REFRESH_SESSION";
	public static final String REGISTRATION_ID = "registration_id";
	public static final String SYNC_REGISTRATION_ID = "sync_registration_id";
	/**
	 * Codes 0 to 2 must stay distinct so whoever receives one can tell the three cases apart.
	 */
	public static final int SERVER_SETTING_FROM_LOGIN = 0;
	public static final int SERVER_SETTING_FROM_SETTING = 1;
	public static final int SERVER_SETTING_FROM_SYSTEM = 2;

	/**
	 * These codes run 0 to 6 without gaps and share values with the SERVER_SETTING codes, so the
	 * two groups can only be told apart by context.
	 */
	public static final int WEBVIEW_FROM_ABOUT = 0;
	public static final int WEBVIEW_FROM_HELP = 1;
	public static final int WEBVIEW_FROM_NEWS = 2;
	public static final int WEBVIEW_FROM_NOTICE = 3;
	public static final int WEBVIEW_FROM_TODO = 4;
	public static final int WEBVIEW_FROM_ATTACH = 5;
	public static final int WEBVIEW_FROM_BANNER = 6;

	/**
	 * Every path here starts with a slash, so the stored address is expected without a trailing
	 * one; an address ending in '/' would yield '//OA/...'.
	 */
	public static String GET_HOME_PAGE_INFO_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysconfig.nsf/getHomePageInfo?openagent";
	}

	public static String GET_APP_ADVERTS_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysConfig.nsf/api/data/collections/name/mAppView_Adverts";
	}

	public static String GET_CONTACT_LIST_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysOrg.nsf/getContactList?openagent";
	}

	public static String CHECK_IN_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/MobileCheckInOut.nsf/checkIn?openagent";
	}

	public static String CHECK_OUT_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/MobileCheckInOut.nsf/checkOut?openagent";
	}

	/**
	 * Unlike the other builders, this omits the address, so a caller must prefix one itself.
	 */
	public static String SERVER_VERTIFY_URL() {
		return "/OA/sys/MobileVertify.nsf/MobileVertify";
	}

	public static String CHECK_VERSION_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysconfig.nsf/checkVersion?openagent";
	}

	public static String FEEDBACK_URL() {
		return AppDroid.getInstance().getServerAddr() + "/oa/sys/sysconfig.nsf/feedback?openagent";
	}

	/**
	 * Login goes to the server root, not under /OA/.
	 */
	public static String LOGIN_URL() {
		return AppDroid.getInstance().getServerAddr() + "/names.nsf?Login";
	}

	public static String SYNC_REGISTRATION_ID_URL() {
		return AppDroid.getInstance().getServerAddr() + "/oa/sys/sysconfig.nsf/jpush";
	}

	/**
	 * To-do, done and finished lists share the sysToDoList.nsf path and differ only in view name.
	 */
	public static String GET_TODO_LIST_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysToDoList.nsf/api/data/collections/name/mAppView_TodoList";
	}

	public static String GET_TODO_LIST_ALREADY_DEALT_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysToDoList.nsf/api/data/collections/name/mAppView_DoneList";
	}

	public static String GET_TODO_LIST_COMPLETE_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysToDoList.nsf/api/data/collections/name/mAppView_Finished";
	}

	/**
	 * Each _EN builder is its counterpart with _EN appended to the view name, e.g.
	 * mAppView_TodoList becomes mAppView_TodoList_EN.
	 */
	public static String GET_TODO_LIST_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysToDoList.nsf/api/data/collections/name/mAppView_TodoList_EN";
	}

	public static String GET_TODO_LIST_ALREADY_DEALT_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysToDoList.nsf/api/data/collections/name/mAppView_DoneList_EN";
	}

	public static String GET_TODO_LIST_COMPLETE_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysToDoList.nsf/api/data/collections/name/mAppView_Finished_EN";
	}


	/**
	 * Here '#' directly follows the address instead of a slash. Read as a URL under the URI
	 * standard, everything from '#' on is a fragment rather than part of the path.
	 */
	public static String GET_APP_DETAIL_FOR_ME_URL() {
		return AppDroid.getInstance().getServerAddr() + "#/api/data/collections/name/mAppView_AppForMe";
	}

	public static String GET_APP_DETAIL_GOING_URL() {
		return AppDroid.getInstance().getServerAddr() + "#/api/data/collections/name/mAppView_AppGoing";
	}

	public static String GET_APP_DETAIL_FINISH_URL() {
		return AppDroid.getInstance().getServerAddr() + "#/api/data/collections/name/mAppView_AppFinished";
	}

	public static String GET_APP_DETAIL_FOR_ME_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "#/api/data/collections/name/mAppView_AppForMe_EN";
	}

	public static String GET_APP_DETAIL_GOING_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "#/api/data/collections/name/mAppView_AppGoing_EN";
	}

	public static String GET_APP_DETAIL_FINISH_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "#/api/data/collections/name/mAppView_AppFinished_EN";
	}


	/**
	 * News and notice lists follow the same view-name pattern, each with an _EN twin.
	 */
	public static String GET_NEWS_LIST_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/App/News.nsf/api/data/collections/name/mAppView_NewsList";
	}

	public static String GET_NEWS_LIST_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "/OA/App/News.nsf/api/data/collections/name/mAppView_NewsList_EN";
	}


	public static String GET_NOTICE_LIST_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/App/Notice.nsf/api/data/collections/name/mAppView_NoticeList";
	}

	public static String GET_NOTICE_LIST_URL_EN() {
		return AppDroid.getInstance().getServerAddr() + "/OA/App/Notice.nsf/api/data/collections/name/mAppView_NoticeList_EN";
	}


	public static String GET_APP_LIBRARY_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysAppDef.nsf/getMAppList?openagent";
	}

	/**
	 * Uses the same '#' form as the app detail builders.
	 */
	public static String CREATE_TODO_URL() {
		return AppDroid.getInstance().getServerAddr() + "#/MobilbeAppContent?OpenForm";
	}

	public static String VERTIFY_DEVICE_URL() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/MobileVertify.nsf/MobileRegister?openagent";
	}

	public static String APPLICATIONRIGHTS() {
		return AppDroid.getInstance().getServerAddr() + "/OA/sys/sysOrg.nsf/ApplicationRights?openagent";
	}
}
