/*
 * Paging is driven by one Runnable that advances the pager and then posts itself again after
 * INTERVAL. startAutoScroll and stopAutoScroll only add or remove that Runnable on the view's
 * Handler.
 */
package com.selvivia.oa.ui.home.viewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that moves to the next page (wrapping to the first) every few seconds between
 * startAutoScroll() and stopAutoScroll(). Auto scrolling is off until started.
 */
public class AutoScrollViewPager extends ViewPager {

	/** Time between two pages, in ms. */
	private static final int INTERVAL = 3000;

	/**
	 * A Handler made without a Looper uses the thread that creates the view, so the task runs
	 * where setCurrentItem is allowed.
	 */
	private final Handler handler = new Handler();

	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			// Looks at the adapter each time, so it copes with no adapter, no pages or a new adapter.
			PagerAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 1) {
				// For example, with 3 pages, page 2 moves to (2 + 1) % 3 = 0.
				setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAutoScroll() {
		// Removing the task first means repeated starts never run two loops at once.
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, INTERVAL);
	}

	public void stopAutoScroll() {
		handler.removeCallbacks(scrollTask);
	}
}
