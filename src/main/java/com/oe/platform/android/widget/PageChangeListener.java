package com.oe.platform.android.widget;

import android.support.v4.view.ViewPager;

/**
 * A ViewPager page listener whose callbacks do nothing unless overridden.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
