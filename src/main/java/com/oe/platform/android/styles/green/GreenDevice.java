/*
 * Shows the current network's online devices and groups in one list, with on/off buttons on each
 * row. createContentView binds the views and sets up the add button, which offers adding a device
 * or adding a group. Adding a group asks for a name, submits a TransGroupAdd, and opens the
 * edit-group screen on success. It also starts a first background refresh. refreshDevices builds a
 * new list off the UI thread, then swaps it in and installs a new adapter on the UI thread. The
 * network listener is registered on resume and removed on pause, and it triggers a refresh
 * whenever a device is added. Tapping a row opens a control screen. A long press opens the device
 * menu, and a successful action there refreshes the list.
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
import android.widget.TextView;

import butterknife.BindView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.styles.LightControlResolver;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GreenDevice extends BaseFragment {

  private static final String TAG = GreenDevice.class.getSimpleName();

  @BindView(R.id.iv_add)
  ImageView mIvAdd;

  @BindView(R.id.iv_ble_state)
  ImageView mIvBleState;

  @BindView(R.id.rv_device)
  RecyclerView mRvDevice;

  /**
   * Replaced with a new instance on every refresh. It stays null until the first refresh reaches
   * the UI thread, which is why the listener checks it.
   */
  private DeviceAdapter adapter;

  // 设备和分组对象集合
  private List<Object> devices = new ArrayList<>();

  @Override
  public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout layoutStub = (LinearLayout) inflater.inflate(R.layout.fragment_green_device, container, false);
    unbinder = bindViews(this, layoutStub);

    // When no network is set, the dialog callback returns early and neither choice gets a click
    // handler.
    mIvAdd.setOnClickListener(v -> UiUtils.showDialog(getActivity(), R.layout.dialog_green_add_device, (dialog, window) -> {
      // 弹出添加设备或分组选择对话框
      if (network == null) {
        return;
      }

      window.findViewById(R.id.ll_add_device).setOnClickListener(v1 -> {
        dialog.dismiss();
        this.startFragment(GreenAddDeviceFragment.class, null);
      });
      window.findViewById(R.id.ll_add_group).setOnClickListener(v1 -> {
        dialog.dismiss();
        // 弹自定义对话框，输入组名，创建组并跳转到编辑组页面
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(R.layout.dialog_create_group).create();
        // The dialog's child views are looked up in the show listener, by which point the custom
        // layout is in the dialog window.
        alertDialog.setOnShowListener(d -> {
          android.view.Window dialogWindow = ((AlertDialog) d).getWindow();
          EditText editText = dialogWindow.findViewById(R.id.edit);
          dialogWindow.findViewById(R.id.confirm).setOnClickListener(v2 -> {
            UiUtils.hideKeyboard(editText.getWindowToken());
            String name = editText.getText().toString().trim();
            // The text is trimmed first, so an input of only spaces counts as empty and is
            // rejected.
            if (TextUtils.isEmpty(name)) {
              UiUtils.showToast(R.string.input_cannot_be_empty, 0);
            } else {
              NetTrans.TransGroupAdd trans = new NetTrans.TransGroupAdd(name);
              // On success, the new group's shortId, the entered name and isEdit=true are passed
              // on, so the edit-group screen opens in edit mode for that group.
              trans.setCallback((nets, errorCode, args) -> {
                if (errorCode != 0) {
                  // On failure, the toast text has the transaction's args appended after a colon.
                  UiUtils.showToast("2131296476:" + args, 0);
                } else {
                  Bundle arguments = new Bundle();
                  arguments.putInt("shortId", ((NetTrans.TransGroupAdd) nets).group.shortId);
                  arguments.putString("name", trans.name);
                  arguments.putBoolean("isEdit", true);
                  this.startFragment(GreenEditGroupFragment.class, arguments);
                }
              });
              // The dialog is dismissed right after submitting. The transaction's result arrives
              // later, through the callback above.
              network.transProcessor.submit(trans);
              alertDialog.dismiss();
            }
          });
          dialogWindow.findViewById(R.id.cancel).setOnClickListener(v2 -> {
            UiUtils.hideKeyboard(editText.getWindowToken());
            alertDialog.dismiss();
          });
        });
        alertDialog.show();
      });
    }));

    // 在后台刷新一次设备列表
    UiUtils.runInBackground(this::refreshDevices);
    return layoutStub;
  }

  @Override
  protected void onNetworkUpdated(GlobalNetwork network, boolean bleConnected, boolean linkChanged, boolean refresh) {
    // The null check covers calls that arrive after unbind has cleared the view field.
    if (mIvBleState != null) {
      // The bleConnected state only dims the Bluetooth icon, to 0.372 when off, rather than hiding it.
      mIvBleState.setAlpha(bleConnected ? 1f : 0.372f);
    }
  }

  @Override
  public boolean hasBackButton() {
    return false;
  }

  @Override
  public void onFragmentPause() {
    // Unregistering here pairs with registering in onFragmentResume, so device-added events are
    // handled only while the screen is resumed.
    super.onFragmentPause();
    // 注销网络事件监听
    CoreData.getInstance().networkEventListeners.unregister(networkListener);
  }

  @Override
  public void onFragmentResume() {
    super.onFragmentResume();
    setNetworkWatch(true);
    // 注册网络事件监听
    CoreData.getInstance().networkEventListeners.register(networkListener);
  }

  @Override
  public void onRelease() {
    super.onRelease();
  }

  /**
   * Devices come first, then the sorted groups. With no network, the list is empty. The list is
   * built off the UI thread and assigned only on the UI thread. Each refresh installs a new layout
   * manager and adapter rather than notifying the old adapter.
   */
  void refreshDevices() {
    // 获取最新的网络数据
    List<Object> fresh = new ArrayList<>();
    if (network != null) {
      // 放设备和分组
      fresh.addAll(network.listOnlineDevices());
      fresh.addAll(network.listGroupsSorted());
    }

    runOnUi(() -> {
      devices = fresh;
      mRvDevice.setLayoutManager(new LinearLayoutManager(getActivity()));
      mRvDevice.setAdapter(adapter = new DeviceAdapter());
    });
  }

  private NetworkListenerAdapter networkListener = new NetworkListenerAdapter() {
    // Only non-null devices are handled. A background refresh is scheduled, and the notify is
    // posted separately, so it redraws with whichever list is current when it runs.
    @Override
    public void onDeviceAdded(GlobalNetwork network, DeviceTimers.Device device, int position) {
      if (device != null) {
        getNetwork();
        UiUtils.runInBackground(GreenDevice.this::refreshDevices);
        runOnUi(() -> {
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        });
      }
    }
  };

  /**
   * Reads the fragment's devices field directly, so it reflects whichever list refreshDevices last
   * assigned.
   */
  private class DeviceAdapter extends RecyclerView.Adapter {

    private DeviceAdapter() {
      // Stable ids come from getItemId below: a device's unique key, or a group's key.
      setHasStableIds(true);
    }

    /**
     * When on, On is green and Off uses the default colour. When off, Off is red and On uses the
     * default. The icon's selected state follows on. The group flag is not read.
     */
    private void updateSwitchState(DeviceHolder holder, boolean on, boolean group) {
      holder.tvOn.setTextColor(getResources().getColor(on ? R.color.greenDefault : R.color.greenDefaultTextColor));
      holder.tvOff.setTextColor(getResources().getColor(!on ? R.color.red : R.color.greenDefaultTextColor));
      holder.ivIcon.setSelected(on);
    }

    @Override
    public int getItemCount() {
      return devices != null ? devices.size() : 0;
    }

    @Override
    public long getItemId(int i) {
      // Any entry that is not a Device is cast as a Group. An out-of-range index or a null entry
      // falls back to the base adapter's id.
      long vid;
      if (i < devices.size() && devices.get(i) != null) {
        Object obj = devices.get(i);

        if (obj instanceof DeviceTimers.Device) {
          vid = ((DeviceTimers.Device) obj).getUniqueKey();
        } else {
          vid = ((DeviceTimers.Group) obj).getKey();
        }
      } else {
        vid = super.getItemId(i);
      }
      return vid;
    }

    public DeviceHolder createItemHolder(ViewGroup parent, int viewType) {
      return new DeviceHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_green_device, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      bindItem((DeviceHolder) viewHolder, position);
    }

    /**
     * For a device, the row shows its icon and name and hides the count. The on/off buttons are
     * shown only for light types; INVISIBLE keeps their space. The switch state comes from the
     * device actor's isReady. For a group, the count reads total + slot count + devices, and the
     * switch is always visible and starts shown as off.
     */
    public void bindItem(DeviceHolder holder, int position) {
      // 判断对象类型
      Object obj = devices.get(position);

      int shortId;
      // A one-element array lets the click lambda read the type that the device branch sets. It
      // stays 0 for groups.
      int[] deviceType = {0};
      boolean isProp = false;
      if (obj instanceof DeviceTimers.Device) {
        DeviceTimers.Device device = (DeviceTimers.Device) obj;
        loadDeviceIcon(device, holder.ivIcon);
        holder.tvName.setText(device.name);
        holder.tvCount.setVisibility(View.GONE);

        shortId = device.shortId;
        holder.llOnOff.setVisibility(DeviceTimers.DeviceCatalog.LightType.isLight(device.getNetworkIndex()) ? View.VISIBLE : View.INVISIBLE);

        // 判断设备状态，更新开关
        BaseDevice deviceActor = network.getDeviceActorById(device.devId);
        if (deviceActor != null) {
          updateSwitchState(holder, deviceActor.isReady(), false);
        }

        deviceType[0] = device.getNetworkIndex();

      } else {
        DeviceTimers.Group group = (DeviceTimers.Group) obj;
        loadGroupIcon(group.groupId, holder.ivIcon);
        holder.tvName.setText(group.name);
        holder.tvCount.setVisibility(View.VISIBLE);
        holder.tvCount.setText(getString(R.string.total) + network.getSlotCount(group.groupId) + getString(R.string.classifer_devices));

        shortId = group.shortId;
        holder.llOnOff.setVisibility(View.VISIBLE);

        // 分组默认显示为关
        updateSwitchState(holder, false, true);

        isProp = true;
      }

      // An effectively final copy for the lambdas below. True means this row is a group.
      boolean group = isProp;
      // The switch colours change immediately after the command is sent, without waiting for any
      // reply.
      holder.tvOn.setOnClickListener(v -> {
        // 发送点亮命令
        NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(true));
        clickFeedback(v);
        updateSwitchState(holder, true, group);
      });

      holder.tvOff.setOnClickListener(v -> {
        // 发送熄灭命令
        NetworkDialogs.sendAction(shortId, new ActContext.PowerAction(false));
        clickFeedback(v);
        updateSwitchState(holder, false, group);
      });

      // Both kinds of row pass shortId and isGroup. A device opens the control class chosen by its
      // network type index; if no class is found, a toast shows instead. A group always opens
      // GreenLightControl.
      holder.itemView.setOnClickListener(v -> {
        Bundle bundle = new Bundle();
        bundle.putInt("shortId", shortId);
        bundle.putBoolean("isGroup", group);
        if (!group) {
          // 根据设备类型，选择控制界面
          Class<? extends BaseFragment> controlClass = LightControlResolver.getControlClass(deviceType[0]);
          if (controlClass == null) {
            UiUtils.showToast(R.string.device_not_support, false);
          } else {
            startFragment(controlClass, bundle);
          }
        } else {
          startFragment(GreenLightControl.class, bundle);
        }
      });

      holder.itemView.setOnLongClickListener(v -> {

        // The group with shortId 0 cannot be edited, so the long press only shows a toast.
        if (obj instanceof DeviceTimers.Group && ((DeviceTimers.Group) obj).shortId == 0) {
          UiUtils.showToast(R.string.cannot_edit_all, 0);
        } else {
          // The menu offers the about-device or edit-group screens. onSuccess starts a background
          // refresh; onFailure does nothing.
          NetworkDialogs.showDeviceMenuWithTitle(GreenDevice.this, shortId, GreenAboutDevice.class, GreenEditGroupFragment.class
              , GreenDevice.this.getString(group ? R.string.edit_group : R.string.edit_device)
              , null, new NetworkDialogs.ResultCallback() {
                @Override
                public void onSuccess() {
                  // 刷新设备分组
                  UiUtils.runInBackground(GreenDevice.this::refreshDevices);
                }

                @Override
                public void onFailure() {

                }
              });
        }
        // 这个方法主要用来消费事件
        return true;
      });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      return createItemHolder(viewGroup, i);
    }
  }

  /**
   * Finds each child view once when the holder is created, so binding does not search the row
   * again.
   */
  class DeviceHolder extends RecyclerView.ViewHolder {

    ImageView ivIcon;
    TextView tvName;
    TextView tvCount;
    TextView tvOn;
    TextView tvOff;
    LinearLayout llOnOff;

    public DeviceHolder(View itemView) {
      super(itemView);
      ivIcon = itemView.findViewById(R.id.iv_icon);
      tvName = itemView.findViewById(R.id.tv_name);
      tvCount = itemView.findViewById(R.id.tv_count);
      tvOn = itemView.findViewById(R.id.tv_on);
      tvOff = itemView.findViewById(R.id.tv_off);
      llOnOff = itemView.findViewById(R.id.ll_onoff);
    }
  }
}
