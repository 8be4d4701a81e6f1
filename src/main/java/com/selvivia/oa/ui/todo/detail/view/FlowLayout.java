/*
 * onMeasure and onLayout walk the children with the same rule, so the rows they find agree. Each
 * child's width, margins included, is added to the current row, and the child wraps to a new row
 * when it would pass the available width. onMeasure sizes the view from the widest row and the
 * summed row heights. onLayout then places each child at its margin offset within its row. GONE
 * children take no space.
 */
package com.selvivia.oa.ui.todo.detail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (with their margins) left to right and starts a new row when the next child
 * would not fit in the width.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit, every child stays on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int width = 0;
		int height = 0;
		int rowWidth = 0;
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured against the whole spec; the width already used in its row is
			// not taken off.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The rowWidth > 0 test keeps a child wider than maxWidth on a row of its own instead
			// of opening an empty row. For example, with maxWidth 300 and three children 120 wide,
			// the first two fill 240 and the third would reach 360, so it starts row two.
			if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
				width = Math.max(width, rowWidth);
				height += rowHeight;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
		// This closes the last row, which the loop never flushes. In the example, the width is 240
		// plus padding and the height is both rows' heights plus padding.
		width = Math.max(width, rowWidth) + getPaddingLeft() + getPaddingRight();
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The right edge is measured in the view's own coordinates, because l and r are relative
		// to the parent.
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// Same wrapping rule as onMeasure.
			if (x > getPaddingLeft() && x + childWidth > right) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			int left = x + lp.leftMargin;
			int top = y + lp.topMargin;
			// Children are top-aligned in their row, so a shorter child is not centred.
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// These three overrides keep every child's params a MarginLayoutParams, which the casts in
		// onMeasure and onLayout rely on.
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}
}
