/*
 * Builds the server requests for server checking, attendance, feedback and version lookup. Each
 * method assembles a URL, with query parameters joined by APKUtil.getParamString, and picks a
 * parser for the reply. It then hands an InfoResultRequest to BaseLogic.sendRequest, tagged with
 * an R.id constant that identifies which request the reply belongs to.
 */
package com.selvivia.oa.logic.more.logic;

import android.text.TextUtils;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.parser.SimpleJsonParser;
import com.selvivia.oa.framework.volley.InfoResultRequest;
import com.selvivia.oa.logic.more.parser.ServerParser;
import com.selvivia.oa.logic.more.parser.VersionParser;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MoreLogic extends BaseLogic {

	public MoreLogic() {
	}

	public void serverVertify(String serverUrl) {
		// Only one trailing slash is trimmed, e.g. host/oa/ becomes host/oa, before the verify
		// path is appended; the trimmed URL also goes to ServerParser.
		if (serverUrl.endsWith("/")) {// 去掉最后的/
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		}
		InfoResultRequest serverRequest = new InfoResultRequest(
				R.id.serverVertify, serverUrl + Constants.SERVER_VERTIFY_URL(),
				new ServerParser(serverUrl), this);
		sendRequest(serverRequest, R.id.serverVertify);
	}

	public void checkIn(String longitude, String latitude, String address) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("longitude", longitude));
		params.add(new BasicNameValuePair("latitude", latitude));
		try {
			// An empty or null address sends addr with an empty value; otherwise the address is
			// UTF-8 URL-encoded, so spaces become +.
			if (TextUtils.isEmpty(address)) {
				params.add(new BasicNameValuePair("addr", ""));
			} else {
				address = URLEncoder.encode(address, "utf-8");
				params.add(new BasicNameValuePair("addr", address));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = APKUtil.getParamString(Constants.CHECK_IN_URL(), params);
		InfoResultRequest serverRequest = new InfoResultRequest(R.id.checkin,
				url, new SimpleJsonParser(), this);
		sendRequest(serverRequest, R.id.checkin);
	}

	/**
	 * Same parameters and encoding as checkIn, sent to the check-out URL under the checkout id.
	 */
	public void checkOut(String longitude, String latitude, String address) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("longitude", longitude));
		params.add(new BasicNameValuePair("latitude", latitude));
		try {
			if (TextUtils.isEmpty(address)) {
				params.add(new BasicNameValuePair("addr", ""));
			} else {
				address = URLEncoder.encode(address, "utf-8");
				params.add(new BasicNameValuePair("addr", address));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = APKUtil.getParamString(Constants.CHECK_OUT_URL(), params);
		InfoResultRequest serverRequest = new InfoResultRequest(R.id.checkout,
				url, new SimpleJsonParser(), this);
		sendRequest(serverRequest, R.id.checkout);
	}

	public void feedBack(String msg) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			// URLEncoder turns spaces into +, so they are rewritten to %20; a literal + is already
			// encoded as %2B and stays intact, e.g. a b+c becomes a%20b%2Bc.
			params.add(new BasicNameValuePair("msg", URLEncoder.encode(msg,
					"utf-8").replace("+", "%20")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = APKUtil.getParamString(Constants.FEEDBACK_URL(), params);
		InfoResultRequest serverRequest = new InfoResultRequest(R.id.feedback,
				url, new SimpleJsonParser(), this);
		sendRequest(serverRequest, R.id.feedback);
	}

	public void checkVersion() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The client is always reported as Android, and VersionParser reads the reply.
		params.add(new BasicNameValuePair("client", "Android"));
		String url = APKUtil.getParamString(Constants.CHECK_VERSION_URL(),
				params);
		InfoResultRequest serverRequest = new InfoResultRequest(
				R.id.checkVersion, url, new VersionParser(), this);
		sendRequest(serverRequest, R.id.checkVersion);
	}

}
