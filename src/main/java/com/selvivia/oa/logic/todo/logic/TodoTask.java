/*
 * Runs one Volley Request synchronously through HttpURLConnection inside a background Task. It
 * takes the URL, timeout and headers from the request, then writes either a multipart body built
 * from the request's string parameters and files or the request's plain body. The reply is read
 * fully, decoded as UTF-8 and passed to the parser listener. The parsed object is returned from
 * doInBackground, and any exception returns null instead.
 */
package com.selvivia.oa.logic.todo.logic;

import com.android.volley.Request;
import com.android.volley.plus.multipart.FilePart;
import com.android.volley.plus.multipart.MultiPartRequest;
import com.android.volley.plus.multipart.MultipartEntity;
import com.android.volley.plus.multipart.ProgressListener;
import com.android.volley.plus.multipart.StringPart;
import com.selvivia.oa.framework.asyncquery.Task;
import com.selvivia.oa.framework.log.Logger;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.volley.InfoResultRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TodoTask extends Task {
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	/**
	 * The first placeholder takes the charset and the second the boundary, giving for example
	 * "multipart/form-data; charset=UTF-8; boundary=XYZ".
	 */
	private static final String CONTENT_TYPE_MULTIPART = "multipart/form-data; charset=%s; boundary=%s";
	private Request<?> mRequest;
	/**
	 * Parses the response text here, in place of the request's own parsing.
	 */
	private InfoResultRequest.ResponseParserListener parserListener;

	public TodoTask(int taskId, Object subscriber, Request<?> request,
			InfoResultRequest.ResponseParserListener parserListener) {
		super(taskId, subscriber);
		this.mRequest = request;
		this.parserListener = parserListener;
	}

	@Override
	public Object doInBackground() {
		HttpURLConnection connection = null;
		try {
			// 文件上传方式httpURLConnection
			final long beginTime = System.currentTimeMillis();
			connection = (HttpURLConnection) new URL(mRequest.getUrl())
					.openConnection();
			// The same value bounds connecting and reading separately, so a slow upload can take
			// longer than this in total.
			int timeoutMs = mRequest.getTimeoutMs();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setDoInput(true);
			// The method is always POST, whatever the request's own method is.
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			// Volley's getHeaders may throw AuthFailureError, which ends in the general catch
			// below and returns null.
			Map<String, String> headers = new HashMap<String, String>();
			headers.putAll(mRequest.getHeaders());
			for (String key : headers.keySet()) {
				connection.addRequestProperty(key, headers.get(key));
			}

			if (mRequest instanceof MultiPartRequest) {
				String charset = ((MultiPartRequest) mRequest).getProtocolCharset();
				MultipartEntity multipartEntity = new MultipartEntity();
				// Overrides any Content-Type copied from the headers, and it must be set before
				// getOutputStream, which connects and fixes the headers; the boundary has to be
				// the entity's own so the server can split the parts.
				connection.setRequestProperty(HEADER_CONTENT_TYPE, String.format(
						CONTENT_TYPE_MULTIPART, charset, multipartEntity.getBoundary()));
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				ProgressListener progressListener = null;
				// File parts report progress only when the request itself implements
				// ProgressListener; otherwise each part gets null.
				if (mRequest instanceof ProgressListener) {
					progressListener = (ProgressListener) mRequest;
				}
				Map<String, MultiPartRequest.MultiPartParam> paramsMap = ((MultiPartRequest) mRequest)
						.getMultipartParams();
				Map<String, String> filesMap = ((MultiPartRequest) mRequest).getFilesToUpload();

				// add stringPart and filePart
				for (String key : paramsMap.keySet()) {
					multipartEntity.addPart(new StringPart(key, paramsMap.get(key).value));
				}

				for (String key : filesMap.keySet()) {
					File file = new File(filesMap.get(key));
					// A missing file or a directory aborts the whole upload before the body is
					// written, and the catch turns this into a null result.
					if (!file.exists()) {
						throw new IOException(String.format("File not found: %s",
								file.getAbsolutePath()));
					}
					if (file.isDirectory()) {
						throw new IOException(String.format("File is a directory: %s",
								file.getAbsolutePath()));
					}
					FilePart filePart = new FilePart(key, file, null, null);
					filePart.setProgressListener(progressListener);
					multipartEntity.addPart(filePart);
				}

				multipartEntity.writeTo(out);
				out.close();
				// Measured from beginTime, so connecting is included, and truncated to whole
				// seconds; 2.9 s logs 2.
				long uploadTime = (System.currentTimeMillis() - beginTime) / 1000;
				Logger.d("TodoTask", "图片上传完成, 耗时s:" + uploadTime + "---等待服务器响应");
			} else {
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.write(mRequest.getBody());
				out.close();
			}
			final long requestTime = System.currentTimeMillis();
			int code = connection.getResponseCode();
			// getResponseCode gives -1 when the reply is not valid HTTP; for error codes
			// getInputStream throws, so those replies also end as null through the catch.
			if (code != -1) {
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[2048];
				int len = 0;
				// Copies the stream in 2048-byte chunks until end of stream, holding the whole
				// reply in memory.
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				byte[] data = baos.toByteArray();
				if (mRequest instanceof MultiPartRequest) {
					long responseTime = (System.currentTimeMillis() - requestTime) / 1000;
					Logger.d("TodoTask", "服务器响应, 耗时s:" + responseTime);
				}
				// The bytes are decoded as UTF-8 whatever charset the server declares.
				return parserListener.doParse(new String(data, "UTF-8"));
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Releases the socket and any stream left open, on success and on failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
