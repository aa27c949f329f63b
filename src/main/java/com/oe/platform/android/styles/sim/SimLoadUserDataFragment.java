/*
 * Shows a full-screen loading screen that reloads the user's networks in the background, then
 * keeps the current network or creates one, and shows a fatal dialog after three failed creations.
 * While that runs, progressTicker counts a percentage label up by one point per second and holds
 * it at 95. When finishLoading marks the data loaded, the ticker speeds up to reach 100 and then
 * opens SimMainFragment. dataLoaded, progress and tickDelay are shared by the load callbacks and
 * the ticker.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.RippleImageView;
import com.ws.up.frame.CoreData;
import com.ws.utils.TaskScheduler;

/**
 * 加载用户信息界面
 */
public class SimLoadUserDataFragment extends BaseFragment
{
	private static final String TAG = SimLoadUserDataFragment.class.getSimpleName();

	/** 进度值，123表示加载了123% */
	private int progress = 0;
	/** 提示文本 */
	private TextView progressText;
	/** 重试次数计数 */
	private int retryCount = 0;
	/** 数据是否已经加载完毕 */
	private boolean dataLoaded = false;
	/** 每次进度更新的延迟时间 */
	private int tickDelay;

	@Override protected LinearLayout createContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout root = (LinearLayout) inflater.inflate(R.layout.frag_sim_load_user_data, container, false);

		RippleImageView riv = (RippleImageView) root.findViewById(R.id.riv);
		progressText = (TextView) root.findViewById(R.id.tv_progress);

		// The ripple starts 100 ms after the view is built, separately from the progress ticker,
		// which first runs after tickDelay.
		runOnUiDelayed(RippleTickTask.wrap(riv), 100L);

		tickDelay = 1000;
		runOnUiDelayed(progressTicker, tickDelay);

		pullUserData();

		return root;
	}

	@Override public boolean isFullscreen() { return true; }

	/** 拉取用户信息，以确定用户是否有网络设置 */
	private void pullUserData()
	{
		// A failed reload (non-zero result) still goes on to createNetwork after its toast, so
		// both outcomes try to end with a current network.
		runInBackground(() -> CoreData.getInstance().userData.reloadNetworks(true, (result, response, pulledUserData) ->
		{
			if (result == 0)
			{
				if (AppConfig.getCurrentNetwork() != null)
				{
					AppConfig.setCurrentNetwork(AppConfig.getCurrentNetwork());
					finishLoading();
				}
				else
				{
					createNetwork();
				}
			}
			else
			{
				UiUtils.showToast(getString(R.string.pull_failed) + ": " + result, Toast.LENGTH_SHORT);
				createNetwork();
			}
		}));
	}

	/** 创建网络 */
	private void createNetwork()
	{
		CoreData.getInstance().networkManager.createNetwork(NetworkDialogs.getDeviceDescription(getActivity()), (handle, result, network) ->
		{
			switch (handle)
			{
				case 0:
					AppConfig.setCurrentNetwork(network);
					finishLoading();
					break;
				default:
					UiUtils.showToast(getString(R.string.create_network_failed) + ":" + result, Toast.LENGTH_SHORT);
					retryCount++;
					// retryCount is never reset here, so there are three attempts in total: the
					// first and second failures retry, and the third shows the fatal dialog.
					if (retryCount < 3)
					{
						createNetwork();
					}
					else
					{
						runOnUi(this::showFatalError);
					}
					break;
			}
		});
	}

	/** 完成加载数据操作 */
	private void finishLoading()
	{
		dataLoaded = true;
		// Cancels the pending slow tick before restarting at 10 ms per tick; from progress 40 that
		// is 60 ticks, about 0.6 s, to reach 100.
		removeCallbacks(progressTicker);

		if (progress < 100)
		{
			tickDelay = 10;
			runOnUi(progressTicker);
		}
	}

	/** 数据加载进度自动更新任务，每隔一段时间，将进度刷新一次 */
	Runnable progressTicker = new Runnable() {
		@Override public void run() {
			// progress only advances while progressText is set, because the increment sits inside
			// the setText call.
			if (progress < 95 || dataLoaded && progress < 100) {
				if (null != progressText) {
					progressText.setText(getString(R.string.loading_user_data_) + ++progress + '%');
				}
			}
			// The task reposts itself on every tick, so at 100 it must remove the callback it just
			// posted or it would keep running; navigation follows 312 ms later.
			runOnUiDelayed(this, tickDelay);

			if (progress >= 100) {
				removeCallbacks(this);
				TaskScheduler.getInstance().schedule(() -> startFragment(SimMainFragment.class, null, false, true), 312L);
			}
		}
	};

	public void showFatalError()
	{
		new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setMessage(R.string.fatal_error)
				.setPositiveButton(R.string.confirm, (dialog, which) -> {
					dialog.dismiss();
					getActivity().finish();
				}).show();
	}
}
