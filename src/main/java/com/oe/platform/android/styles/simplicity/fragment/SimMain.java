/*
 * Hosts the four-tab home screen: a ViewPager of four child pages, a bottom tab bar in which each
 * tab has a layout, an icon and a label, and a top bar with a Bluetooth status indicator. Tab taps
 * go through scrollToPage to the pager, and the pager's page-change listener calls updateTabs,
 * which retitles the top bar and recolours the tabs. The tab arrays are built after binding and
 * share indices with the icon arrays and pager positions. The top bar's right action depends on
 * the current page, and network updates recolour the connection indicator.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.Topbar;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * 首页
 */

public class SimMain extends BaseFragment {

  private static final String TAG = SimMain.class.getSimpleName();
  @BindView(R.id.tv_connect)
  TextView mConnect;
  @BindView(R.id.vp_main)
  ViewPager mVpMain;
  @BindView(R.id.iv_recent)
  TImageView mIvRecent;
  @BindView(R.id.tv_recent)
  TextView mTvRecent;
  @BindView(R.id.iv_devices)
  TImageView mIvDevices;
  @BindView(R.id.tv_devices)
  TextView mTvDevices;
  @BindView(R.id.iv_groups)
  TImageView mIvGroups;
  @BindView(R.id.tv_groups)
  TextView mTvGroups;
  @BindView(R.id.iv_settings)
  TImageView mIvSettings;
  @BindView(R.id.tv_settings)
  TextView mTvSettings;
  @BindView(R.id.topbar)
  Topbar mTopbar;
  @BindView(R.id.ll_recent)
  LinearLayout mLlRecent;
  @BindView(R.id.ll_device)
  LinearLayout mLlDevice;
  @BindView(R.id.ll_group)
  LinearLayout mLlGroup;
  @BindView(R.id.ll_setting)
  LinearLayout mLlSetting;
  private LinearLayout[] tabLayouts;
  private TImageView[] imageViews;
  private TextView[] textViews;

  /**
   * Highlighted icons, indexed like the tab arrays: 0 recent, 1 devices, 2 groups, 3 settings.
   */
  private int[] pressedIcons = new int[]{
      R.drawable.sim_recent_pressed,
      R.drawable.sim_device_pressed,
      R.drawable.sim_group_pressed,
      R.drawable.sim_setting_pressed
  };

  /**
   * Unselected icons, in the same order as pressedIcons.
   */
  private int[] normalIcons = new int[]{
      R.drawable.sim_recent_normal,
      R.drawable.sim_device_normal,
      R.drawable.sim_group_normal,
      R.drawable.sim_setting_normal
  };

  /**
   * Out-of-range indices are ignored. With four tabs, only 0 to 3 move the pager.
   */
  private void scrollToPage(int tab, boolean anim) {
    if (tab < imageViews.length) {
      mVpMain.setCurrentItem(tab, anim);
    }
  }

  /**
   * Retitles the top bar from the selected tab's label. It then resets every tab to its normal
   * icon and colour before highlighting pos, so exactly one tab shows as selected. For example,
   * pos 2 titles the bar with the groups label, keeps the actions visible and gives tab 2 the
   * pressed group icon with the accent tint.
   */
  private void updateTabs(int pos) {
    mTopbar.setTitle(textViews[pos].getText().toString());
    // the last tab (settings) hides the top bar actions
    if (pos == imageViews.length - 1) {
      mTopbar.setRightVisibility(View.INVISIBLE);
      mTopbar.setLeftVisibility(View.INVISIBLE);
      mConnect.setVisibility(View.INVISIBLE);
    } else {
      mTopbar.setRightVisibility(View.VISIBLE);
      mTopbar.setLeftVisibility(View.VISIBLE);
      mConnect.setVisibility(View.VISIBLE);
    }
    // Resetting all tabs first clears the highlight left from the previously selected page.
    for (int i = 0; i < imageViews.length; i++) {

      textViews[i].setTextColor(ThemeColors.getNormalColor());

      imageViews[i].setImageResource(normalIcons[i]);
      imageViews[i].setTintColor(ThemeColors.getNormalColor());
    }

    textViews[pos].setTextColor(ThemeColors.getAccentColor());

    imageViews[pos].setImageResource(pressedIcons[pos]);

    imageViews[pos].setTintColor(ThemeColors.getAccentColor());

  }

  @Override
  public LinearLayout createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_main, container, false);
    unbinder = bindViews(this, v);
    mTopbar.setLeftDrawable(getResources().getDrawable(R.drawable.green_bluetooth_connecting));
    mTopbar.setLeftColor(getResources().getColor(R.color.simIconDefaultColor));

    // The left item only shows connection state, so it gets no click action.
    mTopbar.setOnLeftClickListener(null);
    // The add action depends on the current page. Page 0 offers a dialog for network, group or
    // device. Page 1 adds a device, page 2 adds a group, and page 3 has no case, since updateTabs
    // hides the button there.
    mTopbar.setOnRightClickListener(view -> {
      switch (mVpMain.getCurrentItem()) {
        case 0:
          UiUtils.showDialog(getActivity(), R.layout.dialog_all_add, (dialog, vi) -> {
            vi.findViewById(R.id.close).setOnClickListener((v1) -> {
              dialog.dismiss();
            });
            vi.findViewById(R.id.add_network).setOnClickListener((v1) -> {
              ((MainActivity) getActivity()).openNetworkSetup(0L);
              dialog.dismiss();
            });
            vi.findViewById(R.id.add_group).setOnClickListener((v1) -> {
              NetworkDialogs.addDeviceAndOpen(SimMain.this, SimGroupEditFragment.class);
              dialog.dismiss();
            });
            vi.findViewById(R.id.add_device).setOnClickListener((v1) -> {
              startFragment(SimpleAddDeviceFragment.class, null);
              dialog.dismiss();
            });
          });
          break;
        case 1:
          startFragment(SimpleAddDeviceFragment.class, null);
          break;
        case 2:
          NetworkDialogs.addDeviceAndOpen(SimMain.this, SimGroupEditFragment.class);
          break;
      }
    });

    // Returning true consumes the long press, so the recent tab's normal click does not also fire.
    mLlRecent.setOnLongClickListener((view) -> {
      startFragment(SimStyle.class);
      return true;
    });
    // These three arrays must be built after binding and kept in the same order as the icon arrays
    // and the pager positions.
    tabLayouts = new LinearLayout[]{mLlRecent, mLlDevice, mLlGroup, mLlSetting};
    imageViews = new TImageView[]{mIvRecent, mIvDevices, mIvGroups, mIvSettings};
    textViews = new TextView[]{mTvRecent, mTvDevices, mTvGroups, mTvSettings};
    // Builds a new child fragment for each position 0 to 3. Positions outside that range would
    // yield null, but getCount limits the pager to the number of tabs.
    mVpMain.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
      @Override
      public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
          case 0:
            fragment = new RecentDeviceFragment();
            break;
          case 1:
            fragment = new DeviceListFragment();
            break;
          case 2:
            fragment = new SimGroupListFragment();
            break;
          case 3:
            fragment = new SimSetting();
            break;
        }
        return fragment;
      }

      @Override
      public int getCount() {
        // Tying the page count to the tab count keeps pages and tabs one-to-one.
        return imageViews.length;
      }
    });
    mVpMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrollStateChanged(int arg0) {
      }

      @Override
      public void onPageScrolled(int arg0, float arg1, int arg2) {
      }

      @Override
      public void onPageSelected(int arg0) {
        updateTabs(arg0);
      }
    });

    // The loop index is copied into a final local so each click lambda captures its own tab
    // number.
    for (int i = 0; i < imageViews.length; i++) {
      final int tab = i;
      tabLayouts[i].setOnClickListener((vs) -> {
        scrollToPage(tab, true);
      });
    }
    // The listener is only just registered, so the first look of the tab bar and top bar is set
    // here to match the page the pager shows now.
    updateTabs(mVpMain.getCurrentItem());
    setTitleVisible(true);
    return (LinearLayout) v;
  }

  @Override
  protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
    if (mTopbar != null && isAdded()) {
      mTopbar.setLeftColor(bleConnected ?
          ThemeColors.getAccentColor() : getResources().getColor(R.color.simplicityIcColor));
      if (mConnect != null && isAdded()) {
        mConnect.setText(bleConnected ? R.string.bluetooth_connected
            : R.string.bluetooth_connecting);
        mConnect.setTextColor(bleConnected ? ThemeColors.getAccentColor() :
            getResources().getColor(R.color.simplicityIcColor));
      }
    }
  }

  @Override
  public void onRelease() {
    super.onRelease();
  }
}
