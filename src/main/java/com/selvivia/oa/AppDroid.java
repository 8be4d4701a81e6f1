/*
 * Application singleton that keeps process-wide state. It holds the server addresses, read from
 * JSON stored under "server_address" through SPDBHelper, plus the last reported location, a login
 * flag and an ordered list of live BasicFragments. onCreate registers the instance, installs a
 * crash handler, starts push, loads the server info and asks LocationManager for a location. The
 * address getters reload the server info on demand and refresh the cached URL strings. The four
 * main-tab fragment types act as the bottom of the fragment list.
 */
package com.selvivia.oa;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.logic.more.model.ServerInfo;
import com.selvivia.oa.logic.more.service.location.LocationInfo;
import com.selvivia.oa.logic.more.service.location.LocationManager;
import com.selvivia.oa.ui.contact.ContactListFragment;
import com.selvivia.oa.ui.home.HomeFragment;
import com.selvivia.oa.ui.more.SettingFragment;
import com.selvivia.oa.ui.todo.TodoListFragment;
import com.selvivia.oa.util.SPDBHelper;
import com.selvivia.oa.util.anrwatchdog.ANRWatchDog;
import com.selvivia.oa.util.crash2email.GlobalExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供一些全局变量
 * 
 */
public class AppDroid extends Application implements LocationManager.LocationResultListener {

	private LocationManager locationManager;
	private LocationInfo locationInfo;
	private ServerInfo serverInfo;

	/**
	 * Kept oldest first, and the last element is treated as the top. add does not check for
	 * duplicates, and remove drops only the first match.
	 */
	public List<BasicFragment> fragmentStack = new ArrayList<BasicFragment>();

	/**
	 * Cached copies of the server addresses, refreshed whenever serverInfo is set or read through
	 * the address getters; null until some server info is available.
	 */
	private String BASE_URL;
	private String FILE_UPLOAD_URL;

	private boolean isLogined;

	private ANRWatchDog anrWatchDog;

	private static AppDroid sInstance;

	public boolean isLogined() {
		return isLogined;
	}

	public void setLogined(boolean isLogined) {
		this.isLogined = isLogined;
	}

	/**
	 * Loads lazily: while no stored value parses to an object, every call re-reads storage and
	 * returns null.
	 */
	public ServerInfo getServerInfo() {
		if (serverInfo == null) {
			String serverStr = SPDBHelper.getInstance().getString("server_address", null);
			serverInfo = JSON.parseObject(serverStr, ServerInfo.class);
		}
		return serverInfo;
	}

	/**
	 * Passing null clears serverInfo but leaves the previously cached URL strings in place.
	 */
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		if (serverInfo != null) {
			BASE_URL = serverInfo.getServerAddress();
			FILE_UPLOAD_URL = serverInfo.getFileUploadAddress();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		sInstance = this;
		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler());
		JPushInterface.init(this);
		// 读取保存的服务器地址
		String serverStr = SPDBHelper.getInstance().getString("server_address", null);
		serverInfo = JSON.parseObject(serverStr, ServerInfo.class);
		if (serverInfo != null) {
			BASE_URL = serverInfo.getServerAddress();
			FILE_UPLOAD_URL = serverInfo.getFileUploadAddress();
		}

		locationManager = LocationManager.getInstance();
		// The result arrives in onLocationResult, which overwrites locationInfo; getLocationInfo
		// returns null until then.
		locationManager.requestLocation(this);
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}

	@Override
	public void onLocationResult(LocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	@Override
	public void locationError(LocationManager.ErrorTypes type) {

	}

	/**
	 * Refreshes both cached URLs from serverInfo before returning, so server info that is set or
	 * loaded later is picked up.
	 */
	public String getServerAddr() {
		getServerInfo();
		if (serverInfo != null) {
			BASE_URL = serverInfo.getServerAddress();
			FILE_UPLOAD_URL = serverInfo.getFileUploadAddress();
		}

		return BASE_URL;
	}

	public String getFileUploadAddr() {
		getServerInfo();
		if (serverInfo != null) {
			BASE_URL = serverInfo.getServerAddress();
			FILE_UPLOAD_URL = serverInfo.getFileUploadAddress();
		}
		return FILE_UPLOAD_URL;
	}

	public void addFragment(BasicFragment fragment) {
		fragmentStack.add(fragment);
	}

	public void removeFragment(BasicFragment fragment) {
		fragmentStack.remove(fragment);
	}

	/**
	 * 栈顶是主标签页的fragment时，视为堆栈中没有其他fragment了
	 */
	public boolean isBackStackEmpty() {
		// An empty list gives false, not true.
		boolean isEmpty = false;
		if (fragmentStack.size() > 0) {
			Fragment fragment = fragmentStack.get(fragmentStack.size() - 1);
			if (fragment instanceof HomeFragment || fragment instanceof TodoListFragment || fragment instanceof ContactListFragment || fragment instanceof SettingFragment) {
				isEmpty = true;
			}
		}
		return isEmpty;
	}

	public void cleanFragmentStack(FragmentManager fm, FragmentTransaction transaction) {
		// Walks from the top down, e.g. [Home, A, B] queues removal of B, then A, and stops at
		// Home. The transaction is not committed here, and fragmentStack itself is left unchanged.
		for (int i = fragmentStack.size() - 1; i >= 0; i--) {
			if (fragmentStack.get(i) instanceof HomeFragment || fragmentStack.get(i) instanceof TodoListFragment || fragmentStack.get(i) instanceof ContactListFragment || fragmentStack.get(i) instanceof SettingFragment) {
				break;
			} else {
				transaction.remove(fragmentStack.get(i));
			}
		}
		// Pops every back stack entry synchronously, repeating until popBackStackImmediate reports
		// nothing left.
		while (fm.popBackStackImmediate()) {
		}
	}

	public void exit(Context context) {
		// Only an activity context can finish all screens; when onTerminate passes the application
		// itself, this branch is skipped.
		if (context instanceof BasicActivity) {
			((BasicActivity) context).finishAll();
		}
		if (anrWatchDog != null) {
			anrWatchDog.interrupt();
		}
	}

	public static AppDroid getInstance() {
		return sInstance;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		exit(this);
	}
}
