/*
 * Drives a screen that controls one light, or a group of lights, chosen by the short id in the
 * fragment arguments. createContentView picks a control mode (color, color temperature or
 * brightness) from the device's light type. It wires the touch picker so that each drag step
 * builds an RGBCW action, previews it by tinting the background, and sends it, throttled during
 * the drag and always on release. The on/off buttons send power actions and move the highlight at
 * once, as does the network listener for the device it reports. onResume sets a starting
 * background color and registers that listener, and onPause unregisters it.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TouchPicker;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext.PowerAction;
import com.ws.up.frame.actions.ActContext.RGBCWContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.NetworkListenerAdapter;
import com.ws.up.ui.config.anim.ClickAnimator;
import com.ws.utils.ColorUtils;
import com.ws.utils.Util.ColorAlpha;
import com.ws.utils.Util.Throttle;
import com.ws.utils.Util.UIColor;

public class GreenLightControlOld extends GreenBaseFragment {
	private static final String TAG = GreenLightControlOld.class.getSimpleName();
	@BindView(R.id.iv_back)
	ImageView mIvBack;
	@BindView(R.id.tv_title)
	TextView mTvTitle;
	@BindView(R.id.tv_brightness)
	TextView mTvBrightness;
	@BindView(R.id.rl_top)
	RelativeLayout mRlTop;
	@BindView(R.id.touch_picker)
	TouchPicker mTouchPicker;
	@BindView(R.id.switch_off)
	TextView mSwitchOff;
	@BindView(R.id.switch_on)
	TextView mSwitchOn;
	@BindView(R.id.switch_color)
	ImageView mSwitchColor;
	@BindView(R.id.switch_cw)
	ImageView mSwitchCw;
	@BindView(R.id.switch_about)
	ImageView mSwitchAbout;
	@BindView(R.id.ll_bottom)
	LinearLayout mLlBottom;
	/**
	 * Stays null until createContentView picks a mode, and is only assigned there when still null,
	 * so a mode the user chose survives the view being rebuilt.
	 */
	private ControlMode mode = null;

	private boolean isGroup;
	/**
	 * Stays -1 when there are no arguments, which createContentView treats as an error and closes
	 * the screen.
	 */
	private int shortId = -1;

	private LinearLayout rootView;

	/**
	 * -1 tells onResume that no color has been picked yet, so it should choose a default for the
	 * light type.
	 */
	private int currentColor = -1;
	private UIColor currentUIColor = new UIColor(0, 0, 0);

	/**
	 * Integer.MIN_VALUE means no device type was read, as for a group; onResume then treats it
	 * like an RGB light.
	 */
	private int deviceStatus = Integer.MIN_VALUE;

	/**
	 * Reads back the value, hue and saturation of a fixed base color (the locals r, g and b hold
	 * them despite their names). It rebuilds the color with saturation scaled by 1 - h and value
	 * scaled by brt. For example, h = 0.1 and brt = 1 keep 90% of the base saturation at full
	 * value, while h = 1 drops the saturation to zero.
	 */
	private int computeColor(float h, float brt) {
		UIColor color = new UIColor(255, 126, 45);
		double g = color.getValue();
		double r = color.getHue();
		double b = color.getSaturation();
		color = new UIColor(r, b * (1 - h), g * brt);
		return color.getColor();
	}

	/**
	 * true highlights the On button and clears Off; false does the reverse.
	 */
	private void updateSwitches(boolean state) {
		mSwitchOn.setBackgroundResource(state ? R.drawable.green_control_bottom_selected : R.drawable.green_control_on_off_bg);
		mSwitchOff.setBackgroundResource(state ? R.drawable.green_control_on_off_bg : R.drawable.green_control_bottom_selected);
	}

	/**
	 * The callback's network parameter shadows the fragment's field, so the actor lookup names
	 * GreenLightControlOld.this.network explicitly.
	 */
	private NetworkListenerAdapter networkListener = new NetworkListenerAdapter() {
		@Override
		public void onCAddedAt(final GlobalNetwork
				                       network,
		                       final Device device, int i) {
			if (device != null) {
				updateSwitches(GreenLightControlOld.this.network.getDeviceActorById(device.devId).isOn());
			}
		}
	};

	@Override
	public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_green_control, container, false);
		// Must run before any bound view field is used below.
		unbinder = bindViews(this, rootView);
		mIvBack.setOnClickListener(v -> goBack());
		// Setting even a null listener makes the bar clickable, so taps on it are consumed and do
		// not reach views beneath it.
		mLlBottom.setOnClickListener(null);

		Bundle arguments = getArguments();
		if (arguments != null) {
			isGroup = arguments.getBoolean("isGroup", false);
			shortId = arguments.getInt("shortId");
		}

		// Returns a throwaway empty layout after goBack so the caller still receives a view.
		if (shortId == -1) {
			UiUtils.showToast(getString(R.string.internal_error) + ":1002", false);
			goBack();
			return new LinearLayout(getActivity());
		}

		mTvTitle.setText(NetworkDialogs.getNameOf(shortId));

		// Groups are always assumed to support white.
		boolean support_white = true;

		if (isGroup) {
			support_white = true;
			if (mode == null) mode = ControlMode.MODE_COLOR;
		} else {
			Device device = NetworkDialogs.getDeviceByShortId(shortId);
			if (isInvalid(device)) return new LinearLayout(getActivity());
			// The device's network index is used as its light-type code, for the catalog checks
			// here and in onPick and onResume.
			int status = device.getNetworkIndex();
			deviceStatus = status;
			boolean support_cw = DeviceCatalog.LightType.isCctLight(status);
			boolean support_rgb = DeviceCatalog.LightType.isRgbLight(status);
			support_white = DeviceCatalog.LightType.isWhiteLight(status);

			// Precedence: RGB gives color mode, else CCT gives CW mode, else a white-only light
			// gives brightness mode. A light with none of these shows error 1003 and leaves.
			if (mode == null) {
				if (support_rgb) {
					mode = ControlMode.MODE_COLOR;
				} else if (support_cw) {
					mode = ControlMode.MODE_CW;
				} else if (!support_white) {
					UiUtils.showToast(getString(R.string.internal_error) + ":1003", false);
					goBack();
					return new LinearLayout(getActivity());
				} else {
					mode = ControlMode.MODE_BRT;
				}
			}

			// The color and CW mode buttons stay visible only for a single light that supports
			// both RGB and CCT; groups always keep them.
			if (!support_rgb || !support_cw) {
				mSwitchCw.setVisibility(View.INVISIBLE);
				mSwitchColor.setVisibility(View.INVISIBLE);
			}

			// An unknown on/off state is shown as on.
			updateSwitches(network.getDeviceActorById(device.devId).isOnOrDefault(true));
		}

		mTouchPicker.setColorBarResource(mode == ControlMode.MODE_COLOR ? R.drawable.green_rgb_bar : mode == ControlMode.MODE_CW ? R.drawable.cw_bar : R.drawable.brightness_bar);
		if (mode == ControlMode.MODE_COLOR) {
			mSwitchColor.setBackgroundResource(R.drawable.green_control_bottom_selected);
		} else {
			mSwitchCw.setBackgroundResource(R.drawable.green_control_bottom_selected);
		}

		// Switching to CW previews the current picker position through computeColor at full
		// brightness.
		mSwitchCw.setOnClickListener(v -> {
			ClickAnimator.of(v).start();
			mTouchPicker.setColorBarResource(R.drawable.cw_bar);
			mSwitchCw.setBackgroundResource(R.drawable.green_control_bottom_selected);
			mSwitchColor.setBackgroundColor(0);
			mode = ControlMode.MODE_CW;
			currentColor = computeColor(mTouchPicker.getHPercent(), 1);
			rootView.setBackgroundColor(currentColor);
			getContainerLayout().setBackgroundColor(currentColor);
		});

		// Switching to color previews the picker position as a hue at full saturation and value.
		mSwitchColor.setOnClickListener(v -> {
			ClickAnimator.of(v).start();
			mTouchPicker.setColorBarResource(R.drawable.green_rgb_bar);
			mSwitchColor.setBackgroundResource(R.drawable.green_control_bottom_selected);
			mSwitchCw.setBackgroundColor(0);
			mode = ControlMode.MODE_COLOR;
			currentColor = new UIColor(mTouchPicker.getHPercent(), 1.0, 1.0).getColor();
			rootView.setBackgroundColor(currentColor);
			getContainerLayout().setBackgroundColor(currentColor);
		});

		// Copied to an effectively final local so the anonymous listener below can capture it.
		final boolean hasWhite = support_white;

		/**
		 * 限流工具
		 */
		Throttle throttle = new Throttle(100L);

		// Each drag step refreshes the label and background. Sends through NetworkDialogs pass
		// only when the throttle is ready, but a release always sends.
		mTouchPicker.setOnTouchListener(new TouchPicker.OnPickListener() {
			@Override
			public void onRelease() {
				mTvBrightness.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPress(float h, float angle) {
				// An angle of exactly 0 is shown as 50%, and otherwise the angle is a fraction:
				// 0.73 shows 73%. The label's lightness is 1 - (100 - brt) / 100 * 0.382, so 50%
				// gives 0.809 and 100% gives 1.
				int brt = (int) ((angle == 0 ? 0.5f : angle) * 100);
				mTvBrightness.setText(getString(R.string.brightness) + brt + "%");
				mTvBrightness.setTextColor(new UIColor(0, 0, 1 - (100 - brt) / 100.0 * 0.382).getColor());
				mTvBrightness.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPick(float h, float angle, MotionEvent event) {
				RGBCWContext action = null;
				if (mode == ControlMode.MODE_COLOR) {
					// Color mode: h is the hue and angle is the value, at full saturation.
					currentUIColor = new UIColor(h, 1.0, angle);
					action = new RGBCWContext(currentUIColor);
					currentColor = currentUIColor.getColor();
				} else if (mode == ControlMode.MODE_CW) {
					// CW mode flips the picker position. Lights with white take angle as the
					// value, and others are fixed at 1.0. The action carries only hue and value.
					// The preview undoes the flip and caps brightness at 0.9.
					h = 1 - h;
					if (hasWhite) {
						currentUIColor = new UIColor(h, 1.0, angle);
					} else {
						currentUIColor = new UIColor(h, 1.0, 1.0);
					}
					action = new RGBCWContext(new ColorAlpha(currentUIColor.getHue(), currentUIColor.getValue()));
					currentColor = computeColor(1 - h, angle > 0.9f ? 0.9f : angle);
				} else {
					// Brightness mode sends only the angle. The preview is a black overlay whose
					// alpha is (1 - min(angle, 0.8)) * 255: angle 0.5 gives 127, and any angle of
					// 0.8 or more gives 51.
					action = new RGBCWContext(new ColorAlpha(0.0, angle));
					currentColor = ColorUtils.argb((int) ((1 - (angle > 0.8 ? 0.8 : angle)) * 255), 0, 0, 0);
				}
				// While the finger is down, this only marks the light as on. On ACTION_UP the
				// action goes to the controller with LOCAL options, and the throttle check below
				// sends it through NetworkDialogs as well.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					updateSwitches(true);
				} else {
					network.getController(shortId).send(action, new ProtocolCallback(), BaseDevice.SendOptions.LOCAL);
				}

				// Brightness mode never updates currentUIColor, so for white-only lights, and for
				// RGBW lights in that mode, the angle is read directly instead.
				int brt = (int) (currentUIColor.getValue() * 100);

				if (deviceStatus == DeviceCatalog.LightType.lightW || (deviceStatus == DeviceCatalog.LightType.lightRgbw && mode == ControlMode.MODE_BRT)) {
					brt = (int) (angle * 100);
				}

				// Truncating the float can leave a full drag at 99, so it is shown as 100.
				if (brt == 99) brt = 100;

				mTvBrightness.setText(getString(R.string.brightness) + brt + "%");
				mTvBrightness.setTextColor(new UIColor(0, 0, 1 - (100 - brt) / 100.0 * 0.382).getColor());
				rootView.setBackgroundColor(currentColor);
				getContainerLayout().setBackgroundColor(currentColor);
				if (throttle.isReady() || event.getAction() == MotionEvent.ACTION_UP) {
					NetworkDialogs.sendAction(shortId, action);
				}
			}
		});

		// The highlight moves right away, without waiting for any reply.
		mSwitchOff.setOnClickListener(v -> {
			ClickAnimator.of(v).start();
			PowerAction powerAction = new PowerAction(false);
			NetworkDialogs.sendAction(shortId, powerAction);
			updateSwitches(false);
		});

		mSwitchOn.setOnClickListener(v -> {
			ClickAnimator.of(v).start();
			PowerAction powerAction = new PowerAction(true);
			NetworkDialogs.sendAction(shortId, powerAction);
			updateSwitches(true);
		});

		// A group opens its edit page with its current name and edit flag, and a single device
		// opens its about page; both receive the short id.
		mSwitchAbout.setOnClickListener(v -> {
			ClickAnimator.of(v).start();
			if (isGroup) {
				Bundle bundle = new Bundle();
				bundle.putInt("shortId", shortId);
				bundle.putString("name", mTvTitle.getText().toString().trim());
				bundle.putBoolean("isEdit", true);
				startFragment(GreenEditGroupFragment.class, bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt("shortId", shortId);
				startFragment(GreenAboutDevice.class, bundle);
			}

		});

		return rootView;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume, so the listener is active only while the
		// screen is resumed.
		CoreData.getInstance().networkEventListeners.unregister(networkListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Groups, unknown types and RGB-capable types start on a hue of 0.0001 at full saturation
		// and value. CW lights start on computeColor(0.1, 1), and all other types on a black
		// overlay with alpha 0x88.
		if (currentColor == -1) {
			if (deviceStatus == Integer.MIN_VALUE ||
					deviceStatus == DeviceCatalog.LightType.lightRgbcw ||
					deviceStatus == DeviceCatalog.LightType.lightRgbw ||
					deviceStatus == DeviceCatalog.LightType.lightRgb) {
				currentColor = new UIColor(0.0001, 1, 1).getColor();
			} else if (deviceStatus == DeviceCatalog.LightType.lightCw) {
				currentColor = computeColor(0.1f, 1);
			} else {
				currentColor = ColorUtils.argb(0x88, 0, 0, 0);
			}
		}
		// The container and the root view are tinted together here, as they are on every pick and
		// mode switch.
		getContainerLayout().setBackgroundColor(currentColor);
		rootView.setBackgroundColor(currentColor);
		CoreData.getInstance().networkEventListeners.register(networkListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * The picker meaning and color bar used for each mode are set in createContentView and onPick.
	 */
	enum ControlMode {
		MODE_COLOR, MODE_CW, MODE_BRT
	}
}
