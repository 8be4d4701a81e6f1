// Stand-in for volley-plus's MultipartEntity, written from its caller (TodoTask): writes its
// parts as a multipart/form-data body framed by a random boundary.
package com.android.volley.plus.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartEntity {

	private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
	private final List<Part> parts = new ArrayList<Part>();

	public String getBoundary() {
		return boundary;
	}

	public void addPart(Part part) {
		parts.add(part);
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Part part : parts) {
			Part.write(out, "--" + boundary + Part.CRLF);
			part.writeTo(out);
			Part.write(out, Part.CRLF);
		}
		Part.write(out, "--" + boundary + "--" + Part.CRLF);
		out.flush();
	}
}
