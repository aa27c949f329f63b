/*
 * Main screen with a side drawer and a three-page ViewPager (recent, device list and
 * BlueDeviceSettingFragment), switched by the bottom tabs or by swiping. createContentView wires
 * the drawer entries for account, network, about and logout, and the add button, whose action
 * depends on the current page. selectPage keeps the tab highlight, the pager item and the add
 * button in step, and records currentPage; currentPage and pagerAdapter outlive a re-created view.
 * Logout finishes through logoutCallback, registered with the account helper, or through a delayed
 * timeout guarded by logoutHandled. onNetworkUpdated shows the Bluetooth link state.
 */
package com.oe.platform.android.styles.blue;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.common.constant.Timeouts;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.callback.LogoutCallback;
import com.oe.platform.android.util.AccountUtils;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.LoadingDialog;
import com.peldebex.widget.RoundImageView;
import com.oe.platform.android.widget.TImageView;
import com.ws.api.Account;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.ColorUtils;

public class BlueMain extends BaseFragment {
	private static final String TAG = BlueMain.class.getSimpleName();
	@BindView(R.id.iv_nav)
	ImageView ivNav;
	@BindView(R.id.iv_add)
	ImageView ivAdd;
	@BindView(R.id.iv_title)
	TextView ivTitle;
	@BindView(R.id.iv_portrait)
	RoundImageView ivPortrait;
	@BindView(R.id.tv_name)
	TextView tvName;
	@BindView(R.id.tv_account)
	TextView tvAccount;
	@BindView(R.id.ll_account)
	LinearLayout llAccount;
	@BindView(R.id.tv_net)
	TextView tvNet;
	@BindView(R.id.ll_net)
	LinearLayout llNet;
	@BindView(R.id.ll_about)
	LinearLayout llAbout;
	@BindView(R.id.tv_logout)
	TextView tvLogout;
	@BindView(R.id.blue_main_drawer)
	DrawerLayout blueMainDrawer;
	@BindView(R.id.vp_main)
	ViewPager vpMain;
	@BindView(R.id.ll_recent)
	LinearLayout llRecent;
	@BindView(R.id.ll_device)
	LinearLayout llDevice;
	@BindView(R.id.ll_group)
	LinearLayout llGroup;
	@BindView(R.id.iv_recent)
	ImageView ivRecent;
	@BindView(R.id.iv_devices)
	ImageView ivDevice;
	@BindView(R.id.iv_groups)
	ImageView ivGroup;
	@BindView(R.id.tv_groups)
	TextView tvGroup;
	@BindView(R.id.tv_devices)
	TextView tvDevices;
	@BindView(R.id.tv_recent)
	TextView tvRecent;
	@BindView(R.id.iv_ble_state)
	TImageView ivBleState;
	@BindView(R.id.conn_stat)
	TextView connStat;
	private int currentPage = 0;
	private FragmentPagerAdapter pagerAdapter;

	@Override
	public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
									 Bundle savedInstanceState) {
		// An invalid network gets an empty layout, and no views are bound.
		if (isInvalid(network)) return new LinearLayout(getActivity());
		View view = inflater.inflate(R.layout.fragment_blue_main, container, false);
		unbinder = bindViews(this, view);

		// The drawer and pager do not save their own state; the page is restored from currentPage
		// instead.
		blueMainDrawer.setSaveEnabled(false);
		ivNav.setOnClickListener(v -> toggleDrawer());
		pageViews = new View[]{llRecent, llDevice, llGroup};
		pageTitles = new TextView[]{tvRecent, tvDevices, tvGroup};
		for (int i = 0; i < pageViews.length; i++) {
			int which = i;
			pageViews[i].setOnClickListener(v -> vpMain.setCurrentItem(which));
		}
		if (vpMain == null) return new LinearLayout(getActivity());
		vpMain.setSaveEnabled(false);
		vpMain.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				selectPage(i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
		// The adapter is made once per fragment instance and reused each time the view is created
		// again.
		if (pagerAdapter == null) pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				BaseFragment fragment = null;
				// Any position other than 0 to 2 returns null; getCount of 3 never asks for one.
				switch (position) {
					case 0:
						fragment = new BlueRecentFragment();
						break;
					case 1:
						fragment = new BlueDeviceListFragment();
						break;
					case 2:
						fragment = new BlueDeviceSettingFragment();
				}
				return fragment;
			}

			@Override
			public int getCount() {
				return 3;
			}
		};
		vpMain.setAdapter(pagerAdapter);

		// The recent page has no add action, and selectPage hides the button there. Page 1 opens
		// the add-device screen, and page 2 goes through addDeviceAndOpen with the group editor.
		ivAdd.setOnClickListener(v -> {
			switch (vpMain.getCurrentItem()) {
				case 0:
					break;
				case 1:
					startFragment(BlueAddDeviceFragment.class);
					break;
				case 2:
					NetworkDialogs.addDeviceAndOpen(BlueMain.this, BlueEditGroupFragment.class);
					break;
			}
		});
		// id of the built-in local account
		boolean localAccount = "00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId());
		// Opens account details only for a logged-in user who is not the local account; everyone
		// else gets the login screen.
		llAccount.setOnClickListener(v -> {
			toggleDrawer();
			startFragment(Account.getInstance().isLoggedIn() && !localAccount ? BlueAccDetailFragment.class : BlueLoginFragment.class);
		});
		tvAccount.setText(localAccount ? getString(R.string.local_user_name) : Account.getInstance().userName);
		tvNet.setText(getNetwork().getNetworkName());
		llNet.setOnClickListener(v -> {
			toggleDrawer();
			startFragment(BluePlaceFragment.class);
		});

		// Logout asks for confirmation, shows a loading dialog that cannot be cancelled, then
		// checks the online state. On success it starts the timeout, logs out and clears the
		// cache. On failure it offers to log out anyway and repeats the same steps.
		tvLogout.setOnClickListener(v -> {
			toggleDrawer();
			new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.sure_to_logout))
					.setPositiveButton(R.string.confirm, (dialog, which) -> {
						dialog.dismiss();
						if (loadingDialog == null) loadingDialog = new LoadingDialog(getContext());
						loadingDialog.setMessage(getString(R.string.logging_out));
						loadingDialog.setCancelable(false);
						loadingDialog.show();

						NetworkDialogs.checkOnlineState(new NetworkDialogs.ResultCallback() {
							@Override
							public void onSuccess() {
								// If no logout result arrives within Timeouts.LOGOUT_TIMEOUT, error code
								// 1009 forces the local clear and the login page.
								logoutHandled = false;
								runOnUiDelayed(() -> {
									if (logoutCallback != null && !logoutHandled)
										logoutCallback.onError(1009, getString(R.string.timeout));
								}, Timeouts.LOGOUT_TIMEOUT);
								UiUtils.showToast(R.string.sync_net_succ, Toast.LENGTH_LONG);
								Account.getInstance().getHelper().logout();
								AccountUtils.clearCache();
							}

							@Override
							public void onFailure() {
								runOnUi(() -> {
									dismissLoading();
									new AlertDialog.Builder(getActivity())
											.setMessage(R.string.logout_sync_failed_tip)
											.setPositiveButton(R.string.confirm, (dialog3, which2) -> {
												dialog3.dismiss();
												// loadingDialog is not null here, since the outer
												// confirm handler created it.
												loadingDialog.setMessage(getString(R.string.logging_out));
												loadingDialog.setCancelable(false);
												loadingDialog.show();
												// The flag is reset so this attempt's timeout can
												// fire even if an earlier attempt set it.
												logoutHandled = false;
												runOnUiDelayed(() -> {
													if (logoutCallback != null && !logoutHandled)
														logoutCallback.onError(1009, getString(R.string.timeout));
												}, Timeouts.LOGOUT_TIMEOUT);
												Account.getInstance().getHelper().logout();
												AccountUtils.clearCache();
											})
											.setNegativeButton(R.string.cancel, (dialog2, which1) -> dialog2.dismiss()).show();
								});
							}
						});
					})
					.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).show();
		});
		llAbout.setOnClickListener(v -> {
			blueMainDrawer.closeDrawer(Gravity.START);
			startFragment(BlueAboutUs.class);
		});

		// Clamps a stored page outside 0 to 2 back to 0 before restoring it.
		if (currentPage < 0 || currentPage >= pagerAdapter.getCount()) currentPage = 0;
		selectPage(currentPage);
		// The callback is added here and in onFragmentStart, and removed in onFragmentStop.
		Account.getInstance().getHelper().listeners.add(logoutCallback);
		setNetworkWatch(true);
		return (LinearLayout) view;
	}

	private View[] pageViews = null;
	private TextView[] pageTitles = null;
	/**
	 * Greys every title, then colors and selects the chosen one. The pager moves only when it
	 * shows another item, since onPageSelected also calls this method. The add button is invisible
	 * on page 0.
	 */
	private void selectPage(int which) {
		currentPage = which;
		for (int i = 0; i < pageViews.length; i++) {
			pageViews[i].setSelected(false);
			pageTitles[i].setTextColor(getContext().getResources().getColor(R.color.blueNavTextBlack));
		}
		pageTitles[which].setTextColor(ThemeColors.getThemeColor());
		pageViews[which].setSelected(true);
		if (which != vpMain.getCurrentItem()) vpMain.setCurrentItem(which);
		if (which == 0) ivAdd.setVisibility(View.INVISIBLE);
		else ivAdd.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
		// Views may be unbound when an update arrives. When connected, the icon takes the theme
		// color at full alpha and connStat is hidden; otherwise the icon is grey at 0.382 alpha
		// and connStat is shown.
		if(ivBleState!=null&&connStat!=null) {
			ivBleState.setTintColor(bleConnected ?ThemeColors.getThemeColor(): ColorUtils.parseColor("#999999"));
			ivBleState.setAlpha(bleConnected ? 1f: 0.382f);
			connStat.setVisibility(bleConnected ? View.GONE : View.VISIBLE);
		}
	}
	/**
	 * onError clears the account locally, then finishes like a success, so a failed or timed-out
	 * logout (code 1009) still reaches the login screen. onSuccess sets logoutHandled so any
	 * pending timeout does nothing.
	 */
	LogoutCallback logoutCallback = new LogoutCallback() {
		@Override
		public void onError(int errCode, String message) {
			Account.getInstance().clear();
			onSuccess();
		}

		@Override
		public void onSuccess() {
			logoutHandled = true;
			dismissLoading();
			startFragment(BlueLoginFragment.class, null, false, true);
			UiUtils.showToast(getString(R.string.logout_success), Toast.LENGTH_SHORT);
		}
	};

	private ProgressDialog loadingDialog;
	/**
	 * Volatile so the write in logoutCallback is seen by the delayed timeout check.
	 */
	private volatile boolean logoutHandled;

	/**
	 * Posted to the UI thread because the dialog is touched from logoutCallback. Cancelling is
	 * turned back on before dismissing, and the logout paths turn it off again before each show.
	 */
	private void dismissLoading() {
		UiUtils.runOnUi(() -> {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.setCancelable(true);
				loadingDialog.dismiss();
			}
		});
	}

	@Override
	public void onFragmentStart() {
		super.onFragmentStart();
		Account.getInstance().getHelper().listeners.add(logoutCallback);
	}

	@Override
	public void onFragmentStop() {
		super.onFragmentStop();
		Account.getInstance().getHelper().listeners.remove(logoutCallback);
	}

	@Override
	public boolean hasBackButton() {
		return true;
	}

	/**
	 * Opens the start-side drawer when closed and closes it when open.
	 */
	private void toggleDrawer() {
		if (blueMainDrawer.isDrawerOpen(Gravity.START)) {
			blueMainDrawer.closeDrawer(Gravity.START);
		} else blueMainDrawer.openDrawer(Gravity.START);
	}
}
