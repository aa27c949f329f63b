/*
 * Lets the user create a scene or edit an existing one: a name, an icon and a set of on/off items,
 * each aimed at a room or a device. createContentView loads the groups and devices from the
 * network, resolves the scene id, and either builds a new in-memory Scene or loads the stored
 * scene and its items into existingItemMap. For a new scene, picks collect in selectedItems and
 * are sent only after the add button has saved the scene. For an existing scene, each edit or
 * delete in the list is sent at once. SceneItemAdapter draws currentList and reads both maps to
 * show each row's state.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.oe.platform.android.util.ScenePreferences;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.api.Account;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.NetTrans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GreenCreateScene extends GreenBaseFragment {
    private static final String TAG = GreenCreateScene.class.getSimpleName();

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_add)
    ImageView mIvAdd;
    @BindView(R.id.et_name)
    EditText mEtName;
    @BindView(R.id.iv_icon)
    ImageView mIvIcon;
    @BindView(R.id.iv_select_room)
    ImageView mIvSelectRoom;
    @BindView(R.id.iv_select_device)
    ImageView mIvSelectDevice;
    @BindView(R.id.ll_group)
    LinearLayout mLlGroup;
    @BindView(R.id.ll_device)
    LinearLayout mLlDevice;
    @BindView(R.id.rl_top)
    RelativeLayout mRlTop;
    @BindView(R.id.ll_select_icon)
    LinearLayout mLlSelectIcon;
    @BindView(R.id.ll_choose)
    LinearLayout mLlChoose;
    @BindView(R.id.rv_create_scene)
    RecyclerView mRvCreateScene;

    private List<DeviceTimers.Group> roomList;
    private List<DeviceTimers.Device> deviceList;

    /**
     * Static, so every instance shares it and it keeps its value while the view is rebuilt.
     * createContentView loads it once from ScenePreferences, clamps it to 0..8 and uses it to
     * index iconResIds. onDestroy puts it back to 6.
     */
    public static int iconIndex = 6; // 默认图标索引，第七个图标

    /**
     * Nine icons indexed by iconIndex. A stored index outside 0..8 falls back to 6, the seventh
     * entry; for example, 12 becomes 6.
     */
    private int[] iconResIds = new int[]{
            R.drawable.scene_icon_film,
            R.drawable.scene_icon_sport,
            R.drawable.scene_icon_music,
            R.drawable.scene_icon_drink,
            R.drawable.scene_icon_computer,
            R.drawable.scene_icon_read,
            R.drawable.scene_icon_house,
            R.drawable.scene_icon_pill,
            R.drawable.scene_icon_coffee
    };

    private final static int MODE_ROOM = 0;     // 房间模式
    private final static int MODE_DEVICE = 1;   // 设备模式
    /**
     * The mode decides which list fills currentList and how bindItem casts its entries: Group in
     * MODE_ROOM, Device in MODE_DEVICE. currentList must always match the mode, or the casts in
     * bindItem fail.
     */
    private int mode = MODE_ROOM;               // 模式

    private SceneItemAdapter adapter;
    private List<Object> currentList;           // 当前列表
    /**
     * Filled only for a new scene, from the item dialog. It is keyed by target id, so picking the
     * same room again replaces the earlier pick. The add button sends these items after the scene
     * itself has been saved.
     */
    private Map<UniId, DeviceTimers.SceneItemRecord> selectedItems = new HashMap<>();         // 选中的场景项
    private boolean isNewScene;                 // 是否是新建场景
    private List<DeviceTimers.SceneItemRecord> existingItems;                                 // 已存在的场景项
    /**
     * Maps target id to stored item for an existing scene. If two items share a target, the later
     * one in the list wins. It is updated only after an item add or delete succeeds on the
     * network.
     */
    private Map<UniId, DeviceTimers.SceneItemRecord> existingItemMap = new HashMap<>();       // 已存在的场景项Map
    private DeviceTimers.Scene scene;           // 场景
    private UniId sceneId;                      // 场景Id

    /**
     * 切换模式
     */
    private void switchMode() {
        // Toggles the mode: the first branch goes from device to room, the second from room to
        // device. Unsaved picks are dropped because their ids belong to the other list. Example:
        // in MODE_ROOM a call sets MODE_DEVICE, swaps the radio images and fills currentList with
        // deviceList.
        if (mode != MODE_ROOM) {
            mode = MODE_ROOM;
            mIvSelectRoom.setImageResource(R.drawable.green_circle_selected);
            mIvSelectDevice.setImageResource(R.drawable.green_circle_gray);
            currentList.clear();
            selectedItems.clear();
            currentList.addAll(roomList);
        } else if (mode != MODE_DEVICE) {
            mode = MODE_DEVICE;
            mIvSelectRoom.setImageResource(R.drawable.green_circle_gray);
            mIvSelectDevice.setImageResource(R.drawable.green_circle_selected);
            currentList.clear();
            selectedItems.clear();
            currentList.addAll(deviceList);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Per instance, so the stored icon index is read only on the first view creation. Later
     * rebuilds keep whatever value iconIndex holds at that point.
     */
    private boolean firstLaunch = true;

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.fragment_create_scene, container, false);
        unbinder = bindViews(this, contentView);

        contentView.setOnClickListener(v -> UiUtils.hideKeyboard(mEtName.getWindowToken()));

        mIvBack.setOnClickListener(v -> {
            UiUtils.hideKeyboard(mEtName.getWindowToken());
            goBack();
        });
        // 选择图标
        mLlSelectIcon.setOnClickListener(v -> startFragment(GreenSceneIconPic.class, null));

        // Both lists are read again on each view creation. currentList is reused across rebuilds
        // and refilled for the current mode.
        roomList = network.getGroups();
        deviceList = network.getDevices();

        if (currentList == null) {
            currentList = new ArrayList<>(roomList.size());
        } else {
            currentList.clear();
        }
        if (mode == MODE_ROOM) {
            currentList.addAll(roomList);
        } else {
            currentList.addAll(deviceList);
        }

        // sceneId is kept across rebuilds. It comes from the "sceneId" argument; when there are no
        // arguments or the key is missing, a fresh random id is used.
        if (sceneId == null) {
            if (getArguments() != null) {
                sceneId = new UniId(getArguments().getString("sceneId", UniId.newRandom().toString()));
            } else {
                sceneId = UniId.newRandom();
            }
        }

        scene = network.getScene(sceneId);
        isNewScene = scene == null;
        if (isNewScene) {
            // The single-space name is replaced by the typed name when the scene is saved. sceneId
            // is also assigned directly on the new object.
            scene = new DeviceTimers.Scene(network.getNetId(), sceneId, " ");
            scene.sceneId = sceneId;
            mIvSelectRoom.setImageResource(mode == MODE_ROOM ? R.drawable.green_circle_selected : R.drawable.green_circle_gray);
            mIvSelectDevice.setImageResource(mode == MODE_ROOM ? R.drawable.green_circle_gray : R.drawable.green_circle_selected);
        } else {
            // The room/device chooser is hidden for an existing scene. Its kind is inferred from
            // the first stored item instead: if that target is a known device, device mode is
            // used (a view made again, after the icon picker, is in that mode already).
            mLlChoose.setVisibility(View.GONE);
            mTvTitle.setText(scene.name);
            mEtName.setText(scene.name);

            existingItemMap.clear();
            existingItems = network.listSceneItems(sceneId);
            if (mode == MODE_ROOM && !existingItems.isEmpty() && network.findDeviceByUniId(existingItems.get(0).targetId) != null) {
                switchMode();
            }
            // Rows of both modes look up their state by target id here, so the map can hold room
            // items and device items together. switchMode above does not touch this map.
            for (DeviceTimers.SceneItemRecord item : existingItems) {
                existingItemMap.put(item.targetId, item);
            }
        }

        if (firstLaunch) {
            iconIndex = ScenePreferences.getIconIndex(
                    UiUtils.getAppContext(),
                    Account.getInstance().userName,
                    network.getNetworkName(),
                    sceneId);
            firstLaunch = false;
        }

        // This runs on every view creation, so an index of -1 or 9 from preferences or elsewhere
        // never reaches iconResIds.
        if (iconIndex < 0 || iconIndex >= iconResIds.length) {
            iconIndex = 6;
        }
        mIvIcon.setImageResource(iconResIds[iconIndex]);

        mLlGroup.setOnClickListener(v -> switchMode());
        mLlDevice.setOnClickListener(v -> switchMode());

        mIvAdd.setOnClickListener(v -> {
            UiUtils.hideKeyboard(mEtName.getWindowToken());
            final String name = mEtName.getText().toString().trim();
            // The name is trimmed first, so input of only spaces counts as empty. In that case
            // only a toast is shown and nothing is sent.
            if (TextUtils.isEmpty(name)) {
                UiUtils.showToast(R.string.input_name, 0);
            } else if (isNewScene) {
                // The button stays disabled while the add is in flight so the scene is not added
                // twice. It is re-enabled only when the add fails.
                mIvAdd.setEnabled(false);
                scene.name = name;
                NetTrans op = new NetTrans.TransSceneAdd(scene);
                op.setCallback((transOp, resultCode, result) -> {
                    if (resultCode == 0) {
                        // 保存图标
                        ScenePreferences.saveIconIndex(
                                UiUtils.getAppContext(),
                                Account.getInstance().userName,
                                network.getNetworkName(),
                                sceneId,
                                iconIndex);

                        if (!selectedItems.isEmpty()) {
                            // One item add is sent per pick. completionListener counts the replies
                            // and closes the screen when all of them have come back.
                            for (UniId uniId : selectedItems.keySet()) {
                                NetTrans addItem = new NetTrans.TransSceneItemAdd(selectedItems.get(uniId), false);
                                addItem.setCallback(completionListener);
                                sendTrans(addItem);
                            }
                        } else {
                            UiUtils.showToast(R.string.operate_success, 0);
                            goBack();
                        }
                    } else {
                        UiUtils.showToast(R.string.operate_failed, 0);
                        mIvAdd.setEnabled(true);
                    }
                });
                sendTrans(op);
            } else {
                mIvAdd.setEnabled(false);
                // When the name is unchanged, the screen closes without any network call.
                if (name.equals(scene.name)) {
                    goBack();
                } else {
                    NetTrans op = new NetTrans.TransSceneModify(sceneId, name);
                    op.setCallback((transOp, resultCode, result) -> {
                        int tips;
                        if (resultCode == 0) {
                            tips = R.string.operate_success;
                            goBack();
                        } else {
                            tips = R.string.operate_failed;
                            mIvAdd.setEnabled(true);
                        }
                        UiUtils.showToast(tips, 0);
                    });
                    sendTrans(op);
                }
            }
        });

        // A new adapter is created on each view creation and shows currentList as a vertical list.
        adapter = new SceneItemAdapter();
        mRvCreateScene.setAdapter(adapter);
        mRvCreateScene.setLayoutManager(new LinearLayoutManager(getActivity()));
        return contentView;
    }

    public void onOperationDone(NetTrans op) {
        // Sets a listener on every op passed in. On success the list is redrawn on the main
        // thread. Nothing calls this (no base hook of this name).
        op.setCallback((transOp, resultCode, result) -> {
            int tips;
            if (resultCode == 0) {
                tips = R.string.operate_success;
                if (adapter != null) {
                    UiUtils.runOnUi(() -> adapter.notifyDataSetChanged());
                }
            } else {
                tips = R.string.operate_failed;
                mIvAdd.setEnabled(true);
            }
            UiUtils.showToast(tips, 0);
        });
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        iconIndex = 6;
    }

    /**
     * Caches a row's views. functionLayout and clickToSetView swap places: the first is shown when
     * the row has an item, the second when it has none.
     */
    private class SceneItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView taskView;
        ImageView iconView;
        LinearLayout functionLayout;
        TextView clickToSetView;

        public SceneItemViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tv_target_name);

            taskView = (TextView) itemView.findViewById(R.id.tv_task);
            iconView = (ImageView) itemView.findViewById(R.id.iv_task_icon);
            functionLayout = (LinearLayout) itemView.findViewById(R.id.ll_function);
            clickToSetView = (TextView) itemView.findViewById(R.id.tv_click_to_set);
        }
    }

    /**
     * Runs once per item op from a new-scene save. When the number finished equals the number of
     * picks, the screen closes; the success toast shows only if every op returned 0. Picks must
     * not change while these ops are in flight. The ops run side by side on the worker's threads,
     * so their results are counted one at a time.
     */
    private AsyncTaskQueue.ErrorListener<NetTrans> completionListener = new AsyncTaskQueue.ErrorListener<NetTrans>() {
        @Override
        public synchronized void onError(NetTrans op, int resultCode, String message) {
            completedCount++;
            if (resultCode == 0) {  // succeeded
                successCount++;
            }
            if (completedCount == selectedItems.size()) {
                if (completedCount == successCount) {
                    UiUtils.showToast(R.string.operate_success, 0);
                }
                goBack();
            }
        }
    };

    /**
     * Counters used by completionListener. They start at 0 with the fragment instance.
     */
    private int successCount = 0;
    private int completedCount = 0;

    private class SceneItemAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // Returns 0 before currentList exists, that is, before the first view creation.
            return currentList != null ? currentList.size() : 0;
        }

        public SceneItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            return new SceneItemViewHolder(inflater.inflate(R.layout.item_create_scene, parent, false));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SceneItemViewHolder) holder, position);
        }

        /**
         * Takes the row's id from groupId or devId according to the mode. That id is the key into
         * both selectedItems and existingItemMap.
         */
        public void bindItem(SceneItemViewHolder holder, int position) {
            UniId obj;
            if (mode == MODE_ROOM) {
                DeviceTimers.Group room = (DeviceTimers.Group) currentList.get(position);
                holder.nameView.setText(room.name);
                obj = room.groupId;
            } else {
                DeviceTimers.Device device = (DeviceTimers.Device) currentList.get(position);
                holder.nameView.setText(device.name);
                obj = device.devId;
            }
            final UniId id = obj;

            DeviceTimers.SceneItemRecord existingItem = existingItemMap.get(id);

            if (selectedItems.containsKey(id) || existingItem != null) {
                // A pending pick takes precedence over the stored item for the same target.
                DeviceTimers.SceneItemRecord item = selectedItems.get(id) == null ? existingItem : selectedItems.get(id);

                holder.clickToSetView.setVisibility(View.INVISIBLE);
                holder.functionLayout.setVisibility(View.VISIBLE);
                // The item's action is read as a power action. A power value of 1 shows the on
                // text, and any other value shows off.
                holder.taskView.setText(((ActContext.PowerAction) item.act.toAction()).power.value == 1 ? R.string.on : R.string.off);
            } else {
                holder.clickToSetView.setVisibility(View.VISIBLE);
                holder.functionLayout.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(v -> {
                UiUtils.hideKeyboard(mEtName.getWindowToken());
                UiUtils.showDialog(getActivity(), R.layout.dialog_edit_scene_item, (dialog, view) -> {
                    final TextView tvFunction = (TextView) view.findViewById(R.id.tv_function);
                    final LinearLayout llOn = (LinearLayout) view.findViewById(R.id.ll_on);
                    final LinearLayout llOff = (LinearLayout) view.findViewById(R.id.ll_off);
                    final ImageView ivOn = (ImageView) view.findViewById(R.id.iv_select_on);
                    final ImageView ivOff = (ImageView) view.findViewById(R.id.iv_select_off);

                    // Uses the row's current on/off text to preselect the dialog. An empty text
                    // shows the not-set label instead.
                    String task = holder.taskView.getText().toString().trim();
                    if (!TextUtils.isEmpty(task)) {
                        tvFunction.setText(task);
                        if (getResources().getString(R.string.on).equals(task)) {
                            llOn.callOnClick();
                        } else {
                            llOff.callOnClick();
                        }
                    } else {
                        tvFunction.setText(getResources().getString(R.string.not_set));
                    }

                    llOn.setOnClickListener(v1 -> {
                        tvFunction.setText(R.string.on);
                        ivOn.setImageResource(R.drawable.green_circle_selected);
                        ivOff.setImageResource(R.drawable.green_circle_gray);
                        dialog.dismiss();
                    });
                    llOff.setOnClickListener(v1 -> {
                        tvFunction.setText(R.string.off);
                        ivOff.setImageResource(R.drawable.green_circle_selected);
                        ivOn.setImageResource(R.drawable.green_circle_gray);
                        dialog.dismiss();
                    });

                    // Acts only when the dialog text is an on or off choice. Dismissing while it
                    // still says not set changes nothing.
                    dialog.setOnDismissListener(d -> {
                        final String selected = tvFunction.getText().toString();
                        if (!TextUtils.isEmpty(selected) && !getResources().getString(R.string.not_set).equals(selected)) {
                            final boolean endState = getResources().getString(R.string.on).equals(selected);
                            if (isNewScene) {
                                // For a new scene the choice stays local and is sent later by the
                                // add button. The rule is created with 0L as its third argument.
                                DeviceTimers.SceneItemRecord tmpSceneItem = scene.createRule(id, new DeviceTimers.ConfigKeyBase.OnOffType(endState), 0L);
                                selectedItems.put(id, tmpSceneItem);
                                notifyDataSetChanged();
                            } else {
                                DeviceTimers.SceneItemRecord sceneItem = existingItemMap.get(id);
                                // modi is true when the target already has a stored item, so the
                                // same op either adds a new item or modifies the existing one.
                                boolean modi = sceneItem != null;
                                if (sceneItem == null) {                // 新的场景项
                                    // A new item gets a value from 0..255 as its third argument,
                                    // taken from the low byte of a random int.
                                    sceneItem = scene.createRule(id, new DeviceTimers.ConfigKeyBase.OnOffType(endState), new Random().nextInt() & 0xFF);
                                } else if (endState != ((ActContext.PowerAction) sceneItem.act.toAction()).power.isOn()) {  // 该场景项已存在，且状态改变
                                    sceneItem.act = new DeviceTimers.ConfigKeyBase.OnOffType(endState);
                                }
                                final DeviceTimers.SceneItemRecord savedItem = sceneItem;
                                NetTrans op = new NetTrans.TransSceneItemAdd(sceneItem, modi);
                                op.setCallback((transOp, resultCode, result) -> {
                                    int tips;
                                    if (resultCode == 0) {
                                        tips = R.string.operate_success;
                                        // The map and the row are updated on the UI thread only
                                        // after success, so a failed send leaves the row as it
                                        // was.
                                        runOnUi(() -> {
                                            existingItemMap.put(id, savedItem);
                                            holder.taskView.setText(selected);
                                            holder.functionLayout.setVisibility(View.VISIBLE);
                                            holder.clickToSetView.setVisibility(View.INVISIBLE);
                                        });
                                    } else {
                                        tips = R.string.operate_failed;
                                    }
                                    UiUtils.showToast(tips, 0);
                                });
                                sendTrans(op);
                            }
                        }
                    });
                });
            });
            // Long press clears the row. For a new scene it drops the local pick. For an existing
            // scene it asks for confirmation and deletes the stored item by its itemId; rows
            // without a stored item ignore the press. Returning true consumes the press, so no
            // click follows.
            holder.itemView.setOnLongClickListener(v -> {
                if (isNewScene) {
                    selectedItems.remove(id);
                    notifyDataSetChanged();
                } else {
                    if (existingItemMap.containsKey(id)) {
                        new AlertDialog.Builder(getActivity())
                                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                    NetTrans op = new NetTrans.TransSceneItemDel(sceneId, existingItemMap.get(id).itemId);
                                    op.setCallback((transOp, resultCode, result) -> {
                                        int tips;
                                        if (resultCode == 0) {
                                            tips = R.string.operate_success;
                                            runOnUi(() -> {
                                                existingItemMap.remove(id);
                                                holder.functionLayout.setVisibility(View.INVISIBLE);
                                                holder.clickToSetView.setVisibility(View.VISIBLE);
                                            });
                                        } else {
                                            tips = R.string.operate_failed;
                                        }
                                        UiUtils.showToast(tips, 0);
                                    });
                                    sendTrans(op);
                                })
                                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                                .setMessage(getResources().getString(R.string.confirm_to_delete_item))
                                .show();
                    }
                }
                return true;
            });
        }
    }
}
