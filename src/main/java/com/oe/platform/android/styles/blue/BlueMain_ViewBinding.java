/*
 * Fills BlueMain's view fields with views found by id in the given layout when constructed, and
 * sets them all back to null in unbind.
 */
package com.oe.platform.android.styles.blue;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.oe.platform.android.R;
import com.peldebex.widget.RoundImageView;
import com.oe.platform.android.widget.TImageView;

public class BlueMain_ViewBinding implements Unbinder {
	private BlueMain target;

	/**
	 * findRequiredViewAsType throws when an id is missing or the view is not of the requested
	 * class; the quoted field name goes into that error message. Every id here must therefore
	 * exist in the source layout with a matching view type.
	 */
	public BlueMain_ViewBinding(BlueMain target, View source) {
		this.target = target;

		target.ivNav = Utils.findRequiredViewAsType(source, R.id.iv_nav, "field 'ivNav'", ImageView.class);
		target.ivAdd = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'ivAdd'", ImageView.class);
		// ivTitle is bound as a TextView despite its prefix, so iv_title must be a TextView in the
		// layout.
		target.ivTitle = Utils.findRequiredViewAsType(source, R.id.iv_title, "field 'ivTitle'", TextView.class);
		target.ivPortrait = Utils.findRequiredViewAsType(source, R.id.iv_portrait, "field 'ivPortrait'", RoundImageView.class);
		target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
		target.tvAccount = Utils.findRequiredViewAsType(source, R.id.tv_account, "field 'tvAccount'", TextView.class);
		target.llAccount = Utils.findRequiredViewAsType(source, R.id.ll_account, "field 'llAccount'", LinearLayout.class);
		target.tvNet = Utils.findRequiredViewAsType(source, R.id.tv_net, "field 'tvNet'", TextView.class);
		target.llNet = Utils.findRequiredViewAsType(source, R.id.ll_net, "field 'llNet'", LinearLayout.class);
		target.llAbout = Utils.findRequiredViewAsType(source, R.id.ll_about, "field 'llAbout'", LinearLayout.class);
		target.tvLogout = Utils.findRequiredViewAsType(source, R.id.tv_logout, "field 'tvLogout'", TextView.class);
		target.blueMainDrawer = Utils.findRequiredViewAsType(source, R.id.blue_main_drawer, "field 'blueMainDrawer'", DrawerLayout.class);
		target.vpMain = Utils.findRequiredViewAsType(source, R.id.vp_main, "field 'vpMain'", ViewPager.class);
		target.llRecent = Utils.findRequiredViewAsType(source, R.id.ll_recent, "field 'llRecent'", LinearLayout.class);
		target.llDevice = Utils.findRequiredViewAsType(source, R.id.ll_device, "field 'llDevice'", LinearLayout.class);
		target.llGroup = Utils.findRequiredViewAsType(source, R.id.ll_group, "field 'llGroup'", LinearLayout.class);
		target.ivRecent = Utils.findRequiredViewAsType(source, R.id.iv_recent, "field 'ivRecent'", ImageView.class);
		// The ids iv_devices and iv_groups fill ivDevice and ivGroup; the field names differ from
		// the ids.
		target.ivDevice = Utils.findRequiredViewAsType(source, R.id.iv_devices, "field 'ivDevice'", ImageView.class);
		target.ivGroup = Utils.findRequiredViewAsType(source, R.id.iv_groups, "field 'ivGroup'", ImageView.class);
		target.tvGroup = Utils.findRequiredViewAsType(source, R.id.tv_groups, "field 'tvGroup'", TextView.class);
		target.tvDevices = Utils.findRequiredViewAsType(source, R.id.tv_devices, "field 'tvDevices'", TextView.class);
		target.tvRecent = Utils.findRequiredViewAsType(source, R.id.tv_recent, "field 'tvRecent'", TextView.class);
		// The view must be a TImageView because BlueMain calls setTintColor on it.
		target.ivBleState = Utils.findRequiredViewAsType(source, R.id.iv_ble_state, "field 'ivBleState'", TImageView.class);
		target.connStat = Utils.findRequiredViewAsType(source, R.id.conn_stat, "field 'connStat'", TextView.class);
	}

	@Override
	public void unbind() {
		BlueMain target = this.target;
		// Clearing target first makes a second unbind throw instead of running twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.ivNav = null;
		target.ivAdd = null;
		target.ivTitle = null;
		target.ivPortrait = null;
		target.tvName = null;
		target.tvAccount = null;
		target.llAccount = null;
		target.tvNet = null;
		target.llNet = null;
		target.llAbout = null;
		target.tvLogout = null;
		target.blueMainDrawer = null;
		target.vpMain = null;
		target.llRecent = null;
		target.llDevice = null;
		target.llGroup = null;
		target.ivRecent = null;
		target.ivDevice = null;
		target.ivGroup = null;
		target.tvGroup = null;
		target.tvDevices = null;
		target.tvRecent = null;
		// BlueMain's onNetworkUpdated checks ivBleState and connStat for null, so updates that
		// arrive after this point leave the screen untouched.
		target.ivBleState = null;

		target.connStat = null;
	}
}
