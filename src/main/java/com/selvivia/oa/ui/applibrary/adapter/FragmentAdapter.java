/*
 * Serves a fixed list of fragments as pages, indexed by position. It gives the page indicator one
 * icon for every page, a state drawable built by SkinManager from the selected and unselected
 * images.
 */
package com.selvivia.oa.ui.applibrary.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.home.viewpager.indicator.IconPagerAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	//界面列表
	private List<Fragment> listFragment;

	public FragmentAdapter(List<Fragment> listFragment ,FragmentManager fm) {
		super(fm);
		// The list is kept, not copied, and getCount reads its size on each call.
		this.listFragment = listFragment;
	}

	@Override
	public Fragment getItem(int position) {
		return listFragment.get(position);
	}

	@Override
	public int getCount() {
		return listFragment.size();
	}
	
	@Override
	public Drawable getIconDrawable(int index) {
		// index is ignored, so every page shows the same two-state indicator.
		return SkinManager.getInstance().getSelectedStateDrawable(
				"indicator_selected.png", "indicator_unselected.png");
	}

}
