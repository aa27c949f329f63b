/*
 * Builds a dialog in code with radio choices on top and two hidden groups of seek bars below,
 * showing one group for the choice that needs it. Radio button ids are the pick type plus one, and
 * both the visibility switch and the confirm handler subtract one to get the type back. On confirm
 * the seek bar positions become fractions of SEEK_MAX and go with the type to the listener.
 */
package com.oe.platform.android.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.LightType;

/**
 * Picks what a light should do: type 0 on, 1 off, 2 a colour (values hue, saturation, value,
 * each 0..1), 3 a white tone (values tone 0 warm..1 cool, brightness 0..1). The choices follow
 * the light type: colour for RGB lights, cool/warm for CCT lights, on/off for all.
 */
public class ColorPicker {
    public interface OnPickListener {
        void onPick(int type, double[] values);
    }

    /**
     * All seek bars run 0..100, so a position p becomes p / 100.0 in the picked values.
     */
    private static final int SEEK_MAX = 100;

    private final Activity activity;
    private final int lightType;
    private OnPickListener listener;
    private AlertDialog dialog;

    public ColorPicker(Activity activity, int lightType) {
        this.activity = activity;
        this.lightType = lightType;
    }

    public void setListener(OnPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The dialog is built once and reused, so a later show keeps the last choice and slider
        // positions.
        if (dialog == null) dialog = create();
        dialog.show();
    }

    private AlertDialog create() {
        // 16 dp in pixels: at density 2.0 this is 32 px on each side.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        RadioGroup choices = new RadioGroup(activity);
        root.addView(choices);
        addChoice(choices, 0, R.string.on);
        addChoice(choices, 1, R.string.off);
        boolean rgb = LightType.isRgbLight(lightType);
        boolean cct = LightType.isCctLight(lightType);
        // A light that is neither RGB nor CCT offers only on and off.
        if (rgb) addChoice(choices, 2, R.string.color_light);
        if (cct) addChoice(choices, 3, R.string.cool_warm_light);

        LinearLayout rgbSeekers = new LinearLayout(activity);
        rgbSeekers.setOrientation(LinearLayout.VERTICAL);
        SeekBar hue = addSeeker(rgbSeekers, R.string.color_light, 0);
        LinearLayout cwSeekers = new LinearLayout(activity);
        cwSeekers.setOrientation(LinearLayout.VERTICAL);
        // Tone starts in the middle, 50 giving 0.5, and brightness at full, 100 giving 1.0.
        SeekBar tone = addSeeker(cwSeekers, R.string.cool_warm_light, SEEK_MAX / 2);
        SeekBar brightness = addSeeker(cwSeekers, R.string.brightness, SEEK_MAX);
        root.addView(rgbSeekers);
        root.addView(cwSeekers);
        // Both groups start hidden; the choice listener shows at most one of them.
        rgbSeekers.setVisibility(View.GONE);
        cwSeekers.setVisibility(View.GONE);

        choices.setOnCheckedChangeListener((group, checkedId) -> {
            // Converts the button id back to its type: id 3 is colour, id 4 is cool/warm.
            rgbSeekers.setVisibility(checkedId - 1 == 2 ? View.VISIBLE : View.GONE);
            cwSeekers.setVisibility(checkedId - 1 == 3 ? View.VISIBLE : View.GONE);
        });
        // Checks id 1, which is type 0, on; this runs after the listener is set, so it hides both
        // groups.
        choices.check(1);

        return new AlertDialog.Builder(activity)
                .setView(root)
                .setPositiveButton(R.string.confirm, (d, which) -> {
                    int type = choices.getCheckedRadioButtonId() - 1;
                    double[] values;
                    if (type == 2) {
                        // Only the hue comes from the slider; saturation and value are always 1.
                        // Example: a hue position of 25 gives {0.25, 1, 1}.
                        values = new double[]{hue.getProgress() / (double) SEEK_MAX, 1d, 1d};
                    } else if (type == 3) {
                        // Example: tone 50 and brightness 80 give {0.5, 0.8}.
                        values = new double[]{tone.getProgress() / (double) SEEK_MAX, brightness.getProgress() / (double) SEEK_MAX};
                    } else {
                        // On and off carry no values, as an empty array rather than null.
                        values = new double[0];
                    }
                    // The dialog closes on confirm whether or not a listener is set.
                    if (listener != null) listener.onPick(type, values);
                })
                .setNegativeButton(R.string.cancel, (d, which) -> d.dismiss())
                .create();
    }

    private void addChoice(RadioGroup group, int type, int text) {
        RadioButton button = new RadioButton(activity);
        // ids start at 1: a view id of 0 is not usable
        button.setId(type + 1);
        button.setText(text);
        group.addView(button);
    }

    private SeekBar addSeeker(LinearLayout parent, int label, int progress) {
        TextView text = new TextView(activity);
        text.setText(label);
        parent.addView(text);
        SeekBar seeker = new SeekBar(activity);
        seeker.setMax(SEEK_MAX);
        seeker.setProgress(progress);
        parent.addView(seeker);
        return seeker;
    }
}
