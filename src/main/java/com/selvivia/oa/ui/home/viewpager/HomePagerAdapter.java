/*
 * Serves a fixed list of ImageViews as pager pages and gives IconPageIndicator one icon per page.
 * Nothing is created or inflated here: each position maps to the list entry at that index.
 */
package com.selvivia.oa.ui.home.viewpager;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.home.viewpager.indicator.IconPagerAdapter;

import java.util.List;

/**
 * Pages over the home banner's image views, one view per page.
 */
public class HomePagerAdapter extends PagerAdapter implements IconPagerAdapter {

	private List<ImageView> views;

	public HomePagerAdapter(List<ImageView> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		// The count is tied to the live list, so after changing the list call
		// notifyDataSetChanged, as PagerAdapter requires.
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = views.get(position);
		// The same ImageView is reused every time. This works because destroyItem removes it
		// first, and a view can have only one parent.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Drawable getIconDrawable(int index) {
		// Same indicator for every page, from the current skin (as FragmentAdapter does).
		return SkinManager.getInstance().getSelectedStateDrawable(
				"indicator_selected.png", "indicator_unselected.png");
	}
}
