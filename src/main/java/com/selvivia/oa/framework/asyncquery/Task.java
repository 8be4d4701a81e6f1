/*
 * Runs one background job on a TaskExecutor pool thread and returns its outcome to a subscriber on
 * the main thread. run() calls doInBackground(), packs the action and the result into a Message,
 * and posts a runnable to the main looper. That runnable finds onEventMainThread(Message) on the
 * subscriber by reflection and calls it.
 */
package com.selvivia.oa.framework.asyncquery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs doInBackground() on a worker and hands its result (null on an exception) to the
 * subscriber's public onEventMainThread(Message) on the main thread, with what = the action.
 */
public abstract class Task implements ITask {

	private int action;
	private Object subscriber;

	public Task(int action, Object subscriber) {
		this.action = action;
		this.subscriber = subscriber;
	}

	@Override
	public final void run() {
		Object result = null;
		try {
			result = doInBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Message msg = new Message();
		msg.what = action;
		msg.obj = result;
		// The Handler on the main looper moves delivery off the pool thread, so the subscriber can
		// touch views.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					// getMethod finds only public methods. A subscriber without a public
					// onEventMainThread(Message) makes this runnable throw on the main thread.
					subscriber.getClass().getMethod("onEventMainThread", Message.class)
							.invoke(subscriber, msg);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
