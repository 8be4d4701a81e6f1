package com.selvivia.oa.ui.home.viewpager.indicator;

import android.graphics.drawable.Drawable;

/**
 * Implement this interface to allow a ViewPager to use a custom indicator.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at <code>index</code> in the adapter.
     */
    Drawable getIconDrawable(int index);

    // From PagerAdapter
    int getCount();
}
