/*
 * Main screen with a five-slot bottom tab bar over a ViewPager. Module keys are loaded in the
 * background and replaced by the defaults if there are too many; when there are more than five, a
 * "more" key is inserted at index 4 so the remaining modules go to a MoreFragment. setupTabs maps
 * each key through moduleInfos to a fragment class, icons and label, builds the pager adapter, and
 * routes both tab clicks and page swipes through selectTab. The title bar shows the Bluetooth link
 * state from network updates and offers an add menu built on first use. The BluetoothHelper is
 * active only while the screen is resumed.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.config.module.ModuleConfig;
import com.oe.platform.android.entity.ModuleInfo;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.BluetoothHelper;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import android.support.v4.app.FragmentPagerAdapter;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面
 */
public class SimMainFragment extends BaseFragment2
{
	private static final String TAG = SimMainFragment.class.getSimpleName();
	/** 主界面的标题栏 */
	private RelativeLayout titleBar;
	/** 内容适配器 */
	private FragmentPagerAdapter pagerAdapter;
	/** Tab */
	private LinearLayout[] tabContainers;
	/** Tab */
	private TImageView[] tabIcons;
	/** Tab 文字 */
	private TextView[] tabLabels;
	/** 蓝牙状态 */
	private TintImageView bleStateIcon;
	/** 蓝牙连接断开提示 */
	private TextView bleStateText;
	/** 标题 */
	private TextView titleText;
	/** 添加按钮 */
	private TintImageView addButton;
	/** 内容 */
	private ViewPager pager;
	/** 新建下拉菜单 */
	private PopupWindow addMenu;
	/** 模块列表 */
	private List<String> moduleKeys = new ArrayList<>();
	/** 模块信息 */
	private ArrayMap<String, ModuleInfo> moduleInfos = new ArrayMap<>();
	/** 处理请求码 49374 的返回结果 */
	private BluetoothHelper bluetoothHelper;
	/** 标记已选择的标签索引 */
	private int selectedTab = -1;

	@Override protected LinearLayout createContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frag_sim_main, container, false);

		LinearLayout ll0 = (LinearLayout) root.findViewById(R.id.ll0);
		LinearLayout ll1 = (LinearLayout) root.findViewById(R.id.ll1);
		LinearLayout ll2 = (LinearLayout) root.findViewById(R.id.ll2);
		LinearLayout ll3 = (LinearLayout) root.findViewById(R.id.ll3);
		LinearLayout ll4 = (LinearLayout) root.findViewById(R.id.ll4);
		tabContainers = new LinearLayout[]{ll0, ll1, ll2, ll3, ll4};
		tabIcons = new TImageView[5];
		tabIcons[0] = (TImageView) ll0.findViewById(R.id.iv0);
		tabIcons[1] = (TImageView) ll1.findViewById(R.id.iv1);
		tabIcons[2] = (TImageView) ll2.findViewById(R.id.iv2);
		tabIcons[3] = (TImageView) ll3.findViewById(R.id.iv3);
		tabIcons[4] = (TImageView) ll4.findViewById(R.id.iv4);
		tabLabels = new TextView[5];
		tabLabels[0] = (TextView) ll0.findViewById(R.id.tv0);
		tabLabels[1] = (TextView) ll1.findViewById(R.id.tv1);
		tabLabels[2] = (TextView) ll2.findViewById(R.id.tv2);
		tabLabels[3] = (TextView) ll3.findViewById(R.id.tv3);
		tabLabels[4] = (TextView) ll4.findViewById(R.id.tv4);

		titleBar = (RelativeLayout) root.findViewById(R.id.rl_title);
		bleStateIcon = (TintImageView) titleBar.findViewById(R.id.iv_ble_state);
		bleStateText = (TextView) titleBar.findViewById(R.id.tv_ble_state);
		titleText = (TextView) titleBar.findViewById(R.id.tv_title);
		addButton = (TintImageView) titleBar.findViewById(R.id.iv_add);

		pager = (ViewPager) root.findViewById(R.id.vp_main);

		//根据存储的模块列表创建fragment
		moduleKeys.clear();
		// Created here, before the background load, because onFragmentResume and
		// handleActivityResult use it.
		bluetoothHelper = new BluetoothHelper(getActivity(), null);
		bluetoothHelper.setActive(true);

		runInBackground(() ->
		{
			moduleKeys.addAll(AppConfig.getModules());
			// A saved list longer than ModuleConfig.MAX_COUNT is replaced as a whole by the
			// default modules.
			if (moduleKeys.size() > ModuleConfig.MAX_COUNT)
			{
				moduleKeys = AppConfig.getDefaultModules();
			}
			// Example: seven keys a to g become a, b, c, d, more, e, f, g; the tabs show a to d
			// plus more, and e, f, g are passed to MoreFragment.
			if (moduleKeys.size() > 5)
			{
				moduleKeys.add(4, "more");
			}

			// Tabs are built on the UI thread only after moduleKeys is complete, since setupTabs
			// and the adapter both read it.
			runOnUi(() -> setupTabs(inflater));
		});

		return root;
	}

	/** 标签选择 */
	private void selectTab(int index, boolean forceRefresh)
	{
		// selectedTab is updated before setCurrentItem, so the onPageSelected call this triggers
		// sees the same index and returns early instead of looping.
		if (selectedTab != index || forceRefresh)
		{
			selectedTab = index;
			if (index <= moduleKeys.size())
			{
				int i = 0;
				// Only the visible tabs are reset; every key shown must have a moduleInfos entry,
				// or the icon lookups fail.
				for (; i < pagerAdapter.getCount(); i++)
				{
					if (i != index)
					{
						//把不需要的控件还原为默认设定
						int defaultIconColor = getResources().getColor(R.color.simIconDefaultColor);

						tabLabels[i].setTextColor(defaultIconColor);
						tabIcons[i].setImageResource(moduleInfos.get(moduleKeys.get(i)).normal);
						tabIcons[i].setTintColor(defaultIconColor);
					}
				}
				int pressedColor = ThemeColors.getAccentColor();

				//把选中的控件，修改为选中状态的效果
				tabLabels[index].setTextColor(pressedColor);
				tabIcons[index].setTintColor(pressedColor);
				tabIcons[index].setImageResource(moduleInfos.get(moduleKeys.get(index)).pressed);

				pager.setCurrentItem(index);
				titleText.setText(moduleInfos.get(moduleKeys.get(index)).text);
			}
		}
	}

	/** 相关数据都初始化完成后，就可以开始显示界面内容了 */
	private void setupTabs(final LayoutInflater inflater)
	{
		// Filled only once; keys from AppConfig that have no entry here cannot be shown as tabs.
		if (moduleInfos.isEmpty())
		{
			//填充内容
			moduleInfos.put("recent", new ModuleInfo(RecentCacheFragment.class, R.drawable.sim_recent_normal, R.drawable.sim_recent_pressed, R.string.recent));
			moduleInfos.put("device", new ModuleInfo(DeviceListFragment.class, R.drawable.sim_device_normal, R.drawable.sim_device_pressed, R.string.devices));
			moduleInfos.put("group", new ModuleInfo(GroupAddFragment.class, R.drawable.sim_group_normal, R.drawable.sim_group_pressed, R.string.groups));
			moduleInfos.put("setting", new ModuleInfo(SimSettingFragment.class, R.drawable.sim_setting_normal, R.drawable.sim_setting_pressed, R.string.settings));
			moduleInfos.put("scene", new ModuleInfo(SceneListFragment.class, R.drawable.sim_scene_normal, R.drawable.sim_scene_pressed, R.string.scene));
			moduleInfos.put("room", new ModuleInfo(SimRoomFragment.class, R.drawable.sim_room_normal, R.drawable.sim_room_pressed, R.string.room));
			moduleInfos.put("timer", new ModuleInfo(RepeatedTimerFragment.class, R.drawable.sim_timer_normal, R.drawable.sim_timer_pressed, R.string.timer));
			moduleInfos.put("more", new ModuleInfo(MoreFragment.class, R.drawable.sim_more_normal, R.drawable.sim_more_pressed, R.string.more));
			moduleInfos.put("store", new ModuleInfo(ShopBrowserFragment.class, R.drawable.sim_store_normal, R.drawable.sim_store_pressed, R.string.store));
			moduleInfos.put("bbs", new ModuleInfo(BbsFragment.class, R.drawable.bbs_normal, R.drawable.bbs_pressed, R.string.oe_bbs));
			moduleInfos.put("information", new ModuleInfo(SimInformationFragment.class, R.drawable.sim_information_normal, R.drawable.sim_information_pressed, R.string.information));
		}
		if (pagerAdapter == null)
		{
			pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager())
			{
				//简单工厂
				@Override public BaseFragment getItem(int position)
				{
					// The page position maps straight to moduleKeys, so position 4 is "more"
					// whenever there are more than five keys.
					String k = moduleKeys.get(position);
					ModuleInfo m = moduleInfos.get(k);
					Class<?> fc = m.clazz;
					BaseFragment f;
					try
					{
						// A module without a class falls back to DeviceListFragment; an
						// instantiation failure is caught below and also yields a
						// DeviceListFragment.
						f = (BaseFragment) (fc == null ? DeviceListFragment.class : fc).newInstance();

						Bundle b = new Bundle();
						b.putBoolean("fromMain", true);

						if ("more".equals(k))
						{
							ArrayList<String> modules = new ArrayList<>();
							// Passes only the keys from index 5 onward, the ones not shown as
							// tabs; index 4 is "more" itself.
							for (int i = 5; i < moduleKeys.size(); i++)
							{
								modules.add(moduleKeys.get(i));
							}
							b.putStringArrayList("modules", modules);
						}
						else
						{
							b.putBoolean("showTitle", false);
							if ("store".equals(k))
							{
								b.putString("mode", k);
							}
						}

						f.setArguments(b);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						f = new DeviceListFragment();
						Bundle b = new Bundle();
						b.putBoolean("showTitle", false);
						f.setArguments(b);
					}

					return f;
				}

				@Override public int getCount()
				{
					// Capped at five pages to match the five tab slots.
					return moduleKeys.size() <= 5 ? moduleKeys.size() : 5;
				}
			};
		}

		//初始化数据，并设置相关数据
		pager.setAdapter(pagerAdapter);
		//隐藏 Tab：当真实数据量小于5个Tab时，要隐藏多余的。
		if (pagerAdapter.getCount() < 5)
		{
			// Example: with three keys, slots 3 and 4 are hidden.
			for (int i = pagerAdapter.getCount(); i < tabContainers.length; i++)
			{
				tabContainers[i].setVisibility(View.GONE);
			}
		}
		//Tab 显示和点击事件设置
		for (int i = 0; i < pagerAdapter.getCount(); i++)
		{
			tabLabels[i].setText(moduleInfos.get(moduleKeys.get(i)).text);
			final int index = i;
			tabContainers[i].setOnClickListener(v -> selectTab(index, false));
		}
		// Tab clicks and swipes both go through selectTab, which keeps the icons, the pager and
		// the title in step.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override public void onPageSelected(int position)
			{
				selectTab(position, false);
			}
		});
		// Forced so the first page always gets the selected styling when the tabs are first built.
		selectTab(pager.getCurrentItem(), true); //第一次强制选择当前页

		addButton.setOnClickListener(v ->
		{
			// The menu is built on the first tap and reused on later taps.
			if (addMenu == null)
			{
				addMenu = new PopupWindow(getContext());
				View popView = inflater.inflate(R.layout.menu_sim_add, null, false);
				LinearLayout ll_add_device = (LinearLayout) popView.findViewById(R.id.ll_add_device);
				LinearLayout ll_add_group = (LinearLayout) popView.findViewById(R.id.ll_add_group);
				LinearLayout ll_scan = (LinearLayout) popView.findViewById(R.id.ll_scan);
				LinearLayout ll_share = (LinearLayout) popView.findViewById(R.id.ll_share);
				LinearLayout ll_add_room = (LinearLayout) popView.findViewById(R.id.ll_add_room);
				LinearLayout ll_add_scene = (LinearLayout) popView.findViewById(R.id.ll_add_scene);
				LinearLayout ll_help = (LinearLayout) popView.findViewById(R.id.ll_help);

				ll_share.setOnClickListener(v13 ->
				{
					addMenu.dismiss();
					NetworkDialogs.shareCurrentNetwork();
				});
				ll_add_device.setOnClickListener(v12 ->
				{
					addMenu.dismiss();
					startFragment(AddDeviceFragment.class);
				});
				ll_add_group.setOnClickListener(v1 ->
				{
					addMenu.dismiss();
					NetworkDialogs.createGroupDialog(getActivity(), (result, handle, response) ->
					{
						String s;
						// handle 0 is success, 1 is a timeout, and any other value is shown as a
						// number; only success opens SimEditGroupFragment with the new group's id
						// and name taken from the TransGroupAdd result.
						switch (handle)
						{
							case 0:
								s = getString(R.string.operate_success);
								break;
							case 1:
								s = getString(R.string.timeout);
								break;
							default:
								s = getString(R.string.unknown_error) + ": " + handle;
								break;
						}
						UiUtils.showToast(s, false);
						if (handle == 0)
						{
							Bundle b = new Bundle();
							DeviceTimers.Group g = ((NetTrans.TransGroupAdd) result).group;
							b.putString("uniId", g.groupId.toString());
							b.putString("name", g.name);
							startFragment(SimEditGroupFragment.class, b);
						}
					});
				});
				ll_scan.setOnClickListener(v14 ->
				{
					addMenu.dismiss();
					NetworkDialogs.startScanOrLogin(this, SimLoginFragment.class);
				});
				ll_add_room.setOnClickListener(v15 -> {
					addMenu.dismiss();
					NetworkDialogs.createRoomDialog(network, (NetworkDialogs.RoomCallback) null);
				});
				ll_add_scene.setOnClickListener(v16 ->
				{
					addMenu.dismiss();
					NetworkDialogs.createSceneDialog(network, (NetworkDialogs.SceneCallback) destTaskInfo ->
					{
						// A null result from the scene dialog opens nothing.
						if (destTaskInfo != null)
						{
							Bundle b = new Bundle();
							b.putString("uniId", destTaskInfo.sceneId.toString());
							startFragment(SceneEditFragment.class, b);
						}
					});
				});
				ll_help.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						addMenu.dismiss();

						Bundle b = new Bundle();
						b.putString("url", "http://forum.example/forum.php?mod=forumdisplay&fid=2");
						startFragment(ShopBrowserFragment.class, b);
					}
				});

				addMenu.setContentView(popView);
				addMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				addMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				addMenu.setFocusable(true);
				// Colour 0 is fully transparent, so only the inflated menu layout is visible.
				addMenu.setBackgroundDrawable(new ColorDrawable(0));
				addMenu.setAnimationStyle(R.style.SimplePop);
			}
			addMenu.showAsDropDown(v);
		});
	}

	@Override protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh)
	{
		super.onNetworkUpdated(network, bleConnected, linkChanged, refresh);

		bleStateIcon.setTint(false);

		if (useWhiteIcons()) //根据当前主题，显示相应的效果
		{
			bleStateIcon.setImageResource(bleConnected ? R.drawable.ble_connected_white : R.drawable.ble_disconnected_white);
		}
		else
		{
			bleStateIcon.setImageResource(bleConnected ? R.drawable.ble_connected : R.drawable.ble_disconnected);
		}
		// The disconnected text is shown only while Bluetooth is not connected.
		bleStateText.setVisibility(bleConnected ? View.GONE : View.VISIBLE);
	}

	@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean processed;
		// Results for this request code are handled by bluetoothHelper and reported as processed;
		// all others go to the base class.
		if (requestCode == 49374)
		{
			bluetoothHelper.onActivityResult(requestCode, resultCode, data);
			processed = true;
		}
		else
		{
			processed = super.handleActivityResult(requestCode, resultCode, data);
		}
		return processed;
	}

	@Override public boolean onBackPressed()
	{
		boolean processed;
		// An open add menu takes the back press and is closed instead of leaving the screen.
		if (addMenu != null && addMenu.isShowing())
		{
			addMenu.dismiss();
			processed = true;
		}
		else
		{
			processed = super.onBackPressed();
		}
		return processed;
	}

	@Override public void onFragmentResume()
	{
		super.onFragmentResume();
		// Resume turns on network watching and reactivates the Bluetooth helper; pause only
		// deactivates the helper.
		setNetworkWatch(true);
		bluetoothHelper.setActive(true);
	}

	@Override public void onFragmentPause()
	{
		super.onFragmentPause();
		bluetoothHelper.setActive(false);
	}

	@Override protected ViewGroup createContentView()
	{
		// Returns the title bar found by the other createContentView, tagged with true, so this
		// must run after that method has set titleBar.
		titleBar.setTag(true);
		return titleBar;
	}
}
