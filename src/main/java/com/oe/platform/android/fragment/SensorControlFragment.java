/*
 * Shows one remote, panel or sensor device, chosen by the "shortId" argument, and lists one row
 * per binding slot so a slot can be opened for binding. createContentView reads the arguments and
 * then initViews, which wires the header and, on a background thread, looks up the device, works
 * out the slot count and fills slots from the network's group maps. Only after that is the list
 * adapter attached on the UI thread. BindAdapter renders either those slots or, when none were
 * found, slotCount placeholder rows labelled with the group name. Tapping a row opens
 * BindTargetFragment with the slot's position and its current target.
 */
package com.oe.platform.android.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.peldebex.widget.RoundImageView;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.ColorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SensorControlFragment extends BaseFragment {

  private static final String TAG = SensorControlFragment.class.getSimpleName();
  private ImageView backButton;
  private TextView titleView;
  private ImageView moreButton;
  private RoundImageView avatarView;
  private TextView nameView;
  private RecyclerView bindList;

  private int shortId;
  private String name;
  /**
   * Looked up in the background from shortId; stays null when no device matches, and then no list
   * adapter is attached.
   */
  private DeviceTimers.Device target;

  private BindAdapter adapter;
  private String groupName;

  /**
   * One row's data: a group map entry, the display name of its short id, and whether that id is
   * known as a group.
   */
  class SlotConfig {

    DeviceTimers.GroupMap slot;
    String targetName;
    boolean online;

    public SlotConfig(DeviceTimers.GroupMap slot, String targetName, boolean online) {
      this.slot = slot;
      this.targetName = targetName;
      this.online = online;
    }

    @Override
    public String toString() {
      return "SlotConfig{" + "slot=" + slot + ", targetName='" + targetName + '\'' + '}';
    }
  }

  /**
   * Row count used only when no group maps were loaded: a remote's catalog index, otherwise raised
   * to at least 1.
   */
  private int slotCount = 0;
  private ArrayList<SlotConfig> slots = new ArrayList<>(); //插槽列表

  private void initViews(LinearLayout root) {

    backButton = (ImageView) root.findViewById(R.id.iv_back);
    titleView = (TextView) root.findViewById(R.id.tv_title);
    moreButton = (ImageView) root.findViewById(R.id.iv_more);

    avatarView = (RoundImageView) root.findViewById(R.id.iv_avatar);
    nameView = (TextView) root.findViewById(R.id.tv_name);
    bindList = (RecyclerView) root.findViewById(R.id.rv_bind);

    backButton.setOnClickListener(v -> goBack());

    // Shows the argument name at once, before the background lookup finishes.
    updateNames();

    runInBackground(() -> {

      // Short id 0 names the row target shown when the device has no group maps; an empty name
      // falls back to the "all" string.
      groupName = NetworkDialogs.getNameOf(0);
      if (TextUtils.isEmpty(groupName)) {
        groupName = getString(R.string.all);
      }

      target = NetworkDialogs.getDeviceByShortId(shortId);
      loadDeviceIcon(target, avatarView);
      if (target != null) {
        boolean isRemote = DeviceTimers.DeviceCatalog.RemoteType.isRemoteOrPanel(target.getNetworkIndex());
        boolean isSensor = DeviceTimers.DeviceCatalog.SensorType.isSensor(target.getNetworkIndex());
        // A device that is neither a remote/panel nor a sensor only gets a toast, and the list
        // stays empty.
        if (!isRemote && !isSensor) {
          UiUtils.showToast(R.string.device_not_support, false);
        } else {
          if (isRemote) {
            // A remote's catalog index gives its number of rows, so an index of 4 shows four rows;
            // a sensor keeps 0 here and is raised to 1 below.
            slotCount = DeviceTimers.DeviceCatalog.RemoteType.getIndex(target.getNetworkIndex());
          }

          if (slotCount <= 0) {
            slotCount = 1;
          }

          if (network == null) {
            network = getNetwork();
          }
          if (network != null) {
            List<DeviceTimers.GroupMap> maps = network.getDevGroupMaps(target.devId);
            if (maps != null && !maps.isEmpty()) {

              // Cleared before refilling so that calling this again does not duplicate rows; a
              // null name from getNameOf later marks the slot as not bound.
              slots.clear();
              for (int i = 0; i < maps.size(); i++) {
                DeviceTimers.GroupMap map = maps.get(i);
                SlotConfig config = new SlotConfig(map, NetworkDialogs.getNameOf(map.shortId), NetworkDialogs.hasGroup(map.shortId));
                slots.add(config);
              }
            }
            // The adapter is attached only when a local network was found, so bindSlot can use
            // network without a null check.
            runOnUi(() -> {
              // The adapter is created once and reused on later passes.
              if (adapter == null) {
                adapter = new BindAdapter();
              }
              bindList.setAdapter(adapter);
              bindList.setLayoutManager(new LinearLayoutManager(getContext()));
            });
          }
        }
      }
    });

    moreButton.setOnClickListener(v -> {
      // The result callback is ignored; a rename updates both title and name on the UI thread, and
      // a delete leaves this screen.
      NetworkDialogs.showTargetMenu(SensorControlFragment.this, new Target(target), false, res -> {
      }, newName -> runOnUi(() -> {
        // update name.
        if (newName != null) {
          nameView.setText(newName);
          titleView.setText(newName);
        }
      }), deleted -> {
        if (deleted) {
          goBack();
        }
      }, null);
    });
  }

  private void updateNames() {
    titleView.setText(name);
    nameView.setText(name);
  }

  @Override
  protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frg_sensor_control, container, false);
    Bundle args = getArguments();
    if (args != null) {
      // Arguments are read before initViews because updateNames and the background lookup use name
      // and shortId; with no arguments, shortId stays 0 and name stays null.
      shortId = args.getInt("shortId", 0);
      name = args.getString("name", "");
    }
    initViews(layout);
    return layout;
  }

  @Override
  public void onFragmentResume() {
    View view = getContentView();
    if (view != null) {
      // The fixed blue background is applied again on every resume.
      view.setBackgroundColor(ColorUtils.parseColor("#087ADD"));
    }
  }

  private class BindViewHolder extends RecyclerView.ViewHolder {

    private ImageView icon;
    private TextView titleView;
    private TextView stateView;
    private TextView targetNameView;

    public BindViewHolder(View itemView) {
      super(itemView);
      icon = (ImageView) itemView.findViewById(R.id.iv_icon);
      titleView = (TextView) itemView.findViewById(R.id.tv_title);
      stateView = (TextView) itemView.findViewById(R.id.tv_bind_state);
      targetNameView = (TextView) itemView.findViewById(R.id.tv_target_name);
    }
  }

  private class BindAdapter extends RecyclerView.Adapter {

    @Override
    public int getItemCount() {
      // With 3 loaded slots it shows 3 rows; with none it falls back to slotCount, so a sensor
      // shows 1.
      return (slots != null && slots.size() != 0 ? slots.size() : slotCount);
    }

    public BindViewHolder createBindHolder(ViewGroup parent, int type) {
      View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_sensor_bind, parent, false);
      return new BindViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindSlot((BindViewHolder) holder, position);
    }

    public void bindSlot(BindViewHolder holder, int position) {
      boolean noSlots = (slots == null || slots.isEmpty());
      // Holders are recycled, so every bind first resets to the bound state and the default title,
      // and the branches below override them.
      holder.itemView.setTag(position);
      holder.stateView.setText(R.string.bound);
      holder.stateView.setTextColor(getResources().getColor(R.color.itemTextColor));
      // Rows are numbered from 1, so position 0 shows the bind-target text followed by 1.
      holder.titleView.setText(getString(R.string.bind_target) + (position + 1));
      // The final value is true only when real slots exist and this slot has a resolved target
      // name; the else-branch below overwrites this initial guess, and with no slots it stays
      // false.
      final AtomicBoolean modify = new AtomicBoolean(!noSlots && slots.get(position).slot.shortId > 0);

      final UniId groupId = network.getUniIdByShortId(0);
      final UniId oldId = noSlots ? null : network.getUniIdByShortId(slots.get(position).slot.shortId);
      // The previous target passed on is the group id text when there are no slots, otherwise the
      // slot's own id text, or "" when the id can't be resolved.
      final String oldName = noSlots ? (groupId == null ? "" : groupId.toString()) : (oldId == null ? "" : oldId.toString());

      if (noSlots) {
        holder.targetNameView.setText(groupName);
        holder.icon.setImageResource(R.drawable.icon_group);
      } else {
        SlotConfig config = slots.get(position);

        String targetName = config.targetName;

        if (targetName == null) {
          holder.stateView.setText(R.string.not_bind);
          holder.icon.setImageResource(R.drawable.ic_sensor_not_bind);
        } else {
          loadDeviceIcon(network.getUniIdByShortId(config.slot.shortId), holder.icon);
        }

        modify.set(targetName == null ? false : true);
        holder.targetNameView.setText(targetName);
      }

      // The values are captured at bind time and passed to BindTargetFragment together with the
      // device's shortId and name.
      holder.itemView.setOnClickListener(v -> {
        Bundle b = new Bundle();
        b.putInt("shortId", shortId);
        b.putInt("position", position);
        b.putString("name", name);
        b.putString("old", oldName);
        b.putBoolean("isModify", modify.get());
        startFragment(BindTargetFragment.class, b);
      });
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
      return createBindHolder(parent, type);
    }
  }
}
