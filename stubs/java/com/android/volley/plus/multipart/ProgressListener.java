// Stand-in for volley-plus's multipart ProgressListener, written from its callers (TodoTask,
// InfoResultMultiPartRequest).
package com.android.volley.plus.multipart;

public interface ProgressListener {

	void onProgress(long transferred, long total);
}
