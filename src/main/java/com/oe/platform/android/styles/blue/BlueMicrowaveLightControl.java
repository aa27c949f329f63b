/*
 * Fragment page that configures a microwave-sensor light: the user picks one of five modes in a
 * grid, and a preset mode is sent at once as a 10-byte packet, while the custom mode starts a
 * one-second timer whose poll builds the packet from the seek bars and text fields. Both paths end
 * in commandSender, which splits the packet into two 5-byte commands and posts them to
 * TaskScheduler's worker for shortId. lastChangeTime is shared by the sensitivity listener, the
 * mode clicks and the poll, and holds the poll back for 3 s after any change. lastSent stops an
 * unchanged custom packet from being sent again. The timer has to be cancelled when the view goes,
 * since the poll reads the bound views.
 */
package com.oe.platform.android.styles.blue;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.NetworkDialogs;
import com.peldebex.widget.RoundImageView;
import com.oe.platform.android.widget.bubbleseekbar.BubbleSeekBar;
import com.oe.platform.android.widget.bubbleseekbar.ScrollView;
import android.support.v7.widget.GridLayoutManager;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.Arrays;

public class BlueMicrowaveLightControl extends BaseFragment {
    private static final String TAG = BlueMicrowaveLightControl.class.getSimpleName();

    @BindView(R.id.tv_default_hold)
    TextView tvDefaultHold;
    @BindView(R.id.tv_custom_hold)
    TextView tvCustomHold;
    @BindView(R.id.tv_custom_stand)
    TextView tvCustomStand;
    @BindView(R.id.sb_sens)
    BubbleSeekBar sbSens;
    @BindView(R.id.rv_scene)
    RecyclerView rvScene;
    @BindView(R.id.sv)
    ScrollView sv;
    @BindView(R.id.sb_brt)
    BubbleSeekBar sbBrt;
    @BindView(R.id.et_brt)
    EditText etBrt;
    @BindView(R.id.et_hold)
    EditText etHold;
    @BindView(R.id.tv_close)
    TextView tvClose;
    @BindView(R.id.tv_open)
    TextView tvOpen;
    @BindView(R.id.tv_infinite)
    TextView tvInfinite;
    @BindView(R.id.et_custom_stand)
    EditText etCustomStand;
    @BindView(R.id.tv_brt_sub)
    TextView tvBrtSub;
    @BindView(R.id.tv_brt_plus)
    TextView tvBrtPlus;
    @BindView(R.id.tv_stand_brt_sub)
    TextView tvStandBrtSub;
    @BindView(R.id.sb_stand_brt)
    BubbleSeekBar sbStandBrt;
    @BindView(R.id.tv_stand_brt_plus)
    TextView tvStandBrtPlus;
    @BindView(R.id.disable_cover)
    View disableCover;

    /*-------------------------------------------------
     *
     * Override methods
     *
     --------------------------------------------------*/
    int shortId = 0;
    UniId uniId = null;
    boolean isGroup = false;

    @Override
    protected LinearLayout createContentView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_microwave_light, container, false);

        // Without arguments shortId stays 0 and isGroup false; a missing "shortId" key also reads
        // as 0.
        Bundle args = getArguments();
        if (args != null) {
            shortId = args.getInt("shortId");
            isGroup = args.getBoolean("isGroup", false);
        }
        // Views are bound here, so every listener set up below has to come after this call.
        unbinder = bindViews(this, rootView);

        // While the sensitivity moves, pollTask holds back; it sends the value intervalMs after the last move.
        sbSens.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressStarted(int i, float v) {
                lastChangeTime = System.currentTimeMillis();
            }

            @Override
            public void onProgressChanged(int i, float v) {
                lastChangeTime = System.currentTimeMillis();
            }

            @Override
            public void onProgressFinished(int i, float v) {
                lastChangeTime = System.currentTimeMillis();
            }
        });

        sv.setOnScrollListener((x, y, oldX, oldY) -> {
            sbSens.correctOffset();
            sbBrt.correctOffset();
            sbStandBrt.correctOffset();
        });
        rvScene.setAdapter(new ModeAdapter());
        // Five columns in vertical orientation (1), not reversed, so the five modes fill a single
        // row.
        rvScene.setLayoutManager(new GridLayoutManager(getActivity(), 5,
                1, false));
        rvScene.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // 4 dp on every side of each cell gives 8 dp between neighbouring cells.
                int h = (int) ToastHelper.dpToPx(4d);
                outRect.set(h, h, h, h);
            }

        });

        tvBrtPlus.setOnClickListener(view -> sbBrt.setProgress(sbBrt.getProgress() + 1));
        tvBrtSub.setOnClickListener(view -> sbBrt.setProgress(sbBrt.getProgress() - 1));

        tvStandBrtPlus.setOnClickListener(view -> sbStandBrt.setProgress(sbStandBrt.getProgress() + 1));
        tvStandBrtSub.setOnClickListener(view -> sbStandBrt.setProgress(sbStandBrt.getProgress() - 1));

        // Order matters: ColorStateList takes the first matching state set, so enabled+selected
        // has to come before plain enabled. Selected buttons turn white, the others keep tvOpen's
        // own text color, which is read before any setTextColor call.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, // enabled and selected
                new int[]{android.R.attr.state_enabled},
        };
        int[] colors = new int[]{
                Color.WHITE,
                tvOpen.getCurrentTextColor()
        };
        ColorStateList csl = new ColorStateList(states, colors);

        // All six option buttons share one color list, so toggling setSelected is all it takes to
        // recolor them.
        TextView[] clickables = new TextView[]{tvOpen, tvClose, tvCustomHold, tvCustomStand, tvInfinite, tvDefaultHold};
        tvOpen.setTextColor(csl);
        for (TextView tv : clickables) {
            tv.setTextColor(csl);
        }
        // Open and close act as a pair: clicking one selects it and clears the other.
        tvOpen.setOnClickListener(v -> {
            v.setSelected(true);
            tvClose.setSelected(false);
        });

        tvClose.setOnClickListener(v -> {
            v.setSelected(true);
            tvOpen.setSelected(false);
        });
        tvOpen.setSelected(true);
        // Choosing custom hold keeps a typed value from 1 to 1800 s. Anything else, including text
        // that isn't a number (hold stays -1), resets the field to 5.
        tvCustomHold.setOnClickListener(view -> {
            view.setSelected(true);
            tvDefaultHold.setSelected(false);
            int hold = -1;
            try {
                hold = Integer.parseInt(etHold.getText().toString());
            } catch (Throwable ignore) {
            }
            if (hold <= 0 || hold > 1800) {
                etHold.setText("5");
            }
        });
        // Default hold means 5 s, written into the same field the poll reads.
        tvDefaultHold.setOnClickListener(view -> {
            tvCustomHold.setSelected(false);
            view.setSelected(true);
            etHold.setText("5");
        });
        tvCustomHold.setSelected(true);
        // Same 1..1800 check as for hold, stricter here than in the poll, which also accepts 0 and
        // 65535.
        tvCustomStand.setOnClickListener(view -> {
            view.setSelected(true);
            tvInfinite.setSelected(false);
            int stand = -1;
            try {
                stand = Integer.parseInt(etCustomStand.getText().toString());
            } catch (Throwable ignore) {
            }
            if (stand <= 0 || stand > 1800) {
                etCustomStand.setText("5");
            }
        });
        // pollTask exempts this value from its 1800 s limit.
        tvInfinite.setOnClickListener(view -> {
            tvCustomStand.setSelected(false);
            view.setSelected(true);
            etCustomStand.setText("65535");
        });
        tvCustomStand.setSelected(true);
        return rootView;
    }

    /**
     * Treats a 10-byte packet as two 5-byte blocks, bytes 0-4 and 5-9, each sent as command type 2
     * when its first byte is not 0. The second block waits 200 ms if the first went out. The
     * return is 500 ms when the first block is sent, 300 ms when only the second is, and 0 when
     * neither is. For example, the close preset sends only its first block and returns 500. Arrays
     * shorter than 5 bytes send nothing.
     */
    private Util.DelayedSender<byte[]> commandSender = new Util.DelayedSender<>((ignored, durations) -> {
        long delay = 0;
        if (durations.length >= 5) {
            byte[] first = Util.subBytes(durations, 0, 5);
            byte[] second = durations.length >= 10 ? Util.subBytes(durations, 5, 5) : null;
            boolean hasFirst = first != null && first[0] != 0;
            boolean hasSecond = second != null && second[0] != 0;
            if (hasFirst || hasSecond) {
                if (hasFirst) {
                    delay = 200;
                }
                if (hasFirst) {
                    TaskScheduler.worker().post(() -> NetworkDialogs.sendAction(shortId, new ActContext.Command((byte) 2, first)));
                }
                if (hasSecond) {
                    TaskScheduler.worker().postDelayed(() -> NetworkDialogs.sendAction(shortId, new ActContext.Command((byte) 2, second)), delay);
                }
                // One toast per call, however many blocks were sent.
                ToastHelper.showToast(R.string.updated, false);
                delay += 300;
            }
        }
        return delay;
    });

    /**
     * What each mode of ModeAdapter.items (same order) sends, in pollTask's packet layout: the levels
     * {1, sensitivity, threshold brightness, brightness, standby brightness} (0..255, percent * 2.556)
     * and the times {2, hold s (high, low), standby s (high, low); 65535 s = forever}. commandSender
     * sends each block whose first byte is not 0. Custom sends none: pollTask sends what the screen
     * shows. Close turns sensing off (sensitivity 0).
     */
    public byte[][] presets = {
            {1, (byte) 255, 25, (byte) 255, 25, 2, 0, 30, 0, 60},                  // parking lot
            {1, (byte) 127, 51, (byte) 204, 51, 2, 0, 60, (byte) 255, (byte) 255}, // gallery
            {1, (byte) 191, 25, (byte) 255, 0, 2, 0, 15, 0, 0},                    // garden
            new byte[10],                                                          // custom
            {1, 0, 0, 0, 0, 0, 0, 0, 0, 0},                                        // close
    };

    /**
     * Rows of items line up with presets by index: position 3 is custom and position 4, the last,
     * is close.
     */
    private class ModeAdapter extends RecyclerView.Adapter {
        public int[][] items = {
                new int[]{R.drawable.mw_parking_lot, R.string.parking_lot},
                new int[]{R.drawable.mw_gallery, R.string.gallery},
                new int[]{R.drawable.mw_guarden, R.string.guarden},
                new int[]{R.drawable.mw_custom, R.string.custom},
                new int[]{R.drawable.mw_close, R.string.close},
        };

        /**
         * The holder whose icon carries the accent border; at most one is highlighted at a time.
         */
        private ModeHolder selected = null;

        @Override
        public int getItemCount() {
            return items.length;
        }

        public ModeHolder createItemHolder(ViewGroup parent, int viewType) {
            return new ModeHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_recent_grid, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindItem((ModeHolder) holder, position);
        }

        public void bindItem(ModeHolder item, final int position) {
            item.icon.setImageResource(items[position][0]);
            item.title.setText(items[position][1]);
            item.itemView.setOnClickListener(view -> {
                // A click on the mode already selected does nothing, so tapping it again sends
                // nothing.
                if (selected != item) {
                    if (selected != null) {
                        selected.icon.setBorderColor(0);
                    }
                    selected = item;
                    item.icon.setBorderColor(ThemeColors.getAccentColor());
                    // The settings area hides only for close (the last preset). The disabling
                    // cover hides only for custom (second to last), so only custom leaves the
                    // controls usable.
                    sv.setVisibility(position < presets.length - 1 ? View.VISIBLE : View.GONE);
                    disableCover.setVisibility(position != presets.length - 2 ? View.VISIBLE : View.GONE);

                    // position + 2 equals the item count only for custom (3 + 2 = 5), and that
                    // mode starts the poll every second after 1 s. Any other mode stops the poll
                    // and stamps lastChangeTime, so a poll that still runs within 3 s returns at
                    // its first check instead of sending the custom values over the preset.
                    if (position + 1 + 1 != getItemCount()) {
                        lastChangeTime = System.currentTimeMillis();
                        TaskScheduler.timer().cancel(pollRunnable);
                    } else {
                        TaskScheduler.timer().schedule(pollRunnable, 1000, 1000);
                    }
                    // With five presets and five items this always holds. Clearing lastSent makes
                    // a return to custom send its packet even if it matches the last one sent.
                    if (presets.length >= getItemCount()) {
                        lastSent = null;
                        commandSender.send(presets[position]);
                    }
                }
            });
        }

        public class ModeHolder extends RecyclerView.ViewHolder {
            RoundImageView icon;
            TextView title;

            public ModeHolder(View view) {
                super(view);
                icon = (RoundImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);

                // Every holder starts with a transparent (0) 3 dp border, so selecting a mode only
                // has to change the border color.
                icon.setBorderColor(0);
                icon.setBorderWidth((int) ToastHelper.dpToPx(3d));
                icon.setType(1);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            return createItemHolder(viewGroup, position);
        }
    }


    private long lastChangeTime = 0;
    private final long intervalMs = 3000;
    /**
     * Packet of the last send; null forces the next valid poll to send.
     */
    private byte[] lastSent = null;
    /**
     * Runs only through pollRunnable while custom is selected. It returns early within intervalMs
     * of the last change, or when any field is invalid, showing a message with the allowed range.
     * Levels are percent times 2.556, truncated: 50 gives 127.8, stored as 127; 100 gives 255.6,
     * stored as byte 0xFF.
     */
    private Util.PollTask pollTask = new Util.PollTask(-1, 0, 3000, 3000, () -> {
        if (System.currentTimeMillis() - lastChangeTime < intervalMs) {
            return;
        }
        // Bytes 0 and 5 head the two blocks commandSender splits, so both are non-zero and both
        // blocks go out.
        byte[] packet = new byte[10];
        packet[0] = 1;
        packet[5] = 2;
        int brt = -1;
        try {
            brt = Integer.parseInt(etBrt.getText().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (brt < 0 || brt > 100) {
            ToastHelper.showMessage(ToastHelper.getString(R.string.threshold_brightness) + ": " + ToastHelper.getString(R.string.not_valid) + "(" + 0 + " -" + 100 + "): " + brt, true);
            return;
        }
        packet[1] = (byte) (sbSens.getProgress() * 2.556);
        packet[2] = (byte) (brt * 2.556);
        packet[3] = (byte) (sbBrt.getProgress() * 2.556);
        packet[4] = (byte) (sbStandBrt.getProgress() * 2.556);
        int hold = -1;
        int stand = -1;
        // Both numbers share one try: if hold fails to parse, stand is never read and stays -1,
        // and the hold check rejects the packet first.
        try {
            hold = Integer.parseInt(etHold.getText().toString());
            stand = Integer.parseInt(etCustomStand.getText().toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // High byte then low byte: hold 300 (0x012C) gives 0x01, 0x2C, and standby 65535 gives
        // 0xFF, 0xFF. The bytes are written before the checks, but a failing check returns before
        // anything is sent.
        packet[6] = (byte) (hold >> 8);
        packet[7] = (byte) (hold);
        packet[8] = (byte) (stand >> 8);
        packet[9] = (byte) (stand);
        if (hold <= 0 || hold > 1800) {
            ToastHelper.showMessage(ToastHelper.getString(R.string.hold_time_after_trigger) + ": " + ToastHelper.getString(R.string.not_valid) + "(" + 1 + " -" + 1800 + "): " + hold, true);
            return;
        }
        // Standby may be 0, anything up to 1800, or exactly 65535.
        if (stand < 0 || (stand > 1800 && stand != 65535)) {
            ToastHelper.showMessage(ToastHelper.getString(R.string.sens_standby_time) + ": " + ToastHelper.getString(R.string.not_valid) + "(" + 0 + " -" + 1800 + "): " + stand, true);
            return;
        }
        // Only a changed packet is sent, so an untouched page does not send again every second.
        if (lastSent == null || !Arrays.equals(lastSent, packet)) {
            lastSent = packet;
            commandSender.send(packet);
        }
    });
    /**
     * One kept Runnable instance, so the timer's cancel can match the object that was scheduled.
     */
    private Runnable pollRunnable = () -> pollTask.trigger();

    @Override
    public void onDestroyView() {
        // the custom mode's poll reads this page's views
        TaskScheduler.timer().cancel(pollRunnable);
        super.onDestroyView();
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean hasMenu() {
        return false;
    }
}
