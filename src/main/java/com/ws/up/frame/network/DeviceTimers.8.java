package com.ws.up.frame.network;

import android.util.Base64;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ws.up.base.protocol.Messages.DynamicMessage;
import com.ws.up.frame.UniId;
import com.ws.utils.PortableOrm.ManyToManyCollection;
import com.ws.utils.PortableOrm.ObjectRelation;
import com.ws.utils.PortableOrm.OneToManyCollection;
import com.ws.utils.PortableOrm.PortableModel;
import com.ws.utils.PortableOrm.TableMapper;
import com.ws.utils.PortableOrm.ValueWrapper;
import com.ws.utils.Util;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTimers {
    private static final String TAG = DeviceTimers.class.getSimpleName();

    public static class ConfigCache extends LocalEvent {
        ConfigCache(UniId id) {
            super(id);
        }
    }

    public abstract static class LocalLink<SUBCLASS extends PortableModel> extends ObjectRelation<Device, SUBCLASS> {
        LocalLink(Device device) {
            super(device);
        }

        public Device getDevice() {
            return (Device) parent;
        }
    }

    /**
     * Group configuration stored per device in "device.groupConf".
     */
    public static class GroupConf extends PortableModel {
        public UniId devId = new UniId(0L, 0L);
        public int supportedGroups = 10;
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId networkId;

        GroupConf(UniId networkId) {
            this.networkId = networkId;
        }

        public GroupConf copy() {
            // The super.clone copy is shallow, so both identifiers are cloned again here.
            // Otherwise the copy would share mutable UniId objects with the original.
            GroupConf copy = (GroupConf) super.clone();
            copy.networkId = (UniId) networkId.clone();
            copy.devId = (UniId) devId.clone();
            return copy;
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public TableMapper<GroupConf> getMapper() {
            return new TableMapper() {
                public GroupConf readRecord(TableMapper.ColumnResolver cols) {
                    // This is a prototype for reading rows. Each row starts from this instance's
                    // networkId, which a stored column then overrides.
                    GroupConf record = new GroupConf((UniId) GroupConf.this.networkId.clone());
                    record.networkId = cols.readValue("networkId", record.networkId);
                    record.devId = cols.readValue("devId", record.devId);
                    record.supportedGroups = cols.readValue("supportedGroups", Integer.valueOf(record.supportedGroups)).intValue();
                    record.lastUpdateUtc = cols.readValue("lastUpdateUtc", Long.valueOf(record.lastUpdateUtc)).longValue();
                    return record;
                }

                @Override
                public TableMapper.TableInfo getTableInfo() {
                    // The key columns are networkId and devId, so there is one row per device
                    // within a network.
                    return new TableMapper.TableInfo("device.groupConf", new String[]{"networkId", "devId"});
                }

                @Override
                public void applyTo(TableMapper.SqlParams params, boolean whereClause, boolean fullRecord) {
                    // networkId is always bound. devId is added for a where clause or a full
                    // record. The data columns are added only for a full record, so a partial bind
                    // selects a whole network.
                    params.putAny(GroupConf.this.networkId, "networkId");
                    if (whereClause || fullRecord) {
                        params.putAny(GroupConf.this.devId, "devId");
                    }
                    if (fullRecord) {
                        params.putAny(Integer.valueOf(GroupConf.this.supportedGroups), "supportedGroups");
                        params.putAny(Long.valueOf(GroupConf.this.lastUpdateUtc), "lastUpdateUtc");
                    }
                }

                @Override
                public PortableModel mapCursor(TableMapper.ColumnResolver cols) {
                    return readRecord(cols);
                }
            };
        }
    }

    /**
     * Users of a network and the permissions granted to them.
     */
    public static class UserAuth {
        public UniId networkId;
        public Permissions permissions;
        public Users users;

        static {
            // Each table is registered once, when the class is initialised. The zero ids only
            // satisfy the constructors.
            new User(new UniId(0L, 0L)).registerTable();
            new Permission(new UniId(0L, 0L)).registerTable();
        }

        public UserAuth(UniId networkId) {
            this.networkId = networkId;
            permissions = new Permissions(new Permission(this.networkId));
            users = new Users(new User(this.networkId));
        }

        public class Permissions extends ManyToManyCollection<UniId, UniId, Permission> {
            public Permissions(Permission permission) {
                super("userId", "authId", permission);
            }
        }

        public static class Permission extends PortableModel<Permission> {
            public UniId userId = new UniId(0L, 0L);
            public UniId authId = new UniId(0L, 0L);
            public String targetType = "";
            public String permission = "network.user.permission.none";
            public UniId networkId;

            public Permission(UniId networkId) {
                this.networkId = networkId;
            }

            @Override
            public TableMapper<Permission> getMapper() {
                return new TableMapper() {
                    public UserAuth.Permission readRecord(TableMapper.ColumnResolver cols) {
                        UserAuth.Permission record = new UserAuth.Permission((UniId) UserAuth.Permission.this.networkId.clone());
                        record.networkId = cols.readValue("networkId", record.networkId);
                        record.userId = cols.readValue("userId", record.userId);
                        record.authId = cols.readValue("authId", record.authId);
                        record.targetType = cols.readValue("targetType", record.targetType);
                        record.permission = cols.readValue("permission", record.permission);
                        return record;
                    }

                    @Override
                    public TableMapper.TableInfo getTableInfo() {
                        // A permission row is keyed by network, user and authority, so a user can
                        // hold several authorities.
                        return new TableMapper.TableInfo("userAuth.permissions",
                                new String[]{"networkId", "userId", "authId"});
                    }

                    @Override
                    public void applyTo(TableMapper.SqlParams params, boolean whereClause, boolean fullRecord) {
                        params.putAny(UserAuth.Permission.this.networkId, "networkId");
                        if (whereClause || fullRecord) {
                            params.putAny(UserAuth.Permission.this.userId, "userId");
                            params.putAny(UserAuth.Permission.this.authId, "authId");
                        }
                        if (fullRecord) {
                            params.putAny((Object) UserAuth.Permission.this.targetType, "targetType");
                            params.putAny((Object) UserAuth.Permission.this.permission, "permission");
                        }
                    }

                    @Override
                    public PortableModel mapCursor(TableMapper.ColumnResolver cols) {
                        return readRecord(cols);
                    }
                };
            }
        }

        public static class Users extends OneToManyCollection<UniId, UniId, User> {
            public Users(User user) {
                // Users are grouped by networkId and identified within a network by userId.
                super("networkId", "userId", user, user.networkId);
            }
        }

        public static class User extends PortableModel<User> {
            public UniId networkId = null;
            public UniId userId = new UniId(0L, 0L);
            public String role = "network.user.role.guest";
            public String userInfo = "{}";

            User(UniId networkId) {
                this.networkId = networkId;
            }

            User(UniId userId, UniId networkId, String role) {
                this.networkId = networkId;
                this.userId = userId;
                this.role = role;
            }

            /**
             * Returns the e-mail address from the user info, else the phone number, else null.
             */
            public String getContact() {
                String contact = null;
                // Invalid JSON gives null, the same as when neither key is present. An email entry
                // wins over a phone entry.
                if (userInfo != null) {
                    try {
                        JSONObject object = new JSONObject(userInfo);
                        if (object.has("email")) {
                            contact = object.getString("email");
                        } else if (object.has("phone")) {
                            contact = object.getString("phone");
                        }
                    } catch (JSONException e) {}
                }
                return contact;
            }

            /**
             * Returns the end time of the share, or 0 if none is configured.
             */
            public long getShareEndUtc() {
                long endUtc = 0L;
                try {
                    JSONObject object = new JSONObject(userInfo);
                    // shareConfig is stored as a JSON string nested inside userInfo, so it is
                    // parsed a second time. A missing or invalid value gives 0. A null userInfo
                    // throws NullPointerException, which is not caught here.
                    endUtc = new JSONObject(object.getString("shareConfig")).getLong("endUtc");
                } catch (JSONException e) {}
                return endUtc;
            }

            public boolean isUnlimitedShare() {
                return getShareEndUtc() <= 0L;
            }

            public boolean isShareActive() {
                long endUtc = getShareEndUtc();
                // An end time of zero or less means the share does not expire. Otherwise the share
                // is active until that millisecond, measured against System.currentTimeMillis.
                return endUtc <= 0L || endUtc > System.currentTimeMillis();
            }

            @Override
            public TableMapper<User> getMapper() {
                return new TableMapper() {
                    public User readRecord(TableMapper.ColumnResolver cols) {
                        // A null networkId on the prototype makes this throw NullPointerException
                        // when rows are read.
                        User record = new User((UniId) User.this.networkId.clone());
                        record.networkId = cols.readValue("networkId", record.networkId);
                        record.userId = cols.readValue("userId", record.userId);
                        record.role = cols.readValue("role", record.role);
                        record.userInfo = cols.readValue("userInfo", record.userInfo);
                        return record;
                    }

                    @Override
                    public TableMapper.TableInfo getTableInfo() {
                        return new TableMapper.TableInfo("userAuth.users", new String[]{"networkId", "userId"});
                    }

                    @Override
                    public void applyTo(TableMapper.SqlParams params, boolean whereClause, boolean fullRecord) {
                        params.putAny(User.this.networkId, "networkId");
                        if (whereClause || fullRecord) {
                            params.putAny(User.this.userId, "userId");
                        }
                        if (fullRecord) {
                            params.putAny((Object) User.this.role, "role");
                            params.putAny((Object) User.this.userInfo, "userInfo");
                        }
                    }

                    @Override
                    public PortableModel mapCursor(TableMapper.ColumnResolver cols) {
                        return readRecord(cols);
                    }
                };
            }
        }
    }

    /**
     * Configuration held as a JSON string; optionally keeps the parsed object cached.
     */
    public static class JsonConfig implements ValueWrapper, Cloneable {
        private JSONObject cachedJson;
        private String json = "{}";
        private boolean cacheParsed = false;

        public JsonConfig(String json) {
            this(json, false);
        }

        public JsonConfig(String json, boolean cacheParsed) {
            this.json = json;
            // Null or empty input becomes an empty object, so json is non-null after construction.
            if (this.json == null || this.json.length() < 1) {
                this.json = "{}";
            }
            this.cacheParsed = cacheParsed;
        }

        public static Integer asInteger(Object value, Integer defaultValue) {
            Long longValue = asLong(value, (Long) null);
            // When the value is absent or of another type, defaultValue is unboxed here, so a null
            // default throws NullPointerException. A long outside int range keeps only its low 32
            // bits, so 0x1_0000_0005 becomes 5.
            return longValue != null ? longValue.intValue() : defaultValue.intValue();
        }

        // strings are read as hex numbers, matching how longs are stored
        public static Long asLong(Object value, Long defaultValue) {
            // Whole-number JSON values come back as Integer or Long and fractional ones as Double,
            // which is truncated toward zero. A string is parsed in base 16, so "ff" gives 255 and
            // "-1" gives -1. A string that is not valid hex throws NumberFormatException instead
            // of returning the default.
            return value instanceof Integer ? Long.valueOf(((Integer) value).longValue())
                    : value instanceof Long ? (Long) value
                    : value instanceof Double ? Long.valueOf(((Double) value).longValue())
                    : value instanceof String ? Long.valueOf((String) value, 16) : defaultValue;
        }

        public static String asString(Object value, String defaultValue) {
            return value instanceof String ? (String) value : defaultValue;
        }

        /**
         * Merges the given entries into the JSON string and returns the result.
         */
        public static String mergeJson(Map<String, Object> map, String json) {
            String merged;
            // Text shorter than two characters cannot hold even "{}", so it is replaced by an
            // empty object.
            if (json != null && json.length() >= 2) {
                merged = json;
            } else {
                merged = "{}";
            }
            // With a null map the input is returned as is, apart from the short-text fallback
            // above.
            if (map != null) {
                JSONObject object = new JSONObject();
                try {
                    // If the stored text does not parse, the merge starts from an empty object.
                    // The result then holds only the new entries, and the old content is dropped.
                    object = new JSONObject(merged);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                try {
                    for (String key : map.keySet()) {
                        Object value = encodeValue(key, map.get(key));
                        // Maps and lists get their values encoded in place before they are
                        // wrapped. This mutates the caller's collection. Only one level is
                        // encoded, so byte arrays or longs nested deeper are passed to org.json
                        // unchanged.
                        if (value instanceof Map) {
                            for (String subKey : (Set<String>) ((Map) value).keySet()) {
                                ((Map) value).put(subKey, encodeValue(subKey, ((Map) value).get(subKey)));
                            }
                            value = new JSONObject((Map) value);
                        } else if (value instanceof List) {
                            for (int i = 0; i < ((List) value).size(); i++) {
                                ((List) value).set(i, encodeValue("" + i, ((List) value).get(i)));
                            }
                            value = new JSONArray((List) value);
                        }
                        if (value == null) {
                            value = JSONObject.NULL;
                        }
                        object.put(key, value);
                    }
                    // If any put fails, the whole merge is discarded and the previous text is
                    // returned.
                    merged = object.toString();
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            return merged;
        }

        public static byte[] asBytes(Object value, byte[] defaultValue) {
            try {
                if (value instanceof String) {
                    // A string that is not valid Base64 throws IllegalArgumentException, and the
                    // given default is returned.
                    defaultValue = Base64.decode((String) value, 0);
                }
            } catch (IllegalArgumentException e) {
                ThrowableExtension.printStackTrace(e);
            }
            return defaultValue;
        }

        // byte arrays become Base64 strings and longs hex strings
        private static Object encodeValue(String key, Object value) {
            if (value == null) {
                // A null value stays null here. mergeJson then writes it as JSONObject.NULL, so
                // the key is kept with a JSON null rather than being removed.
                value = null;
            } else if (value instanceof byte[]) {
                // Byte arrays are stored as Base64 text using the default flags, the 0 argument.
                // asBytes decodes with the same flags.
                value = new String(Base64.encode((byte[]) value, 0));
            } else if (value instanceof Long) {
                // Longs are written as hex text, so 255L is stored as "ff" and -1L as "-1". asLong
                // reads such a string back with radix 16. Integers, Shorts and Bytes stay plain
                // JSON numbers.
                value = Long.toString(((Long) value).longValue(), 16);
            } else if (!(value instanceof String) && !(value instanceof Double) && !(value instanceof Integer)
                    && !(value instanceof Short) && !(value instanceof Byte) && !(value instanceof Map) && !(value instanceof List)
                    && !(value instanceof JSONObject) && value instanceof JSONArray) {}
            return value;
        }

        public UniId getUniId(String key, UniId id) {
            try {
                // The stored value must be a string. Any other type throws ClassCastException
                // inside the try, and the given id is returned.
                String value = (String) get(key, (Object) null);
                if (value != null && value.length() > 0) {
                    id = new UniId(value);
                }
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
            }
            return id;
        }

        public final JsonConfig setSlot(int slot, SlotConfig slotConfig) {
            // Passing null stores a JSON null under the slot key. getSlot then returns the
            // default, because getMap only handles strings and objects.
            return putMap("slot" + slot, slotConfig != null ? slotConfig.toMap() : null);
        }

        public final JsonConfig setTlv(DynamicMessage tlv) {
            // The message is stored as bytes, so it is saved as Base64 text. getTlv reverses this
            // with DynamicMessage.parse.
            put("tlv", tlv.toBytes());
            return this;
        }

        public final JsonConfig setRemoteConfig(RemoteConfig remoteConfig) {
            return putMap("rmConf", remoteConfig != null ? remoteConfig.toMap() : null);
        }

        public final JsonConfig setTriggerSensorConfig(TriggerSensorConfig sensorConfig) {
            return putMap("trigSensorConf", sensorConfig != null ? sensorConfig.toMap() : null);
        }

        public JsonConfig setJson(String json) {
            // A null argument is ignored, so json keeps its previous text. Unlike the constructor,
            // an empty string is accepted as is. The cache is not cleared here.
            if (json instanceof String) {
                this.json = json;
            }
            return this;
        }

        public JsonConfig put(String key, Object value) {
            // Each put re-parses and re-serialises the whole JSON string, so setting several keys
            // one by one costs a full parse per key.
            putAll(new HashMap<String, Object>() {
                {
                    // The value is encoded here, and mergeJson encodes it again. A second pass
                    // leaves the already-encoded strings unchanged, so a Long is not hex-converted
                    // twice.
                    put(key, com.ws.up.frame.network.DeviceTimers.JsonConfig.encodeValue(key, value));
                }
            });
            return this;
        }

        public final JsonConfig putMap(String key, Map<String, Object> map) {
            return put(key, (Object) map);
        }

        @Override
        public Object fromValue(Object value) {
            return setJson((String) value);
        }

        public JSONObject toJsonObject() {
            try {
                // This always re-parses and overwrites the cache, even when cacheParsed is false.
                // On a parse failure it returns an empty object and never null.
                cachedJson = new JSONObject(json);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                cachedJson = new JSONObject();
            }
            return cachedJson;
        }

        public void putAll(Map<String, Object> map) {
            // The cached parse is dropped before the text changes, so get with cacheParsed never
            // reads a stale object.
            cachedJson = null;
            json = mergeJson(map, json);
        }

        public byte[] getBytes(String key, byte[] defaultValue) {
            return asBytes(get(key, (Object) null), defaultValue);
        }

        public final DynamicMessage getTlv(DynamicMessage defaultTlv) {
            byte[] bytes = getBytes("tlv", (byte[]) null);
            return bytes != null ? DynamicMessage.parse(bytes) : defaultTlv;
        }

        public final RemoteConfig getRemoteConfig(RemoteConfig defaultConfig) {
            Map<String, Object> map = getMap("rmConf", null);
            return map != null ? new RemoteConfig().fromMap(map) : defaultConfig;
        }

        public final SlotConfig getSlot(int slot, SlotConfig defaultSlot) {
            Map<String, Object> map = getMap("slot" + slot, null);
            return map != null ? new SlotConfig().fromMap(map) : defaultSlot;
        }

        public final TriggerSensorConfig getTriggerSensorConfig(TriggerSensorConfig defaultConfig) {
            Map<String, Object> map = getMap("trigSensorConf", null);
            return map != null ? new TriggerSensorConfig().fromMap(map) : defaultConfig;
        }

        protected <TYPE> TYPE get(String key, TYPE defaultValue) {
            // Text of length 2 or less is treated as empty, which includes "{}". Every key then
            // yields the default without any parsing.
            if (json != null && json.length() > 2) {
                // With cacheParsed the text is parsed once and reused until putAll clears the
                // cache. Text that fails to parse is cached as an empty object, so every key
                // returns its default.
                if (cacheParsed && cachedJson == null) {
                    try {
                        cachedJson = new JSONObject(json);
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                        cachedJson = new JSONObject();
                    }
                }
                try {
                    JSONObject object;
                    if (cacheParsed) {
                        object = cachedJson;
                    } else {
                        object = new JSONObject(json);
                    }
                    Object value;
                    if (object.has(key)) {
                        value = object.get(key);
                    } else {
                        value = null;
                    }
                    // A JSON null is JSONObject.NULL, not Java null, so it replaces the default.
                    // The cast is unchecked, so a type mismatch only fails later at the caller.
                    if (value != null) {
                        defaultValue = (TYPE) value;
                    }
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            return defaultValue;
        }

        public Map<String, Object> toMap() {
            JSONObject object = toJsonObject();
            if (object != null) {
                try {
                    return Util.toMap(object);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            return new HashMap<>();
        }

        public final Map<String, Object> getMap(String key, Map<String, Object> map) {
            Object value = get(key, (Object) null);
            if (value != null) {
                try {
                    // A nested map may come back as a JSON string, which is parsed as UTF-8, or as
                    // an embedded object. Other value types leave the passed default in place.
                    if (value instanceof String) {
                        map = Util.parseMap((String) value, "UTF-8");
                    } else if (value instanceof JSONObject) {
                        map = Util.fillMap(new HashMap<String, Object>(), (JSONObject) value);
                    }
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            return map;
        }

        public final JsonConfig setRemotePayloadConfig(RemoteConfig remoteConfig) {
            return putMap("rmPayloadConf", remoteConfig != null ? remoteConfig.toMap() : null);
        }

        public String getJson() {
            return json;
        }

        @Override
        protected Object clone() {
            return copy();
        }

        public final RemoteConfig getRemotePayloadConfig(RemoteConfig defaultConfig) {
            Map<String, Object> map = getMap("rmPayloadConf", null);
            return map != null ? new RemoteConfig().fromMap(map) : defaultConfig;
        }

        protected JsonConfig copy() {
            return new JsonConfig(json, cacheParsed);
        }

        @Override
        public Object toValue() {
            return getJson();
        }

        @Override
        public String toString() {
            return json;
        }

        public static class TriggerSensorConfig extends ConfigBase<TriggerSensorConfig> {
            public byte type = 0;
            public byte openCmd = 0;
            public byte openParam = 0;
            public byte closeCmd = 0;
            public byte closeParam = 0;
            public byte delay = 0;

            public TriggerSensorConfig fromMap(Map<String, Object> map) {
                // Fields are bytes, so stored values outside the byte range are truncated. For
                // example, 200 reads back as -56.
                type = JsonConfig.asInteger(map.get("type"), Integer.valueOf(0)).byteValue();
                openCmd = JsonConfig.asInteger(map.get("oCmd"), Integer.valueOf(0)).byteValue();
                openParam = JsonConfig.asInteger(map.get("oPara"), Integer.valueOf(0)).byteValue();
                closeCmd = JsonConfig.asInteger(map.get("cCmd"), Integer.valueOf(0)).byteValue();
                closeParam = JsonConfig.asInteger(map.get("cPara"), Integer.valueOf(0)).byteValue();
                delay = JsonConfig.asInteger(map.get("delay"), Integer.valueOf(0)).byteValue();
                return this;
            }

            public Map<String, Object> toMap() {
                return new HashMap<String, Object>() {
                    {
                        put("type", TriggerSensorConfig.this.type);
                        put("oCmd", TriggerSensorConfig.this.openCmd);
                        put("oPara", TriggerSensorConfig.this.openParam);
                        put("cCmd", TriggerSensorConfig.this.closeCmd);
                        put("cPara", TriggerSensorConfig.this.closeParam);
                        put("delay", TriggerSensorConfig.this.delay);
                    }
                };
            }
        }

        public static class SlotConfig extends ConfigBase<SlotConfig> {
            public String name = null;
            public long icon = -1L;
            public int type = -1;

            public SlotConfig fromMap(Map<String, Object> map) {
                name = JsonConfig.asString(map.get("name"), (String) null);
                // Icons are written as a Long, which becomes hex text. asLong parses that text
                // back with radix 16.
                icon = JsonConfig.asLong(map.get("icon"), Long.valueOf(-1L));
                type = JsonConfig.asInteger(map.get("type"), Integer.valueOf(-1));
                return this;
            }

            public Map<String, Object> toMap() {
                return new HashMap<String, Object>() {
                    {
                        put("name", SlotConfig.this.name);
                        put("icon", SlotConfig.this.icon);
                        put("type", SlotConfig.this.type);
                    }
                };
            }
        }

        public static class RemoteConfig extends ConfigBase<RemoteConfig> {
            public int type = -1;
            public String brand = null;
            public String model = null;
            public String manufacturer = "HXD";
            public int index = -1;
            public byte[] code = null;
            public int version = -1;

            public RemoteConfig fromMap(Map<String, Object> map) {
                // Unlike the other fields, a missing type keeps the current value. On a fresh
                // instance that is -1, which matches what toMap leaves out.
                type = JsonConfig.asInteger(map.get("type"), Integer.valueOf(type));
                brand = JsonConfig.asString(map.get("brand"), (String) null);
                model = JsonConfig.asString(map.get("model"), (String) null);
                // A missing "manu" key yields null, not the "HXD" field default.
                manufacturer = JsonConfig.asString(map.get("manu"), (String) null);
                index = JsonConfig.asInteger(map.get("index"), Integer.valueOf(-1));
                code = JsonConfig.asBytes(map.get("code"), (byte[]) null);
                version = JsonConfig.asInteger(map.get("ver"), Integer.valueOf(-1));
                return this;
            }

            public Map<String, Object> toMap() {
                return new HashMap<String, Object>() {
                    {
                        // a negative type means not set and is left out
                        if (RemoteConfig.this.type >= 0) {
                            put("type", RemoteConfig.this.type);
                        }
                        put("brand", RemoteConfig.this.brand);
                        put("model", RemoteConfig.this.model);
                        put("manu", RemoteConfig.this.manufacturer);
                        put("index", RemoteConfig.this.index);
                        // A null code becomes a JSON null. A non-null code is written as Base64
                        // text.
                        put("code", RemoteConfig.this.code);
                        put("ver", RemoteConfig.this.version);
                    }
                };
            }

            @Override
            public String toString() {
                return "RemoteConfig{type=" + type + ", brand='" + brand + "', model='" + model + "', manu='" + manufacturer + "', index="
                        + index + ", code=" + Arrays.toString(code) + ", ver=" + version + "}";
            }
        }

        public abstract static class ConfigBase<TYPE> {}
    }
}
