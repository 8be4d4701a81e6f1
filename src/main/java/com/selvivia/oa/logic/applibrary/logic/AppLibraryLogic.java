/*
 * Builds request URLs for the app library services and hands each one to sendRequest, together
 * with a result id and a parser that turns the JSON reply into the result's extra object. The
 * object passes itself to every InfoResultRequest it creates. APKUtil.isChineseLanguage picks the
 * "CN" or "EN" language parameter, or the matching URL templates. Requests are only queued here;
 * parsed data comes back under R.id.getAppLibrary, the three R.id.getAppDetails* ids or
 * R.id.applicationRights.
 */
package com.selvivia.oa.logic.applibrary.logic;

import android.text.TextUtils;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.volley.InfoResultRequest;
import com.selvivia.oa.logic.applibrary.parser.AppDetailsParser;
import com.selvivia.oa.logic.applibrary.parser.AppListParser;
import com.selvivia.oa.logic.applibrary.parser.ApplicationRightsParser;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.SPDBHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AppLibraryLogic extends BaseLogic {

	/**
	 * The keyword only decides the flag: an empty or null keyword sends an empty flag and any
	 * other keyword sends "All". The keyword text itself is never added to the URL.
	 */
	public void getAppLibrary(String searchKeyWord) {
		String flag;
		if (TextUtils.isEmpty(searchKeyWord)) {
			flag = "";
		} else {
			flag = "All";
		}
		String url = Constants.GET_APP_LIBRARY_URL() + "&flag="+flag;
		// For example, an empty keyword on a non-Chinese device ends the URL with
		// "&flag=&language=EN".
		if (APKUtil.isChineseLanguage()) {
			url = url + "&language=" + "CN";
		} else {
			url = url + "&language=" + "EN";
		}

		InfoResultRequest serverRequest = new InfoResultRequest(
				R.id.getAppLibrary, url, new AppListParser(), this);
		sendRequest(serverRequest, R.id.getAppLibrary);
	}

	/**
	 * cateId picks one of three lists: 0 is the "for me" list, 1 is "going" and 2 is "finish". Any
	 * other value sends no request. Each template has its "#" replaced by cateRoute, and paging is
	 * fixed at start=0, count=100.
	 */
	public void getAppListDetails(String cateRoute, int cateId) {

		if (APKUtil.isChineseLanguage()) {
			if (cateId == 0) {
				// The stored account is URL-encoded into the category parameter, so an account
				// must be saved first: a null account makes URLEncoder.encode throw.
				String account = SPDBHelper.getInstance().getString("account",
						null);
				String urlForMe;
				try {
					urlForMe = Constants.GET_APP_DETAIL_FOR_ME_URL().replace(
							"#", cateRoute)
							+ "?category="
							+ URLEncoder.encode(account, "utf-8")
							+ "&start=0&count=100";
					InfoResultRequest serverRequestForMe = new InfoResultRequest(
							R.id.getAppDetails, urlForMe, new AppDetailsParser(),
							this);
					sendRequest(serverRequestForMe, R.id.getAppDetails);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			} else if (cateId == 1) {
				String urlGoing = Constants.GET_APP_DETAIL_GOING_URL().replace(
						"#", cateRoute) + "?start=0&count=100";
				InfoResultRequest serverRequestGoing = new InfoResultRequest(
						R.id.getAppDetailsGoing, urlGoing,
						new AppDetailsParser(), this);
				sendRequest(serverRequestGoing, R.id.getAppDetailsGoing);

			} else if (cateId == 2) {
				String urlFinish = Constants.GET_APP_DETAIL_FINISH_URL()
						.replace("#", cateRoute) + "?start=0&count=100";
				InfoResultRequest serverRequestFinish = new InfoResultRequest(
						R.id.getAppDetailsFinish, urlFinish,
						new AppDetailsParser(), this);
				sendRequest(serverRequestFinish, R.id.getAppDetailsFinish);

			}
		} else {
			// This branch mirrors the Chinese one but uses the _EN templates, with the same result
			// ids and parser, so callers handle both languages alike.
			if (cateId == 0) {
				String account = SPDBHelper.getInstance().getString("account",
						null);
				String urlForMe;
				try {
					urlForMe = Constants.GET_APP_DETAIL_FOR_ME_URL_EN()
							.replace("#", cateRoute)
							+ "?category="
							+ URLEncoder.encode(account, "utf-8")
							+ "&start=0&count=100";
					InfoResultRequest serverRequestForMe = new InfoResultRequest(
							R.id.getAppDetails, urlForMe, new AppDetailsParser(),
							this);
					sendRequest(serverRequestForMe, R.id.getAppDetails);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}else if (cateId == 1) {
				String urlGoing = Constants.GET_APP_DETAIL_GOING_URL_EN().replace("#", cateRoute)
						+ "?start=0&count=100";
				InfoResultRequest serverRequestGoing = new InfoResultRequest(
						R.id.getAppDetailsGoing, urlGoing,
						new AppDetailsParser(), this);
				sendRequest(serverRequestGoing, R.id.getAppDetailsGoing);
			} else if (cateId == 2) {
				String urlFinish = Constants.GET_APP_DETAIL_FINISH_URL_EN().replace(
						"#", cateRoute)
						+ "?start=0&count=100";
				InfoResultRequest serverRequestFinish = new InfoResultRequest(
						R.id.getAppDetailsFinish, urlFinish,
						new AppDetailsParser(), this);
				sendRequest(serverRequestFinish, R.id.getAppDetailsFinish);
			}

		}

	}
	
	/**
	 * The reply is reduced to a Boolean by ApplicationRightsParser and delivered under
	 * R.id.applicationRights.
	 */
	public void applicationRights(String appID) {
		String url = Constants.APPLICATIONRIGHTS() + "&AppID=" + appID;
		InfoResultRequest serverRequest = new InfoResultRequest(R.id.applicationRights, url, new ApplicationRightsParser(), this);
		sendRequest(serverRequest, R.id.applicationRights);
	}

}
