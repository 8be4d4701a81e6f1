/*
 * Builds and sends the home-screen requests: login, push registration sync, home page info,
 * adverts, news, notices, a news image path and device verification. Each request pairs an R.id
 * action with a parser and goes through BaseLogic.sendRequest. Language-dependent calls pick CN or
 * EN endpoints through APKUtil.isChineseLanguage. Login and registration sync use their own static
 * Volley queues, which all instances share and which are created once at class load.
 */
package com.selvivia.oa.logic.home.logic;

import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.parser.SimpleJsonParser;
import com.selvivia.oa.framework.volley.InfoResultRequest;
import com.selvivia.oa.logic.home.parser.AdvertsParser;
import com.selvivia.oa.logic.home.parser.HomeInfoParser;
import com.selvivia.oa.logic.home.parser.NewsAndNoticeParser;
import com.selvivia.oa.logic.home.parser.NewsImgPathParser;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HomeLogic extends BaseLogic {

	/**
	 * Static initializers run in textual order: this null is set first and the static block below
	 * then replaces it, so the block must stay after this line.
	 */
	private static RequestQueue loginQueue = null;
	/**
	 * Needs AppDroid's instance to exist when HomeLogic is first loaded.
	 */
	private static RequestQueue syncRegistrationIDQueue = Volley.newRequestQueue(AppDroid.getInstance().getApplicationContext());

	public void userLogin(String uName, String uPwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("Username", uName);
		params.put("Password", uPwd);

		Map<String, String> otherHeader = new HashMap<String, String>();
		otherHeader.put("http.protocol.handle-redirects", "false");

		// Credentials go as POST form parameters built by APKUtil.getParameters, and no parser is
		// given.
		InfoResultRequest loginReq = new InfoResultRequest(R.id.userLogin,
				Constants.LOGIN_URL(), Request.Method.POST,
				APKUtil.getParameters(params), otherHeader, null, this);
		sendRequest(loginReq, loginQueue);
	}


    // Login requests use a client that does not follow redirects
    static {

        // Redirect handling is switched off on the HttpClient itself, which HttpClientStack then
        // uses for every request on this queue.
        HttpParams httpParameters = new BasicHttpParams();
        httpParameters.setBooleanParameter("http.protocol.handle-redirects", false);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        loginQueue = Volley.newRequestQueue(AppDroid.getInstance().getApplicationContext(), new HttpClientStack(
                httpClient));

    }
	public void syncRegistrationID(String account, String registrationID) {
		InfoResultRequest serverRequest = new InfoResultRequest(
				R.id.syncRegistrationID,
				Constants.SYNC_REGISTRATION_ID_URL() + "?Username=" + Uri.encode(account)
						+ "&" + "RegistrationID=" + registrationID,
				new SimpleJsonParser(account), this);

        // Retries up to 10 times before giving up
        serverRequest.setRetryPolicy(new RetryPolicy(){
            // The counter lives in this anonymous instance, so each call starts a fresh count. The
            // eleventh failure (count 11) rethrows, which gives at most eleven attempts, each with
            // Volley's default timeout and no backoff.
            private int count = 0;
            @Override
            public int getCurrentTimeout() {
                return DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
            }

            @Override
            public int getCurrentRetryCount() {
                return count;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                count++;
                if (count > 10) {
                    throw error;
                }

            }
        });
		sendRequest(serverRequest, R.id.syncRegistrationID,syncRegistrationIDQueue);
	}

	public void getHomePageInfo() {
		InfoResultRequest serverRequest = null;
		// Same endpoint either way; only the language value differs, and it is appended with '&'
		// after the base URL's existing query.
		if (APKUtil.isChineseLanguage()) {
			serverRequest = new InfoResultRequest(R.id.getHomePageInfo,
					Constants.GET_HOME_PAGE_INFO_URL() + "&language=CN",
					new HomeInfoParser(), this);
		} else {
			serverRequest = new InfoResultRequest(R.id.getHomePageInfo,
					Constants.GET_HOME_PAGE_INFO_URL() + "&language=EN",
					new HomeInfoParser(), this);
		}
		sendRequest(serverRequest, R.id.getHomePageInfo);
	}

	public void getAppAdverts() {
		InfoResultRequest serverRequest = new InfoResultRequest(
				R.id.getAppAdverts, Constants.GET_APP_ADVERTS_URL(),
				new AdvertsParser(), this);
		sendRequest(serverRequest, R.id.getAppAdverts);
	}

	public void getNewsList() {
		InfoResultRequest serverRequest = null;
		// News and notices use separate English URL constants instead of a language parameter.
		if (APKUtil.isChineseLanguage()) {
			serverRequest = new InfoResultRequest(R.id.getNewsList,
					Constants.GET_NEWS_LIST_URL(), new NewsAndNoticeParser(),
					this);
		} else {
			serverRequest = new InfoResultRequest(R.id.getNewsList,
					Constants.GET_NEWS_LIST_URL_EN(),
					new NewsAndNoticeParser(), this);
		}
		sendRequest(serverRequest, R.id.getNewsList);
	}

	public void getNoticeList() {
		InfoResultRequest serverRequest = null;
		if (APKUtil.isChineseLanguage()) {
			serverRequest = new InfoResultRequest(R.id.getNoticeList,
					Constants.GET_NOTICE_LIST_URL(), new NewsAndNoticeParser(),
					this);
		} else {
			serverRequest = new InfoResultRequest(R.id.getNoticeList,
					Constants.GET_NOTICE_LIST_URL_EN(),
					new NewsAndNoticeParser(), this);
		}

		sendRequest(serverRequest, R.id.getNoticeList);
	}

	public void getNewsImgPath(String url) {
		// The given URL is requested as-is.
		InfoResultRequest serverRequest = new InfoResultRequest(
				R.id.getNewsImgPath, url, new NewsImgPathParser(), this);
		sendRequest(serverRequest, R.id.getNewsImgPath);
	}

	public void vertifyDevice(String account, String pwd, String deviceID,
			String session) {
		try {
			// Account and password are UTF-8 URL-encoded; the deviceId is appended as given.
			String paramas = "UserName=" + URLEncoder.encode(account, "utf-8")
					+ "&Password=" + URLEncoder.encode(pwd, "utf-8")
					+ "&deviceId=" + deviceID;
			InfoResultRequest serverRequest = new InfoResultRequest(
					R.id.vertifyDevice, Constants.VERTIFY_DEVICE_URL() + "&"
							+ paramas, new SimpleJsonParser(session), this);
			sendRequest(serverRequest, R.id.vertifyDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
