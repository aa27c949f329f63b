/*
 * Shows whether a gateway's Wi-Fi link matches the network the phone is on, and lets the user send
 * the phone's SSID and a password to the gateway. createContentView resolves the gateway id from
 * the arguments, and refreshBindState then picks one panel: normal, networks differ, or password
 * entry. A bind click sets bindInProgress and calls sendWifiPassword, which sends a
 * TransDeviceModiLink; an accepted reply starts pollTask. pollTask compares the gateway's link
 * with the sent SSID and password until it matches or 60 s pass. bindInProgress is shared by the
 * click handler, network updates, the poll and the failure dialog: it blocks a second bind,
 * suppresses redraws during a bind, and is cleared on success, failure or cancel.
 */
package com.oe.platform.android.styles.sim;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.NetworkUtils;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans.TransDeviceModiLink;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.WifiLink;
import com.ws.utils.TaskScheduler;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网关绑定路由器界面
 */
public class GatewayBindFragment extends BaseFragment
{
	private static final String TAG = GatewayBindFragment.class.getSimpleName ( );
	
	/** 标题布局 */
	private RelativeLayout   titleLayout;
	/** 白色布局 */
	private RelativeLayout   whiteLayout;
	/** 返回按钮 */
	private TintImageView    backButton;
	/** 标题文本 */
	private TextView         titleView;
	/** 更多按钮 */
	private TintImageView    moreButton;
	/** 设备当前 wifi */
	private TextView         deviceWifiText;
	/** 提示绑定布局 */
	private LinearLayout     bindLayout;
	/** 本机当前 wifi */
	private TextView         phoneWifiText;
	/** 不相同的提示文本 */
	private TextView         notSameText;
	/** 密码布局 */
	private LinearLayout     passwordLayout;
	/** 用户密码输入框 */
	private EditText         passwordInput;
	/** 绑定按钮 */
	private TextView         bindButton;
	/** 重新绑定 */
	private TextView         rebindButton;
	/** 提示信息布局 */
	private LinearLayout     messageLayout;
	/** 成功icon */
	private ImageView        successIcon;
	/** 进度 */
	private ProgressBar      progressBar;
	/** 信息文本 */
	private TextView         messageText;
	/** 一切正常时的布局 */
	private LinearLayout     normalLayout;
	/** 当前绑定的 wifi */
	private WifiLink         boundRouter;
	/** 输入的 wifi 密码 */
	private String           password;
	/** 本机连接的 wifi SSID */
	private String           wifiSsid;
	/** Id */
	private UniId            gatewayId    = new UniId (0L, 0L);
	/** 是否正在绑定 */
	private AtomicBoolean    bindInProgress = new AtomicBoolean ( false );
	
	/**
	 * Inflates the layout, caches its views, resolves which gateway to show, wires the title menu
	 * and draws the first state. If both "uniId" and a non-negative "shortId" are passed, shortId
	 * wins because it is read second. With neither, gatewayId stays the (0, 0) id.
	 */
	@Override
	protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		LinearLayout rootView = (LinearLayout) inflater.inflate ( R.layout.frag_sim_gateway, parent, false );
		
		titleLayout = (RelativeLayout) rootView.findViewById ( R.id.rl_title );
		whiteLayout = (RelativeLayout) rootView.findViewById ( R.id.rl_white );
		backButton = (TintImageView) rootView.findViewById ( R.id.iv_back );
		titleView = (TextView) rootView.findViewById ( R.id.tv_title );
		moreButton = (TintImageView) rootView.findViewById ( R.id.iv_more );
		deviceWifiText = (TextView) rootView.findViewById ( R.id.tv_device_curr_wifi );
		bindLayout = (LinearLayout) rootView.findViewById ( R.id.ll_bind );
		phoneWifiText = (TextView) rootView.findViewById ( R.id.tv_phone_curr_wifi );
		notSameText = (TextView) rootView.findViewById ( R.id.tv_not_same );
		passwordLayout = (LinearLayout) rootView.findViewById ( R.id.ll_password );
		passwordInput = (EditText) rootView.findViewById ( R.id.et_password );
		bindButton = (TextView) rootView.findViewById ( R.id.tv_bind );
		rebindButton = (TextView) rootView.findViewById ( R.id.tv_rebind );
		messageLayout = (LinearLayout) rootView.findViewById ( R.id.ll_message );
		normalLayout = (LinearLayout) rootView.findViewById ( R.id.ll_normal );
		messageText = (TextView) rootView.findViewById ( R.id.tv_message );
		successIcon = (ImageView) rootView.findViewById ( R.id.iv_success );
		progressBar = (ProgressBar) rootView.findViewById ( R.id.pb_processing );
		
		backButton.setOnClickListener ( v -> goBack ( ) );
		
		Bundle args = getArguments ( );
		
		if ( args != null )
		{
			String uniIdText = args.getString ( "uniId", "" );
			if ( !TextUtils.isEmpty ( uniIdText ) )
			{
				gatewayId = new UniId ( uniIdText );
			}
			// 网关
			int shortId = args.getInt ( "shortId", -1 );
			// A default of -1 marks a missing shortId, so only ids of 0 or more are looked up.
			if ( shortId >= 0 )
			{
				gatewayId = NetworkDialogs.getUniIdOf ( shortId );
			}
		}
		
		// The network is fetched lazily. If it is still null, error code 1004 is shown and no
		// panel is chosen and no watch is set.
		if ( network == null )
		{
			network = getNetwork ( );
		}
		if ( network == null )
		{
			UiUtils.showToast ( UiUtils.getString ( R.string.error_code ) + "1004" );
		}
		else
		{
			Device gateway = network.findDeviceByUniId ( gatewayId );
			// An unknown gateway leaves the title and menu unset, but the bind state is still
			// drawn below.
			if ( gateway != null )
			{
				titleView.setText ( gateway.name );
				moreButton.setOnClickListener ( v -> NetworkDialogs.showTargetMenu (
						this, new Target ( gateway ), false, i -> {
						},
						name -> {
							// A rename updates the cached Device, so the title stays right on
							// later redraws. The view update is posted to the UI thread because
							// the callback may arrive on another thread.
							if ( name != null )
							{
								gateway.name = name;
								runOnUi ( ( ) -> titleView.setText ( gateway.name ) );
							}
						},
						deleted -> {
							if ( deleted )
							{
								goBack ( );
							}
						}, null ) );
			}
			
			// The state is drawn once here, before network watching starts; later redraws come
			// through onNetworkUpdated.
			refreshBindState ( );
			setNetworkWatch ( true );
		}
		return rootView;
	}
	
	/**
	 * When no bind is running, every network update redraws the panels. During a bind, redraws are
	 * skipped so the progress panel stays up. If the phone has lost Wi-Fi meanwhile, polling is
	 * stopped, the failure dialog is shown and the state is redrawn.
	 */
	@Override
	protected void onNetworkUpdated(GlobalNetwork net, boolean bleConnected, boolean linkChanged, boolean refresh)
	{
		super.onNetworkUpdated ( net, bleConnected, linkChanged, refresh );
		
		if ( !bindInProgress.get ( ) )
		{
			refreshBindState ( );
		}
		else if ( !NetworkUtils.isWifiConnected ( getActivity ( ).getApplicationContext ( ) ) )
		{
			runOnUi ( ( ) -> {
				TaskScheduler.getInstance ( ).cancel ( pollTask );
				// showBindFailedDialog clears bindInProgress, so later updates redraw normally
				// again.
				showBindFailedDialog ( );
				refreshBindState ( );
			} );
		}
	}
	
	/**
	 * Repaints the background and re-checks the phone's SSID. With no SSID, it offers the Wi-Fi
	 * settings after 300 ms. Polling is restarted if a bind was left running, because
	 * onFragmentPause cancels it. startPolling resets lastPollTime, so the 60 s window starts over
	 * after each resume.
	 */
	@Override
	public void onFragmentResume()
	{
		if ( getContentView ( ) != null )
		{
			getContentView ( ).setBackgroundColor ( resolveColor ( R.color.gatewayBackground ) );
		}
		
		String ssid = getCurrentWifiSsid ( );
		if ( ssid == null )
		{
			runOnUiDelayed ( this::showWifiSettingsDialog, 300L );
		}
		else
		{
			phoneWifiText.setText ( getString ( R.string.phone_currently_connected_wifi ) + ":" + ssid );
		}
		
		if ( bindInProgress.get ( ) )
		{
			startPolling ( );
		}
	}
	
	@Override
	public void onFragmentPause()
	{
		// Only the poll is cancelled; bindInProgress is kept, so onFragmentResume can pick the
		// bind back up.
		TaskScheduler.getInstance ( ).cancel ( pollTask );
		super.onFragmentPause ();
	}
	
	/** 展示 dialog 询问是否需要连接 wifi */
	private void showWifiSettingsDialog()
	{
		
		// "Yes" opens the system Wi-Fi settings screen; "No" only closes the dialog.
		new AlertDialog.Builder ( getActivity ( ) )
				.setMessage ( R.string.phone_not_connect_wifi )
				.setNegativeButton ( R.string.no, ( d, w ) -> d.dismiss ( ) )
				.setPositiveButton ( R.string.yes, ( d, w ) -> {
					d.dismiss ( );
					startActivity ( new Intent ( Settings.ACTION_WIFI_SETTINGS ) );
				} )
				.create ( ).show ( );
	}
	
	/** 获取当前连接的 wifi */
	private String getCurrentWifiSsid()
	{
		// Returns null when the WifiManager is missing or Wi-Fi is switched off; callers treat
		// null as "phone not on Wi-Fi".
		WifiManager wifiManager = (WifiManager) UiUtils.getAppContext ( ).getSystemService ( Context.WIFI_SERVICE );
		String ssid = null;
		
		if ( wifiManager != null && wifiManager.isWifiEnabled ( ) )
		{
			ssid = wifiManager.getConnectionInfo ( ).getSSID ( );
			
			// Android reports many SSIDs wrapped in double quotes, so "\"Home\"" becomes Home here
			// and can be compared with the gateway's stored ssid.
			if ( ssid.startsWith ( "\"" ) && ssid.endsWith ( "\"" ) )
			{
				ssid = ssid.substring ( 1, ssid.length ( ) - 1 );
			}
		}
		
		return ssid;
	}
	
	/**
	 * 发送 wifi 密码, 如果成功则开始轮询
	 */
	private void sendWifiPassword(String pwd)
	{
		// Sends wifiSsid, the phone's network read at the last refresh or bind click, together
		// with pwd. A non-zero result code clears the bind flag, goes back to the password panel
		// and shows the send-failed dialog. Zero starts polling for the gateway to report the new
		// link.
		TransDeviceModiLink trans = new TransDeviceModiLink ( gatewayId, wifiSsid, pwd );
		trans.setCallback ( (er, i, s) -> runOnUi ( ( ) -> {
			if ( i != 0 )
			{
				bindInProgress.set ( false );
				showPasswordInput ( );
				AlertDialog failDialog = new AlertDialog.Builder ( getActivity ( ) )
						.setView ( R.layout.dialog_send_message_failed )
						.create ( );
				
				// The confirm view belongs to the dialog's inflated layout, so its listener is
				// attached once the dialog is shown.
				failDialog.setOnShowListener ( dialog -> failDialog.getWindow ( ).findViewById ( R.id.tv_confirm )
				                                                   .setOnClickListener ( view -> dialog.dismiss ( ) ) );
				failDialog.show ( );
			}
			else
			{
				// The waiting text appears two seconds later, while polling starts at once (unless a poll has found the link by then).
				runOnUiDelayed ( ( ) -> { if ( successIcon.getVisibility ( ) != View.VISIBLE ) messageText.setText ( R.string.wait_for_linking_router ); }, 2000L );
				startPolling ( );
			}
		} ) );
		
		sendTrans ( trans );
	}
	
	/** 刷新绑定状态相关 UI */
	private void refreshBindState()
	{
		runOnUi ( ( ) -> {
			// boundRouter and wifiSsid are fields because the bind click and pollTask read them
			// later.
			boundRouter = network.getWifiLink ( gatewayId );
			wifiSsid = getCurrentWifiSsid ( );
			
			whiteLayout.setVisibility ( View.GONE );
			passwordLayout.setVisibility ( View.GONE );
			bindLayout.setVisibility ( View.GONE );
			messageLayout.setVisibility ( View.GONE );
			notSameText.setVisibility ( View.GONE );
			normalLayout.setVisibility ( View.GONE );
			
			phoneWifiText.setText ( getString ( R.string.phone_currently_connected_wifi ) + ":" + wifiSsid );
			
			if ( boundRouter != null )
			{
				String ssid = boundRouter.ssid;
				deviceWifiText.setText ( getString ( R.string.bound_router ) + ":" + ssid );
				
				if ( ssid != null && ssid.equals ( wifiSsid ) )
				{
					normalLayout.setVisibility ( View.VISIBLE );
					whiteLayout.setVisibility ( View.GONE );
					// Rebinding skips the not-same panel and goes straight to password entry.
					rebindButton.setOnClickListener ( v -> showPasswordInput ( ) );
				}
				else
				{
					showNotSameWifi ( );
				}
			}
			else
			{
				showPasswordInput ( );
			}
		} );
	}
	
	/** 当前手机 wifi 和设备绑定的 wifi 不一样 */
	private void showNotSameWifi()
	{
		whiteLayout.setVisibility ( View.VISIBLE );
		normalLayout.setVisibility ( View.GONE );
		bindLayout.setVisibility ( View.VISIBLE );
		notSameText.setVisibility ( View.VISIBLE );
		if ( wifiSsid != null )
		{
			bindButton.setOnClickListener ( v -> showPasswordInput ( ) );
			notSameText.setText ( R.string.wifi_not_same );
			notSameText.setGravity ( Gravity.LEFT );
			bindButton.setVisibility ( View.VISIBLE );
		}
		else
		{
			notSameText.setText ( R.string.wifi_not_connected );
			notSameText.setGravity ( Gravity.CENTER );
			bindButton.setVisibility ( View.GONE );
		}
		passwordLayout.setVisibility ( View.GONE );
	}
	
	/** 显示密码输入提示 */
	private void showPasswordInput()
	{
		whiteLayout.setVisibility ( View.VISIBLE );
		normalLayout.setVisibility ( View.GONE );
		bindLayout.setVisibility ( View.VISIBLE );
		messageLayout.setVisibility ( View.GONE );
		notSameText.setVisibility ( View.GONE );
		passwordLayout.setVisibility ( View.VISIBLE );
		bindButton.setOnClickListener ( v -> {
			if ( wifiSsid == null )
			{
				wifiSsid = getCurrentWifiSsid ( );
			}
			if ( wifiSsid == null )
			{
				showWifiSettingsDialog ( );
			}
			else if ( bindInProgress.compareAndSet ( false, true ) )
			{
				// Kept in a field because pollTask checks the gateway's link against this exact
				// password.
				password = passwordInput.getText ( ).toString ( ).trim ( );
				// Swaps the form for the progress panel before sending, so the reply callback
				// finds the message views ready.
				Runnable action = ( ) -> {
					bindLayout.setVisibility ( View.GONE );
					messageLayout.setVisibility ( View.VISIBLE );
					progressBar.setVisibility ( View.VISIBLE );
					successIcon.setVisibility ( View.GONE );
					messageText.setText ( R.string.sending_message );
					sendWifiPassword ( password );
				};
				
				if ( TextUtils.isEmpty ( password ) )
				{
					new AlertDialog.Builder ( getActivity ( ) )
							.setMessage ( R.string.confirm_empty_password )
							.setPositiveButton ( R.string.confirm, ( dialog, w ) -> {
								dialog.dismiss ( );
								runOnUi ( action );
							} )
							.setNegativeButton ( R.string.cancel, ( dialog, w ) -> { bindInProgress.set ( false ); dialog.dismiss ( ); } )
							.create ( ).show ( );
				}
				else
				{
					action.run ( );
				}
			}
		} );
	}
	
	private Runnable pollTask      = new Runnable ( )
	{
		@Override
		public void run()
		{
			// The returned list is not used. The refresh call then gives the link up to 5000 ms to
			// update before it is read.
			List linkedIds = network.getLinkedDevIds ( gatewayId );
			CoreData.getInstance ( ).commLink.ticker.refresh ( 5000L );
			WifiLink wifiLink = network.getWifiLink ( gatewayId );
			// Success needs both a link and a match on the SSID and password that were sent.
			final boolean ready = wifiLink != null && wifiLink.matches ( wifiSsid, password );
			runOnUi ( ( ) -> {
				if ( ready )
				{
					// Inside this lambda, this is the pollTask Runnable, so this line stops the
					// repeating poll.
					TaskScheduler.getInstance ( ).cancel ( this );
					bindInProgress.set ( false );
					progressBar.setVisibility ( View.GONE );
					successIcon.setVisibility ( View.VISIBLE );
					messageText.setText ( R.string.bind_success );
					deviceWifiText.setText ( wifiSsid );
				}
				else if ( System.currentTimeMillis ( ) - lastPollTime > 60000L )
				{
					// The dialog is shown first because it appears only while bindInProgress is
					// set, and it then clears the flag.
					showBindFailedDialog ( );
					showPasswordInput ( );
					TaskScheduler.getInstance ( ).cancel ( this );
				}
			} );
		}
	};
	/** 开始轮询的时间 */
	long      lastPollTime = 0L;
	
	/** 开启轮询 */
	private void startPolling()
	{
		// Records the start time the 60 s timeout counts from. Any earlier schedule is cancelled
		// so only one poll cycle runs at a time.
		lastPollTime = System.currentTimeMillis ( );
		TaskScheduler.getInstance ( ).cancel ( pollTask );
		TaskScheduler.getInstance ( ).schedule ( pollTask, 1000L, 5000L );
	}
	
	/** 显示绑定失败的对话框 */
	private void showBindFailedDialog()
	{
		// Acts only while a bind is running, so a second failure path, such as Wi-Fi loss right
		// after a timeout, shows no second dialog.
		if ( bindInProgress.get ( ) )
		{
			bindInProgress.compareAndSet ( true, false );
			final AlertDialog failedDialog = new AlertDialog.Builder ( getActivity ( ) )
					.setView ( R.layout.dialog_bind_router_failed )
					.create ( );
			// The OK view and window background are set once the dialog is shown, so the layout
			// draws on a transparent window.
			failedDialog.setOnShowListener ( dialog -> {
				Window window = failedDialog.getWindow ( );
				window.findViewById ( R.id.tv_ok ).setOnClickListener ( v -> failedDialog.dismiss ( ) );
				window.setBackgroundDrawable ( new ColorDrawable ( Color.TRANSPARENT ) );
			} );
			failedDialog.show ( );
		}
	}
}
