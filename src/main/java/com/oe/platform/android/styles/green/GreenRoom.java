/*
 * Shows the current network's rooms as a swipeable cover pager with a matching row of name labels,
 * and below it a list of the devices and groups tied to the selected room. createContentView
 * builds the pages, the labels and the list, then calls updateIndicator, which every later page
 * change also calls. updateIndicator highlights the label, scrolls the label row, reloads
 * currentDevices for that room and records the room in netRequest. The last page and last label
 * are always for creating a room, so there is one more page than there are rooms. RoomAdapter
 * reads currentDevices, and its rows send power actions, open edit screens or delete a room entry
 * through a network transaction.
 */
package com.oe.platform.android.styles.green;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Dimension;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.oe.platform.android.R;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.CoverStore;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.api.Account;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetTrans.TransTagItemDel;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.DeviceTimers.TagRelation;

import java.lang.ref.WeakReference;
import java.util.List;

public class GreenRoom extends GreenNetBaseFragment {
    private static final String TAG = GreenRoom.class.getSimpleName();

    /**
     * Room tags of the current network. It stays null when there was no network at view creation,
     * so the pager and the label row then hold only the create page.
     */
    private List<Tag> rooms;
    /**
     * 当前房间下的设备列表
     */
    private List<TagRelation> currentDevices;

    /**
     * List adapter over currentDevices. updateIndicator calls notifyDataSetChanged on it, so it
     * must be assigned before the first updateIndicator call.
     */
    private RecyclerView.Adapter roomAdapter;

    @BindView(R.id.vp_cover)
    ViewPager mVpCover;

    @BindView(R.id.hsv_indicator)
    HorizontalScrollView mHsvIndicator;

    @BindView(R.id.ll_indicator)
    LinearLayout mLlIndicator;

    @BindView(R.id.rv_room)
    RecyclerView mRvRoom;

    @BindView(R.id.tv_empty)
    TextView mTvEmpty;

    @BindView(R.id.tv_state)
    TextView mTvState;
    @BindView(R.id.iv_bluetooth)
    ImageView mIvBluetooth;

    @Override
    public boolean showsTitle() {
        return false;
    }

    @Override
    public boolean hasBackButton() {
        return true;
    }

    /**
     * Looks up the saved cover for the room at position, keyed by logged-in user name, network
     * name and room tag id. position must be below rooms.size(), which holds because the create
     * page never calls this. A null result makes the page fall back to the default cover.
     */
    private String getCoverUrl(int position) {
        return CoverStore.getCover(
                UiUtils.getAppContext(),
                Account.getInstance().userName,
                network.getNetworkName(),
                rooms.get(position).tagId);
    }

    /**
     * 更新房间指示器及当前房间的设备列表
     */
    private void updateIndicator(int index) {
        int width = UiUtils.getScreenWidth();
        // Each label is a fifth of the screen wide and the row has 0.4 screen width of padding on
        // both sides, so scrolling by index fifths centers label index. Example: width 1080 gives
        // 216-pixel labels and 432 padding; index 2 scrolls to 432, and label 2, at 864 to 1080 in
        // the row, shows at 432 to 648, centered on 540.
        mHsvIndicator.smoothScrollTo(index * width / 5, 0);

        // Resets every label to the unselected colour. The create label, which is the last child,
        // uses a larger size of 28 sp against 16 sp, and the selected label below gets 30 or 18
        // sp.
        for (int i = 0; i < mLlIndicator.getChildCount(); i++) {
            TextView textView = (TextView) mLlIndicator.getChildAt(i);
            textView.setTextColor(getResources().getColor(R.color.indicatorTextColor));
            textView.setTextSize(Dimension.SP, i == mVpCover.getAdapter().getCount() - 1 ? 28 : 16);
        }
        TextView selectedTextView = (TextView) mLlIndicator.getChildAt(index);
        selectedTextView.setTextColor(Color.WHITE);
        selectedTextView.setTextSize(Dimension.SP, index == mVpCover.getAdapter().getCount() - 1 ? 30 : 18);

        // Only a room page loads devices. With no rooms the pager has a single page, and the last
        // page is the create page, so both cases clear currentDevices and hide the empty text.
        if (mVpCover.getAdapter().getCount() > 1 && index < mVpCover.getAdapter().getCount() - 1) {
            Tag room = rooms.get(index);
            currentDevices = network.getTagRelations(room.tagId);
            if (currentDevices == null || currentDevices.size() == 0) {
                mTvEmpty.setVisibility(View.VISIBLE);
            } else {
                mTvEmpty.setVisibility(View.INVISIBLE);
            }
            // Remembers the selected room; the delete action in RoomAdapter reads its tagId to
            // know which room the entry is removed from.
            netRequest = rooms.get(index);
        } else {
            currentDevices = null;
            mTvEmpty.setVisibility(View.INVISIBLE);
        }
        // Refreshes the list in both branches so rows from the previously shown room go away.
        roomAdapter.notifyDataSetChanged();
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_room, container, false);
        unbinder = bindViews(this, root);

        // rooms is read once here, so pages and labels reflect the rooms present when the view is
        // built.
        network = CoreData.getInstance().networkManager.getCurrentNetwork();
        if (network != null) {
            rooms = network.getTags();
        }
        // 最后一页用于创建房间
        final int count = rooms != null ? rooms.size() + 1 : 1;
        mHsvIndicator.setScrollBarSize(0);
        final int pageCount = count;
        // Pages are created on demand. Both instantiateItem and getCount use pageCount, so page i
        // lines up with label i and with rooms entry i.
        mVpCover.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object o) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough.
                return view == o;
            }

            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View result;
                // Every page before the last shows a room cover, and clicking it opens
                // GreenEditRoom without arguments.
                if (position != getCount() - 1) {
                    ImageView imageView = new ImageView(getActivity());
                    result = imageView;
                    ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    result.setLayoutParams(params);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String url = getCoverUrl(position);
                    if (url != null) {
                        Glide
                                .with(UiUtils.getAppContext())
                                .load(url)
                                .placeholder(R.drawable.room_cover_default).into(imageView);
                    } else {
                        imageView.setImageResource(R.drawable.room_cover_default);
                    }
                    imageView.setOnClickListener(v -> GreenRoom.this.startFragment(GreenEditRoom.class, null));
                    container.addView(result);
                } else {
                    // The last page is the create tile: an icon above a prompt on the green
                    // background, which opens GreenEditRoom with isNew set.
                    LinearLayout layout = new LinearLayout(getActivity());
                    result = layout;
                    ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    result.setLayoutParams(params);
                    layout.setGravity(Gravity.CENTER);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setBackgroundColor(getResources().getColor(R.color.greenDefault));

                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(R.drawable.create_room);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(UiUtils.dp2px(50), UiUtils.dp2px(50)));

                    layout.addView(imageView, 0);

                    TextView textView = new TextView(getActivity());
                    textView.setTextColor(getResources().getColor(R.color.indicatorTextColor));
                    textView.setTextSize(Dimension.SP, 16);
                    textView.setText(getResources().getString(R.string.click_to_create_room));
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    textParams.topMargin = UiUtils.dp2px(15);
                    textView.setLayoutParams(textParams);

                    layout.addView(textView, 1);

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isNew", true);
                    layout.setOnClickListener(v -> GreenRoom.this.startFragment(GreenEditRoom.class, bundle));

                    container.addView(result);
                }
                return result;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pairs with the addView in instantiateItem, so pages that scroll out of range
                // leave the container.
                container.removeView((View) object);
            }
        });
        ViewGroup.LayoutParams lp = mLlIndicator.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLlIndicator.setLayoutParams(lp);

        int width = UiUtils.getScreenWidth();
        // Side padding of 0.4 screen width lets the first and last labels be scrolled to the
        // screen center, as updateIndicator expects.
        mLlIndicator.setPadding((int) (width * 0.4), 0, (int) (width * 0.4), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // One shared params object gives every label a width of width/5, which is the step both
        // scroll calls depend on.
        params.width = (width / 5);
        for (int i = 0; i < count; i++) {
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            // The label count matches pageCount: the rooms in order, then the create label last.
            if (i == count - 1) {
                textView.setText(getResources().getString(R.string.create_room));
            } else {
                textView.setText(rooms.get(i).name);
            }
            textView.setTextColor(getResources().getColor(R.color.indicatorTextColor));
            final int finalI = i;
            // Tapping a label scrolls by its own width times its index, the same offset
            // updateIndicator uses. It then jumps the pager without animation, and the page
            // listener runs updateIndicator.
            textView.setOnClickListener(v -> {
                mHsvIndicator.smoothScrollTo(v.getWidth() * finalI, 0);
                mVpCover.setCurrentItem(finalI, false);
            });
            textView.setLayoutParams(params);
            mLlIndicator.addView(textView, i);
        }
        mVpCover.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Every page change, whether by swipe or by label tap, goes through
                // updateIndicator.
                updateIndicator(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        roomAdapter = new RoomAdapter();
        mRvRoom.setAdapter(roomAdapter);
        mRvRoom.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Sets the first page's state directly, since the listener runs only when the selection
        // changes. This call needs roomAdapter to be assigned above.
        updateIndicator(0);
        return root;
    }

    @Override
    protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
        // The views are null before binding and after unbind, so updates that arrive then are
        // ignored.
        if (mIvBluetooth == null || mTvState == null) return;

        // When connected, the connected icon is shown and the state text is hidden; otherwise the
        // connecting icon and the connecting message are set.
        if (bleConnected) {
            mIvBluetooth.setImageResource(R.drawable.green_bluetooth_connected);
            mTvState.setVisibility(View.GONE);
        } else {
            mIvBluetooth.setImageResource(R.drawable.green_bluetooth_connecting);
            mTvState.setText(R.string.bluetooth_connecting);
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Stops device events while paused; onFragmentResume registers the same listener again.
        CoreData.getInstance().dispatcher.stopRegister(networkListener);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Turns network watching on, which drives onNetworkUpdated, and starts the device events
        // that refresh the list.
        setNetworkWatch(true);
        CoreData.getInstance().dispatcher.startRegister(networkListener);
    }

    @Override
    public void onFragmentStop() {
        super.onFragmentStop();
    }

    /**
     * For each non-null added device, posts a list refresh to the UI thread. currentDevices itself
     * is not reloaded here.
     */
    private NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {

        @Override
        public void onDeviceAddedAt(GlobalNetwork n, Device device, int index) {
            if (device != null) {
                GreenRoom.this.runOnUi(() -> {
                    if (roomAdapter != null) roomAdapter.notifyDataSetChanged();
                });
            }
        }
    };

    /**
     * Shows one row per entry of currentDevices, and zero rows when it is null.
     */
    private class RoomAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return currentDevices != null ? currentDevices.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRoom((RoomViewHolder) holder, position);
        }

        public RoomViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_room, parent, false);
            return new RoomViewHolder(view);
        }

        public void bindRoom(RoomViewHolder holder, int position) {
            // Each entry's targetId is tried first as a device and otherwise as a group; the group
            // path requires getGroup to find it.
            Device device = network.findDeviceByUniId(currentDevices.get(position).targetId);
            Group group = network.getGroup(currentDevices.get(position).targetId);
            int shortId;
            holder.onOffLayout.setVisibility(View.VISIBLE);
            if (device != null) {
                loadDeviceIcon(device, holder.icon);
                holder.name.setText(device.name);
                shortId = device.shortId;

                // Non-light devices hide the on/off buttons; every row is reset to visible first.
                setSelectionState(holder, network.getDeviceActorById(device.devId).isOn());
                // Device rows open the device control screen.
                holder.itemView.setOnClickListener(v -> UiUtils.showDeviceControl(GreenRoom.this, device));
                if (!DeviceCatalog.LightType.isLight(device.getNetworkIndex())) {
                    holder.onOffLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                // Group rows start in the off state and open GreenLightControl with isGroup and
                // the group's shortId.
                loadGroupIcon(null, holder.icon);
                holder.name.setText(group.name);
                shortId = group.shortId;

                holder.itemView.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isGroup", true);
                    bundle.putInt("shortId", shortId);
                    startFragment(GreenLightControl.class, bundle);
                });
                setSelectionState(holder, false);
            }

            // The power buttons send to shortId, which is the device's or the group's short id.
            // They update the row colours at once, without waiting for a reply.
            holder.onButton.setOnClickListener(v -> {
                NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(true));
                clickFeedback(v);
                setSelectionState(holder, true);
            });

            holder.offButton.setOnClickListener(v -> {
                NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(false));
                clickFeedback(v);

                setSelectionState(holder, false);
            });
            holder.itemView.setOnLongClickListener(v -> {
                // A long press opens the edit and delete dialog for devices and for groups with a
                // nonzero shortId; a group with shortId 0 only shows the cannot-edit toast.
                // Returning true consumes the long press, so no click follows.
                if (device != null || group.shortId != 0) {
                    UiUtils.showDialog(getActivity(), R.layout.dialog_green_edit_delete, (dialog, root) -> {
                        root.findViewById(R.id.tv_off).setOnClickListener(view -> NetworkDialogs.setPower(shortId, false));
                        root.findViewById(R.id.tv_on).setOnClickListener(view -> NetworkDialogs.setPower(shortId, true));
                        // For a group, edit opens the group editor with shortId, the shown name
                        // and isEdit; for a device, it opens the device info screen with shortId.
                        root.findViewById(R.id.rl_edit).setOnClickListener(view -> {
                            dialog.dismiss();
                            if (device == null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("shortId", shortId);
                                bundle.putString("name", holder.name.getText().toString().trim());
                                bundle.putBoolean("isEdit", true);
                                startFragment(GreenEditGroupFragment.class, bundle);
                                dialog.dismiss();
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putInt("shortId", shortId);
                                startFragment(GreenAboutDevice.class, bundle);
                            }
                        });
                        root.findViewById(R.id.rl_delete).setOnClickListener(view -> {
                            // The delete uses the room remembered in netRequest and the list and
                            // entry captured at click time, so the reply removes that same entry.
                            List<TagRelation> list = currentDevices;
                            // position is the value this row had when it was last bound.
                            TagRelation item = list.get(position);
                            NetTrans del = new TransTagItemDel(netRequest.tagId, item.targetId);
                            // this is the RoomAdapter, since lambdas keep the enclosing instance.
                            // The weak reference lets the callback refresh it without keeping it
                            // alive.
                            WeakReference reference = new WeakReference(this);
                            del.setCallback((netTrans, errorType, content) -> {
                                // errorType 0 means success, and a toast reports either outcome.
                                if (errorType == 0) {
                                    UiUtils.showToast(R.string.delete_success, Toast.LENGTH_SHORT);
                                    // The local list is changed on the UI thread, right before
                                    // the refresh runs.
                                    runOnUi(() -> {
                                        list.remove(item);
                                        if (reference.get() != null) {
                                            ((RoomAdapter) reference.get()).notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    UiUtils.showToast(R.string.delete_failed, Toast.LENGTH_SHORT);
                                }
                            });
                            // The transaction is submitted and the dialog closed without waiting
                            // for the reply.
                            network.transProcessor.process(del);
                            dialog.dismiss();
                        });
                    });
                } else {
                    UiUtils.showToast(R.string.cannot_edit_all, Toast.LENGTH_SHORT);
                }
                return true;
            });
        }

        /**
         * The on state tints the on button green and marks the icon selected; the off state tints
         * the off button red. The other button takes the default text colour.
         */
        void setSelectionState(RoomViewHolder holder, boolean isOn) {
            holder.onButton.setTextColor(getResources().getColor(isOn ? R.color.greenDefault : R.color.greenDefaultTextColor));
            holder.offButton.setTextColor(getResources().getColor(!isOn ? R.color.red : R.color.greenDefaultTextColor));
            holder.icon.setSelected(isOn);
        }
    }

    /**
     * Holds the row views from item_room, looked up once per row.
     */
    class RoomViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;
        TextView onButton;
        TextView offButton;
        LinearLayout onOffLayout;

        public RoomViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            onButton = (TextView) itemView.findViewById(R.id.tv_on);
            offButton = (TextView) itemView.findViewById(R.id.tv_off);
            onOffLayout = (LinearLayout) itemView.findViewById(R.id.ll_onoff);
        }
    }
}
