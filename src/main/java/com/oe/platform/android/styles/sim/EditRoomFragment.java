/*
 * Builds the screen that creates a room (a tag) or edits an existing one: its name, its cover
 * image and the count of devices and groups that belong to it. The "uniId" and "name" arguments
 * pick the mode: an empty id means a new room with a random id, and any other id edits that room.
 * A cover picked from the camera, the gallery or the built-in grid is saved at once for an
 * existing room, but for a new room it waits in coverPath until createRoom succeeds. The count row
 * and the save button create, rename or leave. A network listener, registered when the view is
 * built and removed in onRelease, refreshes the count when tags or relations for this room are
 * added.
 */
package com.oe.platform.android.styles.sim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment2;
import com.oe.platform.android.common.res.CoverImages;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.util.CoverStore;
import com.oe.platform.android.callback.CoverSelectListener;
import com.oe.platform.android.util.ImagePathUtil;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TintImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkDispatcher.NetworkListenerAdapter;
import com.ws.up.frame.network.DeviceTimers;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EditRoomFragment extends BaseFragment2 {

    private static final String TAG = SimRoomFragment.class.getSimpleName();

    private RelativeLayout topBar;
    private TintImageView backButton;
    private TextView titleView;

    private LinearLayout coverLayout;
    private LinearLayout countLayout;
    private TextView saveView;
    private ImageView coverView;
    private EditText nameEdit;
    private TextView countView;

    /**
     * Pending cover for a room that does not exist yet. It holds either a file path from the
     * camera or gallery, or a decimal index into CoverImages.covers such as "2". setCoverIndex
     * tells the two apart.
     */
    private String coverPath;
    /**
     * Placeholder all-zero id, replaced in createContentView before any transaction uses it.
     */
    private UniId roomId = new UniId(0L, 0L);
    /**
     * Controls how cover picks, the count row and save behave. It turns false when the arguments
     * carry an id or when createRoom succeeds.
     */
    private boolean isNew = true;
    /**
     * Name the save button compares against. An empty value sends save down the create path
     * instead of the rename path.
     */
    private String originalName = null;

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Find views.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frag_sim_edit_room, container, false);
        topBar = (RelativeLayout) layout.findViewById(R.id.rl_top);
        backButton = (TintImageView) layout.findViewById(R.id.iv_back);
        titleView = (TextView) layout.findViewById(R.id.tv_title);
        coverLayout = (LinearLayout) layout.findViewById(R.id.ll_cover);
        countLayout = (LinearLayout) layout.findViewById(R.id.ll_count);
        coverView = (ImageView) layout.findViewById(R.id.iv_cover);
        nameEdit = (EditText) layout.findViewById(R.id.et_name);
        countView = (TextView) layout.findViewById(R.id.tv_count);
        saveView = (TextView) layout.findViewById(R.id.tv_save);

        // Apply colors.
        Drawable roundRect = getResources().getDrawable(R.drawable.round_rect_white).mutate();
        // mutate() gives this screen its own drawable state, so the theme tint does not change
        // other users of round_rect_white.
        android.support.v4.graphics.drawable.DrawableCompat.setTint(roundRect, ThemeColors.getThemeColor());
        saveView.setBackground(roundRect);

        // Read arguments.
        Bundle args = getArguments();
        // isNew starts true, so this block runs on the first build of the content view. After a
        // successful create sets isNew to false, a rebuilt view skips it and keeps the room's id.
        if (args != null && isNew) {
            // Example: uniId "" with name "Den" gives a new room with a random id and "Den"
            // prefilled. A non-empty uniId edits that room.
            String id = args.getString("uniId", "");
            originalName = args.getString("name", "");
            nameEdit.setText(originalName);
            // Puts the cursor after the prefilled name.
            nameEdit.setSelection(originalName.length());
            if (!TextUtils.isEmpty(id)) {
                isNew = false;
                roomId = new UniId(id);
            } else {
                isNew = true;
                roomId = UniId.newRandom();
            }
        } else if (isNew) {
            isNew = true;
            roomId = UniId.newRandom();
        }

        // Bind touch actions.
        if (network == null) {
            network = getNetwork();
        }
        // Without a network the error toast is shown and no listener is bound or registered, so
        // the screen's controls do nothing.
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
        } else {
            bindListeners();
            CoreData.getInstance().networkEventListeners.register(networkListener);
            // A new room has no stored icon yet, so it shows the default cover. An existing room's
            // icon is looked up by its id.
            if (isNew) {
                loadImage(coverView, R.drawable.room_cover_default);
            } else {
                DeviceIconBinder.bindIcon(roomId, coverView);
            }
        }

        return layout;
    }

    /**
     * Both callbacks filter on roomId, so events for other rooms do not trigger a recount.
     */
    private NetworkListenerAdapter networkListener = new NetworkListenerAdapter() {
        @Override
        public void onTagAdded(GlobalNetwork network, DeviceTimers.Tag tag, int opIn) {
            if (tag.tagId.equals(roomId)) {
                refreshCount();
            }
        }

        @Override
        public void onTagRelationAdded(GlobalNetwork network, DeviceTimers.TagRelation relation, int opIn) {
            if (relation.tagId.equals(roomId)) {
                refreshCount();
            }
        }
    };

    @Override
    public void onRelease() {
        CoreData.getInstance().networkEventListeners.unregister(networkListener);
        super.onRelease();
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2000 || requestCode == 2001) {
            if (data == null) {
                UiUtils.showToast(getString(R.string.data_is_null), 0);
                return true;
            }
            // 使用自带相机
            if (requestCode == 2001) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return true;
                }
                // For ACTION_IMAGE_CAPTURE with no output URI, the captured bitmap arrives in the
                // "data" extra.
                final Bitmap bmp = (Bitmap) extras.get("data");
                if (bmp != null) {
                    runInBackground(() -> {
                        try {
                            // The file is named by the current time in milliseconds, like
                            // "<external storage>/<millis>.png", so each capture gets its own
                            // file.
                            String sendPath = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".png";
                            FileOutputStream out = new FileOutputStream(sendPath);
                            if (bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                if (coverView != null) {
                                    // This runs on a background thread, so the image load is
                                    // posted to the UI thread.
                                    UiUtils.runOnUi(() -> loadImage(coverView, sendPath, R.drawable.room_cover_default));
                                }
                                // An existing room stores the new path at once. A new room keeps
                                // it until createRoom applies it.
                                if (!isNew) {
                                    setCoverIndex(roomId, sendPath);
                                } else {
                                    coverPath = sendPath;
                                }
                            } else {
                                UiUtils.showToast(R.string.pic_save_failed, false);
                            }
                        } catch (FileNotFoundException e) {
                        }
                    });
                }
            } else if (requestCode == 2000) {
                // 使用系统相册的图片
                Uri pictureUri = data.getData();
                // Converts the content Uri returned by ACTION_GET_CONTENT into a file path for
                // loading and storing.
                String picturePath = ImagePathUtil.getPath(UiUtils.getAppContext(), pictureUri);
                try {
                    loadImage(coverView, picturePath, R.drawable.room_cover_default);
                } catch (Exception e) {
                }
                if (!isNew) {
                    setCoverIndex(roomId, picturePath);
                } else {
                    coverPath = picturePath;
                }
            }
            return true;
        }
        return super.handleActivityResult(requestCode, resultCode, data);
    }

    private void bindListeners() {
        backButton.setOnClickListener(v -> {
            goBack();
        });

        // Set cover image.
        coverLayout.setOnClickListener(v -> {
            // The dialog offers three sources: the camera (result code 2001), the gallery (2000)
            // or the built-in cover grid.
            UiUtils.showDialog(getActivity(), R.layout.dialog_pick_room_cover_multi, (dialog, content) -> {
                content.findViewById(R.id.tv_take_by_camera).setOnClickListener(v1 -> {
                    Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    dialog.dismiss();
                    getActivity().startActivityForResult(takeIntent, 2001);
                });
                content.findViewById(R.id.tv_use_local).setOnClickListener(v12 -> {
                    Intent localIntent = new Intent();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        localIntent.setAction(Intent.ACTION_GET_CONTENT);
                    } else {
                        localIntent.setAction(Intent.ACTION_GET_CONTENT);
                    }
                    localIntent.setType("image/*");
                    localIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    getActivity().startActivityForResult(localIntent, 2000);
                    dialog.dismiss();
                });
                RecyclerView coverList = (RecyclerView) content.findViewById(R.id.rv_cover);
                // By the time this callback runs, the adapter's click handler has already recorded
                // or saved the index. This callback only closes the dialog and shows the picked
                // cover.
                coverList.setAdapter(new CoverAdapter(index -> {
                    dialog.dismiss();
                    loadImage(coverView, CoverImages.covers[index]);
                }));
                // Three covers per row.
                coverList.setLayoutManager(new GridLayoutManager(getContext(), 3));
            });
        });

        // Set count.
        if (isNew) {
            countView.setText(R.string.click_to_add);
        } else {
            refreshCount();
        }
        countLayout.setOnClickListener(v -> {
            // For a new room, the count row first creates the room (it needs a non-empty name and
            // an admin user) and then opens the member list. The row stays disabled until
            // createRoom's callback re-enables it.
            if (isNew) {
                String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    UiUtils.showToast(R.string.please_input_room_name, false);
                } else {
                    if (network.isAdminUser()) {
                        v.setEnabled(false);
                        createRoom(v, name, true);
                    } else {
                        UiUtils.showToast(R.string.admin_permission_req, false);
                    }
                }
            } else {
                openMemberList();
            }
        });

        // Save.
        saveView.setOnClickListener(v -> {
            // Blocks repeated taps while a transaction is pending. Failure callbacks re-enable it;
            // success leaves the screen.
            saveView.setEnabled(false);

            // Set cover. A new room gets its cover once the create succeeds.
            if (!isNew && !TextUtils.isEmpty(coverPath)) {
                setCoverIndex(roomId, coverPath);
            }

            String newName = nameEdit.getText().toString();
            // Example: "Kitchen" to "Kitchen" or "Kitchen" to "" goes straight back with no
            // request. "Kitchen" to "Den" sends a rename. "" to "Den" creates the room and then
            // goes back.
            if (!TextUtils.isEmpty(originalName) && !TextUtils.isEmpty(newName) && !originalName.equals(newName)) {
                NetTrans trans = new NetTrans.TransTagModify(roomId, newName);
                trans.setCallback((trans1, state, errorCode) -> {
                    // State 0 is success and 1 is a timeout; anything else is reported as an
                    // internal error.
                    switch (state) {
                        case 0:
                            goBack();
                            break;
                        case 1:
                            UiUtils.showToast(R.string.timeout, false);
                            runOnUi(() -> v.setEnabled(true));
                            break;
                        default:
                            UiUtils.showToast(R.string.internal_error, false);
                            runOnUi(() -> v.setEnabled(true));
                            break;
                    }
                });
                sendTrans(trans);
            } else if (!TextUtils.isEmpty(newName) && TextUtils.isEmpty(originalName)) {
                createRoom(v, newName, false);
            } else {
                goBack();
            }
        });
    }

    /**
     * Counts the room's relations on a background thread and writes the text on the UI thread.
     * Each target is tried as a device first and then as a group; targets that are neither are not
     * counted. Example: relations to two devices and one unknown id give 2 devices and 0 groups.
     */
    private void refreshCount() {
        runInBackground(() -> {
            List<DeviceTimers.TagRelation> trs = network.getTagRelations(roomId);
            List<DeviceTimers.Device> devices = new ArrayList<>();
            List<DeviceTimers.Group> groups = new ArrayList<>();
            if (trs != null && !trs.isEmpty()) {
                for (int i = 0; i < trs.size(); i++) {
                    DeviceTimers.TagRelation tr = trs.get(i);
                    UniId targetId = tr.targetId;
                    DeviceTimers.Device device = network.getDeviceOrSelf(targetId);
                    DeviceTimers.Group group = network.getGroup(targetId);
                    if (device != null) {
                        devices.add(device);
                    } else if (group != null) {
                        groups.add(group);
                    }
                }
            }
            runOnUi(() -> {
                // The text is built by joining each count with its unit string.
                countView.setText(devices.size() + getString(R.string.classifer_devices) + groups.size() + getString(R.string.classifer_groups));
            });
        });
    }

    /**
     * Sends a TransTagAdd for roomId with the given name. On success it records the name, clears
     * isNew, applies any pending cover, then opens the member list (openNext) or goes back. v is
     * re-enabled whatever the outcome.
     */
    private void createRoom(View v, String name, boolean openNext) {
        DeviceTimers.Tag tag = new DeviceTimers.Tag(network.getNetId(), roomId, name, 0);
        NetTrans trans = new NetTrans.TransTagAdd(tag);
        trans.setCallback((trans1, state, errorCode) -> {
            switch (state) {
                case 0:
                    // Remember the created name.
                    originalName = name;

                    // Update status.
                    isNew = false;

                    // Apply the cover chosen before the room existed.
                    if (!TextUtils.isEmpty(coverPath)) {
                        setCoverIndex(roomId, coverPath);
                    }

                    // Open next step.
                    if (openNext) {
                        openMemberList();
                    } else {
                        goBack();
                    }
                    break;
                case 1:
                    UiUtils.showToast(R.string.timeout, false);
                    break;
                default:
                    UiUtils.showToast(R.string.internal_error, false);
                    break;
            }
            runOnUi(() -> v.setEnabled(true));
        });
        sendTrans(trans);
    }

    /**
     * The key "uniId" matches what RoomMemberFragment reads.
     */
    private void openMemberList() {
        Bundle args = new Bundle();
        args.putString("uniId", roomId.toString());
        startFragment(RoomMemberFragment.class, args);
    }

    /**
     * Always stores the cover locally, keyed by user name, net id and room id. Only content that
     * parses as a long (a built-in cover index) is also sent to the network. Example: "4" is
     * stored and sent as 4, while a file path fails to parse and stays local only.
     */
    private void setCoverIndex(UniId id, String content) {
        CoverStore.saveCover(UiUtils.getAppContext(), com.ws.api.Account.getInstance().userName, network.getNetId(), id, content);
        try {
            long contentValue = Long.parseLong(content);
            sendTrans(new NetTrans.TransCustIconModify(13, roomId, contentValue));
        } catch (Exception e) {
        }
    }

    /**
     * Needs the inflating overload to have run first, because topBar is only assigned there.
     */
    @Override
    protected ViewGroup createContentView() {
        topBar.setTag(true);
        return topBar;
    }

    /**
     * Shows one image per entry of CoverImages.covers. A tap records that index as a string, in
     * the same way as a file path, before notifying the listener.
     */
    private class CoverAdapter extends android.support.v7.widget.RecyclerView.Adapter {
        private CoverSelectListener listener;

        CoverAdapter(CoverSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return CoverImages.covers.length;
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder v, int i) {
            ImageView ima = (ImageView) v.itemView;
            loadImage(ima, CoverImages.covers[i]);
            v.itemView.setOnClickListener(v1 -> {
                if (isNew) {
                    // The index is stored as text, e.g. 2 becomes "2", which setCoverIndex later
                    // parses back into a long.
                    coverPath = i + "";
                } else {
                    setCoverIndex(roomId, i + "");
                }
                if (listener != null) listener.onCoverSelected(i);
            });
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            // Each cell is a plain ImageView: the width of its grid column, 88dp tall, with 6dp
            // padding.
            ImageView ima = new ImageView(getContext());
            ima.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dp2px(88f));
            int padding = UiUtils.dp2px(6f);
            ima.setPadding(padding, padding, padding, padding);
            ima.setLayoutParams(params);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
            return new android.support.v7.widget.RecyclerView.ViewHolder(ima) {
            };
        }
    }
}
