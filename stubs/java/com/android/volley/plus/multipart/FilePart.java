// Stand-in for volley-plus's multipart FilePart, written from its caller (TodoTask): a
// form-data file field streamed from disk, reporting progress to an optional listener.
package com.android.volley.plus.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class FilePart extends Part {

	private final File file;
	private final String fileName;
	private final String contentType;
	private ProgressListener progressListener;

	/**
	 * @param fileName null for the file's own name
	 * @param contentType null to guess it from the file name (application/octet-stream otherwise)
	 */
	public FilePart(String name, File file, String fileName, String contentType) {
		super(name);
		this.file = file;
		this.fileName = fileName != null ? fileName : file.getName();
		String guessed = URLConnection.guessContentTypeFromName(this.fileName);
		this.contentType = contentType != null ? contentType
				: guessed != null ? guessed : "application/octet-stream";
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		write(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
				+ fileName + "\"" + CRLF + "Content-Type: " + contentType + CRLF + CRLF);
		long total = file.length();
		long transferred = 0;
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				transferred += len;
				if (progressListener != null) {
					progressListener.onProgress(transferred, total);
				}
			}
		} finally {
			in.close();
		}
	}
}
