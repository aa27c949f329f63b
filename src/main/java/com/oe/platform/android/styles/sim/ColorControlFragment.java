/*
 * Builds the lighting control page for a single light or group, identified by the arguments
 * `shortId`, `devType` and `isGroup`. It configures a `LightingPicker`, a brightness seeker,
 * preset switches, on/off buttons and a dimming toggle according to the device type. The picker
 * works in mode 0, 3 or 5, and each listener branches on the current mode to decide what it sends
 * through `NetworkDialogs`. The picker listener, the seeker listener and the two preset switches
 * share the last brightness through a mutable holder. A flag coordinates picker-driven seeker
 * updates with the seeker's own listener.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.CustomSeeker;
import com.oe.platform.android.widget.LightingPicker;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.Refs;
import com.ws.utils.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class ColorControlFragment extends BaseFragment {
    private static final String TAG = ColorControlFragment.class.getSimpleName();
    private LightingPicker lightingPicker;

    private double dimRatio = 0.3;
    /**
     * With `dimRatio` 0.3 this is 1000 × 0.3 / 255 ≈ 1.18, truncated to 1; it is passed as the
     * step argument of the preset actions.
     */
    private int brightnessStep = (int)(1000 * dimRatio / 255);
    private boolean isGroup;
    private int shortId;
    /**
     * Raw type from the arguments; `deviceType` below is derived from it and drives most layout
     * choices.
     */
    private int devType;
    private int deviceType;
    private CustomSeeker brightnessSeeker;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.frag_sim_color_control, container, false);
        lightingPicker = (LightingPicker) contentView.findViewById(R.id.lighting_picker);
        LinearLayout switch2 = (LinearLayout) contentView.findViewById(R.id.ll_switch_2);
        brightnessSeeker = (CustomSeeker) contentView.findViewById(R.id.brightness);
        LinearLayout llOnOff = (LinearLayout) contentView.findViewById(R.id.ll_switch);
        LinearLayout switch0 = (LinearLayout) contentView.findViewById(R.id.ll_switch_0);
        ImageView iconSwitch0 = (ImageView) contentView.findViewById(R.id.iv_switch_0);
        TextView tvSwItch0 = (TextView) contentView.findViewById(R.id.tv_switch_0);
        LinearLayout switch1 = (LinearLayout) contentView.findViewById(R.id.ll_switch_1);
        ImageView iconSwitch1 = (ImageView) contentView.findViewById(R.id.iv_switch_1);
        TextView tvSwitch1 = (TextView) contentView.findViewById(R.id.tv_switch_1);
        ImageView iconSwitch2 = (ImageView) contentView.findViewById(R.id.iv_switch_2);
        TextView tvSwitch2 = (TextView) contentView.findViewById(R.id.tv_switch_2);
        TextView on = (TextView) contentView.findViewById(R.id.tv_on);
        TextView off = (TextView) contentView.findViewById(R.id.tv_off);
        final LinearLayout dimmingLayout = (LinearLayout) contentView.findViewById(R.id.ll_dimming);
        final View dimming = contentView.findViewById(R.id.iv_dimming);
        // Only toggles the icon's selected state; the seeker listener reads it to decide whether
        // brightness also moves the picker angle.
        dimmingLayout.setOnClickListener(v -> {
            dimming.setSelected( !dimming.isSelected() );
        });

        ImageView plus = (ImageView) contentView.findViewById(R.id.iv_plus);
        ImageView minus = (ImageView) contentView.findViewById(R.id.iv_minus);

        // Progress is on a 0..1 scale (the label multiplies it by 100), so each tap moves
        // brightness by one percentage point.
        plus.setOnClickListener(v -> {
            brightnessSeeker.setProgress(brightnessSeeker.getProgress() + .01);
            UiUtils.clickFeedback(v);
        });
        minus.setOnClickListener(v -> {
            brightnessSeeker.setProgress(brightnessSeeker.getProgress() - .01);
            UiUtils.clickFeedback(v);
        });

        Bundle arguments = getArguments();
        if( arguments != null ) {
            shortId = arguments.getInt("shortId", 0);
            devType = arguments.getInt("devType", DeviceTimers.DeviceCatalog.LightType.lightRgbcw);
            deviceType = arguments.getInt("devType", DeviceTimers.DeviceCatalog.LightType.lightRgbcw);
            // Microwave types are mapped to their light index so the light-specific setup below
            // applies to them; any other type is used as is.
            if (DeviceTimers.DeviceCatalog.MicrowaveType.isMicrowave(devType) ) {
                deviceType = DeviceTimers.DeviceCatalog.MicrowaveType.lightIndex(devType);
            } else {
                deviceType = devType;
            }
            isGroup = arguments.getBoolean("isGroup", false);
        } else {
            // Without arguments, `shortId` stays 0 and the page is laid out as an RGBCW light.
            deviceType = DeviceTimers.DeviceCatalog.LightType.lightRgbcw;
        }

        // One listener serves both buttons: power is set on only when the clicked view is the "on"
        // text, otherwise off.
        View.OnClickListener onClickListener = view -> {
            NetworkDialogs.setPower(shortId, view == on);
            clickFeedback(view);
        };

        on.setOnClickListener(onClickListener);
        off.setOnClickListener(onClickListener);

        // These checks run in order, and later ones override earlier ones; for example, `lightW`
        // ends in mode 5 even if an earlier branch changed the mode.
        if ( DeviceTimers.DeviceCatalog.LightType.isRgbLight(deviceType)) {
            //color device
            lightingPicker.setMode(0);
            iconSwitch0.setImageResource(R.drawable.switch_dream);
            tvSwItch0.setText(R.string.dream);
            iconSwitch1.setImageResource(R.drawable.switch_colorful);
            tvSwitch1.setText(R.string.colorful);
        }
        // The mode-toggle switch is shown only for types that are both RGB and white; its label
        // depends on whether the type is exactly `lightRgbcw`.
        if( DeviceTimers.DeviceCatalog.LightType.isRgbLight(deviceType)
            && DeviceTimers.DeviceCatalog.LightType.isWhiteLight(deviceType) ) {
            tvSwitch2.setText(deviceType == DeviceTimers.DeviceCatalog.LightType.lightRgbcw ? R.string.switch_cool_warm : R.string.switch_white_light);
            switch2.setVisibility(View.VISIBLE);
        } else {
            switch2.setVisibility(View.GONE);
        }

        if( deviceType == DeviceTimers.DeviceCatalog.LightType.lightCw ) {
            lightingPicker.setMode(3);
            iconSwitch0.setImageResource(R.drawable.switch_night_light);
            tvSwItch0.setText(R.string.night_light);
            iconSwitch1.setImageResource(R.drawable.switch_warm_autumn);
            tvSwitch1.setText(R.string.warm_autumn);
            dimmingLayout.setVisibility(View.VISIBLE);
        }

        if( deviceType == DeviceTimers.DeviceCatalog.LightType.lightW) {
            llOnOff.setVisibility(View.GONE);
            lightingPicker.setMode(5);
            dimmingLayout.setVisibility(View.GONE);
        }

        // This tests the raw `devType`, not the mapped `deviceType`, so a mapped microwave type
        // can still hide the preset switches here.
        if( !DeviceTimers.DeviceCatalog.LightType.isLight(devType) ) {
            switch0.setVisibility(View.INVISIBLE);
            switch1.setVisibility(View.INVISIBLE);
            switch0.setEnabled(false);
            switch1.setEnabled(false);
            tvSwitch2.setVisibility(View.GONE);
        }
        lightingPicker.setVisibility(View.VISIBLE);

        // Selected means the picker is outside mode 0; the click handler relies on this to choose
        // the next mode.
        switch2.setSelected( lightingPicker.getMode() != 0 );
        switch2.setOnClickListener(v -> {
            ToastHelper.ClickAnimator.of(v).start();
            v.setSelected( !v.isSelected() );
            // The toggle flips between mode 0 and a white mode: 5 for `lightRgbw`, 3 for every
            // other type.
            lightingPicker.setMode(
                 !v.isSelected() ? 0 : (deviceType == DeviceTimers.DeviceCatalog.LightType.lightRgbw ? 5 : 3 ));

            int mode = lightingPicker.getMode();

            if( mode == 5 ) {
                switch0.setVisibility( View.GONE );
                switch1.setVisibility( View.GONE );
                dimmingLayout.setVisibility( View.GONE );
            } else {
                // Preset switches reappear only for light types, matching the hiding done during
                // setup.
                if( DeviceTimers.DeviceCatalog.LightType.isLight(devType)) {
                    switch0.setVisibility( View.VISIBLE );
                    switch1.setVisibility( View.VISIBLE );
                }

                if( mode == 0 ) {
                    dimmingLayout.setVisibility( View.GONE );
                    iconSwitch0.setImageResource(R.drawable.switch_dream);
                    tvSwItch0.setText(R.string.dream);
                    iconSwitch1.setImageResource(R.drawable.switch_colorful);
                    tvSwitch1.setText(R.string.colorful);
                    tvSwitch2.setText(deviceType == DeviceTimers.DeviceCatalog.LightType.lightRgbcw ? R.string.switch_cool_warm : R.string.switch_white_light);
                } else if( mode == 3 ) {
                    iconSwitch0.setImageResource(R.drawable.switch_night_light);
                    tvSwItch0.setText(R.string.night_light);
                    iconSwitch1.setImageResource(R.drawable.switch_warm_autumn);
                    tvSwitch1.setText(R.string.warm_autumn);
                    tvSwitch2.setText(R.string.switch_rgb);
                    dimmingLayout.setVisibility( View.VISIBLE );
                }
            }
        });

        // A holder object is used because lambdas can only capture effectively final locals. It
        // starts at full brightness (1.0) and is shared by the picker, seeker and preset
        // listeners.
        Refs.StringRef<Double> brightness = new Refs.StringRef<>(0.0);
        brightness.value = 1.0;

        // The picker listener clears this flag while it pushes brightness into the seeker, so the
        // seeker listener, if fired, does not move the picker angle back. The flag starts false,
        // so before the first picker event in mode 5, seeker moves never change the angle.
        AtomicBoolean changingSeeker = new AtomicBoolean(false);

        lightingPicker.colorListeners.add((color, touchUp)->{
            if( lightingPicker.getMode() == 5 ) {
                double position = color.getPosition();
                // Picker position is folded into a brightness that peaks in the middle: 0.25 →
                // 0.5, 0.5 → 1.0, 0.75 → 0.5, 1.0 → 0.
                double brt = position > .5 ? 1 - (position - 0.5) * 2 : position * 2;
                NetworkDialogs.sendAction(shortId, new ActContext.RGBCWContext(new Util.ColorTemp(0, brt)) );
                changingSeeker.set(false);
                brightnessSeeker.setProgress(brt);
                changingSeeker.set(true);
            } else {
                Util.UIColor color1 = lightingPicker.toColor(brightness.value);
                sendColor(color1, lightingPicker.getMode() == 0, touchUp);
            }
        });
        final TextView tvBrt = (TextView) contentView.findViewById(R.id.tv_brt);

        brightnessSeeker.setOnSeekBarChangeListener((p, touchUp)->{
            // Brightness never drops below 5%; for example, 0.02 becomes 0.05 and the label shows
            // 5%.
            p = p < 0.05 ? .05 : p;
            if( lightingPicker.getMode() == 3 && dimmingLayout.getVisibility() == View.VISIBLE && dimming.isSelected() ) {
                // dimming mode
                double angle = p * 360 / 2;
                lightingPicker.setAngel(angle);
            }
            // In mode 5 brightness goes out directly as a colour temperature with position 0;
            // other modes store it and resend the picker colour at that brightness.
            if( lightingPicker.getMode() == 5 ) {
                NetworkDialogs.sendAction(shortId, new ActContext.RGBCWContext(new Util.ColorTemp(0, p)));
                if( changingSeeker.get() )
                    lightingPicker.setAngel( 360 * p / 2);
            } else {
                brightness.value = p;
                Util.UIColor color1 = lightingPicker.toColor(brightness.value);
                sendColor(color1, lightingPicker.getMode() == 0, touchUp);
            }
            // The percentage is truncated, so 0.057 shows as 5%.
            tvBrt.setText(getString(R.string.brightness) + ": " + (int) (p * 100) + "%");
        });

        // Both preset switches do nothing in mode 5. In mode 0 they send the stored brightness
        // with the numeric argument 3 (this switch) or 2 (`switch1`).
        switch0.setOnClickListener(v -> {
            clickFeedback(v);
            int mode = lightingPicker.getMode();
            if( mode == 5 )
                return;
            NetworkDialogs.sendAction(shortId,
                mode == 0 ?
                    new ActContext.RGBCWContext(brightness.value, new double[]{1,1,1}, 3, brightnessStep) :
                    new ActContext.RGBCWContext(new Util.ColorTemp(.5, .1)));
        });

        switch1.setOnClickListener(v -> {
            clickFeedback(v);
            int mode = lightingPicker.getMode();
            if( mode == 5 )
                return;
            NetworkDialogs.sendAction(shortId,
                mode == 0 ?
                    new ActContext.RGBCWContext(brightness.value, new double[]{1,1,1,}, 2, brightnessStep) :
                    new ActContext.RGBCWContext(brightness.value, new double[]{0,0,0,1,1}, 2, brightnessStep));
        });

        return contentView;
    }

    /**
     * Sends only when `touchUp` is true, so intermediate drag events send nothing and the negated
     * flag passed to the context is always false here.
     */
    private void sendColor(Util.UIColor color1, boolean colorMode, boolean touchUp) {
        if (touchUp) {
            if (colorMode)
                NetworkDialogs.dispatchAction(shortId, new ActContext.RGBCWContext(color1, !touchUp), touchUp);
            else {
                // Outside colour mode, position and brightness are sent as a colour temperature.
                NetworkDialogs.dispatchAction(shortId, new ActContext.RGBCWContext(new Util.ColorTemp(color1.getPosition(), color1.getBrightness()), !touchUp), touchUp);
            }
        }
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
    public void onFragmentResume() {
        super.onFragmentResume();
        // Runs 200 ms after resume, with the seeker reset to 1.0; the delay lets the view finish
        // attaching before the seeker is updated.
        runOnUiDelayed(()->brightnessSeeker.updateProgress(1.0, false), 200L);
    }
}
