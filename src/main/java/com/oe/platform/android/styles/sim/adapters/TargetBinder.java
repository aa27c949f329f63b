/*
 * Static binders that fill target list rows; bindTarget and bindCommon finish their work on
 * background threads. bindTarget sets default visibility at once, wires the scene execute and
 * on/off buttons, then reads device or group status in the background and applies it on the UI
 * thread. Each bindTarget call stamps the row's itemView with a new tag from a shared counter.
 * Every async callback compares that tag with its own before touching views, so a recycled row is
 * never overwritten with a stale result. Callbacks hold the fragment weakly and drop their result
 * once it is gone. bindCommon binds the row's shared parts and the click that opens a control
 * page; bindTagInfo fills a tag info row.
 */
package com.oe.platform.android.styles.sim.adapters;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;

import com.oe.platform.android.R;
import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.app.Global;
import com.oe.platform.android.ui.icon.DeviceIconBinder;
import com.oe.platform.android.entity.TagInfo;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.data.TargetRepository;
import com.oe.platform.android.styles.LightControlResolver;
import com.oe.platform.android.util.NetworkDialogs;
import com.oe.platform.android.util.UiUtils;
import com.ws.up.base.protocol.Message2.TlvBase;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext.PowerAction;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.DeviceTypeIds;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.PowerSocketType;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.SmartHomeType;
import com.ws.up.frame.network.DeviceTimers.ProtocolMessage;
import com.ws.up.frame.scene.SceneController;
import com.ws.utils.ByteReader.StringRef;
import com.ws.utils.TaskScheduler;

import java.lang.ref.WeakReference;

/**
 * target页面数据绑定器
 */

public class TargetBinder {
    private static final String TAG = TargetBinder.class.getSimpleName();

    /**
     * Shared by all rows and adapters and raised by one per bindTarget call, so a row's tag
     * identifies its latest binding.
     */
    private static long tagCounter = 0;

    /**
     * Defaults hideExtra to true, so status results with nothing to show hide the extra area.
     */
    public static long bindTarget(BaseFragment activity, GlobalNetwork network, Target target, TargetHolder holder, boolean record) {
        return bindTarget(activity, network, target, holder, record, true);
    }

    /**
     * record decides whether button presses call TargetRepository.recordUse. hideExtra decides
     * whether the extra area is hidden when a curtain has a negative percentage, a gateway has a
     * Wi-Fi name, or the battery reads 0 or below. The returned tag is the one stamped on the row.
     */
    public static long bindTarget(BaseFragment activity, GlobalNetwork network, Target target, TargetHolder holder, boolean record, boolean hideExtra) {
        // Stamp the row before any async work starts; callbacks capture this value and compare it
        // with itemView.getTag().
        long tag = tagCounter + 1;
        tagCounter = tag;
        holder.itemView.setTag(tag);
        // Callbacks outlive this call, so they reach the fragment only through this weak
        // reference.
        WeakReference<BaseFragment> activityRef = new WeakReference<>(activity);

        int shortId = target.shortId();
        UniId uniId = target.uniId();
        int type = target.rawType();
        /* 默认可见性 */
        if (target.isGroup() || target.isTag() || target.isUniversalRemote()) {
            // Groups, tags and universal remotes always get the switch; only groups keep the extra
            // area, which later shows their member count.
            holder.extraLayout.setVisibility(target.isGroup() ? View.VISIBLE : View.GONE);
            holder.executeView.setVisibility(View.GONE);
            holder.switchLayout.setVisibility(View.VISIBLE);
            holder.slotLayout.setVisibility(View.GONE);
        } else {
            // Sockets skip both resets, so their extra and slot areas keep the visibility of the
            // row's previous binding until the status result arrives. Curtains and gateways
            // likewise keep their extra area.
            if (!PowerSocketType.isSocket(type)) {
                if (type != SmartHomeType.curtain && type != DeviceTypeIds.gateway) {
                    holder.extraLayout.setVisibility(View.GONE);
                }
                holder.slotLayout.setVisibility(View.GONE);
            }
            /* 设备/场景 */
            if (target.isDevice()) {
                // Devices show on/off only for controllable types; other devices show neither the
                // switch nor the execute button.
                holder.executeView.setVisibility(View.GONE);
                holder.switchLayout.setVisibility(NetworkDialogs.isControllableType(type) ? View.VISIBLE : View.GONE);
            } else if (target.isScene()) {
                holder.switchLayout.setVisibility(View.GONE);
                holder.executeView.setVisibility(View.VISIBLE);
                holder.executeView.setEnabled(true);
                holder.executeView.setText(R.string.execute);
                // Disables the button while the scene runs. A listener added to the scene
                // controller re-enables it and shows a toast, but only if the row still carries
                // this binding's tag.
                holder.executeView.setOnClickListener(v -> {
                    UiUtils.clickFeedback(v);
                    holder.executeView.setEnabled(false);
                    holder.executeView.setText(R.string.executing);
                    UiUtils.runInBackground(() -> {
                        SceneController sceneActor = network.getSceneController(target.uniId());
                        if (sceneActor != null) {
                            sceneActor.addExecuteListener((sceneId, success) -> {
                                final BaseFragment fragment = activityRef.get();
                                if (fragment != null) {
                                    fragment.runOnUi(() -> {
                                        /* holder已被重新绑定时忽略 */
                                        Object currentTag = holder.itemView.getTag();
                                        if (currentTag != null && currentTag instanceof Long && (long) currentTag == tag) {
                                            holder.executeView.setEnabled(true);
                                            holder.executeView.setText(R.string.execute);
                                            UiUtils.showToast(R.string.execution_finish, false);
                                        }
                                    });
                                }
                            });
                        }
                    });
                    // Use is recorded on click, before the scene has finished.
                    if (record) {
                        TargetRepository.recordUse(target, null);
                    }
                });
            }
        }
        /* 异步加载状态 */
        if (target.isDevice() && (NetworkDialogs.isControllableType(type) || type == DeviceTypeIds.gateway)) {
            // Runs for controllable devices and gateways; isOn is always false for a gateway
            // because it is not a controllable type.
            UiUtils.runInBackground(() -> {
                BaseDevice baseDevice = network.getDeviceByShortId(shortId);
                if (baseDevice != null) {
                    boolean isOn = NetworkDialogs.isControllableType(type) && baseDevice.isPowered();
                    ProtocolMessage status = baseDevice.getStatus();
                    long slot = baseDevice.getSignal();
                    // The curtain branch below reads this value as the open percentage; below 0
                    // means there is nothing to show.
                    long percentage = baseDevice.getTimeOffset();
                    // A mutable holder, because the lambda below can only capture variables whose
                    // reference never changes.
                    StringRef wifiName = new StringRef<String>(null);
                    if (type == DeviceTypeIds.gateway) {
                        wifiName.value = network.getDeviceName(target.uniId());
                    }
                    BaseFragment fragment = activityRef.get();
                    if (fragment != null) {
                        fragment.runOnUi(() -> {
                            /* holder已被重新绑定时忽略 */
                            Object currentTag = holder.itemView.getTag();
                            // A row that was rebound while the status was being read now belongs
                            // to another target, so it is left alone.
                            if (currentTag == null || !(currentTag instanceof Long) || (long) currentTag != tag) {
                                return;
                            }
                            holder.iconView.setSelected(isOn);
                            if (PowerSocketType.isSocket(type)) {
                                int channel = PowerSocketType.getRelayChannel(type);
                                // Single-channel sockets show no slot row. Multi-channel sockets
                                // show one icon per channel, up to four; slot == -1 means the slot
                                // states are unknown.
                                if (channel == 1) {
                                    holder.extraLayout.setVisibility(View.GONE);
                                } else {
                                    holder.extraLayout.setVisibility(slot == -1 ? View.GONE : View.VISIBLE);
                                    holder.stateView.setText(R.string.slot_status);
                                    holder.stateView.setTextColor(UiUtils.getColor(R.color.subTextColor));
                                    ImageView[] slotIcons = {holder.slot1Icon, holder.slot2Icon, holder.slot3Icon, holder.slot4Icon};
                                    for (int i = 0; i < slotIcons.length; i++) {
                                        ImageView iv = slotIcons[i];
                                        if (i < channel) {
                                            iv.setVisibility(View.VISIBLE);
                                            if (slot != -1) {
                                                // Bit i lights icon i+1, e.g. slot 0b0101 on a
                                                // three-channel socket lights icons 1 and 3, leaves
                                                // 2 dark and hides 4. An unpowered device lights
                                                // none.
                                                iv.setSelected(((slot & (1 << i)) != 0) && isOn);
                                            }
                                        } else {
                                            iv.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            } else if (type == SmartHomeType.curtain) {
                                if (percentage >= 0) {
                                    holder.extraLayout.setVisibility(View.VISIBLE);
                                    // Shown as 100 minus the value, e.g. a value of 30 displays
                                    // 70.
                                    holder.stateView.setText(UiUtils.getString(R.string.curtain_percent, new Object[]{100 - percentage}));
                                    holder.stateView.setTextColor(UiUtils.getColor(R.color.subTextColor));
                                } else if (hideExtra) {
                                    holder.extraLayout.setVisibility(View.GONE);
                                }
                            } else if (type == DeviceTypeIds.gateway) {
                                // A gateway with no name from the network gets a red "not
                                // configured" warning.
                                if (wifiName.value == null) {
                                    holder.extraLayout.setVisibility(View.VISIBLE);
                                    holder.stateView.setTextColor(UiUtils.getColor(R.color.red));
                                    holder.stateView.setText(R.string.wifi_no_config);
                                } else if (hideExtra) {
                                    holder.extraLayout.setVisibility(View.GONE);
                                }
                            } else {
                                // Field 16 is read as the battery level with -1 as default; only
                                // positive values are shown. An empty status leaves the row as is,
                                // with the extra area still hidden from the defaults above.
                                if (status != null && status.frame != null && status.frame.fields != null && !status.frame.fields.isEmpty()) {
                                    long battery = status.readLong(16, -1);
                                    if (battery > 0) {
                                        holder.extraLayout.setVisibility(View.VISIBLE);
                                        holder.stateView.setText(UiUtils.getString(R.string.battery, new Object[]{battery, "%"}));
                                        holder.stateView.setTextColor(UiUtils.getColor(R.color.subTextColor));
                                    } else if (hideExtra) {
                                        holder.extraLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }
                }
            });
        } else if (target.isGroup()) {
            UiUtils.runInBackground(() -> {
                // The group's member count shown is whatever network.getSlotCount returns for its
                // uniId.
                int size = network.getSlotCount(uniId);
                BaseFragment fragment = activityRef.get();
                if (fragment != null) {
                    fragment.runOnUi(() -> {
                        /* holder已被重新绑定时忽略 */
                        Object currentTag = holder.itemView.getTag();
                        if (currentTag == null || !(currentTag instanceof Long) || (long) currentTag != tag) {
                            return;
                        }
                        holder.stateView.setTextColor(UiUtils.getColor(R.color.subTextColor));
                        holder.stateView.setText(UiUtils.getString(R.string.total) + size + UiUtils.getString(R.string.classifer_devices));
                    });
                }
            });
        }

        // One listener serves both buttons; pressing onView means power on, pressing offView means
        // off. Groups and devices are switched by shortId. Tags are switched through their device
        // actor on the TaskScheduler. Scenes and universal remotes only record use here.
        View.OnClickListener listener = v -> {
            UiUtils.clickFeedback(v);
            if (record) {
                TargetRepository.recordUse(target, null);
            }
            if (target.isGroup() || target.isDevice()) {
                NetworkDialogs.setPower(shortId, v == holder.onView);
            } else if (target.isTag()) {
                TaskScheduler.getInstance().submit(() -> network.getDeviceActor(target.uniId()).apply(new PowerAction(v == holder.onView)));
            }
        };
        holder.onView.setOnClickListener(listener);
        holder.offView.setOnClickListener(listener);
        return tag;
    }

    /**
     * Rows are recycled, so both markers are reset first; the test mark is then shown for any
     * target that is not a release. The icon's selected state follows the power state only for
     * devices found on the network whose version is a controllable type.
     */
    public static void bindCommon(BaseFragment activity, GlobalNetwork network, Target target, DeviceHolder holder) {
        WeakReference<BaseFragment> activityRef = new WeakReference<>(activity);

        if (holder.stickTopIcon != null) {
            holder.stickTopIcon.setVisibility(View.GONE);
        }
        if (holder.testMarkIcon != null) {
            holder.testMarkIcon.setVisibility(View.GONE);
        }

        int shortId = target.shortId();
        // May be null, in which case "uniId" is left out of the bundle built on click.
        UniId uniId = network.getUniIdByShortId(shortId);
        holder.nameView.setText(target.name());
        DeviceIconBinder.bindIcon(target, holder.iconView);
        if (target.isDevice()) {
            BaseDevice baseDevice = network.getDeviceByShortId(shortId);
            // Uses the device's version as its type, where bindTarget uses target.rawType().
            if (baseDevice != null && NetworkDialogs.isControllableType(baseDevice.getVersion())) {
                UiUtils.runInBackground(() -> {
                    boolean isOn = baseDevice.isPowered();
                    BaseFragment fragment = activityRef.get();
                    if (fragment != null) {
                        fragment.runOnUi(() -> holder.iconView.setSelected(isOn));
                    }
                });
            }
        }
        if (holder.testMarkIcon != null) {
            holder.testMarkIcon.setVisibility(target.isRelease() ? View.GONE : View.VISIBLE);
        }
        holder.itemView.setOnClickListener(v -> {
            Bundle b = new Bundle();
            b.putInt("shortId", shortId);
            if (uniId != null) {
                b.putString("uniId", uniId.toString());
            }
            b.putBoolean("isGroup", target.isGroup());
            // The name is read from the view at click time, so it is whatever the row currently
            // shows.
            b.putString("name", holder.nameView.getText().toString());
            b.putInt("type", target.rawType());

            // Types with no control page do nothing on click and record no use.
            Class<? extends BaseFragment> clz = LightControlResolver.getControlClass(target.rawType());
            if (clz != null) {
                BaseFragment fragment = activityRef.get();
                if (fragment != null) {
                    fragment.startFragment(clz, b);
                    TargetRepository.recordUse(target, null);
                }
            }
        });
    }

    /**
     * Tag 0x29 shows a level text in place of the value: 0 failure detection, 1 great, 2 good, 3
     * mild pollution, any other value severe pollution. A null tag falls back to the value layout.
     */
    public static void bindTagInfo(TagInfoHolder holder, TagInfo tagInfo) {
        final TlvBase tlv = tagInfo.getTag();
        if (tlv != null && tlv.tag == 0x29) {
            holder.levelView.setVisibility(View.VISIBLE);
            holder.valueLayout.setVisibility(View.GONE);
            long level = tagInfo.getValue();
            holder.levelView.setText(level == 0 ? R.string.failure_detection : level == 1 ? R.string.great : level == 2 ? R.string.good : level == 3 ? R.string.mild_pollution : R.string.severe_pollution);
        } else {
            holder.levelView.setVisibility(View.GONE);
            holder.valueLayout.setVisibility(View.VISIBLE);
        }
        holder.labelView.setText(tagInfo.getLabel());
        holder.iconView.setImageResource(tagInfo.getIcon());

        // mutate gives this row its own drawable state, so tinting does not change the circle for
        // other views loading the same resource.
        Drawable drawable = UiUtils.getDrawable(R.drawable.shape_circle).mutate();
        DrawableCompat.setTint(drawable, TagInfo.Companion.getLevelColor(tagInfo.getLevel()));
        holder.iconView.setBackground(drawable);
        // 8 dp of padding on each side insets the icon inside the tinted circle.
        int padding = UiUtils.dp2px(8.0F);
        holder.iconView.setPadding(padding, padding, padding, padding);

        // Concatenation makes the value a String, so setText never reads it as a resource id.
        holder.valueView.setText("" + tagInfo.getUiValue());
        holder.unitNameView.setText(tagInfo.getUnitName());
        holder.unitTokenView.setText(tagInfo.getUnitToken());
    }
}
