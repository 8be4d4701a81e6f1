/*
 * Volley request used by the logic classes. The constructors fill in defaults: GET, no body, no
 * extra headers. getHeaders adds the stored session cookie. The network thread turns the reply
 * bytes into an InfoResult through the parser, and the main thread hands the result or the
 * VolleyError to BaseLogic.onResult with the request id. Its static helpers are shared with
 * InfoResultMultiPartRequest.
 */
package com.selvivia.oa.framework.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.util.SPDBHelper;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose reply is parsed into an InfoResult on the network thread and handed to its
 * logic under the request id.
 */
public class InfoResultRequest extends Request<InfoResult> {

	/**
	 * JsonParser implements this. It is called on Volley's network thread, so it must not touch
	 * views.
	 */
	public interface ResponseParserListener {
		InfoResult doParse(String body);
	}

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** Long enough for uploads; TodoTask uses it for connect and read. */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Becomes Message.what on delivery, so it must match the ids the screens check.
	 */
	private int id;
	private String body;
	private Map<String, String> extraHeaders;
	private ResponseParserListener parser;
	private BaseLogic logic;

	public InfoResultRequest(int id, String url, ResponseParserListener parser, BaseLogic logic) {
		this(id, url, Method.GET, null, null, parser, logic);
	}

	public InfoResultRequest(int id, String url, int method, String body,
			ResponseParserListener parser, BaseLogic logic) {
		this(id, url, method, body, null, parser, logic);
	}

	/**
	 * body is form-encoded; a null parser yields a bare InfoResult.
	 */
	public InfoResultRequest(int id, String url, int method, String body,
			Map<String, String> extraHeaders, ResponseParserListener parser, BaseLogic logic) {
		super(method, url, null);
		this.id = id;
		this.body = body;
		this.extraHeaders = extraHeaders;
		this.parser = parser;
		this.logic = logic;
		setRetryPolicy(newRetryPolicy());
	}

	static DefaultRetryPolicy newRetryPolicy() {
		// Zero retries means a single attempt, which fails when no answer comes within 30000 ms.
		// The backoff multiplier then has no effect.
		return new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
	}

	/**
	 * The stored session cookie (preference session_key), if any.
	 */
	static Map<String, String> sessionHeaders() {
		// A new map is built on each call, so callers may add headers without changing shared
		// state.
		Map<String, String> headers = new HashMap<String, String>();
		String session = SPDBHelper.getInstance().getString("session_key", null);
		if (session != null) {
			headers.put("Cookie", session);
		}
		return headers;
	}

	static Response<InfoResult> parse(ResponseParserListener parser, NetworkResponse response) {
		if (parser == null) {
			// With no parser, the result is a bare InfoResult whose success is false.
			return Response.success(new InfoResult(), null);
		}
		// The reply bytes are decoded as UTF-8 whatever charset the server declares. The null
		// cache entry keeps the reply out of Volley's cache.
		return Response.success(parser.doParse(new String(response.data, UTF_8)), null);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = sessionHeaders();
		// TodoTask sends the body itself and takes only these headers
		if (body != null) {
			// getBodyContentType is Volley's form-encoded type with the request's parameter
			// encoding.
			headers.put("Content-Type", getBodyContentType());
		}
		if (extraHeaders != null) {
			// Applied last, so an extra header with the same name replaces the cookie or content
			// type set above.
			headers.putAll(extraHeaders);
		}
		return headers;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// A null body sends no body, as a GET needs.
		return body == null ? null : body.getBytes(UTF_8);
	}

	@Override
	protected Response<InfoResult> parseNetworkResponse(NetworkResponse response) {
		return parse(parser, response);
	}

	@Override
	protected void deliverResponse(InfoResult response) {
		// Volley calls this on the main thread, so the Message reaches subscribers there.
		logic.onResult(id, response);
	}

	@Override
	public void deliverError(VolleyError error) {
		logic.onResult(id, error);
	}
}
