/*
 * Multipart upload request. It reuses InfoResultRequest's static helpers for the session cookie,
 * the retry policy and body parsing. It then reports the parsed result or the error to its logic
 * under the request id.
 */
package com.selvivia.oa.framework.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.plus.multipart.MultiPartRequest;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.InfoResult;

import java.util.Map;

/**
 * A multipart upload with the same headers, timeout, parsing and delivery as InfoResultRequest.
 */
public class InfoResultMultiPartRequest extends MultiPartRequest<InfoResult> {

	private int id;
	private InfoResultRequest.ResponseParserListener parser;
	private BaseLogic logic;

	public InfoResultMultiPartRequest(int id, String url, int method,
			InfoResultRequest.ResponseParserListener parser, BaseLogic logic) {
		// No error listener is passed, because deliverError is overridden and sends errors to the
		// logic instead.
		super(method, url, null);
		this.id = id;
		this.parser = parser;
		this.logic = logic;
		setRetryPolicy(InfoResultRequest.newRetryPolicy());
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Adds only the session cookie, with no Content-Type.
		return InfoResultRequest.sessionHeaders();
	}

	@Override
	protected Response<InfoResult> parseNetworkResponse(NetworkResponse response) {
		return InfoResultRequest.parse(parser, response);
	}

	@Override
	protected void deliverResponse(InfoResult response) {
		logic.onResult(id, response);
	}

	@Override
	public void deliverError(VolleyError error) {
		// The logic posts the VolleyError itself as obj, so screens must check the type of obj.
		logic.onResult(id, error);
	}
}
