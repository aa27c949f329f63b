/*
 * Creates a new group, or edits an existing one's name and members. Arguments decide edit mode,
 * the original name and the group id. Tapping a row moves that device between devicesToAdd and
 * devicesToRemove. Confirm shows a progress dialog and resets the shared counters. In create mode
 * it submits TransGroupAdd, and createCallback then adds the selected devices one by one. In edit
 * mode it submits a rename if the name changed, then one delete per removed device and one add per
 * added device, each with a callback that counts results. Once both batches are done, finishIfDone
 * shows a summary toast and goes back.
 */
package com.oe.platform.android.styles.green;

import android.app.ProgressDialog;
import android.os.Bundle;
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
import com.oe.platform.android.util.UiUtils;
import android.support.v7.widget.LinearLayoutManager;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;

import java.util.ArrayList;
import java.util.List;

public class GreenEditGroup extends GreenBaseFragment {

  private static final String TAG = GreenEditGroup.class.getSimpleName();
  @BindView(R.id.name)
  EditText mName;

  @BindView(R.id.rv_device)
  RecyclerView mRvDevice;

  @BindView(R.id.back)
  ImageView mBack;

  @BindView(R.id.title)
  TextView mTitle;

  @BindView(R.id.confirm)
  ImageView mConfirm;

  private GlobalNetwork currentNetwork;
  /**
   * Pending membership changes collected by tapping rows and applied on confirm: devices that
   * should join the group, and current members that should leave it.
   */
  private List<DeviceTimers.Device> devicesToAdd;
  private List<DeviceTimers.Device> devicesToRemove;
  private boolean isEdit;
  private String originalName;
  private UniId groupId;
  private ProgressDialog progressDialog;
  /**
   * Result counters shared by the transaction callbacks and reset on each confirm. A batch ends
   * when its processed count equals its list size.
   */
  private volatile int successCount = 0;
  private volatile int processedCount = 0;
  private volatile int deleteSuccessCount = 0;
  private volatile int processedDeleteCount = 0;

  /**
   * Handles create mode. If TransGroupAdd fails, the progress dialog closes with a toast. If it
   * succeeds, the new groupId is stored and one TransGroupItemAdd is submitted per selected
   * device, reusing this callback. For example, 3 devices with 1 failure end at processedCount 3
   * and successCount 2, so the toast begins with 1.
   */
  private AsyncTaskQueue.ErrorListener<NetTrans> createCallback = (nets, errorCode, args) -> {
    if (nets instanceof NetTrans.TransGroupAdd) {
      if (errorCode != 0) {
        progressDialog.dismiss();
        UiUtils.showToast(getString(R.string.create_group_failed) + ":" + args, 0);
      } else {
        // 创建成功，添加设备到组
        groupId = ((NetTrans.TransGroupAdd) nets).group.groupId;
        for (DeviceTimers.Device device : devicesToAdd) {
          NetTrans trans = new NetTrans.TransGroupItemAdd(groupId, device.devId);
          trans.setCallback(this.createCallback);
          currentNetwork.transProcessor.submit(trans);
        }

        // 没有要加入分组的设备时直接关闭
        if (devicesToAdd == null || devicesToAdd.size() == 0) {
          goBack();
        }
      }

    } else if (nets instanceof NetTrans.TransGroupItemAdd) {

      processedCount++;
      if (errorCode == 0) {
        successCount++;
      }
      if (processedCount == devicesToAdd.size()) {
        if (processedCount == successCount) {
          UiUtils.showToast(R.string.operate_success, 0);
        } else {
          UiUtils.showToast(processedCount - successCount + getString(R.string.device_add_field), 0);
        }

        // Dismissing the dialog and leaving the screen are posted to the UI thread.
        UiUtils.runOnUi(() -> {
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
          runOnUi(this::goBack);
        });
      }
    }
  };

  /**
   * finishIfDone acts only when both flags are true. Confirm sets a flag to true up front when its
   * list is empty, so an empty batch does not block completion.
   */
  private boolean deleteDone = false;
  private boolean addDone = false;

  private AsyncTaskQueue.ErrorListener<NetTrans> saveCallback = (nets, errorCode, args) -> {
    if (nets instanceof NetTrans.TransGroupModify) {
      if (errorCode != 0) {
        progressDialog.dismiss();
        UiUtils.showToast(getString(R.string.rename_field) + ":" + args, 0);
      }
    } else if (nets instanceof NetTrans.TransGroupItemAdd) {

      processedCount++;
      if (errorCode == 0) {
        successCount++;
      }
      if (processedCount == devicesToAdd.size()) {
        addDone = true;
        finishIfDone();
      }
    } else {
      processedDeleteCount++;
      if (errorCode == 0) {
        deleteSuccessCount++;
      }
      if (processedDeleteCount == devicesToRemove.size()) {
        deleteDone = true;
        finishIfDone();
      }
    }
  };

  /**
   * If any add or delete failed, the toast lists the add failures, then the delete failures. For
   * example, 2 adds with 1 failure and 1 successful removal give 1 + add-failed text + 0 +
   * delete-failed text.
   */
  private void finishIfDone() {
    if (deleteDone && addDone) {
      if (processedCount == successCount && processedDeleteCount == deleteSuccessCount) {
        UiUtils.showToast(R.string.saved_sucess, 0);
      } else {
        UiUtils.showToast(processedCount - successCount + getString(R.string.device_add_field) + (processedDeleteCount - deleteSuccessCount) + getString(R.string.device_delete_field), 0);
      }

      UiUtils.runOnUi(() -> {
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        runOnUi(this::goBack);
      });
    }
  }

  @Override
  public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_green_edit_group, container, false);
    unbinder = bindViews(this, rootView);

    // The network is read once. All list data and transactions on this screen use it.
    currentNetwork = CoreData.getInstance().networkManager.getCurrentNetwork();
    if (getArguments() != null) {
      isEdit = getArguments().getBoolean("isEdit");
      originalName = getArguments().getString("name");
      if (isEdit) {
        mTitle.setText(R.string.edit_group);
        mName.setText(originalName);
      }

      // The shortId must belong to a group in the current network, since findGroup's result is
      // used without a check.
      groupId = currentNetwork.findGroup(getArguments().getInt("shortId")).groupId;
    }

    // 要新增的设备
    devicesToAdd = new ArrayList<>();
    // 要删除的设备
    devicesToRemove = new ArrayList<>();
    mBack.setOnClickListener(v -> goBack());
    // Only devices that are online when the screen is built are listed.
    mRvDevice.setAdapter(new GroupAdapter(currentNetwork.listOnlineDevices()));
    mRvDevice.setLayoutManager(new LinearLayoutManager(getActivity()));

    mConfirm.setOnClickListener(v -> {
      String name = mName.getText().toString().trim();
      if (TextUtils.isEmpty(name)) {
        UiUtils.showToast(R.string.input_group_name, 0);
      } else {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(isEdit ? getString(R.string.saving) : getString(R.string.creating));
        progressDialog.show();
        // Counters and flags are reset before anything is submitted, so a repeated confirm starts
        // from zero.
        successCount = 0;
        processedCount = 0;
        deleteSuccessCount = 0;
        processedDeleteCount = 0;
        addDone = devicesToAdd.isEmpty();
        deleteDone = devicesToRemove.isEmpty();
        // 保存，判断是修改组还是新增组
        if (!isEdit) {
          NetTrans trans = new NetTrans.TransGroupAdd(name);
          trans.setCallback(createCallback);
          currentNetwork.transProcessor.submit(trans);
        } else {
          // 比较名字，重命名分组
          if (!originalName.equals(name)) {
            NetTrans trans = new NetTrans.TransGroupModify(groupId, name);
            trans.setCallback((nets, errorCode, args) -> {
              if (errorCode != 0) {
                progressDialog.dismiss();
                UiUtils.showToast(getString(R.string.rename_field) + ":" + args, 0);
              } else if (devicesToAdd.isEmpty() && devicesToRemove.isEmpty()) {
                finishIfDone();
              }
            });
            currentNetwork.transProcessor.submit(trans);
          }

          // 删除分组内设备
          for (DeviceTimers.Device device : devicesToRemove) {
            // Deletes and adds are submitted together, each with its own counters, so completion
            // waits for whichever batch ends last.
            NetTrans trans = new NetTrans.TransGroupItemDel(groupId, device.devId);
            trans.setCallback((nets, errorCode, args) -> {
              processedDeleteCount++;
              if (errorCode == 0) {
                deleteSuccessCount++;
              }
              // Removal callbacks count into the remove counters and compare against the remove
              // list size.
              if (processedDeleteCount == devicesToRemove.size()) {
                deleteDone = true;
                finishIfDone();
              }
            });
            currentNetwork.transProcessor.submit(trans);
          }

          // 新增分组内设备
          for (DeviceTimers.Device device : devicesToAdd) {
            NetTrans trans = new NetTrans.TransGroupItemAdd(groupId, device.devId);
            trans.setCallback((nets, errorCode, args) -> {
              processedCount++;
              if (errorCode == 0) {
                successCount++;
              }
              if (processedCount == devicesToAdd.size()) {
                addDone = true;
                finishIfDone();
              }
            });
            currentNetwork.transProcessor.submit(trans);
          }
        }
      }
    });
    return (LinearLayout) rootView;
  }

  @Override
  public void onFragmentPause() {
    // The progress dialog is closed on pause so it does not stay up over a screen that is no
    // longer shown.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    super.onFragmentPause();
  }

  @Override
  public void onRelease() {
    super.onRelease();
  }

  /**
   * Child views other than the root are assigned by createItemHolder, not by this constructor.
   */
  private class GroupHolder extends RecyclerView.ViewHolder {

    public ImageView ivIcon;
    public ImageView ivAdd;
    public TextView tvName;
    public RelativeLayout rlSwitch;
    public TextView tvAdded;
    public View view;

    public GroupHolder(View itemView) {
      super(itemView);
      this.view = itemView;
    }
  }

  private class GroupAdapter extends RecyclerView.Adapter {

    private final List<DeviceTimers.Device> devices;

    public GroupAdapter(List<DeviceTimers.Device> devices) {
      super();
      this.devices = devices;
    }

    @Override
    public int getItemCount() {
      return devices.size();
    }

    public GroupHolder createItemHolder(ViewGroup viewGroup, int i) {
      View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_green_add_device, viewGroup, false);
      GroupHolder groupHolder = new GroupHolder(view);
      groupHolder.ivIcon = view.findViewById(R.id.iv_icon);
      groupHolder.ivAdd = view.findViewById(R.id.iv_add);
      groupHolder.tvName = view.findViewById(R.id.tv_name);
      groupHolder.rlSwitch = view.findViewById(R.id.rl_switch);
      groupHolder.tvAdded = view.findViewById(R.id.tv_added);
      return groupHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      bindItem((GroupHolder) viewHolder, position);
    }

    public void bindItem(GroupHolder holder, int position) {
      DeviceTimers.Device device = devices.get(position);

      // 设置名字
      holder.tvName.setText(device.name);

      loadDeviceIcon(device, holder.ivIcon);
      // 设置加号状态
      // 是否在要添加列表 || 是编辑状态&&设备已在分组
      Boolean isToAdd = GreenEditGroup.this.devicesToAdd.contains(device);
      // In edit mode a device already in the group shows as added even when it is not in the add
      // list, unless it is pending removal.
      boolean isInGroup = isEdit && currentNetwork.findGroupMap(device.devId, groupId) != null;
      if (isToAdd || (isInGroup && !devicesToRemove.contains(device))) {
        holder.ivAdd.setSelected(true);
        holder.ivAdd.setVisibility(View.INVISIBLE);
        holder.tvAdded.setVisibility(View.VISIBLE);
      } else {
        holder.ivAdd.setSelected(false);
        holder.ivAdd.setVisibility(View.VISIBLE);
        holder.tvAdded.setVisibility(View.INVISIBLE);
      }

      // Group membership as of bind time. The click listener uses it to decide whether deselecting
      // means a removal.
      boolean finalIsInGroup = isInGroup;
      holder.rlSwitch.setOnClickListener(v -> {
        // Selected means the row shows as added. Deselecting drops any pending add and, for an
        // existing member, queues a removal. Selecting cancels a member's pending removal;
        // otherwise it queues an add, skipping duplicates.
        if (holder.ivAdd.isSelected()) {
          // 已经在列表中
          if (devicesToAdd.contains((device))) {
            devicesToAdd.remove(device);
          }

          // 添加到删除列表
          if (finalIsInGroup) {
            devicesToRemove.add(device);
          }

          // 设置显示
          holder.ivAdd.setVisibility(View.VISIBLE);
          holder.tvAdded.setVisibility(View.INVISIBLE);
          holder.ivAdd.setSelected(false);
        } else {
          // 如果在分组内了，而且在删除列表中
          if (finalIsInGroup && devicesToRemove.contains(device)) {
            devicesToRemove.remove(device);
          } else if (!devicesToAdd.contains(device)) {
            devicesToAdd.add(device);
          }

          // 设置显示
          holder.ivAdd.setVisibility(View.INVISIBLE);
          holder.tvAdded.setVisibility(View.VISIBLE);
          holder.ivAdd.setSelected(true);
        }
      });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      return createItemHolder(viewGroup, i);
    }
  }
}
