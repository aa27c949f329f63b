/*
 * Shows the rooms of the current network as swipeable pages with tabs, plus a drop-down grid where
 * rooms can be reordered by dragging, deleted, or exported as labelled QR code images. reloadRooms
 * fetches the rooms in the background, attaches each room's stored sequence number, sorts by it
 * and publishes the list on the UI thread. Network tag events then add, remove or update entries
 * in place. The pager reads the fragment's list directly, while the grid holds a copy that shares
 * the same SeqItem objects, so a drag rewrites seq values that the next sort applies to the pages.
 * onStop saves the order, and the export walks the rooms one share request at a time.
 */
package com.oe.platform.android.styles.sim;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.store.SeqStore;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.callback.CoverSelectListener;
import com.oe.platform.android.styles.sim.room.RoomView;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.widget.LoadingDialog;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetworkShareManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SimRoomFragment extends BaseFragment2 implements View.OnClickListener
{
    private static final String TAG = SimRoomFragment.class.getSimpleName();

    // 房间相关
    private List<SeqItem> rooms = new ArrayList<>();
    /**
     * Store created with the name "roomSeq"; reloadRooms reads a seq per network id and tag id
     * from it, and onStop writes a copy of the current list back.
     */
    private SeqStore seqStore = new SeqStore("roomSeq");

    // UI相关 -----------------------------------------------------------------------------------------------------------
    // 标题
    private RelativeLayout titleBar;
    private TintImageView backButton;

    private TextView titleText;
    private TintImageView bleStateIcon;
    private TextView bleStateText;

    private ImageView addButton;
    private ImageView dropdownButton;

    // 房间分页区
    private ViewPager contentPager;
    /**
     * Stays null when createContentView finds no network, which is why onNetworkUpdated,
     * refreshPager, onStart and onStop check it before use.
     */
    private RoomPagerAdapter pagerAdapter;
    /**
     * Also null without a network; the delayed reselect calls in onStart and onResume check for
     * that.
     */
    private ViewPager.SimpleOnPageChangeListener pageListener;
    /**
     * Shown whenever rooms is empty and hidden otherwise, updated after each reload and after each
     * tag event.
     */
    private LinearLayout emptyView;

    // 导航区
    private TabLayout tabLayout;

    // 房间列表区
    private LinearLayout seqLayout;
    private TextView seqTip;
    private TextView editButton;
    private RecyclerView seqList;
    /**
     * Holds its own list, filled by setRooms with the same SeqItem objects as rooms, so seq
     * changes made while dragging are visible to the fragment.
     */
    private RoomAdapter seqAdapter;

    // 二维码导出
    private android.support.v7.app.AlertDialog shareTypeDialog;
    /**
     * Formats the moment an export starts into the name of that export's directory.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Format string with one slot: it is filled with an empty string when the progress dialog is
     * created and with "name(i/total)" for each room.
     */
    private String generatingMessage;
    /**
     * Created on the first export and reused afterwards, so its cancel button and cancelled flag
     * are wired up only once.
     */
    private ProgressDialog progressDialog;
    private TextView exportButton;

    /**
     * total is the room count taken at reset, savedCount counts PNG files written and
     * processedCount counts share answers handled; the final message reports savedCount out of
     * total.
     */
    private int total, savedCount, processedCount;
    /**
     * Set by the progress dialog's cancel button and read by exportFrom before each room, so an
     * export stops once the current room's answer arrives.
     */
    private boolean cancelled;

    // 辅助 -------------------------------------------------------------------------------------------------------------
    private boolean visible = false;

    /**
     * Registered at the end of createContentView and again in onStart, and removed in onStop, so
     * tag events are applied only while the fragment is started.
     */
    private NetworkDispatcher.NetworkListenerAdapter networkListener =
            new NetworkDispatcher.NetworkListenerAdapter() {
                @Override
                public void onOpened(GlobalNetwork network) {
                    super.onOpened(network);
                    // The network field is refreshed from getNetwork first, and rooms are reloaded
                    // only when the network that opened has the same self id.
                    SimRoomFragment.this.network = getNetwork();
                    if (network != null && network.getSelfId().equals(SimRoomFragment.this.network.getSelfId())) {
                        reloadRooms();
                    }
                }

                @Override
                public void onTagChanged(GlobalNetwork network, DeviceTimers.Tag room, int action) {
                    // Events from any other network are dropped.
                    if (network == null || !SimRoomFragment.this.network.getSelfId().equals(network.getSelfId())) {
                        return;
                    }
                    // The list changes run on the UI thread because both adapters read rooms
                    // there.
                    runOnUi(() -> {
                        boolean appended = true;
                        // SeqItem equality looks only at the room, so this probe with seq 0 finds
                        // an existing entry whatever its stored seq is.
                        SeqItem item = new SeqItem(room, 0);
                        // Action 1 removes the room, action 0 appends it if it is not already
                        // there, and action 2 swaps in the new Tag object; other values only
                        // refresh the grid and the empty view.
                        if (action == 1) {
                            if (rooms.contains(item)) {
                                rooms.remove(item);
                                refreshPager();
                            }
                        } else if (action == 0) {
                            appended = rooms.indexOf(item) == -1;
                            if (appended) {
                                // A new room goes after the last entry: if the last item has seq 4
                                // the new one gets 5, and an empty list starts at 0.
                                int seq = rooms.isEmpty() ? 0 : rooms.get(rooms.size() - 1).seq + 1;
                                item.seq = seq;
                                rooms.add(item);
                                refreshPager();
                            }
                        } else if (action == 2) {
                            int index = rooms.indexOf(item);
                            if (index == -1) {
                                return;
                            }
                            // An update keeps the item's seq and position and does not refresh the
                            // pager; pages pick up the new Tag when they are next bound.
                            rooms.get(index).room = room;
                        }

                        // The grid copy is rebuilt for every action, including an action 1 or 0
                        // that changed nothing.
                        seqAdapter.setRooms(rooms);

                        emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
                    });
                }
            };

    /**
     * Loads tags off the UI thread, pairs each with its stored seq, sorts them and swaps the
     * result into rooms on the UI thread.
     */
    private void reloadRooms() {
        runInBackground(() -> {
            List<DeviceTimers.Tag> list = network.listTags();
            List<SeqItem> items = new ArrayList<>();
            try {
                for (DeviceTimers.Tag tag : list) {
                    items.add(new SeqItem(tag, seqStore.getSeq(network.getSelfId(), tag.tagId)));
                }
            } catch (Exception e) {
                // If any seq lookup throws, every room falls back to seq 0; since Collections.sort
                // is stable, the rooms then keep the order listTags returned.
                items.clear();
                for (DeviceTimers.Tag tag : list) {
                    items.add(new SeqItem(tag, 0));
                }
            }

            // Sorts ascending by seq, so stored seqs 2, 0, 1 display as the rooms stored with 0,
            // 1, 2.
            Collections.sort(items);
            runOnUi(() -> {
                // The field gets a new list object; the pager adapter and the listener read the
                // field each time, so they see it at once.
                rooms = items;

                emptyView.setVisibility(rooms.isEmpty() ? View.VISIBLE : View.GONE);
                pagerAdapter.notifyDataSetChanged();

                seqAdapter.setRooms(rooms);
            });
        });
    }

    private void refreshPager() {
        if (pagerAdapter != null) {
            // A pager that had no pages gets a fresh adapter set on it rather than a change
            // notification; otherwise its live pages are rebuilt through notifyDataSetChanged.
            if (pagerAdapter.getCount() == 0) {
                pagerAdapter = new RoomPagerAdapter();
                contentPager.setAdapter(pagerAdapter);
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setupPager() {
        pagerAdapter = new RoomPagerAdapter();
        contentPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(contentPager);
        // Unselected tab text is black and the selected tab and its indicator use the theme
        // accent.
        int color = ThemeColors.getAccentColor();
        tabLayout.setSelectedTabIndicatorColor(color);
        tabLayout.setTabTextColors(0xff000000, color);

        // Tapping a room in the grid jumps the pager to that position and closes the drop-down by
        // replaying the arrow's click.
        seqAdapter.setItemClickListener(index -> {
            // The grid keeps its own list, so its index is checked against the pager's count
            // before use.
            if (index < pagerAdapter.getCount()) {
                contentPager.setCurrentItem(index);
                dropdownButton.callOnClick();
            }
        });
    }

    /**
     * Only admin users may export; the counters are reset before the empty-list check so they
     * match the current rooms.
     */
    private void showExportDialog() {
        if (!network.isAdminUser()) {
            showToast(R.string.admin_permission_req);
            return;
        }

        resetExportState();
        if (rooms == null || rooms.isEmpty()) {
            showToast(R.string.no_room_now);
            return;
        }

        // The chooser dialog is built once; its show listener binds both options every time it is
        // shown.
        if (shareTypeDialog == null) {
            shareTypeDialog = new android.support.v7.app.AlertDialog.Builder(App.activity)
                    .setView(R.layout.dialog_choose_share_type).create();
            shareTypeDialog.setOnShowListener(dialog -> {
                // Both options share this listener, and the id of the tapped view decides hard
                // mode.
                View.OnClickListener clickListener = v -> {
                    dialog.dismiss();
                    // Each export writes into a new directory named by the current time, e.g.
                    // .../peldebex/qrcode/2000-01-02 03:04:05.
                    File qrCodeDir = new File(Environment.getExternalStorageDirectory() + "/peldebex/qrcode/" +
                            timeFormat.format(System.currentTimeMillis()));
                    try {
                        // A failed mkdirs aborts the export with a toast before any progress
                        // dialog is shown.
                        if (!qrCodeDir.exists() || !qrCodeDir.isDirectory()) {
                            boolean hasDir = qrCodeDir.mkdirs();
                            if (!hasDir) {
                                showToast(R.string.failed_to_initialize_storage);
                                return;
                            }
                        }

                        if (progressDialog == null) {
                            progressDialog = new LoadingDialog(getContext());
                            progressDialog.setMessage(String.format(generatingMessage, ""));
                            progressDialog.setCancelable(false);
                            // Cancelling only sets the flag and hides the dialog; a share request
                            // already sent still completes and is saved before exportFrom stops.
                            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                                    (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        cancelled = true;
                                    });
                        }
                    } catch (Exception e) {
                        showToast(R.string.failed_to_initialize_storage);
                        return;
                    }

                    progressDialog.show();
                    // Only the tv_hard option turns hard mode on, and that flag is passed into
                    // every room's share request.
                    boolean hardMode = v.getId() == R.id.tv_hard;
                    // The export starts at index 0 on a background thread and moves to the next
                    // room from each share callback.
                    runInBackground(() -> exportFrom(qrCodeDir, hardMode, 0));
                };

                // Both options get the same export text, so they are told apart only by their view
                // ids.
                Window window = shareTypeDialog.getWindow();
                TextView tv = (TextView) window.findViewById(R.id.tv_soft);
                tv.setText(R.string.export_qr_code);
                tv.setOnClickListener(clickListener);

                tv = (TextView) window.findViewById(R.id.tv_hard);
                tv.setOnClickListener(clickListener);
                tv.setText(R.string.export_qr_code);
            });
        }

        shareTypeDialog.show();
    }

    /**
     * Must run before each export, since exportFrom and onExportDone use total and savedCount and
     * the cancelled flag would otherwise stay set from a cancelled run.
     */
    private void resetExportState() {
        cancelled = false;
        total = rooms.size();
        savedCount = processedCount = 0;
    }

    /**
     * Returns a new bitmap one fifth taller than target, with msg centred in the white strip below
     * and the launcher icon scaled over the centre; it returns null for a null or zero-sized
     * target or a drawing error, and returns target unchanged if the icon has no size.
     */
    private Bitmap addLabel(Bitmap target, String msg) {
        Bitmap result = null;
        if (target != null) {
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            int width = target.getWidth();
            int height = target.getHeight();
            int lWidth = logo.getWidth();
            int lHeight = logo.getHeight();
            if (width != 0 && height != 0) {
                if (lWidth == 0 || lHeight == 0) {
                    result = target;
                } else {
                    // The icon is scaled to one fifth of the target width: for a 1024-wide code
                    // and a 192-wide icon the factor is 1024/5/192 ≈ 1.067, giving a drawn width
                    // of about 204.8.
                    float scaleFactor = width * 1.0f / 5 / lWidth;
                    // For a 1024 by 1024 code the result is 1024 by 1228, because 1024/5 adds 204
                    // rows for the label.
                    result = Bitmap.createBitmap(width, height + height / 5, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    // Text size is a tenth of the code height, 102 for a 1024-high code, and the
                    // baseline at height + height/10 (1126) sits inside the added strip.
                    paint.setTextSize(height / 10);
                    float textLen = paint.measureText(msg);
                    paint.setStyle(Paint.Style.FILL);
                    try {
                        Canvas canvas = new Canvas(result);
                        canvas.drawColor(Color.WHITE);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(msg, (width - textLen) / 2, height + height / 10, paint);
                        // The code is drawn after the white fill and text but covers only the top
                        // height rows, so the label below stays visible.
                        canvas.drawBitmap(target, 0, 0, null);
                        // Scaling about the centre keeps the icon centred: drawn at 416 in scaled
                        // space, its left edge maps to 512 + 1.067 × (416 − 512) ≈ 409.6.
                        canvas.scale(scaleFactor, scaleFactor, width / 2, height / 2);
                        canvas.drawBitmap(logo, (width - lWidth) / 2, (height - lHeight) / 2, null);
                    } catch (Exception e) {
                        e.getStackTrace();
                        result = null;
                    }
                    // Both source bitmaps are recycled here, so callers must use only the returned
                    // bitmap afterwards.
                    target.recycle();
                    logo.recycle();
                }
            }
        }
        return result;
    }

    /**
     * Called from the export thread or a share callback; dismissing the progress dialog and
     * showing the result dialog are posted to the UI thread.
     */
    private void onExportDone(File dir) {
        String msg = getString(R.string.qrcode_export_finish);
        runOnUi(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The message is filled with savedCount and total, and confirming starts an activity
            // with the export directory's file URI and a wildcard type.
            new android.support.v7.app.AlertDialog.Builder(getContext()).setMessage(String.format(msg, savedCount, total))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(dir), "*/*");
                        startActivity(intent);
                    })
                    .show();
        });
    }

    private void saveQrCode(File dir, DeviceTimers.Tag room, int code, String url) {
        // Counted for every answer, successful or not, while savedCount rises only when a PNG is
        // actually written.
        processedCount++;
        // Only a zero code produces an image; any other code skips the room and the export moves
        // on.
        if (code == 0) {
            com.journeyapps.barcodescanner.BarcodeEncoder qrCoder =
                    new com.journeyapps.barcodescanner.BarcodeEncoder();
            try {
                // The share URL is encoded as a 1024 by 1024 QR code, then addLabel puts the room
                // name under it.
                Bitmap bitmap = qrCoder.encodeBitmap(url, com.google.zxing.BarcodeFormat.QR_CODE, 1024, 1024);
                bitmap = addLabel(bitmap, room.name);
                if (bitmap != null) {
                    // The file name is the room name plus .png inside this export's directory.
                    FileOutputStream fos = new FileOutputStream(dir.getAbsolutePath() + "/" + room.name + ".png");
                    boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    bitmap.recycle();
                    if (ok) {
                        savedCount++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Processes rooms one at a time: each call sends one share request, and its callback saves the
     * image and calls exportFrom with the next index, ending through onExportDone.
     */
    private void exportFrom(File dir, boolean hardMode, int index) {
        // The end check reads rooms live and also stops when cancelled, so the summary is still
        // shown after a cancel.
        if (index >= rooms.size() || cancelled) {
            onExportDone(dir);
            return;
        }

        DeviceTimers.Tag room = rooms.get(index).room;
        // Progress shows the room name and its 1-based position, e.g. index 1 of 5 rooms gives
        // "name(2/5)".
        runOnUi(() -> progressDialog.setMessage(String.format(generatingMessage,
                room.name + "(" + (index + 1) + "/" + total + ")")));

        // The share covers this network, the current user, the hard mode flag and this single
        // room's tag id under "tags".
        NetworkShareManager.SharedNetwork shared = new NetworkShareManager.SharedNetwork(network.getSelfId(),
                network.getCurrentUserId(), hardMode, "tags", room.tagId);
        // The next room is requested only from inside this callback, so requests never overlap.
        CoreData.getInstance().accountInfo.shareManager.shareNetwork(shared,
                NetworkDialogs.getAppPackage(), (code, errMsg, url) -> {
                    saveQrCode(dir, room, code, url);
                    exportFrom(dir, hardMode, index + 1);
                });
    }

    // 生命周期事件 -------------------------------------------------------------------------------------------------------
    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is bound first; without a network the method returns early, leaving
        // pagerAdapter and pageListener null and registering no listeners.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.frag_sim_room, container, false);

        titleBar = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        backButton = (TintImageView) rootView.findViewById(R.id.iv_back);
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        bleStateIcon = (TintImageView) rootView.findViewById(R.id.iv_ble_state);
        bleStateText = (TextView) rootView.findViewById(R.id.tv_ble_state);
        addButton = (ImageView) rootView.findViewById(R.id.iv_add);
        dropdownButton = (ImageView) rootView.findViewById(R.id.iv_drop_drown);

        contentPager = (ViewPager) rootView.findViewById(R.id.vp_content);
        emptyView = (LinearLayout) rootView.findViewById(R.id.ll_empty);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        seqTip = (TextView) rootView.findViewById(R.id.tv_seq_tip);
        exportButton = (TextView) rootView.findViewById(R.id.tv_export);
        editButton = (TextView) rootView.findViewById(R.id.tv_edit);
        seqLayout = (LinearLayout) rootView.findViewById(R.id.ll_seq);
        seqList = (RecyclerView) rootView.findViewById(R.id.rv_seq);
        // The room grid shows three rooms per row.
        seqList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The grid adapter starts with its own empty list and receives rooms through setRooms.
        seqAdapter = new RoomAdapter(seqList, getContext(), new ArrayList<>());
        seqList.setAdapter(seqAdapter);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        if (network == null) {
            network = getNetwork();
        }
        if (network == null) {
            return rootView;
        }

        // Shows the page at the selected position and hides every other live page, but only
        // between onResume and onPause.
        pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (visible) {
                    Set<Integer> indices = pagerAdapter.pageMap.keySet();
                    for (int index : indices) {
                        RoomView page = pagerAdapter.pageMap.get(index);
                        if (index == position) {
                            page.show();
                        } else {
                            page.hide();
                        }
                    }
                }
            }
        };

        addButton.setOnClickListener(v -> startFragment(EditRoomFragment.class));
        contentPager.addOnPageChangeListener(pageListener);
        // A long press in the grid enters edit mode, turns the edit button into "finish" and
        // rebuilds the pages and tabs.
        seqAdapter.setLongPressAction(() -> {
            editButton.setText(R.string.finish);
            editButton.setSelected(true);
            pagerAdapter.notifyDataSetChanged();
            tabLayout.setupWithViewPager(contentPager);
        });

        generatingMessage = getString(R.string.generating_qrcode);
        rootView.findViewById(R.id.iv_center_add).setOnClickListener(v -> startFragment(EditRoomFragment.class));

        backButton.setOnClickListener(v -> goBack());

        // The pager starts empty and is filled when reloadRooms publishes its result.
        rooms.clear();
        setupPager();

        // The two animations flip the drop-down arrow 180 degrees in 200 ms, and fillAfter keeps
        // it in its end position.
        RotateAnimation up = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        RotateAnimation down = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        up.setFillAfter(true);
        up.setDuration(200);
        down.setFillAfter(true);
        down.setDuration(200);
        // The arrow's selected state means the grid is open; closing it leaves edit mode and
        // re-sorts rooms by the seq values that dragging rewrote, and opening it copies rooms into
        // the grid.
        dropdownButton.setOnClickListener(v -> {
            boolean active = v.isSelected();
            if (active) {
                Runnable hideSeq = () -> {
                    v.startAnimation(down);
                    seqLayout.setVisibility(View.GONE);
                    seqTip.setVisibility(View.GONE);
                    // 恢复编辑按钮的显式
                    editButton.setText(R.string.edit_rooms);
                    editButton.setSelected(false);
                    // 设置编辑状态为未编辑
                    seqAdapter.setEditMode(false);
                    // 重新更新房间的显示顺序
                    Collections.sort(rooms);
                    pagerAdapter.notifyDataSetChanged();
                };

                hideSeq.run();
            } else {
                seqLayout.setVisibility(View.VISIBLE);
                seqTip.setVisibility(View.VISIBLE);
                v.startAnimation(up);
                seqAdapter.setRooms(rooms);
            }
            v.setSelected(!active);
        });

        // Selected means editing; leaving edit mode re-sorts rooms by seq and rebuilds the pages
        // so they follow the order dragged in the grid.
        editButton.setOnClickListener(v -> {
            boolean editing = v.isSelected();
            // 处于编辑状态，界面上按钮显示为“编辑”
            // 处于非编辑状态，界面上按钮显示为“完成”
            editButton.setText(editing ? R.string.edit_rooms : R.string.finish);
            // 切换编辑状态
            seqAdapter.setEditMode(!editing);
            v.setSelected(!editing);
            // 如果编辑状态从编辑变成非编辑，需要重新排房间的顺序
            if (editing) {
                Collections.sort(rooms);
                pagerAdapter.notifyDataSetChanged();
            }
        });

        // Runs after setupPager so both adapters exist when the loaded rooms arrive.
        reloadRooms();

        exportButton.setOnClickListener(this);

        CoreData.getInstance().networkEventListeners.addListener(networkListener);

        return rootView;
    }

    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        super.onNetworkUpdated(network, bleConnected, linkChanged, refresh);
        bleStateIcon.setTint(false);
        if (useWhiteIcons()) {
            bleStateIcon.setImageResource(bleConnected ? R.drawable.ble_connected_white : R.drawable.ble_disconnected_white);
        } else {
            bleStateIcon.setImageResource(bleConnected ? R.drawable.ble_connected : R.drawable.ble_disconnected);
        }
        bleStateText.setText(bleConnected ? "" : getString(R.string.disconnected));

        // pageMap is empty when no page has been instantiated yet, so nothing is forwarded then;
        // without a network at view creation there is no pager adapter either.
        if (pagerAdapter == null) return;
        Set<Integer> indices = pagerAdapter.pageMap.keySet();
        for (int index : indices) {
            RoomView page = pagerAdapter.pageMap.get(index);
            page.onNetworkUpdated(network, bleConnected, linkChanged, refresh);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is swallowed while an export is running, and an open drop-down is closed instead of
        // leaving the page.
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        if (dropdownButton.isSelected()) {
            dropdownButton.callOnClick();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop removes the network listener; it is added again when a set-up page starts again.
        if (pagerAdapter != null) {
            CoreData.getInstance().networkEventListeners.addListener(networkListener);
        }
        // onStop marks the room list destroyed; its delete results count again once it starts.
        seqAdapter.destroyed = false;
        // Half a second after starting, the current page is selected again so it shows and the
        // others hide; onResume schedules the same call.
        runOnUiDelayed(() -> {
            if (pageListener != null) {
                pageListener.onPageSelected(contentPager.getCurrentItem());
            }
        }, 500);
    }

    @Override
    public void onStop() {
        // The order is saved in the background from a copy, so later changes to rooms on the UI
        // thread do not affect the save.
        CoreData.getInstance().networkEventListeners.removeListener(networkListener);
        runInBackground(() -> seqStore.save(new ArrayList<>(rooms)));
        // Delete answers arriving after this point no longer change the grid.
        seqAdapter.markDestroyed();
        // Every live page is hidden, whether or not it is the selected one.
        if (pagerAdapter != null) {
            Set<Integer> indices = pagerAdapter.pageMap.keySet();
            for (int index : indices) {
                pagerAdapter.pageMap.get(index).hide();
            }
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets pageListener show and hide pages; onPause clears it.
        visible = true;

        runOnUiDelayed(() -> {
            if (pageListener != null) {
                // 手动触发一次当前页的选中事件
                pageListener.onPageSelected(contentPager.getCurrentItem());
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onClick(View v) {
        // Only the export button is routed here.
        switch (v.getId()) {
            case R.id.tv_export:
                showExportDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected ViewGroup createContentView() {
        // Returns the title bar tagged with Boolean true; it depends on the other
        // createContentView having run, since titleBar is assigned there.
        titleBar.setTag(true);
        return titleBar;
    }

    // 辅助类 -----------------------------------------------------------------------------------------------------------
    private static class RoomAdapter extends RecyclerView.Adapter
            implements com.peldebex.widget.recycler.ItemDragCallback.ItemMoveListener {
        private final LayoutInflater inflater;
        /**
         * Filled only through setRooms with the fragment's SeqItem objects; dragging reorders this
         * list and renumbers those shared items, while the fragment's list is re-sorted later.
         */
        private final List<SeqItem> rooms;

        /**
         * Attached in the constructor with a drag callback that reports moves to onItemMove; a
         * drag starts from a long press in edit mode.
         */
        private final android.support.v7.widget.helper.ItemTouchHelper touchHelper;
        private boolean editMode = false;
        private Set<DeviceTimers.Tag> deletingRooms = new HashSet<>();
        /**
         * Delete answers may arrive off the main thread, so the list change and redraw are posted
         * here.
         */
        private Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Set through markDestroyed in onStop and cleared by the fragment in onStart; while set,
         * delete answers are ignored.
         */
        private boolean destroyed = false;
        /**
         * Both callbacks start as no-ops, so they can be called before the fragment sets them.
         */
        private CoverSelectListener itemClickListener = index -> {};
        private Runnable longPressAction = () -> {};

        RoomAdapter(RecyclerView rv, Context context, List<SeqItem> rooms) {
            inflater = LayoutInflater.from(context);
            this.rooms = rooms;
            touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(new com.peldebex.widget.recycler.ItemDragCallback(this));
            touchHelper.attachToRecyclerView(rv);
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }

        public RoomViewHolder createHolder(ViewGroup parent, int viewType) {
            return new RoomViewHolder(inflater.inflate(R.layout.item_room_tab, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RoomViewHolder) holder, position);
        }

        public void setItemClickListener(CoverSelectListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        /**
         * Shows the room name and, in edit mode, a delete icon that sends a tag delete request; a
         * zero answer code removes the item from this list.
         */
        public void bindHolder(RoomViewHolder holder, int position) {
            SeqItem item = rooms.get(position);
            DeviceTimers.Tag room = item.room;
            holder.nameView.setText(room.name);

            holder.deleteView.setClickable(deletingRooms.contains(room));
            if (editMode) {
                holder.deleteView.setVisibility(View.VISIBLE);
                // The click listener is bound again on every bind, capturing this row's room and
                // item.
                holder.deleteView.setOnClickListener(v -> {
                    if (!deletingRooms.contains(room)) {
                        NetTrans trans = new NetTrans.TransTagDel(room);
                        trans.setCallback((t, code, errMsg) -> {
                            // After the fragment stops, answers are dropped entirely, including
                            // the redraw.
                            if (!destroyed) {
                                mainHandler.post(() -> {
                                    deletingRooms.remove(room);
                                    if (code == 0) {
                                        rooms.remove(item);
                                    }
                                    notifyDataSetChanged();
                                });
                            }
                        });
                        NetworkDialogs.sendRequest(trans);
                    }
                });
            } else {
                holder.deleteView.setVisibility(View.GONE);
            }
            // Item clicks work only outside edit mode and pass the position captured at bind time.
            holder.itemView.setOnClickListener(editMode ? null : v -> itemClickListener.onCoverSelected(position));
            // A long press outside edit mode enters it and runs the fragment's action; inside edit
            // mode it starts dragging this row.
            holder.itemView.setOnLongClickListener(v -> {
                if (!editMode) {
                    setEditMode(true);
                    longPressAction.run();
                } else {
                    touchHelper.startDrag(holder);
                }
                return true;
            });
        }

        public void setLongPressAction(Runnable longPressAction) {
            this.longPressAction = longPressAction;
        }

        /**
         * Copies the elements into this adapter's own list, so later changes to the fragment's
         * list do not reach it until the next call.
         */
        public void setRooms(List<SeqItem> rooms) {
            this.rooms.clear();
            this.rooms.addAll(rooms);
            notifyDataSetChanged();
        }

        /**
         * Redraws every row so delete icons, click listeners and long-press behaviour follow the
         * new mode.
         */
        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Stops delete answers from changing the list; onStart resets the flag.
         */
        public void markDestroyed() {
            destroyed = true;
        }

        /**
         * Moves one item by adjacent swaps and then renumbers every seq by list position.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Either position outside 0 to count − 1 makes the move a no-op.
            if (toPosition < 0 || toPosition > getItemCount() - 1) {
                return;
            }
            if (fromPosition < 0 || fromPosition > getItemCount() - 1) {
                return;
            }
            // Moving from 0 to 2 in [A, B, C] swaps (0,1) then (1,2), giving [B, C, A].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(rooms, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(rooms, i, i - 1);
                }
            }

            // After the move above, B gets seq 0, C gets 1 and A gets 2; these shared items are
            // what the fragment sorts and onStop saves.
            for (int i = 0; i < rooms.size(); i++) {
                rooms.get(i).seq = i;
            }
            // Only the moved row is announced, since renumbering changes no visible text.
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onItemDismiss(int position) {

        }
    }

    /**
     * Holds the name text and delete icon of one grid cell.
     */
    private static class RoomViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView deleteView;

        public RoomViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            deleteView = (ImageView) itemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Supplies one RoomView per room, reusing pages from a pool and tracking the live ones by
     * position.
     */
    private class RoomPagerAdapter extends android.support.v4.view.PagerAdapter {
        /**
         * Pool of detached pages that destroyItem fills and instantiateItem takes from first.
         */
        private ArrayList<RoomView> pages = new ArrayList<>();
        /**
         * Live pages by position; pageListener, onNetworkUpdated and onStop walk it to show, hide
         * or update pages.
         */
        private HashMap<Integer, RoomView> pageMap = new HashMap<>();
        /**
         * Number of POSITION_NONE answers still owed after the last notifyDataSetChanged.
         */
        private int removalCount = 0;

        /**
         * With three live pages a notify sets the count to 3, so the next three calls answer
         * POSITION_NONE and all three pages are rebuilt; later calls fall back to the default
         * answer.
         */
        @Override
        public int getItemPosition(Object object) {
            if (removalCount > 0) {
                removalCount--;
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are taken from the front of the pool, and a new page is built only when the
            // pool is empty.
            RoomView page;
            // Released RoomView pages are reused from the pool filled by destroyItem, so a card is
            // only constructed when the pool is empty.
            if (pages.isEmpty()) {
                page = new RoomView(getContext(), container);
            } else {
                page = pages.remove(0);
            }

            // Recording the page by position is what lets the page listener reach it.
            pageMap.put(position, page);

            // Each bind gives the page this fragment, the current network and the room now at this
            // position.
            page.bind(SimRoomFragment.this, network, rooms.get(position).room, null);
            container.addView(page.getView());
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A destroyed page is detached and returned to the pool for the next instantiateItem.
            RoomView page = (RoomView) object;
            page.detach();
            pages.add(page);
            pageMap.remove(position);
            container.removeView(page.getView());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches the view it returns from getView.
            return view == ((RoomView) object).getView();
        }

        @Override
        public int getCount() {
            // Counts the fragment's current list, so replacing rooms changes the count at once.
            return rooms.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are room names in the order of the fragment's list.
            return rooms.get(position).room.name;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every notifyDataSetChanged arms one POSITION_NONE answer per live page, so each
            // live page is destroyed and rebuilt against the current rooms order instead of being
            // matched by object identity.
            removalCount = pageMap.size();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Pairs a room with its display position; ordering uses only seq, while equality and hashing
     * use only the room.
     */
    public static class SeqItem implements Comparable {
        public DeviceTimers.Tag room;
        public int seq;

        public SeqItem(DeviceTimers.Tag room, int seq) {
            this.room = room;
            this.seq = seq;
        }

        /**
         * Ascending by seq: 2 against 5 gives −3, so seq 2 sorts first.
         */
        public int compareSeq(SeqItem another) {
            return seq - another.seq;
        }

        @Override
        public int compareTo(Object o) {
            return compareSeq((SeqItem) o);
        }

        /**
         * Two items with the same room are equal even with different seq, which is how list
         * lookups by room work.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SeqItem seqItem = (SeqItem) o;

            return room != null ? room.equals(seqItem.room) : seqItem.room == null;

        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the room, with 0 for a null room.
            return room != null ? room.hashCode() : 0;
        }
    }
}
