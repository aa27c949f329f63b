/*
 * Builds the about screen: it inflates the layout, shows the logo and a line with the app name,
 * version and build time, and wires the update, rating, policy and back rows. The inflating
 * override stores the title bar so that the no-argument override can return it later.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * [关于界面]
 */

public class AboutFragment extends BaseFragment2
{
	
	/****************************************************************************************************************
	 * 开放接口
	 ***************************************************************************************************************/
	
	@Override
	protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
				   Bundle savedInstanceState)
	{
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_bout, container, false);
		
		// 绑定视图
		titleBar = (RelativeLayout) layout.findViewById(R.id.rl_title);
		ImageView logo = (ImageView) layout.findViewById(R.id.iv_logo);
		TextView brandInfo = (TextView) layout.findViewById(R.id.tv_brand_info);
		LinearLayout updateLayout = (LinearLayout) layout.findViewById(R.id.ll_update);
		TextView updateText = (TextView) layout.findViewById(R.id.tv_update);
		LinearLayout rateLayout = (LinearLayout) layout.findViewById(R.id.ll_rate);
		LinearLayout contactLayout = (LinearLayout) layout.findViewById(R.id.ll_terms);
		
		// 数据初始化
		loadImage(logo, R.drawable.oe_logo);
		// The build stamp is a fixed millisecond value formatted as yyMMddHHmm in the default
		// locale and time zone, so the digits shown can differ between time zones.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
		String buildTimeStr = timeFormat.format(Long.valueOf(Long.parseLong("1526477279840")));
		brandInfo.setText(getString(R.string.app_name) + '\n' + getResources().getString(R.string.version_name) + "1.5.6 (build: " + buildTimeStr + ")");
		// No update check is made here; tapping the row only repeats the already-latest message
		// that its label also shows.
		updateLayout.setOnClickListener((v) -> showToast(R.string.already_latest));
		updateText.setText(R.string.already_latest);
		contactLayout.setOnClickListener((v) ->
		{
			Bundle args = new Bundle();
			// The page address is handed to ShopBrowserFragment under the key "url".
			args.putString("url", "https://www.company.example/user-policy/");
			startFragment(ShopBrowserFragment.class, args);
		});
		rateLayout.setOnClickListener((v) ->
		{
			try
			{
				// A market: URI for this app's own package; when no installed app can open it,
				// startActivity throws and the catch shows the no-app-store toast instead.
				Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			catch (Exception e)
			{
				showToast(R.string.no_appstore);
			}
		});
		layout.findViewById(R.id.iv_back).setOnClickListener((v) -> goBack());
		return layout;
	}
	
	@Override
	protected ViewGroup createContentView()
	{
		// Relies on titleBar having been set by the inflating override; if this ran first,
		// titleBar would still be null and this line would throw.
		titleBar.setTag(true);
		return titleBar;
	}
	
	
	/**
	 * 界面控件
	 */
	private RelativeLayout titleBar;
}
