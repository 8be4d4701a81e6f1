/*
 * Drives four custom widgets directly, with no screen around them: each test builds the view on
 * the application context, sizes it with layout, then feeds it touches, clicks or main-looper time
 * and checks positions, listener calls or the current page. The pull and idle helpers turn those
 * inputs into events. pull sends a down, two moves and an up straight to the view's onTouchEvent.
 * idle moves the paused main looper forward by whole seconds so that timed callbacks run. The
 * tests share no state, and each one makes its own view.
 */
package com.selvivia.oa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ArrayAdapter;

import com.selvivia.oa.ui.applibrary.view.AppContainer;
import com.selvivia.oa.ui.home.viewpager.AutoScrollViewPager;
import com.selvivia.oa.ui.todo.detail.view.FlowLayout;
import com.selvivia.oa.ui.todo.view.PullToRefreshListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the custom views that the screen tests do not pass through. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Measures and places the view at the top-left corner. The width is always exact. The height
	 * is exact unless negative, in which case it is UNSPECIFIED so the view picks its own height
	 * from its content; the FlowLayout test passes -1 to check the height it wraps to.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				height < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
						: MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	private static void pull(View list, int distance) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Sends four events 10 ms apart at x=50, going down from y=10. With integer halving, a
		// distance of 600 gives 10, 310, 610, 610 and a distance of 6 gives 10, 13, 16, 16.
		float[] ys = { 10, 10 + distance / 2, 10 + distance, 10 + distance };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent event = MotionEvent.obtain(t, t + i * 10, actions[i], 50, ys[i], 0);
			// The events go to onTouchEvent rather than dispatchTouchEvent, so the list's own pull
			// handling sees every event without any interception step in between.
			list.onTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void pullFiresRefreshOnlyPastTheHeaderAndOnceUntilComplete() {
		PullToRefreshListView list = new PullToRefreshListView(context, null);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		layout(list, 480, 800);
		// The counter is a one-element array so that the anonymous listener can change it.
		final int[] refreshes = { 0 };
		list.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes[0]++;
			}
		});
		list.onRefreshComplete(); // idle: harmless
		pull(list, 6); // shorter than the header
		assertEquals(0, refreshes[0]);
		// A 600 px pull goes far past the header, so the list starts refreshing and calls the
		// listener once.
		pull(list, 600);
		assertEquals(1, refreshes[0]);
		pull(list, 600); // still refreshing
		assertEquals(1, refreshes[0]);
		// Completing the refresh returns the list to idle, so the next long pull counts again and
		// the total becomes 2.
		list.onRefreshComplete();
		pull(list, 600);
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void flowLayoutWrapsChildrenWithMargins() {
		FlowLayout flow = new FlowLayout(context, null);
		for (int i = 0; i < 3; i++) {
			MarginLayoutParams lp = new MarginLayoutParams(100, 50);
			lp.setMargins(10, 10, 10, 10);
			flow.addView(new View(context), lp);
		}
		layout(flow, 300, -1);
		assertEquals(140, flow.getMeasuredHeight()); // two rows of 70
		// Each child takes 120x70 with its margins. Two children fit in the 300 px row (240 px); a
		// third would need 360 px, so it wraps. That gives lefts of 10 and 130 (10+120) on the
		// first row, and left 10, top 80 (70+10) for the third child.
		int[][] expected = { { 10, 10 }, { 130, 10 }, { 10, 80 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], flow.getChildAt(i).getLeft());
			assertEquals(expected[i][1], flow.getChildAt(i).getTop());
		}
	}

	@Test
	public void appContainerHoldsTwelveCellsAndReportsTheTappedOne() {
		AppContainer grid = new AppContainer(context, null);
		grid.setGridAdapter(new AppContainer.GridAdatper() {
			public View getView(int index) {
				return new View(context);
			}

			public int getCount() {
				return 15;
			}
		});
		final Object[] tapped = new Object[2];
		grid.setOnItemClickListener(new AppContainer.OnItemClickListener() {
			public void onItemClick(View v, int index) {
				tapped[0] = v;
				tapped[1] = index;
			}
		});
		// The adapter offers 15 views but only 12 children are added, and this holds as soon as
		// the adapter is set, before any layout.
		assertEquals(12, grid.getChildCount());
		layout(grid, 400, 300);
		View cell = grid.getChildAt(5); // second row, second column
		// Index 5 at left 100 and top 100 means 100 px cells in four columns across the 400 px
		// width, filled row by row.
		assertEquals(100, cell.getLeft());
		assertEquals(100, cell.getTop());
		// The click must reach the grid's item listener with the same view object and its index,
		// both captured through the array.
		cell.performClick();
		assertSame(cell, tapped[0]);
		assertEquals(5, tapped[1]);
	}

	@Test
	public void bannerPagesOnlyBetweenStartAndStop() {
		AutoScrollViewPager pager = new AutoScrollViewPager(context, null);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return 3;
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View view = new View(container.getContext());
				container.addView(view);
				return view;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		int[] pages = new int[6];
		idle(10);
		pages[0] = pager.getCurrentItem();
		pager.startAutoScroll();
		for (int i = 1; i < 4; i++) {
			idle(3);
			pages[i] = pager.getCurrentItem();
		}
		idle(1);
		pager.stopAutoScroll();
		pages[4] = pager.getCurrentItem();
		idle(10);
		pages[5] = pager.getCurrentItem();
		// Ten idle seconds before start leave page 0. Each 3 s step after start shows one more
		// page, wrapping from the last page back to 0. The extra second before stop, and ten
		// seconds after it, change nothing.
		assertEquals("[0, 1, 2, 0, 0, 0]", Arrays.toString(pages));
	}

	/**
	 * Moves the paused main looper's clock forward and runs every message due by then, so the
	 * pager's timed scrolls happen without real waiting.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
