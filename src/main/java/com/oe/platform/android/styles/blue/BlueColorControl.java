/*
 * Drives a light's colour, colour temperature and brightness from two seek bars and a row of eight
 * preset cells, as a child of BlueLightControl. createContentView reads the device from the
 * shortId argument, takes RGB, CCT and white flags from its network index, and picks one of three
 * modes; refreshModeViews then restyles the switch, bars and presets for that mode. Bar moves,
 * preset taps and the mode buttons all end in sendColor or NetworkDialogs.sendAction with
 * deviceId. The brightness field is shared: the brightness bar and preset taps write it, and every
 * sendColor call reads it.
 */
package com.oe.platform.android.styles.blue;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.peldebex.widget.ColorSeeker;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.utils.Util;

public class BlueColorControl extends BaseFragment {

    private static final String TAG = BlueColorControl.class.getSimpleName();

    @BindView(R.id.iv_red)
    ImageView ivRed;
    @BindView(R.id.iv_orange)
    ImageView ivOrange;
    @BindView(R.id.iv_yellow)
    ImageView ivYellow;
    @BindView(R.id.iv_green)
    ImageView ivGreen;
    @BindView(R.id.iv_cyan)
    ImageView ivCyan;
    @BindView(R.id.iv_blue)
    ImageView ivBlue;
    @BindView(R.id.iv_purple)
    ImageView ivPurple;
    @BindView(R.id.iv_magenta)
    ImageView ivMagenta;
    @BindView(R.id.iv_night_light)
    ImageView ivNightLight;
    @BindView(R.id.iv_dream)
    ImageView ivDream;
    @BindView(R.id.iv_colorful)
    ImageView ivColorful;
    @BindView(R.id.iv_switch)
    ImageView ivSwitch;
    @BindView(R.id.tv_switch)
    TextView tvSwitch;
    @BindView(R.id.sk_rgb)
    ColorSeeker skRgb;
    @BindView(R.id.sk_brt)
    ColorSeeker skBrt;
    @BindView(R.id.tv_red)
    TextView tvRed;
    @BindView(R.id.tv_origin)
    TextView tvOrigin;
    @BindView(R.id.tv_yellow)
    TextView tvYellow;
    @BindView(R.id.tv_green)
    TextView tvGreen;
    @BindView(R.id.tv_cyan)
    TextView tvCyan;
    @BindView(R.id.tv_blue)
    TextView tvBlue;
    @BindView(R.id.tv_purple)
    TextView tvPurple;
    @BindView(R.id.tv_magenta)
    TextView tvMagenta;
    @BindView(R.id.tv_night_light)
    TextView tvNightLight;
    @BindView(R.id.tv_dream)
    TextView tvDream;
    @BindView(R.id.tv_colorful)
    TextView tvColorful;
    @BindView(R.id.ll_colorful)
    LinearLayout llColorful;

    /**
     * Network index used for all type checks; a microwave index is rewritten to the matching light
     * index, and a missing device falls back to lightRgbcw.
     */
    private int currentId;
    /**
     * colorIcons and colorLabels are parallel eight-entry arrays whose indexes line up with
     * hsvStops, warmthStops, brightnessLevels, colorDrawables, colorNames and cwDrawables; they
     * are null until createContentView fills them.
     */
    private ImageView[] colorIcons;
    private TextView[] colorLabels;
    /**
     * The three mode buttons and their labels, all shown again whenever colour mode is entered.
     */
    private ImageView[] modeIcons;
    private TextView[] modeLabels;

    /**
     * HSV values for the 8 color presets: { hue (0-1), saturation, value }
     */
    private double[][] hsvStops = {
            {0.00f, 1.00f, 1.00f}, // red
            {0.03f, 1.00f, 1.00f}, // orange
            {0.16f, 1.00f, 1.00f}, // yellow
            {0.3333333333333333, 1.00f, 1.00f}, // green
            {0.48f, 1.00f, 1.00f}, // cyan
            {0.6666666666666666, 1.00f, 1.00f}, // blue
            {0.80f, 1.00f, 1.00f}, // purple
            {0.9166666666666666, 1.00f, 1.00f}, // magenta
    };

    /**
     * Color temperature presets for the 8 buttons. A non-zero first value sets the
     * temperature bar; otherwise the second value sets the brightness bar.
     */
    private float[][] warmthStops = {
            {1.0f, 0.0f}, {0.6f, 0.0f}, {0.3f, 0.0f}, {0.1f, 0.0f},
            {0.0f, 0.1f}, {0.0f, 0.5f}, {0.0f, 0.8f}, {0.0f, 1.0f},
    };

    /**
     * Brightness presets used in MODE_BRIGHTNESS and shown as percentage labels, e.g. 0.5 reads
     * 50%.
     */
    private float[] brightnessLevels = {
            0.03f, 0.05f, 0.1f, 0.15f, 0.3f, 0.5f, 0.75f, 1.0f,
    };

    /**
     * Preset cell backgrounds for colour mode, in hsvStops order.
     */
    private int[] colorDrawables = {
            R.drawable.blue_control_red,
            R.drawable.blue_control_oringe,
            R.drawable.blue_control_yellow,
            R.drawable.blue_control_green,
            R.drawable.blue_control_cyan,
            R.drawable.blue_control_blue,
            R.drawable.blue_control_purple,
            R.drawable.blue_control_magenta,
    };

    private int[] colorNames = {
            R.string.red, R.string.orange, R.string.yellow, R.string.green,
            R.string.cyan, R.string.blue, R.string.purple, R.string.magenta,
    };

    /**
     * Cell backgrounds for CW mode; in that mode the last cell's check mark gets a different tint
     * in the click handler.
     */
    private int[] cwDrawables = {
            R.drawable.blue_control_cw1,
            R.drawable.blue_control_cw2,
            R.drawable.blue_control_cw3,
            R.drawable.blue_control_cw4,
            R.drawable.blue_control_cw5,
            R.drawable.blue_control_cw6,
            R.drawable.blue_control_cw,
            R.drawable.blue_control_white,
    };

    /**
     * Light control mode
     * MODE_COLOR: hue bar
     * MODE_CW: color temperature bar
     * MODE_BRIGHTNESS: brightness only
     */
    private static final int MODE_COLOR = 0;
    private static final int MODE_CW = 1;
    private static final int MODE_BRIGHTNESS = 2;
    /**
     * Only createContentView and the switch listener change the mode, and each change is followed
     * by refreshModeViews.
     */
    private int mode = MODE_COLOR;


    /**
     * Short id from the arguments; it stays -1 without arguments or key, and findDevice is still
     * called with it.
     */
    private int deviceId = -1;
    /**
     * Brightness sent with every colour; starts at 1.0 to match the brightness bar's starting
     * position set later.
     */
    private float brightness = 1.0f;
    private double ratio = 0.3;
    /**
     * 0.3 × 1000 / 255 is about 1.18, truncated to 1 by the cast; passed to the dream and
     * colourful actions.
     */
    private int scale = (int) (ratio * 1000 / 255);
    /**
     * The three type flags are set in createContentView; rgbMode takes priority when the starting
     * mode is chosen.
     */
    private boolean warmMode = false;
    private boolean rgbMode = false;
    private boolean colorfulMode = false;

    /**
     * Send color values to device
     *
     * @param progress    color bar position (hue, or color temperature in CW mode)
     * @param stopTouch   whether user has stopped touching the bar
     * @param needSleepMs whether to pause between send commands
     */
    private void sendColor(float progress, boolean stopTouch, boolean needSleepMs) {
        // CW mode inverts the bar before sending, e.g. bar position 0.3 goes out as 0.7.
        if (mode == MODE_CW) {
            NetworkDialogs.sendXyColor(deviceId, 1.0f - progress, brightness, needSleepMs, stopTouch);
        } else if (mode == MODE_COLOR) {
            // Colour mode sends the bar position as hue at full saturation, with the stored
            // brightness.
            Util.UIColor uiColor = new Util.UIColor(progress, 1.0, brightness);
            NetworkDialogs.sendColor(deviceId, uiColor, needSleepMs, stopTouch);
        } else {
            // Brightness-only mode sends a fixed 0.0 in the colour slot, so only brightness
            // changes.
            NetworkDialogs.sendXyColor(deviceId, 0.0, brightness, needSleepMs, stopTouch);
        }
    }

    /**
     * Update the switch icon, bars and preset buttons for the current mode
     */
    private void refreshModeViews() {
        // The switch shows the CW icon only in colour mode and the RGB icon in both other modes.
        ivSwitch.setImageResource(mode == MODE_COLOR ? R.drawable.blue_switch_cw : R.drawable.blue_switch_rgb);

        skRgb.setBackgroundResource(mode == MODE_CW ? R.drawable.cw_bar : R.drawable.green_rgb_bar);
        // Re-applies the bar's own position after the background swap; the value does not change.
        skRgb.setProgress(skRgb.getProgress(), false);

        skRgb.setVisibility(mode == MODE_BRIGHTNESS ? View.GONE : View.VISIBLE);
        switch (mode) {
            case 0: {
                // Reset all 8 preset buttons to their color drawables and labels
                for (int i = 0; i < colorIcons.length; i++) {
                    colorIcons[i].setBackgroundResource(colorDrawables[i]);
                    colorIcons[i].setImageDrawable(null);
                    colorIcons[i].setAlpha(1f);
                    colorLabels[i].setText(colorNames[i]);
                }

                // show all mode buttons
                for (int i = 0; i < modeIcons.length; i++) {
                    modeLabels[i].setVisibility(View.VISIBLE);
                    modeIcons[i].setVisibility(View.VISIBLE);
                }
                llColorful.setVisibility(View.VISIBLE);

                tvDream.setText(R.string.dream);
                ivDream.setBackgroundResource(R.drawable.switch_dream);
                ivColorful.setBackgroundResource(R.drawable.switch_colorful);
                tvColorful.setText(R.string.colorful);
                ivSwitch.setVisibility(View.VISIBLE);
                ivSwitch.setClickable(true);
                tvSwitch.setVisibility(View.VISIBLE);
                break;
            }
            case 1:
            case 2: {
                // One drawable is shared as the background of every brightness cell; each cell's
                // alpha is set on the view.
                Drawable checkedDra = getResources().getDrawable(R.drawable.blue_control_cw5);
                for (int i = 0; i < colorIcons.length; i++) {
                    colorIcons[i].setImageDrawable(null);

                    if (mode == MODE_CW) {
                        colorIcons[i].setAlpha(1f);
                        colorIcons[i].setBackgroundResource(cwDrawables[i]);
                        colorLabels[i].setText("");
                    } else {
                        // Brightness presets: the higher the level, the lower the cell's alpha
                        colorIcons[i].setAlpha(1f - brightnessLevels[i] + 0.1f);
                        colorIcons[i].setBackground(checkedDra);
                        // The int cast truncates the percentage, e.g. 0.75 shows 75%.
                        colorLabels[i].setText((int) (brightnessLevels[i] * 100) + "%");
                    }
                }
                tvDream.setText(mode == MODE_CW ? R.string.warm_autumn : R.string.stars);
                ivDream.setBackgroundResource(R.drawable.switch_warm_autumn);

                ivColorful.setBackgroundResource(R.drawable.blue_switch_rgb);
                tvColorful.setText(R.string.switch_mode);
                // In these modes the switch is hidden and unclickable; the colourful button
                // reaches its listener instead through callOnClick.
                ivSwitch.setVisibility(View.INVISIBLE);
                ivSwitch.setClickable(false);
                tvSwitch.setVisibility(View.INVISIBLE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Refresh parent controller state
     */
    private void refreshParent() {
        // The fragment must be hosted by BlueLightControl: any other parent fails the cast, and
        // with no parent the call throws.
        BlueLightControl parentFragment = (BlueLightControl) getParentFragment();
        parentFragment.updateButtons(true, false);
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.lay_blue_control, container, false );
        unbinder = bindViews(this, view);

        if (getArguments() != null) {
            deviceId = getArguments().getInt("shortId", -1);
        }

        DeviceTimers.Device device = network.findDevice(deviceId);
        // With no device found, the type checks below run against lightRgbcw.
        currentId = device != null ? device.getNetworkIndex() : DeviceCatalog.LightType.lightRgbcw;

        //Convert microwave type to rgbcw for color display logic
        if (DeviceCatalog.MicrowaveType.isMicrowave(currentId)) {
            // Keeps the offset from MicrowaveType.rgbcw: a microwave index k above it becomes
            // lightRgbcw + k, so the light type checks below apply to it.
            currentId = DeviceCatalog.LightType.lightRgbcw + (currentId - DeviceCatalog.MicrowaveType.rgbcw);
        }

        warmMode = DeviceCatalog.LightType.isCctLight(currentId);
        rgbMode = DeviceCatalog.LightType.isRgbLight(currentId);
        colorfulMode = DeviceCatalog.LightType.isWhiteLight(currentId);

        //mode change
        if (rgbMode) {
            // RGB wins over CCT, so a light with both starts in colour mode; a light with neither
            // starts in brightness mode.
            mode = MODE_COLOR;
        } else if (warmMode) {
            mode = MODE_CW;
        } else {
            mode = MODE_BRIGHTNESS;
        }

        // The switch is offered only to RGB lights that also have CCT or white support; in every
        // other case its click listener is set to null.
        boolean switchVisible = (rgbMode && warmMode) || (rgbMode && colorfulMode);
        ivSwitch.setVisibility(switchVisible ? View.VISIBLE : View.GONE);

        // These arrays must exist before refreshModeViews runs at the end of setup, because it
        // iterates them.
        colorIcons = new ImageView[]{
                ivRed, ivOrange, ivYellow, ivGreen,
                ivCyan, ivBlue, ivPurple, ivMagenta};
        colorLabels = new TextView[]{
                tvRed, tvOrigin, tvYellow, tvGreen,
                tvCyan, tvBlue, tvPurple, tvMagenta};
        modeIcons = new ImageView[]{ivNightLight, ivDream, ivColorful};
        modeLabels = new TextView[]{tvNightLight, tvDream, tvColorful};

        ivNightLight.setOnClickListener(view1 ->
        {
            clickFeedback(view1);
            // The colour type follows currentId, not the mode, so a CCT light in colour mode still
            // gets the CW colour.
            ActContext.RGBCWContext actionContext = DeviceCatalog.LightType.isCctLight(currentId) ?
                    new ActContext.RGBCWContext(new Util.CWColor(0.5d, 0.1d)) :
                    new ActContext.RGBCWContext(new Util.UIColor(0.00d, 0.00d, 0.1d));
            NetworkDialogs.sendAction(deviceId, actionContext);
        });

        ivDream.setOnClickListener(view1 ->
        {
            clickFeedback(view1);
            // Colour mode sends a three-value array and the other modes a five-value array, each
            // with the brightness bar position and scale.
            ActContext.RGBCWContext actionContext = mode == MODE_COLOR ?
                    new ActContext.RGBCWContext(skBrt.getProgress(),
                            new double[]{1.0, 1.0, 1.0}, 2, scale) :
                    new ActContext.RGBCWContext(skBrt.getProgress(),
                            new double[]{0.0, 0.0, 0.0, 1.0, 1.0}, 2, scale);
            NetworkDialogs.sendAction(deviceId, actionContext);
        });

        ivColorful.setOnClickListener(view1 ->
        {
            clickFeedback(view1);
            // Outside colour mode this button is labelled as the mode switch and forwards to the
            // switch listener; callOnClick runs that listener even though the switch was made
            // unclickable, and does nothing when the listener is null.
            if (mode == MODE_COLOR) {
                ActContext.RGBCWContext actionContext = new ActContext.RGBCWContext(skBrt.getProgress(),
                        new double[]{1.0, 1.0, 1.0}, 2, scale);
                NetworkDialogs.sendAction(deviceId, actionContext);
            } else {
                ivSwitch.callOnClick();
            }
        });
        refreshModeViews();
        ivSwitch.setOnClickListener(switchVisible ? view12 ->
        {
            clickFeedback(view12);
            // Lights with RGB and CCT toggle between colour and CW; RGB lights with white support
            // toggle between colour and brightness.
            boolean rgbAndWarm = rgbMode && warmMode;
            if (rgbAndWarm) {
                mode = mode == MODE_COLOR ? MODE_CW : MODE_COLOR;
            } else {
                mode = mode == MODE_COLOR ? MODE_BRIGHTNESS : MODE_COLOR;
            }
            refreshModeViews();
        } : null);

        for (int i = 0; i < colorIcons.length; i++) {
            final int idx = i;
            // A preset tap moves the relevant bar to the stored preset, reads brightness from the
            // brightness bar, sends one final colour with no pause, then marks only this cell as
            // checked.
            colorIcons[i].setOnClickListener(view1 -> {
                refreshParent();
                if (mode == MODE_CW) {
                    //Set temperature and brightness according to index
                    if (warmthStops[idx][0] != 0) {
                        skRgb.setProgress(1.0f - warmthStops[idx][0], false);
                    } else {
                        skRgb.setProgress(1.0f, false);
                        skBrt.setProgress(warmthStops[idx][1], false);
                    }
                } else if (mode == MODE_COLOR) {
                    //Set hue
                    double colorValue = hsvStops[idx][0];
                    skRgb.setProgress((float) colorValue, false);
                } else {
                    skBrt.setProgress(brightnessLevels[idx], false);
                }
                // Brightness is read after the bar moves, so a brightness preset takes effect in
                // this same send.
                brightness = skBrt.getProgress();
                sendColor(skRgb.getProgress(), true, false);

                //Unselect all
                for (ImageView icon : colorIcons){
                    icon.setImageDrawable(null);
                }
                Drawable checkedDra = getResources().getDrawable(R.drawable.checked);
                // In CW mode the last cell gets the parsed colour instead of white for its check
                // mark.
                int tintColor = (mode == MODE_CW && idx >= colorIcons.length - 1)
                        ? Color.parseColor("#33000000") : Color.WHITE;
                android.support.v4.graphics.drawable.DrawableCompat.setTint(checkedDra, tintColor);
                colorIcons[idx].setImageDrawable(checkedDra);
            });
        }

        // Starts the brightness bar at full, matching the brightness field.
        skBrt.setProgress(1.0f, false);
        skRgb.setOnSeekListener(new ColorSeeker.OnSeekListener() {
            @Override
            public int onSeek(float progress, boolean stopTouch) {
                // Every move sends with pauses between commands; the ARGB value returned below
                // goes back to ColorSeeker.
                sendColor(progress, stopTouch, true);
                if (mode == MODE_CW) {
                    // Alpha follows 1 − progress with a floor of 0.15: progress 0.4 gives 153,
                    // progress 0.9 gives 0.15 × 255, about 38.
                    double changeProgress = 1 - progress > 0.15 ? 1 - progress : 0.15;
                    return Color.argb((int) (255 * changeProgress), 255, 171, 113);
                } else {//Color mode
                    return new Util.UIColor(progress, 1.0, 1.0).toArgb();
                }
            }

            @Override
            public void onSeekStart() {
                refreshParent();
            }

            @Override
            public void onSeekEnd() {
                // On release, resends the final position with stopTouch set.
                sendColor(skRgb.getProgress(), true, true);
            }
        });

        skBrt.setOnSeekListener(new ColorSeeker.OnSeekListener() {
            @Override
            public int onSeek(float progress, boolean stopTouch) {
                // Brightness is stored first, so sendColor pairs the new value with the other
                // bar's current position.
                brightness = progress;
                sendColor(skRgb.getProgress(), stopTouch, true);
                // Same 0.15 floor on black with a maximum alpha of 170: brightness 0.5 gives 85,
                // brightness 0.9 gives 25.
                float changeProgress = 1 - brightness > 0.15f ? 1 - brightness : 0.15f;
                return Color.argb((int) (170 * changeProgress), 0, 0, 0);
            }

            @Override
            public void onSeekStart() {
                refreshParent();
            }

            @Override
            public void onSeekEnd() {
                // Replays the final position through onSeek with stopTouch true, which also stores
                // the brightness.
                onSeek(skBrt.getProgress(), true);
            }
        });

        return (LinearLayout) view;
    }

    @Override
    public boolean isEmbedded() {
        return true;
    }

    @Override
    public boolean showsTitle() {
        return false;
    }

    @Override
    public void onRelease() {
        super.onRelease();
    }
}
