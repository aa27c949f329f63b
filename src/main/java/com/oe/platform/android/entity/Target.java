/*
 * Wraps exactly one subject (a device, group, scene, tag/room or virtual remote) behind a single
 * type, chosen by whichever constructor ran. The constructor sets both the type and the matching
 * subject field. Every accessor dispatches on type to read from that one field, so the other
 * subject fields stay null. Sorting uses weight first and lastOpTs second, and callers set both
 * through setWeight, setLastOpTs or updateOpTs. The pinyin key is built lazily from name() and
 * rebuilt on rename.
 */
package com.oe.platform.android.entity;

import com.oe.platform.android.util.PingYinUtil;
import com.peldebex.widget.recycler.PinyinItem;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;

/**
 * Target, 封装一个目标对象.
 * 目标可以指单个设备 DBC/物联网设备, 也可以指设备组/组, 也可以是场景, 也可以指一个标签(用于表现房间), 也可以是虚拟遥控器.
 */
public final class Target implements PinyinItem,Comparable<Target> {

    /**
     * Single static holder for helpers that need no Target instance.
     */
    public static final Companion Companion = new Companion();
    /**
     * 设备目标类型.
     */
    public enum Type {
        TYPE_DEVICE, TYPE_GROUP, TYPE_ROOM, TYPE_SCENE, TYPE_VIRTUAL_REMOTE, TYPE_MIX;
    }

    public static final class Companion {

        private final String getTAG() {
            return TAG;
        }

        /**
         * Accepts ordinals 0 through 4, from TYPE_DEVICE to TYPE_VIRTUAL_REMOTE. TYPE_MIX (ordinal
         * 5) and any negative value are rejected.
         */
        public final boolean validType(int type) {
            return ((Type.TYPE_DEVICE.ordinal() <= type) && (Type.TYPE_VIRTUAL_REMOTE.ordinal() >= type));
        }

        private Companion() {
        }

    }

    /** 取对象(Target)类型 */
    private Type type = Type.TYPE_DEVICE;
    /**
     * Starts at -1 until setWeight is called, so any target given a non-negative weight sorts
     * ahead of one never weighted.
     */
    private int weight = -1;
    /** (参与)拼音目录的拼音字符串(全称) */
    private String pinyin = "";
    /** 最近操作时间戳 */
    private long lastOpTs;

    /** 设备组 */
    private DeviceTimers.Group group;
    /** 设备编码(DBC) */
    private DeviceTimers.Device device;
    /** 场景 */
    private DeviceTimers.Scene scene;
    /** 房间/中控 */
    private DeviceTimers.Tag tag;
    /** 虚拟遥控器 */
    private VRemote control;

    private static final String TAG = Target.class.getSimpleName();

    @Override
    public int compareTo(Target other) {
        // 1 参与排序的项首先是权重(x)：高权重在前,低权重在后
        // 2 如果权重相同, 则其次参与比较的是最近时间戳(t)：时间戳大(较近)的在前,时间戳小(较远)的在后
        if (other.weight != weight) return other.weight - weight;
        /* NOTE: 这里对于权重(x)参与的算法:
         * 1 两个目标权重相同的时候,直接比较两者的时间戳前后: 时间戳越大(较近)的在前,越小(较远)的在后;
         * 2 两个目标权重不同的时候, 则直接比较两者的权重大小, 权重越大, 则优先级越高, 排列越靠前; 相反则拍的位置靠后
         */
        return Long.compare(other.lastOpTs, lastOpTs);
    }

    /**
     * 通过虚拟遥控器构造一个 target
     */
    public Target(VRemote remote) {
        // Each constructor fills only its own subject field. The remaining fields stay null, which
        // is why every accessor checks type before dereferencing.
        control = remote;
        type = Type.TYPE_VIRTUAL_REMOTE;
    }

    /** 通过设备组构造一个目标对象 */
    public Target(DeviceTimers.Group g) {
        group = g;
        type = Type.TYPE_GROUP;
    }

    /** 通过设备编码实例对象构造一个目标对象 */
    public Target(DeviceTimers.Device d) {
        device = d;
        type = Type.TYPE_DEVICE;
    }

    /** 通过场景构造一个目标对象 */
    public Target(DeviceTimers.Scene s) {
        scene = s;
        type = Type.TYPE_SCENE;
    }

    /** 通过标签/房间/中控构造一个目标对象 */
    public Target(DeviceTimers.Tag t) {
        tag = t;
        type = Type.TYPE_ROOM;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Target) {
            // Both id and kind must match. A VRemote's uniId is its wrapped device's devId, so a
            // remote target and a device target for the same device have equal ids but are still
            // unequal because their types differ.
            if (uniId().equals(((Target) o).uniId()) && type.equals(((Target) o).type)) return true;
        }
        return false;
    }

    /** 取目标(DBC/组/场景/房间)的最近操作时间戳 */
    public final long getLastOpTs() {
        return lastOpTs;
    }

    /**
     * 取目标(DBC/组/场景/房间)的名称拼音(目录)
     */
    @Override
    public String getPinyin() {
        // Cached after the first call. An empty result from getPingYin is recomputed on every
        // call.
        if (pinyin.isEmpty()) pinyin = PingYinUtil.getPingYin(name());
        return pinyin;
    }

    /**
     * 取目标(DBC/组/场景/房间)的主键ID
     */
    public final UniId uniId() {
        // Any type other than group, device, scene or tag falls through to control, which is set
        // only by the VRemote constructor.
        if (isGroup()) return group.groupId;
        else if (isDevice()) return device.devId;
        else if (isScene()) return scene.sceneId;
        else if (isTag()) return tag.tagId;
        return control.getUniId();
    }

    public final Object getSubject() {
        if (isGroup()) return group;
        if (isDevice()) return device;
        if (isScene()) return scene;
        // TYPE_ROOM, and any type not matched above, returns tag.
        if (isUniversalRemote()) return control;
        return tag;
    }

    /**
     * 权重,权重越大优先级越高,越排在列表前,参与排序的优先级(1).
     */
    public final int getWeight() {
        return weight;
    }

    @Override
    public int hashCode() {
        // Groups and devices hash to their short id, and every other kind hashes to -1.
        return shortId();
    }

    /** 是否设备目标类型到目标 */
    public final boolean isDevice() {
        return type.equals(Type.TYPE_DEVICE);
    }

    /** 是否设备组目标类型 */
    public final boolean isGroup() {
        return type.equals(Type.TYPE_GROUP);
    }

    /** 设备是否处于释放状态 */
    public final boolean isRelease() {
        // A non-device target always counts as released. A device's release state is its tFlag bit
        // the device list reads for the same test mark.
        if (null == device) return true;
        return device.isTFlagSet();
    }

    /** 是否场景目标类型 */
    public final boolean isScene() {
        return type.equals(Type.TYPE_SCENE);
    }

    /**
     * 是否标签目标类型
     */
    public final boolean isTag() {
        return type.equals(Type.TYPE_ROOM);
    }

    /** 是否虚拟遥控器目标类型 */
    public final boolean isUniversalRemote() {
        return type.equals(Type.TYPE_VIRTUAL_REMOTE);
    }

    /**
     * 取64位整数型哈希码
     * @param def 类型都不匹配时返回的默认值
     */
    public final long longHashCode(long def) {
        // def is returned only when type is none of the five subject kinds, such as TYPE_MIX,
        // which no constructor here sets.
        if (isGroup()) return group.getKey();
        else if (isDevice()) return device.getUniqueKey();
        else if (isScene()) return scene.getKey();
        else if (isTag()) return tag.getKey();
        else if (isUniversalRemote()) return control.longHashCode();
        return def;
    }

    /** 取对象命名/对象名 */
    public final String name() {
        if (isGroup()) return group.name;
        if (isDevice()) return device.name;
        if (isScene()) return scene.name;
        if (isUniversalRemote()){
            return control.getName();
        }

        return tag.name;
    }

    /** 取设备原型类别Id -- 用于驱动控制取功能 */
    public final int rawType() {
        // Every group reports the lightRgbcw raw type and a device reports its own; scenes, rooms
        // and remotes give -1.
        if (isGroup()) return DeviceTimers.DeviceCatalog.LightType.lightRgbcw;
        else if (isDevice()) return device.getRawType();
        return -1;
    }

    /**
     * 重命名目标
     */
    public final void rename(String newName) {
        if (isGroup()) group.name = newName;
        else if (isDevice()) device.name = newName;
        else if (isScene()) scene.name = newName;
        else if (isUniversalRemote()) control.setName(newName);
        else tag.name = newName;
        // Rebuilding pinyin here keeps the cached key in step with the new name without waiting
        // for getPinyin.
        pinyin = PingYinUtil.getPingYin(newName);
    }

    public final void setLastOpTs(long ts) {
        lastOpTs = ts;
    }

    public final void setWeight(int w) {
        weight = w;
    }

    /** 取短ID -- 如果存在的话 */
    public final int shortId() {
        // Only groups and devices carry a short id; all others return -1.
        if (isGroup()) return group.shortId;
        else if (isDevice()) return device.shortId;
        return -1;
    }

    @Override
    public String toString() {
        return "{uniId:" + uniId().toString() + ", type:" + type + ", weight:" + weight + ", lastOpTs:" + lastOpTs + "}";
    }

    /**
     * Device 0, group 1, room 2, scene 3, virtual remote 4, mix 5, the same order that validType
     * checks.
     */
    public final int type() { // 下标从零开始
        return type.ordinal();
    }

    /** 更新最近操作时间戳(为当前系统时间戳) */
    public final void updateOpTs() {
        // Wall-clock milliseconds, so among equal weights the most recently updated target sorts
        // first.
        lastOpTs = System.currentTimeMillis();
    }
}
