/*
 * Plain holder for a virtual remote's ids, raw json payload and display attributes, with TV and
 * AIR_CONDITIONING as type values. equals matches another VirtualRemote, or a
 * UniversalRemoteControl, by netId and devId. hashCode uses the same two ids. getExtra emits JSON
 * members, and longHashCode packs devId and name hashes into one long.
 */
package com.oe.platform.android.entity;

import com.ws.up.frame.UniId;

/**
 * Description: 虚拟遥控器实体
 */
public class VirtualRemote {
    /**
     * Values for the type field; other integers can still be passed to the constructor.
     */
    public static final int TV = 0;
    public static final int AIR_CONDITIONING = 1;

    public VirtualRemote(UniId netId, UniId devId, String mac, String json, String name, int type, int icon) {
        this.netId = netId;
        this.devId = devId;
        this.mac = mac;
        this.json = json;
        this.name = name;
        this.type = type;
        this.icon = icon;
    }

    public UniId netId;
    public UniId devId;
    public String mac;
    public String json;
    public String name;
    public int type;
    public int icon;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality holds against another VirtualRemote or a UniversalRemoteControl with the same ids.
        if (o instanceof VirtualRemote) {
            return netId.equals(((VirtualRemote) o).netId) && devId.equals(((VirtualRemote) o).devId);
        }
        if (o instanceof UniversalRemoteControl) {
            return netId.equals(((UniversalRemoteControl) o).netId) && devId.equals(((UniversalRemoteControl) o).devId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields equals compares, so equal VirtualRemotes hash alike.
        return 31 * netId.hashCode() + devId.hashCode();
    }

    public String getExtra() {
        // Emits members with no enclosing braces, unlike UniversalRemoteControl.getExtra. The json
        // value is embedded between quotes as is.
        return  "\"name\":\"" + name +
                "\",\"json\":\"" + json +
                "\",\"type\":" + type +
                ",\"icon\":" + icon;
    }

    public long longHashCode() {
        // Same packing as UniversalRemoteControl: devId hash in the high 32 bits, name hash masked
        // into the low 32.
        long high = (long)devId.hashCode() << Integer.SIZE;
        return high | ((long)name.hashCode() & 0xFFFFFFFFL);
    }
}
