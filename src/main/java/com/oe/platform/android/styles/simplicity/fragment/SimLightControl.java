/*
 * Drives the control screen for one light device or group, whose short id, group flag, title and
 * starting page come from the fragment arguments. A ViewPager builds its pages on demand: colour
 * picker, preset scenes, delay timer and music player for a device, while a group skips the timer
 * page, so music moves from index 3 to 2. Colour, scene, power and timer commands reach the target
 * through NetworkDialogs or transactions submitted to the current network. The music page
 * registers a player listener under barTag and starts a once-per-second progress handler, and
 * destroyItem or onRelease must remove both. A menu adds power, rename, delete and device details.
 */
package com.oe.platform.android.styles.simplicity.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.oe.platform.android.data.MusicPlayer;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.TimeUtil;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.CircleProgressBar;
import com.oe.platform.android.widget.CustomSeeker;
import com.oe.platform.android.widget.LightingPicker;
import com.oe.platform.android.widget.PickerView;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.Refs;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SimLightControl extends BaseFragment {

    private static final String TAG = SimLightControl.class.getSimpleName();

    /**
     * Set from the "shortId" argument, which defaults to Integer.MAX_VALUE when absent. For that
     * value a toast is shown on open, and power, rename, about, delete and timer requests do
     * nothing.
     */
    private int shortId; // 设备or组的short id
    /**
     * Groups get three pages instead of four, no clock tab, no about entry, and a member-count
     * check before a forced delete.
     */
    private boolean isGroup = false; // 表示是不是组
    /**
     * Current network taken from CoreData in createContentView. It is used to look up timers,
     * devices and groups and to submit transactions, so it must be set before any page is built.
     */
    private GlobalNetwork network;

    /**
     * These views are filled by bindViews in createContentView and can only be used after that
     * call.
     */
    @BindView(R.id.back)
    TintImageView mBack;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.more)
    TintImageView mMore;
    @BindView(R.id.colors)
    TextView mColors;
    @BindView(R.id.select_colors)
    TintImageView mSelectColors;
    @BindView(R.id.scene)
    TextView mScene;
    @BindView(R.id.select_scene)
    TintImageView mSelectScene;
    @BindView(R.id.clock)
    TextView mClock;
    @BindView(R.id.select_clock)
    TintImageView mSelectClock;
    @BindView(R.id.music)
    TextView mMusic;
    @BindView(R.id.select_music)
    TintImageView mSelectMusic;
    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.ll_scene)
    LinearLayout mLlScene;
    @BindView(R.id.ll_clock)
    LinearLayout mLlClock;
    @BindView(R.id.split2)
    View mSplit2;

    private TextView[] tabTitles; // 底部字体
    private View[] tabIndicators; // 显示图片，选中会显示

    /**
     * Holds shortId + "bar", the key the music page's player listener is added under. destroyItem
     * and onRelease remove the listener by the same key, so it must not change while that page
     * exists.
     */
    private String barTag;
    /**
     * Progress ticker of the music page. createMusicView creates it, and it is set back to null
     * when that page is destroyed or the fragment is released.
     */
    private Handler handler;

    /**
     * Decides in setTimer whether an add or a modify transaction is sent. It is set true when the
     * clock page is built and no enabled timer exists, and set false once a timer is found or a
     * save succeeds.
     */
    private boolean timerEmpty; // 定时器返回是否为空
    /**
     * Throttles colour sends in applyColor. A continuous change goes out only when isTimeout()
     * reports true, while a final change flagged nowTransfer is always sent.
     */
    Util.Timeout colorRateLimiter = new Util.Timeout(120);

    /**
     * Reads each picker's selected label as a whole number and sums the three into milliseconds.
     * For example, 1, 2 and 3 give 3,600,000 + 120,000 + 3,000 = 3,723,000. The labels are the
     * plain decimals built in createClockView.
     */
    private long parseDuration(PickerView hour, PickerView minute, PickerView second) {
        return Long.valueOf(hour.getSelectedText()) * 60 * 60 * 1000 +
                Long.valueOf(minute.getSelectedText()) * 60 * 1000 +
                Long.valueOf(second.getSelectedText()) * 1000;
    }

    /**
     * Builds the music page: a track list, a bar showing the current track with a circular
     * progress and a play switch, and a tap on the page that opens the full player dialog. It
     * registers a listener under barTag and starts the progress handler, and both outlive this
     * call until destroyItem or onRelease stops them.
     */
    private View createMusicView(ViewGroup container, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.lay_music, container, false);
        RecyclerView rvMusicList = (RecyclerView) view.findViewById(R.id.rv_music_list);
        TImageView ivThumb = (TImageView) view.findViewById(R.id.iv_thumb);
        ivThumb.setTintColor(ThemeColors.getThemeColor());
        TextView tvMusicName = (TextView) view.findViewById(R.id.tv_music_name);
        TextView tvArtist = (TextView) view.findViewById(R.id.tv_artist);
        ImageView ivSound = (ImageView) view.findViewById(R.id.iv_sound);
        ImageView ivSwitch = (ImageView) view.findViewById(R.id.iv_switch);
        CircleProgressBar cpbProgress = (CircleProgressBar) view.findViewById(R.id.cpb_progress);
        View notSupport = view.findViewById(R.id.not_support_music_tip);

        // When no tracks are cached yet, they are loaded asynchronously, and the list and bar are
        // set up through runOnUi once they arrive. A null result leaves the page empty.
        List<MusicPlayer.Track> playlist = MusicPlayer.getTracks();
        if (playlist == null || playlist.isEmpty()) {
            MusicPlayer.loadTracks(playlist1 -> {
                runOnUi(() -> {
                    if (playlist1 != null) {
                        setupMusicList(rvMusicList, playlist1);
                        bindMusicItem(ivThumb, tvMusicName, tvArtist, cpbProgress, MusicPlayer.getCurrentIndex());
                    }
                });
            });
        } else {
            setupMusicList(rvMusicList, playlist);
            bindMusicItem(ivThumb, tvMusicName, tvArtist, cpbProgress, MusicPlayer.getCurrentIndex());
        }
        // Keeps the bar in step with the player. Each state or track change rebinds the current
        // track, flips the play/pause icon and redraws the list, so the highlight of the playing
        // row moves with it.
        MusicPlayer.addStateListener(barTag, new MusicPlayer.PlayerStateListener() {
            private void refresh() {
                SimLightControl.this.bindMusicItem(ivThumb, tvMusicName, tvArtist, cpbProgress, MusicPlayer.getCurrentIndex());
                ivSwitch.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause_two_line : R.drawable.play_triangle);
                MusicAdapter sceneAdapter = (MusicAdapter) rvMusicList.getAdapter();
                if (sceneAdapter != null) {
                    sceneAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onStateChanged() {
                refresh();
            }

            @Override
            public void onTrackChanged(int state, int what) {
                refresh();
            }

            @Override
            public void onSupportChanged(boolean setDataSource) {
                notSupport.setVisibility(MusicPlayer.isSupported() ? View.GONE : View.VISIBLE);
            }
        });

        // Sets the starting state of the tip and the switch, since no callback has fired yet.
        notSupport.setVisibility(MusicPlayer.isSupported() ? View.GONE : View.VISIBLE);
        ivSwitch.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause_two_line : R.drawable.play_triangle);
        // Reads isPlaying() back after the toggle instead of inverting the icon, so the icon still
        // matches the player when togglePlay throws.
        ivSwitch.setOnClickListener(v -> {
            try {
                MusicPlayer.togglePlay();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ivSwitch.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause_two_line : R.drawable.play_triangle);
        });
        cpbProgress.setProgressColor(ThemeColors.getThemeColor());
        // The handler refreshes the circular progress once per second by posting to itself. It
        // stops when destroyItem or onRelease removes its messages.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        cpbProgress.setProgress(MusicPlayer.getProgress());
                        handler.sendEmptyMessageDelayed(0, 1000);
                        break;
                    }
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 1000);

        // Opens the full player dialog only when the current index points inside the track list.
        // For example, an index of -1 or a null list makes the tap do nothing.
        view.setOnClickListener(v -> {
            List<MusicPlayer.Track> tracks = MusicPlayer.getTracks();
            if (tracks == null || MusicPlayer.getCurrentIndex() < 0 || MusicPlayer.getCurrentIndex() >= tracks.size()) return;
            UiUtils.showDialog(getActivity(), R.layout.dialog_music_control, (dlg, dlgv) -> {
                TextView tvMusicNameDlg = (TextView) dlgv.findViewById(R.id.tv_music_name);
                ImageView ivPlayMode = (ImageView) dlgv.findViewById(R.id.iv_play_mode);
                TextView tvArtistDlg = (TextView) dlgv.findViewById(R.id.tv_artist);
                ImageView ivHide = (ImageView) dlgv.findViewById(R.id.iv_hide);
                TImageView ivThumbDlg = (TImageView) dlgv.findViewById(R.id.iv_thumb);
                ivThumbDlg.setTintColor(ThemeColors.getThemeColor());
                TextView tvProgress = (TextView) dlgv.findViewById(R.id.tv_progress);
                SeekBar seekBar = (SeekBar) dlgv.findViewById(R.id.seekBar);
                TextView tvDuration = (TextView) dlgv.findViewById(R.id.tv_duration);
                ImageView ivPrevious = (ImageView) dlgv.findViewById(R.id.iv_previous);
                ImageView ivNext = (ImageView) dlgv.findViewById(R.id.iv_next);
                ImageView ivDlgSwitch = (ImageView) dlgv.findViewById(R.id.iv_switch);

                // The click handler checked these bounds just before showing the dialog, so this
                // index lies inside the list.
                MusicPlayer.Track track = MusicPlayer.getTracks().get(MusicPlayer.getCurrentIndex());
                tvMusicNameDlg.setText(track.name);
                tvArtistDlg.setText(track.artist);

                updatePlayModeIcon(ivPlayMode);
                ivPlayMode.setOnClickListener(v1 -> {
                    // Cycles the mode 0, 1, 2, then back to 0. updatePlayModeIcon maps 0 to
                    // single, 1 to list and 2 to random.
                    MusicPlayer.setPlayMode((MusicPlayer.getPlayMode() + 1) % 3);
                    updatePlayModeIcon(ivPlayMode);
                });
                ivHide.setOnClickListener(v12 -> {
                    dlg.dismiss();
                });

                // Cover art is loaded through TaskScheduler and applied through runOnUi. The weak
                // reference lets the image view be collected if the dialog goes away first, and
                // then the bitmap is simply dropped. With no embedded picture, the tinted default
                // icon is shown.
                WeakReference<TImageView> ivThumbRef = new WeakReference<>(ivThumbDlg);
                TaskScheduler.getInstance().post(() -> {
                    final Bitmap bmp = loadCoverArt(track.path);
                    TImageView image = ivThumbRef.get();
                    if (image != null) {
                        if (bmp != null)
                            runOnUi(() -> {
                                image.setTint(false);
                                image.setImageBitmap(bmp);
                            });
                        else
                            runOnUi(() -> {
                                image.setTint(true);
                                image.setImageResource(R.drawable.ic_music_default);
                            });
                    }
                });

                // Formats a millisecond count as minutes and seconds, so 215000 shows 03:35. The
                // ticker and the listener below reuse the same formatter.
                SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.CHINA);
                tvProgress.setText(sdf.format(MusicPlayer.getProgress()));
                tvDuration.setText(sdf.format(track.duration));

                ivPrevious.setOnClickListener(v13 -> {
                    MusicPlayer.previous();
                });
                ivNext.setOnClickListener(v14 -> {
                    MusicPlayer.next();
                });
                ivDlgSwitch.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
                // Both icons are set from the state before togglePlay runs. When the player is
                // playing, the dialog and the bar both switch to the play glyph because the toggle
                // is about to pause.
                ivDlgSwitch.setOnClickListener(v15 -> {
                    if (MusicPlayer.isPlaying()) {
                        ivDlgSwitch.setImageResource(R.drawable.play);
                        ivSwitch.setImageResource(R.drawable.play_triangle);
                    } else {
                        ivDlgSwitch.setImageResource(R.drawable.pause);
                        ivSwitch.setImageResource(R.drawable.pause_two_line);
                    }
                    try {
                        MusicPlayer.togglePlay();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });

                // The seek bar is scaled to the track length, the same scale as getProgress(), so
                // its value can be passed straight to seekTo.
                seekBar.setMax((int)track.duration);
                seekBar.setProgress(MusicPlayer.getProgress());
                // Ticks once per second while the dialog is open, moving the seek bar and the
                // elapsed label. It stops only when the dismiss listener clears its messages.
                Handler innerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0: {
                                int position = MusicPlayer.getProgress();
                                seekBar.setProgress(position);
                                tvProgress.setText(sdf.format(position));
                                sendEmptyMessageDelayed(0, 1000);
                                break;
                            }
                        }
                    }
                };
                innerHandler.sendEmptyMessageDelayed(0, 1000);

                // Uses a tag separate from barTag, so the dialog's listener can be added and
                // removed without touching the bar's listener.
                String dlgTag = shortId + "dialog";
                MusicPlayer.PlayerStateListener listener = new MusicPlayer.PlayerStateListener() {
                    private void refresh() {
                        // Re-reads the current track on every call, so after next, previous or a
                        // list click the dialog shows the new name, length and cover.
                        MusicPlayer.Track track = MusicPlayer.getTracks().get(MusicPlayer.getCurrentIndex());
                        tvMusicNameDlg.setText(track.name);
                        tvArtistDlg.setText(track.artist);
                        tvProgress.setText(sdf.format(MusicPlayer.getProgress()));
                        tvDuration.setText(sdf.format(track.duration));
                        ivDlgSwitch.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
                        seekBar.setMax((int)track.duration);

                        TaskScheduler.getInstance().post(() -> {
                            final Bitmap bmp = loadCoverArt(track.path);
                            if (bmp != null)
                                runOnUi(() -> {
                                    ivThumbDlg.setImageBitmap(bmp);
                                });
                            else
                                runOnUi(() -> {
                                    ivThumbDlg.setImageResource(R.drawable.ic_music_default);
                                });
                        });
                    }

                    @Override
                    public void onTrackChanged(int oldIndex, int newIndex) {
                        refresh();
                    }

                    @Override
                    public void onSupportChanged(boolean setDataSource) { }

                    @Override
                    public void onStateChanged() {
                        refresh();
                    }
                };
                // Dismissing ends the ticker and unregisters the dialog listener. Without this,
                // both would keep updating the views of a closed dialog.
                dlg.setOnDismissListener(__ -> {
                    innerHandler.removeCallbacksAndMessages(null);
                    MusicPlayer.removeStateListener(dlgTag);
                });
                DialogInterface.OnShowListener showListener = __ -> {
                    innerHandler.sendEmptyMessageDelayed(0, 1000);
                    listener.onTrackChanged(-1, -1);
                    MusicPlayer.addStateListener(dlgTag, listener);
                };
                dlg.setOnShowListener(showListener);
                // Runs the show logic right away as well as registering it for the show event.
                // Ticking, the first refresh and listener registration therefore begin as soon as
                // the dialog is built.
                showListener.onShow(dlg);
                // Seeks only when the user lets go of the thumb. onProgressChanged is left empty,
                // so the ticker's setProgress calls never cause a seek.
                SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        MusicPlayer.seekTo(seekBar.getProgress());
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekbarListener);
            });
        });
        return view;
    }

    /**
     * Gives the list an adapter over the given tracks and a vertical linear layout. The adapter
     * keeps the list object itself, so later changes to it show after a notify.
     */
    private void setupMusicList(RecyclerView rvMusicList, List<MusicPlayer.Track> list) {
        rvMusicList.setAdapter(new MusicAdapter(list));
        rvMusicList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Maps play mode 1 to the list icon and 0 to single. Every other value, which is 2 in the
     * cycle the dialog uses, maps to random.
     */
    private void updatePlayModeIcon(ImageView ivPlayMode) {
        if (MusicPlayer.getPlayMode() == 1)
            ivPlayMode.setImageResource(R.drawable.mode_list);
        else if (MusicPlayer.getPlayMode() == 0)
            ivPlayMode.setImageResource(R.drawable.mode_single);
        else
            ivPlayMode.setImageResource(R.drawable.mode_random);
    }

    /**
     * Shows the track at position in the bar: name, artist, progress scaled to the track length,
     * and cover art loaded the same way as in the dialog. A negative index falls back to the first
     * track. A null or empty list leaves the bar untouched.
     */
    private void bindMusicItem(TImageView ivThumb, TextView tvMusicName, TextView tvArtist, CircleProgressBar cpbProgress, int position) {
        if (position < 0) {
            position = 0;
        }
        if (MusicPlayer.getTracks() != null && !MusicPlayer.getTracks().isEmpty()) {
            MusicPlayer.Track track = MusicPlayer.getTracks().get(position);
            if (track != null) {
                tvMusicName.setText(track.name);
                tvArtist.setText(track.artist);
                cpbProgress.setMax((int)MusicPlayer.getTracks().get(position).duration);
                cpbProgress.setProgress(MusicPlayer.getProgress());

                WeakReference<TImageView> ivThumbRef = new WeakReference<>(ivThumb);
                TaskScheduler.getInstance().post(() -> {
                    final Bitmap bmp = loadCoverArt(track.path);
                    TImageView image = ivThumbRef.get();
                    if (image != null) {
                        if (bmp != null)
                            runOnUi(() -> {
                                image.setTint(false);
                                image.setImageBitmap(bmp);
                            });
                        else
                            runOnUi(() -> {
                                image.setTint(true);
                                image.setImageResource(R.drawable.ic_music_default);
                            });
                    }

                });
            }
        }
    }

    /**
     * Sends a colour to shortId unless the limiter is still running and the change is not final.
     * In colour mode the full colour is sent, and otherwise only its white and brightness parts go
     * out as a WhiteColor. The context's flag is the inverse of nowTransfer, and nowTransfer is
     * also passed on to dispatchAction.
     */
    private void applyColor(Util.UIColor color, boolean colorMode, boolean nowTransfer) {
        if (colorRateLimiter.isTimeout() || nowTransfer) {
            if (colorMode) {
                NetworkDialogs.dispatchAction(shortId, new ActContext.RGBCWContext(color, nowTransfer ? false : true), nowTransfer);
            } else {
                NetworkDialogs.dispatchAction(shortId, new ActContext.RGBCWContext(new Util.WhiteColor(color.getWhite(), color.getBrightness()), nowTransfer ? false : true), nowTransfer);
            }
        }
    }

    /**
     * Builds the delay-timer page: a duration row and an on/off action row, filled in from the
     * first enabled timer when there is one. duration and implement are one-element arrays so the
     * dialog lambdas can write to them. duration stays -1 until a time is known, and setTimer
     * refuses to send with -1.
     */
    private View createClockView(ViewGroup container, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.lay_clock, container, false);
        TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
        TextView tvImplement = (TextView) view.findViewById(R.id.tv_implement);

        long[] duration = new long[1];
        duration[0] = -1;
        boolean[] implement = new boolean[1];
        DeviceTimers.DeviceRunRecord timerManager = network.findTimers(shortId);
        timerEmpty = true;
        // With no timer record, or no enabled item, the page asks the user to set one, and a later
        // save adds a new timer.
        if (timerManager == null || timerManager.enabledItems().isEmpty()) {
            tvImplement.setText(R.string.click_to_set);
        } else {
            timerEmpty = false;
            // Only the first enabled timer is read. It must be a TimerItem whose remote config
            // carries a power action, or these casts throw.
            ActContext.PowerAction r = (ActContext.PowerAction) ((DeviceTimers.RemoteNetworkConfig) ((DeviceTimers.TimerItem) timerManager.enabledItems().get(0)).getRemoteConfig()).actDesc.toAction();
            implement[0] = r.power.isOn();
            duration[0] = ((DeviceTimers.TimerItem) timerManager.enabledItems().get(0)).getDelay();
            tvTime.setText(TimeUtil.formatDuration(duration[0]));
            tvImplement.setText(implement[0] ? R.string.on : R.string.off);
        }

        // Confirm stores the picked duration and, when a timer already exists, saves it at once.
        // With no timer yet, it only records the time, which is sent once an action is picked.
        view.findViewById(R.id.ll_time).setOnClickListener(v -> {
            UiUtils.showDialog(getActivity(), R.layout.dialog_timepicker, true, (dlg, dlgv) -> {
                int totalHour = 24;
                int totalMinute = 60;
                int totalSecond = 60;
                int position = 1;
                ArrayList<String> hours = new ArrayList<>(totalHour);
                // 首项放最大值，默认选中第二项（即0）
                for (int i = 0; i < totalHour; i++) {
                    if (i == 0) {
                        hours.add("23");
                    } else {
                        hours.add(String.valueOf(i - 1));
                    }
                }
                // Minutes become 59, 0, 1, and so on up to 58, sixty labels in all, so each value
                // from 0 to 59 appears exactly once. Hours and seconds follow the same pattern.
                ArrayList<String> minutes = new ArrayList<>(totalMinute);
                for (int i = 0; i < totalMinute; i++) {
                    if (i == 0) {
                        minutes.add("59");
                    } else {
                        minutes.add(String.valueOf(i - 1));
                    }
                }
                ArrayList<String> seconds = new ArrayList<>(totalSecond);
                for (int i = 0; i < totalSecond; i++) {
                    if (i == 0) {
                        seconds.add("59");
                    } else {
                        seconds.add(String.valueOf(i - 1));
                    }
                }

                PickerView hour = (PickerView) dlgv.findViewById(R.id.hour);
                PickerView minute = (PickerView) dlgv.findViewById(R.id.minute);
                PickerView second = (PickerView) dlgv.findViewById(R.id.second);

                hour.setData(hours);
                minute.setData(minutes);
                second.setData(seconds);

                hour.setSelected(position);
                minute.setSelected(position);
                second.setSelected(position);

                dlgv.findViewById(R.id.tv_cancel).setOnClickListener(v1 -> {
                    dlg.dismiss();
                });
                dlgv.findViewById(R.id.tv_confirm).setOnClickListener(v1 -> {
                    duration[0] = parseDuration(hour, minute, second);
                    tvTime.setText(TimeUtil.formatDuration(duration[0]));
                    if (!timerEmpty) {
                        setTimer(duration[0], implement[0], timerEmpty);
                    }
                    dlg.dismiss();
                });
            });
        });


        // Choosing On or Off records the action, and the dismiss listener then saves the timer
        // with the current duration. Closing the dialog without a choice leaves clicked false, so
        // nothing is sent.
        view.findViewById(R.id.ll_implement).setOnClickListener(v -> {
            UiUtils.showDialog(getActivity(), R.layout.dialog_timer_item, (dlg, dlgv) -> {
                TextView tvFunction = (TextView) dlgv.findViewById(R.id.tv_function);
                LinearLayout lvOn = (LinearLayout) dlgv.findViewById(R.id.ll_on);
                LinearLayout llOff = (LinearLayout) dlgv.findViewById(R.id.ll_off);
                // The row's current text is carried into the dialog, and "not set" is shown when
                // that text is blank.
                String previous = tvImplement.getText().toString().trim();

                if (!TextUtils.isEmpty(previous)) {
                    tvFunction.setText(previous);
                    if (getResources().getString(R.string.on).equals(previous)) {
                        lvOn.callOnClick();
                    } else {
                        llOff.callOnClick();
                    }
                } else {
                    tvFunction.setText(getResources().getString(R.string.not_set));
                }

                boolean[] clicked = new boolean[1];
                lvOn.setOnClickListener(v1 -> {
                    tvFunction.setText(R.string.on);
                    implement[0] = true;
                    clicked[0] = true;
                    dlg.dismiss();
                });
                llOff.setOnClickListener(v1 -> {
                    tvFunction.setText(R.string.off);
                    implement[0] = false;
                    clicked[0] = true;
                    dlg.dismiss();
                });
                dlg.setOnDismissListener(v1 -> {
                    if (clicked[0]) {
                        tvImplement.setText((implement[0]) ? R.string.on : R.string.off);
                        setTimer(duration[0], implement[0], timerEmpty);
                    }
                });
            });
        });

        return view;
    }

    /**
     * Saves the device's timer. It reuses the primary entry or creates one, enables it, passes
     * duration to scheduleAfter and sets an on/off action taken from mode. isAdd picks
     * TransTimerAdd over TransTimerModi. After a successful reply the page counts as having a
     * timer, so later saves send a modify.
     */
    private void setTimer(long duration, boolean mode, boolean isAdd) {
        if (shortId != Integer.MAX_VALUE) {
            if (duration == -1) {
                UiUtils.showToast(R.string.please_set_delay, 0);
                return;
            }
            DeviceTimers.DeviceRunRecord t = network.findTimers(shortId);
            if (t != null) {
                DeviceTimers.TimerItem ti = (DeviceTimers.TimerItem) t.primaryEntry();
                if (ti == null) {
                    ti = t.createTimer(0); // 默认设置为立即执行，后面修改
                }
                ti.isEnabled = true;
                ti.scheduleAfter(duration);
                DeviceTimers.RemoteNetworkConfig di = ti.getRemoteConfig();
                di.actDesc = new DeviceTimers.ConfigKeyBase.OnOffType(mode);

                DeviceTimers.Device ds = NetworkDialogs.getDeviceByShortId(shortId);
                // Nothing is sent when the device cannot be found or is invalid.
                if (isInvalid(ds)) return;
                NetTrans trans;
                if (isAdd) {
                    trans = new NetTrans.TransTimerAdd(ds.devId, ti);
                } else {
                    trans = new NetTrans.TransTimerModi(ds.devId, ti);
                }
                // Error 0 means success. Any other code shows the failure text followed by
                // errorMsg.
                trans.setCallback((trans1, error, errorMsg) -> {
                    if (error == 0) {
                        UiUtils.showToast(R.string.operate_success, 0);
                        timerEmpty = false;
                    } else {
                        UiUtils.showToast(getResources().getString(R.string.operate_failed) + " : " + errorMsg, 0);
                    }
                });
                network.transProcessor.submit(trans);
            } else {
                // No timer record for this id leads to a prompt to check that the device supports
                // timers.
                UiUtils.showToast(getString(R.string.confirm_device_support_timer), 0);
            }
        }

    }

    /**
     * Builds the scene page as a three-column grid of the fixed presets in SceneAdapter.
     */
    private View createSceneView(ViewGroup container, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.lay_scene, container, false);
        RecyclerView rvScene = (RecyclerView) view.findViewById(R.id.rv_scene);
        SceneAdapter sceneAdapter = new SceneAdapter();
        rvScene.setAdapter(sceneAdapter);
        rvScene.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        return view;
    }

    /**
     * Builds the colour page and picks the picker mode from the target's light type. It wires the
     * mode switch, the picker and the brightness bar so that every change is sent to shortId.
     */
    private View createColorsView(ViewGroup container, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.lay_colors, container, false);
        LightingPicker picker = (LightingPicker) view.findViewById(R.id.lighting_picker);
        ImageView switchMode = (ImageView) view.findViewById(R.id.switch_mode);
        CustomSeeker brightness = (CustomSeeker) view.findViewById(R.id.brightness);
        // type is a one-element array so the switch listener can read it. It stays lightRgbcw for
        // groups and for the MAX_VALUE id.
        int[] type = {DeviceTimers.DeviceCatalog.LightType.lightRgbcw};
        // Groups and the MAX_VALUE id get colour mode 0 without any device lookup.
        if (isGroup || shortId == Integer.MAX_VALUE) {
            picker.setMode(0);
        } else {
            DeviceTimers.Device ds = NetworkDialogs.getDeviceByShortId(shortId);
            // An unknown or invalid device gets a blank page instead of the picker.
            if(isInvalid(ds))
                return new View(getContext());
            type[0] = ds.getNetworkIndex();
            if (DeviceTimers.DeviceCatalog.LightType.isRgbLight(type[0])) {
                picker.setMode(0);
            }
            // The colour/white switch is shown only for types that are both RGB and white. For
            // lightW, mode 5 also hides the brightness bar.
            if (DeviceTimers.DeviceCatalog.LightType.isRgbLight(type[0]) && DeviceTimers.DeviceCatalog.LightType.isWhiteLight(type[0])) {
                switchMode.setVisibility(View.VISIBLE);
            } else {
                switchMode.setVisibility(View.GONE);
            }
            if (type[0] == DeviceTimers.DeviceCatalog.LightType.lightCw) { // 冷暖光
                picker.setMode(3);
            }
            if (type[0] == DeviceTimers.DeviceCatalog.LightType.lightW) {
                picker.setMode(5);
                brightness.setVisibility(View.GONE);
            }
        }
        picker.setVisibility(View.VISIBLE);
        // The switch shows as selected whenever the picker is in any mode other than 0.
        switchMode.setSelected(picker.getMode() == 0 ? false : true);
        switchMode.setOnClickListener(v -> {
            ToastHelper.Anim.press(v).start();
            switchMode.setSelected(!switchMode.isSelected());
            // Deselecting returns to mode 0. Selecting picks mode 5 for lightRgbw and mode 3 for
            // every other type. The brightness bar is hidden only in mode 5.
            picker.setMode(!switchMode.isSelected() ?
                    0 :
                    type[0] == DeviceTimers.DeviceCatalog.LightType.lightRgbw ? 5 : 3);
            if (picker.getMode() == 5) {
                brightness.setVisibility(View.GONE);
            } else {
                brightness.setVisibility(View.VISIBLE);
            }
        });

        // Holds the brightness from the seek bar, shared by the colour listener and the seek bar
        // listener. It starts at 1 to match the seek bar's initial value.
        Refs.StringRef<Double> lastBrightness = new Refs.StringRef<>(0d);
        lastBrightness.value = 1d;
        picker.colorListeners.add((color, nowTransfer) -> {
            // Mode 5 sends the picker's white value as WhiteColor(0, white) straight through
            // sendAction, so it skips the limiter. Other modes go through applyColor at the stored
            // brightness, where mode 0 selects the full-colour path.
            if (picker.getMode() == 5) {
                NetworkDialogs.sendAction(shortId, new ActContext.RGBCWContext(new Util.WhiteColor(0, color.getWhite())));
            } else {
                applyColor(picker.toColor(lastBrightness.value), picker.getMode() == 0, nowTransfer);
            }
        });
        brightness.setProgress(1);
        // Moving the brightness rebuilds the picker's colour with the new value and sends it under
        // the same limiter.
        brightness.setOnSeekBarChangeListener((progress, nowTransfer) -> {
            lastBrightness.value = progress;
            applyColor(picker.toColor(lastBrightness.value), picker.getMode() == 0, nowTransfer);
        });
        return view;
    }

    /**
     * Resets every tab title to the normal text colour and hides every indicator, then highlights
     * the tab at position in the theme colour. position must be below tabTitles.length, which is
     * 4.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitles[i].setTextColor(getResources().getColor(R.color.simplicityTextColor));
            tabIndicators[i].setVisibility(View.GONE);
        }

        tabTitles[position].setTextColor(ThemeColors.getThemeColor());
        tabIndicators[position].setVisibility(View.VISIBLE);
    }

    /**
     * Binds the views, reads the arguments, wires the menu, then builds the pager and tabs. The
     * arguments come first because mLlClock's visibility, the page count and barTag all depend on
     * them.
     */
    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_device_control, container, false);
        unbinder = bindViews(this, contentView);
        network = CoreData.getInstance().networkManager.getCurrentNetwork();

        mBack.setOnClickListener(v -> {
            goBack();
        });

        int toPage = -1;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing "shortId" becomes Integer.MAX_VALUE, which the rest of the screen treats
            // as having no real target.
            shortId = bundle.getInt("shortId", Integer.MAX_VALUE);
            barTag = shortId + "bar";
            isGroup = bundle.getBoolean("isGroup", false);
            mTitle.setText(bundle.getString("name"));
            toPage = bundle.getInt("toPage", -1);
        }

        if (this.shortId == Integer.MAX_VALUE) {
            UiUtils.showToast(R.string.no_response_for_sample_device, 0);
        }

        MusicPlayer.setDevice(this.shortId, NetworkDialogs.valueOrDefault(this.shortId, DeviceTimers.DeviceCatalog.LightType.lightRgbcw, -1));

        // On the MAX_VALUE id, the menu's on, off, rename and about entries do nothing.
        mMore.setOnClickListener(v -> {
            UiUtils.showDialog(getActivity(), R.layout.dialog_control_more, true, (dialog, dialogView) -> {
                dialogView.findViewById(R.id.off).setOnClickListener(v1 -> {
                    if (this.shortId != Integer.MAX_VALUE) {
                        NetworkDialogs.sendAction(this.shortId, new ActContext.PowerAction(false));
                    }
                });
                dialogView.findViewById(R.id.on).setOnClickListener(v1 -> {
                    if (this.shortId != Integer.MAX_VALUE) {
                        NetworkDialogs.sendAction(this.shortId, new ActContext.PowerAction(true));
                    }
                });
                dialogView.findViewById(R.id.rl_delete).setOnClickListener(v1 -> {
                    dialog.dismiss();
                    // Id 0 cannot be deleted and shows a toast. The MAX_VALUE id is ignored with
                    // no message.
                    if (this.shortId == 0) {
                        UiUtils.showToast(R.string.cannot_edit_all, 0);
                        return;
                    }
                    if (this.shortId == Integer.MAX_VALUE) {
                        return;
                    }
                    // Shared by both delete buttons. Codes 0, 1, 2 and 5 map to the success,
                    // timeout, error and failed texts, and any other code shows the returned
                    // message em. Only success leaves the screen.
                    final AsyncTaskQueue.ErrorListener<NetTrans> delTransCallback = (t, ec, em) -> {
                        int toastRef;
                        switch (ec) {
                            case 0:
                                toastRef = R.string.delete_success;
                                break;
                            case 1:
                                toastRef = R.string.delete_timeout;
                                break;
                            case 2:
                                toastRef = R.string.delete_error;
                                break;
                            case 5:
                                toastRef = R.string.delete_failed;
                                break;
                            default:
                                toastRef = -1;
                                break;
                        }
                        if (toastRef == -1)
                            UiUtils.showToast(em, 0);
                        else
                            UiUtils.showToast(toastRef, 0);
                        if (ec == 0) {
                            goBack();
                        }
                    };
                    // Offers two ways to delete. The negative button sends TransDeviceDel(devId)
                    // and refuses a group that still has members. The positive button sends
                    // TransDeviceDel(devId, true), or TransGroupDel with no member check.
                    new android.support.v7.app.AlertDialog.Builder(getActivity())
                            .setMessage(R.string.mes_delete_device)
                            .setNegativeButton(R.string.force_delete, (dlg, which) -> {
                                dlg.dismiss();
                                NetTrans trans;
                                if (!isGroup) {
                                    trans = new NetTrans.TransDeviceDel(network.findDevice(this.shortId).devId);
                                } else {
                                    UniId groupId = network.findGroup(this.shortId).groupId;
                                    if (network.getGroupMemberCount(groupId) > 0) {
                                        UiUtils.showToast(R.string.group_not_empty, false);
                                        return;
                                    }
                                    trans = new NetTrans.TransGroupDel(groupId);
                                }
                                trans.setCallback(delTransCallback);
                                network.transProcessor.submit(trans);
                                UiUtils.showToast(R.string.deleting, 0);
                            })
                            .setPositiveButton(R.string.delete, (dlg, which) -> {
                                dlg.dismiss();
                                NetTrans trans;
                                if (!isGroup) {
                                    trans = new NetTrans.TransDeviceDel(network.findDevice(this.shortId).devId, true);
                                } else {
                                    trans = new NetTrans.TransGroupDel(network.findGroup(this.shortId).groupId);
                                }
                                trans.setCallback(delTransCallback);
                                network.transProcessor.submit(trans);
                                UiUtils.showToast(R.string.deleting, 0);
                            })
                            .show();

                    });
                // Switches the labels between device and group wording.
                TextView tvModify = dialogView.findViewById(R.id.tv_modify);
                tvModify.setText(!isGroup ? R.string.modify_device_name : R.string.modify_group_name);
                TextView tvDelete = dialogView.findViewById(R.id.tv_delete);
                tvDelete.setText(!isGroup?R.string.delete_device:R.string.delete_group);
                // Opens SimConfirmFragment with isGroup and shortId.
                dialogView.findViewById(R.id.rl_modify_name).setOnClickListener(v1 -> {
                    dialog.dismiss();
                    if (this.shortId != Integer.MAX_VALUE) {
                        Bundle __bundle = new Bundle();
                        __bundle.putBoolean("isGroup",isGroup);
                        __bundle.putInt("shortId",shortId);
                        startFragment(SimConfirmFragment.class, __bundle);
                    }
                });
                // The about row exists only for devices. A tap opens SimAboutDevice and a long
                // press opens SendMessageFragment. For groups both listeners are null and the row
                // is hidden.
                RelativeLayout rlAbout = (RelativeLayout) dialogView.findViewById(R.id.rl_about);
                rlAbout.setOnClickListener(isGroup ? null : v1 -> {
                    dialog.dismiss();
                    if (this.shortId != Integer.MAX_VALUE) {
                        Bundle __bundle = new Bundle();
                        __bundle.putInt("shortId", shortId);
                        startFragment(SimAboutDevice.class, __bundle);
                    }
                });
                rlAbout.setOnLongClickListener(!isGroup ? v1 -> {
                    dialog.dismiss();
                    if (this.shortId != Integer.MAX_VALUE) {
                        Bundle __bundle = new Bundle();
                        __bundle.putInt("shortId", shortId);
                        startFragment(SendMessageFragment.class, __bundle);
                    }
                    return true;
                } : null);
                rlAbout.setVisibility(isGroup ? View.GONE : View.VISIBLE);
            });
        });

        // Hides the clock tab for groups, while tabTitles and tabIndicators still hold four
        // entries each.
        mLlClock.setVisibility(isGroup?View.GONE:View.VISIBLE);
        tabTitles = new TextView[]{mColors, mScene, mClock, mMusic};
        tabIndicators = new View[]{mSelectColors, mSelectScene, mSelectClock, mSelectMusic};
        // Pages run colours, scenes, clock, music for a device. A group has three pages, and its
        // position 2 builds the music page.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return isGroup ? tabTitles.length - 1 : tabTitles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                switch (position) {
                    case 0: {
                        view = createColorsView(container, inflater);
                        break;
                    }
                    case 1: {
                        view = createSceneView(container, inflater);
                        // Groups also hide mSplit2 when the scene page is built.
                        if(isGroup) mSplit2.setVisibility(View.GONE);
                        break;
                    }
                    case 2: {
                        if (isGroup) {
                            view = createMusicView(container, inflater);
                        } else {
                            view = createClockView(container, inflater);
                        }
                        break;
                    }
                    case 3: {
                        view = createMusicView(container, inflater);
                        break;
                    }
                    default:
                        break;
                }
                if (view != null)
                    container.addView(view);
                return view;
            }

            // Removing the music page, at position 2 for a group and 3 for a device, unregisters
            // the bar listener, stops its ticker and leaves handler null. Every other page is only
            // taken out of the container.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                if (isGroup) {
                    if (position == 2) {
                        MusicPlayer.removeStateListener(barTag);
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                    }
                } else {
                    if (position == 3) {
                        MusicPlayer.removeStateListener(barTag);
                        handler.removeCallbacksAndMessages(null);
                        handler = null;
                    }
                }
            }
        });
        // Swipes update the tab highlight through onPageSelected, while tab clicks below set the
        // page and the highlight directly.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        for (int i = 0; i < tabTitles.length; i++) {
            // Copies the index on each pass, because a lambda can only capture effectively final
            // locals, and this way each listener keeps its own page.
            int position = i;
            tabTitles[i].setOnClickListener(v -> {
                mPager.setCurrentItem(position);
                selectTab(position);
            });
        }

        // toPage counts pages in device order, so a group subtracts one. For example, toPage 3 for
        // music opens page 2. selectTab then highlights whichever page is current.
        if(toPage != -1)
            mPager.setCurrentItem(isGroup?toPage-1:toPage);
        selectTab(mPager.getCurrentItem());
        return (LinearLayout) contentView;
    }

    // 获取id3标签的封面
    public Bitmap loadCoverArt(String pathName) {
        // Returns the embedded picture decoded as a Bitmap, or null when the file has none, cannot
        // be read or fails to decode. The retriever is released in every case, and errors from
        // release are only logged.
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retr.setDataSource(pathName);
            byte[] coverBytes = retr.getEmbeddedPicture();
            if(coverBytes != null) {
                bitmap = BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Holds one scene tile's icon, title and root view. The root view takes the click that sends
     * the scene.
     */
    class SceneHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        View rootView;

        public SceneHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            this.rootView = itemView;
        }

    }
    /**
     * Holds one track row: its 1-based number, name, artist and playing marker.
     */
    class MusicHolder extends RecyclerView.ViewHolder {

        TextView tvSequence;
        TextView tvMusicName;
        TextView tvArtist;
        TintImageView ivPlaying;

        public MusicHolder(View itemView) {
            super(itemView);
            tvSequence = (TextView) itemView.findViewById(R.id.tv_sequence);
            tvMusicName = (TextView) itemView.findViewById(R.id.tv_music_name);
            tvArtist = (TextView) itemView.findViewById(R.id.tv_artist);
            ivPlaying = (TintImageView) itemView.findViewById(R.id.iv_playing);
        }

    }

    /**
     * Serves the nine presets. sceneIcons and sceneColors are read at the same position, so a
     * preset added to one must be added to the other in the same order.
     */
    private class SceneAdapter extends RecyclerView.Adapter {

        // 图标和标题
        final int[][] sceneIcons = new int[][]{
                {R.drawable.read, R.string.read},
                {R.drawable.sport, R.string.sport},
                {R.drawable.dinner, R.string.dinner},
                {R.drawable.sleep, R.string.sleep},
                {R.drawable.thinking, R.string.thinking},
                {R.drawable.work, R.string.work},
                {R.drawable.party, R.string.party},
                {R.drawable.alarm, R.string.alarm},
                {R.drawable.love, R.string.love},
        };
        /**
         * Each scene holds a list of steps, each step seven numbers, passed unchanged to
         * RGBCWContext.fromSteps. Scenes have between one and eight steps.
         */
        final double[][][] sceneColors = new double[][][]{
                {
                        {0.0, 0, 0, 0.8, 0.8, 1.0, 1.0},
                },
                {
                        {0.01, 1.0, 1.0, 0, 0, 1.0, 0},
                        {0.05, 1.0, 1.0, 0, 0, 1.0, 0},
                        {0.01, 1.0, 1.0, 0, 0, 1.0, 0},
                },
                {
                        {0, 0, 0, 0.7, 1.0, 3.0, 6.0},
                        {0, 0, 0, 0.5, 1.0, 3.0, 6.0},
                        {0, 0, 0, 0.7, 1.0, 3.0, 0},
                },
                {
                        {0, 0, 0, 0.8, 0.1, 1.0, 1.0},
                },
                {
                        {0, 0, 0, 0.1, 0.5, 1.0, 1.0},
                },
                {
                        {0, 0, 0, 0.5, 1.0, 1.0, 1.0},
                },
                {
                        {0, 1.0, 1.0, 0.0, 0.0, 0, 0.05},
                        {0, 0, 0, 0, 0.1, 0, 0.3},
                        {0.333, 1.0, 1.0, 0.0, 0.0, 0, 0.05},
                        {0, 0, 0, 0, 0.1, 0, 0.3},
                        {0.666, 1.0, 1.0, 0.0, 0.0, 0, 0.05},
                        {0, 0, 0, 0, 0.1, 0, 0.3},
                        {0.8333, 1.0, 1.0, 0.0, 0.0, 0, 0.05},
                        {0, 0, 0, 0, 0.1, 0, 0.3},
                },
                {
                        {0, 1.0, 1.0, 0, 0, 0, 1.0},
                        {0.67, 1.0, 1.0, 0, 0, 0, 1.0},
                },
                {
                        {0.85, 0.55d, 1.0, 0, 0, 3, 2},
                        {0.85, 0.35d, 1.0, 0, 0, 3, 2},
                        {0.87, 0.55d, 1.0, 0, 0, 3, 2},
                        {0.87, 0.35d, 1.0, 0, 0, 3, 2},
                },
        };

        @Override
        public int getItemCount() {
            return sceneIcons.length;
        }

        @Override
        public SceneHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((SceneHolder) holder, position);
        }

        public SceneHolder createHolder(ViewGroup parent, int viewType) {
            SceneHolder holder = new SceneHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_scene, parent, false));
            return holder;
        }

        /**
         * Sets the icon and title, plus a click that plays the press animation and sends the
         * scene's steps to shortId. A position beyond sceneIcons leaves the holder unbound.
         */
        public void bindHolder(SceneHolder holder, int position) {
            if (position < sceneIcons.length) {
                int[] resources = sceneIcons[position];
                holder.icon.setImageResource(resources[0]);
                holder.title.setText(resources[1]);
                holder.rootView.setOnClickListener(v -> {
                    ToastHelper.Anim.press(v).start();
                    ActContext.RGBCWContext context = ActContext.RGBCWContext.fromSteps(sceneColors[position]);
                    NetworkDialogs.sendAction(shortId, context);
                });
            }
        }

    }
    /**
     * Lists the tracks it was given, highlighting the one at MusicPlayer's current index. A tap on
     * a row starts that track.
     */
    private class MusicAdapter extends RecyclerView.Adapter {

        private List<MusicPlayer.Track> musicList;

        public MusicAdapter(List<MusicPlayer.Track> list) {
            musicList = list;
        }

        @Override
        public int getItemCount() {
            return musicList.size();
        }

        @Override
        public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((MusicHolder) holder, position);
        }

        public MusicHolder createHolder(ViewGroup parent, int viewType) {
            MusicHolder musicHolder = new MusicHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_music, parent, false));
            return musicHolder;
        }

        /**
         * The playing row gets the theme colour, the marker and focus, and every other row is
         * reset to black with the marker hidden. Resetting matters because holders are reused. The
         * number shown is 1-based, so position 0 reads "1:".
         */
        public void bindHolder(final MusicHolder holder, final int position) {
            if (position == MusicPlayer.getCurrentIndex()) {
                holder.ivPlaying.setVisibility(View.VISIBLE);
                holder.tvSequence.setTextColor(ThemeColors.getThemeColor());
                holder.tvMusicName.setTextColor(ThemeColors.getThemeColor());
                holder.tvMusicName.setFocusable(true);
                holder.tvMusicName.requestFocus();
            } else {
                holder.ivPlaying.setVisibility(View.INVISIBLE);
                holder.tvSequence.setTextColor(SimLightControl.this.getResources().getColor(R.color.black));
                holder.tvMusicName.setTextColor(SimLightControl.this.getResources().getColor(R.color.black));
            }
            holder.tvMusicName.setText(musicList.get(position).name);
            holder.tvArtist.setText(musicList.get(position).artist);
            holder.tvSequence.setText((position + 1) + ":");
            // Highlights the tapped row at once and plays it only when it is not already current.
            // The other rows are redrawn when the bar listener's refresh calls
            // notifyDataSetChanged on a player change.
            holder.itemView.setOnClickListener(v -> {
                holder.ivPlaying.setVisibility(View.VISIBLE);
                holder.tvSequence.setTextColor(ThemeColors.getThemeColor());
                holder.tvMusicName.setTextColor(ThemeColors.getThemeColor());
                if (position != MusicPlayer.getCurrentIndex()) {
                    try {
                        MusicPlayer.playAt(position);
                    } catch ( IllegalArgumentException | IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Undoes the music page's setup in case the fragment goes away while that page still exists.
     * The null check covers a handler already cleared by destroyItem or never created.
     */
    @Override
    public void onRelease() {
        MusicPlayer.removeStateListener(barTag);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onRelease();
    }
}
