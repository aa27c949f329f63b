/*
 * Drives one light or light group from a full-screen control page: a touch picker sets colour,
 * colour temperature or brightness, twelve preset scenes play step sequences, and on/off buttons
 * send power actions. createContentView reads the target from the arguments, settles the device
 * type and the starting Mode, then wires every listener. Picker drags and scene picks build an
 * ActContext.RGBCWContext and send it through NetworkDialogs, while the page background repaints
 * to echo the chosen colour. The mode, selected scene and current colour fields are shared by all
 * listeners. onFragmentResume re-applies scene or colour background and registers the network
 * listener, which onFragmentPause removes.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.ProductStore;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.RoundImageView;
import com.oe.platform.android.widget.TouchPicker;
import android.support.v7.widget.GridLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.protocol.Callbacks;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.LightType;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.ColorUtils;
import com.ws.utils.Util;

public class GreenLightControl extends BaseFragment {
    private static final String TAG = GreenLightControl.class.getSimpleName();
    @BindView(R.id.switch_cw)
    ImageView mSwitchCw;
    @BindView(R.id.switch_color)
    ImageView mSwitchColor;
    @BindView(R.id.switch_brt)
    ImageView mSwitchBrt;
    @BindView(R.id.touch_picker)
    TouchPicker mTouchPicker;
    @BindView(R.id.sb_speed)
    SeekBar mSbSpeed;
    @BindView(R.id.switch_on)
    TextView mSwitchOn;
    @BindView(R.id.switch_off)
    TextView mSwitchOff;
    @BindView(R.id.switch_about)
    ImageView mSwitchAbout;
    @BindView(R.id.tv_brightness)
    TextView mTvBrightness;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.switch_scene)
    ImageView mSwitchScene;
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.ll_bottom)
    LinearLayout mLlBottom;
    @BindView(R.id.rl_scene)
    LinearLayout mLlScene;
    @BindView(R.id.rv_scene)
    RecyclerView mRvScene;
    @BindView(R.id.rl_top)
    RelativeLayout mRlTop;
    /**
     * Inflated layout root; getContentView returns it too, so each paired setBackgroundColor call
     * below paints this same view twice.
     */
    private LinearLayout rootView;
    private boolean isGroup;
    /**
     * Short id of the target device or group; -1 means no target was passed.
     */
    private int deviceShortId = -1;
    /**
     * ARGB of the page background; -1 acts as "not yet chosen", so refreshBackgroundColor treats
     * opaque white (also -1) as unset.
     */
    private int currentColor = -1;
    private Util.UIColor currentUiColor = new Util.UIColor(0, 0, 0);
    /**
     * Light type from the catalog; Integer.MIN_VALUE marks unknown, which stays for groups.
     */
    private int deviceType = Integer.MIN_VALUE;
    /**
     * Index into presets and sceneResources of the last played scene, -1 when none; the speed bar
     * replays it.
     */
    private int selectedScene = -1;

    /**
     * Null until createContentView picks a starting mode; MODE_SCENE is set only by the scene
     * switch.
     */
    private Mode mode = null;

    /**
     * One row per scene with its drawable and label string; row order must match presets, since
     * the adapter indexes both by the same position (12 rows each).
     */
    private int[][] sceneResources = new int[][]{
            {R.drawable.green_scene_party, R.string.party},
            {R.drawable.green_scene_sport, R.string.sport},
            {R.drawable.green_scene_alarm, R.string.alarm},
            {R.drawable.green_scene_love, R.string.love},
            {R.drawable.green_scene_rgb_breath, R.string.rgb_breath},
            {R.drawable.green_scene_rainbow, R.string.rainbow},
            {R.drawable.green_scene_rgb_trans, R.string.rgb_trans},
            {R.drawable.green_scene_read, R.string.read},
            {R.drawable.green_scene_dinner, R.string.dinner},
            {R.drawable.green_scene_sleep, R.string.sleep},
            {R.drawable.green_scene_thinking, R.string.thinking},
            {R.drawable.green_scene_work, R.string.work}
    };
    /**
     * Step tables for each scene in the same order as sceneResources; each step has seven numbers,
     * and only indexes 5 and 6 are rescaled by the speed bar before
     * ActContext.RGBCWContext.fromScene turns the table into one action.
     */
    final double[][][] presets = new double[][][]{
            /* party */{{0, 1, 1, 0, 0, 0, .05}, {0, 0, 0, .5, 0.1, 0, .3}, {.333, 1, 1, 0, 0, 0, .05}, {0, 0, 0, .5, 0.1, 0, .3}, {.666, 1, 1, 0, 0, 0, .05}, {0, 0, 0, .5, 0.1, 0, .3}, {0.8333, 1, 1, 0, 0, 0, .05}, {0, 0, 0, .5, 0.1, 0, .3}},
            /* sport */{{0.01, 1, 1, 0, 0, 1, 0}, {.05, 1, 1, 0, 0, 1, 0}, {0.01, 1, 1, 0, 0, 1, 0}},
            /* alarm */{{0, 1, 1, 0, 0, 0, 1}, {.67, 1, 1, 0, 0, 0, 1}},
            /* love */{{0.85, .55, 1.0, 0, 0, 3, 2}, {.85, .35, 1.0, 0, 0, 3, 2}, {.87, .55, 1.0, 0, 0, 3, 2}, {.87, .35, 1.0, 0, 0, 3, 2}},
            /* rgb_breath */{{0, 1, 1, 0, 0, 1, .05}, {0, 1, 0, 0, 0, 1, .3}, {.333, 1, 1, 0, 0, 1, .05}, {.333, 1, 0, 0, 0, 1, .3}, {.666, 1, 1, 0, 0, 1, .05}, {.666, 1, 0, 0, 0, 1, .3}},

            /* rainbow */ {{0, 1, 1, 0, 0, 2.5, 1}, {1.0 / 8.0, 1, 1, 0, 0, 2.5, 1}, {0.16666, 1, 1, 0, 0, 2.5, 1}, {0.333333, 1, 1, 0, 0, 2.5, 1}, {1.0 / 2.0, 1, 1, 0, 0, 2.5, 1}, {0.666667, 1, 1, 0, 0, 2.5, 1}, {0.8333333, 1, 1, 0, 0, 2.5, 1}
            },
            /* rgb_trans */{{0, 1, 1, 0, 0, 2.5, 1}, {0.333, 1, 1, 0, 0, 2.5, 1}, {0.666, 1, 1, 0, 0, 2.5, 1}},
            /* read */{{0, 0, 0, .8, .8, 1, 1}},
            /* dinner */{{0, 0, 0, .7, 1, 3, 6}, {0, 0, 0, .5, 1, 3, 6}, {0, 0, 0, .7, 1, 3, 0}},
            /* sleep */{{0, 0, 0, .8, .1, 1, 1}},
            /* thinking */{{0, 0, 0, .1, .5, 1, 1}},
            /* work */{{0, 0, 0, .5, 1, 1, 1}},
    };

    /**
     * 发送命令延时管理工具
     */
    private Util.DelayedSender<double[][]> speedAdjuster = new Util.DelayedSender<>((time, value) -> {
        // Progress is inverted so a bar at 0 gives the largest currentSpeed; with max 1000 the
        // multiplier runs from 5 at progress 0 through 1 at progress 500 down to 0.2 at progress
        // 1000.
        double maxSpeed = mSbSpeed.getMax();
        double currentSpeed = maxSpeed - mSbSpeed.getProgress();
        currentSpeed *= 1;
        double percent = currentSpeed / maxSpeed;
        double change;
        // Example: progress 250 gives currentSpeed 750, percent 0.75, change = 5 - (1000 - 750) /
        // 500 * 4 = 3.
        if (percent >= 0.5D) {
            // 倍率在 [1, 5] 范围内
            change = currentSpeed;
            change = maxSpeed - change;
            change /= 500;
            change *= 4;
            change = 5 - change;
        } else {
            // 倍率在 [0.2, 1) 范围内
            change = currentSpeed;
            change /= 500;
            change *= 0.8;
            change += 0.2;
        }

        // Scales the tables in place, which is why selectScene hands over a deep copy rather than
        // the preset rows.
        for (double[] doubles : value) {
            doubles[5] *= change;
            doubles[6] *= change;
        }

        ActContext.RGBCWContext rgbcwContext = ActContext.RGBCWContext.fromScene(value);
        NetworkDialogs.sendAction(deviceShortId, rgbcwContext);
        // Returned to the sender as a number that grows with the step count: 100 per step plus
        // 350, so party's 8 steps give 1150.
        return 100 * value.length + 350;
    });

    /**
     * 网络事件监听器
     */
    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        // Runs when a device lands at a slot in a network; the power buttons then follow that
        // device's reported on state.
        @Override
        public void onCAddedAt(GlobalNetwork gn, DeviceTimers.Device dev, int index) {
            if (dev != null) {
                // network.getDevice is called with no null check on its result.
                updatePowerButtons(network.getDeviceActorById(dev.devId).isOn());
            }
        }
    };

    /**
     * Starts from the fixed base colour (0xff, 0x7e, 0x2d), keeps its hue, scales its value by
     * vPercent and its saturation by 1 - hPercent; e.g. hPercent 0.1 and vPercent 1 give 90% of
     * the base saturation at full value. The local currentUiColor shadows the field, which stays
     * untouched.
     */
    private int colorFromPercent(float hPercent, float vPercent) {
        Util.UIColor uiColor = new Util.UIColor(0xff, 0x7e, 0x2d);
        double g = uiColor.getValue();
        double e = uiColor.getHue();
        double f = uiColor.getSaturation();

        g *= vPercent;
        f *= (1 - hPercent);

        Util.UIColor currentUiColor = new Util.UIColor(e, f, g);
        return currentUiColor.toArgb();
    }

    /**
     * Clones the outer array and every row, because speedAdjuster multiplies indexes 5 and 6 in
     * place and would otherwise compound the speed factor into presets on each replay.
     */
    private void selectScene(int scene, boolean send) {
        double[][] values = presets[scene].clone();
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].clone();
        }
        speedAdjuster.send(values);
        selectedScene = scene;
    }

    /**
     * true clears the root's colour (0 is transparent) so the container's scene drawable shows
     * through; false restores the colour background.
     */
    private void applyBackground(boolean set) {
        if (set) {
            getContentView().setBackgroundColor(0);
            rootView.setBackgroundColor(0);
            getContainerLayout().setBackgroundResource(R.drawable.green_scene_bg);
        } else {
            refreshBackgroundColor();
        }
    }

    private void setSceneMode(boolean set) {
        applyBackground(set);
        if (set) {
            // Replays the scene switch's click listener, which rebuilds the grid and re-marks the
            // scene button; MODE_SCENE can only be set by that listener, so it is installed
            // whenever this runs.
            mSwitchScene.callOnClick();
        }
    }

    private void updatePowerButtons(boolean on) {
        // Posted through runOnUi; the pressed drawable goes on whichever of on/off matches the
        // state and the plain one on the other.
        runOnUi(() -> {
            mSwitchOn.setBackgroundResource(on ? R.drawable.green_control_bottom_selected : R.drawable.green_control_on_off_bg);
            mSwitchOff.setBackgroundResource(on ? R.drawable.green_control_on_off_bg : R.drawable.green_control_bottom_selected);
        });
    }

    /** This page has no title wrapper: its background colours are painted on its root. */
    @Override
    public ViewGroup getContentView() {
        return rootView;
    }

    private void refreshBackgroundColor() {
        // Picks a default colour only when none is set: unknown type or any RGB type gets
        // full-saturation red-ish hue 0.0001, a CW light gets colorFromPercent(0.1, 1), anything
        // else a black at alpha 229.
        if (currentColor == -1) {
            if (deviceType == Integer.MIN_VALUE ||
                    deviceType == LightType.lightRgbcw
                    || deviceType == LightType.lightRgbw
                    || deviceType == LightType.lightRgb) {
                currentColor = new Util.UIColor(0.0001, 1, 1).toArgb();
            } else if (deviceType == LightType.lightCw) {
                currentColor = colorFromPercent(0.1f, 1f);
            } else {
                currentColor = ColorUtils.argb(229, 0, 0, 0);
            }
        }
        getContentView().setBackgroundColor(currentColor);
        rootView.setBackgroundColor(currentColor);
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_green_control, container, false);
        // 绑定butterknife
        unbinder = bindViews(this, rootView);

        // 初始化返回按钮
        mIvBack.setOnClickListener(view -> goBack());
        // 初始化底部按钮
        mLlBottom.setOnClickListener(null);
        // 默认隐藏触摸标记
        mTouchPicker.setTouchVisible(false);
        // 初始化速度滚动条范围
        mSbSpeed.setMax(1000);
        // Midpoint 500 of the 0..1000 range gives speed multiplier 1, so scenes start at their
        // table timing.
        mSbSpeed.setProgress(500);
        mSbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Dragging the bar replays the selected scene with the new multiplier; both this
                // and the stop callback resend through speedAdjuster.
                if (selectedScene != -1) {
                    selectScene(selectedScene, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (selectedScene != -1) {
                    selectScene(selectedScene, true);
                }
            }
        });

        // Bundle.getInt returns 0 for a missing key, so deviceShortId stays -1 only when there is
        // no bundle or it stores -1.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isGroup = bundle.getBoolean("isGroup", false);
            deviceShortId = bundle.getInt("shortId");
        }

        // Leaves the page and returns a blank layout so the fragment still gets a view.
        if (deviceShortId == -1) {
            UiUtils.showToast(getString(R.string.internal_error) + ":1002", false);
            goBack();
            return new LinearLayout(getActivity());
        }

        mTvTitle.setText(NetworkDialogs.getNameOf(deviceShortId));

        boolean isWLight = false;

        // Single devices need a type to choose a mode; groups skip this and keep deviceType at
        // Integer.MIN_VALUE.
        if (!isGroup) {
            DeviceTimers.Device dev = NetworkDialogs.getDeviceByShortId(deviceShortId);
            // With the type cache on, a stored product config type wins over the network index;
            // with it off and no device found, the type falls back to lightRgbcw.
            if (AppConfig.isTypeCacheEnabled() && dev != null) {
                ProductStore.ProductConfig type = ProductStore.getInstance().configs.getConfig(dev.networkId, dev.devId);
                if (type != null) {
                    deviceType = type.type;
                } else {
                    deviceType = dev.getNetworkIndex();
                }
            } else {
                // 获取设备类型
                deviceType = dev != null ? dev.getNetworkIndex() : LightType.lightRgbcw;
            }

            boolean isCwLight = LightType.isCctLight(deviceType);
            boolean isRgbLight = LightType.isRgbLight(deviceType);

            isWLight = LightType.isWhiteLight(deviceType) && !LightType.isCctLight(deviceType);
            boolean isCCTLight = LightType.isRgbLight(deviceType);

            // Order matters: an RGB type opens in colour mode even if it is also CCT; a white
            // light that is not CCT opens in brightness mode; other types leave with error 1003.
            if (isRgbLight) {
                mode = Mode.MODE_COLOR;
            } else if (isCwLight) {
                mode = Mode.MODE_CW;
            } else if (isWLight) {
                mode = Mode.MODE_BRT;
            } else {
                // 不支持控制的
                UiUtils.showToast(getString(R.string.internal_error) + ":1003", false);
                goBack();
                return new LinearLayout(getActivity());
            }

            // 隐藏不必要的布局
            mSwitchCw.setVisibility(isCwLight && isCCTLight ? View.VISIBLE : View.GONE);
            mSwitchColor.setVisibility(isRgbLight ? View.VISIBLE : View.GONE);
            mSwitchBrt.setVisibility(isWLight && isCCTLight ? View.VISIBLE : View.GONE);

            // 同步开关状态
            if (dev != null) {
                BaseDevice device = network.getDeviceActorById(dev.devId);
                // An invalid actor ends setup with a blank layout, leaving the listeners below
                // unset.
                if (isInvalid(device)) return new LinearLayout(getContext());
                updatePowerButtons(device.refreshState(true));
            }
        } else {
            // Groups always open in colour mode, since mode is still null on a fresh view.
            if (mode == null) {
                mode = Mode.MODE_COLOR;
            }
        }

        // Forces refreshBackgroundColor on resume to recompute the default for the chosen type.
        currentColor = -1;

        if (mode == Mode.MODE_BRT) {
            mTouchPicker.setColorBarVisibility(View.INVISIBLE);
            mTouchPicker.setBrightnessMode(true);
        } else {
            mTouchPicker.setBrightnessMode(false);
        }
        // Bar image follows the mode: RGB bar for colour, CW bar for CW, brightness bar otherwise.
        mTouchPicker.setColorBarResource(mode == Mode.MODE_COLOR ? R.drawable.green_rgb_bar : (mode == Mode.MODE_CW ? R.drawable.cw_bar : R.drawable.brightness_bar));
        // Only the colour switch is marked for colour mode; CW and brightness modes both mark the
        // CW switch.
        if (mode == Mode.MODE_COLOR) {
            mSwitchColor.setBackgroundResource(R.drawable.green_control_bottom_selected);
        } else {
            mSwitchCw.setBackgroundResource(R.drawable.green_control_bottom_selected);
        }

        // Scenes are offered to RGB types and to all groups.
        if (LightType.isRgbLight(deviceType) || isGroup) {
            mSwitchScene.setVisibility(View.VISIBLE);
            // Each click builds a fresh 3-column grid and adapter, swaps the picker for the scene
            // list and unmarks the other mode switches.
            mSwitchScene.setOnClickListener(v1 -> {
                ToastHelper.Effects.press(v1).start();
                mRvScene.setLayoutManager(new GridLayoutManager(getContext(), 3));
                mRvScene.setAdapter(new SceneAdapter());
                applyBackground(true);
                mLlScene.setVisibility(View.VISIBLE);
                mTouchPicker.setVisibility(View.GONE);
                mSwitchScene.setBackgroundResource(R.drawable.green_control_bottom_selected);
                mSwitchColor.setBackgroundColor(0);
                mSwitchCw.setBackgroundColor(0);
                mSwitchBrt.setBackgroundColor(0);
                mode = Mode.MODE_SCENE;
            });
        } else {
            mSwitchScene.setVisibility(View.GONE);
        }

        mSwitchCw.setOnClickListener(v -> {
            ToastHelper.Effects.press(v).start();
            mTouchPicker.setColorBarResource(R.drawable.cw_bar);
            mTouchPicker.setColorBarVisibility(View.VISIBLE);
            mSwitchCw.setBackgroundResource(R.drawable.green_control_bottom_selected);
            mSwitchColor.setBackgroundColor(0);
            mode = Mode.MODE_CW;
            mTouchPicker.setBrightnessMode(false);

            // Recolours the background from the picker's current position so it matches CW mode
            // before the next drag.
            currentColor = colorFromPercent(mTouchPicker.getHPercent(), mTouchPicker.getVPercent());
            rootView.setBackgroundColor(currentColor);
            getContentView().setBackgroundColor(currentColor);

            mLlScene.setVisibility(View.GONE);
            mTouchPicker.setVisibility(View.VISIBLE);
            mSwitchScene.setBackgroundColor(0);
        });

        mSwitchColor.setOnClickListener(v -> {
            ToastHelper.Effects.press(v).start();
            mTouchPicker.setColorBarResource(R.drawable.green_rgb_bar);
            mTouchPicker.setColorBarVisibility(View.VISIBLE);
            mSwitchColor.setBackgroundResource(R.drawable.green_control_bottom_selected);
            mSwitchCw.setBackgroundColor(0);
            mSwitchBrt.setBackgroundColor(0);
            mode = Mode.MODE_COLOR;
            mTouchPicker.setBrightnessMode(false);

            // Colour mode background uses the picker's horizontal percent as hue at full
            // saturation and its vertical percent as value.
            currentColor = new Util.UIColor(
                    mTouchPicker.getHPercent(), 1, mTouchPicker.getVPercent()
            ).toArgb();

            rootView.setBackgroundColor(currentColor);
            getContentView().setBackgroundColor(currentColor);

            mLlScene.setVisibility(View.GONE);
            mTouchPicker.setVisibility(View.VISIBLE);
            mSwitchScene.setBackgroundColor(0);
        });

        mSwitchBrt.setOnClickListener(v -> {
            ToastHelper.Effects.press(v).start();
            mSwitchBrt.setBackgroundResource(R.drawable.green_control_bottom_selected);
            mSwitchCw.setBackgroundColor(0);
            mSwitchColor.setBackgroundColor(0);
            mode = Mode.MODE_BRT;
            mTouchPicker.setColorBarVisibility(View.INVISIBLE);
            mTouchPicker.setBrightnessMode(true);

            // Brightness mode background is black whose alpha is the vertical percent times 255,
            // e.g. 0.5 gives alpha 127.
            currentColor = ColorUtils.argb(
                    (int) (mTouchPicker.getVPercent() * 0xFF),
                    0, 0, 0
            );
            rootView.setBackgroundColor(currentColor);
            getContentView().setBackgroundColor(currentColor);

            mLlScene.setVisibility(View.GONE);
            mTouchPicker.setVisibility(View.VISIBLE);
            mSwitchScene.setBackgroundColor(0);
        });

        // Shared by every pick; network sends during a drag go out only when the throttle is
        // ready, with 100 passed as its interval.
        Util.Throttle throttle = new Util.Throttle(100L);
        // Copied to a final local so the anonymous listener can read it.
        boolean finalIsWLight = isWLight;
        mTouchPicker.setOnTouchListener(new TouchPicker.OnPickListener() {
            @Override
            public void onPress(float h, float v) {
                // 值为0时按50%显示
                int percent = (int) (v == 0 ? 50 : v * 100);
                mTvBrightness.setText(getString(R.string.brightness) + percent + "%");
                mTvBrightness.setTextColor(new Util.UIColor(0, 0, 1 - (100 - percent) / 100. * 0.382).toArgb());
                mTvBrightness.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRelease() {
                mTvBrightness.setVisibility(View.INVISIBLE);
            }

            // Holds the action built by the latest pick so both send paths below use the same one.
            private ActContext.RGBCWContext rgbcwContext;

            @Override
            public void onPick(float h, float v, MotionEvent event) {
                if (mode == Mode.MODE_COLOR) {
                    currentUiColor = new Util.UIColor(h, 1, v);
                    rgbcwContext = new ActContext.RGBCWContext(currentUiColor, true);
                    currentColor = currentUiColor.toArgb();
                } else if (mode == Mode.MODE_CW) {
                    // 需要更改顺序
                    h = 1 - h;

                    // Plain white-capable lights keep value at 1 here, so the CW action's value
                    // comes from v only for other types.
                    if (!finalIsWLight) {
                        currentUiColor = new Util.UIColor(h, 1, v);
                    } else {
                        currentUiColor = new Util.UIColor(h, 1, 1);
                    }
                    rgbcwContext = new ActContext.RGBCWContext(new Util.CwColor(currentUiColor.getHue(), currentUiColor.getValue()), true);
                    // Value is capped at 0.9 for the background colour only; the action keeps the
                    // full v.
                    currentColor = colorFromPercent(1 - h, v > 0.9f ? 0.9f : v);
                } else {
                    rgbcwContext = new ActContext.RGBCWContext(new Util.CwColor(0, v), true);
                    // Background darkens as v rises, with v capped at 0.8 so alpha never drops
                    // below 51; e.g. v 0.3 gives alpha 178.
                    currentColor = ColorUtils.argb(
                            (int) ((1 - (v > 0.8 ? 0.8 : v)) * 0xFF),
                            0,
                            0,
                            0
                    );
                }
                // While the finger is down the buttons show on; on lift the action also goes
                // straight to the controller with SendOptions.LOCAL.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    // 手指未抬起时，将开关设置为打开状态
                    updatePowerButtons(true);
                } else {
                    network.getController(deviceShortId)
                            .send(
                                    rgbcwContext,
                                    new Callbacks.ProtocolCallback(),
                                    BaseDevice.SendOptions.LOCAL
                            );
                }
                // The shown percent follows the colour value; plain white lights, and RGBW lights
                // in brightness mode, use v instead.
                int percent = (int) (currentUiColor.getValue() * 100);
                if (deviceType == LightType.lightW
                        || (deviceType == LightType.lightRgbw && mode == Mode.MODE_BRT)
                        ) {
                    percent = (int) (v * 100);
                }
                // 99变成100
                if (percent == 99) {
                    // Integer truncation can leave a full drag at 99, so it is shown as 100.
                    percent = 100;
                }
                mTvBrightness.setText(getString(R.string.brightness) + percent + "%");
                mTvBrightness.setTextColor(new Util.UIColor(0, 0, 1 - (100 - percent) / 100. * 0.382).toArgb());
                rootView.setBackgroundColor(currentColor);
                getContentView().setBackgroundColor(currentColor);

                // On lift the action is sent here as well, whatever the throttle says, so the
                // final position always goes out.
                if (throttle.isReady() || event.getAction() == MotionEvent.ACTION_UP) {
                    NetworkDialogs.sendAction(deviceShortId, rgbcwContext);
                }
            }
        });

        mSwitchOff.setOnClickListener(v -> {
            ToastHelper.Effects.press(v).start();
            // Buttons flip right away without waiting for the device to confirm.
            NetworkDialogs.sendAction(deviceShortId, new ActContext.PowerAction(false));
            updatePowerButtons(false);
        });

        mSwitchOn.setOnClickListener(v -> {
            ToastHelper.Effects.press(v).start();
            NetworkDialogs.sendAction(deviceShortId, new ActContext.PowerAction(true));
            updatePowerButtons(true);
        });

        mSwitchAbout.setOnClickListener(v -> {
            ToastHelper.Effects.press(v).start();
            // Groups open the group editor with id, shown name and isEdit; single devices open the
            // about page with only the id.
            if (isGroup) {
                Bundle b = new Bundle();
                b.putInt("shortId", deviceShortId);
                b.putString("name", mTvTitle.getText().toString().trim());
                b.putBoolean("isEdit", true);
                startFragment(GreenEditGroupFragment.class, b);
            } else {
                Bundle bundle1 = new Bundle();
                bundle1.putInt("shortId", deviceShortId);
                startFragment(GreenAboutDevice.class, bundle1);
            }
        });

        return rootView;
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Pairs with the add in onFragmentResume so the listener is never left registered while
        // the page is paused.
        CoreData.getInstance().networkEventListeners.remove(networkListener);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Puts back the scene background and grid if the page was in scene mode, otherwise the
        // colour background.
        setSceneMode(mode == Mode.MODE_SCENE);

        CoreData.getInstance().networkEventListeners.add(networkListener);
        // The title is re-read from the network name each time the page resumes.
        mTvTitle.setText(NetworkDialogs.getNameOf(deviceShortId));
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }

    /**
     * MODE_SCENE is the only mode not chosen from the device type.
     */
    private enum Mode {
        MODE_COLOR, MODE_CW, MODE_BRT, MODE_SCENE
    }

    /**
     * Shows one cell per preset scene, in presets order.
     */
    private class SceneAdapter extends RecyclerView.Adapter<SceneViewHolder> {

        @Override
        public int getItemCount() {
            return presets.length;
        }

        @Override
        public SceneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout layout = new LinearLayout(getContext());
            // Cells are square, a third of the screen wide; e.g. a 1080 px screen gives 360 px
            // cells, 30 px padding and a 240 px high image.
            int w = UiUtils.getScreenWidth() / 3;
            layout.setLayoutParams(new RecyclerView.LayoutParams(w, w));
            layout.setPadding(w / 12, w / 12, w / 12, w / 12);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            SceneViewHolder holder = new SceneViewHolder(layout);

            RoundImageView iv = new RoundImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (int) (w / 1.5)
            );
            iv.setLayoutParams(params);
            iv.setBorderWidth(0);
            iv.setType(1);
            layout.addView(iv, 0);
            holder.sceneImage = iv;

            TextView tv = new TextView(getContext());
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = w / 8;
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // The label takes the image's layout params, so it gets the same wrap-content width
            // and w / 1.5 height.
            tv.setLayoutParams(iv.getLayoutParams());
            tv.setTextColor(0xffffffff);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            layout.addView(tv, 1);
            holder.sceneLabel = tv;

            return holder;
        }

        @Override
        public void onBindViewHolder(SceneViewHolder holder, int position) {
            // Only the selected scene gets the 4 px translucent red border and a press animation;
            // other cells clear both, since holders are reused.
            if (selectedScene == position) {
                holder.sceneImage.setBorderWidth(4);
                holder.sceneImage.setBorderColor(0x44FF0000);
                ToastHelper.Effects.press(holder.itemView).start();
            } else {
                holder.sceneImage.setBorderWidth(0);
                holder.sceneImage.setBorderColor(0);
            }

            loadImage(holder.sceneImage, sceneResources[position][0]);
            holder.sceneLabel.setText(sceneResources[position][1]);
            // Selecting plays the scene and redraws the whole grid so the border moves to the new
            // position.
            holder.itemView.setOnClickListener(v -> {
                selectScene(position, true);
                notifyDataSetChanged();
            });
        }
    }

    /**
     * Both views are created and assigned by SceneAdapter.onCreateViewHolder after construction.
     */
    private class SceneViewHolder extends RecyclerView.ViewHolder {
        RoundImageView sceneImage;
        TextView sceneLabel;

        SceneViewHolder(View itemView) {
            super(itemView);
        }
    }
}
