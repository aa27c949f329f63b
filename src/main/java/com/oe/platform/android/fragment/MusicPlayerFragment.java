/*
 * Builds the music screen: a track list, a now-playing bar with cover art and a circular progress
 * ring, a visual-mode spinner, and a record toggle that starts or stops the shared MusicService.
 * Playback state lives in the static MusicPlayer, and the screen follows it through listeners
 * registered under string keys, each of which redraws on the UI thread. A Handler polls playback
 * progress once a second. A control dialog is built on the first tap of the bar and reused after
 * that; it adds seek, previous/next and play-mode controls and keeps its own listener registered
 * only while it is shown. onStart and onStop attach and detach the service listener, and onRelease
 * removes the player listeners and stops polling.
 */
package com.oe.platform.android.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.config.AppConfig;
import com.oe.platform.android.data.MusicPlayer;
import com.oe.platform.android.service.MusicService;
import com.oe.platform.android.util.NetworkUtils;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.CircleProgressBar;
import com.peldebex.widget.wave.WaveView;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 音乐播放界面
 */
public class MusicPlayerFragment extends BaseFragment {
    private static final String TAG = MusicPlayerFragment.class.getSimpleName();

    /**
     * Polls playback progress for the ring. It is created in createContentView and cleared in
     * onRelease, so onRelease depends on createContentView having run first.
     */
    private Handler progressHandler;
    /**
     * Key for the main state listener, so onRelease removes exactly this one. The dialog registers
     * under its own key, built from shortId.
     */
    private String barTag = MusicPlayerFragment.class.getSimpleName() + "bar";
    private MusicPlayer.ColorChangeListener colorListener;
    /**
     * Both stay -1 unless the arguments supply them. They go to MusicPlayer.setDevice, to
     * musicService.setTarget, and shortId also builds the dialog's listener key.
     */
    private int shortId = -1, devType = -1;
    /**
     * Fetched again in onStart because onStop calls MusicService.release() after unregistering.
     */
    private MusicService musicService = MusicService.getInstance();
    private View recordTipLayout = null;
    private TintImageView soundIcon = null;
    private ImageView switchIcon = null;
    /**
     * Null until the first tap on the bar; later taps only call show() on it again.
     */
    private Dialog controlDialog;
    private Spinner visualModeSpinner = null;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lay_music, container, false);
        RecyclerView musicList = (RecyclerView) view.findViewById(R.id.rv_music_list);
        TImageView thumbnail = (TImageView) view.findViewById(R.id.iv_thumb);
        thumbnail.setTintColor(ThemeColors.getThemeColor());
        TextView songName = (TextView) view.findViewById(R.id.tv_music_name);
        TextView artist = (TextView) view.findViewById(R.id.tv_artist);
        soundIcon = (TintImageView) view.findViewById(R.id.iv_sound);
        switchIcon = (ImageView) view.findViewById(R.id.iv_switch);
        CircleProgressBar progressBar = (CircleProgressBar) view.findViewById(R.id.cpb_progress);
        WaveView musicWave = (WaveView) view.findViewById(R.id.mv_anim);
        RelativeLayout playListBar = (RelativeLayout) view.findViewById(R.id.rl_bar);
        String[] itemInfos = {ToastHelper.getString(R.string.music_mode_normal),
                ToastHelper.getString(R.string.music_mode_rock),
                ToastHelper.getString(R.string.music_mode_colorful),
                ToastHelper.getString(R.string.music_mode_dreamatic),
                ToastHelper.getString(R.string.music_mode_one_color)};
        visualModeSpinner = (Spinner) view.findViewById(R.id.visual_mode_spin);
        visualModeSpinner.setAdapter(UiUtils.createSpinnerAdapter(getActivity(), itemInfos));
        // Restores the stored mode without animation. The spinner position is stored directly as
        // the visual mode, so the order of itemInfos must match the mode numbers MusicPlayer uses.
        visualModeSpinner.setSelection(MusicPlayer.getVisualMode(), false);
        visualModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MusicPlayer.setVisualMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        View supportTv = view.findViewById(R.id.not_support_music_tip);

        // State lists take the first matching set, so enabled+selected (accent colour) must come
        // before enabled only. 0xa0000000 is black at alpha 160/255. The selected state is driven
        // by refreshPlaybackState.
        soundIcon.setTintColorGenerator(() -> new ColorStateList(new int[][]{
                {android.R.attr.state_enabled, android.R.attr.state_selected},
                {android.R.attr.state_enabled}
        }, new int[]{
                ThemeColors.getAccentColor(),
                0xa0000000
        }));
        recordTipLayout = view.findViewById(R.id.lay_record_tip);

        // Forwards each palette change to the wave on the UI thread. The field is kept so
        // onRelease can remove it and playerListener.onColorChanged can call it too.
        colorListener = color -> runOnUi(() -> musicWave.setColor(color.getPrimaryColor(), color.getSecondaryColor()));
        MusicPlayer.addColorListener(colorListener);

        // Without arguments the ids stay -1 and setDevice is not called at all.
        if (getArguments() != null) {
            shortId = getArguments().getInt("shortId", -1);
            devType = getArguments().getInt("devType", -1);
            MusicPlayer.setDevice(shortId, devType);
        }
        // When no tracks are cached yet, they are loaded asynchronously and bound on the UI thread
        // once the callback delivers a list. A null result leaves the list unbound.
        List<MusicPlayer.Track> tracks = MusicPlayer.getTracks();
        if (tracks == null || tracks.isEmpty()) {
            MusicPlayer.loadTracks((MusicPlayer.LoadCallback) musicList1 -> runOnUi(() -> {
                if (musicList1 != null) {
                    bindMusicList(musicList, musicList1);
                    updateNowPlaying(thumbnail, songName, artist, progressBar, MusicPlayer.getCurrentIndex());
                }
            }));
        } else {
            bindMusicList(musicList, tracks);
            updateNowPlaying(thumbnail, songName, artist, progressBar, MusicPlayer.getCurrentIndex());
        }

        // Any state or track change redraws the now-playing bar and the switch icon. It also
        // redraws the whole list, so the highlighted playing row moves to the new index.
        MusicPlayer.addStateListener(barTag, new MusicPlayer.PlayerStateListener() {
            private void refresh() {
                MusicPlayerFragment.this.runOnUi(() -> {
                    updateNowPlaying(thumbnail, songName, artist, progressBar, MusicPlayer.getCurrentIndex());
                    switchIcon.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause_two_line : R.drawable.play_triangle);
                    MusicAdapter adapter = (MusicAdapter) musicList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onStateChanged() {
                refresh();
            }

            @Override
            public void onTrackChanged(int oldPosition, int newPosition) {
                refresh();
            }

            @Override
            public void onSupportChanged(boolean isSupport) {
                // Reads MusicPlayer.isSupported() rather than the argument. The tip shows only
                // while playback is unsupported.
                supportTv.setVisibility(MusicPlayer.isSupported() ? View.GONE : View.VISIBLE);

            }
        });

        // Sets the tip's starting state, since the listener above only reacts to later changes.
        supportTv.setVisibility(MusicPlayer.isSupported() ? View.GONE : View.VISIBLE);

        switchIcon.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause_two_line : R.drawable.play_triangle);
        // Stops the record-driven service first; stopPlayback does nothing when it is not running.
        // The icon is then read back from the player, so an IOException only gets logged and the
        // icon still shows the real state.
        switchIcon.setOnClickListener(v -> {
            try {
                stopPlayback();
                MusicPlayer.togglePlay();
            } catch (IOException e) {
                e.printStackTrace();
            }
            switchIcon.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause_two_line : R.drawable.play_triangle);
        });
        progressBar.setProgressColor(ThemeColors.getThemeColor());

        // The default constructor binds the Handler to the creating thread, here the UI thread.
        // Message 0 updates the ring and reposts itself after 1000 ms, so polling runs until
        // onRelease clears the queue.
        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        progressBar.setProgress(MusicPlayer.getProgress());
                        sendEmptyMessageDelayed(0, 1000);
                        break;
                    default:
                        break;
                }
            }
        };
        progressHandler.sendEmptyMessageDelayed(0, 1000);

        // With no tracks, the tap does nothing; this also keeps the dialog's get() below from
        // running on an empty list.
        playListBar.setOnClickListener(v -> {
            if (MusicPlayer.getTracks() == null || MusicPlayer.getTracks().isEmpty()) {
                return;
            }
            if (controlDialog != null) {
                if (!controlDialog.isShowing()) {
                    controlDialog.show();
                }
            } else {
                // The lambda wires up the dialog's views. Its result is cached in controlDialog,
                // so this setup runs only once per fragment.
                controlDialog = UiUtils.showDialog(getActivity(), R.layout.dialog_music_control, (dialog, dialogView) -> {
                    TextView tvName = (TextView) dialogView.findViewById(R.id.tv_music_name);
                    ImageView ivMode = (ImageView) dialogView.findViewById(R.id.iv_play_mode);
                    TextView tvArtist = (TextView) dialogView.findViewById(R.id.tv_artist);
                    ImageView ivFold = (ImageView) dialogView.findViewById(R.id.iv_hide);
                    TImageView ivThumb = (TImageView) dialogView.findViewById(R.id.iv_thumb);
                    ivThumb.setTintColor(ThemeColors.getThemeColor());
                    TextView tvProgress = (TextView) dialogView.findViewById(R.id.tv_progress);
                    SeekBar sbProgress = (SeekBar) dialogView.findViewById(R.id.seekBar);
                    TextView tvDuration = (TextView) dialogView.findViewById(R.id.tv_duration);
                    ImageView ivPre = (ImageView) dialogView.findViewById(R.id.iv_previous);
                    ImageView ivNext = (ImageView) dialogView.findViewById(R.id.iv_next);
                    ImageView ivPlayPause = (ImageView) dialogView.findViewById(R.id.iv_switch);
                    // getCurrentIndex() is used as a list index with negatives clamped to 0, as
                    // updateNowPlaying does. The click handler only opens
                    // the dialog when the track list is non-empty.
                    MusicPlayer.Track track = MusicPlayer.getTracks().get(Math.max(0, MusicPlayer.getCurrentIndex()));
                    tvName.setText(track.name);
                    tvArtist.setText(track.artist);
                    updateModeIcon(ivMode);
                    ivMode.setOnClickListener(v15 -> {
                        // Cycles the mode 0 → 1 → 2 → 0. updateModeIcon maps 0 to single, 1 to
                        // list and anything else to random.
                        MusicPlayer.setPlayMode((MusicPlayer.getPlayMode() + 1) % 3);
                        updateModeIcon(ivMode);
                    });
                    ivFold.setOnClickListener(v14 -> {
                        dialog.dismiss();
                    });

                    // Holds the thumb weakly while the cover is decoded off the UI thread. The
                    // tint is switched on only for the default icon, not for real artwork.
                    WeakReference<TImageView> thumbRef = new WeakReference<>(ivThumb);
                    TaskScheduler.getInstance().execute(() -> {
                        Bitmap bitmap = loadCover(track.path);
                        TImageView targetImageview = thumbRef.get();
                        if (targetImageview != null) {
                            if (bitmap != null) {
                                runOnUi(() -> {
                                    targetImageview.setTint(false);
                                    targetImageview.setImageBitmap(bitmap);
                                });
                            } else {
                                runOnUi(() -> {
                                    targetImageview.setTint(true);
                                    targetImageview.setImageResource(R.drawable.ic_music_default);
                                });
                            }
                        }
                    });
                    // format() turns a Number into a Date of that many milliseconds, so 185000
                    // shows as "03:05".
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
                    tvProgress.setText(simpleDateFormat.format(MusicPlayer.getProgress()));
                    tvDuration.setText(simpleDateFormat.format(track.duration));
                    ivPre.setOnClickListener(v13 -> MusicPlayer.previous());
                    ivNext.setOnClickListener(v12 -> MusicPlayer.next());
                    ivPlayPause.setImageResource(MusicPlayer.isPlaying() ? R.drawable.pause : R.drawable.play);
                    // Like the bar's switch, this stops recording before toggling. The icon here
                    // is updated by the state listener's refresh, not in this handler.
                    ivPlayPause.setOnClickListener(v1 -> {
                        stopPlayback();
                        try {
                            MusicPlayer.togglePlay();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                    // The bar's range uses the same units as getProgress, so seekTo below gets a
                    // value that matches the player's position.
                    sbProgress.setMax((int) track.duration);
                    sbProgress.setProgress(MusicPlayer.getProgress());

                    // The dialog's own poller, separate from the field. It updates the seek bar
                    // and the text every 1000 ms, starts on show and is cleared on dismiss.
                    Handler progressHandler = new Handler() {
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 0:
                                    int progress = MusicPlayer.getProgress();
                                    sbProgress.setProgress(progress);
                                    tvProgress.setText(simpleDateFormat.format(progress));
                                    sendEmptyMessageDelayed(0, 1000);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    // With shortId 5 the key is "5dialog", and without arguments it is "-1dialog".
                    // Either way it differs from barTag, so removing one listener leaves the other
                    // in place.
                    String key = shortId + "dialog";
                    MusicPlayer.PlayerStateListener stateListener = new MusicPlayer.PlayerStateListener() {
                        @Override
                        public void onStateChanged() {
                            MusicPlayerFragment.this.runOnUi(this::refresh);
                        }

                        @Override
                        public void onSupportChanged(boolean isSupport) {

                        }

                        @Override
                        public void onTrackChanged(int oldPosition, int newPosition) {
                            MusicPlayerFragment.this.runOnUi(this::refresh);
                        }

                        // Re-reads the current track, clamping -1 to 0, and redraws its text,
                        // duration, seek range, play icon and cover. The cover is loaded on a
                        // background task.
                        protected void refresh() {
                            MusicPlayer.Track track = MusicPlayer.getTracks().get(Math.max(0, MusicPlayer.getCurrentIndex()));
                            if (track != null) {
                                tvName.setText(track.name);
                                tvArtist.setText(track.artist);
                                tvProgress.setText(simpleDateFormat.format(MusicPlayer.getProgress()));
                                tvDuration.setText(simpleDateFormat.format(track.duration));
                                sbProgress.setMax((int) track.duration);
                                if (MusicPlayer.isPlaying()) {
                                    ivPlayPause.setImageResource(R.drawable.pause);
                                } else {
                                    ivPlayPause.setImageResource(R.drawable.play);
                                }
                                TaskScheduler.getInstance().execute(() -> {
                                    Bitmap coverBitmap = loadCover(track.path);
                                    if (coverBitmap != null) {
                                        MusicPlayerFragment.this.runOnUi(() -> ivThumb.setImageBitmap(coverBitmap));
                                    } else {
                                        MusicPlayerFragment.this.runOnUi(() -> ivThumb.setImageResource(R.drawable.ic_music_default));
                                    }
                                });
                            }

                        }
                    };
                    // Stopping the poller and unregistering on dismiss, with the reverse on show,
                    // keeps the listener and the polling active only while the dialog is visible.
                    dialog.setOnDismissListener(dg -> {
                        progressHandler.removeCallbacksAndMessages(null);
                        MusicPlayer.removeStateListener(key);
                    });

                    // Starts polling, redraws straight away so stale values are not shown, then
                    // registers for later changes.
                    DialogInterface.OnShowListener onShowListener = dg -> {
                        progressHandler.sendEmptyMessageDelayed(0, 1000);
                        stateListener.onStateChanged();
                        MusicPlayer.addStateListener(key, stateListener);
                    };
                    dialog.setOnShowListener(onShowListener);
                    // Runs once by hand for this first display; later controlDialog.show() calls
                    // reach it through setOnShowListener.
                    onShowListener.onShow(dialog);

                    sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Seeks only when the thumb is released, so dragging does not send a
                            // seek for every step.
                            MusicPlayer.seekTo(seekBar.getProgress());
                        }
                    });

                });
            }
        });

        // Needs the RECORD_AUDIO permission. Stopping turns the service off before notifying the
        // player, and starting notifies the player before the service is started.
        soundIcon.setOnClickListener(v -> {
            if (!NetworkUtils.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                showToast(getString(R.string.need_record_permission));
                return;
            }
            if (musicService.isRunning()) {
                stopPlayback();
                MusicPlayer.onRecordStop();
            } else {
                MusicPlayer.onRecordStart();
                startPlayback();
            }
        });
        return (LinearLayout) view;
    }

    /**
     * Returns the embedded artwork decoded as a Bitmap. It returns null when the file has none or
     * when anything throws, and the finally block releases the retriever on every path, including
     * the early return. Callers run it on TaskScheduler, not on the UI thread.
     */
    public Bitmap loadCover(String fileName) {
        Bitmap returnApp = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(fileName);
            byte[] data = mmr.getEmbeddedPicture();
            if (data == null) {
                return null;
            }
            returnApp = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnApp;
    }

    @Override
    public boolean keepAlive() {
        return true;
    }

    @Override
    public void onFragmentResume() {
        // The service may have started or stopped while the screen was away, so the tip and icons
        // are synced again.
        super.onFragmentResume();
        refreshPlaybackState();
    }

    @Override
    public void onRelease() {
        // Drops the poller's queued messages and both listeners this fragment added, so no
        // callback keeps reaching these views.
        progressHandler.removeCallbacksAndMessages(null);
        MusicPlayer.removeColorListener(colorListener);
        MusicPlayer.removeStateListener(barTag);
        super.onRelease();
    }

    /**
     * Each call installs a new adapter over the given list, with a vertical linear layout.
     */
    private void bindMusicList(RecyclerView musicList, List<MusicPlayer.Track> songs) {
        musicList.setAdapter(new MusicAdapter(songs));
        musicList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void updateModeIcon(ImageView ivMode) {
        if (MusicPlayer.getPlayMode() == 1) {
            ivMode.setImageResource(R.drawable.mode_list);
        } else if (MusicPlayer.getPlayMode() == 0) {
            ivMode.setImageResource(R.drawable.mode_single);
        } else {
            ivMode.setImageResource(R.drawable.mode_random);
        }
    }

    /**
     * Clamps -1 to 0 so the first track shows before anything plays, and does nothing when no
     * tracks are loaded. The ring's max is the track duration, in the same units as getProgress.
     */
    private void updateNowPlaying(TImageView ivThumbnail, TextView tvSongName, TextView tvArtist, CircleProgressBar progressBar, int currPosition) {
        if (currPosition < 0) {
            currPosition = 0;
        }
        if (MusicPlayer.getTracks() == null || MusicPlayer.getTracks().isEmpty()) {
            return;
        }
        MusicPlayer.Track track = MusicPlayer.getTracks().get(currPosition);
        tvSongName.setText(track.name);
        tvArtist.setText(track.artist);
        progressBar.setMax((int) MusicPlayer.getTracks().get(currPosition).duration);
        progressBar.setProgress(MusicPlayer.getProgress());
        WeakReference<TImageView> ivThumbRef = new WeakReference<>(ivThumbnail);
        TaskScheduler.getInstance().execute(() -> {
            Bitmap bitmap = loadCover(track.path);
            final TImageView ivThumb = ivThumbRef.get();
            if (ivThumb != null) {
                if (bitmap != null) {
                    runOnUi(() -> {
                        ivThumb.setTint(false);
                        ivThumb.setImageBitmap(bitmap);
                    });
                } else {
                    runOnUi(() -> {
                        ivThumb.setTint(true);
                        ivThumb.setImageResource(R.drawable.ic_music_default);
                    });
                }
            }
        });
    }

    /**
     * Only acts when the service is idle. It passes this fragment's shortId/devType before
     * starting, then refreshes the indicators.
     */
    private void startPlayback() {
        if (!musicService.isRunning()) {
            musicService.setTarget(shortId, devType);
            musicService.start();
            refreshPlaybackState();
        }
    }

    private void stopPlayback() {
        if (musicService != null && musicService.isRunning()) {
            musicService.stop();
            refreshPlaybackState();
        }
    }

    /**
     * Fades the record tip from its current alpha towards 1 while the service runs, or 0 when it
     * does not. On start the tip is made visible at once so the fade-in can be seen. On stop it is
     * hidden after 300 ms, about when the fade ends, and isRunning is checked again so a restart
     * within that time leaves it visible. The switch icon is dimmed to 0.618 while recording.
     */
    private void refreshPlaybackState() {
        boolean isPlaying = musicService.isRunning();
        ObjectAnimator recordTipAni = ObjectAnimator.ofFloat(recordTipLayout, "alpha", recordTipLayout.getAlpha(), isPlaying ? 1.0f : 0.0f);
        recordTipAni.start();
        if (isPlaying) {
            recordTipLayout.setVisibility(musicService.isRunning() ? View.VISIBLE : View.GONE);
        }
        runOnUiDelayed(() -> {
            if (!musicService.isRunning()) {
                recordTipLayout.setVisibility(musicService.isRunning() ? View.VISIBLE : View.GONE);
            }
        }, 300);
        soundIcon.setSelected(isPlaying);
        switchIcon.setAlpha(isPlaying ? 0.618f : 1.0f);
    }

    /**
     * Service start and stop both resync the indicators. Colour changes go through colorListener,
     * which already moves the work to the UI thread.
     */
    private MusicService.ServiceListener playerListener = new MusicService.ServiceListener() {

        @Override
        public void onStarted() {
            refreshPlaybackState();
        }

        @Override
        public void onStopped() {
            refreshPlaybackState();
        }

        @Override
        public void onColorChanged(Util.UIColor uiColor) {
            if (colorListener != null) {
                colorListener.onColorChanged(uiColor);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        musicService = MusicService.getInstance();
        // Paired with the unregister in onStop.
        musicService.listeners.register(playerListener);
    }

    @Override
    public void onStop() {
        // Unregisters before MusicService.release() so the listener is not left on the released
        // instance.
        musicService.listeners.unregister(playerListener);
        MusicService.release();
        super.onStop();
    }

    /**
     * Row views are looked up once here and reused whenever the row is recycled.
     */
    protected class MusicItemHolder extends RecyclerView.ViewHolder {
        TextView sequenceView;
        TextView nameView;
        TextView artistView;
        TintImageView playingIcon;

        public MusicItemHolder(View itemView) {
            super(itemView);
            sequenceView = (TextView) itemView.findViewById(R.id.tv_sequence);
            nameView = (TextView) itemView.findViewById(R.id.tv_music_name);
            artistView = (TextView) itemView.findViewById(R.id.tv_artist);
            playingIcon = (TintImageView) itemView.findViewById(R.id.iv_playing);
        }
    }

    /**
     * Keeps the list it was given and reads its size on each call, so changes to that list appear
     * after notifyDataSetChanged.
     */
    protected class MusicAdapter extends RecyclerView.Adapter {
        private List<MusicPlayer.Track> songs;

        public MusicAdapter(List<MusicPlayer.Track> songs) {
            super();
            this.songs = songs;
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        public MusicItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.item_music, parent, false);
            MusicItemHolder holder = new MusicItemHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindItem((MusicItemHolder) holder, position);
        }

        public void bindItem(final MusicItemHolder holder, final int position) {
            // Rows are recycled, so both branches reset the icon and colours. When
            // getCurrentIndex() is -1, no row is highlighted, although the bar shows track 0.
            if (position == MusicPlayer.getCurrentIndex()) {
                holder.playingIcon.setVisibility(View.VISIBLE);
                holder.sequenceView.setTextColor(ThemeColors.getThemeColor());
                holder.nameView.setTextColor(ThemeColors.getThemeColor());
                // 当前正在播放的歌曲滚动到TextView可见范围内
                holder.nameView.setFocusable(true);
                holder.nameView.requestFocus();

            } else {
                holder.playingIcon.setVisibility(View.INVISIBLE);
                holder.sequenceView.setTextColor(getResources().getColor(R.color.black));
                holder.nameView.setTextColor(getResources().getColor(R.color.black));
            }
            holder.nameView.setText(songs.get(position).name);
            holder.artistView.setText(songs.get(position).artist);
            // Numbers are 1-based: position 0 shows "1:".
            holder.sequenceView.setText(position + 1 + ":");
            // Highlights the tapped row at once for feedback, then plays it only if it is not
            // already current, so tapping the playing row does not restart it. The full redraw
            // comes later through the bar listener.
            holder.itemView.setOnClickListener(v -> {
                holder.playingIcon.setVisibility(View.VISIBLE);
                holder.sequenceView.setTextColor(ThemeColors.getThemeColor());
                holder.nameView.setTextColor(ThemeColors.getThemeColor());
                if (position != MusicPlayer.getCurrentIndex()) {
                    try {
                        MusicPlayer.playAt(position);
                    } catch (IllegalArgumentException | IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Delegates to createItemHolder, which inflates item_music for each row.
            return createItemHolder(parent, viewType);
        }
    }

}
