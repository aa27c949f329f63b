/*
 * Builds the phone's own actor, a BaseDevice whose config is put together here rather than read
 * from a stored record: role 0, the fixed short id, and the phone id when the phone config has
 * one. It can also be made from a stored record through create. Its id is persisted through the
 * ISaveRestore save and restore pair under the "uid" key.
 */
package com.ws.up.frame.devices;

import com.ws.up.base.protocol.Message2;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.Map;

/**
 * This phone as a node of the network (role 0): the source address of every packet it sends.
 */
public class ThisPhone extends BaseDevice implements ISaveRestore {
    private final SysConfig.PhoneConfig phoneConfig;

    public ThisPhone(SysConfig.PhoneConfig phoneConfig, GlobalNetwork network) {
        super(selfConf(phoneConfig), network);
        this.phoneConfig = phoneConfig;
    }

    /**
     * With no phone config, or a config without a phone id, devId stays the id the record was
     * constructed with.
     */
    private static DeviceTimers.Device selfConf(SysConfig.PhoneConfig phoneConfig) {
        DeviceTimers.Device conf = new DeviceTimers.Device(new UniId(0L, 0L));
        conf.role = 0;
        // the phone's node short id, as SysConfig.userPhoneConfig has it
        conf.shortId = 32768;
        if (phoneConfig != null && phoneConfig.phoneId != null) conf.devId = phoneConfig.phoneId;
        return conf;
    }

    public static BaseDevice create(DeviceTimers.Device conf, GlobalNetwork network) {
        // The phone is made with no phone config, so getGlobalId falls back to the device id.
        // setConf then replaces the config built by selfConf with the stored one.
        ThisPhone phone = new ThisPhone(null, network);
        phone.setConf(conf);
        return phone;
    }

    /** A body framed with the next sequence under an even message id. */
    public static Message2.LengthFramed frame(Message2 body, int mid) {
        return wrapPacket(body, mid);
    }

    public UniId getUid() {
        return getUniId();
    }

    /** The user this phone acts for, or its own id before a login. */
    public UniId getGlobalId() {
        return phoneConfig != null && phoneConfig.userId != null ? phoneConfig.userId : getUniId();
    }

    @Override
    public int getVersion() {
        return 3;
    }

    @Override
    public void save(Map<String, Object> map) {
        ISRUtil.saveRestorable(getUniId(), "uid", map);
    }

    @Override
    public Object restore(Map<String, Object> map) {
        // The id is read only when the key is present. A map without it leaves the current id as
        // it is, and restore still returns this.
        if (map.containsKey("uid")) ISRUtil.loadRestorable(getUniId(), "uid", map);
        return this;
    }
}
