package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.protocol.DynamicMessage;
import com.ws.up.base.protocol.TlvBase;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.model.DeviceModel;
import com.ws.up.frame.groupdevice.GroupDevice;
import com.ws.up.frame.store.ConfigRecord;
import com.ws.utils.PortableOrm.ObjectRelation;
import com.ws.utils.PortableOrm.OneToManyCollection;
import com.ws.utils.PortableOrm.OneToManyExtRelation;
import com.ws.utils.PortableOrm.PortableModel;
import com.ws.utils.PortableOrm.TableMapper;
import com.ws.utils.PortableOrm.ValueWrapper;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceTimers {

    public static class ConfigCache extends LocalEvent {
        ConfigCache(UniId id) { super(id); }
    }

    // 关联配置表-----------------------------------------------------------------------------------
    public static abstract class DeviceConfigBase<SUBCLASS extends PortableModel> extends ObjectRelation<RouteConfig, SUBCLASS> {
        DeviceConfigBase(RouteConfig master) { super(master); }
        public RouteConfig getBase() { return (RouteConfig)main; }
    }

    public static abstract class ChildEntity<SUBCLASS extends PortableModel> extends ObjectRelation<Device, SUBCLASS> {
        ChildEntity(Device master) { super(master); }
        public Device clear() { return (Device)main; }
    }

    public static class ProtocolMessage
            implements ValueWrapper<byte[], ProtocolMessage> {
        public DynamicMessage frame = new DynamicMessage();

        public long readLong(int tag, long def) { return frame.getLongOrDefault(tag, def); }

        public TlvBase getEntry(int tag) { return frame.fields.get(tag); }

        @Override
        public ProtocolMessage wrap(byte[] wrapped) {
            // Replaces the whole parsed frame, so fields read earlier are not kept.
            frame = DynamicMessage.parse(wrapped);
            return this;
        }

        public byte[] toBytes() { return frame.toBytes(); }

        @Override
        public Object unwrap() { return toBytes(); }

        @Override
        public String toString() { return frame != null ? frame.toString() : ""; }
    }
    //==================================================================================================================
    //
    // 逻辑表
    //
    //==================================================================================================================

    // --------------------------------------主机-支持的局域网-----------------------------------------------
    public static class LanEntry extends PortableModel {
        public UniId lanId = new UniId(0L, 0L);        // 局域网id
        public UniId hostId = new UniId(0L, 0L);       // 主机id
        public CommAddr hostAddr = new CommAddr(0, 0); // 主机地址
        public long lastUpdateUtc = System.currentTimeMillis();
        public long maxAge = 2 * 60 * 1000;  // 120秒找不到，清除缓存
        public UniId networkId;

        LanEntry(UniId networkId) { this.networkId = networkId; }

        /**
         * Always refreshes the timestamp. A negative age keeps the current maxAge and 0 makes the
         * entry never expire.
         */
        public void touch(int age) {
            lastUpdateUtc = System.currentTimeMillis();
            // A negative age keeps the current maxAge; 0 means the entry never expires
            if (age >= 0) maxAge = age;
        }

        /**
         * A null address is never alive. Comm types 0 and 1 are alive regardless of age, and any
         * other type expires once maxAge ms pass since the last touch, unless maxAge is 0.
         */
        public boolean isAlive() {
            boolean alive = false;
            if (hostAddr!=null) {
                switch (hostAddr.getCommType()) {
                    // These address types never expire
                    case 0:
                    case 1:
                        alive = true;
                        break;

                    default:
                        // 根据maxAge判断
                        alive = (maxAge == 0) || (System.currentTimeMillis() - lastUpdateUtc < maxAge);
                        break;
                }
            }

            return alive;
        }

        /**
         * networkId, lanId and hostId are cloned, but hostAddr stays shared with the source.
         */
        public LanEntry copy() {
            LanEntry entry = (LanEntry)super.clone();
            entry.networkId = (UniId)networkId.clone();
            entry.lanId = (UniId)lanId.clone();
            entry.hostId = (UniId)hostId.clone();
            return entry;
        }

        @Override
        public Object clone() { return copy(); }

        @Override
        public TableMapper<LanEntry> getMapper() {
            return new TableMapper() {
                @Override
                public TableMapper.TableInfo getTableInfo() {
                    return new TableMapper.TableInfo("route.hostInLans"
                            , new String[] { "networkId", "lanId", "hostId" });
                }

                // Missing columns keep the constructor defaults, including a timestamp of the
                // moment of reading.
                public LanEntry mapCursor(TableMapper.ColumnResolver cr) {
                    LanEntry v = new LanEntry((UniId)networkId.clone());
                    v.networkId = cr.readValue("networkId", v.networkId);
                    v.lanId = cr.readValue("lanId", v.lanId);
                    v.hostId = cr.readValue("hostId", v.hostId);
                    v.lastUpdateUtc = cr.readValue("lastUpdateUtc", v.lastUpdateUtc);
                    v.maxAge = cr.readValue("maxAge", v.maxAge);
                    v.hostAddr = cr.readValue("hostAddr", v.hostAddr);
                    return v;
                }

                // networkId is always written. keyOnly adds the lanId and hostId keys, and noKeys
                // adds those keys plus every value column.
                @Override
                public void applyTo(TableMapper.SqlParams sp, boolean keyOnly, boolean noKeys) {
                    sp.putAny(networkId, "networkId");

                    if (keyOnly || noKeys) {
                        sp.putAny(lanId, "lanId");
                        sp.putAny(hostId, "hostId");
                    }

                    if (noKeys) {
                        sp.putAny(lastUpdateUtc, "lastUpdateUtc");
                        sp.putAny(maxAge, "maxAge");
                        sp.putAny(hostAddr, "hostAddr");
                    }
                }

                @Override
                public PortableModel readModel(TableMapper.ColumnResolver cr) {
                    return mapCursor(cr);
                }
            };
        }
    }

    public static class RouteConfigCollection extends OneToManyCollection<UniId, UniId, RouteConfig> {
        private RouteExtCollection meshExts = null;
        private RouteExtCollection inetExts = null;
        // Configs of one lan type, cached for 3 seconds
        private Util.TimedCache<Integer, List<RouteConfig>> byLanType = new Util.TimedCache<>(3000L,
                (lanType, cached, stamp) -> attachExtInfo(super.query(new TableMapper.SqlParams().put("lanType", lanType))));

        RouteConfigCollection(RouteConfig template) {
            super("networkId", "lanId", template, template.networkId);
            meshExts = new RouteExtCollection(new MeshRoute(this.template));
            inetExts = new RouteExtCollection(new InetRoute(this.template));
        }

        /**
         * The extension row is removed from the collection matching the lan type, and the removed
         * extension is stored on the returned config so the caller still sees it.
         */
        @Override
        public RouteConfig remove(UniId id) {
            RouteConfig config = super.remove(id);
            if (config != null) {
                switch (config.lanType) {
                    case 1:
                        config.setExtInfo((DeviceConfigBase) meshExts.remove(config.lanId));
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        config.setExtInfo((DeviceConfigBase) inetExts.remove(config.lanId));
                        break;
                    default:
                        break;
                }
                byLanType.invalidate(config.lanType);
            }
            return config;
        }

        /**
         * Returns null without storing anything when the master config's lan type is not 1 to 5.
         * The lan type is read from ext.getBase(), not from the id.
         */
        public DeviceConfigBase putExtInfo(UniId id, DeviceConfigBase ext) {
            if (ext == null) {
                throw new IllegalArgumentException("Cannot put extend info with null.");
            }
            int lanType = ext.getBase().lanType;
            switch (lanType) {
                case 1:
                    meshExts.put(id, ext);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    inetExts.put(id, ext);
                    break;
                default:
                    return null;
            }
            byLanType.invalidate(lanType);
            return ext;
        }

        /**
         * Lan type 1 uses the mesh table and types 2 to 5 use the inet table. Any other type has
         * no extension and gives null.
         */
        public DeviceConfigBase getExtInfo(RouteConfig config) {
            if (config == null) {
                throw new IllegalArgumentException("Cannot get extend info from a null LanConfig-master.");
            }
            DeviceConfigBase ext;
            switch (config.lanType) {
                case 1:
                    ext = (DeviceConfigBase) meshExts.get(config.lanId, config);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    ext = (DeviceConfigBase) inetExts.get(config.lanId, config);
                    break;
                default:
                    ext = null;
                    break;
            }
            return ext;
        }

        public List<RouteConfig> getByLanType(int lanType) {
            return byLanType.get(lanType);
        }

        @Override
        public List<RouteConfig> query(UniId id, TableMapper.SqlParams params) {
            return attachExtInfo(super.query(id, params));
        }

        @Override
        public List<RouteConfig> query(TableMapper.SqlParams params) {
            return attachExtInfo(super.query(params));
        }

        @Override
        public void clear() {
            super.clear();
            meshExts.clear();
            inetExts.clear();
            byLanType.clear();
        }

        /**
         * The cache is invalidated before the write, and the extension is stored only when the
         * config carries one. A null config is ignored.
         */
        @Override
        public void put(UniId id, RouteConfig config) {
            if (config != null) {
                byLanType.invalidate(config.lanType);
                super.put(id, config);
                if (config.getExtInfo() != null) {
                    putExtInfo(id, config.getExtInfo());
                }
            }
        }

        /**
         * Extensions are sorted by the lan type of their own base config. Configs without one add
         * no extension rows.
         */
        @Override
        public void putAll(List<RouteConfig> list) {
            super.putAll(list);
            List<DeviceConfigBase> meshList = new ArrayList<>();
            List<DeviceConfigBase> inetList = new ArrayList<>();
            for (RouteConfig config : list) {
                DeviceConfigBase ext = config.getExtInfo();
                UniId lanId = config.lanId;
                if (ext != null) {
                    switch (ext.getBase().lanType) {
                        case 1:
                            meshList.add(ext);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            inetList.add(ext);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (meshList.size() > 0) {
                meshExts.putAll(meshList);
            }
            if (inetList.size() > 0) {
                inetExts.putAll(inetList);
            }
            byLanType.clear();
        }

        @Override
        public RouteConfig get(UniId id) {
            RouteConfig config = super.get(id);
            if (config != null) {
                config.setExtInfo(getExtInfo(config));
            }
            return config;
        }

        @Override
        public List<RouteConfig> getAll() {
            return attachExtInfo(super.getAll());
        }

        /**
         * Changes the configs in the list passed in, setting each one's extension. A config with
         * no stored extension ends up with null.
         */
        protected List<RouteConfig> attachExtInfo(List<RouteConfig> list) {
            for (RouteConfig config : list) {
                config.setExtInfo(getExtInfo(config));
            }
            return list;
        }
    }

    public static class RouteExtCollection extends OneToManyExtRelation<UniId, UniId, DeviceConfigBase, RouteConfig> {
        public RouteExtCollection(DeviceConfigBase template) {
            super("networkId", "lanId", template, template.getBase().networkId);
        }
    }

    public static class RouteConfig extends PortableModel {
        static final String[] lanTypeStr = {"LAN_BLE", "LAN_MESH", "LAN_INET_UDP", "LAN_INET_TCP", "WAN_INET_UDP",
                "WAN_INET_TCP", "LAN_ERROR"};
        static final String[] linkTypeStr;
        public UniId networkId = new UniId(0L, 0L);
        public UniId lanId = new UniId(0L, 0L);
        public String name = "";
        public int lanType = 6;
        public int linkType = 7;
        public int lanState = 1;
        public long lastUpdateUtc = System.currentTimeMillis();
        private DeviceConfigBase extInfo = null;

        static {
            // Checks the name tables against the expected counts at class load; a mismatch throws,
            // and RouteConfig then cannot be loaded.
            if (lanTypeStr.length != 7) {
                throw new IllegalArgumentException("lanTypeStr.length must be same to LanType.MAX_LAN_TYPE!");
            }
            linkTypeStr = new String[]{"LINK_BLE", "LINK_MESH", "LINK_WIFI", "LINK_ENET", "LINK_CELL", "LINK_VIRTUAL",
                    "LINK_NONE", "LINK_ERROR"};
            if (linkTypeStr.length != 8) {
                throw new IllegalArgumentException("linkTypeStr.lenght must be same to LinkType.MAX_LAN_LINK_TYPE!");
            }
        }

        RouteConfig(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * Values outside 0 to 5 map to the "LAN_ERROR" entry at index 6.
         */
        public static String lanTypeName(int lanType) {
            return lanType >= 0 && lanType < 6 ? lanTypeStr[lanType] : lanTypeStr[6];
        }

        public static RouteConfig createGlobalLan() {
            RouteConfig config = new RouteConfig(new UniId(0L, 0L));
            config.lanId = SysConfig.globalLanId;
            config.name = "Global Internet Lan";
            config.lanType = 4;
            config.linkType = 2;
            config.setExtInfo(new InetRoute(config, "NO SSID", "NO PSW"));
            return config;
        }

        public DeviceConfigBase getExtInfo() {
            return extInfo;
        }

        /**
         * The lan type comes from the record, with this config's current lanType as the default,
         * so a record can pick a parser that does not match the field.
         */
        public void loadExtInfo(ConfigRecord record) {
            if (record != null) {
                switch (record.readValue("lanType", lanType)) {
                    case 1:
                        setExtInfo((DeviceConfigBase) new MeshRoute(this).meshParser().parse(this, record));
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        setExtInfo((DeviceConfigBase) new InetRoute(this).inetParser().parse(this, record));
                        break;
                    default:
                        break;
                }
            }
        }

        public void setExtInfo(DeviceConfigBase ext) {
            extInfo = ext;
        }

        /**
         * Only lanId gets its own copy. networkId and extInfo are still shared with the source.
         */
        public RouteConfig copy() {
            RouteConfig config = (RouteConfig) super.clone();
            config.lanId = (UniId) lanId.clone();
            return config;
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * Two configs are equal when both lanId and lanType match; networkId and name are ignored.
         * hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || o != null && o instanceof RouteConfig && lanId.equals(((RouteConfig) o).lanId)
                    && lanType == ((RouteConfig) o).lanType;
        }

        @Override
        public TableMapper<RouteConfig> getMapper() {
            return new TableMapper() {
                // Each column falls back to the value set by the constructor when absent; the
                // default networkId is a clone of this instance's.
                public RouteConfig mapCursor(TableMapper.ColumnResolver cr) {
                    RouteConfig v = new RouteConfig((UniId) networkId.clone());
                    v.networkId = cr.readValue("networkId", v.networkId);
                    v.lanId = cr.readValue("lanId", v.lanId);
                    v.name = cr.readValue("name", v.name);
                    v.lanType = cr.readValue("lanType", v.lanType);
                    v.linkType = cr.readValue("linkType", v.linkType);
                    v.lanState = cr.readValue("lanState", v.lanState);
                    v.lastUpdateUtc = cr.readValue("lastUpdateUtc", v.lastUpdateUtc);
                    return v;
                }

                @Override
                public TableMapper.TableInfo getTableInfo() {
                    return new TableMapper.TableInfo("route.lan.baseInfo", new String[]{"networkId", "lanId"});
                }

                // networkId is always written. keyOnly adds the lanId key, and noKeys adds lanId
                // plus every value column.
                @Override
                public void applyTo(TableMapper.SqlParams sp, boolean keyOnly, boolean noKeys) {
                    sp.putAny(networkId, "networkId");
                    if (keyOnly || noKeys) {
                        sp.putAny(lanId, "lanId");
                    }
                    if (noKeys) {
                        sp.putAny((Object) name, "name");
                        sp.putAny(lanType, "lanType");
                        sp.putAny(linkType, "linkType");
                        sp.putAny(lanState, "lanState");
                        sp.putAny(lastUpdateUtc, "lastUpdateUtc");
                    }
                }

                @Override
                public PortableModel readModel(TableMapper.ColumnResolver cr) {
                    return mapCursor(cr);
                }
            };
        }

        @Override
        public int hashCode() {
            return lanId.hashCode() + lanType;
        }
    }

    public static final class DeviceCatalog {
        private static final Map<Integer, String[]> names;
        private static final String[] UNKNOWN_NAMES;

        static {
            // The map must exist before the type tables below are touched, because their static
            // initialisers call register and write into it.
            names = new HashMap<>();
            // Load every type table so that its types get registered
            new LightType();
            new RemoteType();
            new KitchenType();
            new PowerSocketType();
            new SensorType();
            new HomeApplianceType();
            new ClimateType();
            new HealthType();
            new SmartHomeType();
            new PetFarmType();
            new SecurityType();
            new DeviceTypeIds();
            new SceneCategory();
            new AgentType();
            new MicrowaveType();
            // UNKNOWN_NAMES is set after the tables load; nameOf only needs it after this block
            // finishes.
            UNKNOWN_NAMES = new String[]{"Unknown", "\u672a\u77e5", "\uc54c \uc218 \uc5c6\ub294"};
            // Every name table should hold one name per language; the result is not acted on
            boolean complete = true;
            for (String[] ns : names.values()) {
                if (ns.length != 3) {
                    complete = false;
                    break;
                }
            }
            if (!(UNKNOWN_NAMES.length == 3 && complete)) {
            }
        }

        /**
         * Unknown type ids fall back to UNKNOWN_NAMES, and a language index past the end of the
         * array falls back to index 0. A negative index is not guarded and throws.
         */
        public static String nameOf(int typeId, int language2) {
            String[] ns = names.get(typeId);
            if (ns == null) ns = UNKNOWN_NAMES;
            if (language2 >= ns.length) language2 = 0;
            return ns[language2];
        }

        public static boolean contains(int typeId) { return names.containsKey(typeId); }

        /**
         * Group devices and anything that is not a BaseDevice always count as visible; only plain
         * devices are filtered by their type.
         */
        public static boolean isCatalogVisible(DeviceModel device) {
            if (!(device instanceof GroupDevice) && (device instanceof BaseDevice)) {
                int type = ((BaseDevice)device).getVersion();
                return !(RemoteType.isRemoteOrPanel(type) ||
                        SensorType.isSensor(type) ||
                        DeviceTypeIds.inRange(type) ||
                        DeviceTypeIds.gateway == type ||
                        DeviceTypeIds.universalSwitch == type ||
                        DeviceTypeIds.authRoomPanel == type ||
                        SmartHomeType.bell == type ||
                        DeviceTypeIds.authAllPanel == type);
            } else
                return true;
        }

        // The category sits above the low 11 bits of the id
        private static int typeId(int category, int id) { return (category<<11) | (id & 0x7ff); }

        /**
         * Registration runs while each type table's static fields initialise, so a duplicate id
         * throws during class loading and the whole DeviceCatalog fails to initialise.
         */
        private static int register(int category, int id, String[] names) {
            int type = typeId(category, id);
            String[] exists = DeviceCatalog.names.put(type, names);
            if (exists != null) {
                throw new IllegalArgumentException("Please check NetworkConfigDB.ST type conflicts in TYPE: "
                                        + type + ": " + Arrays.toString(exists)
                                        + " != " + Arrays.toString(names) +  "!");
            }
            return type;
        }

        public static String nameOf(int typeId) { return nameOf(typeId, CoreData.getLanguage2()); }

        /**
         * Reads back the 5 category bits above the low 11 bits; the inverse of typeId for
         * categories 0 to 31. Example: 30728>>11 is 15.
         */
        public static int categoryOf(int typeId) { return ((typeId>>11) & 0x1f); }

        public static final class MicrowaveType {
            public static final int rgbcw      = register(0, new String[]{"MicrowaveLight RGBCW", "\u5fae\u6ce2\u611f\u5e94\u706f RGBCW",
                    "\ub9c8\uc774\ud06c\ub85c\uc6e8\uc774\ube0c\uc13c\uc11c\ub4f1 RGBCW"});
            public static final int rgbw       = register(1, new String[]{"MicrowaveLight RGBW", "\u5fae\u6ce2\u611f\u5e94\u706f RGBW",
                    "\ub9c8\uc774\ud06c\ub85c\uc6e8\uc774\ube0c\uc13c\uc11c\ub4f1RGBW"});
            public static final int rgb        = register(2, new String[]{"MicrowaveLight RGB", "\u5fae\u6ce2\u611f\u5e94\u706f RGB",
                    "\ub9c8\uc774\ud06c\ub85c\uc6e8\uc774\ube0c\uc13c\uc11c\ub4f1RGB"});
            public static final int cw         = register(3, new String[]{"MicrowaveLight CW", "\u5fae\u6ce2\u611f\u5e94\u706f CW",
                    "\ub9c8\uc774\ud06c\ub85c\uc6e8\uc774\ube0c\uc13c\uc11c\ub4f1CW"});
            public static final int w          = register(4, new String[]{"MicrowaveLight W", "\u5fae\u6ce2\u611f\u5e94\u706f W",
                    "\ub9c8\uc774\ud06c\ub85c\uc6e8\uc774\ube0c\uc13c\uc11c\ub4f1W"});
            public static final int microwaver = register(8, new String[]{"Microwaver", "\u5fae\u6ce2\u611f\u5e94\u5668",
                    "\ub9c8\uc774\ud06c\ub85c\uc6e8\uc774\ube0c"});

            private static int register(int id, String[] names) {
                return DeviceCatalog.register(15, id, names);
            }

            /**
             * Relies on rgbcw to w being registered with consecutive ids 0 to 4 in one category,
             * so a range check covers exactly those five.
             */
            public static boolean isLight(int typeId) {
                return typeId >= rgbcw && typeId <= w;
            }

            public static boolean isMicrowave(int typeId) {
                return categoryOf(typeId) == 15;
            }

            /**
             * Maps the microwave light variants onto the light table in the same order. Example:
             * rgb is rgbcw+2, so it maps to LightType.lightRgbcw+2. Returns -1 for any other type.
             */
            public static int lightIndex(int typeId) {
                return isLight(typeId) ? (LightType.lightRgbcw + (typeId-rgbcw)) : -1;
            }
        }

        public static final class AgentType {
            public static final int server = register(0, new String[]{"Server", "\u670d\u52a1\u5668", "\uc11c\ubc84"});
            public static final int userAgent = register(32, new String[]{"UserAgent", "\u7ec8\u7aef",
                    "\uc0ac\uc6a9\uc790\uc5d0\uc774\uc804\ud2b8"});
            public static final int agentPad = register(33, new String[]{"AgentPad", "\u5e73\u677f", "\ud0dc\ube14\ub9bf"});

            private static int register(int id, String[] names) {
                return DeviceCatalog.register(31, id, names);
            }
        }

        public static final class SceneCategory {
            public static final int weather              = register(0, new String[]{"Weather", "\u5929\u6c14", "\ub0a0\uc528"});
            public static final int mode                 = register(8, new String[]{"Mode", "\u6a21\u5f0f", "\ubaa8\ub4dc"});
            public static final int mood                 = register(16, new String[]{"Mood", "\u5fc3\u60c5", "\uae30\ubd84"});
            public static final int traffic              = register(24, new String[]{"Traffic", "\u4ea4\u901a", "\uad50\ud1b5"});
            public static final int onOff                = register(32, new String[]{"OnOff", "\u5f00\u5173", "\uc2a4\uc704\uce58"});

            private static int register(int id, String[] names) {
                return DeviceCatalog.register(9, id, names);
            }
        }

        public static final class DeviceTypeIds {
            public static final int gateway              = register(0, new String[]{"Gateway", "\u667a\u80fd\u7f51\u5173", "\uac8c\uc774\ud2b8\uc6e8\uc774"});
            public static final int speaker              = register(8, new String[]{"Speaker", "\u97f3\u54cd", "\uc2a4\ud53c\ucee4"});
            public static final int band                 = register(16, new String[]{"Band", "\u624b\u73af", "\ubc34\ub4dc"});
            public static final int watch                = register(24, new String[]{"Watch", "\u624b\u8868", "\uc2dc\uacc4"});
            public static final int voiceAssistant       = register(32, new String[]{"VoiceAssistant", "\u8bed\u97f3\u52a9\u624b", "\uc74c\uc131\uc778\uc2dd"});
            public static final int modeSwitch           = register(40, new String[]{"ModeSwitch", "\u6a21\u5f0f\u5f00\u5173", "\ubaa8\ub4dc\uc2a4\uc704\uce58"});
            public static final int universalSwitch      = register(48, new String[]{"UniversalSwitch", "\u901a\u7528\u9762\u677f", "\ud1b5\uc6a9\ud328\ub110"});
            public static final int resetTool            = register(56, new String[]{"ResetTool", "\u8bbe\u5907\u590d\u4f4d\u5de5\u5177", "\ub9ac\uc14b\uacf5\uad6c"});
            public static final int authAllPanel         = register(64, new String[]{"AuthAllPanel", "\u6388\u6743\u5168\u90e8\u9762\u677f",
                    "\uc804\ubd80\uad8c\ud55c\uc218\uc5ec\ud558\ub294 \ud328\ub110"});
            public static final int authRoomPanel        = register(65, new String[]{"AuthRoomPanel", "\u6388\u6743\u623f\u95f4\u9762\u677f",
                    "\ubc29\uad8c\ud55c\uc218\uc5ec\ud558\ub294 \ud328\ub110"});
            public static final int sceneAllAuthPanel    = register(68, new String[]{"SceneAllAuthPanel", "\u573a\u666f\u4e0e\u5168\u90e8\u6388\u6743\u9762\u677f",
                    "\uc7a5\uba74\uacfc \uc804\ubd80\uad8c\ud55c\uc218\uc5ec\ud558\ub294 \ud328\ub110"});
            public static final int sceneRoomAuthPanel   = register(69, new String[]{"SceneRoomAuthPanel", "\u573a\u666f\u4e0e\u623f\u95f4\u6388\u6743\u9762\u677f",
                    "\uc7a5\uba74\uacfc \ubc29\uad8c\ud55c\uc218\uc5ec\ud558\ub294 \ud328\ub110"});

            // 红外设备
            public static final int irRemote             = register(80, new String[]{"IR Remote", "\u4e07\u80fd\u7ea2\u5916\u9065\u63a7",
                    "\ub9cc\ub2a5 \uc801\uc678\uc120\ub9ac\ubaa8\ud2b8"});
            public static final int tv                   = register(81, new String[]{"TV", "\u7535\u89c6", "\ud2f0\ube44"});
            public static final int iptv                 = register(82, new String[]{"IPTV", "IPTV", "IPTV"});
            public static final int tvBox                = register(83, new String[]{"TVBox", "\u673a\u9876\u76d2", "\uc14b\ud0d1 \ubc15\uc2a4"});
            public static final int airCondition         = register(84, new String[]{"AirCondition", "\u7a7a\u8c03", "\uc5d0\uc5b4\ucee8"});
            public static final int projector            = register(85, new String[]{"Projector", "\u6295\u5f71\u4eea", "\ud504\ub85c\uc81d\ud130"});
            public static final int camera               = register(86, new String[]{"Camera", "\u76f8\u673a", "\uce74\uba54\ub77c"});
            public static final int heater               = register(87, new String[]{"Heater", "\u70ed\u6c34\u5668", "\uc628\uc218\uae30"});
            public static final int fan                  = register(88, new String[]{"Fan", "\u98ce\u6247", "\uc120\ud48d\uae30"});

            private static int register(int id, String[] names) {
                return DeviceCatalog.register(8, id, names);
            }

            /**
             * Covers every id from irRemote (80) to fan (88) in category 8, so new infrared types
             * must stay inside that block to be counted.
             */
            public static boolean inRange(int typeId) {
                return irRemote <= typeId && typeId <= fan;
            }
        }

        public static final class SecurityType {
            public static final int entryGuard           = register(0, new String[]{"EntryGuard", "\u95e8\u7a97\u536b\u58eb", "\uc9c4\uc785\uacbd\uacc4"});
            public static final int alertor              = register(8, new String[]{"Alertor", "\u8b66\u62a5\u5668", "\uacbd\ubcf4\uae30"});
            public static final int ipCamera             = register(24, new String[]{"IpCamera", "\u6444\u50cf\u5934", "\uce74\uba54\ub77c"});

            private static int register(int id, String[] names) {
                return DeviceCatalog.register(6, id, names);
            }
        }
    }
}
