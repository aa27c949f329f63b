package com.oe.platform.android.entity;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;

/**
 * Universal remote control entity.
 * Wraps a dbc object of an infrared remote device.
 */
public final class VRemote {
    private DeviceTimers.Device device;
    private final int type;
    private String name;
    private int index;
    private final UniId uniId;
    private final UniId parentId;

    /**
     * 构造一个虚拟遥控器对象.
     */
    public VRemote(DeviceTimers.Device dbc) {
        super();
        device = dbc;
        int cId = device.getRawType();
        // The raw type maps as follows: the universal IR remote (irRemote) gives 0, airCondition
        // gives 2, purifier gives 3, and any other type gives 1.
        type = cId == DeviceTimers.DeviceCatalog.DeviceTypeIds.irRemote ? 0 : (cId == DeviceTimers.DeviceCatalog.DeviceTypeIds.airCondition ? 2 : (cId == DeviceTimers.DeviceCatalog.ClimateType.purifier ? 3 : 1));
        name = device.name;
        // uniId and parentId are fixed at construction, so setDbc() does not change them.
        uniId = device.devId;
        parentId = device.getParentId();
        // irCodeIndex defaults to 0 when the property is absent; the value must be a Number or the
        // cast fails.
        index = ((Number) device.getProp("irCodeIndex", 0)).intValue();
    }

    /**
     * 取原始设备编码/设备
     */
    public final DeviceTimers.Device getDbc() {
        return device;
    }

    /**
     * 取遥控文件的方案索引下标
     */
    public final int getIndex() {
        return index;
    }

    /**
     * 取对象名称
     */
    public final String getName() {
        return name;
    }

    /**
     * 取父对象ID
     */
    public final UniId getParentId() {
        return parentId;
    }

    /**
     * 取遥控对象类型
     */
    public final int getType() {
        return type;
    }

    /**
     * 取自身(遥控器)ID
     */
    public final UniId getUniId() {
        return uniId;
    }

    /**
     * 取对象哈希码
     */
    public final long longHashCode() {
        // This delegates to whichever device is current, so after setDbc() the hash can change
        // while uniId stays the same.
        return device.getUniqueKey();
    }

    public final void setDbc(DeviceTimers.Device dbc) {
        device = dbc;
    }

    public final void setIndex(int idx) {
        index = idx;
    }

    /**
     * This changes only this wrapper's name, not device.name.
     */
    public final void setName(String n) {
        name = n;
    }
}
