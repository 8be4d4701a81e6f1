// Stand-in for volley-plus's MultiPartRequest, written from its callers (TodoTask,
// InfoResultMultiPartRequest): a Volley request that carries form fields and files to upload.
package com.android.volley.plus.multipart;

import com.android.volley.Request;
import com.android.volley.Response;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MultiPartRequest<T> extends Request<T> {

	private final Map<String, MultiPartParam> multipartParams = new LinkedHashMap<String, MultiPartParam>();
	private final Map<String, String> filesToUpload = new LinkedHashMap<String, String>();

	public MultiPartRequest(int method, String url, Response.ErrorListener listener) {
		super(method, url, listener);
	}

	public String getProtocolCharset() {
		return "utf-8";
	}

	/** Form fields, by part name. */
	public Map<String, MultiPartParam> getMultipartParams() {
		return multipartParams;
	}

	/** Files, part name to absolute path. */
	public Map<String, String> getFilesToUpload() {
		return filesToUpload;
	}

	public void addFile(String name, String path) {
		filesToUpload.put(name, path);
	}

	public static class MultiPartParam {
		public String contentType;
		public String value;
	}
}
