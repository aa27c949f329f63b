package com.ws.up.frame.network;

import com.ws.up.base.protocol.Message2.TlvBase;
import com.ws.up.base.protocol.Messages.DynamicMessage;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.JsonParams.JsonDataStore;
import com.ws.up.frame.UniId;
import com.ws.utils.PortableOrm.ChildTableMapper;
import com.ws.utils.PortableOrm.ManyToManyCollection;
import com.ws.utils.PortableOrm.ObjectRelation;
import com.ws.utils.PortableOrm.OneToManyCollection;
import com.ws.utils.PortableOrm.OneToManyExtRelation;
import com.ws.utils.PortableOrm.PortableModel;
import com.ws.utils.PortableOrm.RowMapper;
import com.ws.utils.PortableOrm.TableMapper;
import com.ws.utils.PortableOrm.TableMapper.ColumnResolver;
import com.ws.utils.PortableOrm.TableMapper.SqlParams;
import com.ws.utils.PortableOrm.TableMapper.TableInfo;
import com.ws.utils.PortableOrm.ValueWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTimers {
    private static final String TAG = DeviceTimers.class.getSimpleName();

    public static class ExtCache extends ManyToManyCollection<UniId, String, LocalEvent> {

        public ExtCache(ConfigCache filterTemplate) {
            super("targetId", "type", filterTemplate);
            // Cached entries time out after 30 minutes (30*60*1000 = 1800000 ms).
            this.setCacheTimeout(30*60*1000);
        }
        @Override
        public LocalEvent findPair(UniId eventId, String eventType) {
            // Only delegates to the parent lookup when an entry is already cached for this pair;
            // otherwise returns null without a wider lookup.
            return getCachedPair(eventId, eventType) != null ? super.findPair(eventId, eventType) : null;
        }
        public void addEntry(UniId target, String type, long expired, JsonConfig data) {
            addEntry(new LocalEvent(this.template.networkId, target, type, expired, data));
        }
        public void addEntry(UniId target, String type, JsonConfig data) {
            // Uses the current time as the expiry value for this entry.
            addEntry(target, type, System.currentTimeMillis(), data);
        }
        public void addEntry(LocalEvent e) {
            putPair(e.targetId, e.type, e);
        }
    }

    public static class ConfigCache extends LocalEvent {

        ConfigCache(UniId networkId) {
            super(networkId);
        }
    }

    public abstract static class RecordExtension<SUBCLASS extends PortableModel> extends ObjectRelation<ExtendableRecord, SUBCLASS> {

        RecordExtension(ExtendableRecord record) {
            super(record);
        }

        public ExtendableRecord getRecord() {
            return this.main;
        }
    }

    public static class DeviceInfoExt extends ChildEntity<DeviceInfoExt> {
        public String deviceDesc = "Unknown device";
        public long currBuild = 0L;
        public long latestBuild = 0L;

        public DeviceInfoExt(Device main) {
            super(main);
        }

        public ChildTableMapper<DeviceInfoExt, Device> getAll() {
            return new ChildTableMapper<DeviceInfoExt, Device>(this.main) {

                @Override
                public DeviceInfoExt buildRow(Device value, ColumnResolver resolver) {
                    DeviceInfoExt infoExt = new DeviceInfoExt(value);
                    infoExt.deviceDesc = resolver.readValue("deviceDesc", infoExt.deviceDesc);
                    infoExt.currBuild  = resolver.readValue("currBuild", infoExt.currBuild);
                    infoExt.latestBuild  = resolver.readValue("latestBuild", infoExt.latestBuild);
                    return infoExt;
                }

                @Override
                public void applyFilter(SqlParams where) {
                    putWithTimestamp(where, deviceDesc, "deviceDesc", master.lastUpdateUtc2);
                    putWithTimestamp(where, currBuild, "currBuild", master.lastUpdateUtc2);
                    putWithTimestamp(where, latestBuild, "latestBuild", master.lastUpdateUtc2);
                }

                @Override
                public String getTableName() {
                    return "device.ext.phone";
                }
            };
        }

        @Override
        public TableMapper getMapper() {
            return this.getAll();
        }
    }

    public static class RouterExt extends ChildEntity<RouterExt> {
        public List<UniId> bridgeIds = new ArrayList<>();
        public LinkConfig linkConfig = new LinkConfig();
        public int linkType = 1;

        RouterExt(Device main) {
            super(main);
        }

        public ChildTableMapper<RouterExt, Device> getAll() {
            return new ChildTableMapper<RouterExt, Device>(this.main) {

                @Override
                public RouterExt buildRow(Device value, ColumnResolver resolver) {
                    RouterExt mainExt = new RouterExt(value);
                    // stored as the List.toString() form: "[id1, id2, ...]"
                    String brIds = resolver.readValue("bridgeIds", "[]");
                    // Strips the surrounding brackets and splits on commas; only pieces exactly 36
                    // characters long are parsed, so entries with a leading space after the comma
                    // ("[a, b]") are skipped. An empty list "[]" yields one empty piece, which is
                    // skipped.
                    for (String strId : brIds.substring(1, brIds.length() - 1).split(",")) {
                        if (strId.length() != 36) {
                            continue;
                        }
                        try {
                            mainExt.bridgeIds.add(new UniId(strId));
                        } catch (Throwable e) {}
                    }
                    // The default column value is this instance's own config as JSON, so a missing
                    // column gives a copy of the current link config rather than none.
                    mainExt.linkConfig = mainExt.linkConfig.parse(
                            resolver.readValue("linkConfig", RouterExt.this.linkConfig.toJson()));
                    mainExt.linkType = resolver.readValue("linkType", mainExt.linkType);
                    return mainExt;
                }

                @Override
                public void applyFilter(SqlParams where) {
                    where.putAny(RouterExt.this.bridgeIds.toString(), "bridgeIds");
                }

                @Override
                public String getTableName() {
                    return "device.ext.router";
                }
            };
        }

        @Override
        public TableMapper getMapper() {
            return this.getAll();
        }
    }

    public static class WifiLinkConfig extends LinkConfig {
        public String ssid;
        public String password;

        public WifiLinkConfig() {
            type = "link.wifi";
        }

        @Override
        public LinkConfig parse(String json) {
            try {
                JSONObject object = new JSONObject(json);
                ssid = object.optString("ssid", ssid);
                password = object.optString("psw", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        @Override
        public String toJson() {
            return "{\"type\": \"" + type + "\", \"ssid\":" + JSONObject.quote(ssid) + ",\"psw\":" + JSONObject.quote(password)
                    + "}";
        }

        // a missing value matches null or empty input
        public boolean matches(String ssid, String password) {
            return (this.ssid != null ? this.ssid.equals(ssid) : ssid == null || ssid.length() == 0)
                    && (this.password != null ? this.password.equals(password) : password == null || password.length() == 0);
        }

        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            if (obj instanceof WifiLinkConfig) {
                WifiLinkConfig other = (WifiLinkConfig) obj;
                // Compares type by reference, so two configs are equal only when both hold the
                // same String instance, as with the "link.wifi" literal set in the constructor. A
                // missing ssid or password here matches null or empty on the other side.
                if (type == other.type && (ssid != null ? ssid.equals(other.ssid) : other.ssid == null || other.ssid.length() == 0)
                        && (password != null ? password.equals(other.password) : other.password == null || other.password.length() == 0)) {
                    equal = true;
                }
            }
            return equal;
        }

        @Override
        public Object unwrap() {
            return toJson();
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    public static class LinkConfig implements ValueWrapper {
        public String type = "link.none";

        // returns a config of the concrete link type named in the json
        public LinkConfig parse(String json) {
            LinkConfig config = this;
            try {
                // Sets this object's own type before switching, so on an unknown type this
                // instance is returned carrying that type; a json without "type" gives
                // "link.invalid". On malformed json the exception is printed and this instance is
                // returned unchanged.
                type = new JSONObject(json).optString("type", "link.invalid");
                switch (type) {
                    case "link.wifi":
                        // A wifi type is returned as a new WifiLinkConfig, so callers must use the
                        // returned value rather than the instance parse was called on.
                        config = new WifiLinkConfig().parse(json);
                        break;
                    case "link.none":
                        config = new LinkConfig();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return config;
        }

        @Override
        public Object wrap(Object value) {
            return parse((String) value);
        }

        public String toJson() {
            return "{ \"type\": \"" + type + "\"}";
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LinkConfig)) {
                return false;
            }
            String otherType = ((LinkConfig) obj).type;
            // Equality looks at type only, so any two configs of the same type are equal whatever
            // else they hold.
            return otherType != null ? otherType.equals(type) : type == null;
        }

        @Override
        public Object unwrap() {
            return toJson();
        }
    }

    public static class SlaveExt extends ChildEntity<SlaveExt> {
        public String sn = "SN";
        public long mainFwVer = 0L, latestFwVer = 0L;

        SlaveExt(Device main) {
            super(main);
        }

        public ChildTableMapper<SlaveExt, Device> getAll() {
            return new ChildTableMapper<SlaveExt, Device>(this.main) {

                @Override
                public SlaveExt buildRow(Device value, ColumnResolver resolver) {
                    SlaveExt slave = new SlaveExt(value);
                    slave.sn = resolver.readValue("SN", slave.sn);
                    slave.mainFwVer = resolver.readValue("mainFwVer", slave.mainFwVer);
                    slave.latestFwVer = resolver.readValue("latestFwVer", slave.latestFwVer);
                    return slave;
                }

                @Override
                public void applyFilter(SqlParams where) {
                    putWithTimestamp(where, SlaveExt.this.sn, "SN", master.lastUpdateUtc2);
                    putWithTimestamp(where, SlaveExt.this.mainFwVer, "mainFwVer", master.lastUpdateUtc2);
                    putWithTimestamp(where, SlaveExt.this.latestFwVer, "latestFwVer", master.lastUpdateUtc2);
                }

                @Override
                public String getTableName() {
                    return "device.ext.slave";
                }
            };
        }

        @Override
        public TableMapper getMapper() {
            return this.getAll();
        }
    }

    public static class DeviceExtIndex extends OneToManyExtRelation<UniId, UniId, ChildEntity, Device> {

        public DeviceExtIndex(ChildEntity related) {
            // Uses the network id of the device the related extension belongs to as the fixed
            // "one" key.
            super("networkId", "devId", related, related.clear().networkId);
        }
    }

    /**
     * Extension record attached to a {Device}.
     */
    public static abstract class ChildEntity<SUBCLASS extends PortableModel> extends ObjectRelation<Device, SUBCLASS> {

        ChildEntity(Device main) {
            super(main);
        }
        public Device clear() {
            return this.main;
        }
    }

    public static class DeviceCache extends OneToManyCollection<UniId, UniId, Device> {
        private DeviceExtIndex slaveIndex = null;
        private DeviceExtIndex deviceInfoIndex = null;
        private DeviceExtIndex routerIndex;

        public DeviceCache(Device root) {
            super("networkId", "devId", root, root.networkId);
            slaveIndex      = new DeviceExtIndex(new SlaveExt(template));
            deviceInfoIndex = new DeviceExtIndex(new DeviceInfoExt(template));
            routerIndex     = new DeviceExtIndex(new RouterExt(template));
        }

        // role 0: device info, 2: router, 3: slave
        @Override
        public Device deleteOne(UniId keyValue) {
            Device m = super.deleteOne(keyValue);
            if (m != null) {
                switch (m.role) {
                    case 0:
                        // After removal the device gets back the extension cached for its role, so
                        // the returned copy still carries it; roles other than 0, 2 and 3 get no
                        // extension.
                        m.setExtension((ChildEntity) deviceInfoIndex.getCached(m.devId));
                        break;
                    case 2:
                        m.setExtension((ChildEntity) routerIndex.getCached(m.devId));
                        break;
                    case 3:
                        m.setExtension((ChildEntity) slaveIndex.getCached(m.devId));
                        break;
                }
            }
            return m;
        }

        /**
         * Throws on null; returns null for any role other than 0, 2 or 3.
         */
        public ChildEntity getExtension(Device where) {
            if (where == null) {
                throw new IllegalArgumentException("Cannot get a null device extend config...");
            }
            ChildEntity ext;
            switch (where.role) {
                case 0:
                    ext = deviceInfoIndex.attach(where.devId, where);
                    break;
                case 2:
                    ext = routerIndex.attach(where.devId, where);
                    break;
                case 3:
                    ext = slaveIndex.attach(where.devId, where);
                    break;
                default:
                    ext = null;
            }
            return ext;
        }
        public List<UniId> listByRole(int role) {
            // A row with no key column reads as UniId(0, 0).
            return super.queryKeys((RowMapper<UniId>) (resolver) -> resolver.readValue(this.getManyKey(), new UniId(0, 0)),
                        new SqlParams().put("role", role));
        }
        @Override
        public List<Device> forEach(SqlParams params) {
            List<Device> all = super.forEach(params);
            for (Device device : all) {
                device.setExtension(getExtension(device));
            }
            return all;
        }
        @Override
        public void clear() {
            // The extension indexes are cleared along with the base cache so no extension outlives
            // its device.
            super.clear();
            slaveIndex.clear();
            deviceInfoIndex.clear();
            routerIndex.clear();
        }
        @Override
        public void put(UniId keyValue, Device value) {
            super.put(keyValue, value);
            // A device with no extension only updates the base cache.
            if (value.unwrap() != null) {
                putExtension(keyValue, value.unwrap());
            }
        }
        /**
         * A null extension, or one whose device role is not 0, 2 or 3, is ignored.
         */
        public void putExtension(UniId keyValue, ChildEntity ext) {
            if (ext != null) {
                switch (ext.clear().role) {
                    case 0:
                        deviceInfoIndex.put(keyValue, ext);
                        break;
                    case 2:
                        routerIndex.put(keyValue, ext);
                        break;
                    case 3:
                        slaveIndex.put(keyValue, ext);
                        break;
                }
            }
        }

        @Override
        public void putAll(List<Device> devices) {
            // Extensions are grouped by role so each index takes one batch insert; empty groups
            // are skipped.
            super.putAll(devices);
            List<ChildEntity> exSlave = new ArrayList<>();
            List<ChildEntity> exRouter = new ArrayList<>();
            List<ChildEntity> exInfo = new ArrayList<>();
            ChildEntity ext;
            for (Device d : devices) {
                if ((ext = d.unwrap()) != null) {
                    switch (ext.clear().role) {
                        case 0:
                            exInfo.add(ext);
                            break;
                        case 2:
                            exRouter.add(ext);
                            break;
                        case 3:
                            exSlave.add(ext);
                            break;
                    }
                }
            }
            if (exSlave.size() > 0) slaveIndex.putAll(exSlave);
            if (exRouter.size() > 0) routerIndex.putAll(exRouter);
            if (exInfo.size() > 0) deviceInfoIndex.putAll(exInfo);
        }

        @Override
        public Device getCached(UniId target) {
            Device device = super.getCached(target);
            if (device != null) {
                device.setExtension(getExtension(device));
            }
            return device;
        }
        @Override
        public List<Device> getAll() {
            List<Device> devices = super.getAll();
            for (Device device : devices) {
                device.setExtension(getExtension(device));
            }
            return devices;
        }
        public List<UniId> listIds() {
            return super.queryKeys((RowMapper<UniId>) (resolver) -> resolver.readValue(this.getManyKey(), new UniId(0, 0)),
                    (SqlParams) null);
        }
    }

    public static class Device extends PortableModel {
        public UniId networkId, devId = new UniId(0L, 0L);
        public int       shortId;
        public long      custIcon = -1;
        public ProtocolMessage tlvs = new ProtocolMessage();

        public String name      = "name";
        public int    role      = 4;
        public int    linkType  = -1;
        public int    linkProtVer = 1;
        public int    idProtVer   = 1;
        public int    firmwareVer = 1;
        public int    supports    = 0;
              int     type        = -1;
        public int    tFlag       = 0;

        public JsonConfig prop = new JsonConfig("", true);
        public LinkConfig linkConfig = new LinkConfig();
        private int cachedNetworkIndex = -1;
        public long lastUpdateUtc2 = System.currentTimeMillis();
        public long createUtc      = System.currentTimeMillis();

        private ChildEntity extension = null;


        public Device(UniId networkId) {
            this.networkId = networkId;
        }

        public Device clear() {
            // Deep copy: the ids are cloned so changing them on the copy does not alter this
            // device.
            Device t = (Device) super.clone();
            t.devId = (UniId) this.devId.clone();
            t.networkId = (UniId) this.networkId.clone();
            // The copy receives prop's key object in place of the property map itself.
            t.prop = this.prop.getManyKey();

            return t;
        }
        /**
         * look up property list;
         * @param name property name
         * @param defVal default value;
         * @param <TYPE>
         * @return default value, else typed value;
         */
        @SuppressWarnings("unchecked")
        public <TYPE> TYPE getProp(String name, TYPE defVal) {
            return this.prop.getValue(name, defVal);
        }

        public void setType(int type) { this.type = type; }

        void loadProps(Map<String, Object> data) {
            this.prop.setMap(data);
        }

        public final String getAll() {
            return networkId.toString() + ":" + devId.toString();
        }

        public int copyItem() {
            return this.type;
        }

        /**
         * A null config leaves the device unchanged. The role is read from the config (default 4),
         * not from this device's role field, and only roles 0, 2 and 3 build an extension.
         */
        public void loadFromConfig(JsonDataStore config) {
            if (config == null) {
                return;
            }
            int role = config.readValue("role", 4);
            switch (role) {
                case 0:
                    DeviceInfoExt devInfo = new DeviceInfoExt(this);
                    setExtension(devInfo.getAll().buildRow(this, config));
                    break;
                case 2:
                    RouterExt router = new RouterExt(this);
                    setExtension(router.getAll().buildRow(this, config));
                    break;
                case 3:
                    SlaveExt slaveExt = new SlaveExt(this);
                    setExtension(slaveExt.getAll().buildRow(this, config));
                    break;
                default:
                    break;
            }
        }

        public void setExtension(ChildEntity slaveExt) {
            this.extension = slaveExt;
        }

        @Override
        public Object clone() {
            return clear();
        }

        public long getUniqueKey() {
            // Packs the devId hash into the upper 32 bits and shortId into the lower 32; masking
            // with 0xffffffffL keeps a negative shortId from sign-extending over the hash. For
            // example, hash 1 and shortId -1 give 0x00000001FFFFFFFF.
            return (long) devId.hashCode() <<32 | ((long) shortId) & 0xffffffffL;
        }

        public boolean isPaired() {
            // Paired when the link type is 5 or a non-empty "pId" property is present.
            return linkType == 5 || !"".equals(getProp("pId", ""));
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Device devRec = (Device) obj;
            // Equality and hashCode both use networkId, devId and shortId only, so they stay
            // consistent.
            return shortId == devRec.shortId &&
                    (networkId != null ? networkId.equals(devRec.networkId) : devRec.networkId == null) &&
                    (devId != null ? devId.equals(devRec.devId) : devRec.devId == null);
        }

        public UniId getOrm() {
            return prop.getUniId("pId", (UniId) null);
        }

        @Override
        public TableMapper<Device> getMapper() {
            return new TableMapper<Device>() {
                @Override
                public Device mapCursor(ColumnResolver resolver) {
                    // The new device starts from a clone of this network id so a missing column
                    // does not share this instance's id.
                    Device t = new Device((UniId) Device.this.networkId.clone());
                    t.networkId = resolver.readValue("networkId", t.networkId);
                    t.devId = resolver.readValue("devId", t.devId);
                    t.shortId = resolver.readValue("shortId", t.shortId);
                    t.custIcon = resolver.readValue("custIcon", t.custIcon);
                    t.tlvs = resolver.readValue("tlvs", t.tlvs);
                    t.name = resolver.readValue("name", t.name);
                    t.role = resolver.readValue("role", t.role);
                    t.type = resolver.readValue("type", t.type);
                    t.tFlag = resolver.readValue("tFlag", t.tFlag);
                    t.supports = resolver.readValue("supports", t.supports);
                    t.linkType = resolver.readValue("linkType", t.linkType);
                    t.linkProtVer = resolver.readValue("linkProtVer", t.linkProtVer);
                    t.idProtVer = resolver.readValue("idProtVer", t.idProtVer);
                    t.firmwareVer = resolver.readValue("firmwareVer", t.firmwareVer);
                    t.lastUpdateUtc2 = resolver.readValue("lastUpdateUtc", t.lastUpdateUtc2);
                    t.createUtc = resolver.readValue("createUtc", t.createUtc);
                    // A null link config falls back to "{}", which parse treats as type
                    // "link.invalid".
                    t.linkConfig = t.linkConfig.parse(
                            resolver.readValue("linkConfig",
                                    t.linkConfig != null ? t.linkConfig.toJson() : "{}"));
                    t.prop = resolver.readValue("prop", t.prop);
                    return t;
                }

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo("device.baseInfo", new String[] {"networkId", "devId"});
                }

                @Override
                public void applyTo(SqlParams params, boolean withKeys, boolean all) {
                        // networkId is always written; devId is added for key or full writes, the
                        // other columns only for full writes.
                        params.putAny(networkId, "networkId");
                        if (withKeys || all) {
                            params.putAny(devId, "devId");
                        }
                        if (all) {
                            params.putAny(shortId, "shortId");
                            params.putAny(tlvs, "tlvs");
                            putWithTimestamp(params, custIcon, "custIcon", lastUpdateUtc2);
                            putWithTimestamp(params, name, "name", lastUpdateUtc2);
                            putWithTimestamp(params, role, "role", lastUpdateUtc2);
                            putWithTimestamp(params, type, "type", lastUpdateUtc2);
                            putWithTimestamp(params, supports, "supports", lastUpdateUtc2);
                            putWithTimestamp(params, tFlag, "tFlag", lastUpdateUtc2);
                            putWithTimestamp(params, linkType, "linkType", lastUpdateUtc2);
                            putWithTimestamp(params, linkProtVer, "linkProtVer", lastUpdateUtc2);
                            putWithTimestamp(params, idProtVer, "idProtVer", lastUpdateUtc2);
                            putWithTimestamp(params, firmwareVer, "firmwareVer", lastUpdateUtc2);
                            params.putAny(lastUpdateUtc2, "lastUpdateUtc");
                            params.putAny(createUtc, "createUtc");
                            putWithTimestamp(params, linkConfig, "linkConfig", lastUpdateUtc2);
                            params.putAny(prop, "prop");
                        }
                }
            };
        }

        public boolean isRoleValid() {
            // Only link types 0 to 4 count as valid.
            return this.linkType >= 0 && this.linkType <= 4;
        }

        @Override
        public int hashCode() {
            int result = networkId != null ? networkId.hashCode() : 0;
            result = 31 * result + (devId != null ? devId.hashCode() : 0);
            result =  31 * result + shortId;
            return result;
        }

        // falls back to the device type when the network gives no index
        public int getNetworkIndex() {
            // -1 marks an index not yet fetched; it stays -1 while the network is unknown, so the
            // lookup runs again on the next call.
            if (this.cachedNetworkIndex == -1) {
                GlobalNetwork network   = CoreData.getInstance().networkManager.getNetwork(this.networkId);
                if (network != null) this.cachedNetworkIndex = network.getDeviceLevel(this);
            }
            // A negative index falls back to the device type.
            return this.cachedNetworkIndex >= 0 ? this.cachedNetworkIndex : this.type;
        }

        public boolean isTFlagSet() {
            // Tests bit 1 (value 2) of tFlag.
            return (this.tFlag & 2) == 2;
        }

        public ChildEntity unwrap() {
            return this.extension;
        }
    }

    public static class ProtocolMessage implements ValueWrapper<byte[], ProtocolMessage> {
        public DynamicMessage message = new DynamicMessage();

        public long getLongOrDefault(int tag, long defValue) {
            return message.getLongOrDefault(tag, defValue);
        }

        public TlvBase getTlv(int tag) {
            return message.tlvs.get(tag);
        }

        @Override
        public ProtocolMessage wrap(byte[] data) {
            message = DynamicMessage.fromBytes(data);
            return this;
        }

        public byte[] toBytes() {
            return message.toBytes();
        }

        @Override
        public Object unwrap() {
            return toBytes();
        }

        @Override
        public String toString() {
            return message != null ? message.toString() : "";
        }
    }

    public static class GroupMapCache extends ManyToManyCollection<UniId, Integer, GroupMap> {

        public GroupMapCache(GroupMap template) {
            super("devId", "groupIdx", template);
        }

        public GroupMap find(UniId devId, int groupIdx) {
            // Passing a null group index leaves the group out of the pair filter, so this matches
            // by devId and shortId alone.
            return find(devId, null, groupIdx);
        }

        public GroupMap find(UniId devId, Integer groupIdx, int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            List<GroupMap> sList = this.queryByPair(devId, groupIdx, params);
            if (sList != null) {
                // When several rows match, the first one is returned.
                if (sList.size() > 1) {
                }
                // Returns null when no row matches or the query returns null.
                if(sList.size() > 0) return sList.get(0);
            }
            return null;
        }

        public List<GroupMap> listByShortId(int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            // Null keys on both sides filter on shortId alone.
            List<GroupMap> sList = this.queryByPair(null, null, params);
            return sList;
        }

        public int getDevIdByShortId(int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            return this.queryInt(params, null, "devId");
        }

        public List<UniId> listDevIdsByShortId(int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            return this.queryValues(null, null, params, "devId", (resolver) -> {
                return resolver.readValue("devId", new UniId(0, 0));
            }, true);
        }
    }

    public static class GroupMap extends PortableModel<GroupMap> {

        public int groupIdx, shortId;
        public UniId devId = new UniId(0L, 0L);
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId networkId;

        public GroupMap(UniId networkId) {
            this.networkId = networkId;
        }

        @Override public boolean equals(Object obj) {
            // Equality uses devId only while hashCode uses shortId, so equal maps with different
            // shortIds hash differently.
            return obj instanceof GroupMap && this.devId.equals(((GroupMap) obj).devId);
        }

        @Override
        public TableMapper<GroupMap> getMapper() {
            return new TableMapper() {
                @Override
                public GroupMap mapCursor(ColumnResolver resolver) {
                    // A missing networkId column keeps a clone of this map's network id.
                    GroupMap on = new GroupMap((UniId) networkId.clone());
                    on.networkId = resolver.readValue("networkId", on.networkId);
                    on.devId = resolver.readValue("devId", on.devId);
                    on.groupIdx = resolver.readValue("groupIdx", on.groupIdx);
                    on.shortId = resolver.readValue("shortId", on.shortId);
                    on.lastUpdateUtc = resolver.readValue("lastUpdateUtc", on.lastUpdateUtc);
                    return on;
                }

                 @Override
                 public TableInfo getTableInfo() {
                     return new TableInfo("device.group.map", new String[] {"networkId", "devId", "groupIdx"});
                 }

                 @Override
                 public void applyTo(SqlParams pack, boolean withKeys, boolean all) {
                    pack.putAny(networkId, "networkId");
                    // devId and groupIdx are written for key or full writes; shortId and the
                    // timestamp only for full writes.
                    if (withKeys || all) {
                        pack.putAny(devId, "devId");
                        pack.putAny(groupIdx, "groupIdx");
                    }
                    if (all) {
                        pack.putAny(shortId, "shortId");
                        pack.putAny(lastUpdateUtc, "lastUpdateUtc");
                    }
                 }
            };
        }

        @Override public int hashCode() {
            return shortId;
        }
    }

    public static class DevNetworkIndex extends OneToManyCollection<UniId, UniId, LocalEnd> {

        public DevNetworkIndex(LocalEnd filterTemplate) {
            super("networkId", "devId", filterTemplate, filterTemplate.networkId);
        }
    }
}
