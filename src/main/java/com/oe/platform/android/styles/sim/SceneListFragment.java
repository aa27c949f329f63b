/*
 * Lists the network's custom scenes and the built-in auto-scene presets in one RecyclerView, and
 * lets the user create, execute, edit and delete scenes. Scenes are loaded from
 * network.getScenes() in the background and handed to the adapter on the UI thread. The adapter's
 * row layout depends on the shared scenes list, so getItemViewType, getItemCount, getItemId and
 * onBindViewHolder all use the same position offsets. Custom scenes run through SceneController
 * and are deleted with a TransSceneDel transaction, while presets run through AutoScene.INSTANCE.
 * Creating and editing both open SceneEditFragment with the scene id as the "uniId" argument.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.styles.sim.adapters.TargetBinder;
import com.oe.platform.android.styles.sim.adapters.TargetHolder;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.scene.AutoScene;
import com.ws.up.frame.scene.SceneController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneListFragment extends BaseFragment2 {
    private static final String TAG = SceneListFragment.class.getSimpleName();
    private TintImageView bleStateIcon;
    private TextView bleStateText;
    private RelativeLayout titleLayout;
    private LinearLayout emptyLayout;
    private RecyclerView sceneList;
    private SceneAdapter adapter;
    /**
     * Replaced whole after loading and shrunk by the delete callback, both on the UI thread; the
     * adapter reads it for every position calculation, so any change must be followed by
     * notifyDataSetChanged.
     */
    private List<DeviceTimers.Scene> scenes = new ArrayList<>();
    private TintImageView addIcon;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_scene, container, false);
        titleLayout = layout.findViewById(R.id.rl_title);
        // The title bar is hidden when the fragment is embedded in another screen.
        titleLayout.setVisibility(isEmbedded() ? View.GONE : View.VISIBLE);
        titleLayout.findViewById(R.id.iv_back).setOnClickListener(view -> goBack());
        ((TextView) titleLayout.findViewById(R.id.tv_title)).setText(R.string.scene);
        bleStateText = titleLayout.findViewById(R.id.tv_ble_state);
        bleStateIcon = titleLayout.findViewById(R.id.iv_ble_state);
        bleStateIcon.setOnClickListener(null);
        addIcon = titleLayout.findViewById(R.id.iv_add);
        emptyLayout = layout.findViewById(R.id.ll_empty);
        // The empty-state button, the centre add icon and the title add icon all lead to the same
        // creator dialog.
        layout.findViewById(R.id.ll_create_scene).setOnClickListener(view -> {
            openSceneCreator();
        });
        layout.findViewById(R.id.iv_center_add).setOnClickListener(view -> {
            openSceneCreator();
        });
        addIcon.setOnClickListener(view -> {
            openSceneCreator();
        });
        sceneList = layout.findViewById(R.id.rv_scene);
        sceneList.addItemDecoration(UiUtils.createItemDecoration(getActivity()));
        // With no network, nothing is loaded and no adapter is attached, so the list stays blank.
        if (network != null) {
            runInBackground(() -> {
                List<DeviceTimers.Scene> list = network.getScenes();
                // The result is applied on the UI thread because scenes is read by the adapter
                // there; the adapter is created once and reused on later loads.
                runOnUi(() -> {
                    scenes = list;
                    if (adapter == null) {
                        adapter = new SceneAdapter();
                    }
                    sceneList.setAdapter(adapter);
                    sceneList.setLayoutManager(new LinearLayoutManager(getContext()));
                });
            });
        }
        return layout;
    }

    private void openSceneCreator() {
        NetworkDialogs.createSceneDialog(network, scene -> {
            // A null scene from the dialog means nothing was created, so no editor is opened.
            if (scene != null) {
                Bundle bundle = new Bundle();
                bundle.putString("uniId", scene.sceneId.toString());
                startFragment(SceneEditFragment.class, bundle);
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (bleStateText != null && bleStateIcon != null) {
            runOnUi(() -> {
                // The fragment's visibility flag picks the state: visible shows the connected icon
                // and hides the text, hidden shows the disconnected icon and the text.
                bleStateText.setVisibility(visible ? View.GONE : View.VISIBLE);
                bleStateIcon.setTint(false);
                if (useWhiteIcons()) {
                    bleStateIcon.setImageResource(visible ? R.drawable.ble_connected_white : R.drawable.ble_disconnected_white);
                } else {
                    bleStateIcon.setImageResource(visible ? R.drawable.ble_connected : R.drawable.ble_disconnected);
                }
            });
        }
    }

    @Override
    protected ViewGroup createContentView() {
        titleLayout.setTag(true);
        return titleLayout;
    }

    /**
     * The header_pending layout's root is cast to TextView, so that layout must be a single
     * TextView.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView;
            titleView.setBackgroundColor(UiUtils.getColor(R.color.simplicityBackground));
        }
    }

    private class SceneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One auto-scene row per preset, in enum order.
         */
        AutoScene.ScenePreset[] sceneTypes = AutoScene.ScenePreset.values();
        /**
         * Indexed in parallel with sceneTypes, so the order and count must match
         * AutoScene.ScenePreset.values(). A missing entry throws
         * ArrayIndexOutOfBoundsException on bind.
         */
        int[] defaultSceneNames = new int[]{
                R.string.default_scene, R.string.come_home, R.string.go_out, R.string.sleep,
                R.string.get_up, R.string.night_up, R.string.dinner,
                R.string.bath, R.string.party, R.string.video,
                R.string.date, R.string.read, R.string.work,
                R.string.thinking
        };

        // Rows: custom-scene header and custom scenes (only when any exist), then auto-scene header and auto scenes
        @Override
        public int getItemViewType(int position) {
            // 0 is a header, 1 is a custom scene and 2 is a preset; with 2 custom scenes,
            // positions 0 and 3 are headers, 1 and 2 are custom scenes, and 4 onward are presets,
            // while with none, only position 0 is a header and every later position is a preset.
            if (position != 0 && (scenes.isEmpty() || position != scenes.size() + 1)) {
                if (position <= scenes.size()) {
                    return 1;
                }
            } else {
                return 0;
            }
            return 2;
        }

        @Override
        public int getItemCount() {
            // No custom scenes means one header plus the presets; otherwise it is two headers, the
            // scenes and the presets, so 2 scenes add 4 rows to the preset count.
            return sceneTypes.length + (scenes.isEmpty() ? 1 : 2 + scenes.size());
        }

        @Override
        public long getItemId(final int position) {
            // Headers use their position as id, custom scenes use their key and presets use the
            // enum constant's hashCode.
            if (position == 0 || (!scenes.isEmpty() && position == scenes.size() + 1)) {
                return position;
            } else if (position <= scenes.size()) {
                return scenes.get(position - 1).getKey();
            } else {
                // The offset here must match the one used in getItemViewType and onBindViewHolder,
                // or rows get the wrong ScenePreset.
                return sceneTypes[position - (scenes.isEmpty() ? 1 : 2 + scenes.size())].hashCode();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 1 and 2 share the TargetHolder layout, so a holder can be recycled between a
            // custom row and a preset row.
            if (viewType == 0) {
                return new HeaderViewHolder(getLayoutInflater().inflate(R.layout.header_pending, parent, false));
            }
            return new TargetHolder(getLayoutInflater().inflate(R.layout.item_common_target_l, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemViewType = getItemViewType(position);
            if (itemViewType == 0) {
                ((HeaderViewHolder) holder).titleView.setText(position == 0 && !scenes.isEmpty() ? R.string.cust_scene : R.string.auto_scene);
            } else if (itemViewType == 1) {
                // Custom scenes start right after the header at position 0, hence the minus one.
                final DeviceTimers.Scene scene = scenes.get(position - 1);
                final Target target = new Target(scene);
                final TargetHolder targetHolder = (TargetHolder) holder;
                TargetBinder.bindCommon(SceneListFragment.this, network, target, targetHolder);
                // bindId is compared below with the item view's Long tag to confirm the holder
                // still shows this scene when execution finishes.
                final long bindId = TargetBinder.bindTarget(SceneListFragment.this, network, target, targetHolder, true, true);
                holder.itemView.setOnLongClickListener(v -> {
                    UiUtils.showDialog(getActivity(), R.layout.dialog_scene_menu, (dialog, layout) -> {
                        ImageView iconView = layout.findViewById(R.id.iv_icon);
                        TextView sceneNameView = layout.findViewById(R.id.tv_device_name);
                        TextView executeView = layout.findViewById(R.id.tv_execute);
                        TextView editView = layout.findViewById(R.id.tv_edit);
                        TextView deleteView = layout.findViewById(R.id.tv_delete);
                        TextView cancelView = layout.findViewById(R.id.tv_cancel);
                        cancelView.setOnClickListener(v1 -> dialog.dismiss());
                        iconView.setImageDrawable(targetHolder.iconView.getDrawable());
                        sceneNameView.setText(targetHolder.nameView.getText());
                        executeView.setOnClickListener(v2 -> {
                            UiUtils.clickFeedback(v2);
                            // The row's execute button and the dialog's execute button are both
                            // disabled until the controller's callback re-enables them.
                            targetHolder.executeView.setEnabled(false);
                            targetHolder.executeView.setText(R.string.executing);
                            executeView.setEnabled(false);
                            executeView.setText(R.string.executing);
                            // A weak reference lets the dialog's button be collected if the dialog
                            // goes away before execution finishes; the callback then skips it.
                            final WeakReference<TextView> reference = new WeakReference<>(executeView);
                            UiUtils.runInBackground(() -> {
                                SceneController controller = new SceneController(network, scene);
                                if (controller != null) {
                                    controller.execute((status, errorCode) -> runOnUi(() -> {
                                        Object tag = holder.itemView.getTag();
                                        TextView textView;
                                        if ((textView = reference.get()) != null) {
                                            textView.setEnabled(true);
                                            textView.setText(R.string.execute);
                                        }
                                        // A recycled holder carries a different tag, so the row is
                                        // reset and the toast shown only if it is still bound to
                                        // the scene that ran.
                                        if (tag != null && tag instanceof Long && ((Long) tag == bindId)) {
                                            targetHolder.executeView.setEnabled(true);
                                            targetHolder.executeView.setText(R.string.execute);
                                            UiUtils.showToast(R.string.execution_finish, false);
                                        }
                                    }));
                                }
                            });
                            // Use is recorded as soon as execution starts, not when it completes.
                            TargetRepository.recordUse(target, null);
                        });
                        deleteView.setOnClickListener(v3 -> {
                            dialog.dismiss();
                            DeviceTimers.Scene sceneInfo = scene;
                            NetTrans transSceneDel = new NetTrans.TransSceneDel(sceneInfo);
                            // The callback holds the adapter weakly and skips the refresh if the
                            // adapter is gone.
                            final WeakReference<SceneAdapter> reference = new WeakReference<>(this);
                            transSceneDel.setCallback((netTrans, errorCode, rData) -> {
                                if (errorCode == 0) {
                                    UiUtils.showToast(R.string.operate_success, 0);
                                    runOnUi(() -> {
                                        // The scene is removed from the shared list on the UI
                                        // thread before the adapter is notified, so the row count
                                        // and offsets recompute together.
                                        scenes.remove(sceneInfo);
                                        SceneAdapter adapter2;
                                        if ((adapter2 = reference.get()) != null) {
                                            adapter2.notifyDataSetChanged();
                                        }
                                        // The empty-state layout shows once the last custom scene
                                        // is deleted.
                                        emptyLayout.setVisibility(scenes.isEmpty() ? View.VISIBLE : View.GONE);
                                    });
                                } else {
                                    UiUtils.showToast(R.string.operate_failed, 0);
                                }
                            });
                            sendTrans(transSceneDel);
                        });
                        editView.setOnClickListener(v4 -> {
                            Bundle bundle = new Bundle();
                            bundle.putString("uniId", scene.sceneId.toString());
                            startFragment(SceneEditFragment.class, bundle);
                            dialog.dismiss();
                        });
                    });
                    return true;
                });
            } else {
                // Preset rows have no menu; clearing the listener matters because this holder may
                // previously have shown a custom scene.
                holder.itemView.setOnLongClickListener(v -> false);
                final TargetHolder targetHolder = (TargetHolder) holder;
                // Views a custom-scene binding may have shown are hidden again, and the execute
                // button is re-enabled for the same reason.
                targetHolder.extraLayout.setVisibility(View.GONE);
                targetHolder.switchLayout.setVisibility(View.GONE);
                targetHolder.executeView.setVisibility(View.VISIBLE);
                targetHolder.executeView.setEnabled(true);
                targetHolder.iconView.setImageResource(R.drawable.scene_icon_sleep);
                targetHolder.testMarkIcon.setVisibility(View.GONE);
                targetHolder.stickTopIcon.setVisibility(View.GONE);
                // Preset index is position minus the rows above it: with 2 custom scenes, position
                // 4 gives 4 - 2 - 2 = 0, and with none, position 1 gives 1 - 0 - 1 = 0.
                final int defaultSceneIndex = position - scenes.size() - (scenes.isEmpty() ? 1 : 2);
                targetHolder.nameView.setText(defaultSceneNames[defaultSceneIndex]);
                final AutoScene.ScenePreset sceneType = sceneTypes[defaultSceneIndex];
                targetHolder.executeView.setOnClickListener(v -> {
                    UiUtils.clickFeedback(targetHolder.executeView);
                    // The preset itself is the tag, so the completion callback compares by
                    // identity and leaves a recycled holder showing another row untouched.
                    holder.itemView.setTag(sceneType);
                    AutoScene.ExecResult status = AutoScene.INSTANCE.execute(sceneType, errorCode -> runOnUi(() -> {
                        if (holder.itemView.getTag() == sceneType) {
                            targetHolder.executeView.setEnabled(true);
                            targetHolder.executeView.setText(R.string.execute);
                            UiUtils.showToast(R.string.operate_success);
                        }
                    }));
                    // The status is returned synchronously; only SUCCESS disables the button, and
                    // the callback re-enables it later, while LIMIT, NETNULL and EXECUTING just
                    // show a toast.
                    switch (status) {
                        case LIMIT:
                            UiUtils.showToast(R.string.auto_scene_limit);
                            break;
                        case NETNULL:
                            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
                            break;
                        case EXECUTING:
                            UiUtils.showToast(R.string.wait_for_previous_auto_scene);
                            break;
                        case SUCCESS:
                            targetHolder.executeView.setEnabled(false);
                            targetHolder.executeView.setText(R.string.executing);
                            break;
                    }

                });
            }
        }
    }
}
