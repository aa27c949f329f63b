/*
 * Shows and controls the curtain device chosen by the shortId argument. The open, pause and close
 * buttons and a seek bar send actions through NetworkDialogs, and an image is resized to show the
 * position. createContentView reads the argument, binds the views through bindViews and registers
 * networkListener, and onRelease removes that listener. The position is the device's time offset
 * divided by 100; it is read once 500 ms after a status fetch and again each time the dispatcher
 * reports this device. The dragging flag stops those updates from moving the bar while the user
 * holds it.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.bubbleseekbar.BubbleSeekBar;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.TaskScheduler;

/***********************************************************************************************************************
 * 窗帘状态界面
 **********************************************************************************************************************/

public class CurtainFragment extends BaseFragment2 {
	
	private static final String TAG = CurtainFragment.class.getSimpleName();
	
	/** bean: 短ID */
	private int             shortId       = 0;
	/**
	 * The network's record for shortId, used for the title, the more menu and to match change
	 * events in networkListener; it stays null when the device is not found.
	 */
	private DeviceTimers.Device deviceInfo    = null;
	/** bean: 总宽度 */
	private int             fullWidth     = -1;
	/** bean: 上一次滚动的刻度 */
	private int             lastProgressIndex = -1;
	
	/** bean: 是否拖动 */
	private boolean dragging = false;
	
	/******************************************************************************************************************
	 * 开放接口
	 *****************************************************************************************************************/
	
	@Override
	public boolean isEmbedded() {
		return true;
	}
	
	@Override
	public void onRelease() {
		// Balances the addListener in createContentView; without this the dispatcher would keep
		// calling into this fragment after release.
		CoreData.getInstance().networkDispatcher.removeListener(networkListener);
		super.onRelease();
	}
	
	/****************************************************************************************************************
	 * 本地方法
	 ***************************************************************************************************************/
	
	/** 绑定视图 */
	private void bindViews(LinearLayout layout) {
		titleBar = (RelativeLayout) layout.findViewById(R.id.rl_title);
		backButton = (TintImageView) layout.findViewById(R.id.iv_back);
		titleText = (TextView) layout.findViewById(R.id.tv_title);
		moreButton = (TintImageView) layout.findViewById(R.id.iv_more);
		
		percent25Text = (TextView) layout.findViewById(R.id.tv_25);
		percent50Text = (TextView) layout.findViewById(R.id.tv_50);
		percent75Text = (TextView) layout.findViewById(R.id.tv_75);
		percent100Text = (TextView) layout.findViewById(R.id.tv_100);
		
		progressBar = (BubbleSeekBar) layout.findViewById(R.id.bsb);
		openButton = (ImageView) layout.findViewById(R.id.iv_open);
		pauseButton = (ImageView) layout.findViewById(R.id.iv_pause);
		closeButton = (ImageView) layout.findViewById(R.id.iv_close);
		
		curtainView = (ImageView) layout.findViewById(R.id.iv_curtain);
		
		correctButton = (TextView) layout.findViewById(R.id.tv_correct);
		TextView [] labelViews = {
			percent25Text, percent50Text, percent75Text, percent100Text
		};
		

		/**
		 * [返回按钮] onClick()
		 */
		backButton.setOnClickListener((v) ->
		{
			goBack();
		});
		
		
		/**
		 * [3个按钮] onClick()
		 */
		View.OnClickListener onAct = (v) ->
		{
			// Open maps to 1, pause to 3, and any other view (close) to 0 as the PowerAction byte.
			byte action = (v == openButton) ? (byte) 1 : (v == pauseButton) ? (byte) 3 : (byte) 0;
			NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(action));
			if (v == openButton || v == closeButton)
			{
				// Open moves the bar to 0 and close moves it to 100, and the curtain image
				// follows; pause leaves both unchanged.
				progressBar.updateProgress(v == openButton ? 0.0F : 100.0F, false);
				setCurtainProgress(progressBar.getProgress());
			}
		};
		openButton.setOnClickListener(onAct);
		pauseButton.setOnClickListener(onAct);
		closeButton.setOnClickListener(onAct);
		
		
		// onProgressChanged compares these tags with the integer progress to mark the selected
		// label, e.g. progress 75 selects only the 75 label.
		percent25Text.setTag(25);
		percent50Text.setTag(50);
		percent75Text.setTag(75);
		percent100Text.setTag(100);
		View.OnClickListener onPercent = (v) ->
		{
			progressBar.setProgress((percent25Text == v) ? 25.0F : (percent50Text == v) ? 50.0F : (v == percent75Text) ? 75.0F : 100.0F);
			v.setSelected(true);
		};
		for (TextView label : labelViews)
			label.setOnClickListener(onPercent);
		if (network == null)
			network = getNetwork();
		
		// Without a network the method returns here, so the title, more menu, device status,
		// seek-bar listener and correct button stay unbound; only back, the three action buttons
		// and the labels work.
		if (network == null)
		{
			UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
			return;
		}
		
		/**
		 * [绑定标题] title ( & [more] onClick()
		 */
		deviceInfo = network.findDevice(shortId);
		if (deviceInfo != null)
		{
			titleText.setText(deviceInfo.name);
			moreButton.setOnClickListener((v) ->
			NetworkDialogs.showTargetMenu(this, new Target(deviceInfo), false,
			(runnable) ->
			{
			},
			(name) ->
			{
				if (name != null)
				{
					// The new name is written into deviceInfo, and the title refresh is posted
					// through runOnUi.
					deviceInfo.name = name;
					runOnUi(() -> titleText.setText(deviceInfo.name));
				}
			},
			(success) ->
			{
				if (success)
				{
					// A true result from this callback closes the screen.
					goBack();
				}
			},
			null));
		}
		device = network.getDeviceByShortId(shortId);
		if (device != null)
		{
			// The status is fetched on a TaskScheduler thread, and the bar is read 500 ms later on
			// the UI thread whatever state the fetch is in; e.g. an offset of 5000 gives 50.0.
			TaskScheduler.getInstance().execute(() -> device.fetchStatus(true));
			runOnUiDelayed( () ->
		{
			float progress = (float) (device.getTimeOffset() / 100.0);
			progressBar.updateProgress(progress, false);
			setCurtainProgress(progress);
		}, 500L);
		}
		/**
		 * [进度条] onProgressChanged()
		 */
		progressBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener()
		{
			@Override
			public void onProgressChanged(int progress, float progressFloat)
			{
				// Only a change of the integer step sends a command, so many float updates within
				// one step produce a single action.
				if (progress != lastProgressIndex)
				{
					lastProgressIndex = progress;
					for (TextView label : labelViews)
						label.setSelected(((Integer) label.getTag()) == progress);
					// 发送命令
					ActContext.ValueAction action = new ActContext.ValueAction(ActContext.Command.Type.CommValue, (long) progress << 24);
					NetworkDialogs.sendAction(shortId, action);
					setCurtainProgress(progressFloat);
				}
			}
			
			@Override
			public void onProgressTouched(int progress, float progressFloat)
			{
				// This is set on touch and cleared when the touch finishes, so network updates
				// do not move the bar while dragging.
				dragging = true;
			}
			
			@Override
			public void onProgressFinished(int progress, float progressFloat)
			{
				// Clearing the flag lets networkListener move the bar again.
				dragging = false;
			}
		});
		
		/**
		 * [矫正窗帘] onClick()
		 */
		correctButton.setOnClickListener((v) ->
		{
			Bundle args = new Bundle();
			// Passes the same shortId so the correction screen works on this device.
			args.putInt("shortId", shortId);
			startFragment(SimCurtainCorrectFragment.class, args);
		});
	}
	
	@Override
	protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_curtain, container, false);
		if (getArguments() != null)
			shortId = getArguments().getInt("shortId", 0);
		bindViews(layout);
		CoreData.getInstance().networkDispatcher.addListener(networkListener);
		return layout;
	}
	
	@Override
	protected ViewGroup createContentView()
	{
		titleBar.setTag(true);
		return titleBar;
	}
	
	/***********************************************************************************************************************
	 * 内部方法
	 **********************************************************************************************************************/
	
	/** 设置窗帘视图具体位置 */
	private void setCurtainProgress(float progress) {
		// The width is cached on the first call because later calls narrow the view through its
		// layout params, and measuring again would compound the shrink; e.g. a full width of 600
		// at progress 25 gives 150 px.
		if (fullWidth == -1)
			fullWidth = curtainView.getWidth();
		ViewGroup.LayoutParams params = curtainView.getLayoutParams();
		params.width = (int) (fullWidth * progress / 100);
		curtainView.setLayoutParams(params);
	}
	
	/***********************************************************************************************************************
	 * 界面各种控件
	 */
	private RelativeLayout titleBar;
	private TintImageView backButton;
	private TextView titleText;
	private TintImageView      moreButton;
	private TextView           percent25Text;
	private TextView percent50Text;
	private TextView           percent75Text;
	private TextView           percent100Text;
	private BubbleSeekBar progressBar;
	private ImageView          openButton;
	private ImageView          pauseButton;
	private ImageView          closeButton;
	private ImageView curtainView;
	private TextView           correctButton;
	private BaseDevice device;
	/**
	 * 网络监听器
	 */
	private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter()
	{
		@Override
		public void onCAddedAt(GlobalNetwork network, DeviceTimers.Device aObj, int index) {
			super.onCAddedAt(network, aObj, index);
			if (device != null && network != null)
			{
				// Events from other networks are ignored by comparing their selfId with this
				// fragment's network.
				if (CurtainFragment.this.network != null && network.getSelfId().equals(CurtainFragment.this.network.getSelfId()))
				{
					if (aObj != null)
					{
						// Only an event for this device's record triggers a refresh, and only
						// while not dragging; the new value is read from device, not from aObj.
						if (aObj.equals(deviceInfo))
						{
							if (!dragging)
								runOnUi(() ->
							{
								float progress = (float) (device.getTimeOffset() / 100.0);
								progressBar.updateProgress(progress, false);
								setCurtainProgress(progress);
							});
						}
					}
				}
			}
		}
	};
}
