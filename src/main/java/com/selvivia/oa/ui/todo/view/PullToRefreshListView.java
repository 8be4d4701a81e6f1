/*
 * A small state machine drives the header. onTouchEvent turns finger travel at the top of the list
 * into a pulled distance and picks DONE, PULL_TO_REFRESH or RELEASE_TO_REFRESH from it. It slides
 * the header down by changing its top padding, and releasing in RELEASE_TO_REFRESH moves to
 * REFRESHING. setState updates the arrow, spinner and text only when the state really changes,
 * while the padding follows the finger on every move.
 */
package com.selvivia.oa.ui.todo.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvivia.oa.R;

import java.util.Date;

/**
 * A ListView with one header (layout head), so list positions are one ahead of adapter items.
 * Pulling down from the top further than the header's height and releasing shows "refreshing"
 * and calls OnRefreshListener.onRefresh(); onRefreshComplete() hides the header again.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * DONE means the header is hidden, and REFRESHING lasts until onRefreshComplete() is called.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/** Finger travel per pixel of header shown. */
	private static final int RATIO = 2;

	private final View headView;
	private final ImageView arrowImageView;
	private final ProgressBar progressBar;
	private final TextView tipsTextView;
	private final TextView lastUpdatedTextView;
	/**
	 * This is measured once at construction with no limits; both the pull threshold and the hiding
	 * padding use it.
	 */
	private final int headContentHeight;

	private int state = DONE;
	/** True while a gesture that started with the first item visible is going on. */
	private boolean recording;
	private float startY;
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Hidden above the list until pulled.
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Passing false makes the header unselectable, and null gives it no data item.
		addHeaderView(headView, null, false);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull counts only when the list starts at the top, and startY is the point the
			// pulled distance is measured from.
			recording = getFirstVisiblePosition() == 0;
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that begins lower down can still pull once the list reaches the top,
			// measured from the point where that happened.
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = ev.getY();
			}
			// While refreshing, further moves leave the header alone.
			if (recording && state != REFRESHING) {
				// For example, with headContentHeight 60, 100 px of travel gives pulled 50
				// (PULL_TO_REFRESH, padding -10). 160 px gives pulled 80 (RELEASE_TO_REFRESH,
				// padding 20, so the header sits 20 px lower).
				int pulled = (int) (ev.getY() - startY) / RATIO;
				if (pulled <= 0) {
					setState(DONE);
				} else if (pulled >= headContentHeight) {
					setState(RELEASE_TO_REFRESH);
				} else {
					setState(PULL_TO_REFRESH);
				}
				if (state != DONE) {
					// In DONE the header is already hidden, either by setState or by an earlier
					// reset, so its padding is left alone.
					headView.setPadding(0, pulled - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			if (state == RELEASE_TO_REFRESH) {
				// The state becomes REFRESHING before the callback runs, so onRefreshComplete()
				// still works if onRefresh calls it at once.
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			break;
		default:
			break;
		}
		// Every event is passed on, so ListView still scrolls and handles clicks during a pull.
		return super.onTouchEvent(ev);
	}

	/** Ends a refresh and hides the header; does nothing unless refreshing. */
	public void onRefreshComplete() {
		if (state != REFRESHING) {
			return;
		}
		lastUpdatedTextView.setText(getContext().getString(R.string.last_update) + " "
				+ DateFormat.format("yyyy-MM-dd kk:mm", new Date()));
		setState(DONE);
	}

	private void setState(int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		switch (state) {
		case PULL_TO_REFRESH:
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			// The arrow points up once releasing would refresh.
			arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
			tipsTextView.setText(state == RELEASE_TO_REFRESH ? R.string.release_to_refresh
					: R.string.pull_to_refresh);
			break;
		case REFRESHING:
			// Zero padding shows exactly the whole header while refreshing.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText(R.string.refreshing);
			break;
		default:
			// A negative padding of the full height tucks the header above the list.
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			tipsTextView.setText(R.string.pull_to_refresh);
			break;
		}
	}
}
