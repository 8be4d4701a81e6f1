// Stand-in for volley-plus's multipart part base, written from its callers (TodoTask): one
// form-data part, headers and content, framed by MultipartEntity.
package com.android.volley.plus.multipart;

import java.io.IOException;
import java.io.OutputStream;

public abstract class Part {

	protected static final String CRLF = "\r\n";

	protected final String name;

	protected Part(String name) {
		this.name = name;
	}

	/** Writes the part's headers, the blank line and the content (without the trailing CRLF). */
	public abstract void writeTo(OutputStream out) throws IOException;

	protected static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
