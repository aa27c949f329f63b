/*
 * Static helpers that run the app's dialogs and device commands against the network that CoreData
 * reports as current. Most entry points share one pattern: look up the network, check admin
 * rights, show a confirm or input dialog, build a NetTrans, attach a listener, and enqueue it on
 * the network's transProcessor; results come back as toasts and caller callbacks. Device actions
 * take their own path: setPower, sendColor or sendXyColor go to dispatchAction, then
 * confirmAndSend, then scheduleColorUpdate, where one shared DelayedSender paces calls into each
 * DeviceController. Shared state is the handler and context stored by init, which must run before
 * any path that posts to the handler or reads resources, plus the set of deletes in flight and the
 * lazily built sender.
 */
package com.oe.platform.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.oe.platform.android.App;
import com.oe.platform.android.R;
import com.oe.platform.android.activity.MainActivity;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.callback.ActionCallback;
import com.oe.platform.android.callback.CoverSelectListener;
import com.oe.platform.android.callback.StringValueListener;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.common.res.SocketLabels;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.entity.VRemote;
import com.oe.platform.android.fragment.DeviceMonitorFragment;
import com.oe.platform.android.data.MusicPlayer;
import com.oe.platform.android.service.MusicService;
import com.oe.platform.android.styles.LightControlResolver;
import com.oe.platform.android.styles.sim.MonitorCenterFragment;
import com.peldebex.widget.RoundImageView;
import android.support.v7.widget.GridLayoutManager;
import com.peldebex.widget.dialog.InputDialog;
import com.ws.api.Account;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.control.DeviceController;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetTrans;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.DeviceTimers.GroupSync;
import com.ws.up.frame.network.DeviceTimers.RemoteCodes;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.NetworkShareManager;
import com.ws.up.frame.network.NetworkSyncManager;
import com.ws.up.ui.config.ToastHelper;
import com.ws.utils.ByteReader;
import com.ws.utils.DeviceInfo;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dialog and device action helpers for the current network.
 */
public class NetworkDialogs {

    private static final String tag = NetworkDialogs.class.getSimpleName();
    /**
     * Sixty-second limiter read only by dispatchAction on API 23 and above. When checkAndReset
     * reports true, the send is wrapped in NetworkUtils.runWithPermission and asks for a status
     * check; otherwise it goes straight through without the check.
     */
    private static final Util.Timeout sendLimiter = new Util.Timeout(60000L);

    /**
     * Every dialog countdown, delayed QR display and post-back from background work goes through
     * this handler. It stays null until init runs, so those paths need init to have been called
     * first.
     */
    private static Handler handler;
    private static Context context;
    private static boolean initialized = false;

    /**
     * Only the first call takes effect; later calls return at once even when given a different
     * handler or context.
     */
    public static void init(Handler handler, Context context) {
        if (initialized) return;
        NetworkDialogs.handler = handler;
        NetworkDialogs.context = context;
        initialized = true;
    }
    /**
     * Sixty-second limiter that refreshDevice consults first, so at most one status probe per
     * limiter period gets past its opening check.
     */
    private static Util.Timeout commandLimiter = new Util.Timeout(60000L);
    /**
     * Keys of delete transactions that are queued and not yet answered. confirmDeleteTarget and
     * confirmDeleteDevice both read and write this set, so a delete started from either one blocks
     * a second delete of the same (uniId, type) from the other. A key is added just before the
     * enqueue and removed in the transaction's listener.
     */
    private static Set<PendingKey> pendingOperations = new HashSet<>();
    /**
     * May return null when no network is selected; callers here either test for null or wrap the
     * use in a try block.
     */
    public static GlobalNetwork getNetwork() {
        return CoreData.getInstance().networks.getCurrent();
    }

    /**
     * Enqueues a prepared transaction without attaching a callback. A missing network gives the
     * internal-error toast with suffix 1011, and a non-admin user gets the permission toast; in
     * both cases nothing is queued.
     */
    public static void sendRequest(final NetTrans trans) {
        GlobalNetwork net = getNetwork();

        if (net == null) {
            String error = UiUtils.getString(R.string.internal_error) + ":1011";
            UiUtils.showToast(error, false);
            return;
        }
        if (!net.isAdminUser()) {
            UiUtils.showToast(R.string.admin_permission_req, false);
            return;
        }

        net.transProcessor.enqueue(trans);
    }

    /**
     * Deletes a device, group, scene or room, chosen by a Target.Type ordinal. It checks for a
     * delete already in flight, then for the network and the id, then for admin rights. Next it
     * builds the result listener and the confirm action, and finally picks the confirm dialog that
     * fits the kind. The transaction itself is built in the background only after the user
     * confirms.
     */
    public static void confirmDeleteTarget(BaseFragment fragment, UniId uniId,int type,final ActionCallback callback) {
        if (fragment == null) {
            return;
        }

        // Only one delete per (uniId, type) may be in flight. The key is added when the delete is
        // queued and removed in the error listener.
        final PendingKey key = new PendingKey(uniId,type);
        if(pendingOperations.contains(key)){
            //操作执行中
            UiUtils.showToast(R.string.deleting,false);
            if(callback != null){
                callback.onResult(false);
            }
            return;
        }

        final WeakReference<BaseFragment> f = new WeakReference<>(fragment);
        final GlobalNetwork net = getNetwork();
        // The toast suffix tells the two failures apart: 1011 when there is no network, 1012 when
        // uniId is null.
        if (net == null || uniId == null) {
            String error = UiUtils.getString(R.string.internal_error) + ": " + (net == null ? 1011 : 1012);
            UiUtils.showToast(error, false);
            if(callback != null){
                callback.onResult(false);
            }
            return;
        }
        // ensureAdmin shows its own permission toast, so this branch only returns.
        if (!ensureAdmin(true)) {
            return;
        }

        // Runs when the queued delete answers. Code 0 shows success. A failed scene, group or room
        // delete shows a plain failure toast. A failed device delete opens the force-delete dialog
        // instead. The caller's callback gets true only for code 0, because result is never set to
        // true here. The pending key is removed last, whatever the outcome.
        final AsyncTaskQueue.ErrorListener<NetTrans> el = (trans, errorCode, message) -> {
            boolean result = false;
            if (errorCode == 0) {
                UiUtils.showToast(R.string.operate_success,false);
            }else if(type != Target.Type.TYPE_DEVICE.ordinal()){
                UiUtils.showToast(R.string.operate_failed,false);
            } else {
                //删除设备失败
                handler.post(() -> {
                    final AlertDialog dialog = new AlertDialog.Builder(App.activity)
                            .setView(R.layout.dialog_delete_failed)
                            .create();
                            dialog.setOnShowListener(dmg -> {
                                Window window = dialog.getWindow();
                                TextView tv_to_delete = (TextView) window.findViewById(R.id.tv_to_delete);
                                TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
                                TextView tv_debug = (TextView) window.findViewById(R.id.tv_debug);
                                tv_cancel.setOnClickListener(view -> dmg.dismiss());
                                final String secondFormat = UiUtils.getString(R.string.force_delete)+"(%ds)";
                                // The preference is cleared as soon as it is read. Only the first
                                // failure dialog ever shown waits 15 seconds; every later one
                                // waits 5.
                                final boolean first = UiUtils.getBoolPref("config", "isFirstForceDelete", true);
                                UiUtils.putBoolPref("config", "isFirstForceDelete", false);
                                final ByteReader.IntRef index = new ByteReader.IntRef(first ? 15 : 5);


                                // Starts as, for example, "(5s)" with the button disabled. The
                                // ticks below count it down and enable it when the count reaches
                                // zero.
                                tv_to_delete.setText(String.format(secondFormat,index.value));
                                tv_to_delete.setEnabled(false);

                                // Each tick lowers the count by one and either shows the new
                                // number and posts itself again one second later, or, at zero,
                                // shows the plain label and enables the button. Starting from 5,
                                // the button shows 4, 3, 2 and 1 on the next ticks and is enabled
                                // on the fifth tick, five seconds after the dialog appears.
                                final Runnable updateGapSecondText = new Runnable() {
                                    @Override
                                    public void run() {
                                        --index.value;
                                        if(index.value <= 0){
                                            tv_to_delete.setText(R.string.force_delete);
                                            tv_to_delete.setEnabled(true);
                                            handler.removeCallbacks(this);
                                        } else {
                                            tv_to_delete.setText(String.format(secondFormat,index.value));
                                            handler.postDelayed(this,1000);
                                        }
                                    }
                                };
                                // Removing the pending tick on dismiss stops the runnable from
                                // touching the views of a closed dialog.
                                dialog.setOnDismissListener(d -> handler.removeCallbacks(updateGapSecondText));
                                handler.postDelayed(updateGapSecondText,1000);

                                // Disables the button so a second tap cannot queue another force
                                // delete, then sends a device delete with the force flag set. On
                                // success the failure dialog closes; on failure the button is
                                // enabled again for a retry. This path does not use
                                // pendingOperations.
                                final Runnable deleteRunner = () -> {
                                    tv_to_delete.setEnabled(false);
                                    //执行强制删除流程
                                    UiUtils.showToast(R.string.processing, false);
                                    NetTrans forceDelete = new NetTrans.TransDeviceDel(uniId,true);
                                    forceDelete.setCallback((trans1, errorCode1, message1) -> {
                                        boolean success = errorCode1 == 0;
                                        UiUtils.showToast(success ? R.string.operate_success : R.string.operate_failed, false);
                                        boolean finalSuccess = success;
                                        handler.post(() -> {
                                            if (finalSuccess) {
                                                dmg.dismiss();
                                            } else {
                                                tv_to_delete.setEnabled(true);
                                            }
                                        });
                                    });
                                    net.transProcessor.enqueue(forceDelete);
                                };

                                // The debug view calls the force delete directly, skipping the tip
                                // dialog, but it is hidden on the next line, so users reach the
                                // force delete only through showForceDeleteTip.
                                tv_debug.setOnClickListener(view -> deleteRunner.run());
                                tv_debug.setVisibility(View.GONE);

                                tv_to_delete.setOnClickListener(view -> {
                                    //强制删除确认流程
                                    showForceDeleteTip(deleteRunner,R.string.aware_consequences_of_force_delete);
                                });

                                // mutate() gives this drawable its own state, so the tint does not
                                // change other views that load the same resource. The one instance
                                // is then set on both buttons.
                                Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.bg_off_on).mutate();
                                DrawableCompat.setTint(backgroundDrawable,ThemeColors.getThemeColor());

                                tv_cancel.setBackground(backgroundDrawable);
                                tv_debug.setBackground(backgroundDrawable);
                            });

                    dialog.show();
                });
            }
            if (callback != null) {
                callback.onResult((errorCode == 0) ? true : result);
            }

            pendingOperations.remove(key);
        };

        // Confirm action shared by every dialog below. It dismisses the dialog, then builds the
        // transaction off the UI thread. A scene or room that no longer exists counts as already
        // deleted, so the callback gets true and nothing is sent. The key is added to
        // pendingOperations only right before the enqueue, so every early return leaves no stale
        // key.
        final DialogInterface.OnClickListener l = (dialog1, which) -> {
            dialog1.dismiss();
            UiUtils.runInBackground(() -> {
                NetTrans trans = null;
                if (key.isDevice()) {
                    trans = new NetTrans.TransDeviceDel(uniId);
                } else if(key.isScene()){
                    Scene scene = net.getScene(uniId);
                    if(scene == null){
                        if(callback != null){
                            callback.onResult(true);
                        }
                        return;
                    }else{
                        trans = new NetTrans.TransSceneDel(scene);
                    }
                } else if(key.isRoom()){
                    Tag tag = net.getTag(uniId);
                    if(tag == null){
                        if(callback != null){
                            callback.onResult(true);
                        }
                        return;
                    }else{
                        trans = new NetTrans.TransTagDel(tag);
                    }
                }else {
                    //本地控制不允许删除
                    if(net.getShortId(uniId) == 0){
                        UiUtils.showToast(R.string.cannot_delete_all,false);
                        return;
                    }

                    //回到分组控制页面前进行分组中是否存在设备的判断，如果存在，弹出提示框提示用户。取消、去删除（返回分组中内有控制图标的页面）
                    if (net.getGroupMemberCount(uniId) > 0) {
                        // The weak reference is read before the post, so a fragment that has
                        // already been collected leads to the toast branch.
                        BaseFragment openFragment = f.get();
                        handler.post(() -> {
                            if(openFragment != null){
                                new AlertDialog.Builder(App.activity)
                                        .setMessage(R.string.group_not_empty)
                                        .setNegativeButton(R.string.cancel, (dialog, i) -> {
                                            dialog.dismiss();
                                        })
                                        .setPositiveButton(R.string.go_delete, (dialog, i) -> {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("shortId", net.getShortId(uniId));
                                            bundle.putString("uniId", uniId.toString());
                                            openFragment.startFragment(LightControlResolver.getDefaultControlClass(), bundle);
                                        }).show();
                            }else{
                                UiUtils.showToast(R.string.group_not_empty, false);
                            }
                        });
                        return;
                    }
                    trans = new NetTrans.TransGroupDel(uniId);
                }
                // The shared listener is attached before the key is added and the transaction
                // queued, so every delete started here reports back through it and releases its
                // key.
                trans.setCallback(el);
                pendingOperations.add(key);
                UiUtils.showToast(R.string.deleting, 0);
                net.transProcessor.enqueue(trans);
            });

        };

        // An AP-mode device gets its own layout with a tinted cancel button; any other device gets
        // the plain tip layout. Both wire their delete view to the shared confirm action, passing
        // the dialog so that it dismisses itself.
        if (key.isDevice() && net.isApDevice(uniId)) {
            //当该设备为AP设备状态时，点击删除弹出删除图标有区分化的弹框
            final AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
                    .setView(R.layout.dialog_delete_ap)
                    .create();
                    dialog.setOnShowListener(dmg -> {
                        Window window = dialog.getWindow();
                        TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
                        tv_cancel.setOnClickListener(view -> dialog.dismiss());
                        TextView tv_delete = (TextView) window.findViewById(R.id.tv_delete);
                        Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.bg_off_on).mutate();
                        DrawableCompat.setTint(backgroundDrawable,ThemeColors.getThemeColor());
                        tv_cancel.setBackground(backgroundDrawable);
                        tv_delete.setOnClickListener(view -> l.onClick(dialog,0));
                    });

            dialog.show();
        } else if(key.isDevice()){
            final AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity())
                    .setView(R.layout.dialog_delete_tip)
                    .create();
            dialog.setOnShowListener(dmg -> {
                Window window = dialog.getWindow();
                window.findViewById(R.id.tv_delete).setOnClickListener(view -> l.onClick(dialog,0));
                window.findViewById(R.id.tv_cancel).setOnClickListener(view -> dialog.dismiss());
            });
            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setNegativeButton(R.string.cancel, (arg0, arg1) -> arg0.dismiss());

            // For groups, both the message and the button use the disband wording. Scenes get the
            // scene message, and a room or any other type falls through to the room message.
            // Devices never reach this builder, because both device cases are handled above.
            builder.setMessage(key.isGroup() ? R.string.msg_disband_group : key.isDevice() ? R.string.mes_delete_device : key.isScene() ? R.string.sure_to_delete_scene : R.string.tip_delete_room).setPositiveButton(key.isGroup() ? R.string.disband_group : R.string.delete, l).show();
        }
    }

    private static void showForceDeleteTip(Runnable deleteRunner,int msgResId) {
        MainActivity activity = App.activity;
        if (activity == null) return;

        final AlertDialog forceDeleteTipDialog = new AlertDialog.Builder(activity)
                .setView(R.layout.dialog_simple_msg)
                .create();

        forceDeleteTipDialog.setOnShowListener(dialog -> {
            Window window = forceDeleteTipDialog.getWindow();
            TextView tv_msg = (TextView) window.findViewById(R.id.tv_message);
            TextView btn_left = (TextView) window.findViewById(R.id.btn_left);
            TextView btn_right = (TextView) window.findViewById(R.id.btn_right);
            btn_right.setText(R.string.back_to_tips);
            btn_right.setOnClickListener(v -> dialog.dismiss());

            btn_right.setTextColor(UiUtils.getColor(R.color.red));


            // The format is held in a one-element array so that the click lambda can swap in the
            // force-delete format while the runnable keeps reading fmt[0].
            final String[] fmt = { UiUtils.getString(R.string.i_see) + "(%ds)" };
            btn_left.setText(String.format(fmt[0], 5));
            btn_left.setTextColor(Color.parseColor("#CCCCCC"));

            tv_msg.setText(msgResId);

            // One counter shared by both stages; the stage-one click resets it to 5.
            final ByteReader.IntRef index = new ByteReader.IntRef(5);

            // No click listener is attached to the left button until the first count ends, so taps
            // during the countdown do nothing. The selected state of the button records which
            // stage the countdown is in.
            Runnable delayRunner = new Runnable() {
                @Override
                public void run() {
                    --index.value;
                    // At zero, a selected button means stage two has finished: the force-delete
                    // action is attached and ticking stops. An unselected button means stage one
                    // has finished, and the stage-two trigger is attached.
                    if (index.value <= 0) {
                        if (btn_left.isSelected()) {
                            btn_left.setText(R.string.force_delete);
                            btn_left.setEnabled(true);
                            btn_left.setOnClickListener(view -> {
                                deleteRunner.run();
                                dialog.dismiss();
                            });

                            handler.removeCallbacks(this);
                        } else {
                            btn_left.setEnabled(true);
                            btn_left.setText(R.string.i_see);
                            btn_left.setOnClickListener(view -> {
                                btn_left.setSelected(true);
                                btn_left.setEnabled(false);

                                tv_msg.setText(R.string.force_only_for_hardware_failure);
                                index.value = 5;
                                fmt[0] = UiUtils.getString(R.string.force_delete) + "(%ds)";
                                btn_left.setText(String.format(fmt[0], index.value));

                                // Inside this lambda, this refers to the enclosing anonymous
                                // Runnable, so the same tick restarts for the second count.
                                handler.postDelayed(this, 1000);
                            });
                        }
                    } else {
                        btn_left.setText(String.format(fmt[0], index.value));

                        handler.postDelayed(this, 1000);
                    }
                }
            };
            handler.postDelayed(delayRunner, 1000);
            // The dismiss listener is set while the dialog is shown, and it clears whichever tick
            // is still pending.
            forceDeleteTipDialog.setOnDismissListener(d -> handler.removeCallbacks(delayRunner));
        });
        forceDeleteTipDialog.show();
    }

    /**
     * A type counts as controllable when it is a light, a socket, a microwave-sensor light or the
     * curtain type. showTargetMenu uses this to decide whether to show the monitor entry and the
     * power switch.
     */
    public static boolean isControllableType(int type) {
        return DeviceCatalog.LightType.isLight(type) || DeviceCatalog.PowerSocketType.isSocket(type) || DeviceCatalog.MicrowaveType.isLight(type) || DeviceCatalog.SmartHomeType.curtain == type;
    }
    public static boolean isControllable(int type) {
        return isControllableType(type);
    }

    /**
     * The user first picks soft or hard sharing. The choice arrives as true for hardware-only and
     * is passed on together with the given network.
     */
    public static void shareNetworkPrompt(final GlobalNetwork net){
        showShareTypeDialog(on -> {
            shareNetworkBare(net,on);
        });
    }

    /**
     * Same choice dialog, but the share uses whatever network is current when the user picks.
     */
    public static void shareCurrentNetwork() {
        showShareTypeDialog(on -> {
            shareNetworkDefault(on);
        });
    }

    /**
     * Only targets that map to a type name (tags, groups, devices) can be shared; others get the
     * not-supported toast. A null target is ignored.
     */
    public static void shareTarget(GlobalNetwork net, Target target) {
        if (target != null) {
            if (getTargetTypeName(target) == null) {
                UiUtils.showToast(R.string.not_support_yet);
            } else {
                showShareTypeDialog(on -> shareNetwork(net, on, target));
            }
        }
    }

    /**
     * The checks run in order tag, group, device, so the first one that matches sets the name. Any
     * other kind, such as a scene, returns null.
     */
    public static String getTargetTypeName(Target target) {
        String typeName = null;
        if (target.isTag()) {
            typeName = "tags";
        } else if (target.isGroup()) {
            typeName = "groups";
        } else if (target.isDevice()) {
            typeName = "devices";
        }
        return typeName;
    }

    /**
     * Builds the "more" dialog for a device or group. It offers power toggle, monitor, rename,
     * delete, share and an optional about or edit page. The callbacks are forwarded: nameUpdated
     * and coverSelectListener go to showRenameDialog, and deleteRequested goes to
     * confirmDeleteTarget. A missing network, fragment or target gives the internal-error toast
     * and no dialog.
     */
    public static void showTargetMenu(BaseFragment f, Target target,boolean isOn, CoverSelectListener coverSelectListener,StringValueListener nameUpdated,ActionCallback deleteRequested,Class<? extends BaseFragment> editDevice) {
        final GlobalNetwork net = getNetwork();
        if(net == null || f == null || target == null){
            UiUtils.showToast(R.string.internal_error,false);
            return;
        }
        UiUtils.showDialog(App.activity, R.layout.dialog_more, (dialog, window) -> {

            RoundImageView iv_icon = (RoundImageView)window.findViewById(R.id.iv_icon);
            TextView tv_name = (TextView)window.findViewById(R.id.tv_name);
            ImageView iv_switch = (ImageView)window.findViewById(R.id.iv_switch);
            TextView tv_edit_name = (TextView)window.findViewById(R.id.tv_edit_name);
            TextView tv_delete = (TextView)window.findViewById(R.id.tv_delete);
            TextView tv_share = (TextView)window.findViewById(R.id.tv_share);
            TextView tv_about = (TextView)window.findViewById(R.id.tv_about);

            TextView tv_monitor = (TextView)window.findViewById(R.id.tv_monitor);
            TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);

            final boolean isGroup = target.isGroup();
            final UniId uniId = target.uniId();
            final String name = target.name();

            // Groups always show the switch. For devices it starts hidden and may be turned on
            // later by the background check below.
            iv_switch.setVisibility(isGroup ? View.VISIBLE : View.GONE);

            int rawType = target.rawType();
            // The monitor entry and its divider line are shown or hidden together, based on the
            // target's raw type.
            boolean visibleMonitor = isControllable(rawType);
            tv_monitor.setVisibility(visibleMonitor ? View.VISIBLE : View.GONE);
            window.findViewById(R.id.line4).setVisibility(visibleMonitor ? View.VISIBLE : View.GONE);

            // Opens the group or device monitor page with the current shortId. Navigation is
            // skipped when getShortId returns Integer.MAX_VALUE.
            tv_monitor.setOnClickListener(view -> {
                dialog.dismiss();
                int sid =net.getShortId(uniId);
                if(sid != Integer.MAX_VALUE){
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isGroup",isGroup);
                    bundle.putInt("shortId",sid);
                    f.startFragment(isGroup ? MonitorCenterFragment.class : DeviceMonitorFragment.class,bundle);
                }
            });

            iv_switch.setSelected(isOn);
            iv_icon.setSelected(isOn);
            // The switch and the icon flip together at once, then the power command is sent off
            // the UI thread. The shortId is looked up at tap time, not when the dialog opened.
            iv_switch.setOnClickListener(v -> {
                v.setSelected(!v.isSelected());
                iv_icon.setSelected(v.isSelected());
                final boolean available = v.isSelected();
                UiUtils.runInBackground(() -> {
                    setPower(net.getShortId(uniId), available);
                });
            });
            // The stored custom icon index is clamped into the icon array, and anything out of
            // range falls back to 0. For example, custIcon 7 with four icons shows icons[0]. The
            // long value is turned into an int index through its string form.
            if (DeviceIconBinder.hasIconSelection(target)) {
                long ci = -1;

                if (target.getSubject() instanceof Device) {
                    ci = ((Device) target.getSubject()).custIcon;
                } else if (target.getSubject() instanceof Group) {
                    ci = ((Group) target.getSubject()).custIcon;
                }
                int[] icons = DeviceIconBinder.getIconResources(target);
                if(ci < 0 || ci >= icons.length) ci = 0;
                iv_icon.setPadding(12,12, 12, 12);
                iv_icon.setImageResource(icons[Integer.parseInt(String.valueOf(ci))]);
            } else {
                DeviceIconBinder.bindIcon(target, iv_icon);
            }

            tv_name.setText(name);

            // One listener serves rename, delete and cancel. It always dismisses first, so cancel
            // needs no branch of its own. Delete passes the group or device type ordinal to
            // confirmDeleteTarget.
            final View.OnClickListener tOnClickListener = v -> {
                dialog.dismiss();
                if(v == tv_edit_name){
                    //修改名字
                    showRenameDialog(target,nameUpdated,coverSelectListener);
                }else if(v == tv_delete){
                    //删除
                    confirmDeleteTarget(f,uniId, isGroup ? Target.Type.TYPE_GROUP.ordinal() : Target.Type.TYPE_DEVICE.ordinal(),deleteRequested);
                }
            };
            tv_edit_name.setOnClickListener(tOnClickListener);
            tv_delete.setText(isGroup ? R.string.disband_group : R.string.delete_device);
            tv_delete.setOnClickListener(tOnClickListener);
            tv_cancel.setOnClickListener(tOnClickListener);

            // Sharing repeats the type-name check; shareTarget checks again and shows the
            // unsupported toast when nothing matches.
            tv_share.setOnClickListener(view -> {
                dialog.dismiss();
                final String typeName = getTargetTypeName(target);
                if(typeName != null) {
                    shareTarget(net, target);
                }
            });

            //远程控制不显示on/off小圆按钮 仅普通控制及群组显示
            if(!isGroup) {
                // The device lookup runs in the background. Its result is applied on the handler
                // thread only while the dialog is still showing and the switch view has not been
                // collected. The switch is shown when the device's network index is a controllable
                // type.
                WeakReference<ImageView> refIv = new WeakReference<>(iv_switch);
                UiUtils.runInBackground(() -> {
                    Device deviceByUniId = net.findDeviceByUniId(uniId);
                    if(deviceByUniId != null){
                        handler.post(()-> {
                            if(dialog.isShowing() && refIv.get() != null){
                                refIv.get().setVisibility(isControllableType(deviceByUniId.getNetworkIndex()) ? View.VISIBLE : View.GONE);
                            }
                        });
                    }
                });
            }

            // 如果是群组，修改成分组内成员
            if (editDevice == null) {
                tv_about.setVisibility(View.GONE);
            } else if (!isGroup) {
                tv_about.setVisibility(View.VISIBLE);
                tv_about.setOnClickListener(v -> {
                    dialog.dismiss();
                    int sid = net.getShortId(uniId);
                    if (sid != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("shortId", sid);
                        bundle.putString("uniId", uniId.toString());
                        bundle.putString("name", name);
                        f.startFragment(editDevice, bundle);
                    }
                });
            } else {
                tv_about.setText(R.string.edit_member);
                tv_about.setOnClickListener(view -> {
                    dialog.dismiss();
                    if(net.getShortId(uniId) == 0){
                        UiUtils.showToast(R.string.cannot_edit_all,false);
                        return;
                    }
                    int sid = net.getShortId(uniId);

                    if (sid != -1) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("shortId", sid);
                        bundle.putString("uniId", uniId.toString());
                        bundle.putString("name", name);
                        bundle.putBoolean("isNew", false);
                        f.startFragment(editDevice, bundle);
                    }
                });
            }
        });
    }

    /**
     * With IsSecond set, the color context also receives !needMerge as its second argument;
     * otherwise the one-argument constructor is used. Either way needMerge picks merged or plain
     * execution later on.
     */
    public static void sendXyColor(int shortId,double x, double y, boolean IsSecond, boolean needMerge){
        if(IsSecond) {
            dispatchAction(shortId,new ActContext.RGBCWContext(new Util.XyColor(x,y),!needMerge), needMerge);
        }else{
            dispatchAction(shortId,new ActContext.RGBCWContext(new Util.XyColor(x,y)), needMerge);
        }
    }

    /**
     * Same split as sendXyColor: isAlpha chooses the two-argument context, which receives
     * !needMerge.
     */
    public static void sendColor(int shortId,Util.UIColor color,boolean isAlpha, boolean needMerge){
        if(isAlpha) {
            dispatchAction(shortId,new ActContext.RGBCWContext(color,!needMerge),needMerge);
        }else{
            dispatchAction(shortId,new ActContext.RGBCWContext(color),needMerge);
        }
    }
    /**
     * Only power actions are sent as merged. In scheduleColorUpdate, merged tasks use
     * executeMerged and wait 180 ms before the next send instead of 120.
     */
    public static void sendAction(int shortId,ActContext.BaseContext ctx){
        dispatchAction(shortId,ctx,ctx instanceof ActContext.PowerAction);
    }

    public static void setPower(int shortId,boolean on){
        sendAction(shortId,new ActContext.PowerAction(on));
    }

    /**
     * Shows the share dialog, fills in the owner's contact in the background, then checks sync
     * state. On success it asks the cloud share manager for share data for this network,
     * optionally limited to hardware info and to one target type and id, and shows the result as a
     * QR code. A failed sync closes the dialog with a toast.
     */
    private static void shareNetwork(GlobalNetwork net, boolean onlyHardwareInfo,Target target) {
        if (net == null) {
            UiUtils.showToast(UiUtils.getString(R.string.internal_error) + ": 1011");
            return;
        } else if (!net.isAdminUser()) {
            UiUtils.showToast(R.string.admin_permission_req, true);
            return;
        }
        // When there is no target, both the type name and the id stay null, so the whole network
        // is shared.
        final String typeName = target != null ? getTargetTypeName(target) : null;
        final UniId uniId = target != null ? target.uniId() : null;
        handler.post(() -> {
            UiUtils.showDialog(App.activity, R.layout.dialog_share_net, (dialogN, window) -> {
                TextView tv_net_name = (TextView)window.findViewById(R.id.tv_net_name);
                tv_net_name.setText(target != null ? target.name() : net.getNetworkName());

                ImageView iv_finished = (ImageView)window.findViewById(R.id.iv_finished);
                ImageView iv_code = (ImageView)window.findViewById(R.id.iv_code);
                TextView tv_state = (TextView)window.findViewById(R.id.tv_state);
                TextView tv_owner = (TextView)window.findViewById(R.id.tv_owner);
                TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);



                tv_cancel.setOnClickListener(i -> dialogN.dismiss());

                tv_state.setTextColor(ThemeColors.getThemeColor());

                WeakReference<Dialog> dialogWeakReference = new WeakReference<>(dialogN);

                UiUtils.runInBackground(() -> {
                    // Only the first user whose role string equals the owner role is used; the
                    // loop stops after it. The label is set only while the dialog is still
                    // showing.
                    for (GroupSync.UserInfoConf u : net.listUsers()) {
                        if (!"network.user.role.owner".equals(u.role)) continue;

                        if(dialogWeakReference.get() != null && dialogWeakReference.get().isShowing()) {
                            handler.post(() -> {
                                tv_owner.setText(String.format("%s%s", UiUtils.getString(R.string.current_owner), u.getContact()));
                            });
                        }
                        break;
                    }
                });
                // The result callbacks run on the thread that runInBackground uses, not on the
                // handler thread.
                checkOnlineState(new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        NetworkShareManager.SharedNetwork shareInfo = new NetworkShareManager.SharedNetwork(net.getSelfId(), net.getCurrentUserId(), onlyHardwareInfo, typeName, uniId);
                        // getAppPackage() supplies the fixed package string sent with the request.
                        // A non-zero error shows the share-failed toast; a zero error with null
                        // data does nothing.
                        CoreData.getInstance().cloud.shareManager.shareNetwork(shareInfo, getAppPackage(), (err, errMsg, dataObj) -> {
                            if (err != 0) {
                                ToastHelper.show(R.string.share_failed, true);
                            } else if (dataObj != null) {
                                try {
                                    // The QR code is a square four fifths of the screen width; a
                                    // 1080-pixel-wide screen gives an 864-pixel code.
                                    int codeSize = UiUtils.getScreenWidth() * 4 / 5;
                                    Bitmap bmp_code = new com.journeyapps.barcodescanner.BarcodeEncoder().encodeBitmap(dataObj, com.google.zxing.BarcodeFormat.QR_CODE, codeSize, codeSize);
                                    //延迟显示分享码
                                    handler.postDelayed(() -> {
                                        if(dialogWeakReference.get() != null && dialogWeakReference.get().isShowing()) {
                                            handler.post(() -> {
                                                iv_code.setImageBitmap(bmp_code);
                                                iv_code.setVisibility(View.VISIBLE);
                                                iv_finished.setVisibility(View.VISIBLE);
                                                tv_state.setText(R.string.sync_net_succ);
                                                tv_owner.setVisibility(View.VISIBLE);
                                            });
                                        }
                                    },1000);
                                } catch (WriterException qrGenEx) {
                                    qrGenEx.printStackTrace();
                                    UiUtils.showToast(R.string.share_failed, true);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure() {
                        // A failed or impossible sync closes the dialog if it is showing and
                        // reports the failure as a toast.
                        if(dialogN != null && dialogN.isShowing()) {
                            dialogN.dismiss();
                        }
                        UiUtils.showToast(R.string.sync_net_failed, false);
                    }
                });
            });
        });

    }

    /**
     * Uses the current network and shares the whole network, with no target.
     */
    private static void shareNetworkDefault(boolean onlyHardwareInfo) {
        GlobalNetwork net = getNetwork();
        if (net == null) {
            UiUtils.showToast(UiUtils.getString(R.string.internal_error) + ": 1011");
            return;
        }
        shareNetwork(net, onlyHardwareInfo,null);
    }
    /**
     * Same as shareNetworkDefault but for a network passed in by the caller; a null network gives
     * the 1011 toast.
     */
    private static void shareNetworkBare(final GlobalNetwork net,boolean onlyHardwareInfo){
        if (net == null) {
            UiUtils.showToast(UiUtils.getString(R.string.internal_error) + ": 1011");
            return;
        }

        shareNetwork(net, onlyHardwareInfo,null);

    }

    /**
     * Both option views share one listener. The callback gets true when the hard option was tapped
     * and false for the soft one, and the dialog closes after the callback returns.
     */
    private static void showShareTypeDialog(ActionCallback actionCallback) {
        final AlertDialog dialog = new AlertDialog.Builder(App.activity)
                .setView(R.layout.dialog_choose_share_type)
                .create();

        dialog.setOnShowListener(dg -> {
            final View.OnClickListener l = v -> {
                actionCallback.onResult(v.getId() == R.id.tv_hard);
                dg.dismiss();
            };
            Window window = dialog.getWindow();
            window.findViewById(R.id.tv_soft).setOnClickListener(l);
            window.findViewById(R.id.tv_hard).setOnClickListener(l);
        });
        dialog.show();
    }

    /**
     * Asks for a group name and an optional device type, then enqueues a group-add transaction.
     * resultCallback, when given, receives the transaction result. The dialog is built inside a
     * handler post, after the network and admin checks pass.
     */
    public static void createGroupDialog(final Activity context, final AsyncTaskQueue.ErrorListener<NetTrans> resultCallback) {

        GlobalNetwork net = getNetwork();
        if (net == null) {
            UiUtils.showToast(R.string.internal_error, false);
            return;
        }
        if (!ensureAdmin(true)) {
            return;
        }
        handler.post(()->{
            // Starts at -1, the no-type value, and holds that value until the spinner reports a
            // selection.
            ByteReader.IntRef selectedType = new ByteReader.IntRef(-1);

            // Display names are mapped back to type ids, so this map and the spinner list below
            // must hold the same names. If two types ever shared a display name, the HashMap would
            // keep only the later id.
            final Map<String, Integer> typeIds = new HashMap<>();
            typeIds.put(UiUtils.getString(R.string.no_type), -1);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightRgbcw), DeviceCatalog.LightType.lightRgbcw);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightRgbw), DeviceCatalog.LightType.lightRgbw);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightRgb), DeviceCatalog.LightType.lightRgb);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightCw), DeviceCatalog.LightType.lightCw);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightW), DeviceCatalog.LightType.lightW);

            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.plug), DeviceCatalog.PowerSocketType.plug);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.powerStrip2), DeviceCatalog.PowerSocketType.powerStrip2);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.powerStrip3), DeviceCatalog.PowerSocketType.powerStrip3);
            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.powerStrip4), DeviceCatalog.PowerSocketType.powerStrip4);

            typeIds.put(DeviceCatalog.nameOf(DeviceCatalog.SmartHomeType.curtain), DeviceCatalog.SmartHomeType.curtain);

            InputDialog typeSelector = new InputDialog(context)
                    .setTitle(UiUtils.getString(R.string.select_group_type)).showSpinner()
                    .setSpinnerItems(new ArrayList<String>() {{
                        add(UiUtils.getString(R.string.no_type));
                        add(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightRgbcw));
                        add(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightRgbw));
                        add(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightRgb));
                        add(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightCw));
                        add(DeviceCatalog.nameOf(DeviceCatalog.LightType.lightW));

                        add(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.plug));
                        add(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.powerStrip2));
                        add(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.powerStrip3));
                        add(DeviceCatalog.nameOf(DeviceCatalog.PowerSocketType.powerStrip4));
                        add(DeviceCatalog.nameOf(DeviceCatalog.SmartHomeType.curtain));
                    }}).setOnSpinnerItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The type is found from the text of the selected row; text with no
                            // entry in the map falls back to -1.
                            String s = ((TextView) view).getText().toString();
                            if (typeIds.containsKey(s)) selectedType.value = typeIds.get(s);
                            else selectedType.value = -1;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            selectedType.value = -1;
                        }
                    });

            // Button index 1 is the confirm button, and the group name is read from input 2. The
            // dialog is dismissed after any button, so an empty name shows a toast and still
            // closes the dialog without creating anything.
            typeSelector.setOnButtonClickListener((dialog, btnIndex) -> {
                if(btnIndex == 1) {
                    final String groupName = typeSelector.getInputText(2).trim();
                    if(TextUtils.isEmpty(groupName)){
                        UiUtils.showToast(R.string.input_cannot_be_empty,0);
                    } else {
                        NetTrans.TransGroupAdd add = new NetTrans.TransGroupAdd(selectedType.value,groupName);
                        if(resultCallback != null) {
                            add.setCallback(resultCallback);
                        }
                        net.transProcessor.enqueue(add);
                    }
                }
                dialog.dismiss();
            }).setConfirmText(UiUtils.getString(R.string.create_group)).setInputHint(UiUtils.getString(R.string.input_group_name)).setCancelable(true).show();
        });
    }




    /**
     * Returns false when there is no network or the user is not an admin. The toast shows only
     * when alertDenied is true.
     */
    public static boolean ensureAdmin(boolean alertDenied) {
        GlobalNetwork net = getNetwork();
        if (net == null || !net.isAdminUser()) {
            if (alertDenied) {
                ToastHelper.show(R.string.admin_permission_req, true);
            }
            return false;
        }

        return true;
    }

    /**
     * The admin check applies only when a network exists. With no network, createGroupDialog shows
     * the internal-error toast itself. On success the added group's shortId, read from the
     * returned TransGroupAdd, is passed to the given fragment.
     */
    public static void addDeviceAndOpen(BaseFragment fragment, Class<? extends BaseFragment> extractFragmentClass) {
        //确保当前用户是管理员，如果当前网络存在
        if (getNetwork() != null && !getNetwork().isAdminUser()) {
            ToastHelper.show(R.string.admin_permission_req, true);
            return;
        }
        //创建分组
        createGroupDialog(fragment.getActivity(), (trans, errorCode, message) -> {
            if (errorCode != 0) {
                UiUtils.showToast(UiUtils.getString(R.string.create_group_failed) + ":" + message, 0);
            } else {
                Bundle bundle = new Bundle();
                int shortId = ((NetTrans.TransGroupAdd) trans).group.shortId;
                bundle.putInt("shortId", shortId);
                fragment.startFragment(extractFragmentClass, bundle);
            }
        });
    }

    public static void startScanOrLogin(BaseFragment fragment, Class<? extends BaseFragment> loginFragmentClass) {
        if (getNetwork() == null) {
            UiUtils.showToast(R.string.no_network_yet, false);
        } else if ("00000000-7F00-0000-0000-000100000000".equals(Account.getInstance().getUserId())) {
            new AlertDialog.Builder(fragment.getActivity()).setMessage(R.string.need_login)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).setPositiveButton(R.string.confirm, (dialog, which) -> {
                dialog.dismiss();
                fragment.startFragment(loginFragmentClass);
            }).show();
        } else {
            new com.google.zxing.integration.android.IntentIntegrator(fragment.getActivity()).initiateScan();
        }
    }

    /**
     * Deletes by shortId: the target is a group when hasGroup finds one, and a device otherwise.
     * Duplicate requests call onFailure. It shares pendingOperations with confirmDeleteTarget,
     * using the same group or device key.
     */
    public static void confirmDeleteDevice(BaseFragment fragment, int shortId,final ResultCallback resultCallback) {
        final GlobalNetwork net = getNetwork();
        if (net == null) {
            String error = UiUtils.getString(R.string.internal_error) + ": 1011";
            UiUtils.showToast(error, false);
            return;
        }

        if (!net.isAdminUser()) {
            UiUtils.showToast(R.string.admin_permission_req, false);
            return;
        }

        final UniId uniId = net.getUniIdByShortId(shortId);
        final boolean isGroup = hasGroup(shortId);
        final PendingKey key = new PendingKey(uniId,isGroup ? Target.Type.TYPE_GROUP.ordinal():Target.Type.TYPE_DEVICE.ordinal());
        if(pendingOperations.contains(key)){
            //操作执行中
            UiUtils.showToast(R.string.deleting,false);
            if(resultCallback != null){
                resultCallback.onFailure();
            }
            return;
        }

        // Error codes 0, 1 and 5 map to success, timeout and failure messages. Any other code
        // shows the internal-error text followed by the code; for example, code 3 shows ":3" after
        // it. Only code 0 calls onSuccess, and the key is released in every case.
        final AsyncTaskQueue.ErrorListener<NetTrans> el = (trans, errorCode, message) -> {
            int msgId = -1;
            switch (errorCode) {
                case 0:
                    msgId = R.string.delete_success;
                    break;
                case 1:
                    msgId = R.string.delete_timeout;
                    break;
                case 5:
                    msgId = R.string.delete_failed;
                    break;
            }
            if (msgId == -1) {
                UiUtils.showToast(UiUtils.getString(R.string.internal_error) + ":" + errorCode);
            } else {
                UiUtils.showToast(msgId, 0);
            }
            if (errorCode == 0) {
                if (resultCallback != null) {
                    resultCallback.onSuccess();
                }
            } else {
                if (resultCallback != null) {
                    resultCallback.onFailure();
                }
            }
            pendingOperations.remove(key);
        };

        // The group checks run at confirm time, so members added after the dialog opened still
        // block the delete. The empty check comes before the shortId 0 check, and the group's own
        // groupId is sent instead of the uniId looked up earlier.
        final DialogInterface.OnClickListener l = (dialog, btnType) -> {
            dialog.dismiss();
            NetTrans trans = null;
            if (isGroup) {
                UniId uid = net.findGroup(shortId).groupId;
                if (net.getGroupMemberCount(uid) > 0) {
                    UiUtils.showToast(R.string.group_not_empty,false);
                    return;
                }
                if (shortId == 0) {
                    UiUtils.showToast(R.string.cannot_edit_all,false);
                    return;
                }

                trans = new NetTrans.TransGroupDel(uid);
            } else {
                trans = new NetTrans.TransDeviceDel(uniId);
            }
            trans.setCallback(el);
            pendingOperations.add(key);
            net.transProcessor.enqueue(trans);
            UiUtils.showToast(R.string.deleting, 0);
        };

        // An AP-mode device gets the dedicated layout with a tinted delete button wired to the
        // same confirm action.
        if (key.isDevice() && net.isApDevice(uniId)) {
            //当该设备为AP设备状态时，点击删除弹出删除图标有区分化的弹框
            final AlertDialog dialog = new AlertDialog.Builder(fragment.getContext())
                    .setView(R.layout.dialog_delete_ap)
                    .create();
                    dialog.setOnShowListener(dmg -> {
                        Window window = dialog.getWindow();
                        TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
                        tv_cancel.setOnClickListener(view -> dialog.dismiss());
                        TextView tv_delete = (TextView) window.findViewById(R.id.tv_delete);
                        Drawable backgroundDrawable = context.getResources().getDrawable(R.drawable.bg_off_on).mutate();
                        DrawableCompat.setTint(backgroundDrawable,ThemeColors.getThemeColor());
                        tv_delete.setBackground(backgroundDrawable);
                        tv_delete.setOnClickListener(view -> l.onClick(dialog,0));
                    });

            dialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            // Only a device gets the force-delete button. It sends a delete with the force flag
            // through the same listener and pending-key handling as the normal delete, without a
            // second confirmation.
            if (!isGroup) {
                builder.setNegativeButton(R.string.force_delete, (arg0, arg1) -> {
                    arg0.dismiss();
                    NetTrans forceDelete = new NetTrans.TransDeviceDel(uniId,true);
                    forceDelete.setCallback(el);
                    pendingOperations.add(key);
                    net.transProcessor.enqueue(forceDelete);
                    UiUtils.showToast(R.string.deleting, 0);
                });
            }
            builder.setMessage(R.string.mes_delete_device).setPositiveButton(R.string.delete, l).show();
        }
    }

    /**
     * Delegates with no custom rename label.
     */
    public static void showDeviceMenu(BaseFragment fragment,final int shortId,Class<? extends BaseFragment> editNameFragmentClass,Class<? extends BaseFragment> aboutClass,final ResultCallback callback){
        showDeviceMenuNamed(fragment,shortId,editNameFragmentClass,null,aboutClass,callback);
    }

    /**
     * Uses the device rename page for groups as well.
     */
    public static void showDeviceMenuNamed(BaseFragment fragment, int shortId, Class<? extends BaseFragment> editNameFragmentClass, String modifyName, Class<? extends BaseFragment> aboutClass, final ResultCallback callback){
        showDeviceMenuWithTitle(fragment,shortId,editNameFragmentClass,editNameFragmentClass,modifyName,aboutClass,callback);
    }
    /**
     * Control menu for a shortId: on and off buttons, delete, rename, monitor and about. Every
     * action that navigates or deletes returns early when shortId is Integer.MAX_VALUE. Delete and
     * rename require admin rights and leave the dialog open when they are refused. Nothing is
     * shown when the fragment has no activity.
     */
    public static void showDeviceMenuWithTitle(BaseFragment fragment, int shortId, Class<? extends BaseFragment> editNameFragmentClass,Class<? extends BaseFragment> editGroupNameFragmentClass, String modifyName, Class<? extends BaseFragment> aboutClass, final ResultCallback callback){
        final boolean isGroup = hasGroup(shortId);
        FragmentActivity activity = fragment.getActivity();
        if(activity != null){
            UiUtils.showDialog(activity, R.layout.dialog_control_more, true,(dialog, window) -> {
                View v_off = window.findViewById(R.id.off);
                View v_on = window.findViewById(R.id.on);
                // The on and off buttons update their selected state at once and send power
                // without an admin check; no result is reported back to the dialog.
                v_off.setOnClickListener(v -> {
                    v_on.setSelected(false);
                    v_off.setSelected(true);
                    if(shortId != Integer.MAX_VALUE) {
                        setPower(shortId, false);
                    }
                });
                v_on.setOnClickListener(v -> {
                    v_on.setSelected(true);
                    v_off.setSelected(false);
                    if(shortId != Integer.MAX_VALUE) {
                        setPower(shortId, true);
                    }
                });

                window.findViewById(R.id.rl_delete).setOnClickListener(v -> {
                    if(ensureAdmin(true)) {
                        dialog.dismiss();
                        // shortId 0 is refused with the cannot-edit-all toast, before
                        // confirmDeleteDevice could ask to delete it.
                        if(shortId == 0/*全部设备*/){
                            UiUtils.showToast(R.string.cannot_edit_all, 0);
                        } else if(shortId != Integer.MAX_VALUE){
                            confirmDeleteDevice(fragment,shortId,callback);
                        }
                    }
                });
                TextView tv_modify = (TextView)window.findViewById(R.id.tv_modify);
                // A caller-supplied label replaces the default rename text, which otherwise
                // depends on whether the shortId belongs to a group.
                if(!TextUtils.isEmpty(modifyName)){
                    tv_modify.setText(modifyName);
                }else{
                    tv_modify.setText(isGroup ? R.string.modify_group_name : R.string.modify_device_name);
                }
                TextView tv_delete = (TextView)window.findViewById(R.id.tv_delete);
                tv_delete.setText(isGroup ? R.string.delete_group : R.string.delete_device);

                window.findViewById(R.id.rl_modify_name).setOnClickListener(v -> {
                    if(ensureAdmin(true)) {
                        dialog.dismiss();
                        if(shortId == Integer.MAX_VALUE){
                            return;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isGroup", isGroup);
                        bundle.putInt("shortId", shortId);

                        fragment.startFragment(isGroup ? editGroupNameFragmentClass : editNameFragmentClass,bundle);
                    }
                });
                // 设备控制详情
                View monitorButtonLayout = window.findViewById(R.id.rl_monitor);
                // Monitoring is offered only for devices. The click handler is still set, but the
                // view is hidden for groups.
                monitorButtonLayout.setVisibility(isGroup ? View.GONE : View.VISIBLE);
                monitorButtonLayout.setOnClickListener(view -> {
                    dialog.dismiss();
                    if(shortId == Integer.MAX_VALUE){
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isGroup",isGroup);
                    bundle.putInt("shortId",shortId);
                    fragment.startFragment(DeviceMonitorFragment.class,bundle);
                });
                // 关于
                RelativeLayout rl_about= (RelativeLayout)window.findViewById(R.id.rl_about);
                // The about entry is shown and clickable only for a device when an about page
                // class is given; otherwise its listener is cleared.
                rl_about.setVisibility((!isGroup && (aboutClass != null)) ? View.VISIBLE: View.GONE);
                rl_about.setOnClickListener(!isGroup && (aboutClass != null) ? view -> {
                    dialog.dismiss();
                    if(shortId == Integer.MAX_VALUE){
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("shortId", shortId);

                    fragment.startFragment(aboutClass,bundle);
                } : null);
            });
        }
    }

    /**
     * Rename dialog for any target kind, with an icon picker for targets that support icon
     * selection. A missing network or id calls the listener with null. The icon change and the
     * rename are separate transactions, queued on the same processor.
     */
    public static void showRenameDialog(Target target,StringValueListener stringValueListener,CoverSelectListener coverSelectListener) {
        final GlobalNetwork net = getNetwork();

        if (net == null || target.uniId() == null) {
            UiUtils.showToast(R.string.internal_error, false);
            if(stringValueListener != null){
                stringValueListener.onValue(null);
            }
            return;
        }

        if (!ensureAdmin(true)) {
            return;
        }

        final String oldName = target.name();
        final boolean withIconBar = DeviceIconBinder.hasIconSelection(target);

        final AlertDialog dialog = new AlertDialog.Builder(App.activity)
                .setView(withIconBar ? R.layout.dialog_rename_and_select_icon : R.layout.dialog_rename)
                .create();
        dialog.setOnShowListener(dmg -> {
            Window window = dialog.getWindow();
            TextView tv_title = (TextView)window.findViewById(R.id.tv_title);
            EditText et_name = (EditText)window.findViewById(R.id.et_name);
            TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);
            TextView tv_confirm = (TextView)window.findViewById(R.id.tv_confirm);
            // coverIndex stays -1 until the user picks an icon, and that value means "no icon
            // change". myGroupType is the kind code sent with the icon change: 0 unless the
            // subject is a Group, which sets 2.
            final ByteReader.IntRef coverIndex = new ByteReader.IntRef(-1);
            final ByteReader.IntRef myGroupType = new ByteReader.IntRef(0);
            if(withIconBar){
                int[] icons = DeviceIconBinder.getIconResources(target);

                ImageView iv_icon = (ImageView) window.findViewById(R.id.iv_icon);

                long ci = 0;
                if (target.getSubject() instanceof Device) {
                    ci = ((Device) target.getSubject()).custIcon;
                } else if (target.getSubject() instanceof Group) {
                    ci = ((Group) target.getSubject()).custIcon;
                    myGroupType.value = 2;
                }

                // Same clamp as in the menu: a stored index outside the icon array shows icons[0].
                if (ci < 0 || ci >= icons.length)
                    ci = 0;

                iv_icon.setImageResource(icons[Integer.parseInt(String.valueOf(ci))]);

                // For sockets the name field is first filled with the label for the current icon.
                // The old name is written afterwards when it is not empty, so the label shows only
                // for an empty name. A later icon pick replaces the name field with that icon's
                // label.
                if (DeviceCatalog.PowerSocketType.isSocket(target.rawType())) {
                    et_name.setText(SocketLabels.labels[Integer.parseInt(String.valueOf(ci))]);
                }

                CoverSelectListener coverSelectListenerRef = index -> {
                    coverIndex.value = index;
                    iv_icon.setImageResource(icons[index]);

                    if (DeviceCatalog.PowerSocketType.isSocket(target.rawType())) {
                        et_name.setText(SocketLabels.labels[index]);
                    }
                };

                RecyclerView rv_icon = (RecyclerView)window.findViewById(R.id.rv_icon);
                // Tapping a grid cell reports its position. The listener stores it as the chosen
                // index and shows that icon at once, but nothing is sent until confirm.
                rv_icon.setAdapter(new IconAdapter(icons, coverSelectListenerRef));
                rv_icon.setLayoutManager(new GridLayoutManager(App.activity, 4));
            }

            tv_title.setText(withIconBar ? R.string.rename_and_select_icon : R.string.rename);
            tv_cancel.setOnClickListener(v -> dialog.dismiss());
            if (!TextUtils.isEmpty(oldName)) {
                et_name.setText(oldName);
                et_name.setSelection(oldName.length());
            }
            tv_confirm.setOnClickListener(v -> {
                // When an icon was picked, confirm notifies the caller, updates custIcon on the
                // local Device or Group object, and enqueues the icon transaction. All of this
                // happens before the name is read, so it does not depend on the name checks that
                // follow.
                if (withIconBar) {
                    if (coverIndex.value != -1) {
                        if(coverSelectListener != null) {
                            coverSelectListener.onCoverSelected(coverIndex.value);
                        }

                        //设置对象的图标
                        if (target.getSubject() instanceof Device) {
                            ((Device) target.getSubject()).custIcon = coverIndex.value;
                        } else if(target.getSubject() instanceof Group) {
                            ((Group) target.getSubject()).custIcon = coverIndex.value;
                        }

                        //向网络发送修改对象图标消息
                        NetTrans.TransCustIconModify trans = new NetTrans.TransCustIconModify(myGroupType.value, target.uniId(), coverIndex.value);
                        net.transProcessor.enqueue(trans);
                    }
                }
                final String newName = et_name.getText().toString();
                // An empty name keeps the dialog open with a prompt. A name equal to the old one
                // closes the dialog without sending a rename.
                if (TextUtils.isEmpty(newName)) {
                    UiUtils.showToast(R.string.input_new_name, false);
                } else {
                    dialog.dismiss();

                    if (newName.equals(oldName)) {
                        return;
                    }

                    long iconTag = coverIndex.value;
                    NetTrans trans = null;
                    // Kind order is group, device, scene; anything else is renamed as a tag.
                    if (target.isGroup()) {
                        trans = new NetTrans.TransGroupModify(target.uniId(), newName);
                    } else if (target.isDevice()) {
                        trans = new NetTrans.TransDeviceRenameByName(target.uniId(), newName);
                    } else if (target.isScene()) {
                        trans = new NetTrans.TransSceneModify(target.uniId(), newName);
                    } else {
                        trans = new NetTrans.TransTagModify(target.uniId(), newName);
                    }
                    // Code 0 shows success and code 1 timeout; any other code shows the failed
                    // text. The listener gets the new name only on code 0, and null otherwise.
                    trans.setCallback((trans1, errorCode, message) -> {
                        int resId = R.string.operate_failed;
                        switch (errorCode) {
                            case 0:
                                resId = R.string.operate_success;
                                break;
                            case 1:
                                resId = R.string.timeout;
                                break;
                        }
                        UiUtils.showToast(resId, false);

                        if(stringValueListener != null) {
                            stringValueListener.onValue(errorCode != 0 ? null : newName);
                        }
                    });

                    net.transProcessor.enqueue(trans);
                }
            });
            UiUtils.showKeyboard(et_name);
        });

        dialog.show();
    }

    /**
     * Every device action passes through one lazily built DelayedSender. Its function runs the
     * task on the background scheduler and returns how long to wait before the next send. Missing
     * controller: 80 ms. Merged task: 180 ms. Plain task: 120 ms.
     */
    private static void scheduleColorUpdate(ActionTask task){
        if(colorSender == null){
            // Remembers the most recent distinct task. When the throttle fires, it submits that
            // task to the sender again.
            ByteReader.StringRef<ActionTask> lastTaskRef = new ByteReader.StringRef<>(null);

            Util.Throttle throttle = new Util.Throttle(0L,-1L,618L,() -> {
                if(lastTaskRef.value!=null) colorSender.submit(lastTaskRef.value);
            });

            // 返回值为下一次发送前的等待时间
            colorSender = new Util.DelayedSender<>((s,t) -> {
                long delayDispatchTime;
                DeviceController controller = getNetwork()!=null ? getNetwork().getController(t.shortId) : null;
                if(controller == null){
                    //设备不存在
                    delayDispatchTime = 80;
                }else{
                    DeviceController finalController = controller;
                    if(t.update) {
                        TaskScheduler.getBackground().post(() -> {
                            finalController.executeMerged(t.ctx, null);
                        });
                    }else{
                        TaskScheduler.getBackground().post(() -> {
                            finalController.execute(t.ctx,null);
                        });
                    }
                    if (t.update) {
                        delayDispatchTime = 120 + 60;
                    } else {
                        delayDispatchTime = 120;
                    }
                    // Tasks are compared by reference, so each new submission counts as new and
                    // restarts the throttle. For a color context with more than one point, the
                    // wait becomes points × 120 + 400; three points give 760 ms, and the throttle
                    // is restarted with that value.
                    if(lastTaskRef.value != t){
                        lastTaskRef.value = t;
                        throttle.restart();
                        if (t.ctx != null) {
                            if ((t.ctx instanceof ActContext.RGBCWContext)) {
                                if (((ActContext.RGBCWContext) t.ctx).color.points.size() > 1) {
                                    delayDispatchTime = ((ActContext.RGBCWContext) t.ctx).color.points.size() * 120 + 400;

                                    throttle.restart(delayDispatchTime);
                                }
                            }
                        }
                    }
                }

                return delayDispatchTime;
            });
        }

        colorSender.submit(task);
    }
    /**
     * Null until the first scheduleColorUpdate call. One instance is shared by every shortId, so
     * actions for different devices are paced in a single stream.
     */
    private static Util.DelayedSender<ActionTask> colorSender;

    /**
     * Turning off the device that is the music target first stops local and network playback, then
     * retries the same call after 80 ms. By the time of the retry the music has been stopped, so
     * the off command goes through. A null action is ignored, and any exception is printed and
     * dropped.
     */
    public static void dispatchAction(final int shortId, final ActContext.BaseContext action, final boolean needMerge){
        if(action != null) {
            try {
                //关闭设备前先停止音乐播放
                if(action instanceof ActContext.PowerAction){
                    if(!((ActContext.PowerAction) action).state.isOn()){
                        if(MusicPlayer.getTargetShortId() == shortId){
                            boolean musicPending = false;

                            //停止本地音乐的播放
                            if(MusicPlayer.isPlaying()){
                                musicPending = true;
                                MusicPlayer.stop();
                            }

                            //停止网络音乐的播放
                            if(MusicService.getInstance().isRunning()){
                                MusicService.getInstance().stop();
                                musicPending = true;
                            }

                            //设备的“off”操作延迟80ms后重新执行
                            if(musicPending){
                                TaskScheduler.getDefault().postDelayed(() -> dispatchAction(shortId,action,needMerge),80L);
                                return;
                            }
                        }
                    }
                }
                // Below API 23 every send asks for a status check. From API 23 the limiter
                // decides, and only a send that passes it goes through runWithPermission with the
                // check.
                if(Build.VERSION.SDK_INT>=23){
                    if(sendLimiter.checkAndReset()) {
                        NetworkUtils.runWithPermission(() -> confirmAndSend(action, shortId, needMerge, true));
                    }else{
                        confirmAndSend(action, shortId, needMerge, false);
                    }
                }else{
                    confirmAndSend(action, shortId, needMerge, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With needCheckStatus set, refreshDevice runs first. Then onConfirm is called directly, so
     * the action is always queued through scheduleColorUpdate and no confirmation is shown.
     */
    private static void confirmAndSend(ActContext.BaseContext action, int shortId, boolean needMerge, boolean needCheckStatus) {
        NetworkUtils.Callback alarmCallback = new NetworkUtils.Callback() {
            @Override
            public void onConfirm() {
                //通过延时发送器发送
                scheduleColorUpdate(new ActionTask(action, shortId, needMerge));
            }

            @Override
            public void onCancel() {
                UiUtils.showToast(R.string.user_cancel_operation,0);
            }
        };

        if(needCheckStatus) {
            refreshDevice(shortId);
        }
        alarmCallback.onConfirm();
    }

    /**
     * A type is simple when it is not a remote or panel, not a sensor, not in the DeviceTypeIds
     * range, and not one of the four auth or scene panel ids.
     */
    public static boolean isSimpleType(int type){
        return !DeviceCatalog.RemoteType.isRemoteOrPanel(type)
                && !DeviceCatalog.SensorType.isSensor(type)
                && !DeviceCatalog.DeviceTypeIds.inRange(type)
                && (DeviceCatalog.DeviceTypeIds.authAllPanel != type)
                && (DeviceCatalog.DeviceTypeIds.authRoomPanel != type)
                && (DeviceCatalog.DeviceTypeIds.sceneAllAuthPanel != type)
                && (DeviceCatalog.DeviceTypeIds.sceneRoomAuthPanel != type);
    }

    /**
     * Maps type 17 to the Celsius string and 81 to the hour string. Any other type returns 0,
     * which is not a valid resource id, so callers must check for 0 before using the result.
     */
    public static int getUnitString(int type){
        int res = 0;
        switch (type){
            case 17:
                res = R.string.celsius;
                break;
            case 81:
                res = R.string.hour;
                break;
        }

        return res;
    }

    /**
     * Resolves in background work. With no pending sync it reports true at once. With pending sync
     * and no connectivity it reports false. Otherwise it reports the result of a forced sync.
     */
    public static void checkOnline(final ActionCallback actionCallback){
        UiUtils.runInBackground(() -> {
            NetworkSyncManager mgr = CoreData.getInstance().syncManager;
            if (!mgr.hasPendingSync()) {
                if(actionCallback != null) {
                    actionCallback.onResult(true);
                }
                return;
            } else if (!NetworkUtils.isNetworkAvailable(App.activity)) {
                if(actionCallback != null){
                    actionCallback.onResult(false);
                }
            } else {
                boolean succeed = mgr.syncForced();
                if(actionCallback != null) {
                    if (succeed) {
                        actionCallback.onResult(true);
                    } else {
                        actionCallback.onResult(false);
                    }
                }
            }
        });
    }

    /**
     * Same decision as checkOnline, but reported as onSuccess or onFailure; shareNetwork relies on
     * it before requesting a share code.
     */
    public static void checkOnlineState(ResultCallback resultCallback){
        UiUtils.runInBackground(() -> {
            NetworkSyncManager mgr = CoreData.getInstance().syncManager;
            if (!mgr.hasPendingSync()) {
                if(resultCallback != null) {
                    resultCallback.onSuccess();
                }
                return;
            } else if (!NetworkUtils.isNetworkAvailable(App.activity)) {
                if(resultCallback != null){
                    resultCallback.onFailure();
                }
            } else {
                boolean succeed = mgr.syncForced();
                if(resultCallback != null) {
                    if (succeed) {
                        resultCallback.onSuccess();
                    } else {
                        resultCallback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Unit of work handed to the shared sender. update carries needMerge and chooses executeMerged
     * over execute. It has no equals method, so the sender tells tasks apart by reference.
     */
    private static class ActionTask{
        ActionTask(ActContext.BaseContext ctx, int shortId, boolean needMerge) {
            this.ctx = ctx;
            this.shortId = shortId;
            this.update = needMerge;
        }

        ActContext.BaseContext ctx;
        int shortId;
        boolean update;

        @Override
        public String toString(){
            return "{ id: "+shortId+", update: "+update+", ctx: "+ctx+"}";
        }
    }

    /**
     * Key for pendingOperations. Equality and hash both use uniId, which may be null, and type, so
     * equal keys match inside the HashSet. The fields are public and mutable; changing one after
     * the key is added would stop the set from finding it.
     */
    public static class PendingKey {
        public PendingKey(UniId target, int type) {
            this.uniId = target;
            this.type = type;
        }

        public UniId uniId;
        public int type;

        public boolean isDevice() {
            return type == Target.Type.TYPE_DEVICE.ordinal();
        }

        public boolean isGroup() {
            return type == Target.Type.TYPE_GROUP.ordinal();
        }
        public boolean isScene() {
            return type == Target.Type.TYPE_SCENE.ordinal();
        }
        public boolean isRoom() {
            return type == Target.Type.TYPE_ROOM.ordinal();
        }

        @Override
        public boolean equals(Object obj){
            return obj instanceof PendingKey && java.util.Objects.equals(((PendingKey)obj).uniId, uniId) && ((PendingKey)obj).type == type;
        }

        @Override
        public int hashCode() {
            // For example, a uniId with hash 10 and type 2 gives 10 × 31 + 2 = 312; a null uniId
            // contributes 0.
            return java.util.Objects.hashCode(uniId) * 31 + type;
        }
    }

    /**
     * With no network it returns the RGBCW light type; otherwise it summarizes the group maps of
     * the shortId's uniId.
     */
    public static int getTypeByShortId(int shortId){
        GlobalNetwork network = getNetwork();
        return network == null ? DeviceCatalog.LightType.lightRgbcw : getTypeOf(network.getUniIdByShortId(shortId));
    }

    /**
     * Summarizes the light types behind the id's group maps. Any missing input or exception falls
     * back to the RGBCW light type.
     */
    public static int getTypeOf(UniId uniId){
        GlobalNetwork network = getNetwork();
        int target = DeviceCatalog.LightType.lightRgbcw;
        if(network == null || uniId == null){
            return target;
        }
        try {
            List<GroupMap> list = network.getGroupMaps(uniId);
            target = summarizeStates(list);
        } catch (Exception e) {
            target = DeviceCatalog.LightType.lightRgbcw;
        }

        return target;
    }

    /**
     * Builds the default network name, a separator and the device model. With name "Net" and model
     * "X1" the result is "Net  X1", with two spaces, because both pieces add one. A null context
     * leaves " X1"; a missing model entry appends "null".
     */
    public static String getDeviceDescription(Context appContext) {
        Map info = DeviceInfo.collect();
        String name = "";
        if(appContext != null){
            name = appContext.getResources().getString(R.string.default_net_name)+ " ";
        }
        name += " "+(String) info.get("model");
        return name;
    }

    /**
     * Stores remote code info under fixed keys; the manufacturer goes under "manu". Null strings
     * and a null code are left out, while index and version are always written. fromBundle reads
     * the same keys back.
     */
    public static Bundle toBundle(DeviceTimers.JsonConfig.RemoteConfig codeInfo) {
        Bundle bundle = new Bundle();
        if (codeInfo.brand != null) {
            bundle.putString("brand", codeInfo.brand);
        }
        if (codeInfo.model != null) {
            bundle.putString("model", codeInfo.model);
        }
        if (codeInfo.manufacturer != null) {
            bundle.putString("manu", codeInfo.manufacturer);
        }
        bundle.putInt("index", codeInfo.index);
        if (codeInfo.code != null) {
            bundle.putByteArray("code", codeInfo.code);
        }
        bundle.putInt("ver", codeInfo.version);
        return bundle;
    }

    /**
     * Missing keys keep the new RemoteConfig's own field values for the strings and the code.
     * index defaults to 0 and version to 1.
     */
    public static DeviceTimers.JsonConfig.RemoteConfig fromBundle(Bundle bundle) {
        DeviceTimers.JsonConfig.RemoteConfig codeInfo = new DeviceTimers.JsonConfig.RemoteConfig();
        String brand = bundle.getString("brand", null);
        if (brand != null) {
            codeInfo.brand = brand;
        }
        String model = bundle.getString("model", null);
        if (model != null) {
            codeInfo.model = model;
        }
        String manufacturer = bundle.getString("manu", null);
        if (manufacturer != null) {
            codeInfo.manufacturer = manufacturer;
        }
        codeInfo.index = bundle.getInt("index", 0);
        byte[] code = bundle.getByteArray("code");
        if (code != null) {
            codeInfo.code = code;
        }
        codeInfo.version = bundle.getInt("ver", 1);
        return codeInfo;
    }

    /**
     * Wraps the device found for the id. It returns null only when the id or the current network
     * is missing.
     */
    public static VRemote getRemote(final UniId uniId){
        final GlobalNetwork net = getNetwork();
        if(uniId != null && net != null){
            return new VRemote(net.findDeviceByUniId(uniId));
        }
        return null;
    }

    /**
     * Combines group members into one light type. Members that are microwave-sensor lights are
     * mapped to their light index first. RGB plus CCT gives RGBCW, RGB plus white gives RGBW, RGB
     * alone gives RGB, CCT alone gives CW, white alone gives W, and no light member gives RGBCW.
     * For example, one RGB member and one white member give RGBW.
     */
    public static int summarizeStates(List<GroupMap> childs){
        int type = DeviceCatalog.LightType.lightRgbcw;
        GlobalNetwork net = getNetwork();
        if(net == null){
            return type;
        }
        boolean rgbFlag = false;
        boolean cctFlag = false;
        boolean cwFlag = false;

        try {
            if(childs == null || childs.isEmpty()) return type;
            // The loop stops once all three flags are set. An exception, such as a member whose
            // device is not found, ends the loop but keeps the flags already set.
            for(int i = 0;i<childs.size();++i) {
                GroupMap gm_mbr = childs.get(i);
                int innerType = net.findDeviceByUniId(gm_mbr.devId).getNetworkIndex();

                if (DeviceCatalog.MicrowaveType.isLight(innerType)) {
                    innerType = DeviceCatalog.MicrowaveType.lightIndex(innerType);
                }
                if (DeviceCatalog.LightType.isRgbLight(innerType)) {
                    rgbFlag = true;
                }
                if (DeviceCatalog.LightType.isCctLight(innerType)) {
                    cctFlag = true;
                }
                if (DeviceCatalog.LightType.isWhiteLight(innerType)) {
                    cwFlag = true;
                }

                if(rgbFlag && cctFlag && cwFlag){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (rgbFlag) {
            if (cctFlag)
                type = DeviceCatalog.LightType.lightRgbcw;
            else if (cwFlag)
                type = DeviceCatalog.LightType.lightRgbw;
            else
                type = DeviceCatalog.LightType.lightRgb;
        } else {
            if (cctFlag)
                type = DeviceCatalog.LightType.lightCw;
            else if (cwFlag)
                type = DeviceCatalog.LightType.lightW;
            else{
                type = DeviceCatalog.LightType.lightRgbcw;
            }
        }

        return type;
    }

    /**
     * Asks for a scene name and adds a scene with a new random id. A missing network calls the
     * callback with null. The dialog closes before the name is checked, so an empty name only
     * shows a toast.
     */
    public static void createSceneDialog(GlobalNetwork net, SceneCallback callback) {
        if (net == null) {
            UiUtils.showToast(R.string.internal_error, false);
            if(callback != null){
                callback.onSceneResult(null);
            }
            return;
        }
        if (!ensureAdmin(true)) {
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(App.activity)
                .setView(R.layout.dialog_rename)
                .create();
        dialog.setOnShowListener(dmg -> {
            Window window = dialog.getWindow();
            TextView tv_title = (TextView)window.findViewById(R.id.tv_title);
            EditText et_name = (EditText)window.findViewById(R.id.et_name);
            TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);
            TextView tv_confirm = (TextView)window.findViewById(R.id.tv_confirm);

            tv_title.setText(R.string.create_scene);
            tv_cancel.setOnClickListener(v -> dialog.dismiss());
            et_name.setHint(R.string.input_name_);
            tv_confirm.setOnClickListener(v -> {
                dialog.dismiss();
                String sceneName = et_name.getText().toString();
                if (TextUtils.isEmpty(sceneName)) {
                    UiUtils.showToast(R.string.input_name_, false);
                } else {
                    UiUtils.runInBackground(()->{
                        UniId sceneId = UniId.newRandom();
                        Scene scene = new Scene(net.getSelfId(), sceneId, sceneName);
                        NetTrans trans = new NetTrans.TransSceneAdd(scene);
                        // Code 0 gives success, 1 timeout, 8 already-exists, and anything else
                        // internal-error. The callback receives the new Scene only on code 0, and
                        // null otherwise.
                        trans.setCallback((trans1, errorCode, message) -> {
                            int resId = R.string.operate_success;
                            Scene result = scene;
                            switch (errorCode) {
                                case 0:
                                    resId = R.string.operate_success;
                                    break;
                                case 1:
                                    resId = R.string.timeout;
                                    result = null;
                                    break;
                                case 8:
                                    resId = R.string.already_exist;
                                    result = null;
                                    break;
                                default:
                                    resId = R.string.internal_error;
                                    result = null;
                            }
                            UiUtils.showToast(resId,false);

                            if(callback != null) {
                                callback.onSceneResult(result);
                            }
                        });
                        net.transProcessor.enqueue(trans);
                    });
                }
            });
            UiUtils.showKeyboard(et_name);
        });
        dialog.show();
    }

    /**
     * Confirms and then deletes a room tag. A missing context or network reports false. A
     * non-admin user gets the permission toast, and the callback is not called. Unlike
     * confirmDeleteTarget, this path does not use pendingOperations.
     */
    public static void confirmDeleteRoom(Context ctx, GlobalNetwork network, final Tag tag, final ActionCallback resultCallback) {
        if (network == null || ctx == null) {
            UiUtils.showToast(R.string.internal_error, false);
            if(resultCallback != null) {
                resultCallback.onResult(false);
            }
            return;
        }
        if (!network.isAdminUser()) {
            ToastHelper.show(R.string.admin_permission_req, true);
            return;
        }

        final DialogInterface.OnClickListener l = (dialog, which) -> {
            dialog.dismiss();

            NetTrans trans = new NetTrans.TransTagDel(tag);
            trans.setCallback((trans1, errorCode, message) -> {
                UiUtils.showToast(errorCode == 0 ? R.string.operate_success : R.string.operate_failed, false);
                if (resultCallback != null) {
                    resultCallback.onResult(errorCode == 0);
                }
            });
            network.transProcessor.enqueue(trans);
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder
                .setMessage(R.string.tip_delete_room)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.confirm, l).show();
    }

    public interface SceneCallback{
        void onSceneResult(Scene scene);
    }

    public interface RoomCallback{
        void onRoomResult(Tag tag);
    }

    /**
     * Same flow as createSceneDialog but adds a room tag, created with a new random id and 0 as
     * its last constructor argument. Codes map the same way, with the room-created message on
     * success.
     */
    public static void createRoomDialog(GlobalNetwork net, RoomCallback callback) {
        if (net == null) {
            UiUtils.showToast(R.string.internal_error, false);
            if(callback != null){
                callback.onRoomResult(null);
            }
            return;
        }
        if (!ensureAdmin(true)) {
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(App.activity)
                .setView(R.layout.dialog_rename)
                .create();
        dialog.setOnShowListener(dmg -> {
            Window window = dialog.getWindow();
            TextView tv_title = (TextView)window.findViewById(R.id.tv_title);
            EditText et_name = (EditText)window.findViewById(R.id.et_name);
            TextView tv_cancel = (TextView)window.findViewById(R.id.tv_cancel);
            TextView tv_confirm = (TextView)window.findViewById(R.id.tv_confirm);

            tv_title.setText(R.string.create_a_room);
            tv_cancel.setOnClickListener(v -> dialog.dismiss());
            et_name.setHint(R.string.input_room_name);
            tv_confirm.setOnClickListener(v -> {
                dialog.dismiss();
                String roomName = et_name.getText().toString();
                if (TextUtils.isEmpty(roomName)) {
                    UiUtils.showToast(R.string.input_room_name, false);
                } else {
                    UiUtils.runInBackground(() -> {
                        UniId rid = UniId.newRandom();
                        Tag tag = new Tag(net.getSelfId(), rid, roomName,0);
                        NetTrans trans = new NetTrans.TransTagAdd(tag);
                        trans.setCallback((trans1, errorCode, message) -> {
                            int resId = R.string.create_room_success;
                            Tag result = tag;
                            switch (errorCode) {
                                case 0:
                                    resId = R.string.create_room_success;
                                    break;
                                case 1:
                                    resId = R.string.timeout;
                                    result = null;
                                    break;
                                case 8:
                                    resId = R.string.already_exist;
                                    result = null;
                                    break;
                                default:
                                    resId = R.string.internal_error;
                                    result = null;
                            }
                            UiUtils.showToast(resId,false);

                            if(callback != null) {
                                callback.onRoomResult(result);
                            }
                        });
                        net.transProcessor.enqueue(trans);
                    });
                }
            });
            UiUtils.showKeyboard(et_name);
        });
        dialog.show();
    }

    /**
     * When net is null nothing is scheduled and the callback is not called.
     */
    public static void checkHasGroups(GlobalNetwork net,BoolCallback callback){
        if(net != null){
            TaskScheduler.getBackground().post(() -> {
                List<GlobalNetwork.LanConfState> list = net.listOnlineLinks();
                boolean hasGroup = (list != null && !list.isEmpty());
                // The callback runs on the background thread. It is given whether any online link
                // is listed, and the same value is stored in Global.hasOnlineLinks.
                callback.onResult(hasGroup);
                Global.hasOnlineLinks = hasGroup;
            });
        }
    }

    public interface BoolCallback{
        void onResult(boolean result);
    }

    public interface ResultCallback{
        void onSuccess();
        void onFailure();
    }

    /**
     * Probes the device, or the network when the shortId is negative or has no device object, then
     * checks again three seconds later on the background scheduler. The result of the first call
     * is not used; if the later check reports no connection, NetworkUtils.reconnect runs with no
     * callback. Calls that the limiter refuses, and calls with no network, return at once.
     */
    public static void refreshDevice(int shortId){
        if(!commandLimiter.checkAndReset()) return;
        GlobalNetwork network = getNetwork();
        if(network == null) return;
        BaseDevice device = shortId >= 0 ?  getDeviceObject(shortId) : null;

        if(device!=null){
            device.isConnected();
        }else{
            network.hasAnyLink();
        }

        final BaseDevice deviceRef = device;
        TaskScheduler.getBackground().postDelayed(() -> {
            boolean refresh = true;
            if(deviceRef != null){
                refresh = !deviceRef.isConnected();
            }else{
                refresh = !network.hasAnyLink();
            }

            if(refresh){
                NetworkUtils.reconnect((NetworkUtils.Callback) null);
            }
        },3000L);
    }

    /**
     * Grid adapter for the rename dialog's icon picker. Each cell shows one drawable resource from
     * the array, and a tap reports the cell's position, which the dialog uses as the icon index.
     */
    public static class IconAdapter extends RecyclerView.Adapter {
        private int[] icons;
        private CoverSelectListener listener;

        public IconAdapter(int[] ar, CoverSelectListener listener) {
            super();
            this.listener = listener;
            this.icons = ar;
        }

        @Override
        public int getItemCount() {
            return icons.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return bindIconHolder(parent, viewType);
        }

        public IconHolder bindIconHolder(ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(App.activity);
            // Width -1 is LayoutParams.MATCH_PARENT, so each cell fills its grid column. Height is
            // fixed at 60 dp, with 6 dp padding on every side.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, UiUtils.dp2px(60.0F));
            int padding = UiUtils.dp2px(6.0F);
            imageView.setLayoutParams(params);
            imageView.setPadding(padding, padding, padding, padding);
            IconHolder iconHolder = new IconHolder(imageView);
            return iconHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindIcon((IconHolder) holder, position);
            return;
        }

        /**
         * The click listener captures the index passed at bind time; it is replaced whenever the
         * holder is bound again.
         */
        public void bindIcon(IconHolder holder, int index) {
            ((ImageView) holder.itemView).setImageResource(icons[index]);
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCoverSelected(index);
                }
            });
        }
    }

    public static class IconHolder extends RecyclerView.ViewHolder {
        public IconHolder(View v) {
            super(v);
        }
    }

    /**
     * A Group gives its groupId and a Device its devId. Any other object, including null, gives
     * null.
     */
    public static UniId getUniIdFromObject(final Object parent){
        try {
            if(parent instanceof Group){
                return ((Group)parent).groupId;
            }else if(parent instanceof Device){
                return ((Device)parent).devId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Any exception, such as no current network, is printed and treated as not found.
     */
    public static boolean hasDevice(int shortId){
        try {
            return  CoreData.getInstance().networks.getCurrent().findDevice(shortId) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean hasGroup(int shortId){
        try {
            return CoreData.getInstance().networks.getCurrent().findGroup(shortId) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A device shortId returns the device's network index, and a group shortId returns the given
     * type. Anything else, including a missing network, returns def.
     */
    public static int valueOrDefault(int shortId,int type,int def){
        int target = def;
        try {
            Device device = getNetwork().findDevice(shortId);
            if(device != null) {
                target = device.getNetworkIndex();
            }else if(getNetwork().findGroup(shortId)!=null){
                target = type;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return target;
    }

    public static UniId getUniIdOf(int shortId){
        UniId uid = null;
        try {
            uid = getNetwork().getUniIdByShortId(shortId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uid;
    }

    public static String getAppPackage(){
        return "com.oe.platform.android";
    }

    /**
     * A group name takes precedence over a device name for the same shortId. Neither found gives
     * null, while an exception leaves the empty string.
     */
    public static String getNameOf(int shortId){
        String name = "";
        try {
            Group group = CoreData.getInstance().networks.getCurrent().findGroup(shortId);
            Device device = CoreData.getInstance().networks.getCurrent().findDevice(shortId);

            name = group != null ? group.name : (device != null ? device.name : null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    public static String getDefaultNetworkId() {
        return "12345678-0000-0000-0000-000000000000";
    }

    public static Device getDevice(UniId uniId){
        Device device = null;
        try {
            device = CoreData.getInstance().networks.getCurrent().findDeviceByUniId(uniId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    public static List<Group> getAllGroups(){
        GlobalNetwork network = getNetwork();
        if(network!=null){
            return network.listGroupsSorted();
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * Returns a new list holding one VRemote for each remote that the network lists for this
     * shortId's uniId. With no network the list is empty.
     */
    public static List<VRemote> getDeviceRemotes(int shortId){
        ArrayList<VRemote> vRemotes = new ArrayList<>();

        GlobalNetwork network = getNetwork();
        if(network!=null) {
            UniId uid = network.getUniIdByShortId(shortId);
            List<Device> ds = network.getRemotes(uid);
            for (Device d : ds) {
                VRemote v = new VRemote(d);
                vRemotes.add(v);
            }
        }
        return vRemotes;
    }

    public static Device getDeviceByShortId(int shortId){
        Device device = null;
        try {
            device = CoreData.getInstance().networks.getCurrent().findDevice(shortId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return device;
    }

    /**
     * Resolves the shortId to a uniId and then to the device actor. Failures, including no
     * network, are printed and give null; refreshDevice then falls back to the network-wide link
     * check.
     */
    public static BaseDevice getDeviceObject(int shortId){
        BaseDevice device = null;
        try {
            device = getNetwork().getDeviceActorById(getNetwork().getUniIdByShortId(shortId));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return device;
    }
}
