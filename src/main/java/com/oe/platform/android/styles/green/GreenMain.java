/*
 * Runs the home screen: a pager with four tab pages (rooms, scenes, devices and settings) and a
 * bottom bar whose tabs track the pager. Tapping a tab moves the pager, and the page-change
 * listener recolors the tabs, so both paths update the highlight in one place. Index i of the icon
 * array, the label array, the tab layouts and the pager position all refer to the same tab.
 * Activity results go to the child pages first.
 */
package com.oe.platform.android.styles.green;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.ThemeColors;

/**
 * 首页
 */

public class GreenMain extends BaseFragment {
	private static final String TAG = GreenMain.class.getSimpleName();
	@BindView(R.id.vp_main)
	ViewPager mVpMain;
	@BindView(R.id.ll_device)
	LinearLayout llDevice;
	@BindView(R.id.ll_room)
	LinearLayout llRoom;
	@BindView(R.id.ll_scene)
	LinearLayout llScene;
	@BindView(R.id.ll_about)
	LinearLayout llAbout;

	@BindView(R.id.iv_room)
	ImageView mIvRoom;
	@BindView(R.id.tv_room)
	TextView mTvRoom;
	@BindView(R.id.iv_scene)
	ImageView mIvScene;
	@BindView(R.id.tv_scene)
	TextView mTvScene;
	@BindView(R.id.iv_devices)
	ImageView mIvDevices;
	@BindView(R.id.tv_devices)
	TextView mTvDevices;
	@BindView(R.id.iv_mine)
	ImageView mIvMine;
	@BindView(R.id.tv_mine)
	TextView mTvMine;

	/**
	 * Both arrays have four entries in pager order, and their length is also the pager's page
	 * count.
	 */
	private ImageView[] imageViews;
	private TextView[] textViews;

	/**
	 * Ids past the last tab are ignored.
	 */
	private void selectPage(int id, boolean animated) {
		if (id < imageViews.length) mVpMain.setCurrentItem(id, animated);
	}

	/**
	 * Resets every tab to the normal color and unselected state, then colors and selects only tab
	 * id.
	 */
	private void updateTabs(int id) {
		for (int i = 0; i < imageViews.length; i++) {
			textViews[i].setTextColor(ThemeColors.getNormalColor());
			imageViews[i].setSelected(false);
		}
		textViews[id].setTextColor(getResources().getColor(R.color.greenDefault));
		imageViews[id].setSelected(true);
	}

	@Override
	public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_green_main, container, false);
		unbinder = bindViews(this, view);

		// This order (room, scene, devices, mine) must match the getItem cases and tab_views
		// below.
		imageViews = new ImageView[]{
				mIvRoom, mIvScene,
				mIvDevices, mIvMine};
		textViews = new TextView[]{
				mTvRoom, mTvScene,
				mTvDevices, mTvMine
		};
		// getItem(pos) returns a new page fragment for positions 0 to 3 and null otherwise; getCount() returns
		// the tab count.
		mVpMain.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int pos) {
				BaseFragment fg = null;

				switch (pos) {
					case 0:
						fg = new GreenRoom();
						break;
					case 1:
						fg = new GreenScene();
						break;
					case 2:
						fg = new GreenDevice();
						break;
					case 3:
						fg = new GreenSetting();
						break;
				}
				return fg;
			}

			@Override
			public int getCount() {
				return imageViews.length;
			}
		});
		// The highlight changes only here, so swipes and tab taps update it the same way.
		mVpMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int i) {

			}

			@Override
			public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int i) {
				updateTabs(i);
			}
		});

		// Must list the tabs in the same order as imageViews.
		LinearLayout[] tab_views = {llRoom, llScene, llDevice, llAbout};
		for (int i = 0; i < imageViews.length; i++) {
			// Copied to an effectively final local so each lambda captures its own index.
			int finalI = i;
			tab_views[i].setOnClickListener(v -> selectPage(finalI, true));
		}

		// Syncs the highlight with the starting page, since no page-change event fires for it.
		updateTabs(mVpMain.getCurrentItem());

		return (LinearLayout) view;
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The tab pages are inside this page, so the results the activity hands it go on to them
		// (the Mine tab's scan result).
		for (Fragment page : getChildFragmentManager().getFragments()) {
			// Stops at the first page that handles the result; only if none does is it passed to
			// the base class.
			if (page instanceof BaseFragment && ((BaseFragment) page).handleActivityResult(requestCode, resultCode, data)) return true;
		}
		return super.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Always reports false for this page.
	 */
	@Override
	public boolean isEmbedded() {
		return false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}
}
