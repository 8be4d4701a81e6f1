// Stand-in for volley-plus's multipart ProgressListener, written from its caller (TodoTask).
package com.android.volley.plus.multipart;

public interface ProgressListener {

	void onProgress(long transferred, long total);
}
