/*
 * Arranges app cells in a fixed grid. setGridAdapter creates the cells and wires their clicks.
 * onMeasure splits the width into equal columns and fixes a row height. onLayout then places cell
 * i purely by its index, using those two sizes. cellWidth and cellHeight are shared between
 * measure and layout, so a layout pass relies on the measure pass that the view system runs before
 * it.
 */
package com.selvivia.oa.ui.applibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of up to 12 app cells in 4 columns and 3 rows; the cells come from a GridAdatper and a
 * tap on cell i calls OnItemClickListener.onItemClick(cell, i).
 */
public class AppContainer extends ViewGroup {

	public interface GridAdatper {
		View getView(int index);

		int getCount();
	}

	public interface OnItemClickListener {
		void onItemClick(View v, int index);
	}

	private static final int COLUMNS = 4;
	private static final int ROWS = 3;

	private OnItemClickListener onItemClickListener;
	/**
	 * Both are set by onMeasure and read by onLayout, and they stay zero until the first measure.
	 */
	private int cellWidth;
	private int cellHeight;

	public AppContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Replaces the cells with the adapter's first 12 views. */
	public void setGridAdapter(GridAdatper adapter) {
		// The old cells are dropped first, so calling this again replaces the page instead of
		// appending to it.
		removeAllViews();
		// Views beyond the limit are never requested; for example, 14 items give 12 cells, with
		// indices 0 to 11.
		int count = Math.min(adapter.getCount(), COLUMNS * ROWS);
		for (int i = 0; i < count; i++) {
			// Each cell gets its own final copy of the index, so each click listener reports the
			// right one.
			final int index = i;
			View cell = adapter.getView(i);
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it can be set before or after the
					// adapter.
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(v, index);
					}
				}
			});
			addView(cell);
		}
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Integer division drops the remainder. For example, a width of 402 with 8 px of padding
		// on each side gives cellWidth 96 and leaves 2 px unused.
		cellWidth = (width - getPaddingLeft() - getPaddingRight()) / COLUMNS;
		// An exact height is shared by the rows; otherwise a row is as tall as the tallest cell.
		boolean exactHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
		cellHeight = exactHeight
				? (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) / ROWS : 0;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
		// Cells always get exactly cellWidth. In the exact case a cell may be shorter than its
		// slot but never taller; for example, a height of 300 with no padding gives 100 px slots.
		int childHeightSpec = exactHeight ? MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
			if (!exactHeight) {
				cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
			}
		}
		// Three rows are always reserved, even with fewer than nine cells, and resolveSize then
		// fits this total to the parent's limits.
		setMeasuredDimension(width, resolveSize(cellHeight * ROWS + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each cell sits centred vertically in its slot.
			int left = getPaddingLeft() + (i % COLUMNS) * cellWidth;
			int top = getPaddingTop() + (i / COLUMNS) * cellHeight + (cellHeight - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + cellWidth, top + child.getMeasuredHeight());
		}
	}
}
