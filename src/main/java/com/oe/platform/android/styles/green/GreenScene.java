/*
 * Lists the current network's scenes, each with an icon; tapping a scene runs it, and a long press
 * offers edit or delete. The scene list is loaded on a background thread, and the adapter is
 * attached afterwards on the UI thread, so scenes is set before the adapter reads it. A successful
 * delete reloads the list from the network and refreshes the adapter on the UI thread. The header
 * Bluetooth icon dims while Bluetooth is not connected.
 */
package com.oe.platform.android.styles.green;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.util.ScenePreferences;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.api.Account;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetTrans.TransSceneDel;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.scene.SceneController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GreenScene extends BaseFragment {
    private static final String TAG = GreenScene.class.getSimpleName();

    /**
     * Null until the background load finishes, and an empty list when there was no network.
     */
    private List<Scene> scenes;

    @BindView(R.id.rv_scene)
    RecyclerView mRvScene;

    @BindView(R.id.iv_add)
    ImageView mIvAdd;

    @BindView(R.id.tv_title)
    TextView mTvTitle;

    @BindView(R.id.rl_top)
    RelativeLayout mRlTop;

    @BindView(R.id.iv_ble_state)
    TintImageView mIvBleState;

    /**
     * Icon choices for scenes. A scene's stored index selects one, and index 6 is the fallback.
     */
    private int[] sceneIcons = {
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

    @Override
    public boolean showsTitle() {
        return false;
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_scene, container, false);
        unbinder = bindViews(this, root);
        // The add button opens GreenCreateScene without arguments, so it starts a new scene.
        mIvAdd.setOnClickListener(v -> startFragment(GreenCreateScene.class, null));
        // network.getScenes runs off the UI thread; only the view work is posted back.
        UiUtils.runInBackground(() -> {
            scenes = network != null ? network.getScenes() : new ArrayList<>();
            runOnUi(() -> {
                mRvScene.setAdapter(new SceneAdapter());
                // Orientation 1 is vertical.
                mRvScene.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
            });
        });
        // Enables onNetworkUpdated, so the Bluetooth icon follows the connection.
        setNetworkWatch(true);
        return root;
    }

    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        if (mIvBleState != null) {
            // Full opacity when connected, about 37 percent otherwise.
            mIvBleState.setAlpha(bleConnected ? 1.f : .372f);
        }

    }

    private class SceneAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // scenes has already been assigned here, because the adapter is only created after the
            // background load sets it.
            return scenes.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindScene((SceneViewHolder) holder, position);
        }

        public SceneViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_green_scene, parent, false);
            return new SceneViewHolder(view);
        }

        public void bindScene(SceneViewHolder holder, int position) {
            Scene scene = scenes.get(position);
            holder.name.setText(scene.name);
            // The icon index is stored per user, network and scene id.
            int key = ScenePreferences.getIconIndex(
                    UiUtils.getAppContext(),
                    Account.getInstance().userName,
                    network.getNetworkName(),
                    scene.sceneId);
            // 图标序号越界时使用默认图标
            int iconId = key < sceneIcons.length && key >= 0 ? sceneIcons[key] : sceneIcons[6];
            // Example: a stored index of 9 or -1 lies outside the nine icons and shows
            // sceneIcons[6], while index 2 shows the third icon.
            holder.icon.setImageResource(iconId);
            holder.itemView.setOnClickListener(v -> {
                // Tapping runs the scene on the current network, with null passed to execute.
                SceneController actor = new SceneController(network, scene);
                if (actor != null) actor.execute(null);
            });
            holder.itemView.setOnLongClickListener(v -> {
                UiUtils.showDialog(getActivity(), R.layout.dialog_green_scene, (dialog, root) -> {
                    root.findViewById(R.id.rl_edit).setOnClickListener(s1 -> {
                        Bundle bundle = new Bundle();
                        // Edit reopens GreenCreateScene with the scene id as a string; this is the
                        // same screen the add button opens empty.
                        bundle.putString("sceneId", scene.sceneId.toString());
                        startFragment(GreenCreateScene.class, bundle);
                        dialog.dismiss();
                    });
                    root.findViewById(R.id.rl_delete).setOnClickListener(s1 -> {
                        // The dialog closes before the delete is sent, and the reply arrives later
                        // through the callback.
                        dialog.dismiss();
                        NetTrans del = new TransSceneDel(scene);
                        // this is the SceneAdapter. The weak reference lets the callback refresh
                        // it without keeping it alive.
                        WeakReference reference = new WeakReference(this);
                        del.setCallback((netTrans, errorType, content) -> {
                            if (errorType == 0) {
                                UiUtils.showToast(R.string.operate_success, Toast.LENGTH_SHORT);
                                // The fresh list is fetched in the callback, and only the
                                // assignment and the refresh go to the UI thread, so the adapter's
                                // data and its notify change together.
                                List<Scene> fresh = network.getScenes();
                                runOnUi(() -> {
                                    scenes = fresh;
                                    if (reference.get() != null) {
                                        ((SceneAdapter) reference.get()).notifyDataSetChanged();
                                    }
                                });
                            } else {
                                UiUtils.showToast(R.string.operate_failed, Toast.LENGTH_SHORT);
                            }
                        });
                        network.transProcessor.process(del);
                    });
                });
                return true;
            });
        }
    }

    /**
     * Row views from item_green_scene, looked up once per row.
     */
    private class SceneViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        public SceneViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
