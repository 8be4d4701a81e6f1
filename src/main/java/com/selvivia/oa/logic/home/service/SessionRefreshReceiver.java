/*
 * Renews the session in the background whenever the broadcast arrives, logging in again through
 * HomeLogic with the stored account and password and also requesting a location update. Replies
 * come back to onEventBackgroundThread. There a 302 login reply leads to device verification with
 * the session cookie, and any other login outcome retries. A successful verification saves the new
 * session key and the renewal time that SessionValidator checks.
 */
package com.selvivia.oa.logic.home.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.ServerError;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.logic.home.logic.HomeLogic;
import com.selvivia.oa.logic.more.service.location.LocationManager;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.SPDBHelper;

import java.net.HttpURLConnection;

public class SessionRefreshReceiver extends BroadcastReceiver
{
    private String account;
    private String password;
    /** 登录失败后已重发的次数，每次广播最多重发 3 次 */
    private int retries;

    private HomeLogic homeLogic;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        account = SPDBHelper.getInstance().getString("account", null);
        password = SPDBHelper.getInstance().getString("password", null);
        retries = 0;
        // Without stored credentials no login is attempted, yet the location request still runs.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password))
        {
            homeLogic = new HomeLogic();
            // Registered before userLogin so the reply reaches this receiver.
            homeLogic.register(this);
            homeLogic.userLogin(account, password);
        }
        LocationManager.getInstance().requestLocation(AppDroid.getInstance());
    }

    public void onEventBackgroundThread(Message message)
    {
        switch (message.what)
        {
            case R.id.userLogin:
            {
                if (message.obj instanceof ServerError)
                {
                    ServerError serverError = (ServerError) message.obj;
                    if (serverError.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)
                    {
                        // Only the first cookie pair is kept, e.g. sid=abc; Path=/ gives sid=abc,
                        // and it is sent along with the device UUID.
                        String setCookie = serverError.networkResponse.headers.get("Set-Cookie");
                        String cookieString = setCookie.split(";")[0];
                        homeLogic.vertifyDevice(account, password, APKUtil.getUUID(), cookieString);
                    }
                    else if (retries++ < 3)
                    {
                        homeLogic.userLogin(account, password);
                    }
                }
                else if (retries++ < 3)
                {
                    homeLogic.userLogin(account, password);
                }
            }
                break;
            case R.id.vertifyDevice:
            {
                if (message.obj instanceof InfoResult)
                {
                    InfoResult infoResult = (InfoResult) message.obj;
                    if (infoResult.isSuccess())
                    {
                        SPDBHelper.getInstance().putString("session_key", infoResult.getExtraObj().toString());
                        // Keyed by account so each account's renewal time is kept separately.
                        SPDBHelper.getInstance().putLong("last_session_update_time" + account, System.currentTimeMillis());
                    }
                }
            }
                break;
            default:
                break;
        }
    }
}
