/*
 * Fragment page of thirteen scene buttons for an RGB/CW light. A click sends the matching group of
 * rows from scenePresets through sceneSender, which builds an RGBCWContext for shortId, and marks
 * only the clicked button with a check image. A switch, stored in AppConfig under
 * "scene.enableSync", is read at each send and passed to that context. Clicks also tell the parent
 * BlueLightControl to update its buttons, so the page has to be hosted inside that fragment.
 */
package com.oe.platform.android.styles.blue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.util.NetworkDialogs;
import com.ws.up.frame.actions.ActContext;
import com.ws.utils.Util;

public class BlueScene extends BaseFragment {
    private static final String TAG = BlueScene.class.getSimpleName();
    /**
     * Group i belongs to views[i] in createContentView, so both lists have to keep the same order
     * and length. Each row has seven numbers. The first four groups hold six rows each. In the
     * next six groups the two rows differ in their third and last values. In the last three groups
     * the two rows differ in their first value.
     */
    private final double[][][] scenePresets = new double[][][]{
        new double[][]{
            {0, 1, 1, 0, 0, 0, 0.5},//red
            {0.166666667, 1, 1, 0, 0, 0, 0.5},//yellow
            {0.33333333, 1, 1, 0, 0, 0, 0.5},//green
            {0.5, 1, 1, 0, 0, 0, 0.5},//cyan
            {0.666666666, 1, 1, 0, 0, 0, 0.5},//blue
            {0.83333333, 1, 1, 0, 0, 0, 0.5},//purple

        },
        new double[][]{
            {0, 1, 1, 0, 0, 0, 1.5},//red
            {0.166666667, 1, 1, 0, 0, 0, 1.5},//yellow
            {0.33333333, 1, 1, 0, 0, 0, 1.5},//green
            {0.5, 1, 1, 0, 0, 0, 1.5},//cyan
            {0.666666666, 1, 1, 0, 0, 0, 1.5},//blue
            {0.83333333, 1, 1, 0, 0, 0, 1.5},//purple
        },
        new double[][]{
            {0, 0.97, 1, 0, 0, 4, 0},//red
            {0.166666667, 0.97, 1, 0, 0, 4, 0},//yellow
            {0.33333333, 0.97, 1, 0, 0, 4, 0},//green
            {0.5, 0.97, 1, 0, 0, 4, 0},//cyan
            {0.666666666, 0.97, 1, 0, 0, 4, 0},//blue
            {0.83333333, 0.97, 1, 0, 0, 4, 0},//purple
        },
            new double[][]{
                    {0, 0.97, 1, 0, 0, 8, 0},//red
                    {0.166666667, 0.97, 1, 0, 0, 8, 0},//yellow
                    {0.33333333, 0.97, 1, 0, 0, 8, 0},//green
                    {0.5, 0.97, 1, 0, 0, 8, 0},//cyan
                    {0.666666666, 0.97, 1, 0, 0, 8, 0},//blue
                    {0.83333333, 0.97, 1, 0, 0, 8, 0},//purple
            },
            new double[][]{
                    {0, 1, 1, 0, 0, 1,0},//red
                    {0, 1, 0, 0, 0, 1,0.2},//red
            },
            new double[][]{
                    {0.6667, 1, 1, 0, 0, 1,0},//blue
                    {0.6667, 1, 0, 0, 0, 1,0.2},//blue
            },
            new double[][]{
                    {0.3333, 1, 1, 0, 0, 1,0},//green
                    {0.3333, 1, 0, 0, 0, 1,0.2},//green
            },
            new double[][]{
                    {0.16, 1, 1, 0, 0, 1,0},//yellow
                    {0.16, 1, 0, 0, 0, 1,0.2},//yellow
            },
            new double[][]{
                    {0.48, 1, 1, 0, 0, 1,0},//cyan
                    {0.48, 1, 0, 0, 0, 1,0.2},//cyan
            },
            new double[][]{
                    {0.8, 1, 1, 0, 0, 1,0},//purple
                    {0.8, 1, 0, 0, 0, 1,0.2},//purple
            },
            new double[][]{
                    {0.0, 1, 1, 0, 0, 0, 0.5},//red-
                    {0.6667, 1, 1, 0, 0, 0, 0.5},//blue
            },
            new double[][]{
                    {0.0, 1, 1, 0, 0, 0, 0.5},//red-
                    {0.3333, 1, 1, 0, 0, 0, 0.5},//green
            },
            new double[][]{
                    {0.3333, 1, 1, 0, 0, 0, 0.5},//green-
                    {0.6667, 1, 1, 0, 0, 0, 0.5},//blue
            },};
    private final byte[][] presetBytes = new byte[][]{
    };
    /*-------------------------------------------------
     *
     * Override methods
     *
     --------------------------------------------------*/
    private int shortId = -1;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blue_scene, container, false);
        unbinder = bindViews(this, rootView);
        if (getArguments() != null)
            shortId = getArguments().getInt("shortId", -1);
        // The index is the only link between a button and its group in scenePresets.
        ImageView[] views = new ImageView[]{
            ivRainbowFlash,
            ivRainbowFlashSlow,
            ivRainbowBreath,
            ivRainbowBreathSlow,
            ivRedBreath,
            ivBlueBreath,
            ivGreenBreath,
            ivYellowBreath,
            ivCyanBreath,
            ivPurpleBreath,
            ivRedBlueFlash,
            ivRedGreenFlash,
            ivBlueGreenFlash,
        };


        // Created after binding because each send reads sEnableSyncScene when it runs, not when
        // the button was clicked. Returns 100 ms per row plus 300: a six-row group gives 900, a
        // two-row group 500.
        sceneSender = new Util.DelayedSender<>((ignored, presets) -> {
            NetworkDialogs.sendAction(shortId, ActContext.RGBCWContext.create(presets, sEnableSyncScene.isChecked()));
            return 100 * presets.length + 300;

        });
        commandSender = new Util.DelayedSender<>((ignored, packet) -> {
            NetworkDialogs.sendAction(shortId, new ActContext.Command((byte) 1, packet));
            return 500L;
        });

        for (int i = 0; i < views.length; i++) {
            // A final copy of i for the lambda, which runs long after the loop has ended.
            final int id = i;
            // The cast needs the parent fragment to be a BlueLightControl; with any other parent
            // the click throws ClassCastException.
            views[i].setOnClickListener(view -> {
                ((BlueLightControl) getParentFragment()).updateButtons(true, false);
                sceneSender.send(scenePresets[id]);
                // Every image is cleared before the clicked one gets the check mark, so exactly
                // one button shows as chosen.
                for (ImageView v : views) {
                    v.setImageDrawable(null);
                }
                views[id].setImageResource(R.drawable.checked);
            });
        }

        // Defaults to off. Each toggle is saved at once, so the choice outlives this page.
        sEnableSyncScene.setChecked(AppConfig.get("scene.enableSync", false));
        sEnableSyncScene.setOnCheckedChangeListener((button, checked) -> AppConfig.put("scene.enableSync", checked));
        return (LinearLayout) rootView;
    }

    private Util.DelayedSender<double[][]> sceneSender;
    private Util.DelayedSender<byte[]> commandSender;

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean hasMenu() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @BindView(R.id.enable_sync_scene)
    Switch sEnableSyncScene;
    @BindView(R.id.iv_rainbow_breath)
    ImageView ivRainbowBreath;
    @BindView(R.id.iv_rainbow_breath_slow)
    ImageView ivRainbowBreathSlow;
    @BindView(R.id.iv_red_blue_flash)
    ImageView ivRedBlueFlash;
    @BindView(R.id.iv_rainbow_flash)
    ImageView ivRainbowFlash;
    @BindView(R.id.iv_red_green_flash)
    ImageView ivRedGreenFlash;
    @BindView(R.id.iv_rainbow_flash_slow)
    ImageView ivRainbowFlashSlow;
    @BindView(R.id.iv_blue_green_flash)
    ImageView ivBlueGreenFlash;
    @BindView(R.id.iv_red_breath)
    ImageView ivRedBreath;
    @BindView(R.id.iv_blue_breath)
    ImageView ivBlueBreath;
    @BindView(R.id.iv_green_breath)
    ImageView ivGreenBreath;
    @BindView(R.id.iv_yellow_breath)
    ImageView ivYellowBreath;
    @BindView(R.id.iv_cyan_breath)
    ImageView ivCyanBreath;
    @BindView(R.id.iv_purple_breath)
    ImageView ivPurpleBreath;
}
