// Stand-in for Volley's ImageLoader, written from its callers; it shadows the library class and adds
// getRecycledImageListener. Images load through the queue and the cache, keyed by URL.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ImageLoader {

	private final RequestQueue requestQueue;
	private final ImageCache cache;

	public interface ImageCache {
		Bitmap getBitmap(String url);

		void putBitmap(String url, Bitmap bitmap);
	}

	public interface ImageListener extends Response.ErrorListener {
		/** Called at once (isImmediate, bitmap null unless cached) and again when loaded. */
		void onResponse(ImageContainer response, boolean isImmediate);
	}

	public static class ImageContainer {
		private Bitmap bitmap;
		private final String requestUrl;

		ImageContainer(Bitmap bitmap, String requestUrl) {
			this.bitmap = bitmap;
			this.requestUrl = requestUrl;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getRequestUrl() {
			return requestUrl;
		}
	}

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		this.requestQueue = queue;
		this.cache = imageCache;
	}

	/** Shows the default image until the bitmap arrives, the error image on failure. */
	public static ImageListener getImageListener(final ImageView view,
			final int defaultImageResId, final int errorImageResId) {
		return new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (errorImageResId != 0) {
					view.setImageResource(errorImageResId);
				}
			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					view.setImageBitmap(response.getBitmap());
				} else if (defaultImageResId != 0) {
					view.setImageResource(defaultImageResId);
				}
			}
		};
	}

	/**
	 * As getImageListener, for views that list rows reuse: the view is changed only while its tag
	 * is still the request's URL (the callers tag the view with it before loading).
	 */
	public static ImageListener getRecycledImageListener(final ImageView view,
			int defaultImageResId, int errorImageResId) {
		final Object url = view.getTag();
		final ImageListener listener = getImageListener(view, defaultImageResId, errorImageResId);
		return new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (url != null && url.equals(view.getTag())) {
					listener.onErrorResponse(error);
				}
			}

			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				if (response.getRequestUrl().equals(view.getTag())) {
					listener.onResponse(response, isImmediate);
				}
			}
		};
	}

	/** Answers from the cache, or answers with no bitmap and then loads through the queue. */
	public ImageContainer get(final String requestUrl, final ImageListener listener) {
		Bitmap cached = cache.getBitmap(requestUrl);
		final ImageContainer container = new ImageContainer(cached, requestUrl);
		listener.onResponse(container, true);
		if (cached == null) {
			requestQueue.add(new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					cache.putBitmap(requestUrl, response);
					container.bitmap = response;
					listener.onResponse(container, false);
				}
			}, 0, 0, Bitmap.Config.ARGB_8888, listener));
		}
		return container;
	}
}
