/*
 * Picks and sets the icon image for a device, group or tag in the current network. bindIcon first
 * turns whatever it is given into a Target through toTarget, which resolves short ids and UniIds
 * against the current network. getIconResources then chooses an icon set from the device's raw
 * type, and only after hasIconSelection allows it. The subject's custIcon picks one entry of that
 * set, and targets without a set get the group icon or the unknown icon instead. Every member is
 * static and reads the current network at call time.
 */
package com.oe.platform.android.ui.icon;

import android.widget.ImageView;

import com.oe.platform.android.R;
import com.oe.platform.android.entity.Target;
import com.oe.platform.android.common.res.CoverImages;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.GlobalNetwork;

/**
 * Shows the icon of a device, group, scene or room: the icon the user picked from the set of its
 * kind (custIcon), else the first of that set; kinds without a set get a group or a plain icon.
 */
public final class DeviceIconBinder {

    private DeviceIconBinder() {
    }

    /** @param subject a Target, Device, Group, Tag, or the UniId (or a device's short id) of one in the current network */
    public static void bindIcon(Object subject, ImageView view) {
        Target target = toTarget(subject);
        int[] icons = target == null ? null : getIconResources(target);
        if (icons == null) {
            view.setImageResource(target != null && target.isGroup() ? R.drawable.icon_group : R.drawable.icon_unknown);
            return;
        }
        Object s = target.getSubject();
        long ci = s instanceof Device ? ((Device) s).custIcon : s instanceof Group ? ((Group) s).custIcon : 0;
        // An index outside the set falls back to entry 0, so custIcon 7 with a five-entry set
        // shows icons[0]. Tags have no custIcon here, so they always take entry 0.
        view.setImageResource(icons[ci < 0 || ci >= icons.length ? 0 : (int) ci]);
    }

    public static boolean hasIconSelection(Target target) {
        int devType = target.rawType();
        // A socket counts only when it has a single relay channel. Multi-channel sockets keep the
        // default icon binding.
        boolean ifDevice = target.isDevice() && (DeviceCatalog.LightType.isLight(devType) || DeviceCatalog.RemoteType.isRemoteOrPanel(devType) || DeviceCatalog.MicrowaveType.isLight(devType) || (DeviceCatalog.PowerSocketType.isSocket(devType) && (DeviceCatalog.PowerSocketType.getRelayChannel(devType) == 1)));
        return ifDevice || target.isGroup();
    }

    /**
     * Returns null when the target has no icon selection. Callers index this array only after
     * hasIconSelection is true.
     */
    public static int[] getIconResources(Target target){
        if (!hasIconSelection(target)) {
            return null;
        }
        int[] targetIcons = null;
        if (target.isGroup()) {
            targetIcons = CoverImages.groupIcons;
        } else {
            int devType = target.rawType();
            if (DeviceCatalog.LightType.isLight(devType) || DeviceCatalog.MicrowaveType.isLight(target.rawType())) {
                targetIcons = CoverImages.lightIcons;
            } else if (DeviceCatalog.RemoteType.isRemote(devType)) {
                targetIcons = CoverImages.remoteIcons;
            } else if (DeviceCatalog.PowerSocketType.isSocket(devType)) {
                targetIcons = CoverImages.socketIcons;
            } else {
                targetIcons = CoverImages.defaultIcons;
            }
        }

        return targetIcons;
    }

    private static Target toTarget(Object subject) {
        GlobalNetwork net = CoreData.getInstance().networks.getCurrent();
        // A short id resolves only when a network is current; with no network the Integer stays as
        // it is and the method ends with null.
        if (subject instanceof Integer && net != null) {
            subject = net.findDevice((Integer) subject);
        } else if (subject instanceof UniId) {
            UniId id = (UniId) subject;
            if (net == null) {
                return null;
            } else if (net.findDeviceByUniId(id) != null) {
                subject = net.findDeviceByUniId(id);
            } else if (net.getGroup(id) != null) {
                subject = net.getGroup(id);
            } else {
                subject = net.getTag(id);
            }
        }
        if (subject instanceof Target) {
            return (Target) subject;
        } else if (subject instanceof Device) {
            return new Target((Device) subject);
        } else if (subject instanceof Group) {
            return new Target((Group) subject);
        } else if (subject instanceof Tag) {
            return new Target((Tag) subject);
        }
        return null;
    }
}
