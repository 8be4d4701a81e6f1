/*
 * Handles push broadcasts in two ways: a registration id broadcast sends the new id to the server
 * for the stored account, and a received custom message may become a system notification.
 * isNotifyReceived decides this from stored login flags and per-type switches. sendNotification
 * then builds a notification that opens the main screen when logged in, or the login screen
 * otherwise. When the sync reply arrives, onEventBackgroundThread records a per-user flag in the
 * same preference store.
 */
package com.selvivia.oa.logic.more.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.logic.home.logic.HomeLogic;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.ui.MainTabActivity;
import com.selvivia.oa.util.SPDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class OAPushReceiver extends BroadcastReceiver{

	/**
	 * Created fresh on each registration broadcast; the receiver itself is passed to register
	 * before the sync call.
	 */
	private HomeLogic homeLogic;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A new registration id goes to the server for the stored account, if any.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String account = SPDBHelper.getInstance().getString("account", null);
			if (!TextUtils.isEmpty(account)) {
				homeLogic = new HomeLogic();
				homeLogic.register(this);
				homeLogic.syncRegistrationID(account, bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID));
			}
		}
		// Only custom messages can raise a notification.
		if (!JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())
				&& JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if(isNotifyReceived(extras)){
				Intent resultIntent = new Intent();
				if (AppDroid.getInstance().isLogined()) {
					resultIntent.setClass(context, MainTabActivity.class);
				} else {
					resultIntent.setClass(context, LoginActivity.class);
				}
				// Needed because the activity is started from a notification rather than from an
				// existing activity task.
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Id 0 is used on every call, so each new notification replaces the one still
				// shown.
				sendNotification(context, resultIntent, title, message, 0);
			}
		} 
	}

	/**
	 * 判断是否需要显示推送消息
	 * 
	 * @param extras
	 *            推送的附加字段
	 * @return 是否显示推送消息
	 */
	private boolean isNotifyReceived(String extras) {
		// Stays false when neither login flag is set, or when the extras are not valid JSON, since
		// the caught exception leaves it unchanged.
		boolean isNotify = false;
		
		boolean isAutoLogin = SPDBHelper.getInstance().getBoolean("auto_login", false);
		boolean isRemeberPwd = SPDBHelper.getInstance().getBoolean("remeber_password", false);
		//双保险
		if (isAutoLogin || isRemeberPwd) {
			// Messages without extras are shown whenever either login flag is set.
			if (TextUtils.isEmpty(extras)) {
				isNotify = true;
			} else {
				try {
					JSONObject jsonObject = new JSONObject(extras);
					// A missing type gives -1 and falls to default, which always notifies.
					// Example: extras {"type":1} with notice_switch never saved reads the default
					// true, so the message is shown; with notice_switch saved as false it is not.
					int type = jsonObject.optInt("type", -1);
					switch (type) {
					case 0: // 动态
						if (SPDBHelper.getInstance().getBoolean("news_switch", true)) {
							isNotify = true;
						}
						break;
					case 1: // 通知
						if (SPDBHelper.getInstance().getBoolean("notice_switch", true)) {
							isNotify = true;
						}
						break;
					case 2: // 待办
						if (SPDBHelper.getInstance().getBoolean("todo_switch", true)) {
							isNotify = true;
						}
						break;
					default:
						isNotify = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return isNotify;
	}

	private void sendNotification(Context context, Intent resultIntent, String title, String content, int notifyId) {
		
		// A null or empty title falls back to the app name.
		String notificationTitle = TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title;
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
		
		NotificationCompat.Builder builder = 
				new NotificationCompat.Builder(context)
			    .setSmallIcon(R.drawable.ic_launcher)
			    .setContentTitle(notificationTitle)
			    .setAutoCancel(true)
			    .setContentIntent(contentIntent)
			    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
			    .setContentText(content);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		notificationManager.notify(notifyId, notification);
	}

	public void onEventBackgroundThread(Message msg){
		switch (msg.what) {
		case R.id.syncRegistrationID:
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult)msg.obj;
				if (infoResult.isSuccess()) {
					// The result's extra object becomes part of the key, so for a user u01 the
					// flag is stored as sync_registration_idu01.
					String userName = String.valueOf(infoResult.getExtraObj());
					SPDBHelper.getInstance().putBoolean("sync_registration_id" + userName, true);
				}
			}
			break;

		default:
			break;
		}
	}
	
}
