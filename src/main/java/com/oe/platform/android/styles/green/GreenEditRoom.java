/*
 * Runs a screen that either creates a room (a network tag) from a typed name, an optional cover
 * image and chosen groups and devices, or edits the existing room held in netRequest. A background
 * load fills the parallel lists members and selections, and RoomAdapter then shows a header row
 * (cover and name) followed by one row per member. In create mode choices stay local until confirm
 * sends a tag-add; its success callback enqueues one item-add per selected row, and addCallback
 * counts the results. In edit mode each row toggle sends its own add or delete, back sends a
 * rename when the name changed, and confirm offers deletion. Cover images come from the camera
 * (request 2001) or the gallery (request 2000) and are stored through CoverStore per user, network
 * name and tag id.
 */
package com.oe.platform.android.styles.green;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.util.CoverStore;
import com.oe.platform.android.util.ImagePathUtil;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.api.Account;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 创建房间
 */
public class GreenEditRoom extends GreenNetBaseFragment {
    private static final String TAG = GreenEditRoom.class.getSimpleName();

    /**
     * 操作按钮
     */
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_confirm)
    ImageView mIvConfirm;
    @BindView(R.id.rl_top)
    RelativeLayout mRlTop;
    @BindView(R.id.rv_choose)
    RecyclerView mRvChoose;

    /**
     * Create mode flag, read from the "isNew" argument and forced true when there is no netRequest
     * to edit.
     */
    private boolean isNew;
    /**
     * 可供选择的设备集合及其添加状态，与上面一一对应
     */
    private List<Object> members = new ArrayList<>();
    /**
     * selections.get(i) tells whether members.get(i) belongs to the room; both lists must keep the
     * same length and order because the adapter indexes each with position - 1.
     */
    private List<Boolean> selections = new ArrayList<>();
    /**
     * Rows ticked in create mode, moved by +1 or -1 on every toggle so it matches the count of
     * true entries; addCallback treats it as the number of item-add results to wait for.
     */
    private int selectedCount = 0;

    private int successCount = 0;
    private int finishedCount = 0;
    /**
     * Runs once per item-add result. Example: 3 selected, results 0, nonzero, 0 → finishedCount
     * reaches 3 with successCount 2, so the screen closes and the toast reads 2, the success
     * phrase, 1, the failure phrase.
     */
    private AsyncTaskQueue.ErrorListener<NetTrans> addCallback = (aq, result, message) -> {
        finishedCount++;
        if (result == 0) {
            successCount++;
        }

        // Equality means the report fires only when the last expected result arrives, not on each
        // result.
        if (finishedCount == selectedCount) {
            goBack();
            if (successCount == selectedCount) {
                UiUtils.showToast(R.string.operate_success, 0);
            } else {
                UiUtils.showToast(successCount + getString(R.string.phrase_target_add_succ) + (selectedCount - successCount) + getString(R.string.phrase_target_add_failed), 0);
            }
        }
    };

    private RoomAdapter adapter;
    /**
     * Camera output file chosen just before the capture intent starts; request 2001 checks that
     * this file exists.
     */
    private String capturePath = null;
    /**
     * Cover chosen in create mode, held until the tag exists and has an id; null means the default
     * cover.
     */
    private String coverPath;

    /**
     * Stores the path in CoverStore under the account user name, the network name and the tag id;
     * getRoomCover and the default-cover button use the same key.
     */
    private void uploadCover(UniId tagId, String coverPath) {
        String oeId = network.getNetworkName();

        CoverStore.saveCover(UiUtils.getAppContext(), Account.getInstance().userName, oeId, tagId, coverPath);
    }

    /**
     * Reads the cover for netRequest.tagId, so it is only called outside create mode, where
     * netRequest is set.
     */
    private String getRoomCover() {
        String oeId = network.getNetworkName();

        return CoverStore.getCover(UiUtils.getAppContext(), Account.getInstance().userName, oeId, netRequest.tagId);
    }

    /**
     * Latest header text, set by the TextWatcher; null until that watcher fires, which back and
     * confirm treat as an empty name.
     */
    private String roomName = null;
    /**
     * Shared by rename and delete. On failure it leaves only when the failed transaction was the
     * rename, so a failed delete keeps the screen open; on success it always leaves.
     */
    private AsyncTaskQueue.ErrorListener<NetTrans> removeCallback = (NetTrans as, int result, String message) -> {
        if (result != 0) {
            UiUtils.showToast(R.string.operate_failed, 0);

            // 修改名称或者取消修改，如果没有必要则退出
            if (as instanceof NetTrans.TransTagModify) {
                goBack();
            }
        } else {
            UiUtils.showToast(R.string.operate_success, 0);
            goBack();
        }
    };

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.fragment_create_room, container, false);
        unbinder = bindViews(this, v);

        if (getArguments() != null) {
            isNew = getArguments().getBoolean("isNew", false);
        }
        // With nothing to edit, create mode is the only option, since the edit paths dereference
        // netRequest.
        if (netRequest == null) {
            // 如果是空数据，无条件进入新建页面
            isNew = true;
        }

        members.clear();
        selections.clear();
        // Members are collected off the UI thread into temporary lists and swapped in on the UI
        // thread, so the adapter never sees partly filled lists; groups come first, then devices,
        // which fixes row order.
        runInBackground(() -> {
            ArrayList<Object> tmpMembers = new ArrayList<>();
            ArrayList<Boolean> tmpSelections = new ArrayList<>();

            tmpMembers.addAll(network.getGroups());
            tmpMembers.addAll(network.getDevices());

            if (isNew) {
                for (int i = 0; i < tmpMembers.size(); i++) {
                    tmpSelections.add(false);
                }
            } else {
                for (int i = 0; i < tmpMembers.size(); i++) {
                    Object item = tmpMembers.get(i);
                    // A row starts selected when the network finds a tag item linking this room's
                    // tag id to the group's groupId or the device's devId; any member that is not
                    // a Group is cast to Device.
                    tmpSelections.add(i, (item instanceof DeviceTimers.Group
                            ? network.findTagItem(netRequest.tagId, ((DeviceTimers.Group) item).groupId)
                            : network.findTagItem(netRequest.tagId, ((DeviceTimers.Device) item).devId)) != null);
                }

                // View changes must run on the UI thread because this code runs inside the
                // background task.
                runOnUi(() -> {
                    mTvTitle.setText(R.string.edit_room);
                    mIvConfirm.setImageResource(R.drawable.green_delete_white);
                });
            }

            runOnUi(() -> {
                members = tmpMembers;
                selections = tmpSelections;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            });
        });

        // 委托数据
        adapter = new RoomAdapter();
        mRvChoose.setAdapter(adapter);
        mRvChoose.setLayoutManager(new LinearLayoutManager(getActivity()));


        // In edit mode with a non-empty name that differs from netRequest.name, a rename is queued
        // and removeCallback closes the screen; otherwise the screen closes at once. Example:
        // current name "Hall", field unchanged → roomName is null, so nothing is sent.
        mIvBack.setOnClickListener(view -> {
            String newName = roomName;
            if (!isNew && !TextUtils.isEmpty(newName) && !netRequest.name.equals(newName)) {
                NetTrans t = new NetTrans.TransTagModify(netRequest.tagId, newName);
                t.setCallback(removeCallback);
                network.transQueue.enqueue(t);
            } else {
                goBack();
            }
        });

        mIvConfirm.setOnClickListener(view -> {
            if (isNew) {
                // Disabled to block a second submit; only a failed tag-add or an empty name
                // enables it again.
                mIvConfirm.setEnabled(false);

                String name = roomName;

                if (TextUtils.isEmpty(name)) {
                    UiUtils.showToast(getString(R.string.please_input_room_name), 0);
                    mIvConfirm.setEnabled(true);
                    return;
                }

                // 创建群组，并把没有跟随新群组的设备加入新群组
                UniId tagId = UniId.create();
                // The new tag gets a fresh UniId, and the same id is later used for the cover key
                // and for every relation.
                DeviceTimers.Tag tag = new DeviceTimers.Tag(network.getNetId(), tagId, name, 0);

                NetTrans t = new NetTrans.TransTagAdd(tag);
                // Item additions are only sent after the tag-add succeeds, because each relation
                // refers to the new tagId.
                t.setCallback((aq, result, message) -> {
                    if (result != 0) {
                        UiUtils.showToast(getString(R.string.create_room_failed) + message, 0);
                        runOnUi(() -> mIvConfirm.setEnabled(true));
                    } else {
                        UiUtils.showToast(getString(R.string.create_room_success), 0);
                        // 保存图片到本地
                        if (coverPath != null) {
                            uploadCover(tagId, coverPath);
                        }
                        // 如果有添加，则邀请
                        if (selectedCount != 0) {
                            // One item-add per selected row, each reporting to addCallback; with
                            // no rows selected nothing more is sent, and the screen stays open
                            // with confirm disabled.
                            for (int i = 0; i < selections.size(); i++) {
                                if (selections.get(i)) {
                                    DeviceTimers.TagRelation relation =
                                            new DeviceTimers.TagRelation(network.getNetId(), NetworkDialogs.getUniIdFromObject(members.get(i)), tagId);
                                    NetTrans t1 = new NetTrans.TransTagItemAdd(relation);
                                    t1.setCallback(addCallback);
                                    network.transQueue.enqueue(t1);
                                }
                            }
                        }
                    }
                });
                sendTrans(t);
            } else {
                // In edit mode confirm acts as delete, sent only after the user accepts the
                // dialog.
                new android.support.v7.app.AlertDialog.Builder(getActivity())
                        .setMessage(R.string.tip_delete_room)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            NetTrans t = new NetTrans.TransTagDel(netRequest);
                            t.setCallback(removeCallback);
                            sendTrans(t);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .show();
            }
        });

        return v;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes match the picker dialog: 2000 for the gallery, 2001 for the camera; resultCode is
        // not checked in either case.
        switch (requestCode) {
            case 2000: {
                if (data == null) {
                    UiUtils.showToast(getString(R.string.data_is_null), 0);
                    return true;
                }
                Uri uri = data.getData();
                // Turns the returned content Uri into a file path through ImagePathUtil.
                final String path = ImagePathUtil.getPath(UiUtils.getAppContext(), uri);

                // 修改列表
                try {
                    if (adapter != null) {
                        // Row 0 is the header; rebinding it reads coverPath or the stored cover
                        // again.
                        adapter.notifyItemChanged(0);
                    }
                } catch (Exception ignored) {
                }
                // Edit mode stores the cover immediately against the existing tag; create mode
                // keeps it until the tag is created.
                if (!isNew) {
                    uploadCover(netRequest.tagId, path);
                } else {
                    coverPath = path;
                }
                return true;
            }
            case 2001: {
                // The camera writes to capturePath, so an existing file is taken as a successful
                // capture.
                if (capturePath != null && new File(capturePath).exists()) {
                    if (!isNew) {
                        uploadCover(netRequest.tagId, capturePath);
                    } else {
                        coverPath = capturePath;
                    }

                    // 修改列表
                    if (adapter != null) {
                        adapter.notifyItemChanged(0);
                    }
                } else {
                    UiUtils.showToast(getString(R.string.data_is_null), 0);
                }
                return true;
            }
            default:
                break;
        }

        // Codes this screen did not start are passed to the base class.
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Position 0 is the header; every later position p shows members.get(p - 1).
     */
    private class RoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Stamp that increases on each member-row bind and is stored as the row view's tag; async
         * callbacks compare it to tell whether the holder still shows the same bind.
         */
        private long tagCounter;

        private RoomAdapter() {
            setHasStableIds(true);
            tagCounter = 0L;
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the header row.
            return members.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            // Stable ids: Long.MAX_VALUE for the header, the device's unique key for devices, and
            // the group key for any other member.
            return position == 0 ? Long.MAX_VALUE : (
                    members.get(position - 1) instanceof DeviceTimers.Device
                            ? ((DeviceTimers.Device) members.get(position - 1)).getUniqueKey()
                            : ((DeviceTimers.Group) members.get(position - 1)).getKey());
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 inflates the header layout and type 1 a member row.
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                holder = new HeaderViewHolder(inflater.inflate(R.layout.header_edit_room, parent, false));
            } else {
                holder = new ItemViewHolder(inflater.inflate(R.layout.item_create_room, parent, false));
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            if (getItemViewType(position) == 0) {

                HeaderViewHolder holder = (HeaderViewHolder) vh;
                String cover = null;
                // A pending coverPath wins; otherwise edit mode uses the stored cover; with
                // neither, the default drawable is shown.
                if (coverPath == null) {
                    if (!isNew) {
                        cover = getRoomCover();
                    }
                } else {
                    cover = coverPath;
                }

                if (cover != null) {
                    loadImage(holder.coverView, cover, R.drawable.room_cover_default);
                } else {
                    holder.coverView.setImageResource(R.drawable.room_cover_default);
                }

                // The name is filled only while the field is empty, so rebinding the header after
                // a cover change does not overwrite what the user typed.
                if (!isNew && netRequest != null && TextUtils.isEmpty(((HeaderViewHolder) vh).nameInput.getText().toString())) {
                    // 自动填充当前名称
                    ((HeaderViewHolder) vh).nameInput.setText(netRequest.name);
                }

                ((HeaderViewHolder) vh).nameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Keeps roomName in step with the field for back and confirm.
                        if (s != null) {
                            roomName = s.toString();
                        }
                    }
                });

                holder.pickView.setOnClickListener(view -> UiUtils.showDialog(getActivity(),
                        R.layout.dialog_pick_room_cover, (dialog, window) -> {
                            window.findViewById(R.id.ll_take_by_camera).setOnClickListener(view12 -> {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                dialog.dismiss();
                                // Capture target is the external storage root plus the current
                                // milliseconds with a .jpg suffix, saved in a field so request
                                // 2001 can find it.
                                capturePath = Environment.getExternalStorageDirectory().getPath() + "/"
                                        + System.currentTimeMillis() + ".jpg";
                                Uri uri = Uri.fromFile(new File(capturePath));

                                intent.putExtra("orientation", 0);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                                getActivity().startActivityForResult(intent, 2001);
                            });

                            window.findViewById(R.id.ll_use_local).setOnClickListener(view1 -> {
                                Intent intent = new Intent();
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                } else {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);
                                }
                                // 设置内容类型
                                intent.setType("image/*");
                                // 设置类目
                                intent.addCategory("android.intent.category.OPENABLE");

                                // Request code 2000 routes the result to the gallery case.
                                getActivity().startActivityForResult(intent, 2000);
                                dialog.dismiss();
                            });

                            // Reverts to the default: edit mode deletes the stored cover, and
                            // create mode only drops the pending path.
                            window.findViewById(R.id.ll_use_default).setOnClickListener(view13 -> {
                                holder.coverView.setImageResource(R.drawable.room_cover_default);
                                if (!isNew) {
                                    String oeId = network.getNetworkName();
                                    CoverStore.deleteCover(UiUtils.getAppContext(), Account.getInstance().userName, oeId, netRequest.tagId);
                                } else {
                                    coverPath = null;
                                }
                                dialog.dismiss();
                            });
                        }));

            } else {
                // Stamp for this bind, later compared in the toggle callback.
                long itemCount = tagCounter;
                tagCounter++;
                ((ItemViewHolder) vh).itemView.setTag(itemCount);

                // Shifts past the header so the index matches members and selections.
                position = position - 1;
                Object object = members.get(position);

                if (object instanceof DeviceTimers.Group) {
                    loadGroupIcon(null, ((ItemViewHolder) vh).iconView);
                    DeviceTimers.Group group = (DeviceTimers.Group) object;
                    ((ItemViewHolder) vh).nameView.setText(group.name);
                } else if (object instanceof DeviceTimers.Device) {
                    DeviceTimers.Device device = (DeviceTimers.Device) object;
                    loadDeviceIcon(device, ((ItemViewHolder) vh).iconView);
                    ((ItemViewHolder) vh).nameView.setText(device.name);
                }

                ((ItemViewHolder) vh).addView.setVisibility((selections.get(position) ? View.INVISIBLE : View.VISIBLE));
                ((ItemViewHolder) vh).addedView.setVisibility((selections.get(position) ? View.VISIBLE : View.INVISIBLE));
                // Index captured for the click lambda, since position is reassigned above.
                final int itemPos = position;
                ((ItemViewHolder) vh).switchView.setOnClickListener(view -> {
                    // 新建房间不能标记为已经添加
                    if (isNew) {
                        // Create mode only flips the local choice; nothing is sent until confirm.
                        selections.set(itemPos, !selections.get(itemPos));

                        // Keeps selectedCount equal to the number of selected rows.
                        selectedCount += (selections.get(itemPos) ? 1 : -1);
                        ((ItemViewHolder) vh).addView.setVisibility(selections.get(itemPos) ? View.INVISIBLE : View.VISIBLE);
                        ((ItemViewHolder) vh).addedView.setVisibility(selections.get(itemPos) ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        // Edit mode sends a delete if the member is already in the room and an add
                        // otherwise; the flag flips only once the server reports success.
                        NetTrans t;
                        if (selections.get(itemPos)) {
                            t = new NetTrans.TransTagItemDel(netRequest.tagId, NetworkDialogs.getUniIdFromObject(object));
                        } else {
                            t = new NetTrans.TransTagItemAdd(
                                    new DeviceTimers.TagRelation(network.getNetId(), NetworkDialogs.getUniIdFromObject(object), netRequest.tagId));
                        }

                        t.setCallback((aq, result, message) -> {
                            if (result != 0) {
                                UiUtils.showToast(R.string.operate_failed, 0);
                            } else {
                                selections.set(itemPos, !selections.get(itemPos));
                                runOnUi(() -> {
                                    Object tag = ((ItemViewHolder) vh).itemView.getTag();
                                    // Updates views only if the holder still carries this bind's
                                    // stamp. Example: bound with stamp 5, scrolled away and
                                    // rebound with stamp 12 → the views are left alone, though
                                    // selections was already flipped.
                                    if ((tag) instanceof Long && ((Long) tag) == itemCount) {
                                        ((ItemViewHolder) vh).addView.setVisibility((selections.get(itemPos) ? View.INVISIBLE : View.VISIBLE));
                                        ((ItemViewHolder) vh).addedView.setVisibility((selections.get(itemPos) ? View.VISIBLE : View.INVISIBLE));
                                    }
                                    UiUtils.showToast(R.string.operate_success, 0);
                                });
                            }
                        });
                        sendTrans(t);
                    }
                });
            }
        }
    }

    /**
     * Header views: cover image, the area that opens the cover picker, and the name field.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        LinearLayout pickView;
        EditText nameInput;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            coverView = (ImageView) itemView.findViewById(R.id.iv_cover);
            pickView = (LinearLayout) itemView.findViewById(R.id.ll_pick);
            nameInput = (EditText) itemView.findViewById(R.id.et_room_name);
        }
    }

    /**
     * Member row views: icon, name, the "add" and "added" markers, and the tap target that toggles
     * membership.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;
        ImageView addView;
        TextView addedView;
        RelativeLayout switchView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            addView = (ImageView) itemView.findViewById(R.id.iv_add);
            addedView = (TextView) itemView.findViewById(R.id.tv_added);
            switchView = (RelativeLayout) itemView.findViewById(R.id.rl_switch);
        }
    }
}
