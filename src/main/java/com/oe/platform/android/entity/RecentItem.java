/*
 * Records a recently used device, group, room or scene by short id, with a weight and last-use
 * time. Sorting puts heavier items first, toString and fromString write and read the four fields,
 * and getUniId resolves the id through the current network.
 */
package com.oe.platform.android.entity;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;

import org.json.JSONObject;

public class RecentItem implements Comparable<RecentItem> {
    public static final int TYPE_DEVICE = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_ROOM = 2;
    public static final int TYPE_SCENE = 3;


    public int id;
    public int weight;
    public int type;
    public long lastOpTs;

    public RecentItem(int id, int weight, int type) {
        this.lastOpTs = System.currentTimeMillis();
        this.id = id;
        this.weight = weight;
        this.type = type;
    }


    @Override
    public String toString() {
        return "{" +
                "id:" + id +
                ", weight:" + weight +
                ", type:" + type +
                ", lastOpTs:" + lastOpTs +
                '}';
    }

    /**
     * Returns null on any parse failure, including a missing key, so callers must check the
     * result.
     */
    public static RecentItem fromString(String s) {
        try {
            JSONObject o = new JSONObject(s);
            int id = o.getInt("id");
            int weight = o.getInt("weight");
            int type = o.getInt("type");
            long lastOpTs = o.getLong("lastOpTs");
            RecentItem r = new RecentItem(id, weight, type);
            // The constructor stamps the current time, so the parsed lastOpTs must be set
            // afterwards to survive the round trip.
            r.setLastOpTs(lastOpTs);

            return r;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int compareTo(RecentItem another) {
        // Heavier first, then more recent first: for weights 5 and 3, 3 - 5 = -2, so the weight-5
        // item sorts before the other.
        return another.weight == this.weight ? Long.compare(another.lastOpTs, this.lastOpTs) : another.weight - this.weight;
    }

    @Override
    public boolean equals(Object o) {
        // Matches on id alone, so two entries with the same id but different type count as equal.
        return o instanceof RecentItem && this.id == ((RecentItem) o).getId();
    }

    public int getId() {
        return id;
    }

    public long getLastOpTs() {
        return lastOpTs;
    }

    public int getType() {
        return type;
    }

    public UniId getUniId() {
        return CoreData.getInstance().networks.getCurrent().getUniIdByShortId(id);
    }

    public int getWeight() {
        return weight;
    }

    public boolean isGroup() {
        return type == TYPE_GROUP;
    }

    public long longHashCode(long defaultValue) {
        UniId mac = getUniId();
        if (mac == null) {
            return defaultValue;
        }
        // Packs the UniId hash into the high 32 bits and id into the low 32; the mask stops a
        // negative id such as -1 from sign-extending over the high bits.
        return ((long) mac.hashCode() << 32) | (id & 0xffffffffL);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastOpTs(long lastOpTs) {
        this.lastOpTs = lastOpTs;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void updateLastOpTs() {
        this.lastOpTs = System.currentTimeMillis();
    }
}
