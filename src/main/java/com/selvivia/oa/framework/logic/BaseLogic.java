/*
 * Base for feature logic objects. Subclasses send Volley requests through one shared queue, and
 * each request calls onResult when it finishes. onResult posts a Message on this logic's private
 * EventBus, which reaches every registered screen. The subscribers list mirrors the bus
 * registrations so that unregisterAll can undo them together.
 */
package com.selvivia.oa.framework.logic;

import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.selvivia.oa.AppDroid;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a logic's requests and posts each reply on the logic's own EventBus as a Message: what =
 * the request id, obj = the InfoResult or the VolleyError.
 */
public class BaseLogic {

	private static RequestQueue requestQueue;

	/**
	 * Each logic has its own bus, so a reply reaches only the screens registered with this logic.
	 */
	private final EventBus eventBus = new EventBus();
	private final List<Object> subscribers = new ArrayList<Object>();

	/** The app's one Volley queue, on the application context; screens and adapters load images through it too. */
	public static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(AppDroid.getInstance().getApplicationContext());
		}
		return requestQueue;
	}

	public void register(Object subscriber) {
		// An already registered subscriber is skipped, which keeps the list free of duplicates.
		if (!eventBus.isRegistered(subscriber)) {
			eventBus.register(subscriber);
			subscribers.add(subscriber);
		}
	}

	public void unregisterAll() {
		for (Object subscriber : subscribers) {
			eventBus.unregister(subscriber);
		}
		subscribers.clear();
	}

	protected void sendRequest(Request<?> request, int tag) {
		sendRequest(request, tag, getRequestQueue());
	}

	/**
	 * Sends without a tag, so cancelAll never matches these requests.
	 */
	protected void sendRequest(Request<?> request, RequestQueue queue) {
		queue.add(request);
	}

	protected void sendRequest(Request<?> request, int tag, RequestQueue queue) {
		request.setTag(tag);
		queue.add(request);
	}

	protected void cancelAll(final int tag) {
		// RequestQueue.cancelAll(Object) compares tags by identity, which boxed ids fail
		getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				// Example: sendRequest(r, 7) stores Integer 7 as the tag, and a fresh Integer 7
				// here equals it by value. Untagged requests return null and are kept.
				return Integer.valueOf(tag).equals(request.getTag());
			}
		});
	}

	/**
	 * Called by the requests with their reply (an InfoResult or a VolleyError).
	 */
	public void onResult(int id, Object reply) {
		// Volley delivers on the main thread. Subscribers receive this Message in
		// onEventMainThread, where what tells the requests apart.
		Message msg = new Message();
		msg.what = id;
		msg.obj = reply;
		eventBus.post(msg);
	}
}
