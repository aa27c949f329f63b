/*
 * Defines persistence models and keyed collections for per-device run records, their timer entries
 * and the extension rows attached to those entries, all built on the portable ORM base classes. A
 * DeviceRunRecord owns a HistoryIndex of NetworkEntry rows for one device. That index keeps a
 * RemoteInvokeIndex of RemoteNetworkUnit configs beside it and attaches the matching config to
 * each entry it hands out, for type 0 only. RemoteNetworkUnit turns an entry plus its action into
 * alarm or length-prefixed command structures, and can decode its stored command bytes back into
 * an action. Each persisted type supplies a mapper that names its table and columns.
 */
package com.ws.up.frame.network;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.LengthFramed;
import com.ws.up.frame.network.ValueItem;
import com.ws.up.base.protocol.Wrapper;
import com.ws.up.base.protocol.table.ValueTable;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.utils.BaseSaveable;
import com.ws.utils.ByteReader;
import com.ws.utils.DayBucket;
import com.ws.utils.PortableOrm.ChildTableMapper;
import com.ws.utils.PortableOrm.Filter;
import com.ws.utils.PortableOrm.ManyToManyCollection;
import com.ws.utils.PortableOrm.ObjectRelation;
import com.ws.utils.PortableOrm.OneToManyCollection;
import com.ws.utils.PortableOrm.OneToManyExtRelation;
import com.ws.utils.PortableOrm.PortableModel;
import com.ws.utils.PortableOrm.TableMapper;
import com.ws.utils.PortableOrm.ValueWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Only a holder for static nested types; it has no fields or methods of its own.
 */
public class NetworkEntities {

    /**
     * Records keyed by the targetId and type columns, where new records take their ownerId from
     * the template given to the constructor.
     */
    public static class TargetRecordCache extends ManyToManyCollection<UniId, String, TargetRecord> {
        public TargetRecordCache(TargetTemplate template) {
            super("targetId", "type", template);
            // 1800000 ms is 30 minutes, the expiry applied to cached records.
            setExpireMs(1800000L);
        }

        @Override
        public TargetRecord get(UniId targetId, String type) {
            // A cache miss returns null without calling the inherited get, so only pairs already
            // cached reach super.get.
            return getCached(targetId, type) == null ? null : super.get(targetId, type);
        }

        public void record(UniId targetId, String type, long utc, RecordData data) {
            // The record's owner comes from the template rather than from a parameter, so every
            // record made here shares the cache's owner.
            add(new TargetRecord(((TargetRecord) template).ownerId, targetId, type, utc, data));
        }

        public void record(UniId targetId, String type, RecordData data) {
            // Uses the current wall-clock time in milliseconds as the record time.
            record(targetId, type, System.currentTimeMillis(), data);
        }

        public void add(TargetRecord record) {
            // Keys the record by its own targetId and type fields, so the caller cannot file it
            // under a different pair.
            put(record.targetId, record.type, record);
        }
    }

    /**
     * Template carrying only an owner id, used to scope a TargetRecordCache.
     */
    public static class TargetTemplate extends TargetRecord {
        TargetTemplate(UniId ownerId) {
            super(ownerId);
        }
    }

    /**
     * Host entries keyed first by lanId and then by hostId.
     */
    public static class HostIndex extends ManyToManyCollection<UniId, UniId, HostEntry> {
        public HostIndex(HostEntry template) {
            super("lanId", "hostId", template);
        }

        /**
         * Returns the rows of the given LAN except the given host, by passing a raw filter string;
         * for a host whose id string is abc the filter reads hostId != "abc". A null hostId fails
         * on toIdString.
         */
        public List<HostEntry> othersOf(UniId lanId, UniId hostId) {
            return super.query(lanId, null, null, "hostId != \"" + hostId.toIdString() + "\"");
        }
    }

    /**
     * Relation whose main object is a Device; getDevice only casts main back to that type.
     */
    public abstract static class DeviceExt<SUBCLASS extends PortableModel> extends ObjectRelation<Device, SUBCLASS> {
        DeviceExt(Device device) {
            super(device);
        }

        public Device getDevice() {
            return (Device) main;
        }
    }

    /**
     * Wraps a byte array as a ValueTable; wrap parses the bytes into a new table, and byteVal
     * serializes the current table again on every call.
     */
    public static class PackedData implements ValueWrapper<byte[], PackedData> {
        public ValueTable table = new ValueTable();

        public long getLong(int index, long defValue) {
            return table.getLong(index, defValue);
        }

        public ValueItem item(int index) {
            return table.items.get(index);
        }

        /**
         * Replaces the whole table instead of merging, and returns this so wrap can be chained.
         */
        @Override public PackedData wrap(byte[] bytes) {
            table = ValueTable.parse(bytes);
            return this;
        }

        public byte[] byteVal() { return table.toBytes(); }

        @Override public Object unwrap() { return byteVal(); }

        @Override public String toString() {
            // Prints an empty string instead of failing when the table is null.
            return table != null ? table.toString() : "";
        }
    }

    /**
     * Maps a status type name to a value-type code: 0 for boolean kinds, 1 for rgbcw, 2 for
     * numeric kinds; 3 together with the name Invalid is the unset state.
     */
    public static class StatType extends BaseSaveable.BaseModel implements ValueWrapper {
        protected static final String[] VALUE_TYPE_NAMES = {"vBoolean", "vRgbcw", "vValue"};
        public int valueType = 3;
        public String typeName = "Invalid";
        public int value = 0;

        static {
            // Checked once at class load, so a change to the name array's length fails as soon as
            // the class is first used.
            if (VALUE_TYPE_NAMES.length != 3) {
                throw new IllegalArgumentException("RunStatusUnit's VTStr.length MUST same to VT_MAX_TYPE!");
            }
        }

        /**
         * Accepts codes 0 to 3, where 3 passes the check but keeps the default Invalid name. For
         * example, StatType(1) gets name rgbcw, and StatType(3) stays [Invalid:3].
         */
        public StatType(int valueType) {
            if (valueType < 0 || valueType > 3) {
                throw new IllegalArgumentException("RunStatusUnit.StatType must init with a non-null valueType: " + valueType);
            }
            this.valueType = valueType;
            switch (valueType) {
                case 0:
                    typeName = "bool";
                    break;
                case 1:
                    typeName = "rgbcw";
                    break;
                case 2:
                    typeName = "value";
                    break;
                default:
                    break;
            }
        }

        /**
         * Delegates to setType, so an unknown or null name throws here as well.
         */
        public StatType(String typeName) {
            setType(typeName);
        }

        public StatType copy() {
            return (StatType) super.clone();
        }

        @Override
        public Object wrap(Object obj) {
            // Casts the argument to String and changes this instance in place rather than making a
            // new one.
            return parse((String) obj);
        }

        /**
         * Keeps the name exactly as given but matches it in lower case, so OnOff is stored as
         * OnOff with valueType 0. On an unknown name the exception is thrown after typeName has
         * already been overwritten, while valueType keeps its previous value.
         */
        public void setType(String typeName) {
            if (typeName == null) {
                throw new IllegalArgumentException("RunStatusUnit.StatType must init with a non-null statType-string.");
            }
            this.typeName = typeName;
            switch (this.typeName.toLowerCase()) {
                case "turn":
                case "onoff":
                case "enable":
                case "bool":
                    valueType = 0;
                    break;
                case "rgbcw":
                    valueType = 1;
                    break;
                case "io":
                case "value":
                case "wind":
                case "water":
                    valueType = 2;
                    break;
                default:
                    throw new IllegalArgumentException("RunStatusUnit.StatType must init with a valid statType-string:"
                            + typeName);
            }
        }

        public StatType parse(String typeName) {
            // Mutates this object and returns it, which lets wrap hand back the same instance.
            setType(typeName);
            return this;
        }

        public String getTypeName() {
            return typeName;
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public Object unwrap() {
            // Returns the stored name, so for any accepted name wrap(unwrap()) sets the same
            // valueType again.
            return getTypeName();
        }

        @Override
        public String toString() {
            // Yields for example [bool:0] or [Invalid:3].
            return "[" + typeName + ":" + valueType + "]";
        }
    }

    /**
     * Run records keyed by networkId and then devId, scoped to the network id of the template.
     */
    public static class DeviceRunIndex extends OneToManyCollection<UniId, UniId, DeviceRunRecord> {
        public DeviceRunIndex(DeviceRunRecord template) {
            super("networkId", "devId", template, template.networkId);
        }

        @Override
        public void reset() {
            // Before the inherited reset, builds a throwaway HistoryIndex from a NetworkEntry made
            // from just the network id and clears its entries and configs.
            new HistoryIndex(new NetworkEntry(((DeviceRunRecord) template).networkId)).clear();
            super.reset();
        }
    }

    /**
     * One device's row in the timer.baseInfo table; it gets a HistoryIndex of its entries only
     * through the full constructor or the mapper.
     */
    public static class DeviceRunRecord extends PortableModel {
        public UniId devId = new UniId(0L, 0L);
        public int supportedCount = 0;
        /**
         * Stays null for records built from a network id alone. entries and primaryEntry then
         * return empty results, while entryOf and allEntries use it directly and so need a record
         * that has one.
         */
        HistoryIndex history = null;
        /**
         * Set to the moment of construction; the mapper overwrites it with the stored value.
         */
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId networkId;

        DeviceRunRecord(UniId networkId) {
            this.networkId = networkId;
        }

        DeviceRunRecord(UniId networkId, UniId devId, int shortId, int supportedCount) {
            this.networkId = networkId;
            this.devId = devId;
            this.supportedCount = supportedCount;
            // The history template shares this record's network and device ids, so the index is
            // scoped to this one device.
            NetworkEntry template = new NetworkEntry(this.networkId);
            template.devId = this.devId;
            history = new HistoryIndex(template);
        }

        private List<NetworkEntry> entries(Filter<NetworkEntry> filter) {
            List<NetworkEntry> result = new ArrayList<>();
            if (history != null) {
                // The callback always returns true, so every entry is visited; each accepted entry
                // gets its config attached before it is added.
                history.traverse(entry -> {
                    if (filter.accept(entry)) {
                        entry.setConfig(history.configOf(entry));
                        result.add(entry);
                    }
                    return true;
                });
            }
            return result;
        }

        public NetworkEntry entryOf(int timerId) {
            // Goes through HistoryIndex.getCached, which attaches the config; returns null when
            // the timer id is not cached.
            return history.getCached(timerId);
        }

        public DeviceRunRecord copy() {
            DeviceRunRecord newObj = (DeviceRunRecord) super.clone();
            // The copy shares the same HistoryIndex object, so entries added through one are seen
            // by the other.
            newObj.history = history;
            return newObj;
        }

        public List<NetworkEntry> allEntries() {
            // HistoryIndex.getAll attaches a config to each entry, and throws if any entry has a
            // type other than 0.
            return history.getAll();
        }

        public List<NetworkEntry> enabledItems() {
            return entries(entry -> entry.isEnabled());
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * Picks the main entry of this device: the first disabled entry stops the search and wins,
         * otherwise the first enabled entry that is not armed, otherwise the first active one.
         */
        public NetworkEntry primaryEntry() {
            if (history != null) {
                // The holders are mutable boxes because the lambda may only capture effectively
                // final locals.
                ByteReader.StringRef<NetworkEntry> unarmed = new ByteReader.StringRef<>(null);
                ByteReader.StringRef<NetworkEntry> active = new ByteReader.StringRef<>(null);
                ByteReader.StringRef<NetworkEntry> disabled = new ByteReader.StringRef<>(null);
                history.traverse(entry -> {
                    boolean goOn;
                    // Returning false ends the traversal. For entries visited in the order
                    // armed-active, unarmed, disabled: the first sets active, the second sets
                    // unarmed, the third sets disabled and stops, so the disabled one is returned.
                    if (!entry.isEnabled()) {
                        disabled.value = entry;
                        goOn = false;
                    } else {
                        if (!entry.armed && unarmed.value == null) {
                            unarmed.value = entry;
                        }
                        if (entry.isActive() && active.value == null) {
                            active.value = entry;
                        }
                        goOn = true;
                    }
                    return goOn;
                });
                NetworkEntry found = disabled.value;
                if (found == null) {
                    found = unarmed.value;
                }
                if (found == null) {
                    found = active.value;
                }
                if (found != null) {
                    // The winner is fetched again through getCached so that it comes back with its
                    // config attached; this yields null if that timer id is not cached.
                    return history.getCached(found.timerId);
                }
            }
            return null;
        }

        @Override
        public TableMapper<DeviceRunRecord> getMapper() {
            return new TableMapper() {
                // The default network id is a clone of this record's id and is then replaced by
                // the column value; the history template, however, uses this outer record's
                // networkId together with the devId that was read.
                public DeviceRunRecord buildRecord(TableMapper.ColumnResolver reader) {
                    DeviceRunRecord newObj = new DeviceRunRecord((UniId) DeviceRunRecord.this.networkId.clone());
                    newObj.networkId = reader.readValue("networkId", newObj.networkId);
                    newObj.devId = reader.readValue("devId", newObj.devId);
                    newObj.supportedCount = reader.readValue("supportedCount", newObj.supportedCount);
                    newObj.lastUpdateUtc = reader.readValue("lastUpdateUtc", newObj.lastUpdateUtc);
                    NetworkEntry template = new NetworkEntry(DeviceRunRecord.this.networkId);
                    template.devId = newObj.devId;
                    newObj.history = new HistoryIndex(template);
                    return newObj;
                }

                @Override
                public TableMapper.TableInfo getTableInfo() {
                    // Table timer.baseInfo, whose key columns are networkId and devId.
                    return new TableMapper.TableInfo("timer.baseInfo", new String[]{"networkId", "devId"});
                }

                @Override
                public void applyTo(TableMapper.SqlParams params, boolean withKeys, boolean withAll) {
                    // networkId is always written; devId is added when keys or all columns are
                    // asked for, and the count and timestamp only for all. For example, applyTo(p,
                    // false, false) puts networkId alone.
                    params.putAny(DeviceRunRecord.this.networkId, "networkId");
                    if (withKeys || withAll) {
                        params.putAny(DeviceRunRecord.this.devId, "devId");
                    }
                    if (withAll) {
                        params.putAny(DeviceRunRecord.this.supportedCount, "supportedCount");
                        params.putAny(DeviceRunRecord.this.lastUpdateUtc, "lastUpdateUtc");
                    }
                }

                @Override
                public PortableModel mapCursor(TableMapper.ColumnResolver reader) {
                    // Cursor rows are built the same way as buildRecord rows.
                    return buildRecord(reader);
                }
            };
        }
    }

    /**
     * Relation whose main object is a NetworkEntry; getEntry only casts main back to that type.
     */
    public abstract static class TimerExt<SUBCLASS extends PortableModel> extends ObjectRelation<NetworkEntry, SUBCLASS> {
        TimerExt(NetworkEntry entry) {
            super(entry);
        }

        public NetworkEntry getEntry() {
            return (NetworkEntry) main;
        }
    }

    /**
     * Entries of one device keyed by timerId, plus a side index of their type-0 configs. Entries
     * handed out by getCached, getAll, forEach and deleteOne come back with their config attached,
     * and any other entry type throws.
     */
    public static class HistoryIndex extends OneToManyCollection<UniId, Integer, NetworkEntry> {
        /**
         * Field initializers run after the super constructor, so template here is whatever that
         * constructor left in it.
         */
        private RemoteInvokeIndex commons = new RemoteInvokeIndex(new RemoteNetworkUnit(template));

        HistoryIndex(NetworkEntry template) {
            super("devId", "timerId", template, template.devId);
        }

        @Override
        public NetworkEntry deleteOne(Integer key) {
            // The row is removed before its type is checked, so an entry of another type is
            // already deleted when the exception is thrown.
            NetworkEntry entry = super.deleteOne(key);
            if (entry != null) {
                switch (entry.type) {
                    case 0:
                        entry.setConfig((TimerExt) commons.attach(entry.timerId, entry));
                        break;
                    default:
                        throw new IllegalArgumentException("Not support now for timer: " + entry);
                }
            }
            return entry;
        }

        public TimerExt configOf(NetworkEntry entry) {
            // A null entry or any type other than 0 throws; for type 0 the config is looked up in
            // commons by timer id and bound to the entry.
            if (entry == null) {
                throw new IllegalArgumentException("Cannot get a base timer config from null.");
            }
            switch (entry.type) {
                case 0:
                    return (TimerExt) commons.attach(entry.timerId, entry);
                default:
                    throw new IllegalArgumentException("Not support now for timer: " + entry);
            }
        }

        @Override
        public List<NetworkEntry> forEach(TableMapper.SqlParams filter) {
            // Attaches a config to every result, so one entry of an unsupported type makes the
            // whole call throw.
            List<NetworkEntry> oldResult = super.forEach(filter);
            for (NetworkEntry entry: oldResult) {
                entry.setConfig(configOf(entry));
            }
            return oldResult;
        }

        @Override
        public void reset() {
            // Entries are reset first and their configs second.
            super.reset();
            commons.reset();
        }

        /**
         * The config is stored under the timer id of its own entry, and its entry type must be 0
         * or the call throws.
         */
        public void putConfig(UniId deviceId, int timerId, TimerExt config) {
            if (config == null) {
                throw new IllegalArgumentException("Cannot get a base timer config from null.");
            }
            switch (config.getEntry().type) {
                case 0:
                    commons.put(config.getEntry().timerId, config);
                    return;
                default:
                    throw new IllegalArgumentException("Not support now for timer: " + config + ", base: " + config.getEntry());
            }
        }

        @Override
        public void put(Integer key, NetworkEntry obj) {
            // A null obj fails on getConfig after the inherited put has run; a config is stored
            // only when the entry carries one.
            super.put(key, obj);
            if (obj.getConfig() != null) {
                putConfig(obj.devId, obj.timerId, obj.getConfig());
            }
        }

        @Override
        public void putAll(List<NetworkEntry> entries) {
            // Unlike put, configs of types other than 0 are skipped here without an error, and
            // entries without a config are ignored.
            super.putAll(entries);

            // This local list shadows the field, which is why the final call names this.commons.
            List<TimerExt> commons = new ArrayList<>();

            for (NetworkEntry entry: entries) {
                TimerExt config = entry.getConfig();
                if (config == null) {
                    continue;
                }
                switch (config.getEntry().type) {
                    case 0:
                        commons.add(config);
                        break;
                    default:
                        break;
                }
            }
            this.commons.putAll(commons);
        }

        @Override
        public NetworkEntry getCached(Integer key) {
            // Attaches the config on a hit and returns null unchanged on a miss.
            NetworkEntry entry = super.getCached(key);
            if (entry != null) {
                entry.setConfig(configOf(entry));
            }
            return entry;
        }

        @Override
        public List<NetworkEntry> getAll() {
            List<NetworkEntry> oldResult = super.getAll();
            for (NetworkEntry entry: oldResult) {
                entry.setConfig(configOf(entry));
            }
            return oldResult;
        }

        public void clear() {
            // Removes every entry row and then every stored config.
            super.removeAll();
            commons.clear();
        }
    }

    /**
     * Extension rows keyed by devId and timerId, scoped to the device id of the config's entry.
     */
    public static class RemoteInvokeIndex extends OneToManyExtRelation<UniId, Integer, TimerExt, NetworkEntry> {
        public RemoteInvokeIndex(TimerExt config) {
            super("devId", "timerId", config, config.getEntry().devId);
        }

        public void clear() {
            super.removeAll();
        }
    }

    /**
     * Extension row pairing a timer entry with a destination user id and a message text.
     */
    public static class TimerUserExt extends TimerExt {
        public UniId destUserId = new UniId(0L, 0L);
        public String message = "Empty";

        TimerUserExt(NetworkEntry entry) {
            super(entry);
        }

        public TimerUserExt copy() {
            TimerUserExt newObj = (TimerUserExt) super.clone();
            // destUserId is cloned so the copy can change it independently; message is a String
            // and cannot be changed in place.
            newObj.destUserId = (UniId) destUserId.clone();
            return newObj;
        }

        public ChildTableMapper<TimerUserExt, NetworkEntry> mapper() {
            return new ChildTableMapper<TimerUserExt, NetworkEntry>((NetworkEntry) main) {
                @Override
                public TimerUserExt buildRow(NetworkEntry entry, TableMapper.ColumnResolver reader) {
                    TimerUserExt userExt = new TimerUserExt(entry);
                    userExt.destUserId = reader.readValue("destUserId", userExt.destUserId);
                    userExt.message = reader.readValue("message", userExt.message);
                    return userExt;
                }

                @Override
                public void applyFilter(TableMapper.SqlParams filter) {
                    // Both fields are always put, even when they still hold their defaults.
                    filter.putAny(TimerUserExt.this.destUserId, "destUserId");
                    filter.putAny((Object) TimerUserExt.this.message, "message");
                }

                @Override
                public String getTableName() {
                    // Table name for user extension rows.
                    return "timer.item.ext.user";
                }
            };
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public NetworkEntry getEntry() {
            return super.getEntry();
        }

        @Override
        public TableMapper getMapper() {
            return mapper();
        }
    }

    /**
     * Extension row that tells a device to run an action when its timer entry fires, holding both
     * the action description and the packed command bytes.
     */
    public static class RemoteNetworkUnit extends TimerExt {
        public int shortId;
        /**
         * Random on each construction; buildRow overwrites it with the stored column value.
         */
        public int positionId = randomPositionId();
        public int trigType = 0;
        public byte[] trigCmd = new byte[0];
        public boolean reqEnable = false;
        public cfg_string actDesc = new cfg_string.cfg_int(0);

        RemoteNetworkUnit(NetworkEntry entry) {
            super(entry);
            reqEnable = false;
        }

        private RemoteNetworkUnit attachPayload(ActContext.Action action, ProtocolDevice dev) {
            // When either argument is null, trigType and trigCmd keep their previous values. The 6
            // passed to wrapPacket is the same mode that parsePayload requires when it reads the
            // command back.
            if (action != null && dev != null) {
                trigType = 0;
                trigCmd = dev.packCommand(BaseDevice.wrapPacket(dev.toPayload(action), 6), false, false);
            }
            return this;
        }

        // random position in 0x100..0xefff
        protected static int randomPositionId() {
            // Draws from the full int range and rejects values outside 256 to 61439. About 61184
            // of 2^32 values are accepted, so it takes around 70,000 draws on average.
            Random r = new Random();
            int i = r.nextInt();
            while (i <= 0xff || i > 0xefff) {
                i = r.nextInt();
            }
            return i;
        }

        private ActContext.Action parsePayload() {
            ActContext.BaseContext newObj = null;
            // Returns null unless trigType is 0, trigCmd is present, the unsigned frame length is
            // above 255 and the mode is 6.
            if (trigType == 0 && trigCmd != null) {
                BufProcessor reader = new BufProcessor(trigCmd, 0);
                LengthFramed framedMessage = new LengthFramed();
                reader.readMessage(framedMessage);
                if (ByteReader.toUnsigned(framedMessage.length) > 255 && ByteReader.toUnsigned(framedMessage.mode) == 6) {
                    Wrapper payload = new Wrapper();
                    reader.readMessage(payload);
                    // The wrapper type picks the reader. For example, type 3 reads a sequence
                    // built with -128 into an RGBCW context, while types 4 and 5 both give a
                    // common value; any other type leaves the result null.
                    switch (payload.type) {
                        case 0: {
                            Wrapper.PairTagged pairTagged = new Wrapper.PairTagged();
                            reader.readMessage(pairTagged);
                            newObj = new ActContext.PowerAction(pairTagged.getState());
                            break;
                        }
                        case 3: {
                            Wrapper.Sequence sequence = new Wrapper.Sequence(-128);
                            reader.readMessage(sequence);
                            newObj = new ActContext.RGBCWContext(sequence);
                            break;
                        }
                        case 4: {
                            Wrapper.IntTagged common = new Wrapper.IntTagged();
                            reader.readMessage(common);
                            newObj = new ActContext.ValueContext(ActContext.Value.Kind.CommValue, common.value);
                            break;
                        }
                        case 5: {
                            Wrapper.BytesOrInt common = new Wrapper.BytesOrInt();
                            reader.readMessage(common);
                            newObj = new ActContext.ValueContext(ActContext.Value.Kind.CommValue, common.value);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return newObj;
        }

        public Wrapper.CommonData.AlarmEntry toAlarmEntry(boolean rawDate, ProtocolDevice dev) {
            Wrapper.CommonData.AlarmEntry alarmEntry = new Wrapper.CommonData.AlarmEntry();
            // The entry's armed flag becomes 1 or 0.
            alarmEntry.enabled = getEntry().armed ? (byte) 1: (byte) 0;
            if (rawDate) {
                // With rawDate set, refresh runs before startUtc and endUtc are read, so the times
                // below come from the refreshed entry.
                getEntry().refresh();
            }
            // Milliseconds are truncated to whole seconds and narrowed to int.
            alarmEntry.startSec = (int) (getEntry().startUtc / 1000L);
            alarmEntry.endSec = (int) (getEntry().endUtc / 1000L);
            // The weekday is the GMT day of the start second plus one, taken from the truncated
            // seconds rather than from startUtc itself.
            alarmEntry.weekday = (byte) (new DayBucket(alarmEntry.startSec * 1000L, "GMT").dayOfWeek() + 1);
            alarmEntry.repeat = getEntry().repeat;
            if (getEntry().mode == 1) {
                // In mode 1, the bit for the end day is added to the repeat mask. For example, an
                // end day of 2 adds 1 << 2, which is 4.
                alarmEntry.repeat |= 1 << (new DayBucket(getEntry().endUtc, "GMT")).dayOfWeek();
            }

            if (actDesc != null) {
                // trigCmd is rebuilt from actDesc on every call when a device is given, so the
                // command reflects the current action description.
                attachPayload(actDesc.toAction(), dev);
            }

            alarmEntry.command = new Wrapper.CommonData.Blob(trigCmd);
            alarmEntry.position = positionId;
            return alarmEntry;
        }

        public RemoteNetworkUnit copy() {
            RemoteNetworkUnit newObj = (RemoteNetworkUnit) super.clone();
            // trigCmd is copied so that the clone and the original do not share one byte array.
            newObj.trigCmd = BaseSaveable.copyBytes(trigCmd);
            return newObj;
        }

        public RemoteNetworkUnit setFromDevice(Device dev) {
            // A null device leaves shortId unchanged.
            if (dev != null) {
                shortId = dev.shortId;
            }
            return this;
        }

        public Wrapper.LengthPrefixed.PrefixedBytes toPrefixed(boolean rawDate, ProtocolDevice dev) {
            Wrapper.LengthPrefixed.PrefixedBytes prefixedBytes = new Wrapper.LengthPrefixed.PrefixedBytes();
            // A disarmed entry yields only enabled 0, with every other field left at its default.
            prefixedBytes.enabled = getEntry().armed ? (byte) 1: (byte) 0;
            if (getEntry().armed) {
                if (rawDate) {
                    getEntry().refresh();
                }
                if (actDesc != null) {
                    attachPayload(actDesc.toAction(), dev);
                }
                prefixedBytes.command = trigCmd;
                // Duration in whole seconds; for example, a start of 1000 ms and an end of 61000
                // ms give 60.
                prefixedBytes.durationSec = (int) ((getEntry().endUtc - getEntry().startUtc) / 1000L);
                prefixedBytes.position = positionId;
            }

            return prefixedBytes;
        }

        public ActContext.Action getAction() {
            // Prefers actDesc and decodes trigCmd only when actDesc is null.
            return actDesc != null ? actDesc.toAction() : parsePayload();
        }

        @Override public Object clone() {
            return copy();
        }

        public ChildTableMapper<RemoteNetworkUnit, NetworkEntry> mapper() {
            return new ChildTableMapper<RemoteNetworkUnit, NetworkEntry>((NetworkEntry) main) {
                @Override
                public RemoteNetworkUnit buildRow(NetworkEntry entry, TableMapper.ColumnResolver reader) {
                    // A timerId below zero, including the -1 default, rejects the row before
                    // anything else is read.
                    if (reader.readValue("timerId", -1) < 0) {
                        throw new IllegalArgumentException("Cannot init instance with id: ");
                    }
                    RemoteNetworkUnit newObj = new RemoteNetworkUnit(entry);
                    newObj.shortId = reader.readValue("shortId", newObj.shortId);
                    newObj.positionId = reader.readValue("positionId", newObj.positionId);
                    newObj.trigType = reader.readValue("trigType", newObj.trigType);
                    newObj.trigCmd = reader.readValue("trigCmd", newObj.trigCmd);
                    newObj.reqEnable = reader.readValue("reqEnable", newObj.reqEnable);
                    // actDesc is stored as JSON, with {} used when the column yields nothing else.
                    newObj.actDesc = cfg_string.fromJson((String) reader.readValue("actDesc", "{}"));
                    return newObj;
                }

                @Override
                public void applyFilter(TableMapper.SqlParams filter) {
                    filter.putAny(RemoteNetworkUnit.this.shortId, "shortId");
                    filter.putAny(RemoteNetworkUnit.this.positionId, "positionId");
                    filter.putAny(RemoteNetworkUnit.this.trigType, "trigType");
                    filter.putAny(RemoteNetworkUnit.this.trigCmd, "trigCmd");
                    filter.putAny(RemoteNetworkUnit.this.reqEnable, "reqEnable");
                    // A null actDesc is written as cfg_int(0), the same value a new object starts
                    // with.
                    filter.putAny(RemoteNetworkUnit.this.actDesc != null ? RemoteNetworkUnit.this.actDesc : new cfg_string.cfg_int(0), "actDesc");
                }

                @Override
                public String getTableName() {
                    // Table name for device-invoke extension rows.
                    return "timer.items.ext.devInvoke";
                }
            };
        }

        @Override
        public NetworkEntry getEntry() {
            return super.getEntry();
        }

        @Override
        public TableMapper getMapper() {
            return mapper();
        }
    }
}
