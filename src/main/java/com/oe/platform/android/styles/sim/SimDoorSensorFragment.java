/*
 * Shows and edits the trigger settings of a door sensor: whether it triggers, what its first bound
 * target does on open, what its second does on close, and a delay. The sensor's stored config is
 * unpacked into currentState at creation and copied into editedState. Every edit changes only
 * editedState until a save. Saving sends the six bytes to the device from a scheduled task while a
 * waiting dialog is shown. A success reply copies editedState into currentState and sends a
 * device-modify request with the new config. Target names load in the background and reload on
 * network events until onRelease removes the listener.
 */
package com.oe.platform.android.styles.sim;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.dialog.ColorPicker;
import com.oe.platform.android.text.RangeTextWatcher;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.fragment.BindTargetFragment;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.widget.TRTextView;
import com.oe.platform.android.widget.TTextView;
import com.oe.platform.android.widget.TintImageView;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.lang.ref.WeakReference;
import java.util.List;

public class SimDoorSensorFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = SimDoorSensorFragment.class.getSimpleName();

    private BaseDevice device;          //组件，用于下发命令
    //数据：6字节，条件、开开状态、开-色温/亮度、关开状态、关-色温/亮度、延时
    private byte[] currentState = new byte[6];
    /**
     * Working copy written by the switch, the pickers and the delay field; cancel restores it from
     * currentState, and hasChanges compares the two.
     */
    private byte[] editedState = new byte[6];

    private ColorPicker picker;

    /**
     * target0 is the target of the open action and target1 the target of the close action; null
     * means nothing is bound and shows as not bound.
     */
    private Target target0 = null;
    private Target target1 = null;

    private int shortId;
    private NetworkDispatcher.NetworkListenerAdapter networkListener;

    /**
     * Shared between the send task, its reply callback and the waiting dialog's button; sendState
     * resets both at the start of each send.
     */
    private boolean cancelled = false;
    private boolean saved = false;

    private RelativeLayout titleLayout;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;

    private ImageView iconView;

    private TTextView cancelButton;
    private TRTextView saveButton;

    private Switch triggerSwitch;
    private LinearLayout openFunLayout;
    private TextView openFunText;
    private TintImageView openFunIcon;

    private ImageView minDelayButton;
    private EditText delayEdit;
    private ImageView plusDelayButton;

    private LinearLayout closeFunLayout;
    private TextView closeFunText;
    private TintImageView closeFunIcon;

    private RelativeLayout item0Layout;
    private TextView target0NameText;
    private RelativeLayout item1Layout;
    private TextView target1NameText;

    /**
     * Network record whose config, name and group maps are read, while device above is the handle
     * the bytes are sent through.
     */
    private DeviceTimers.Device sensor;

    /**
     * 获取状态文本
     *
     * @param state 状态值，0、1或其它
     * @return 相应的文本资源ID
     */
    private int stateTextRes(byte state) {
        // Maps an action byte (index 1 or 3) to text: 0 off, 1 on, 3 cool/warm light, and any
        // other value, including 2 for RGB, color light.
        switch (state) {
            case 0:
                return R.string.off;
            case 1:
                return R.string.on;
            case 3:
                return R.string.cool_warm_light;
            default:
                return R.string.color_light;
        }
    }

    /**
     * 绑定视图
     *
     * @param content 内容视图，查找视图对象
     */
    private void bindViews(LinearLayout content) {
        titleLayout = content.findViewById(R.id.rl_title);
        backButton = content.findViewById(R.id.iv_back);
        titleText = content.findViewById(R.id.tv_title);
        moreButton = content.findViewById(R.id.iv_more);
        iconView = content.findViewById(R.id.iv_icon);
        cancelButton = content.findViewById(R.id.tv_cancel);
        saveButton = content.findViewById(R.id.tv_save);

        triggerSwitch = content.findViewById(R.id.sw_trigger_day);
        openFunLayout = content.findViewById(R.id.ll_open_fun);
        openFunText = content.findViewById(R.id.tv_open_fun);
        openFunIcon = content.findViewById(R.id.iv_open_fun);
        minDelayButton = content.findViewById(R.id.iv_min_delay);
        delayEdit = content.findViewById(R.id.et_delay);
        plusDelayButton = content.findViewById(R.id.iv_plus_delay);
        closeFunLayout = content.findViewById(R.id.ll_close_fun);
        closeFunText = content.findViewById(R.id.tv_close_fun);
        closeFunIcon = content.findViewById(R.id.iv_close_fun);

        item0Layout = content.findViewById(R.id.rl_item0);
        target0NameText = content.findViewById(R.id.tv_target0_name);
        item1Layout = content.findViewById(R.id.rl_item1);
        target1NameText = content.findViewById(R.id.tv_target1_name);

        cancelButton.setVisibility(View.GONE);
        // Runs before the arguments are read, so the delay field is filled from editedState before
        // it holds the sensor's config; showState writes the real delay later.
        setEditMode(false);
    }

    /**
     * 加载传感器组目标
     *
     * @param mapList 组设备映射
     */
    private void loadTarget(List<DeviceTimers.GroupMap> mapList, int targetId) {
        Target target = null;
        // The list is indexed by targetId, but the slot filled is chosen by map.groupIdx, so an
        // entry whose groupIdx is not 0 fills target1.
        DeviceTimers.GroupMap map = mapList.get(targetId);

        //网络设备
        DeviceTimers.Device sensor = network.findDevice(map.shortId);
        // A short id is tried as a device first and then as a group; if neither matches, the slot
        // is set to null, clearing any earlier target.
        if (sensor != null) {
            target = new Target(sensor);
        } else {
            //网络组
            DeviceTimers.Group group = network.findGroup(map.shortId);
            if (group != null) {
                target = new Target(group);
            }
        }

        if (map.groupIdx == 0) {
            target0 = target;
        } else {
            target1 = target;
        }
    }

    /**
     * 显示选择器，设置开/关时的动作
     */
    private void showPicker(boolean isOpenFun, Target target) {
        if (target == null) {
            UiUtils.showToast(getString(R.string.bind_device_first));
        } else {
            // Groups get a white-light picker; devices get one for their own raw light type.
            picker = new ColorPicker(getActivity(), target.isGroup() ?
                    DeviceCatalog.LightType.lightW : target.rawType());
            picker.setListener((type, values) -> {
                int text;
                int visibility = View.GONE;
                int colorInt = 0;
                // Defaults: type 1 gives command byte 0 and type 0 gives 1, both with param 2.
                // Types 2 and 3 replace both with RGB or colour-temperature codes from
                // ThemeColors, which also give the icon tint.
                byte par = (byte) (type == 1 ? 0 : 1);
                byte arg = 2;
                switch (type) {
                    case 2: {  //rgb
                        visibility = View.VISIBLE;
                        text = R.string.color_light;
                        par = 2;
                        Util.UIColor color = new Util.UIColor(values[0], values[1], values[2]);
                        arg = ThemeColors.encodeRgb(color);
                        colorInt = color.toRgbInt();
                        break;
                    }
                    case 3: {  //色温
                        visibility = View.VISIBLE;
                        text = R.string.cool_warm_light;
                        par = 3;
                        colorInt = ThemeColors.temperatureToColor(values[0]);
                        arg = ThemeColors.encodeTemp(new Util.ColorTemp(values[0], values[1]));
                        break;
                    }
                    default:
                        text = R.string.off;
                }
                // Type 0 goes through the default branch, which labels it off, so it is relabelled
                // on here.
                if (type == 0) text = R.string.on;

                // The open action fills bytes 1 and 2 and the close action bytes 3 and 4, the same
                // positions showState reads and sendState sends.
                if (isOpenFun) {
                    editedState[1] = par;
                    editedState[2] = arg;
                    openFunText.setText(text);
                    openFunIcon.setVisibility(visibility);
                    openFunIcon.setTintColor(colorInt);
                } else {
                    editedState[3] = par;
                    editedState[4] = arg;
                    closeFunText.setText(text);
                    closeFunIcon.setVisibility(visibility);
                    closeFunIcon.setTintColor(colorInt);
                }
            });
            picker.show();
        }
    }

    private boolean initialized;

    /**
     * 加载目标选项
     */
    private void refreshTargets(boolean firstInit) {
        // Device and group lookups run off the UI thread; labels and click listeners are only
        // touched inside runOnUi.
        runInBackground(() -> {
            String allName = NetworkDialogs.getNameOf(0);
            if (TextUtils.isEmpty(allName)) allName = getString(R.string.all);

            loadDeviceIcon(sensor, iconView);

            // Without a sensor only the icon is loaded; on first load initialized stays false, so
            // the save button only shows a wait toast.
            if (sensor == null) return;

            boolean isRemote = DeviceCatalog.RemoteType.isRemoteOrPanel(sensor.getNetworkIndex());

            boolean isSensor = DeviceCatalog.SensorType.isSensor(sensor.getNetworkIndex());
            // A device that is neither a remote/panel nor a sensor stops here with a toast,
            // leaving the targets and initialized unchanged.
            if (!isRemote && !isSensor) {
                UiUtils.showToast(R.string.device_not_support, false);
                return;
            }
            if ((isRemote ? DeviceCatalog.RemoteType.getIndex(sensor.getNetworkIndex()) : 0) <= 0) {
            }
            if (network == null) network = getNetwork();
            if (network == null) return;

            List<DeviceTimers.GroupMap> mapList = network.getDevGroupMaps(sensor.devId);
            // At most the first two group maps are read; a null or empty list leaves both targets
            // as they were.
            if (mapList != null && !mapList.isEmpty()) {
                loadTarget(mapList, 0);
                if (mapList.size() > 1) loadTarget(mapList, 1);
            }

            runOnUi(() -> {
                if (target0 == null) {
                    target0NameText.setText(R.string.not_bind);
                } else {
                    target0NameText.setText(target0.name());
                }

                if (target1 == null) {
                    target1NameText.setText(R.string.not_bind);
                } else {
                    target1NameText.setText(target1.name());
                }
                // Save is unblocked only once both names are shown, and the item click listeners
                // are attached at the same point, so binding can't start before the targets are
                // known.
                initialized = true;
                item1Layout.setOnClickListener(this);
                item0Layout.setOnClickListener(this);

                // bindListeners, with its showState, runs only on the first load; refreshes from
                // network events update only the names and the item listeners.
                if (firstInit) bindListeners();
            });
        });
    }

    /**
     * 设置编辑模式
     *
     * @param editMode true或false
     */
    private void setEditMode(boolean editMode) {
        // Edit mode is held in saveButton's selected state, which onClick reads to choose between
        // entering edit mode and sending.
        cancelButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        saveButton.setSelected(editMode);
        saveButton.setText(editMode ? R.string.saved : R.string.edit);

        minDelayButton.setEnabled(editMode);
        plusDelayButton.setEnabled(editMode);
        delayEdit.setEnabled(editMode);
        openFunLayout.setEnabled(editMode);
        closeFunLayout.setEnabled(editMode);
        triggerSwitch.setEnabled(editMode);
        // Leaving edit mode resets the field from editedState read as unsigned, so a stored byte
        // of (byte) 200 shows as 200, not -56.
        if (!editMode) delayEdit.setText("" + (editedState[5] & 0xFF));
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // Controls are filled before the switch and text listeners below are attached, so this
        // first fill does not write into editedState through them.
        showState();

        moreButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // A rename updates sensor.name and the title; a true result from the last callback closes
        // the page.
        moreButton.setOnClickListener(v -> {
            Target target = new Target(sensor);
            NetworkDialogs.showTargetMenu(this,
                    target, false, type -> {
                    }, name -> runOnUi(() -> {
                        if (name != null) {
                            sensor.name = name;
                            titleText.setText(name);
                        }
                    }), success -> {
                        if (success) goBack();
                    }, null);
        });

        // Checked writes 0 and unchecked 0x80 into byte 0; showState treats only 0 as checked.
        triggerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> editedState[0] = (byte) (isChecked ? 0 : 0x80));

        openFunLayout.setOnClickListener(this);
        closeFunLayout.setOnClickListener(this);

        // The watcher is given editedState, the delay index (the last byte) and the range 0 to
        // 255.
        delayEdit.addTextChangedListener(new RangeTextWatcher(delayEdit, editedState, editedState.length - 1, 0, 255));
        plusDelayButton.setOnClickListener(this);
        minDelayButton.setOnClickListener(this);
    }

    @Override
    protected LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.frag_sim_door_sensor, container, false);
        bindViews(content);

        // Without a network an error toast is shown, and the page returns before the back button,
        // targets and network listener are set up.
        if (network == null) network = getNetwork();
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004");
            return content;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // shortId defaults to 0 when absent; if no device has that id, setup stops here as
            // well.
            shortId = bundle.getInt("shortId", 0);
            sensor = network.findDevice(shortId);
            if (sensor == null) return content;

            DeviceTimers.JsonConfig.TriggerSensorConfig config = new DeviceTimers.JsonConfig.TriggerSensorConfig();
            // The stored trigger config is unpacked into currentState in the byte order given in
            // the comment on currentState.
            config = sensor.prop.getTriggerSensorConfig(config);
            currentState[0] = config.type;
            currentState[1] = config.openCmd;
            currentState[2] = config.openParam;
            currentState[3] = config.closeCmd;
            currentState[4] = config.closeParam;
            currentState[5] = config.delay;
            device = network.getDeviceByShortId(shortId);

            String name = bundle.getString("name", "");
            titleText.setText(name);
        }

        backButton.setOnClickListener(this);

        refreshTargets(true);

        // editedState starts equal to currentState, so hasChanges reports false until the user
        // edits something.
        System.arraycopy(currentState, 0, editedState, 0, currentState.length);

        networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
            @Override
            public void onDeviceAddedAt(GlobalNetwork n, DeviceTimers.Device sp, int at) {
                super.onDeviceAddedAt(n, sp, at);
                // Events from other networks are ignored; a device-added event refreshes only for
                // this sensor, while any new group or group map in this network triggers a
                // refresh.
                if (n == null || !n.equals(network)) return;
                if (sp == null || !sp.equals(sensor)) return;

                refreshTargets(false);
            }

            @Override
            public void onGroupAdded(GlobalNetwork n, DeviceTimers.Group group) {
                if (n == null || !n.equals(network)) return;

                refreshTargets(false);
            }

            @Override
            public void onGroupMapAdded(GlobalNetwork n, DeviceTimers.GroupMap map) {
                if (n == null || !n.equals(network)) return;

                refreshTargets(false);
            }
        };
        CoreData.getInstance().networkEventListeners.addListener(networkListener);
        return content;
    }

    @Override
    public boolean showsTitle() {
        return true;
    }

    @Override
    public boolean keepAlive() {
        return false;
    }

    @Override
    public void onRelease() {
        super.onRelease();
        // Unregisters the listener added in createContentView so later network events no longer
        // reach this page.
        CoreData.getInstance().networkEventListeners.removeListener(networkListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Back leaves at once only when editedState equals currentState; otherwise it asks
                // for confirmation first.
                if (!hasChanges()) {
                    goBack();
                    break;
                }
                showExitDialog();
                break;
            case R.id.tv_cancel:
                // Cancel discards edits by recopying currentState, then redraws the controls from
                // it.
                System.arraycopy(currentState, 0, editedState, 0, editedState.length);
                setEditMode(false);
                showState();
                break;
            case R.id.tv_save:
                if (!initialized) {
                    UiUtils.showLongToast(R.string.wait_for_init);
                    break;
                }
                // While editing (selected) with both targets unbound, a toast is shown and edit
                // mode stays on. Otherwise the selected state flips, and a flip from selected to
                // unselected sends the edited bytes.
                if (saveButton.isSelected() && target0 == null && target1 == null) {
                    UiUtils.showToast(getString(R.string.bind_device_first));
                    break;
                }
                setEditMode(!saveButton.isSelected());
                if (!saveButton.isSelected()) sendState();
                break;
            case R.id.ll_open_fun:
                showPicker(true, target0);
                break;
            case R.id.rl_item0:
            case R.id.rl_item1: {
                // Position 0 or 1 tells the bind screen which slot to fill; isModify and old let
                // it replace an existing binding.
                int targetId = view.getId() == R.id.rl_item0 ? 0 : 1;
                Target target = view.getId() == R.id.rl_item0 ? target0 : target1;
                Bundle bundle = new Bundle();
                bundle.putInt("shortId", shortId);
                bundle.putInt("position", targetId);
                bundle.putString("name", titleText.getText().toString());
                bundle.putBoolean("isModify", target != null);
                if (target != null) bundle.putString("old", target.uniId().toString());
                startFragment(BindTargetFragment.class, bundle);
                break;
            }
            case R.id.iv_min_delay:
                // The byte is read as unsigned, so delays up to 255 step by one. The range
                // watcher then limits the result.
                delayEdit.setText("" + ((editedState[editedState.length - 1] & 0xFF) - 1));
                break;
            case R.id.iv_plus_delay:
                delayEdit.setText("" + ((editedState[editedState.length - 1] & 0xFF) + 1));
                break;
            case R.id.ll_close_fun:
                showPicker(false, target1);
                break;
        }
    }

    /**
     * 显示状态
     */
    private void showState() {
        // Renders currentState, not editedState, so it shows the last saved config.
        triggerSwitch.setChecked(currentState[0] == 0);
        openFunText.setText(stateTextRes(currentState[1]));
        // Action 3 decodes the param as a colour temperature and action 2 as an RGB code for the
        // icon tint; any other action hides the icon.
        if (currentState[1] == 3) {
            openFunIcon.setVisibility(View.VISIBLE);
            openFunIcon.setTintColor(ThemeColors.temperatureToColor(ThemeColors.decodeTemp(currentState[2]).temp));
        } else if (currentState[1] == 2) {
            openFunIcon.setVisibility(View.VISIBLE);
            openFunIcon.setTintColor(ThemeColors.decodeRgb(currentState[2]).toRgbInt());
        } else {
            openFunIcon.setVisibility(View.GONE);
        }
        closeFunText.setText(stateTextRes(currentState[3]));
        if (currentState[3] == 3) {
            closeFunIcon.setVisibility(View.VISIBLE);
            closeFunIcon.setTintColor(ThemeColors.temperatureToColor(ThemeColors.decodeTemp(currentState[4]).temp));
        } else if (currentState[3] == 2) {
            closeFunIcon.setVisibility(View.VISIBLE);
            closeFunIcon.setTintColor(ThemeColors.decodeRgb(currentState[4]).toRgbInt());
        } else {
            closeFunIcon.setVisibility(View.GONE);
        }
        delayEdit.setText("" + (currentState[currentState.length - 1] & 0xFF));
    }

    /**
     * 显示退出提示
     */
    private void showExitDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.exit_without_saving)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    dialog.dismiss();
                    goBack();
                }).show();
    }

    /**
     * 检查是否有更改
     *
     * @return true或false
     */
    private boolean hasChanges() {
        // Byte-by-byte comparison of all six bytes that stops at the first difference.
        boolean has = false;
        for (int i = 0; i < currentState.length; i++) {
            if (currentState[i] != editedState[i]) {
                has = true;
                break;
            }
        }
        return has;
    }

    /**
     * 发送状态
     */
    private void sendState() {
        // Both flags are reset so the outcome of an earlier send cannot affect this one.
        cancelled = false;
        saved = false;
        setEditMode(false);
        //弹出提示，等待回应
        if (device != null) {
            // Save stays disabled until the dialog's button enables it again, so a second send
            // cannot start while one is pending.
            saveButton.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(R.layout.dialog_low_power_tip);
            AlertDialog alert = builder.create();

            // The reply callback reaches the dialog through a weak reference and skips its dialog
            // updates if the dialog is gone or closed.
            WeakReference<AlertDialog> alertRef = new WeakReference<>(alert);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Once the dialog button sets cancelled, the next run removes itself from the
                    // scheduler instead of sending.
                    if (cancelled) {
                        TaskScheduler.getInstance().cancel(this);
                        return;
                    }
                    Message2.Wrapper.RawParams pack = new Message2.Wrapper.RawParams();
                    // Mode 1, with the six editedState bytes as args 1 to 6 in their stored order.
                    pack.setMode((byte) 1).setArg1(editedState[0]).setArg2(editedState[1])
                            .setArg3(editedState[2]).setArg4(editedState[3]).setArg5(editedState[4])
                            .setArg6(editedState[5]);
                    device.sendAsync(pack, (type, message) -> runOnUi(() -> {
                        // Only reply type 0 counts as success; other replies change nothing and
                        // leave the task scheduled.
                        if (type == 0) {
                            AlertDialog doingDialog = alertRef.get();
                            if (doingDialog != null && doingDialog.isShowing()) {
                                Window dialogWindow = doingDialog.getWindow();
                                TextView infoText = dialogWindow.findViewById(R.id.tv_waiting);
                                infoText.setText(R.string.operate_success);
                                Button dialogCancelButton = dialogWindow.findViewById(R.id.btn_cancel);
                                dialogCancelButton.setText(android.R.string.ok);

                                saved = true;
                                // currentState and the sensor's stored config are updated only
                                // while the dialog is still showing.
                                System.arraycopy(editedState, 0, currentState, 0, currentState.length);

                                if (sensor != null) {
                                    DeviceTimers.JsonConfig.TriggerSensorConfig config = new DeviceTimers.JsonConfig.TriggerSensorConfig();
                                    config.type = currentState[0];
                                    config.openCmd = currentState[1];
                                    config.openParam = currentState[2];
                                    config.closeCmd = currentState[3];
                                    config.closeParam = currentState[4];
                                    config.delay = currentState[5];

                                    DeviceTimers.JsonConfig json = new DeviceTimers.JsonConfig("");
                                    json.setTriggerSensorConfig(config);
                                    NetworkDialogs.sendRequest(new NetTrans.TransDeviceModi(sensor.devId, json));
                                }
                            }
                            // The toast and the task cancellation happen on any success reply,
                            // even if the dialog has closed.
                            UiUtils.showLongToast(R.string.operate_success);
                            TaskScheduler.getInstance().cancel(this);
                        }
                    }));
                }
            };
            alert.setCancelable(false);
            alert.setOnShowListener(dialog -> {
                Window dialogWindow = alert.getWindow();
                TextView infoText = dialogWindow.findViewById(R.id.tv_waiting);
                infoText.setText(R.string.waiting_to_active);
                Button cancelButton = dialogWindow.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(v -> {
                    dialog.dismiss();
                    // Closing before a success returns to edit mode with the edits kept; after a
                    // success it only closes the dialog.
                    if (!saved) {
                        cancelled = true;
                        setEditMode(true);
                    }
                    saveButton.setEnabled(true);
                    TaskScheduler.getInstance().cancel(runnable);
                });
            });
            alert.show();

            // First run after 500 ms; 0 is passed as the scheduler's second time argument.
            TaskScheduler.getInstance().schedule(runnable, 500L, 0L);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View titleBar = getContentView();
        // Recolours the content view's background once the view exists.
        if (titleBar != null) titleBar.setBackgroundColor(resolveColor(R.color.bg220));
    }
}
