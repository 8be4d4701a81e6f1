/*
 * Binding a pager makes this view the pager's page change listener, builds one ImageView per page
 * from the adapter's icons and marks the current one selected. Later page selections, by swipe or
 * by setCurrentItem, select the matching icon and are then passed on to the optional listener set
 * here. The icons depend on viewPager, so setViewPager must come before setCurrentItem or
 * notifyDataSetChanged.
 */
package com.selvivia.oa.ui.home.viewpager.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvivia.oa.R;

/**
 * Shows one icon per page of the bound pager (from its IconPagerAdapter); the icon of the current
 * page is selected. It takes the pager's page change listener and forwards the events.
 */
public class IconPageIndicator extends HorizontalScrollView implements PageIndicator {

	private final LinearLayout iconsLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.vpiIconPageIndicatorStyle);
		setHorizontalScrollBarEnabled(false);
		iconsLayout = new LinearLayout(context);
		addView(iconsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager is allowed: callers do it after replacing its adapter.
		if (viewPager != null && viewPager != view) {
			// The old pager stops sending events here, so it can no longer move the new pager's
			// icons.
			viewPager.setOnPageChangeListener(null);
		}
		viewPager = view;
		// This replaces any listener already set on the pager, so other code should listen through
		// this view's setOnPageChangeListener instead.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// ViewPager also reports a changed page to onPageSelected, so an icon may be selected
		// twice; selectIcon gives the same result either way.
		viewPager.setCurrentItem(item);
		selectIcon(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** Rebuilds the icons from the pager's adapter (page count or skin changed). */
	@Override
	public void notifyDataSetChanged() {
		iconsLayout.removeAllViews();
		// The cast is unchecked, so the pager's adapter must implement IconPagerAdapter. An
		// adapter with zero pages leaves no icons.
		IconPagerAdapter adapter = (IconPagerAdapter) viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView icon = new ImageView(getContext());
			icon.setImageDrawable(adapter.getIconDrawable(i));
			iconsLayout.addView(icon);
		}
		selectIcon(viewPager.getCurrentItem());
	}

	private void selectIcon(int item) {
		for (int i = 0; i < iconsLayout.getChildCount(); i++) {
			// Exactly one icon is selected when item is in range; -1, or a position past the last
			// icon, leaves every icon unselected.
			iconsLayout.getChildAt(i).setSelected(i == item);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectIcon(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
