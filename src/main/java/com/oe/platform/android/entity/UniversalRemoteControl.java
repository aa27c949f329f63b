/*
 * Plain holder for a remote's network and device ids plus descriptive attributes. Equality uses
 * netId and devId only. getExtra renders the attributes as a JSON object string, and longHashCode
 * packs two 32-bit hashes into one long.
 */
package com.oe.platform.android.entity;

import com.ws.up.frame.UniId;

public class UniversalRemoteControl {
    public UniId netId;
    public UniId devId;
    public String mac;
    public String name;
    public String did;
    public String key;
    public int icon;


    public UniversalRemoteControl(UniId netId, UniId devId, String mac, String name, String did, String key, int icon) {
        this.netId = netId;
        this.devId = devId;
        this.mac = mac;
        this.name = name;
        this.did = did;
        this.key = key;
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof UniversalRemoteControl) {
            // netId and devId are both compared by value.
            return netId.equals(((UniversalRemoteControl) o).netId) && devId.equals(((UniversalRemoteControl) o).devId);
        }
        return false;
    }

    public String getExtra() {
        // String fields are quoted and icon is written as a bare number; a null field appears as
        // the text null inside quotes.
        return "{" +
                "\"mac\":" +
                "\"" + mac +
                "\",\"name\":\"" + name +
                "\",\"did\":\"" + did +
                "\",\"key\":\"" + key +
                "\",\"icon\":" + icon +
                "}";
    }

    public long longHashCode() {
        // devId's hash fills the upper 32 bits and name's hash the lower 32. The mask stops a
        // negative name hash (e.g. -1) from sign-extending over the high half.
        long high = (long)devId.hashCode() << Integer.SIZE;
        return high | ((long)name.hashCode() & 0xFFFFFFFFL);
    }
}
