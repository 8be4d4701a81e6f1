// Stand-in for volley-plus's multipart StringPart, written from its caller (TodoTask): a
// form-data text field in UTF-8.
package com.android.volley.plus.multipart;

import java.io.IOException;
import java.io.OutputStream;

public class StringPart extends Part {

	private final String value;

	public StringPart(String name, String value) {
		super(name);
		this.value = value;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		write(out, "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF + value);
	}
}
