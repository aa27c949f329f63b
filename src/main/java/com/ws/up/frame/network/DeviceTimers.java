/*
 * Persistent models for one network's data, stored through PortableOrm. Each model supplies a
 * TableMapper or ChildTableMapper: mapCursor or buildRow rebuilds an instance from a row, and
 * applyTo or applyFilter writes columns. Most applyTo methods write the network column first, then
 * key columns when a key or full row is asked for, and value columns only for a full row.
 * Collection classes group these models into one-to-many or many-to-many indexes, and several keep
 * extension rows for routes, devices and timers in side collections that are attached on reads and
 * stored on puts. NetworkInfo2 owns one index of each kind for a single network id, and
 * DeviceCatalog packs a category and an id into every device type number.
 */
package com.ws.up.frame.network;
import android.util.Base64;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.protocol.Message2;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.Message2.LengthFramed;
import com.ws.up.base.protocol.Message2.TlvBase;
import com.ws.up.base.protocol.Message2.Wrapper;
import com.ws.up.base.protocol.Messages;
import com.ws.up.base.protocol.Messages.DynamicMessage;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.NetSyncOp.JsonDataStore;
import com.ws.up.frame.NetSyncOp.MapDataStore;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.ActContext.ActInfo.ActKind;
import com.ws.up.frame.actions.ActContext.BaseAction;
import com.ws.up.frame.actions.ActContext.DeltaAction;
import com.ws.up.frame.actions.ActContext.PowerAction;
import com.ws.up.frame.actions.ActContext.RGBCWContext;
import com.ws.up.frame.actions.ActContext.ValueAction;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.devices.model.DeviceModel;
import com.ws.up.frame.groupdevice.GroupDevice;
import com.ws.up.frame.store.ConfigRecord;
import com.oe.platform.android.R;
import com.ws.up.ui.config.UiStrings;
import com.ws.utils.BaseSaveable;
import com.ws.utils.BaseSaveable.BaseModel;
import com.ws.utils.ByteReader;
import com.ws.utils.DayBucket;
import com.ws.utils.HexCodec;
import com.ws.utils.PortableOrm;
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
import com.ws.utils.Util;
import com.ws.utils.Util.Ratio;
import com.ws.utils.Util.UIColor;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义数据库表结构映射
 * */
public class DeviceTimers {

    private static final String TAG = DeviceTimers.class.getSimpleName();

    // instantiate every model once when the class is loaded
    static {
        // Each model type is built once with zero ids and saved through its own mapper when this
        // class loads. GroupSync is only constructed here; its own static block saves its two
        // member models. The five MethodRecord instances differ only in their key, which
        // MethodRecord's mapper uses as the table name, so each of those five names gets one save.
        new KeyRecord(new UniId(0L, 0L)).save();
        new DevRecord(new UniId(0L, 0L)).save();
        new GroupSync(new UniId(0L, 0L));
        new Entry(new UniId(0L, 0L)).save();
        new ConfigGroup(new Entry(new UniId(0L, 0L))).save();
        new RemoteNetworkConfig(new Entry(new UniId(0L, 0L))).save();
        new Device(new UniId(0L, 0L)).save();
        new DeviceInfoExt(new Device(new UniId(0L, 0L))).save();
        new RouterExt(new Device(new UniId(0L, 0L))).save();
        new SlaveExt(new Device(new UniId(0L, 0L))).save();
        new DeviceRunRecord(new UniId(0L, 0L)).save();
        new TagRelation(new UniId(0L, 0L), new UniId(0L, 0L), new UniId(0L, 0L)).save();
        new Tag(new UniId(0L, 0L), new UniId(0L, 0L), "", 0).save();
        new Scene(new UniId(0L, 0L), new UniId(0L, 0L), "INIT").save();
        new SceneItemRecord(new UniId(0L, 0L), new UniId(0L, 0L)).save();
        new GroupMap(new UniId(0L, 0L)).save();
        new Group(new UniId(0L, 0L)).save();
        new StatusItem<Object>(new UniId(0L, 0L)).save();
        new RouteConfig(new UniId(0L, 0L)).save();
        new MeshRoute(new RouteConfig(new UniId(0L, 0L))).save();
        new InetRoute(new RouteConfig(new UniId(0L, 0L))).save();
        new LanEntry(new UniId(0L, 0L)).save();
        new RunStatus.OnOffItem(new UniId(0L, 0L), false).save();
        new RunStatus(new UniId(0L, 0L)).save();
        new NetworkInfo2(new UniId(0L, 0L)).save();
        new MethodRecord("network.sync.up").save();
        new MethodRecord("network.sync.down").save();
        new MethodRecord("network.sync.up.done").save();
        new MethodRecord("network.sync.down.done").save();
        new MethodRecord("network.history.all").save();
        new NetHistoryTlv(new UniId(0L, 0L)).save();
        new LocalEvent(new UniId(0L, 0L)).save();
        new ConfigCache(new UniId(0L, 0L)).save();
        new NotiRecord(new UniId(0L, 0L)).save();
    }

    /**
     * Writes the value under columnName and timeUtc under the companion column from timestampKey,
     * then returns params for chaining. For "name" the two columns are "name" and "_t_name".
     */
    static TableMapper.SqlParams putWithTimestamp(TableMapper.SqlParams params, Object value, String columnName, long timeUtc){
        return params.putAny(value, columnName)
                .put(timestampKey(columnName), timeUtc);
    }

    public static String timestampKey(String realColumnName){
        return "_t_" + realColumnName;
    }

    /**
     * Pairs owners with networks. Setting ownerIdFirst on the template changes only the
     * column-less filter that NetworkInfo2's applyTo builds: with the flag set, ownerID is left
     * out of that filter and is written only when keys or full data are requested.
     */
    public static class NetworkOwnerIndex extends ManyToManyCollection<UniId, UniId, NetworkInfo2> {
        public NetworkOwnerIndex(NetworkInfo2 template) {
            super("ownerId", "networkId", template);
            this.template.ownerIdFirst = true;
        }

        /**
         * Returns the removed networks after each one has been reset, so callers receive instances
         * whose indexes are already empty.
         */
        @Override
        public List<NetworkInfo2> remove(UniId r, UniId l) {
            List<NetworkInfo2> removed = super.remove(r, l);
            // Every pair removed from this index has its sync state reset, which also empties the
            // network's own tables.
            for (NetworkInfo2 thisInfo : removed) thisInfo.resetSyncState();
            return removed;
        }
    }

    /**
     * Finds a network's method records by their "method:uri" signature, which is the column
     * MethodRecord's applyTo fills from getMethodSig.
     */
    public static class MethodSigIndex extends ManyToManyCollection<UniId, String, MethodRecord> {

        public MethodSigIndex(MethodRecord template) {
            super("networkId", "methodSig", template);
        }
    }

    /**
     * One recorded method call. method and uri form its signature, ver and the two UTC times order
     * it, and value holds its payload text. The private key names the table, and userKeyed decides
     * whether userId or ownerId is the leading column of every filter.
     */
    public static class MethodRecord extends PortableModel<MethodRecord> {
        public long id;
        public UniId ownerId = new UniId(0L, 0L), userId = new UniId(0L, 0L), networkId = new UniId(0L, 0L);
        public String uri = "invalid";
        public String method = "invalid";
        public long ver;
        public long createUtc;
        public long occurUtc;
        public String value = "invalid";

        private String key = null;
        private boolean userKeyed = true;

        /**
         * Sets only userId. key stays null and userKeyed stays true.
         */
        MethodRecord(UniId userId){
            this.userId = userId;
        }
        /**
         * Fills a record from a server JSON object. A null userId, ownerId or networkId argument
         * is read instead from "userID", "ownerID" or "networkID". The id comes from "ID" when
         * that key exists, else from "id". getString and getLong throw JSONException for any
         * missing required key. createUtc is stamped with the local clock rather than read from
         * the JSON.
         */
        MethodRecord(UniId userId, UniId ownerId, UniId networkId, JSONObject jo) throws JSONException {
            this.userId = userId == null ? new UniId(jo.getString("userID")) : userId;
            this.id = jo.has("ID") ? jo.getLong("ID") : jo.getLong("id");
            method = jo.getString("method");
            uri = jo.getString("uri");
            ver = jo.getLong("ver");
            this.ownerId = ownerId == null ? new UniId(jo.getString("ownerID")) : ownerId;
            this.networkId = networkId == null ? new UniId(jo.getString("networkID")) : networkId;
            value = jo.getString("value");
            createUtc = System.currentTimeMillis();
            occurUtc = jo.getLong("occurUtc");
        }

        /**
         * Used by the class's static block to create the table-named templates. All ids stay zero.
         */
        private MethodRecord(String key){
            this.key = key;
        }
        MethodRecord(String key, UniId userOrOnwerId){
            this(key, userOrOnwerId, true);
        }
        /**
         * When userIdOrOwnerId is true, the id becomes userId and the record is user-keyed. When
         * it is false, the id becomes ownerId and ownerId leads every filter instead.
         */
        MethodRecord(String key, UniId userOrOwnerId, boolean userIdOrOwnerId){
            this.key = key;
            this.userKeyed = userIdOrOwnerId;
            if (userIdOrOwnerId) this.userId = userOrOwnerId;
            else this.ownerId = userOrOwnerId;
        }

        /**
         * Signature stored as an index column: method "get" with uri "dev/1" gives "get:dev/1".
         */
        public String getMethodSig(){
            return method + ":" + uri;
        }

        @Override
        public TableMapper<MethodRecord> getMapper() {
            return new TableMapper<MethodRecord>() {

                @Override
                public TableInfo getTableInfo() {
                    // The table name comes from key, so records built with different keys are kept
                    // in different tables.
                    return new TableInfo(key, new String[]{"ownerId","networkId","method","uri","ver"});
                }

                @Override
                public MethodRecord mapCursor(ColumnResolver record) {
                    // The new record takes key and a copy of this template's userId. Each stored
                    // column then overrides its field, and a column missing from the row keeps the
                    // value passed as the default.
                    MethodRecord mrNew = new MethodRecord(key, (UniId) MethodRecord.this.userId.clone());
                    mrNew.ownerId = record.readValue("ownerId", mrNew.ownerId);
                    mrNew.networkId = record.readValue("networkId", mrNew.networkId);
                    mrNew.method = record.readValue("method", mrNew.method);
                    mrNew.uri = record.readValue("uri", mrNew.uri);
                    mrNew.ver = record.readValue("ver", mrNew.ver);
                    mrNew.userId = record.readValue("userId", mrNew.userId);
                    mrNew.id = record.readValue("id", mrNew.id);
                    mrNew.value = record.readValue("value", mrNew.value);
                    mrNew.createUtc = record.readValue("createUtc", mrNew.createUtc);
                    mrNew.occurUtc = record.readValue("occurUtc", mrNew.occurUtc);
                    return mrNew;
                }

                @Override
                public void applyTo(SqlParams params, boolean forIndex, boolean forValue) {
                    // userKeyed picks the leading column. With neither flag set, only that one
                    // column is written, which gives a filter over every record of one user or
                    // owner.
                    if (userKeyed) params.putAny(userId, "userId");
                    else params.putAny(ownerId, "ownerId");
                    if (forIndex || forValue){
                        // For user-keyed records, ownerId joins the identifying columns here.
                        // Owner-keyed records already wrote ownerId above and add userId only with
                        // the full value set below.
                        if (userKeyed) params.putAny(ownerId, "ownerId");
                        params.putAny(networkId, "networkId")
                                .putAny(method, "method")
                                    .putAny(getMethodSig(), "methodSig")
                                .putAny(uri, "uri")
                                .putAny(ver, "ver");
                    }
                    if (forValue){
                        if (!userKeyed) params.putAny(userId, "userId");
                        params.putAny(id, "id")
                                .putAny(value, "value")
                                .putAny(createUtc, "createUtc")
                                .putAny(occurUtc, "occurUtc");
                    }
                }
            };
        }
    }

    /**
     * Maps targets to tag numbers for network history TLV rows.
     */
    public static class NetHistoryTlvIndex extends ManyToManyCollection<UniId, Integer, NetHistoryTlv> {
        public NetHistoryTlvIndex(NetHistoryTlv template){
            super("targetId", "tagId", template);
        }
    }

    /**
     * One history value of a target. tagId and utc place it, and valueBytes carries the raw TLV
     * value, stored in column "v".
     */
    public static class NetHistoryTlv extends PortableModel<NetHistoryTlv> {
        public UniId netId;
        public UniId targetId = new UniId(0L, 0L);
        public int tagId = -1;
        public long utc = -1;
        public byte[] valueBytes = new byte[0];

        public NetHistoryTlv(UniId netId){
            this.netId = netId;
        }

        @Override
        public TableMapper<NetHistoryTlv> getMapper() {
            return new TableMapper<NetHistoryTlv>(){

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo("net.hist.tlvs", new String[]{"networkId", "targetId", "tagId", "utc"});
                }

                @Override
                public NetHistoryTlv mapCursor(ColumnResolver record) {
                    NetHistoryTlv newVal = new NetHistoryTlv(netId);
                    newVal.netId = record.readValue("networkId", newVal.netId);
                    newVal.targetId = record.readValue("targetId", newVal.targetId);
                    newVal.tagId = record.readValue("tagId", newVal.tagId);
                    newVal.utc = record.readValue("utc", newVal.utc);
                    newVal.valueBytes = record.readValue("v", newVal.valueBytes);
                    return newVal;
                }

                @Override
                public void applyTo(SqlParams params, boolean forIndex, boolean forValue) {
                    // With neither flag set nothing is written, so this model's base filter is
                    // empty. utc is among the identifying columns, which lets one target hold many
                    // entries per tag over time.
                    if (forIndex || forValue){
                        params.putAny(netId, "networkId")
                                .putAny(targetId, "targetId")
                                .putAny(tagId, "tagId")
                                .putAny(utc, "utc");
                    }
                    if (forValue) params.putAny(valueBytes, "v");
                }
            };
        }
    }

    /**
     * Indexes local events by target and by event type.
     */
    public static class LocalEventIndex extends ManyToManyCollection<UniId, String, LocalEvent> {
        public LocalEventIndex(LocalEvent val){
            super("targetId", "type", val);
        }
    }

    /**
     * An event recorded on the phone for a target, with a JSON payload. ConfigCache reuses the
     * same fields and mapper but lands in a different table.
     */
    public static class LocalEvent extends PortableModel<LocalEvent> {
        public UniId netId = new UniId(0L, 0L);
        public UniId targetId = new UniId(0L, 0L);
        public String type = "";
        public long utc = 0;
        public JsonConfig data = new JsonConfig("");

        LocalEvent(UniId netId){
            this.netId = netId;
        }

        public LocalEvent(UniId netId, UniId targetId, String type, long utc, JsonConfig data){
            this.netId = netId;
            this.targetId = targetId;
            this.type = type;
            this.utc = utc;
            this.data = data;
        }

        @Override
        public TableMapper<LocalEvent> getMapper() {
            return new TableMapper<LocalEvent>() {

                @Override
                public TableInfo getTableInfo() {
                    // The exact runtime class picks the table. A plain LocalEvent goes to
                    // "localEventsHist" with utc in its column list. A subclass such as
                    // ConfigCache goes to "localEvents", whose column list leaves utc out.
                    boolean useOwnTable = LocalEvent.this.getClass().getSimpleName().equals(LocalEvent.class.getSimpleName());
                    return new TableInfo(useOwnTable ? "localEventsHist" : "localEvents",
                            useOwnTable ? new String[]{"networkId","targetId","type","utc"} : new String[]{"networkId","targetId","type"});
                }

                @Override
                public LocalEvent mapCursor(ColumnResolver record) {
                    // Rows come back as plain LocalEvent instances even when read through
                    // ConfigCache. The constructor argument is replaced by the networkId column,
                    // or kept when that column is missing.
                    LocalEvent cache = new LocalEvent(targetId);
                    cache.netId = record.readValue("networkId", cache.netId);
                    cache.targetId = record.readValue("targetId", cache.targetId);
                    cache.type = record.readValue("type", cache.type);
                    cache.utc = record.readValue("utc", cache.utc);
                    cache.data = record.readValue("data", cache.data);
                    return cache;
                }

                @Override
                public void applyTo(SqlParams params, boolean forIndex, boolean forValue) {
                    if (forIndex || forValue){
                        params.putAny(netId, "networkId")
                                .putAny(targetId, "targetId")
                                .putAny(type, "type")
                                .putAny(utc, "utc");
                    }
                    if (forValue){
                        params.putAny(data, "data");
                    }
                }
            };
        }
    }

    /**
     * Same fields as LocalEvent. Only its class differs, and that alone maps it to the
     * "localEvents" table.
     */
    public static class ConfigCache extends LocalEvent {
        ConfigCache(UniId netId) {
            super(netId);
        }
    }

    /**
     * Cache of ConfigCache rows per target and type. The timeout handed to the collection is 30
     * minutes: 30 * 60 * 1000 = 1,800,000 ms.
     */
    public static class ExtCache extends ManyToManyCollection<UniId, String, LocalEvent> {
        public ExtCache(ConfigCache storage) {
            super("targetId", "type", storage);
            setCacheTimeout(30 * 60 * 1000L);
        }

        @Override
        public LocalEvent findPair(UniId targetId, String type) {
            // Goes to the underlying collection only when getCachedPair already holds the pair;
            // otherwise returns null without any further lookup.
            return getCachedPair(targetId, type) == null ? null : super.findPair(targetId, type);
        }

        /**
         * The new event takes its network from the template the cache was built with.
         */
        public void addEntry(UniId targetId, String type, long utc, JsonConfig value){
            addEntry(new LocalEvent(this.template.netId, targetId, type, utc, value));
        }

        /**
         * Stamps the event with the current time.
         */
        public void addEntry(UniId targetId, String type, JsonConfig value) {
            addEntry(targetId, type, System.currentTimeMillis(), value);
        }

        /**
         * Stores the event through put under its own target and type, so a later event with the
         * same pair goes to the same slot.
         */
        public void addEntry(LocalEvent per) {
            put(per.targetId, per.type, per);
        }

        /** How many local events still wait to be handled. */
        public int getPendingCount() {
            // Counts every row through countAll, with no filter on age or state.
            return countAll();
        }
    }

    /**
     * One network to many notifications, with the one side taken from the template's netId.
     */
    public static class NotiIdIndex extends OneToManyCollection<UniId, UniId, NotiRecord> {
        public NotiIdIndex(NotiRecord template) {
            super("networkID", "notiID", template, template.netId);
        }
    }

    /**
     * A notification shown for a network. level, type and origFrom are string codes; data holds a
     * message, a transaction or JSON text; a readUtc above zero marks it read.
     */
    public static class NotiRecord extends PortableModel<NotiRecord> {

        public UniId netId, notiId = new UniId(0L, 0L), targetId = new UniId(0L, 0L);
        public String level = "level.msg.info";
        protected String type = "noti.type.msg";
        protected String data = "{}";
        protected String origFrom = "noti.from.server";
        public long occurUtc;
        private long readUtc;

        NotiRecord(UniId netId){
            this.netId = netId;
        }
        /**
         * Builds a server notification from JSON. level and type fall back to the info and message
         * codes, occurUtc falls back to the current time, and readUtc starts at 0, so isRead is
         * false.
         */
        NotiRecord(UniId netId, UniId notiId, JSONObject jo) throws JSONException {
            this.netId = netId;
            this.notiId = notiId;
            // A missing "targetID" makes the network itself the target.
            this.targetId = new UniId(jo.optString("targetID", this.netId.toString()));
            this.level = jo.optString("level", "level.msg.info");
            this.occurUtc = jo.optLong("occurUtc", System.currentTimeMillis());
            this.readUtc = 0L;
            this.type = jo.optString("type", "noti.type.msg");
            // type selects which JSON key fills data: "message" for noti.type.msg and
            // "transaction" for noti.type.trans. getString throws when that key is missing. Any
            // other type keeps data at "{}".
            switch (type){
                case "noti.type.msg":
                    this.data = jo.getString("message");
                    break;
                case "noti.type.trans":
                    this.data = jo.getString("transaction");
                    break;
            }
            this.origFrom = "noti.from.server";
        }

        /**
         * Builds a local transaction notice from a method record. It gets a random notiId, and
         * readUtc equals occurUtc, so the notice counts as read whenever occurUtc is positive.
         * data is the JSON of every column the record's mapper writes through applyAll.
         */
        NotiRecord(UniId netId, MethodRecord orig){
            this.netId = netId;
            notiId = UniId.newRandom();
            level = "level.msg.info";
            occurUtc = orig.occurUtc;
            readUtc = orig.occurUtc;
            type = "noti.type.trans";

            MapDataStore mds = new MapDataStore();
            orig.getMapper().applyAll(mds);
            this.data = mds.toParams().toJsonObject();
            this.origFrom = "noti.from.local";
        }

        /**
         * The JSON constructor sets readUtc to 0, which reads as unread.
         */
        public boolean isRead() {
            return readUtc > 0;
        }

        @Override
        public TableMapper<NotiRecord> getMapper() {
            return new TableMapper<NotiRecord>() {

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo("network.notifications", new String[]{"networkId","notiId","targetId"});
                }

                @Override
                public NotiRecord mapCursor(ColumnResolver record) {
                    // A copy of the template's netId is the fallback for rows without a networkId
                    // column.
                    NotiRecord newVal = new NotiRecord((UniId) netId.clone());
                    newVal.netId = record.readValue("networkId", newVal.netId);
                    newVal.notiId = record.readValue("notiId", newVal.notiId);
                    newVal.targetId = record.readValue("targetId", newVal.targetId);
                    newVal.level = record.readValue("level", newVal.level);
                    newVal.occurUtc = record.readValue("occurUtc", newVal.occurUtc);
                    newVal.readUtc = record.readValue("readUtc", newVal.readUtc);
                    newVal.type = record.readValue("type", newVal.type);
                    newVal.data = record.readValue("data", newVal.data);
                    newVal.origFrom = record.readValue("origFrom", newVal.origFrom);
                    return newVal;
                }

                @Override
                public void applyTo(SqlParams params, boolean forIndex, boolean forValue) {
                    // networkId is written on every call, so even the plain filter limits a query
                    // to one network.
                    params.putAny(netId, "networkId");
                    if (forIndex || forValue){
                        params.putAny(notiId, "notiId")
                                .putAny(targetId, "targetId");
                    }
                    if (forValue){
                        params.putAny(level, "level")
                                .putAny(occurUtc, "occurUtc")
                                .putAny(readUtc, "readUtc")
                                .putAny(type, "type")
                                .putAny(data, "data")
                                .putAny(origFrom, "origFrom");
                    }
                }
            };
        }
    }

    /**
     * Run records of a network's devices, keyed by network and device id.
     */
    static public class DevRunIndex extends OneToManyCollection<UniId, UniId, DeviceRunRecord> {

        public DevRunIndex(DeviceRunRecord obj) {
            super("networkId", "devId", obj, obj.networkId);
        }

        // also clears the history index of the same network
        @Override
        public void clear() {
            // The HistoryIndex is built over a fresh Entry, whose devId is the zero default.
            new HistoryIndex(new Entry(((DeviceRunRecord) template).networkId)).clear();
            super.clear();
        }

    }    // class DevRunIndex

    /**
     * All synced state of one network: the base row in "network.baseInfo" plus one index per kind
     * of child data, each built on a template that carries this network's id. idToTypeMap and
     * typeToIdMap are derived caches filled by refreshIndexes. The four sync times record when
     * incremental and full syncs last ran and when they are next due.
     */
    static public class NetworkInfo2 extends PortableModel<NetworkInfo2> {

        public UniId networkId;
        public String name;
        public String labels;
        public boolean anonymousAccess;
        public String anonymousPsw;
        public String anonymousAction;
        public long createUtc;
        public UniId ownerId;
        public UniId usingGroup;
        public GroupSync groupSync;
        public KeyStoreIndex keyStore;
        public DeviceCache listIndex;
        public DevNetworkIndex devIndex;
        public GroupIndex groupIndex;
        public GroupMapCache userIndex;
        public DevRunIndex devRunIndex;
        public RunStatusIndex runStatusIndex;
        public RouteConfigCollection sceneIndex;
        public LanHostIndex lanHostIndex;
        public MethodSigIndex methodIndex;
        public NotiIdIndex notiIndex;
        public SceneIdIndex sceneIdIndex;
        public SceneItemIndex sceneItemIndex;
        public TagIndex tagIndex;
        public TagItemIndex targetTagIndex;
        public NetHistoryTlvIndex targetIndex;
        public LocalEventIndex syncRecordIndex;
        public ExtCache syncDataIndex;
        public HashMap<UniId, Integer> idToTypeMap;
        public HashMap<Integer, UniId> typeToIdMap;
        public long lastIncSyncUtc;
        public long nextIncSyncUtc;
        public long lastFullSyncUtc;
        public long nextFullSyncUtc;
        public boolean reqSync;
        HistoryIndex historyIndex;
        StatusIndex statusIndex;
        /**
         * Set only on NetworkOwnerIndex's template, and read by this class's applyTo.
         */
        private boolean ownerIdFirst;

        NetworkInfo2(UniId ownerId) {
            // A new network gets a random id. readInstance later replaces that id, and every index
            // with it, through setNetworkId.
            networkId = new UniId.ShrunkUniId(new Random().nextLong()).toUniId();
            name = "";
            labels = "";
            anonymousAccess = false;
            anonymousPsw = "";
            anonymousAction = "click";
            createUtc = System.currentTimeMillis();
            this.ownerId = new UniId(0L, 0L);
            usingGroup = new UniId(0L, 0L);
            // Every index below is built around networkId, so each one must be rebuilt when the id
            // changes, which setNetworkId does.
            groupSync = new GroupSync(networkId);
            keyStore = new KeyStoreIndex(new KeyRecord(networkId));
            listIndex = new DeviceCache(new Device(networkId));
            devIndex = new DevNetworkIndex(new DevRecord(networkId));
            groupIndex = new GroupIndex(new Group(networkId));
            userIndex = new GroupMapCache(new GroupMap(networkId));
            devRunIndex = new DevRunIndex(new DeviceRunRecord(networkId));
            historyIndex = new HistoryIndex(new Entry(networkId));
            runStatusIndex = new RunStatusIndex(new RunStatus(networkId));
            statusIndex = new StatusIndex(new StatusItem<Object>(networkId));
            sceneIndex = new RouteConfigCollection(new RouteConfig(networkId));
            lanHostIndex = new LanHostIndex(new LanEntry(networkId));
            methodIndex = new MethodSigIndex(new MethodRecord("network.history.all",
                    this.ownerId));
            notiIndex = new NotiIdIndex(new NotiRecord(networkId));
            sceneIdIndex = new SceneIdIndex(new Scene(networkId));
            sceneItemIndex = new SceneItemIndex(new SceneItemRecord(networkId));
            tagIndex = new TagIndex(new Tag(networkId));
            targetTagIndex = new TagItemIndex(new TagRelation(networkId));
            targetIndex = new NetHistoryTlvIndex(new NetHistoryTlv(networkId));
            syncRecordIndex = new LocalEventIndex(new LocalEvent(networkId));
            syncDataIndex = new ExtCache(new ConfigCache(networkId));
            idToTypeMap = new HashMap<>();
            typeToIdMap = new HashMap<>();
            lastIncSyncUtc = 0;
            nextIncSyncUtc = 0;
            lastFullSyncUtc = 0;
            nextFullSyncUtc = 0;
            reqSync = false;
            ownerIdFirst = false;
            this.ownerId = ownerId;
        }    // NetworkInfo2()

        /**
         * Rebuilds both id maps from the cached devices and then the groups. If a device and a
         * group share a shortId, typeToIdMap ends up pointing at the group, because groups are
         * added last. It also deletes from sceneIndex every route config whose lanType or linkType
         * is 2 or 3. Returns true.
         */
        public boolean refreshIndexes() {
            idToTypeMap.clear();
            typeToIdMap.clear();
            listIndex.forEach(de -> {
                idToTypeMap.put(de.devId, de.shortId);
                typeToIdMap.put(de.shortId, de.devId);
                return true;
            });
            groupIndex.forEach(me -> {
                idToTypeMap.put(me.groupId, me.shortId);
                typeToIdMap.put(me.shortId, me.groupId);
                return true;
            });
            sceneIndex.forEach(se -> {
                if ((se.lanType == 3)
                        || (se.lanType == 2)
                        || (se.linkType == 2)
                        || (se.linkType == 3)) {
                    sceneIndex.deleteOne(se.lanId);
                }
                return true;
            });    // foreach scene
            return true;
        }    // refreshIndexes()

        /**
         * The owner is always a member. Any other user needs a cached entry in the role binding.
         */
        public boolean isMember(UniId userId) {
            return ownerId.equals(userId) ||
                    groupSync.roleBinding.getCached(userId) != null;
        }

        /**
         * Empties every sub-index and both bindings, zeroes the four sync times, then rebuilds the
         * id maps from the indexes that were just cleared.
         */
        void resetSyncState() {
            listIndex.clear();
            groupIndex.clear();
            devIndex.clear();
            userIndex.clear();
            sceneIndex.clear();
            devRunIndex.clear();
            historyIndex.clear();
            runStatusIndex.clear();
            statusIndex.clear();
            lanHostIndex.clear();
            keyStore.clear();
            groupSync.roleBinding.clear();
            groupSync.permissionBinding.clear();
            methodIndex.clear();
            notiIndex.clear();
            sceneIdIndex.clear();
            sceneItemIndex.clear();
            tagIndex.clear();
            targetTagIndex.clear();
            targetIndex.clear();
            syncRecordIndex.clear();
            syncDataIndex.clear();
            // reset times
            nextFullSyncUtc = 0;
            lastFullSyncUtc = 0;
            nextIncSyncUtc = 0;
            lastIncSyncUtc = 0;
            // update ID cache
            refreshIndexes();
        }    // resetSyncState()

        /**
         * Replaces the id and builds a fresh set of indexes around it. The old index objects are
         * dropped, not cleared. The method index here is keyed by ownerId, so ownerId should be
         * set before this call, as readInstance does.
         */
        public void setNetworkId(UniId val) {
            networkId = val;
            groupSync = new GroupSync(networkId);
            keyStore = new KeyStoreIndex(new KeyRecord(networkId));
            listIndex = new DeviceCache(new Device(networkId));
            devIndex = new DevNetworkIndex(new DevRecord(networkId));
            groupIndex = new GroupIndex(new Group(networkId));
            userIndex = new GroupMapCache(new GroupMap(networkId));
            devRunIndex = new DevRunIndex(new DeviceRunRecord(networkId));
            historyIndex = new HistoryIndex(new Entry(networkId));
            runStatusIndex = new RunStatusIndex(new RunStatus(networkId));
            statusIndex = new StatusIndex(new StatusItem<Object>(networkId));
            sceneIndex = new RouteConfigCollection(new RouteConfig(networkId));
            lanHostIndex = new LanHostIndex(new LanEntry(networkId));
            methodIndex = new MethodSigIndex(new MethodRecord(
                    "network.history.all", ownerId, false));
            notiIndex = new NotiIdIndex(new NotiRecord(networkId));
            sceneIdIndex = new SceneIdIndex(new Scene(networkId));
            sceneItemIndex = new SceneItemIndex(new SceneItemRecord(networkId));
            tagIndex = new TagIndex(new Tag(networkId));
            targetTagIndex = new TagItemIndex(new TagRelation(networkId));
            targetIndex = new NetHistoryTlvIndex(new NetHistoryTlv(networkId));
            syncRecordIndex = new LocalEventIndex(new LocalEvent(networkId));
            syncDataIndex = new ExtCache(new ConfigCache(networkId));
            refreshIndexes();
        }    // NetworkId setter

        @Override
        public TableMapper<NetworkInfo2> getMapper() {
            return new TableMapper() {

                static final String TABLE_NAME = "network.baseInfo";

                // Builds an instance with a throwaway owner and reads every column. It then calls
                // setNetworkId, so the indexes follow the stored id instead of the random id the
                // constructor chose.
                public NetworkInfo2 readInstance(ColumnResolver rs) {
                    NetworkInfo2 inst = new NetworkInfo2(new UniId(0L, 0L));
                    inst.networkId = rs.readValue("networkId", inst.networkId);
                    inst.name = rs.readValue("name", inst.name);
                    inst.labels = rs.readValue("labels", inst.labels);
                    inst.createUtc = rs.readValue("createUtc", inst.createUtc);
                    inst.anonymousAccess = rs.readValue("anonymousAccess", inst.anonymousAccess);
                    inst.anonymousPsw = rs.readValue("anonymousPsw", inst.anonymousPsw);
                    inst.anonymousAction = rs.readValue("anonymousAction", inst.anonymousAction);
                    inst.ownerId = rs.readValue("ownerID", inst.ownerId);
                    inst.usingGroup = rs.readValue("usingGroup", inst.usingGroup);
                    inst.lastFullSyncUtc = rs.readValue("lastFullSyncUtc", inst.lastFullSyncUtc);
                    inst.lastIncSyncUtc = rs.readValue("lastIncSyncUtc", inst.lastIncSyncUtc);
                    inst.nextFullSyncUtc = rs.readValue("nextFullSyncUtc", inst.nextFullSyncUtc);
                    inst.nextIncSyncUtc = rs.readValue("nextIncSyncUtc", inst.nextIncSyncUtc);
                    inst.reqSync = rs.readValue("reqSync", inst.reqSync);
                    inst.setNetworkId(inst.networkId);
                    return inst;
                }    // readInstance()

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo(TABLE_NAME, new String[]{"ownerId", "networkId"});
                }    // getTableInfo()

                @Override
                public void applyTo(SqlParams valueMap, boolean keysOnly, boolean fullData) {
                    // ownerID goes into every call unless ownerIdFirst is set. In that case it is
                    // written only with key or full data, so a NetworkOwnerIndex template adds
                    // nothing to the plain filter.
                    if (!ownerIdFirst)
                        valueMap.putAny(ownerId, "ownerID");
                    if (keysOnly || fullData) {
                        if (ownerIdFirst)
                            valueMap.putAny(ownerId, "ownerID");
                        valueMap.putAny(networkId, "networkId");
                    }

                    if (fullData) {
                        valueMap.putAny((Object) name, "name");
                        valueMap.putAny((Object) labels, "labels");
                        valueMap.putAny(createUtc, "createUtc");
                        valueMap.putAny(anonymousAccess, "anonymousAccess");
                        valueMap.putAny((Object) anonymousPsw, "anonymousPsw");
                        valueMap.putAny((Object) anonymousAction, "anonymousAction");
                        valueMap.putAny(usingGroup, "usingGroup");
                        valueMap.putAny(lastFullSyncUtc, "lastFullSyncUtc");
                        valueMap.putAny(lastIncSyncUtc, "lastIncSyncUtc");
                        valueMap.putAny(nextFullSyncUtc, "nextFullSyncUtc");
                        valueMap.putAny(nextIncSyncUtc, "nextIncSyncUtc");
                        valueMap.putAny(reqSync, "reqSync");
                    }
                }    // applyTo()

                @Override
                public PortableModel mapCursor(ColumnResolver rs) {
                    return readInstance(rs);
                }    // mapCursor()

            };
        }    // getMapper()

    }    // class NetworkInfo2

    /**
     * A network's keys, one row per keyId.
     */
    static public class KeyStoreIndex extends OneToManyCollection<UniId, String, KeyRecord> {

        public KeyStoreIndex(KeyRecord obj) {
            super("networkId", "keyId", obj, obj.networkId);
        }

    }    // class KeyStoreIndex

    /**
     * One key of a network. keyType decides how long keyBytes is when the key is generated.
     */
    static public class KeyRecord extends PortableModel<KeyRecord> {

        public UniId networkId;    // network ID
        public String keyId = "GLK1";        // key ID
        public int keyType;        // key type
        public byte[] keyBytes = new byte[0];     // key bytes

        public KeyRecord(UniId idNetwork) {
            networkId = idNetwork;
        }

        /**
         * Sets the type, then fills a fixed pattern through initKey. regenerateKey replaces that
         * pattern with random bytes.
         */
        KeyRecord(UniId uniId, String name, int keyNum) {
            networkId = uniId;
            keyId = name;
            keyType = keyNum;
            initKey();
        }

        /**
         * Only the two recognised algorithm names set keyType to 0. The bytes are used as given,
         * with no length check.
         */
        KeyRecord(UniId uniId, String name, String stdName, byte[] keyData) {
            networkId = uniId;
            keyId = name;
            switch (stdName) {
                case "ws.maes.cbc.128":
                case "std.aes.cbc.128":
                    keyType = 0;
                    break;
                default:
                    break;
            }
            keyBytes = keyData;
        }    // KeyRecord()

        /**
         * The two AES names give 0, and any other name gives -1.
         */
        static public int keyTypeOf(String name) {
            switch (name) {
                default:
                    return -1;
                case "ws.maes.cbc.128":
                case "std.aes.cbc.128":
                    return 0;
            }
        }    // keyTypeOf()

        /**
         * Types 0 and 256 print as the AES name. Every other type prints as its number, so 16
         * gives "16".
         */
        static public String keyTypeName(int aes_number) {
            String r = "" + aes_number;
            switch (aes_number) {
                case 0:
                case 256:
                    r = "std.aes.cbc.128";
                    break;

                default:
                    break;
            }
            return r;
        }    // keyTypeName()

        /**
         * A 4-byte key of type 16 named CRC1, under a zero network id.
         */
        static public KeyRecord createCrcKey() {
            KeyRecord key = new KeyRecord(new UniId(0L, 0L));
            key.keyBytes = new byte[4];
            key.keyType = 16;
            key.keyId = "CRC1";
            return key;
        }    // createCrcKey()

        /**
         * Types 0/1 give 32 bytes, 2/3 give 48, 4/5 give 64 and 16 gives 4. The listed types 17 to
         * 49, and every other type, produce no length, so keyBytes stays as it was. With random
         * set, SecureRandom fills the bytes; otherwise byte i is i % 16, so a 32-byte key holds
         * 0..15 twice.
         */
        private void generateKeyBytes(boolean random) {
            // key length in bytes; no key material is generated unless positive
            int copiesFrom = -1;
            switch (keyType) {
                default:
                    copiesFrom = 0;
                    break;

                case 0:
                case 1:
                    copiesFrom = 32;
                    break;

                case 2:
                case 3:
                    copiesFrom = 48;
                    break;

                case 4:
                case 5:
                    copiesFrom = 64;
                    break;

                case 16:
                    copiesFrom = 4;
                    break;

                case 17:
                case 32:
                case 33:
                case 34:
                case 48:
                case 49:
                    break;

            }    // switch keyType
            if (copiesFrom > 0) {
                Random rg = new SecureRandom();
                keyBytes = new byte[copiesFrom];
                if (random) {
                    rg.nextBytes(keyBytes);
                } else {
                    for (int i = 0; i < copiesFrom; ++i)
                        keyBytes[i] = (byte) (i % 16);
                }
            }    // if got key size
        }    // generateKeyBytes()

        /**
         * Fixed-pattern fill used by the three-argument constructor.
         */
        private void initKey() {
            generateKeyBytes(false);
        }

        /**
         * Fills random bytes of the type's length and returns this for chaining. A type with no
         * length keeps its current bytes.
         */
        public KeyRecord regenerateKey() {
            generateKeyBytes(true);
            return this;
        }    // regenerateKey()

        /**
         * Arrays.copyOf pads with zeros, so a 4-byte key gives its 4 bytes followed by 12 zeros.
         */
        public byte[] getKeyPrefix16() {
            return Arrays.copyOf(keyBytes, 16);
        }

        /**
         * copyOfRange pads with zeros past the end but throws ArrayIndexOutOfBoundsException when
         * the start is beyond the key's length, so this needs at least 16 bytes. For a 32-byte key
         * of type 0 it returns the second half.
         */
        public byte[] getKeySlice16to32() {
            return Arrays.copyOfRange(keyBytes, 16, 32);
        }

        /**
         * First 24 bytes, zero-padded. For a 48-byte key this is the first half.
         */
        public byte[] getKeyPrefix24() {
            return Arrays.copyOf(keyBytes, 24);
        }

        /**
         * Bytes 24 to 47, the second half of a 48-byte key. The key needs at least 24 bytes or
         * copyOfRange throws.
         */
        public byte[] getKeySlice24to48() {
            return Arrays.copyOfRange(keyBytes, 24, 48);
        }

        /**
         * First 32 bytes, zero-padded. For a 64-byte key this is the first half.
         */
        public byte[] getKeyPrefix32() {
            return Arrays.copyOf(keyBytes, 32);
        }

        /**
         * Bytes 32 to 63, the second half of a 64-byte key. The key needs at least 32 bytes.
         */
        public byte[] getKeySlice32to64() {
            return Arrays.copyOfRange(keyBytes, 32, 64);
        }

        /**
         * The copy gets its own byte array, so changing one key's bytes leaves the other
         * unchanged.
         */
        public KeyRecord copyKey() {
            KeyRecord item = (KeyRecord) super.clone();
            item.keyBytes = BaseSaveable.copyBytes(keyBytes);
            return item;
        }    // copyKey()

        @Override
        public TableMapper<KeyRecord> getMapper() {
            return new TableMapper() {

                static final String TABLE_NAME = "keyStore.baseInfo";

                public KeyRecord readInstance(ColumnResolver rs) {
                    // Starts from a copy of this template's network id, so a row missing that
                    // column stays in the same network.
                    KeyRecord inst = new KeyRecord((UniId) networkId.clone());
                    inst.networkId = rs.readValue("networkId", inst.networkId);
                    inst.keyId = rs.readValue("keyId", inst.keyId);
                    inst.keyType = rs.readValue("keyType", inst.keyType);
                    inst.keyBytes = rs.readValue("key", inst.keyBytes);
                    return inst;
                }    // readInstance()

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo(TABLE_NAME, new String[]{"networkId", "keyId"});
                }

                @Override
                public void applyTo(SqlParams valueMap, boolean keysOnly, boolean fullData) {
                    // networkId alone forms the plain filter. keyId is added to pick one key, and
                    // type and bytes are added only for a full row; the bytes go in column "key".
                    valueMap.putAny(networkId, "networkId");
                    if (keysOnly || fullData) {
                        valueMap.putAny((Object) keyId, "keyId");
                    }

                    if (fullData) {
                        valueMap.putAny(keyType, "keyType");
                        valueMap.putAny(keyBytes, "key");
                    }
                }

                @Override
                public PortableModel mapCursor(ColumnResolver rs) {
                    return readInstance(rs);
                }    // mapCursor()

            };
        }    // getMapper()

        @Override
        public Object clone() {
            return copyKey();
        }    // Object clone()

        @Override
        public String toString() {
            return "{" +
                    " networkId:" + networkId +
                    ", keyId:" + keyId +
                    ", keyType:" + keyTypeName(keyType) +
                    ", key:" + HexCodec.encodeHex(keyBytes) +
                    '}';
        }

    }    // class KeyRecord

    /**
     * Run status of a network's devices, one row per device.
     */
    static public class RunStatusIndex extends OneToManyCollection<UniId, UniId, RunStatus> {

        public RunStatusIndex(RunStatus obj) {
            super("networkId", "devId", obj, obj.networkId);
        }

    }    // class RunStatusIndex of simple stats

    /**
     * Latest reported state of one device. Its status items live in their own StatusIndex, not in
     * this row.
     */
    static public class RunStatus extends PortableModel {

        public UniId networkId;    // network ID
        public UniId devId;         // target ID
        public boolean isOnline;    // is online
        public boolean isReachable; // is reachable
        public boolean isLocked;
        public boolean onOff;               // 整个设备的电源开关状态
        public long value;
        public StatusIndex statusItems;     // 状态项
        public long revision;              // 修订号
        public long lastUpdateUtc;          // last update in UTC

        /**
         * A new status starts offline, unreachable, unlocked and powered on, at revision 1 and
         * stamped with the current time.
         */
        public RunStatus(UniId idNetwork) {
            devId = new UniId(0L, 0L);
            networkId = idNetwork;
            isOnline = false;
            isReachable = false;
            isLocked = false;
            revision = 1;
            statusItems = new StatusIndex(new StatusItem<Object>(networkId));
            lastUpdateUtc = System.currentTimeMillis();
            onOff = true;
            value = 0;

        }    // RunStatus()

        /**
         * Shallow copy that shares statusItems with the original, so an item put through either
         * copy shows in both.
         */
        public RunStatus copyStatus() {
            RunStatus inst = (RunStatus) super.clone();
            inst.statusItems = statusItems;
            return inst;
        }    // copyStatus()

        @Override
        public TableMapper<RunStatus> getMapper() {
            return new TableMapper() {

                static final String TABLE_NAME = "runStatus.baseInfo";

                // isLocked, revision and statusItems are not read from the row; they keep the
                // constructor's values.
                public RunStatus readInstance(ColumnResolver rs) {
                    RunStatus inst = new RunStatus((UniId) networkId.clone());
                    inst.networkId = rs.readValue("networkId", inst.networkId);
                    inst.devId = rs.readValue("devId", inst.devId);
                    inst.isOnline = rs.readValue("isOnline", inst.isOnline);
                    inst.isReachable = rs.readValue("isReachable", inst.isReachable);
                    inst.onOff = rs.readValue("onOff", inst.onOff);
                    inst.value = rs.readValue("value", inst.value);
                    inst.lastUpdateUtc = rs.readValue("lastUpdateUtc", inst.lastUpdateUtc);
                    return inst;
                }

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo(TABLE_NAME, new String[]{"networkId", "devId"});
                }

                @Override
                public void applyTo(SqlParams dest, boolean headOnly, boolean bodyOnly) {
                    dest.putAny(networkId, "networkId");
                    if (headOnly || bodyOnly) {
                        dest.putAny(devId, "devId");
                    }

                    if (bodyOnly) {
                        // Each value column gets a companion timestamp column set to
                        // lastUpdateUtc, e.g. "onOff" and "_t_onOff". isLocked and revision are
                        // not written.
                        DeviceTimers.putWithTimestamp(dest, isOnline, "isOnline", lastUpdateUtc);
                        DeviceTimers.putWithTimestamp(dest, isReachable, "isReachable", lastUpdateUtc);
                        DeviceTimers.putWithTimestamp(dest, onOff, "onOff", lastUpdateUtc);
                        DeviceTimers.putWithTimestamp(dest, value, "value", lastUpdateUtc);

                        dest.putAny(lastUpdateUtc, "lastUpdateUtc");
                    }
                }

                @Override
                public PortableModel mapCursor(ColumnResolver rs) {
                    return readInstance(rs);
                }

            };
        }

        @Override
        public Object clone() {
            return copyStatus();
        }    // clone()

        /**
         * An OnOffItem also updates onOff. If an item of the same stat type is already cached, its
         * value is overwritten and the cached object kept; otherwise the given item itself is
         * stored. A null item changes nothing.
         */
        public RunStatus putItem(StatusItem item) {
            if (item instanceof OnOffItem) onOff = ((OnOffItem) item).isOn();   // the power a device reported, as isPowered reads it
            if (item != null) {
                StatusItem copy = statusItems.getCached(item.statType);
                if (copy != null)
                    copy.wrap((Object) item.getAll());
                else
                    statusItems.put(item.statType, item);
            }    // if item not null
            return this;
        }    // putItem()

        /**
         * The name goes through StatTypeKey, so an unknown name throws IllegalArgumentException
         * instead of returning null.
         */
        public StatusItem getItem(String type) {
            StatTypeKey typeKey = new StatTypeKey(type);
            return statusItems.contains(typeKey) ?
                    statusItems.getCached(typeKey) : null;
        }

        static public class ValueItem extends StatusItem<Long> {
            public ValueItem(UniId networkId, long num) {
                super(networkId);
                statType = new StatTypeKey("value");
                statType.mask = 4095;
                value = num;
            }    // ValueItem()
        }

        static public class RgbcwItem extends StatusItem<Wrapper.RgbcwProgram> {
            public RgbcwItem(UniId networkId, Wrapper.RgbcwProgram newSequence) {
                super(networkId);
                statType = new StatTypeKey("rgbcw");
                value = newSequence;
            }    // RgbcwItem()
        }

        static public class OnOffItem extends StatusItem<Boolean> {
            public OnOffItem(UniId net, boolean on) {
                super(net);
                statType = new StatTypeKey("onoff");
                value = on;
            }    // OnOffItem()

            public boolean isOn() {
                return value;
            }    // isOn()

        }    // class OnOffItem

        static public class IoItem extends StatusItem<Long> {
            public IoItem(UniId networkId, long id) {
                super(networkId);
                statType = new StatTypeKey("io");
                statType.mask = 4095;
                value = id;
            }
        }

    }    // class RunStatus of simple stats

    /**
     * Status items of one device keyed by stat type, with the one side taken from the template
     * item's devId.
     */
    static public class StatusIndex extends OneToManyCollection<UniId, StatTypeKey, StatusItem> {

        public StatusIndex(StatusItem item) {
            super("devId", "statType", item, item.devId);
        }

    }    // class StatusIndex of run stats

    /**
     * One typed status value of a device. statType is part of the row key and also decides which
     * default the mapper reads the value into.
     */
    static public class StatusItem<TYPE> extends PortableModel {

        public UniId networkId;                 // network ID
        public UniId devId;                 // target ID
        public StatTypeKey statType;
        public long lastUpdateUtc;
        public TYPE value;

        /**
         * Starts with the bool stat type that StatTypeKey(0) gives.
         */
        StatusItem(UniId id) {
            devId = new UniId(0L, 0L);
            lastUpdateUtc = System.currentTimeMillis();
            statType = new StatTypeKey(0);
            networkId = id;
        }    // StatusItem()

        /**
         * The mapper reads into this default. rgbcw gives an RgbcwProgram, the bool-like names
         * give FALSE, and io, wind and water give 0L. Any other name, including "value", gives
         * null.
         */
        TYPE defaultValueFor(String type) {
            switch (type) {
                default:
                    return null;
                case "rgbcw":
                    return (TYPE) new Wrapper.RgbcwProgram(0);
                case "turn":
                case "enable":
                case "bool":
                case "onoff":
                    return (TYPE) Boolean.FALSE;

                case "io":
                case "wind":
                case "water":
                    return (TYPE) Long.valueOf(0);
            }
        }    // defaultValueFor()

        public void wrap(TYPE val) {
            value = val;
        }    // wrap()

        public TYPE getAll() {
            return value;
        }    // getAll()

        /**
         * Copies statType so the keys can change independently. value is shared by reference.
         */
        public StatusItem<TYPE> copyItem() {
            StatusItem<TYPE> newItem = (StatusItem<TYPE>) super.clone();
            newItem.statType = statType.copy();
            newItem.value = value;
            return newItem;
        }    // copyItem()

        @Override
        public TableMapper<StatusItem> getMapper() {
            return new TableMapper() {
                public StatusItem readInstance(ColumnResolver rs) {
                    StatusItem inst = new StatusItem((UniId) networkId.clone());
                    inst.networkId = rs.readValue("networkId", inst.networkId);
                    inst.devId = rs.readValue("devId", inst.devId);
                    inst.lastUpdateUtc = rs.readValue("lastUpdateUtc", inst.lastUpdateUtc);
                    inst.statType = rs.readValue("statType", inst.statType);
                    // When the default is null, as for "value" items, the value column is not read
                    // and value stays null.
                    inst.value = defaultValueFor(inst.statType.typeName);
                    if (inst.value != null) {
                        inst.value = rs.readValue("value", inst.value);
                    }
                    return inst;
                }

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo("runStatus.items",
                            new String[]{"networkId", "devId", "statType"});
                }

                @Override
                public void applyTo(SqlParams valueMap, boolean keysOnly, boolean fullData) {
                    valueMap.putAny(networkId, "networkId");
                    if (keysOnly || fullData) {
                        valueMap.putAny(devId, "devId");
                        valueMap.putAny(statType, "statType");
                    }

                    if (fullData) {
                        valueMap.putAny(lastUpdateUtc, "lastUpdateUtc");
                        valueMap.putAny(value, "value");
                    }
                }

                @Override
                public PortableModel mapCursor(ColumnResolver rs) {
                    return readInstance(rs);
                }    // mapCursor()

            };
        }    // getMapper()

        @Override
        public Object clone() {
            return copyItem();
        }    // clone()

    }    // class StatusItem of run stats

    /**
     * One timer of a device, stored in "timer.singleItems" under network, device and timerId. The
     * scheduling fields say when it fires and how it repeats. The private ext holds its
     * type-specific config, which HistoryIndex attaches on reads.
     */
    public static class Entry extends PortableModel<Entry> {
        public int timerId;
        public UniId devId = new UniId(0L, 0L);
        public int type = -1;
        public long setupUtc = System.currentTimeMillis();
        public int invokeType = 1;
        public long invokeUtc = 0;
        public boolean repeatHolidays = false;
        /**
         * Weekday bits. isDue looks only at the low seven bits, while toAlarmEntry copies the
         * whole byte into its day mask.
         */
        public byte repeatWeekdays = 0;
        public boolean enableNotifyAppLocally = false;
        public boolean isEnabled = false;
        public String title = "A simple timer";
        public String desc = "Simple timer";
        public long lastUpdateUtc = System.currentTimeMillis();

        private ConfigBase ext = null;

        public UniId networkId;

        Entry(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * Resets the setup time and sets invokeType 1. With ms = 60000 and a setup time of
         * 1,000,000, invokeUtc becomes 1,060,000 and getDelay returns 60000.
         */
        public Entry scheduleAfter(long ms) {
            resetSetupTime();
            invokeUtc = setupUtc + ms;
            invokeType = 1;
            return this;
        }

        public Entry setLabels(String title, String desc) {
            this.title = title;
            this.desc = desc;
            return this;
        }

        public ConfigBase getExt() {
            return ext;
        }

        /**
         * 配置定时器，指定定时类型及参数，目前支持下列类型：
         * <li>{@link RemoteNetworkConfig}</li>
         */
        public void applyConfig(JsonDataStore c) {
            // The config's "type" picks the extension. 0 builds a RemoteNetworkConfig from the
            // same data, which throws unless that data holds a non-negative timerId. Any other
            // value, including a missing type read as -1, throws IllegalArgumentException. A null
            // config leaves ext unchanged.
            if (c != null)
                switch (c.readValue("type", Integer.valueOf(-1)).intValue()) {
                    case 0: // remote network config
                        setExt(new RemoteNetworkConfig(this).mapper().buildRow(this, c));
                        break;
                    default:
                        throw new IllegalArgumentException("Not support extend config for timer now: " + c);
                }
        }

        public void setExt(ConfigBase ext) {
            this.ext = ext;
        }

        public RemoteNetworkConfig getRemoteConfig() {
            return ext instanceof RemoteNetworkConfig ? (RemoteNetworkConfig) ext : null;
        }

        public long getDelay() {
            return invokeUtc - setupUtc;
        }

        public void resetSetupTime() {
            setupUtc = System.currentTimeMillis();
        }

        /**
         * A disabled timer counts as due. An enabled one is due only when none of the low seven
         * weekday bits is set, holidays do not repeat, and invokeUtc is already past. Setting
         * repeatWeekdays to 0x01 therefore keeps an enabled timer from ever being due.
         */
        public boolean isDue() {
            return !isEnabled || ((repeatWeekdays & 0x7f) == 0 && !repeatHolidays && invokeUtc < System.currentTimeMillis());
        }

        /**
         * 0 is the default and means no invoke time has been set.
         */
        public boolean hasInvokeUtc() {
            return invokeUtc != 0;
        }

        // ----- Overrides -----
        @Override
        public TableMapper<Entry> getMapper() {
            return new TableMapper() {

                // Rows come back as TimerItem, with a copy of the template's network as the
                // fallback.
                public Entry readRow(ColumnResolver cr) {
                    // ---------- normal fields ----------
                    Entry got = new TimerItem((UniId) networkId.clone());
                    got.networkId = cr.readValue("networkId", got.networkId);
                    got.devId = cr.readValue("devId", got.devId);
                    got.type = cr.readValue("type", got.type);
                    got.timerId = cr.readValue("timerId", got.timerId);
                    got.setupUtc = cr.readValue("setupUtc", got.setupUtc);
                    got.invokeType = cr.readValue("invokeType", got.invokeType);
                    got.invokeUtc = cr.readValue("invokeUtc", got.invokeUtc);
                    got.repeatHolidays = cr.readValue("repeatHolidays", got.repeatHolidays);
                    got.repeatWeekdays = cr.readValue("repeatWeekdays", got.repeatWeekdays);
                    got.enableNotifyAppLocally = cr.readValue("enableNotifyAppLocally", got.enableNotifyAppLocally);
                    got.isEnabled = cr.readValue("isEnabled", got.isEnabled);
                    got.title = cr.readValue("title", got.title);
                    got.desc = cr.readValue("desc", got.desc);
                    got.lastUpdateUtc = cr.readValue("lastUpdateUtc", got.lastUpdateUtc);

                    return got;
                }

                @Override
                public void applyTo(SqlParams p, boolean atKeyOnly, boolean useAllField) {
                    p.putAny(networkId, "networkId");

                    // devId and timerId pick one timer within the network. type is stored only
                    // with a full row.
                    if (atKeyOnly || useAllField) {
                        // ----- primary keys -----
                        p.putAny(devId, "devId");
                        p.putAny(timerId, "timerId");
                    }

                    if (useAllField) {
                        // ----- normal fields -----
                        p.putAny(type, "type");
                        p.putAny(setupUtc, "setupUtc");
                        p.putAny(invokeType, "invokeType");
                        p.putAny(invokeUtc, "invokeUtc");
                        p.putAny(repeatHolidays, "repeatHolidays");
                        p.putAny(repeatWeekdays, "repeatWeekdays");
                        p.putAny(enableNotifyAppLocally, "enableNotifyAppLocally");
                        p.putAny(isEnabled, "isEnabled");
                        p.putAny((Object) title, "title");
                        p.putAny((Object) desc, "desc");
                        p.putAny(lastUpdateUtc, "lastUpdateUtc");
                    }
                }

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo("timer.singleItems", new String[]{
                            "networkId", "devId", "timerId"
                    });
                }

                @Override
                public PortableModel mapCursor(ColumnResolver cr) {
                    return readRow(cr);
                }
            };
        }

    }

    /** The name the timer screens and NetTrans use for a timer entry. */
    public static class TimerItem extends Entry {
        TimerItem(UniId networkId) {
            super(networkId);
        }
    }

    /**
     * Base of timer extensions: a relation from one Entry to an extension row of type SUBCLASS.
     * Inside JsonConfig, that class's own ConfigBase hides this one.
     */
    public static abstract class ConfigBase<SUBCLASS extends PortableModel> extends PortableOrm.ObjectRelation<Entry, SUBCLASS> {
        ConfigBase(Entry main) {
            super(main);
        }

        /**
         * getEntry and getTimer both return the owning Entry.
         */
        public Entry getEntry() {
            return (Entry) main;
        }

        public Entry getTimer() {
            return main;
        }

    }

    /**
     * Remote trigger data for a timer, stored in "timer.items.ext.remote".
     */
    public static class ConfigGroup extends PortableOrm.ObjectRelation {
        public int shortId;
        public byte[] trigCmd = new byte[0];
        public boolean enableNotifyRemotely = false;

        ConfigGroup(Entry mainEntity) {
            super(mainEntity);
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * The copy gets its own trigCmd array.
         */
        public ConfigGroup copy() {
            ConfigGroup got = (ConfigGroup) super.clone();
            got.trigCmd = BaseSaveable.copyBytes(trigCmd);

            return got;
        }

        @Override
        public TableMapper getMapper() {
            return buildMapper();
        }

        public ChildTableMapper<ConfigGroup, Entry> buildMapper() {
            return new ChildTableMapper<ConfigGroup, Entry>((Entry) main) {
                @Override
                public ConfigGroup buildRow(Entry main, ColumnResolver cr) {
                    ConfigGroup got = new ConfigGroup(main);
                    got.shortId = cr.readValue("shortId", got.shortId);
                    got.trigCmd = cr.readValue("trigCmd", got.trigCmd);
                    got.enableNotifyRemotely = cr.readValue("enableNotifyRemotely", got.enableNotifyRemotely);
                    return got;
                }

                // Writes the three value columns of this row.
                @Override
                public void applyFilter(SqlParams p) {
                    p.putAny(shortId, "shortId");
                    p.putAny(trigCmd, "trigCmd");
                    p.putAny(enableNotifyRemotely, "enableNotifyRemotely");
                }

                @Override
                public String getTableName() {
                    return "timer.items.ext.remote";
                }
            };
        }
    }

    /**
     * Network::scene items index
     */
    static public class SceneItemIndex extends ManyToManyCollection<UniId, Long, SceneItemRecord> {

        /**
         * Pairs each scene with the ids of its items.
         */
        public SceneItemIndex(SceneItemRecord obj) {
            super("sceneID", "itemID", obj);
        }

    }    // class SceneItemIndex

    /**
     * One action of a scene: a target, an act and a delay, told apart inside the scene by a random
     * itemId.
     */
    public static class SceneItemRecord extends PortableModel<SceneItemRecord> {
        public UniId sceneId = new UniId(0L, 0L);
        public UniId targetId = new UniId(0L, 0L);
        public long itemId = 0;
        public int type = -1;
        public long bindTo = 0;
        public long delay = 0;
        public ConfigKeyBase act = new ConfigKeyBase.TypeIdType(0);

        public UniId networkId;

        SceneItemRecord(UniId networkId) {
            this.networkId = networkId;
        }

        SceneItemRecord(UniId networkId, UniId sceneId) {
            this.networkId = networkId;
            this.sceneId = sceneId;
        }

        /**
         * itemId is the absolute value of a random long. Math.abs(Long.MIN_VALUE) stays negative,
         * so in that single case the id is negative.
         */
        SceneItemRecord(UniId networkId, UniId sceneId, UniId targetId, ConfigKeyBase act, long delay) {
            this(networkId, sceneId);
            this.targetId = targetId;
            this.itemId = Math.abs(new Random().nextLong());
            this.type = 0;
            this.bindTo = 0;
            this.delay = delay;
            this.act = act;
        }

        /**
         * Equality ignores itemId, type, delay and act: two items with the same network, scene and
         * target are equal.
         */
        @Override
        public boolean equals(Object obj) {
            boolean got = false;

            if (obj != null && obj instanceof SceneItemRecord) {
                SceneItemRecord seed = (SceneItemRecord) obj;
                got = networkId.equals(seed.networkId) && sceneId.equals(seed.sceneId) && targetId.equals(seed.targetId);
            }

            return got;
        }

        // ----- Overrides -----
        @Override
        public TableMapper<SceneItemRecord> getMapper() {
            return new TableMapper() {
                // A null network or scene id on the template falls back to a zero id.
                public SceneItemRecord readRow(ColumnResolver cr) {
                    // ---------- normal fields ----------
                    SceneItemRecord got = new SceneItemRecord(networkId != null ? (UniId) networkId.clone() : new UniId(0L, 0L), sceneId != null ? (UniId) sceneId.clone() : new UniId(0L, 0L));
                    got.networkId = cr.readValue("networkID", got.networkId);
                    got.sceneId = cr.readValue("sceneID", got.sceneId);
                    got.targetId = cr.readValue("targetID", got.targetId);
                    got.itemId = cr.readValue("itemID", got.itemId);
                    got.type = cr.readValue("type", got.type);
                    got.bindTo = cr.readValue("bindTo", got.bindTo);
                    got.delay = cr.readValue("delay", got.delay);
                    // The act column holds JSON. A missing column reads as "{}", which parse turns
                    // into TypeIdType(0).
                    got.act = ConfigKeyBase.parse(cr.readValue("act", "{}"));

                    return got;
                }

                @Override
                public void applyTo(SqlParams p, boolean atKeyOnly, boolean useAllField) {
                    p.putAny(networkId, "networkID");

                    if (atKeyOnly || useAllField) {
                        // ----- primary keys -----
                        p.putAny(sceneId, "sceneID");
                        p.putAny(itemId, "itemID");
                    }

                    if (useAllField) {
                        // ----- normal fields -----
                        p.putAny(targetId, "targetID");
                        p.putAny(type, "type");
                        p.putAny(bindTo, "bindTo");
                        p.putAny(delay, "delay");
                        p.putAny(act, "act");
                    }
                }

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo("scene.items", new String[]{
                            "networkID", "sceneID", "itemID"
                    });
                }

                @Override
                public PortableModel mapCursor(ColumnResolver cr) {
                    return readRow(cr);
                }
            };
        }
    }

    /**
     * A scene or timer action stored as JSON. The "type" number picks the subclass: 0 on/off, 1
     * RGBCW, 2 value, 3 delta, 4 preset id, 5 RGB program. toAction turns each one into an
     * ActContext action. The field starts at 6, a number parse does not recognise.
     */
    public static abstract class ConfigKeyBase extends BaseModel<ConfigKeyBase> implements ValueWrapper {
        protected int type = 6;

        public abstract ActContext.Action toAction();

        public static class TypeIdType extends ConfigKeyBase {

            /**
             * Label resources for the 18 preset ids, in typeId order.
             */
            private static final int idStrings[] = {
                    R.string.core_act_on,
                    R.string.core_act_off,
                    R.string.core_act_tone0_15,
                    R.string.core_act_tone0_30,
                    R.string.core_act_tone0_100,
                    R.string.core_act_tone1_15,
                    R.string.core_act_tone1_30,
                    R.string.core_act_tone1_100,
                    R.string.core_act_red,
                    R.string.core_act_green,
                    R.string.core_act_blue,
                    R.string.core_act_red_flash,
                    R.string.core_act_green_flash,
                    R.string.core_act_blue_flash,
                    R.string.core_act_fade,
                    R.string.core_act_color_cycle,
                    R.string.core_act_none_16,
                    R.string.core_act_none_17
            };

            private static final int TypeId = 18;

            static {
                // Class loading fails with IllegalArgumentException if the preset count and the
                // label table differ in length.
                if (TypeId != idStrings.length)
                    throw new IllegalArgumentException("Please make sure TypeId(" + TypeId + ") == idToLcStr.length(" + idStrings.length + ")");
            }

            protected int typeId = 0;

            @Deprecated
            public TypeIdType() {
                type = 4;
            }

            public TypeIdType(int typeId) {
                type = 4;
                this.typeId = typeId;
            }

            /**
             * Presets 0 and 1 switch power, 2 to 7 are Ratio settings, 8 to 10 single colours, and
             * 11 to 15 multi-step programs. Of those, 11 to 13 and 15 loop and 14 does not. Ids
             * 16, 17 and any other value return null.
             */
            @Override
            public ActContext.Action toAction() {
                BaseAction act = null;

                switch (typeId) {
                    case 0:
                        act = new PowerAction(true);

                        break;
                    case 1:
                        act = new PowerAction(false);

                        break;
                    case 2: // 0-15%
                        act = new RGBCWContext(new Ratio(0.0, 0.15));

                        break;
                    case 3: // 0-30%
                        act = new RGBCWContext(new Ratio(0.0, 0.3));

                        break;
                    case 4: // 100%
                        act = new RGBCWContext(new Ratio(0.0, 1.0));

                        break;
                    case 5:
                        act = new RGBCWContext(new Ratio(1.0, 0.15));

                        break;
                    case 6:
                        act = new RGBCWContext(new Ratio(1.0, 0.3));

                        break;
                    case 7:
                        act = new RGBCWContext(new Ratio(1.0, 1.0));

                        break;
                    case 8: // red:
                        act = new RGBCWContext(new UIColor(0.98, 1.0, 1.0));

                        break;
                    case 9: // green:
                        act = new RGBCWContext(new UIColor(0.382, 1.0, 1.0));

                        break;
                    case 10:// blue:
                        act = new RGBCWContext(new UIColor(0.6, 1.0, 1.0));

                        break;
                    case 11: // color flushing
                        act = new RGBCWContext(new UIColor(0.98, 1.0, 1.0)).addStep(new UIColor(0.98, 1.0, 0.0), 1.5, 0.2).setLoop(true);

                        break;
                    case 12: // color flushing
                        act = new RGBCWContext(new UIColor(0.333, 1.0, 1.0)).addStep(new UIColor(0.382, 1.0, 0.0), 1.5, 0.2).setLoop(true);

                        break;
                    case 13: // color flushing
                        act = new RGBCWContext(new UIColor(0.58, 1.0, 1.0)).addStep(new UIColor(0.6, 1.0, 0.0), 1.5, 0.2).setLoop(true);

                        break;
                    case 14:
                        act = new RGBCWContext(new Ratio(0.0, 1.0)).addStep(new Ratio(0.0, 0.3), 1.5, 0.2);

                        break;
                    case 15:
                        act = new RGBCWContext(new UIColor(0.0, 1.0, 1.0)).addStep(new UIColor(0.382, 1.0, 1.0), 1.5, 0.2).addStep(new UIColor(0.6, 1.0, 1.0), 1.5, 0.2).addStep(new UIColor(1.0, 1.0, 1.0), 1.5, 0.2).setLoop(true);

                        break;
                    default:
                        break;
                }

                return act;
            }

            @Override
            public Object wrap(Object obj) {
                return readJson((String) obj);
            }

            /**
             * optInt keeps the current type and typeId when a key is missing. Malformed JSON is
             * logged and leaves both unchanged.
             */
            public TypeIdType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.optInt("type", type);
                    typeId = jo.optInt("typeId", typeId);
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return this;
            }

            public String toJson() {
                return "{ \"type\": " + type + ", \"typeId\": " + typeId + "}";
            }

            @Override
            public boolean equals(Object obj) {
                // Only typeId is compared.
                return obj != null && obj instanceof TypeIdType && ((TypeIdType) obj).typeId == typeId;
            }

            @Override
            public Object unwrap() {
                return toJson();
            }

            @Override
            public String toString() {
                // Ids outside 0..17 give an empty label.
                return typeId >= 0 && typeId < TypeId ? PortableOrm.appContext.getString(idStrings[typeId]) : "";
            }

        }

        public static class OnOffType extends ConfigKeyBase {
            public boolean onOff;

            @Deprecated
            public OnOffType() {
                type = 0;
            }

            public OnOffType(boolean onOff) {
                type = 0;
                this.onOff = onOff;
            }

            @Override
            public ActContext.Action toAction() {
                return new PowerAction(onOff);
            }

            @Override
            public Object wrap(Object obj) {
                return readJson((String) obj);
            }

            /**
             * getInt and getBoolean throw on a missing key. So JSON with "type" but no "onOff"
             * updates type and keeps the old onOff.
             */
            public OnOffType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.getInt("type");
                    onOff = jo.getBoolean("onOff");
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return this;
            }

            public String toJson() {
                return "{ \"type\": " + type + ", \"onOff\": " + (onOff ? "true" : "false") + "}";
            }

            @Override
            public boolean equals(Object obj) {
                return obj != null && obj instanceof OnOffType && ((OnOffType) obj).onOff == onOff;
            }

            @Override
            public Object unwrap() {
                return toJson();
            }

            @Override
            public String toString() {
                return UiStrings.get(onOff ? 4 : 5);
            }

        }

        public static class RgbcwType extends ConfigKeyBase {
            public RGBCWContext context = new RGBCWContext(new UIColor(0));

            @Deprecated
            public RgbcwType() {
                type = 1;
            }

            public RgbcwType(RGBCWContext context) {
                type = 1;
                this.context = context;
            }

            @Override
            public ActContext.Action toAction() {
                return context;
            }

            @Override
            public Object wrap(Object obj) {
                return readJson((String) obj);
            }

            /**
             * The program sequence is read from the key named by the empty string, the same key
             * toJson writes.
             */
            public RgbcwType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.getInt("type");
                    context.sequence.fromJson(jo.getString(""));
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return this;
            }

            public String toJson() {
                String got = "{}";

                try {
                    got = new JSONObject().put("type", type).put("", context.sequence.toJson()).toString();
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return got;
            }

            @Override
            public boolean equals(Object obj) {
                // The context is compared by identity, so two instances built from separate but
                // equal contexts are not equal.
                return obj != null && obj instanceof RgbcwType && ((RgbcwType) obj).context == context;
            }

            @Override
            public Object unwrap() {
                return toJson();
            }

            @Override
            public String toString() {
                return UiStrings.get(19);
            }
        }

        public static class RgbType extends ConfigKeyBase {
            public double lastSeconds = 15.0;
            public boolean isDay = true;

            @Deprecated
            public RgbType() {
                type = 5;
            }

            @Override
            public ActContext.Action toAction() {
                // lastSeconds is cut to whole seconds, so 15.7 becomes 15.
                return new RGBCWContext(new Wrapper.RgbcwProgram(isDay, (int) lastSeconds));
            }

            @Override
            public Object wrap(Object obj) {
                return readJson((String) obj);
            }

            public RgbType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.getInt("type");
                    isDay = jo.getBoolean("isDay");
                    // The "lastMinutes" key carries lastSeconds times 1000, as toJson writes it:
                    // 15.0 is stored as 15000 and read back as 15.0.
                    lastSeconds = jo.getLong("lastMinutes") / 1000.0;
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return this;
            }

            public String toJson() {
                String got = "{}";

                try {
                    got = new JSONObject().put("type", type).put("isDay", isDay).put("lastMinutes", (long) (lastSeconds * 1000)).toString();
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return got;
            }

            @Override
            public boolean equals(Object obj) {
                return obj != null && obj instanceof RgbType && ((RgbType) obj).lastSeconds == lastSeconds && ((RgbType) obj).isDay == isDay;
            }

            @Override
            public Object unwrap() {
                return toJson();
            }

            @Override
            public String toString() {
                return UiStrings.get(isDay ? 20 : 21);
            }
        }

        public static class ValueType extends ConfigKeyBase {
            public long value = 0;

            @Deprecated
            public ValueType() {
                type = 2;
            }

            @Override
            public ActContext.Action toAction() {
                return new ValueAction(ActKind.CommValue, value);
            }

            @Override
            public Object wrap(Object obj) {
                return readJson((String) obj);
            }

            public ValueType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.getInt("type");
                    value = jo.getLong("value");
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return this;
            }

            public String toJson() {
                return "{ \"type\": " + type + ", \"value\": " + value + "}";
            }

            @Override
            public boolean equals(Object obj) {
                return obj != null && obj instanceof ValueType && ((ValueType) obj).value == value;
            }

            @Override
            public Object unwrap() {
                return toJson();
            }

            @Override
            public String toString() {
                return UiStrings.get(22);
            }
        }

        public static class DeltaType extends ConfigKeyBase {
            public long delta;

            @Deprecated
            public DeltaType() {
                this.type = 3;
            }

            @Override
            public ActContext.Action toAction() {
                return new DeltaAction(ActKind.CommValue, delta);
            }

            @Override
            public Object wrap(Object obj) {
                return readJson((String) obj);
            }

            public DeltaType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.getInt("type");
                    delta = jo.getLong("delta");
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                return this;
            }

            public String toJson() {
                return "{ \"type\": " + type + ", \"delta\": " + delta + "}";
            }

            @Override
            public boolean equals(Object obj) {
                return obj != null && obj instanceof DeltaType && ((DeltaType) obj).delta == delta;
            }

            @Override
            public Object unwrap() {
                return toJson();
            }

            @Override
            public String toString() {
                return UiStrings.get(23);
            }
        }

        /**
         * Reads "type", creates the matching subclass, then lets wrap read the whole JSON into it;
         * for type 4, typeId also goes to the constructor. An unknown type, a missing "type" and
         * malformed JSON all fall back to TypeIdType(0), so the result is never null.
         */
        public static ConfigKeyBase parse(String json) {
            ConfigKeyBase got = null;

            try {
                JSONObject jo = new JSONObject(json);

                switch (jo.getInt("type")) {
                    case 0:
                        got = new OnOffType();
                        break;
                    case 1:
                        got = new RgbcwType();
                        break;
                    case 2:
                        got = new ValueType();
                        break;
                    case 3:
                        got = new DeltaType();
                        break;
                    case 4:
                        got = new TypeIdType(jo.getInt("typeId"));
                        break;
                    case 5:
                        got = new RgbType();
                        break;
                    default:
                        break;
                }

                if (got != null)
                    got.wrap(json);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            return got != null ? got : new TypeIdType(0);
        }

    }

    /**
     * Per-device group configuration rows of a network.
     */
    public static class DevNetworkIndex extends OneToManyCollection<UniId, UniId, DevRecord>
    {
        public DevNetworkIndex(DevRecord template)
        {
            super("networkId", "devId", template, template.networkId);
        }
    }

    /**
     * Scenes of a network, keyed by sceneID.
     */
    public static class SceneIdIndex extends OneToManyCollection<UniId, UniId, Scene>
    {
        public SceneIdIndex(Scene template)
        {
            super("networkID", "sceneID", template, template.networkId);
        }

        /**
         * Reads the many-side key column of every row through queryKeys with no extra filter. A
         * missing value gives a zero id.
         */
        public List<UniId> listNetworkIds()
        {
            return super.queryKeys(new RowMapper<UniId>()
            {
                @Override
                public UniId mapCursor(ColumnResolver reader)
                {
                    return reader.readValue(getManyKey(), new UniId(0, 0));
                }
            }, null);
        }
    }

    /**
     * A named scene of a network, with an icon id and free-form JSON properties in prop.
     */
    public static class Scene extends PortableModel<Scene>
    {
        public UniId networkId;
        public UniId sceneId = new UniId(0, 0);
        public String name = "";
        public int type;
        public long custIcon = -1;
        public JsonConfig prop = new JsonConfig("");
        public long lastUpdateUtc = System.currentTimeMillis();
        public long createUtc = System.currentTimeMillis();

        public final static UniId ID_A = new UniId(34952L, 576460752303423488L);
        public final static UniId ID_B = new UniId(34952L, 576742227280134144L);
        public final static UniId ID_C = new UniId(34952L, 577023702256844800L);
        public final static UniId ID_D = new UniId(34952L, 577305177233555456L);
        public final static UniId ID_E = new UniId(34952L, 577586652210266112L);
        public final static UniId ID_F = new UniId(34952L, 577868127186976768L);
        public final static UniId ID_G = new UniId(34952L, 578149602163687424L);
        public final static UniId ID_H = new UniId(34952L, 578431077140398080L);
        public final static UniId ID_I = new UniId(34952L, 580964351930793984L);
        public final static UniId ID_J = new UniId(34952L, 581245826907504640L);
        public final static UniId ID_K = new UniId(34952L, 581527301884215296L);
        public final static UniId ID_L = new UniId(34952L, 585467951558164480L);
        public final static UniId ID_M = new UniId(34952L, 585749426534875136L);
        public final static UniId ID_N = new UniId(34952L, 586030901511585792L);
        public final static UniId ID_O = new UniId(34952L, 577023702256844800L);

        Scene(UniId networkId)
        {
            this.networkId = networkId;
        }

        public Scene(UniId networkId, UniId sceneId, String name)
        {
            // Any null argument throws IllegalArgumentException. type starts at 0.
            if (networkId == null || sceneId == null || name == null)
                throw new IllegalArgumentException("Cannot make Scene with invalid args: { networkId: " + networkId +
                        ", sceneId: " + sceneId + ", name: " + name + "}.");
            this.networkId = networkId;
            this.sceneId = sceneId;
            this.name = name;
            this.type = 0;
        }

        /**
         * Puts sceneId's hash in the high 32 bits and the name's hash in the low 32. The mask
         * stops a negative name hash from sign-extending over the high half, so hashes 1 and -1
         * give 0x00000001FFFFFFFF.
         */
        public long getKey()
        {
            return (long) sceneId.hashCode() << 32 | name.hashCode() & 0xffffffffL;
        }

        /**
         * The third argument becomes the new item's delay.
         */
        public SceneItemRecord createRule(UniId targetId, ConfigKeyBase key, long target)
        {
            return new SceneItemRecord(networkId, sceneId, targetId, key, target);
        }

        /**
         * Merges the entries into prop through JsonConfig.putAll, replacing keys already present.
         */
        void loadProp(Map<String, Object> map)
        {
            prop.putAll(map);
        }

        @Override
        public TableMapper<Scene> getMapper()
        {
            return new TableMapper<Scene>()
            {
                @Override
                public TableInfo getTableInfo()
                {
                    return new TableInfo("scene.configs", new String[]{"networkID", "sceneID"});
                }

                @Override
                public Scene mapCursor(ColumnResolver reader)
                {
                    Scene it = new Scene((UniId) networkId.clone());
                    it.networkId = reader.readValue("networkID", it.networkId);
                    it.sceneId = reader.readValue("sceneID", it.sceneId);
                    it.name = reader.readValue("name", it.name);
                    it.type = reader.readValue("type", it.type);
                    it.custIcon = reader.readValue("custIcon", it.custIcon);

                    it.createUtc = reader.readValue("createUtc", it.createUtc);
                    it.lastUpdateUtc = reader.readValue("lastUpdateUtc", it.lastUpdateUtc);
                    it.prop = reader.readValue("prop", it.prop);
                    return it;
                }

                @Override
                public void applyTo(SqlParams params, boolean matchKey, boolean matchRecord)
                {
                    // networkID is always written, sceneID for a key or full row, and the rest
                    // only for a full row.
                    params.putAny(networkId, "networkID");
                    if (matchKey || matchRecord)
                        params.putAny(sceneId, "sceneID");
                    if (!matchRecord)
                        return;
                    params.putAny(name, "name");
                    params.putAny(type, "type");
                    params.putAny(custIcon, "custIcon");
                    params.putAny(createUtc, "createUtc");
                    params.putAny(lastUpdateUtc, "lastUpdateUtc");
                    params.putAny(prop, "prop");
                }
            };
        }
    }

    /**
     * Tags of a network, keyed by tagID.
     */
    public static class TagIndex extends OneToManyCollection<UniId, UniId, Tag>
    {
        public TagIndex(Tag template)
        {
            super("networkID", "tagID", template, template.networkId);
        }

        /**
         * Reads the many-side key column of every row with no extra filter. A missing value gives
         * a zero id.
         */
        public List<UniId> listTagIds()
        {
            return super.queryKeys(new RowMapper<UniId>()
            {
                @Override
                public UniId mapCursor(ColumnResolver reader)
                {
                    return reader.readValue(getManyKey(), new UniId(0, 0));
                }
            }, null);
        }

    }

    /**
     * Many-to-many between targets and tags.
     */
    public static class TagItemIndex extends ManyToManyCollection<UniId, UniId, TagRelation>
    {
        public TagItemIndex(TagRelation template)
        {
            super("targetID", "tagID", template);
        }
    }

    /**
     * A named tag of a network, with a type from 0 to 2, an icon and JSON properties.
     */
    public static class Tag extends PortableModel<Tag>
    {
        public UniId networkId;
        public UniId tagId = new UniId(0, 0);
        public int type = -1;
        public String name = "";
        public long custIcon = -1;
        public JsonConfig prop = new JsonConfig("");
        public long lastUpdateUtc = System.currentTimeMillis();
        public long createUtc = System.currentTimeMillis();

        Tag(UniId networkId)
        {
            this.networkId = networkId;
        }

        public Tag(UniId networkId, UniId tagId, String name, int type)
        {
            // A type outside 0..2 or any null argument throws IllegalArgumentException.
            if (networkId == null || tagId == null || name == null || type < 0 || type >= 3)
                throw new IllegalArgumentException("Cannot init Tag with invalid args: { netId: " + networkId +
                        ", tagId: " + tagId + ", name: " + name + ", type: " + type + "}.");
            this.networkId = networkId;
            this.tagId = tagId;
            this.name = name;
            this.type = type;
        }

        /**
         * Same packing as Scene.getKey: the tagId hash in the high 32 bits and the name hash in
         * the low 32.
         */
        public long getKey()
        {
            return (long) tagId.hashCode() << 32 | name.hashCode() & 0xffffffffL;
        }

        void loadProp(Map<String, Object> map)
        {
            prop.putAll(map);
        }

        /**
         * equals and hashCode both use only networkId and tagId, so equal tags have the same hash.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Tag model = (Tag) o;

            if (networkId != null ? !networkId.equals(model.networkId) : model.networkId != null) return false;
            if (tagId != null ? !tagId.equals(model.tagId) : model.tagId != null) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result = networkId != null ? networkId.hashCode() : 0;
            result = 31 * result + (tagId != null ? tagId.hashCode() : 0);
            return result;
        }

        @Override
        public TableMapper<Tag> getMapper()
        {
            return new TableMapper<Tag>()
            {
                @Override
                public TableInfo getTableInfo()
                {
                    return new TableInfo("tags.configs", new String[]{"networkID", "tagID"});
                }

                @Override
                public Tag mapCursor(ColumnResolver reader)
                {
                    Tag it = new Tag((UniId) networkId.clone());
                    it.networkId = reader.readValue("networkID", it.networkId);
                    it.tagId = reader.readValue("tagID", it.tagId);
                    it.type = reader.readValue("type", it.type);
                    it.name = reader.readValue("name", it.name);
                    it.custIcon = reader.readValue("custIcon", it.custIcon);

                    it.createUtc = reader.readValue("createUtc", it.createUtc);
                    it.lastUpdateUtc = reader.readValue("lastUpdateUtc", it.lastUpdateUtc);
                    it.prop = reader.readValue("prop", it.prop);
                    return it;
                }

                @Override
                public void applyTo(SqlParams params, boolean matchKey, boolean matchRecord)
                {
                    params.putAny(networkId, "networkID");
                    if (matchKey || matchRecord)
                        params.putAny(tagId, "tagID");
                    if (!matchRecord)
                        return;
                    params.putAny(type, "type");
                    params.putAny(name, "name");
                    params.putAny(custIcon, "custIcon");
                    params.putAny(createUtc, "createUtc");
                    params.putAny(lastUpdateUtc, "lastUpdateUtc");
                    params.putAny(prop, "prop");
                }
            };
        }
    }

    /**
     * Links one target to one tag inside a network. targetType and prop are stored only with a
     * full row.
     */
    public static class TagRelation extends PortableModel<TagRelation>
    {
        public UniId networkId;
        public UniId targetId = new UniId(0, 0);
        public UniId tagId = new UniId(0, 0);
        public int targetType = -1;
        public JsonConfig prop = new JsonConfig("");

        TagRelation(UniId networkId)
        {
            this.networkId = networkId;
        }

        public TagRelation(UniId networkId, UniId targetId, UniId tagId)
        {
            if (networkId == null || targetId == null || tagId == null)
                throw new IllegalArgumentException("Cannot init TagItem with invalid args: { networkId: " + networkId +
                        ", targetId: " + targetId + ", tagId: " + tagId + "}.");
            this.networkId = networkId;
            this.targetId = targetId;
            this.tagId = tagId;
        }

        @Override
        public TableMapper<TagRelation> getMapper()
        {
            return new TableMapper<TagRelation>()
            {
                @Override
                public TableInfo getTableInfo()
                {
                    return new TableInfo("tags.relations", new String[]{"networkID", "targetID", "tagID"});
                }

                @Override
                public TagRelation mapCursor(ColumnResolver reader)
                {
                    TagRelation it = new TagRelation((UniId) networkId.clone());
                    it.networkId = reader.readValue("networkID", it.networkId);
                    it.targetId = reader.readValue("targetID", it.targetId);
                    it.tagId = reader.readValue("tagID", it.tagId);
                    it.targetType = reader.readValue("targetType", it.targetType);
                    it.prop = reader.readValue("prop", it.prop);
                    return it;
                }

                @Override
                public void applyTo(SqlParams params, boolean matchKey, boolean matchRecord)
                {
                    params.putAny(networkId, "networkID");
                    if (matchKey || matchRecord)
                    {
                        params.putAny(targetId, "targetID");
                        params.putAny(tagId, "tagID");
                    }
                    if (!matchRecord)
                        return;
                    params.putAny(targetType, "targetType");
                    params.putAny(prop, "prop");
                }
            };
        }
    }

    /**
     * Groups of a network, keyed by groupId.
     */
    public static class GroupIndex extends OneToManyCollection<UniId, UniId, Group>
    {
        public GroupIndex(Group template)
        {
            super("networkId", "groupId", template, template.networkId);
        }

        public List<UniId> listGroupIds()
        {
            return super.queryKeys(new RowMapper<UniId>()
            {
                @Override
                public UniId mapCursor(ColumnResolver reader)
                {
                    return reader.readValue(getManyKey(), new UniId(0, 0));
                }
            }, null);
        }

    }

    /**
     * A device group. groupId identifies it and shortId is its small number inside the network.
     */
    public static class Group extends PortableModel
    {
        public UniId groupId = new UniId(0, 0);
        public UniId networkId;
        public int shortId = -1;
        public long custIcon = -1;
        public String name = "";
        public int type = -1;
        public JsonConfig prop = new JsonConfig("");
        public long createUtc = System.currentTimeMillis();
        public long lastUpdateUtc = System.currentTimeMillis();

        Group(UniId networkId)
        {
            this.networkId = networkId;
        }


        /**
         * The copy gets its own groupId and prop.
         */
        public Group copy()
        {
            Group ret = (Group) super.clone();
            ret.groupId = (UniId) groupId.clone();
            ret.prop = prop.copy();
            return ret;
        }

        void loadProp(Map<String, Object> map)
        {
            prop.putAll(map);
        }

        /**
         * Puts groupId's hash in the high 32 bits and shortId in the low 32. A shortId of -1 fills
         * the low half with 0xFFFFFFFF.
         */
        public long getKey()
        {
            return (long) groupId.hashCode() << 32 | shortId & 0xffffffffL;
        }

        @Override
        public Object clone()
        {
            return copy();
        }

        /**
         * Equal groups share shortId, which is also the hash code, so equals and hashCode agree.
         */
        @Override
        public boolean equals(Object o)
        {
            return o != null && o instanceof Group && ((Group) o).groupId.equals(groupId) && ((Group) o).shortId == shortId;
        }

        @Override
        public int hashCode()
        {
            return shortId;
        }

        @Override
        public TableMapper<Group> getMapper()
        {
            return new TableMapper<Group>()
            {
                @Override
                public TableInfo getTableInfo()
                {
                    return new TableInfo("group.baseInfo", new String[]{"networkId", "groupId"});
                }

                @Override
                public Group mapCursor(ColumnResolver reader)
                {
                    Group it = new Group((UniId) networkId.clone());
                    it.networkId = reader.readValue("networkId", it.networkId);
                    it.groupId = reader.readValue("groupId", it.groupId);
                    it.shortId = reader.readValue("shortId", it.shortId);
                    it.custIcon = reader.readValue("custIcon", it.custIcon);
                    it.type = reader.readValue("type", it.type);
                    it.name = reader.readValue("name", it.name);

                    it.lastUpdateUtc = reader.readValue("lastUpdateUtc", it.lastUpdateUtc);
                    it.createUtc = reader.readValue("createUtc", it.createUtc);
                    it.prop = reader.readValue("prop", it.prop);
                    // When both the shortId and "shortID" columns are negative or absent (-3 is
                    // the default), a stack trace is logged and the group is still returned.
                    if (it.shortId < 0 && reader.readValue("shortID", -3) < 0)
                        new Throwable("Why read a group has a shortID < 0: " + reader).printStackTrace();
                    return it;
                }

                @Override
                public void applyTo(SqlParams params, boolean matchKey, boolean matchRecord)
                {
                    params.putAny(networkId, "networkId");
                    if (matchKey || matchRecord)
                        params.putAny(groupId, "groupId");
                    if (matchRecord)
                    {
                        params.putAny(shortId, "shortId");
                        params.putAny(type, "type");
                        params.putAny(custIcon, "custIcon");
                        // The name gets its companion timestamp column "_t_name".
                        putWithTimestamp(params, name, "name", lastUpdateUtc);
                        params.putAny(lastUpdateUtc, "lastUpdateUtc");
                        params.putAny(createUtc, "createUtc");
                        params.putAny(prop, "prop");
                    }
                    // Logs a stack trace, without throwing, when a named group has a negative
                    // shortId.
                    if (shortId < 0 && !name.equals(""))
                        new Throwable("Why a group has a shortID < 0: " + name + "/" + shortId + "/" + groupId).printStackTrace();

                }
            };
        }

    }

    /**
     * Mesh extension of a route config, holding a 16-byte psw in "route.lan.ext.mesh".
     */
    public static class MeshRoute extends DeviceConfigBase
    {
        public byte[] psw = new byte[16];

        /**
         * Constructing one sets the base config's lanType and linkType to 1, so the config passed
         * in is changed.
         */
        MeshRoute(final RouteConfig base)
        {
            super(base);
            ((RouteConfig) main).lanType = 1;
            ((RouteConfig) main).linkType = 1;
        }

        public MeshRoute copy()
        {
            MeshRoute ret = (MeshRoute) super.clone();
            ret.psw = BaseSaveable.copyOf(psw);
            return ret;
        }

        public ChildTableMapper<MeshRoute, RouteConfig> createConfig()
        {
            return new ChildTableMapper<MeshRoute, RouteConfig>((RouteConfig) main)
            {
                @Override
                public MeshRoute buildRow(RouteConfig base, ColumnResolver reader)
                {
                    MeshRoute it = new MeshRoute(base);
                    if (!reader.hasColumn("psw"))
                    {
                    }
                    it.psw = reader.readValue("psw", it.psw);
                    return it;
                }

                @Override
                public void applyFilter(SqlParams params)
                {
                    params.putAny(psw, "psw");
                }

                @Override
                public String getTableName()
                {
                    return "route.lan.ext.mesh";
                }
            };
        }

        @Override
        public Object clone()
        {
            return copy();
        }

        @Override
        public TableMapper getMapper()
        {
            return createConfig();
        }
    }

    /**
     * Inet extension of a route config with bssid, ssid and psw, stored in "route.lan.ext.inet".
     */
    public static class InetRoute extends DeviceConfigBase<InetRoute>
    {
        public String bssid = "";
        public String ssid = "";
        public String psw = "";

        /**
         * Sets the base config's lanType to 2. The three-argument constructor also sets its
         * linkType to 2.
         */
        InetRoute(RouteConfig base)
        {
            super(base);
            main.lanType = 2;
        }

        public InetRoute(RouteConfig base, String ssid, String psw)
        {
            super(base);
            main.lanType = 2;
            main.linkType = 2;
            this.ssid = ssid;
            this.psw = psw;
        }

        public ChildTableMapper<InetRoute, RouteConfig> createConfig()
        {

            return new ChildTableMapper<InetRoute, RouteConfig>(main)
            {
                @Override
                public InetRoute buildRow(RouteConfig base, ColumnResolver reader)
                {
                    InetRoute it = new InetRoute(base);
                    it.bssid = reader.readValue("bssid", it.bssid);
                    it.ssid = reader.readValue("ssid", it.ssid);
                    it.psw = reader.readValue("psw", it.psw);
                    return it;
                }

                @Override
                public void applyFilter(SqlParams params)
                {
                    params.putAny(bssid, "bssid");
                    params.putAny(ssid, "ssid");
                    params.putAny(psw, "psw");
                }

                @Override
                public String getTableName()
                {
                    return "route.lan.ext.inet";
                }
            };
        }

        @Override
        public TableMapper getMapper()
        {
            return createConfig();
        }
    }

    /**
     * Hosts reachable in each lan, many-to-many.
     */
    public static class LanHostIndex extends ManyToManyCollection<UniId, UniId, LanEntry>
    {
        public LanHostIndex(LanEntry template)
        {
            super("lanId", "hostId", template);
        }

        public List<LanEntry> findByHost(UniId lanId, UniId hostId)
        {
            return super.removeWhereOrdered(lanId, null, null, "hostId != \"" + hostId.toText() + "\"");
        }
    }

    // 关联配置表-----------------------------------------------------------------------------------
    public static abstract class DeviceConfigBase<SUBCLASS extends PortableModel> extends ObjectRelation<RouteConfig, SUBCLASS> {
        /**
         * Base of route extensions: a relation from one RouteConfig to its extension row. getBase
         * returns that config.
         */
        DeviceConfigBase(RouteConfig master) { super(master); }
        public RouteConfig getBase() { return (RouteConfig)main; }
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
         * Refreshes lastUpdateUtc, which restarts the age window that isAlive measures.
         */
        public void touch(int age) {
            lastUpdateUtc = System.currentTimeMillis();
            // A negative age keeps the current maxAge; 0 means the entry never expires
            if (age >= 0) maxAge = age;
        }

        /**
         * A null address is never alive, and address types 0 and 1 always are. For other types,
         * maxAge 0 keeps the entry alive; otherwise it must have been touched less than maxAge
         * ago. With the default 120,000 ms, an entry touched 119 s ago is alive and one touched
         * 121 s ago is not.
         */
        public boolean isAlive() {
            boolean alive = false;
            if (hostAddr!=null) {
                switch (hostAddr.getType()) {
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
         * The copy gets new networkId, lanId and hostId objects. hostAddr is not recloned here.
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

                @Override
                public void applyTo(TableMapper.SqlParams sp, boolean keyOnly, boolean noKeys) {
                    // networkId is always written, lanId and hostId for a key or full row, and the
                    // time, age and address only for a full row.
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

                public PortableModel readModel(TableMapper.ColumnResolver cr) {
                    return mapCursor(cr);
                }
            };
        }
    }

    /**
     * Route configs of a network, with their extensions kept in two side collections and attached
     * on every read. lanType 1 uses the mesh side, 2 to 5 the inet side, and any other type has no
     * extension.
     */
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
         * Removes the config, then removes its extension from the side matching its lanType. The
         * removed extension is set on the returned config, and the cached list for that lanType is
         * dropped.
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
         * Stores ext on the side matching its base's lanType and drops that type's cached list. A
         * lanType with no side stores nothing and returns null. A null ext throws
         * IllegalArgumentException.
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
         * Looks up the extension for the config's lanId on the matching side, passing the config
         * as its owner. A lanType outside 1..5 gives null, and a null config throws.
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

        /**
         * Served from byLanType, whose loader queries the rows with that lanType and attaches
         * their extensions. put, remove and putExtInfo invalidate the entry for their type.
         */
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
         * A null config is ignored. The cached list is invalidated before the write, and the
         * extension, if any, is stored after the base row.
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
         * Stores every row, then their extensions in at most one batch per side. Every cached list
         * is then dropped, since any type may have changed.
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
         * Attaches each config's extension in place and returns the same list.
         */
        protected List<RouteConfig> attachExtInfo(List<RouteConfig> list) {
            for (RouteConfig config : list) {
                config.setExtInfo(getExtInfo(config));
            }
            return list;
        }
    }

    /**
     * Extension rows of route configs keyed by network and lanId. The network comes from the
     * template's base config.
     */
    public static class RouteExtCollection extends OneToManyExtRelation<UniId, UniId, DeviceConfigBase, RouteConfig> {
        public RouteExtCollection(DeviceConfigBase template) {
            super("networkId", "lanId", template, template.getBase().networkId);
        }
    }

    /**
     * A lan route of a network. lanType and linkType index the two name tables, and extInfo holds
     * the mesh or inet extension.
     */
    public static class RouteConfig extends PortableModel {
        static final String[] lanTypeStr = {"LAN_BLE", "LAN_MESH", "LAN_INET_UDP", "LAN_INET_TCP", "WAN_INET_UDP",
                "WAN_INET_TCP", "LAN_ERROR"};
        static final String[] linkTypeStr;
        public UniId networkId = new UniId(0L, 0L);
        public UniId lanId = new UniId(0L, 0L);
        public String name = "";
        /**
         * The defaults 6 and 7 are the last entries of the two name tables, LAN_ERROR and
         * LINK_ERROR.
         */
        public int lanType = 6;
        public int linkType = 7;
        public int lanState = 1;
        public long lastUpdateUtc = System.currentTimeMillis();
        private DeviceConfigBase extInfo = null;

        static {
            // Class loading fails with IllegalArgumentException if either name table has an
            // unexpected length.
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
         * Types 0 to 5 map to their own names. Anything else, including 6 and -1, gives LAN_ERROR.
         */
        public static String lanTypeName(int lanType) {
            return lanType >= 0 && lanType < 6 ? lanTypeStr[lanType] : lanTypeStr[6];
        }

        /**
         * A config under a zero network for the system's global lan id, with an inet extension
         * carrying placeholder credentials.
         */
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
         * Builds the extension from the same record the base row came from. The record's lanType
         * decides, with this config's lanType as the fallback; other types leave extInfo
         * unchanged.
         */
        public void loadExtInfo(JsonDataStore record) {
            if (record != null) {
                switch (record.readValue("lanType", lanType)) {
                    case 1:
                        setExtInfo((DeviceConfigBase) new MeshRoute(this).createConfig().buildRow(this, record));
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        setExtInfo((DeviceConfigBase) new InetRoute(this).createConfig().buildRow(this, record));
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
         * The copy gets its own lanId; the other fields come from the clone.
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
         * Equal configs share lanId and lanType, and hashCode adds the two, so equals and hashCode
         * agree.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || o != null && o instanceof RouteConfig && lanId.equals(((RouteConfig) o).lanId)
                    && lanType == ((RouteConfig) o).lanType;
        }

        @Override
        public TableMapper<RouteConfig> getMapper() {
            return new TableMapper() {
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

    /**
     * Registry of device type numbers and their names in three languages. Each nested table
     * registers its constants through register while its class initialises. The static block below
     * creates one instance of every table, which forces them all to load so that names is complete
     * before first use.
     */
    public static final class DeviceCatalog {
        private static final Map<Integer, String[]> names;
        private static final String[] UNKNOWN_NAMES;

        static {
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
         * An unknown type falls back to the three Unknown names, and a language index past the end
         * falls back to 0. A negative index is not handled and throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String nameOf(int typeId, int language2) {
            String[] ns = names.get(typeId);
            if (ns == null) ns = UNKNOWN_NAMES;
            if (language2 >= ns.length) language2 = 0;
            return ns[language2];
        }

        public static boolean contains(int typeId) { return names.containsKey(typeId); }

        /**
         * Groups, and models that are not a BaseDevice, are shown. A single device, typed by
         * getVersion, is hidden when it is a remote or panel, a sensor, in the IR range, a
         * gateway, a universal switch, a bell, or one of the two auth panels.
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
         * Packs the type number, e.g. category 5 and id 1 give (5 << 11) | 1 = 10241, and records
         * its names. Registering the same number twice throws IllegalArgumentException, which
         * fails the class initialisation of the table that tried.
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

        /**
         * Uses the current language index from CoreData.
         */
        public static String nameOf(int typeId) { return nameOf(typeId, CoreData.getLanguage()); }

        /**
         * Reverses the packing: 10241 >> 11 is 5. The mask keeps five bits, for categories 0 to
         * 31.
         */
        public static int categoryOf(int typeId) { return ((typeId>>11) & 0x1f); }

        /**
         * Microwave-sensor lights and sensors in category 15. rgbcw is 15 << 11 = 30720.
         */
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
             * True for the five light types, rgbcw to w, which use ids 0 to 4.
             */
            public static boolean isLight(int typeId) {
                return typeId >= rgbcw && typeId <= w;
            }

            public static boolean isMicrowave(int typeId) {
                return categoryOf(typeId) == 15;
            }

            /**
             * Maps a microwave light to the plain light at the same position. rgbcw + 2 gives
             * LightType.lightRgbcw + 2, which is lightRgb; any other type gives -1.
             */
            public static int lightIndex(int typeId) {
                return isLight(typeId) ? (LightType.lightRgbcw + (typeId-rgbcw)) : -1;
            }
        }

        /**
         * Agents, in category 31.
         */
        public static final class AgentType {
            public static final int server = register(0, new String[]{"Server", "\u670d\u52a1\u5668", "\uc11c\ubc84"});
            public static final int userAgent = register(32, new String[]{"UserAgent", "\u7ec8\u7aef",
                    "\uc0ac\uc6a9\uc790\uc5d0\uc774\uc804\ud2b8"});
            public static final int agentPad = register(33, new String[]{"AgentPad", "\u5e73\u677f", "\ud0dc\ube14\ub9bf"});

            private static int register(int id, String[] names) {
                return DeviceCatalog.register(31, id, names);
            }
        }

        /**
         * Scene categories, in category 9.
         */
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

        /**
         * Other devices in category 8. Ids 80 to 88 are the IR devices that inRange covers.
         */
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

            public static boolean inRange(int typeId) {
                return irRemote <= typeId && typeId <= fan;
            }
        }

        /**
         * Security devices, in category 6.
         */
        public static final class SecurityType {
            public static final int entryGuard           = register(0, new String[]{"EntryGuard", "\u95e8\u7a97\u536b\u58eb", "\uc9c4\uc785\uacbd\uacc4"});
            public static final int alertor              = register(8, new String[]{"Alertor", "\u8b66\u62a5\u5668", "\uacbd\ubcf4\uae30"});
            public static final int ipCamera             = register(24, new String[]{"IpCamera", "\u6444\u50cf\u5934", "\uce74\uba54\ub77c"});

            private static int register(int id, String[] names) {
                return DeviceCatalog.register(6, id, names);
            }
        }

        /**
         * Climate devices in category 0, plus the exhaust fan and purifier in category 1.
         */
        public static final class ClimateType {//空调以及暖通
            public static final int airCondition = define(0, new String[]{"AirCondition", "\u7a7a\u8c03", "\uc5d0\uc5b4\ucee8"});
            public static final int eFan = define(8, new String[]{"E-Fan", "\u7535\u6247", "\uc120\ud48d\uae30"});
            public static final int coldFan = define(16, new String[]{"ColdFan", "\u51b7\u6c14\u6247", "\ub0c9\ud48d\uc120\ud48d\uae30"});
            public static final int warmFan = define(24, new String[]{"WarmFan", "\u6696\u6c14\u6247", "\ub09c\ud48d\uc120\ud48d\uae30"});
            public static final int warmer = define(32, new String[]{"Warmer", "\u7535\u6696\u6c14", "\uc804\uc5f4\uae30"});
            public static final int humidifier = define(40, new String[]{"Humidifier", "\u52a0\u6e7f\u5668", "\uac00\uc2b5\uae30"});
            public static final int dehumidifier = define(48, new String[]{"Dehumidifier", "\u62bd\u6e7f\u5668", "\ud0c8\uc2b5\uae30"});

            public static final int exhaustFan = DeviceCatalog.register(1, 0, new String[]{"ExhaustFan", "\u901a\u98ce\u6247", "\ud658\ud48d\uae30"});
            public static final int purifier = DeviceCatalog.register(1, 8, new String[]{"Purifier", "\u7a7a\u6c14\u51c0\u5316\u5668", "\uacf5\uae30\uc815\ud654\uae30"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(0, type, labels);
            }
        }

        /**
         * Sensors spread over categories 5, 0, 1 and 6. Because they are not contiguous, isSensor
         * lists each one.
         */
        public static final class SensorType { //传感器
            public static final int doorSensor = define(24, new String[]{"DoorSensor", "\u95e8\u78c1\u611f\u5e94\u5668", "\ubb38\uc13c\uc11c"});
            public static final int motionDetector = define(72, new String[]{"Motion Detector", "\u4eba\u4f53\u611f\u5e94\u5668", "\uc778\uccb4\uc13c\uc11c"});
            public static final int lightSensor = define(64, new String[]{"LightSensor", "\u5149\u7ebf\u611f\u5e94\u5668", "\uad11\uc120\uc13c\uc11c"});
            public static final int tempHumidityDetector = DeviceCatalog.register(0, 56, new String[]{"Temp&Humidity", "\u6e29\u6e7f\u5ea6\u611f\u5e94\u5668", "\uc628\ub3c4/\uc2b5\ub3c4\uc13c\uc11c"});
            public static final int formaldehydeDetector = DeviceCatalog.register(1, 16, new String[]{"Formaldehyde", "\u7532\u919b\u68c0\u6d4b\u4eea", "\ud3ec\ub984\uc54c\ub370\ud788\ub4dc\uce21\uc815\uae30"});
            public static final int pm25Detector = DeviceCatalog.register(1, 24, new String[]{"PM 2.5", "PM2.5 \u68c0\u6d4b\u4eea", "\uce21\uc815\uae30"});
            public static final int pollutionDetector = DeviceCatalog.register(1, 32, new String[]{"Pollution", "\u7a7a\u6c14\u8d28\u91cf\u4eea", "\uacf5\uae30\uce21\uc815\uae30"});

            public static final int fireDetector = DeviceCatalog.register(6, 16, new String[]{"FireDetecor", "\u706b\u707e\u68c0\u6d4b", "\ud654\uc7ac\uce21\uc815\uae30"});
            public static final int coalGasDetector = DeviceCatalog.register(6, 32, new String[]{"CoalGasDetector", "\u7164\u6c14\u68c0\u6d4b", "\uc11d\ud0c4\uac00\uc2a4\uce21\uc815\uae30"});
            public static final int coDetector = DeviceCatalog.register(6, 40, new String[]{"CO Detector", "\u4e00\u6c27\u5316\u78b3\u68c0\u6d4b", "\uc77c\uc0b0\ud654\ud0c4\uc18c\uce21\uc815\uc9c0"});
            public static final int naturalGasDetector = DeviceCatalog.register(6, 48, new String[]{"NaturalGasDetector", "\u5929\u7136\u6c14\u68c0\u6d4b", "\ucc9c\uc5f0\uac00\uc2a4 \uce21\uc815\uae30"});
            public static final int smogDetector = DeviceCatalog.register(6, 56, new String[]{"SmogDetector", "\u70df\u96fe\u68c0\u6d4b", "\uc2a4\ubaa8\uadf8\uce21\uc815\uae30"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            public static boolean isSensor(int type) {
                return type == doorSensor || type == motionDetector || type == lightSensor ||
                        type == tempHumidityDetector || type == formaldehydeDetector ||
                        type == pm25Detector || type == pollutionDetector || type == fireDetector ||
                        type == coalGasDetector || type == coDetector || type == naturalGasDetector ||
                        type == smogDetector;
            }
        }

        /**
         * Lights at category 5, ids 0 to 4: lightRgbcw is 10240 and lightW is 10244.
         */
        public final static class LightType { //灯光
            public static final int lightRgbcw = define(0, new String[]{"LightRGBCW", "RGBCW \u5168\u5f69\u706f", "RGBCW \uc62c \uceec\ub7ec \uc870\uba85\ub4f1"});
            public static final int lightRgbw = define(1, new String[]{"LightRGBW", "RGBW \u5f69\u706f", "RGBW \uceec\ub7ec \uc870\uba85\ub4f1"});
            public static final int lightRgb = define(2, new String[]{"LightRGB", "RGB \u5f69\u706f", "RGB\uceec\ub7ec \uc870\uba85\ub4f1"});
            public static final int lightCw = define(3, new String[]{"LightCW", "\u51b7\u6696\u706f", "\ub530\ub73b\ud55c/\ubc31\uc0c9 \ub4f1"});
            public static final int lightW = define(4, new String[]{"LightW", "\u767d\u5149\u706f", "\ubc31\uc0c9\ub4f1"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            public static boolean isLight(int type) {
                return lightRgbcw <= type && type <= lightW;
            }

            /**
             * RGBCW, RGBW and RGB.
             */
            public static boolean isRgbLight(int type) {
                return lightRgbcw <= type && type <= lightRgb;
            }
            /**
             * Every light with a white channel: RGBCW, RGBW, CW and W, but not RGB.
             */
            public static boolean isWhiteLight(int type){ return lightRgbcw <= type && type <= lightRgbw || lightCw <= type && type <= lightW;}
            /**
             * Only RGBCW and CW.
             */
            public static boolean isCctLight(int type){ return lightRgbcw == type || lightCw == type; }
        }

        /**
         * Plugs and strips at ids 16 to 19 and relays at 112 to 119, all in category 5.
         */
        public final static class PowerSocketType { //电源开关执行器
            public static final int plug = define(16, new String[]{"Plug", "\u667a\u80fd\u63d2\u5ea7", "\uc9c0\ub2a5\ud615 \ucf58\uc13c\ud2b8"});
            public static final int powerStrip2 = define(17, new String[]{"PowerStrip(x2)", "\u63d2\u6392(x2)", "\uba40\ud2f0\ud0ed(x2)"});
            public static final int powerStrip3 = define(18, new String[]{"PowerStrip(x3)", "\u63d2\u6392(x3)", "\uba40\ud2f0\ud0ed(x3)"});
            public static final int powerStrip4 = define(19, new String[]{"PowerStrip(x4)", "\u63d2\u6392(x4)", "\uba40\ud2f0\ud0ed(x4)"});

            public static final int relaySwitch1 = define(112, new String[]{"RelaySwitch(x1)", "\u7ee7\u7535\u5668\u5f00\u51731\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce581\uae38"});
            public static final int relaySwitch2 = define(113, new String[]{"RelaySwitch(x2)", "\u7ee7\u7535\u5668\u5f00\u51732\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce582\uae38"});
            public static final int relaySwitch3 = define(114, new String[]{"RelaySwitch(x3)", "\u7ee7\u7535\u5668\u5f00\u51733\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce583\uae38"});
            public static final int relaySwitch4 = define(115, new String[]{"RelaySwitch(x4)", "\u7ee7\u7535\u5668\u5f00\u51734\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce584\uae38"});
            public static final int relaySwitch5 = define(116, new String[]{"RelaySwitch(x5)", "\u7ee7\u7535\u5668\u5f00\u51735\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce585\uae38"});
            public static final int relaySwitch6 = define(117, new String[]{"RelaySwitch(x6)", "\u7ee7\u7535\u5668\u5f00\u51736\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce586\uae38"});
            public static final int relaySwitch7 = define(118, new String[]{"RelaySwitch(x7)", "\u7ee7\u7535\u5668\u5f00\u51737\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce587\uae38"});
            public static final int relaySwitch8 = define(119, new String[]{"RelaySwitch(x8)", "\u7ee7\u7535\u5668\u5f00\u51738\u8def", "\ub9b4\ub808\uc774\uc2a4\uc704\uce588\uae38"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            public static boolean isSocket(int type) {
                return (plug <= type && type <= powerStrip4) || (relaySwitch1 <= type && type <= relaySwitch8);
            }

            public static boolean isRelay(int type) {
                return (relaySwitch1 <= type && type <= relaySwitch8);
            }

            /**
             * Returns a one-based channel. relaySwitch3 (10354) minus relaySwitch1 (10352) plus 1
             * gives 3, powerStrip3 likewise gives 3, and a non-socket type gives -1.
             */
            public static int getRelayChannel(int type) {
                return isSocket(type) ? (type - (isRelay(type) ? relaySwitch1 : plug) + 1) : -1;
            }
        }

        /**
         * Remotes at ids 8 to 15 and panels at 96 to 103, in category 5.
         */
        public final static class RemoteType { //远程控制设备
            public static final int remote1 = define(8, new String[]{"Remote(x1)", "\u9065\u63a7\u5668(x1)", "\ub9ac\ubaa8\ucee8(x1)"});
            public static final int remote2 = define(9, new String[]{"Remote(x2)", "\u9065\u63a7\u5668(x2)", "\ub9ac\ubaa8\ucee8(x2)"});
            public static final int remote3 = define(10, new String[]{"Remote(x3)", "\u9065\u63a7\u5668(x3)", "\ub9ac\ubaa8\ucee8(x3)"});
            public static final int remote4 = define(11, new String[]{"Remote(x4)", "\u9065\u63a7\u5668(x4)", "\ub9ac\ubaa8\ucee8(x4)"});
            public static final int remote5 = define(12, new String[]{"Remote(x5)", "\u9065\u63a7\u5668(x5)", "\ub9ac\ubaa8\ucee8(x5)"});
            public static final int remote6 = define(13, new String[]{"Remote(x6)", "\u9065\u63a7\u5668(x6)", "\ub9ac\ubaa8\ucee8(x6)"});
            public static final int remote7 = define(14, new String[]{"Remote(x7)", "\u9065\u63a7\u5668(x7)", "\ub9ac\ubaa8\ucee8(x7)"});
            public static final int remote8 = define(15, new String[]{"Remote(x8)", "\u9065\u63a7\u5668(x8)", "\ub9ac\ubaa8\ucee8(x8)"});

            public static final int panel1 = define(96, new String[]{"Panel(x1)", "\u9762\u677f\u9065\u63a7\u5668(x1)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x1)"});
            public static final int panel2 = define(97, new String[]{"Panel(x2)", "\u9762\u677f\u9065\u63a7\u5668(x2)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x2)"});
            public static final int panel3 = define(98, new String[]{"Panel(x3)", "\u9762\u677f\u9065\u63a7\u5668(x3)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x3)"});
            public static final int panel4 = define(99, new String[]{"Panel(x4)", "\u9762\u677f\u9065\u63a7\u5668(x4)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x4)"});
            public static final int panel5 = define(100, new String[]{"Panel(x5)", "\u9762\u677f\u9065\u63a7\u5668(x5)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x5)"});
            public static final int panel6 = define(101, new String[]{"Panel(x6)", "\u9762\u677f\u9065\u63a7\u5668(x6)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x6)"});
            public static final int panel7 = define(102, new String[]{"Panel(x7)", "\u9762\u677f\u9065\u63a7\u5668(x7)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x7)"});
            public static final int panel8 = define(103, new String[]{"Panel(x8)", "\u9762\u677f\u9065\u63a7\u5668(x8)", "\ud310\ub12c\ub9ac\ubaa8\ucee8(x8)"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }

            public static boolean isRemoteOrPanel(int type) {
                return isRemote(type) || isPanel(type);
            }

            public static boolean isRemote(int type) {
                return (remote1 <= type && type <= remote8);
            }

            public static boolean isPanel(int type) {
                return (panel1 <= type && type <= panel8);
            }

            public static int getIndex(int type) {
                return isRemote(type) ? type - remote1 + 1 : isPanel(type) ? type - panel1 + 1 : -1; //返回从1开始的索引0无意义
            }
        }

        /**
         * Smart-home devices, in category 5.
         */
        public final static class SmartHomeType {
            public static final int doorLock = define(32, new String[]{"DoorLock", "\u667a\u80fd\u95e8\u9501", "\uc9c0\ub2a5\ud615 \ub3c4\uc5b4\ud0a4"});
            public static final int curtain = define(40, new String[]{"Curtain", "\u667a\u80fd\u7a97\u5e18", "\uc9c0\ub2a5\ud615 \ucee4\ud2bc"});
            public static final int bell = define(48, new String[]{"Bell", "\u667a\u80fd\u95e8\u94c3", "\uc9c0\ub2a5\ud615 \ucd08\uc778\uc885"});
            public static final int visualSpeakingSys = define(56, new String[]{"VisualSpeakingSys", "\u53ef\u89c6\u5bf9\u8bb2", "\uac00\uc2dc\ud1b5\ud654"});

            public static final int powerStrip = define(80, new String[]{"PowerStrip", "\u63d2\u6392", "\uc2a4\ud2b8\ub9bd"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(5, type, labels);
            }
        }

        /**
         * Health devices, in category 3.
         */
        public final static class HealthType { //健康直属类
            public static final int weightScale = define(0, new String[]{"WeightScale", "\u4f53\u91cd\u79e4", "\uccb4\uc911\uacc4"});
            public static final int fatDetector = define(8, new String[]{"FatDetector", "\u4f53\u8102\u4eea", "\uc9c0\ubc29\uce21\uc815\uae30"});
            public static final int bloodPressure = define(16, new String[]{"BloodPressure", "\u8840\u538b\u4eea", "\ud608\uc555\uacc4"});
            public static final int glucometer = define(24, new String[]{"Glucometer", "\u8840\u7cd6\u4eea", "\ud608\ub2f9\uacc4"});
            public static final int thermometer = define(32, new String[]{"Thermometer", "\u6e29\u5ea6\u8ba1", "\uc628\ub3c4\uacc4"});
            public static final int massageArmchair = define(40, new String[]{"MassageArmchair", "\u6309\u6469\u6905", "\uc548\ub9c8\uc758\uc790"});
            public static final int massageInstrument = define(48, new String[]{"MassageInstrument", "\u6309\u6469\u5668", "\uc548\ub9c8\uae30"});
            public static final int footBath = define(56, new String[]{"MassageInstrument", "\u6ce1\u811a\u76c6", "\ubc1c \uc53b\ub294 \ub300"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(3, type, labels);
            }
        }

        /**
         * Home appliances, in category 2.
         */
        public final static class HomeApplianceType {//家用电器
            public static final int waterHeater = define(0, new String[]{"WaterHeater", "\u70ed\u6c34\u5668", "\uc628\uc218\uae30"});
            public static final int washingMachine = define(8, new String[]{"WashingMachine", "\u6d17\u8863\u673a", "\uc138\ud0c1\uae30"});
            public static final int fridge = define(16, new String[]{"Fridge", "\u51b0\u7bb1", "\ub0c9\uc7a5\uace0"});
            public static final int tv = define(24, new String[]{"TV", "\u7535\u89c6", "\ud2f0\ube44"});
            public static final int sweeper = define(32, new String[]{"Sweeper", "\u626b\u5730\u673a", "\uccad\uc18c\uae30"});
            public static final int aromatherapyMachine = define(40, new String[]{"AromatherapyMachine", "\u9999\u85b0", "\ub514\ud4e8\uc800"});
            public static final int ultravioletSterilizer = define(48, new String[]{"UltraviolateSterilizer", "\u7d2b\u5916\u6d88\u6bd2", "\uc790\uc678\uc120\uc18c\ub3c5"});
            public static final int projector = define(56, new String[]{"Projector", "\u6295\u5f71\u4eea", "\ud504\ub85c\uc81d\ud130"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(2, type, labels);
            }
        }

        /**
         * Kitchen devices, in category 4.
         */
        public final static class KitchenType { //厨房直属类
            public static final int drinkingFountain = define(0, new String[]{"DrinkingFountain", "\u996e\u6c34\u673a", "\uc74c\uc218\uae30"});
            public static final int thermos = define(8, new String[]{"Thermos", "\u70ed\u6c34\u58f6", "\ubcf4\uc628\ubcd1"});
            public static final int electricCooker = define(16, new String[]{"ElectricCooker", "\u7535\u996d\u7172", "\uc804\uae30 \ubc25\uc1a5"});
            public static final int inductionCooker = define(24, new String[]{"InductionCooker", "\u7535\u78c1\u7089", "\uc804\uc790\ub798\uc778\uc9c0"});
            public static final int microwaveOven = define(32, new String[]{"MicrowaveOven", "\u5fae\u6ce2\u7089", "\uc804\uc790\ub808\uc778\uc9c0"});
            public static final int pressureCooker = define(40, new String[]{"PressureCooker", "\u538b\u529b\u9505", "\uc555\ub825\ubc25\uc1a5"});
            public static final int electricOven = define(48, new String[]{"ElectricOven", "\u7535\u70e4\u7bb1", "\uc804\uae30 \uc624\ube10"});
            public static final int coffeeMachine = define(56, new String[]{"CoffieMachine", "\u5496\u5561\u673a", "\ucee4\ud53c \uba38\uc2e0"});

            public static final int waterPurifier = define(64, new String[]{"WaterPurifier", "\u51c0\u6c34\u5668", "\uc815\uc218\uae30"});
            public static final int disinfectionCabinet = define(72, new String[]{"DisinfectionCabinet", "\u6d88\u6bd2\u67dc", "\uc18c\ub3c5\uae30"});
            public static final int rangeHood = define(80, new String[]{"RangeHood", "\u62bd\u6cb9\u70df\u673a", "\ud6c4\ub4dc"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(4, type, labels);
            }
        }

        /**
         * Pet and farm devices, in category 7.
         */
        public final static class PetFarmType { //宠物农场类
            public static final int soilDetector = define(0, new String[]{"SoilDetector", "\u571f\u58e4\u68c0\u6d4b", "\ud1a0\uc591\uce21\uc815\uae30"});
            public static final int autoIrrigation = define(8, new String[]{"AutoIrrigation", "\u81ea\u52a8\u704c\u6e89", "\uc790\ub3d9 \uad00\uac1c"});
            public static final int waterQualityDetector = define(16, new String[]{"WaterQualityDetector", "\u6c34\u8d28\u76d1\u6d4b", "\ubb3c\uc9c8\uce21\uc815"});
            public static final int waterVentilator = define(24, new String[]{"WaterVentilator", "\u6c34\u6c27\u6362\u6c14\u4eea", "\ubb3c\uc758 \ud658\uae30\uc6a9 \uc120\ud48d\uae30"});
            public static final int petFeeder = define(32, new String[]{"PetFeeder", "\u5ba0\u7269\u5582\u98df\u673a", "\uc0ac\ub8cc \uacf5\uae09\uae30"});
            public static final int petAntiVirus = define(40, new String[]{"PetAntiVirus", "\u5ba0\u5c4b\u6740\u6bd2\u673a", "\ubc18\ub824\ub3d9\ubb3c\uc18c\ub3c5\uae30"});

            public static final int remoteInteractive = define(48, new String[]{"RemoteInteractive", "\u5ba0\u7269\u8fdc\u7a0b\u4e92\u52a8", "\ubc18\ub824\ub3d9\ubb3c\uc6d0\uaca9\uad50\ub958"});

            private static int define(int type, String[] labels) {
                return DeviceCatalog.register(7, type, labels);
            }
        }
    }

    /**
     * Wraps a DynamicMessage so a device's TLV fields can be stored as bytes. wrap parses the
     * bytes and unwrap serializes the message.
     */
    public static class ProtocolMessage implements ValueWrapper<byte[], ProtocolMessage> {

        public Messages.DynamicMessage frame = new Messages.DynamicMessage();

        /**
         * Returns defValue when the frame has no such property, through getLongOrDefault.
         */
        public long readLong(int propId, long defValue) {
            return frame.getLongOrDefault(propId, defValue);
        }

        public Message2.TlvBase getEntry(int propId) {
            return frame.fields.get(propId);
        }

        @Override
        public ProtocolMessage wrap(byte[] value) {
            frame = Messages.DynamicMessage.parse(value);
            return this;
        }

        public byte[] toBytes() {
            return frame.toBytes();
        }

        @Override
        public byte[] unwrap() {
            return toBytes();
        }

        @Override
        public String toString() {
            return frame != null ? frame.toString() : "";
        }
    }

    /**
     * Extension for devices of role 0, stored in "device.ext.phone".
     */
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
                    // Each column gets a companion timestamp column set to master.lastUpdateUtc.
                    putWithTimestamp(where, deviceDesc, "deviceDesc", master.lastUpdateUtc);
                    putWithTimestamp(where, currBuild, "currBuild", master.lastUpdateUtc);
                    putWithTimestamp(where, latestBuild, "latestBuild", master.lastUpdateUtc);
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

    /**
     * Extension for devices of role 2, stored in "device.ext.router": bridge ids, a link config
     * and a link type.
     */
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
                    // Strips the first and last characters of the stored text and splits the rest
                    // on commas. Pieces that are not exactly 36 characters are skipped, and pieces
                    // that fail to parse are ignored. "[]" yields one empty piece and so an empty
                    // list.
                    for (String strId : brIds.substring(1, brIds.length() - 1).split(",")) {
                        if (strId.length() != 36) {
                            continue;
                        }
                        try {
                            mainExt.bridgeIds.add(new UniId(strId));
                        } catch (Throwable e) {}
                    }
                    // parse can return a new object of another LinkConfig class, so its result is
                    // what gets kept. A missing column falls back to this template's link config
                    // JSON.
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

    /**
     * Wi-Fi link with ssid and password, of type "link.wifi".
     */
    public static class WifiLink extends LinkConfig {
        public String ssid;
        public String password;

        public WifiLink() {
            type = "link.wifi";
        }

        /**
         * Missing keys keep the current values. Malformed JSON is logged and changes nothing.
         */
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
            // JSONObject.quote escapes both values and writes a null field as an empty string.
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
            if (obj instanceof WifiLink) {
                WifiLink other = (WifiLink) obj;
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

    /** The IR code sets a universal remote is given: one set per brand and model. */
    public static class RemoteCodes {
        public static class CodeInfo {
            public String brand, model, manufacturer;
            public int index;
            public byte[] code;
            public int version = 1;
        }
    }

    /**
     * Base link config of type "link.none". parse turns JSON into the concrete class named by its
     * "type".
     */
    public static class LinkConfig implements ValueWrapper {
        public String type = "link.none";

        // returns a config of the concrete link type named in the json
        public LinkConfig parse(String json) {
            LinkConfig config = this;
            try {
                // The type is read into this object before the switch, so this object keeps the
                // parsed type even when a new object is returned. A missing type becomes
                // "link.invalid", and that case returns this object.
                type = new JSONObject(json).optString("type", "link.invalid");
                switch (type) {
                    case "link.wifi":
                        // A wifi type is returned as a new WifiLink, so callers must use the
                        // returned value rather than the instance parse was called on.
                        config = new WifiLink().parse(json);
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

        /**
         * Configs of any class are equal when their type strings match.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LinkConfig)) {
                return false;
            }
            String otherType = ((LinkConfig) obj).type;
            return otherType != null ? otherType.equals(type) : type == null;
        }

        @Override
        public Object unwrap() {
            return toJson();
        }
    }

    /**
     * Extension for devices of role 3, stored in "device.ext.slave".
     */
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
                    // Each column is timestamped as in DeviceInfoExt; the serial goes in column
                    // "SN".
                    putWithTimestamp(where, SlaveExt.this.sn, "SN", master.lastUpdateUtc);
                    putWithTimestamp(where, SlaveExt.this.mainFwVer, "mainFwVer", master.lastUpdateUtc);
                    putWithTimestamp(where, SlaveExt.this.latestFwVer, "latestFwVer", master.lastUpdateUtc);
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

    /**
     * Extension rows of devices keyed by network and devId. The network comes from the template's
     * device, which clear() on a ChildEntity returns.
     */
    public static class DeviceExtIndex extends OneToManyExtRelation<UniId, UniId, ChildEntity, Device> {

        public DeviceExtIndex(ChildEntity related) {
            super("networkId", "devId", related, related.clear().networkId);
        }
    }

    /**
     * Extension record attached to a {Device}.
     */
    public static abstract class ChildEntity<SUBCLASS extends PortableModel> extends ObjectRelation<Device, SUBCLASS> {

        /**
         * Ties the extension to the device it belongs to.
         */
        ChildEntity(Device main) {
            super(main);
        }
        /**
         * Returns the owning device itself, not a copy.
         */
        public Device clear() {
            return this.main;
        }
    }

    /**
     * Devices of a network, with extensions kept in three side collections by role: 0 device info,
     * 2 router, 3 slave. Reads attach the matching extension and puts store it; any other role has
     * none.
     */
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
            // After the row is removed, the extension for its role is read from that side's cache
            // and set on the returned device.
            Device m = super.deleteOne(keyValue);
            if (m != null) {
                switch (m.role) {
                    case 0:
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
         * Attaches the extension for the device's role, with the device as owner. Any other role
         * gives null, and a null device throws IllegalArgumentException.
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
        /**
         * Ids of the devices whose role column equals role, read from the many-side key column.
         */
        public List<UniId> listByRole(int role) {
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
            super.clear();
            slaveIndex.clear();
            deviceInfoIndex.clear();
            routerIndex.clear();
        }
        /**
         * unwrap returns the device's extension. When there is one, it is stored by role after the
         * device row.
         */
        @Override
        public void put(UniId keyValue, Device value) {
            super.put(keyValue, value);
            if (value.unwrap() != null) {
                putExtension(keyValue, value.unwrap());
            }
        }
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

        /**
         * Stores every device, then their extensions in at most one batch per role. Devices
         * without an extension or with another role add nothing.
         */
        @Override
        public void putAll(List<Device> devices) {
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

    /**
     * A device of a network: identity, protocol versions, a TLV message, a link config, JSON
     * properties and an optional role extension. The mapper writes most value columns together
     * with a timestamp companion set to lastUpdateUtc.
     */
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

        /**
         * Properties keep their parsed JSON cached.
         */
        public JsonConfig prop = new JsonConfig("", true);
        public LinkConfig linkConfig = new LinkConfig();
        /**
         * -1 means no lookup has stored a level yet; see getNetworkIndex.
         */
        private int cachedNetworkIndex = -1;
        public long lastUpdateUtc = System.currentTimeMillis();
        public long createUtc      = System.currentTimeMillis();

        private ChildEntity extension = null;


        public Device(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * Returns a copy with its own devId, networkId and prop. clone delegates here.
         */
        public Device clear() {
            Device t = (Device) super.clone();
            t.devId = (UniId) this.devId.clone();
            t.networkId = (UniId) this.networkId.clone();
            t.prop = this.prop.copy();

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
            return this.prop.get(name, defVal);
        }

        public void setType(int type) { this.type = type; }

        void loadProps(Map<String, Object> data) {
            this.prop.putAll(data);
        }

        /**
         * Key text "networkId:devId", built from both ids' toString.
         */
        public final String getAll() {
            return networkId.toString() + ":" + devId.toString();
        }

        public int getRawType() {
            return this.type;
        }

        /**
         * The config's "role" (default 4) picks which extension is built from the same data. Other
         * roles leave the extension unchanged. The device's own role field is not changed here.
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

        /**
         * devId's hash in the high half and shortId in the low half, as in Group.getKey.
         */
        public long getUniqueKey() {
            return (long) devId.hashCode() <<32 | ((long) shortId) & 0xffffffffL;
        }

        /**
         * Paired when linkType is 5 or a non-empty "pId" property exists.
         */
        public boolean isPaired() {
            return linkType == 5 || !"".equals(getProp("pId", ""));
        }

        /**
         * equals and hashCode both use networkId, devId and shortId, so they agree.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Device devRec = (Device) obj;
            return shortId == devRec.shortId &&
                    (networkId != null ? networkId.equals(devRec.networkId) : devRec.networkId == null) &&
                    (devId != null ? devId.equals(devRec.devId) : devRec.devId == null);
        }

        /**
         * The parent id is the "pId" property. It is null when that property is absent or empty.
         */
        public UniId getParentId() {
            return prop.getUniId("pId", (UniId) null);
        }

        @Override
        public TableMapper<Device> getMapper() {
            return new TableMapper<Device>() {
                @Override
                public Device mapCursor(ColumnResolver resolver) {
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
                    t.lastUpdateUtc = resolver.readValue("lastUpdateUtc", t.lastUpdateUtc);
                    t.createUtc = resolver.readValue("createUtc", t.createUtc);
                    // parse can return a WifiLink, so the returned value replaces the field.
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
                        params.putAny(networkId, "networkId");
                        if (withKeys || all) {
                            params.putAny(devId, "devId");
                        }
                        if (all) {
                            params.putAny(shortId, "shortId");
                            params.putAny(tlvs, "tlvs");
                            // Timestamped columns get "_t_" companions set to lastUpdateUtc.
                            // shortId, tlvs, the two times and prop are written without them.
                            putWithTimestamp(params, custIcon, "custIcon", lastUpdateUtc);
                            putWithTimestamp(params, name, "name", lastUpdateUtc);
                            putWithTimestamp(params, role, "role", lastUpdateUtc);
                            putWithTimestamp(params, type, "type", lastUpdateUtc);
                            putWithTimestamp(params, supports, "supports", lastUpdateUtc);
                            putWithTimestamp(params, tFlag, "tFlag", lastUpdateUtc);
                            putWithTimestamp(params, linkType, "linkType", lastUpdateUtc);
                            putWithTimestamp(params, linkProtVer, "linkProtVer", lastUpdateUtc);
                            putWithTimestamp(params, idProtVer, "idProtVer", lastUpdateUtc);
                            putWithTimestamp(params, firmwareVer, "firmwareVer", lastUpdateUtc);
                            params.putAny(lastUpdateUtc, "lastUpdateUtc");
                            params.putAny(createUtc, "createUtc");
                            putWithTimestamp(params, linkConfig, "linkConfig", lastUpdateUtc);
                            params.putAny(prop, "prop");
                        }
                }
            };
        }

        /**
         * True for linkType 0 to 4.
         */
        public boolean isRoleValid() {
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
            // Asks the network manager only while the cache holds -1. A non-negative level fixes
            // the cache. A missing network leaves it at -1, so the next call asks again. Any
            // negative result makes the raw type the answer.
            if (this.cachedNetworkIndex == -1) {
                GlobalNetwork network   = CoreData.getInstance().networkManager.getNetwork(this.networkId);
                if (network != null) this.cachedNetworkIndex = network.getDeviceLevel(this);
            }
            return this.cachedNetworkIndex >= 0 ? this.cachedNetworkIndex : this.type;
        }

        /**
         * Tests bit 1: tFlag 3 gives true and tFlag 1 gives false.
         */
        public boolean isTFlagSet() {
            return (this.tFlag & 2) == 2;
        }

        /**
         * The role extension set by loadFromConfig, setExtension or a DeviceCache read, or null
         * when there is none.
         */
        public ChildEntity unwrap() {
            return this.extension;
        }
    }

    /**
     * Device to group-slot map: each row ties a device and a group index to a group shortId.
     */
    public static class GroupMapCache extends ManyToManyCollection<UniId, Integer, GroupMap> {

        public GroupMapCache(GroupMap template) {
            super("devId", "groupIdx", template);
        }

        public GroupMap find(UniId devId, int groupIdx) {
            return find(devId, null, groupIdx);
        }

        /**
         * Returns the first row queryByPair finds for the pair under the shortId filter, or null
         * when there is none.
         */
        public GroupMap find(UniId devId, Integer groupIdx, int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            List<GroupMap> sList = this.queryByPair(devId, groupIdx, params);
            if (sList != null) {
                if (sList.size() > 1) {
                }
                if(sList.size() > 0) return sList.get(0);
            }
            return null;
        }

        /**
         * Every row with the given shortId, for any device or index.
         */
        public List<GroupMap> listByShortId(int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            List<GroupMap> sList = this.queryByPair(null, null, params);
            return sList;
        }

        public int getDevIdByShortId(int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            List<Integer> ids = this.queryValues(null, null, params, "devId", rs -> rs.readValue("devId", -1), false);
            return ids.isEmpty() ? -1 : ids.get(0);
        }

        /**
         * Ids of every device mapped to the given shortId.
         */
        public List<UniId> listDevIdsByShortId(int shortId) {
            SqlParams params = new SqlParams();
            params.put("shortId", shortId);
            return this.queryValues(null, null, params, "devId", (resolver) -> {
                return resolver.readValue("devId", new UniId(0, 0));
            }, true);
        }
    }

    /**
     * One membership row in "device.group.map", keyed by network, device and group index.
     */
    public static class GroupMap extends PortableModel<GroupMap> {

        public int groupIdx, shortId;
        public UniId devId = new UniId(0L, 0L);
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId networkId;

        public GroupMap(UniId networkId) {
            this.networkId = networkId;
        }

        @Override public boolean equals(Object obj) {
            return obj instanceof GroupMap && this.devId.equals(((GroupMap) obj).devId);
        }

        @Override
        public TableMapper<GroupMap> getMapper() {
            return new TableMapper() {
                @Override
                public GroupMap mapCursor(ColumnResolver resolver) {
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

    /**
     * Group configuration stored per device in "device.groupConf".
     */
    public static class DevRecord extends PortableModel {
        public UniId devId = new UniId(0L, 0L);
        /**
         * Group slots a device supports; 10 until a stored row says otherwise.
         */
        public int supportedGroups = 10;
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId networkId;

        DevRecord(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * The copy gets its own network and device ids.
         */
        public DevRecord copy() {
            DevRecord copy = (DevRecord) super.clone();
            copy.networkId = (UniId) networkId.clone();
            copy.devId = (UniId) devId.clone();
            return copy;
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public TableMapper<DevRecord> getMapper() {
            return new TableMapper() {
                public DevRecord readRecord(TableMapper.ColumnResolver cols) {
                    DevRecord record = new DevRecord((UniId) DevRecord.this.networkId.clone());
                    record.networkId = cols.readValue("networkId", record.networkId);
                    record.devId = cols.readValue("devId", record.devId);
                    record.supportedGroups = cols.readValue("supportedGroups", Integer.valueOf(record.supportedGroups)).intValue();
                    record.lastUpdateUtc = cols.readValue("lastUpdateUtc", Long.valueOf(record.lastUpdateUtc)).longValue();
                    return record;
                }

                @Override
                public TableMapper.TableInfo getTableInfo() {
                    return new TableMapper.TableInfo("device.groupConf", new String[]{"networkId", "devId"});
                }

                @Override
                public void applyTo(TableMapper.SqlParams params, boolean whereClause, boolean fullRecord) {
                    params.putAny(DevRecord.this.networkId, "networkId");
                    if (whereClause || fullRecord) {
                        params.putAny(DevRecord.this.devId, "devId");
                    }
                    if (fullRecord) {
                        params.putAny(Integer.valueOf(DevRecord.this.supportedGroups), "supportedGroups");
                        params.putAny(Long.valueOf(DevRecord.this.lastUpdateUtc), "lastUpdateUtc");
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
    public static class GroupSync {
        public UniId networkId;
        public Permissions permissionBinding;
        public Users roleBinding;

        static {
            // Saves one zero-network template of each member model when GroupSync loads, as the
            // outer class's static block does for the other models.
            new UserInfoConf(new UniId(0L, 0L)).save();
            new PermissionConf(new UniId(0L, 0L)).save();
        }

        /**
         * Both bindings are built around this network's id.
         */
        public GroupSync(UniId networkId) {
            this.networkId = networkId;
            permissionBinding = new Permissions(new PermissionConf(this.networkId));
            roleBinding = new Users(new UserInfoConf(this.networkId));
        }

        /**
         * An inner class, so creating one needs a GroupSync instance. It maps users to the
         * authorisations they hold.
         */
        public class Permissions extends ManyToManyCollection<UniId, UniId, PermissionConf> {
            public Permissions(PermissionConf permission) {
                super("userId", "authId", permission);
            }
        }

        /**
         * One permission granted to a user inside a network; defaults to none.
         */
        public static class PermissionConf extends PortableModel<PermissionConf> {
            public UniId userId = new UniId(0L, 0L);
            public UniId authId = new UniId(0L, 0L);
            public String targetType = "";
            public String permission = "network.user.permission.none";
            public UniId networkId;

            public PermissionConf(UniId networkId) {
                this.networkId = networkId;
            }

            @Override
            public TableMapper<PermissionConf> getMapper() {
                return new TableMapper() {
                    public GroupSync.PermissionConf readRecord(TableMapper.ColumnResolver cols) {
                        GroupSync.PermissionConf record = new GroupSync.PermissionConf((UniId) GroupSync.PermissionConf.this.networkId.clone());
                        record.networkId = cols.readValue("networkId", record.networkId);
                        record.userId = cols.readValue("userId", record.userId);
                        record.authId = cols.readValue("authId", record.authId);
                        record.targetType = cols.readValue("targetType", record.targetType);
                        record.permission = cols.readValue("permission", record.permission);
                        return record;
                    }

                    @Override
                    public TableMapper.TableInfo getTableInfo() {
                        return new TableMapper.TableInfo("userAuth.permissionBinding",
                                new String[]{"networkId", "userId", "authId"});
                    }

                    @Override
                    public void applyTo(TableMapper.SqlParams params, boolean whereClause, boolean fullRecord) {
                        params.putAny(GroupSync.PermissionConf.this.networkId, "networkId");
                        if (whereClause || fullRecord) {
                            params.putAny(GroupSync.PermissionConf.this.userId, "userId");
                            params.putAny(GroupSync.PermissionConf.this.authId, "authId");
                        }
                        if (fullRecord) {
                            params.putAny((Object) GroupSync.PermissionConf.this.targetType, "targetType");
                            params.putAny((Object) GroupSync.PermissionConf.this.permission, "permission");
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
         * Users of a network with their roles.
         */
        public static class Users extends OneToManyCollection<UniId, UniId, UserInfoConf> {
            public Users(UserInfoConf user) {
                super("networkId", "userId", user, user.networkId);
            }
        }

        /**
         * A user's role in a network, plus a JSON info text that can hold contact data and a share
         * configuration.
         */
        public static class UserInfoConf extends PortableModel<UserInfoConf> {
            public UniId networkId = null;
            public UniId userId = new UniId(0L, 0L);
            public String role = "network.user.role.guest";
            public String userInfo = "{}";

            UserInfoConf(UniId networkId) {
                this.networkId = networkId;
            }

            UserInfoConf(UniId userId, UniId networkId, String role) {
                this.networkId = networkId;
                this.userId = userId;
                this.role = role;
            }

            /**
             * Returns the e-mail address from the user info, else the phone number, else null.
             */
            public String getContact() {
                String contact = null;
                // Malformed JSON is swallowed and the result stays null.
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
                    // shareConfig is a JSON string nested inside userInfo. A missing key or bad
                    // JSON leaves the result at 0.
                    endUtc = new JSONObject(object.getString("shareConfig")).getLong("endUtc");
                } catch (JSONException e) {}
                return endUtc;
            }

            public boolean isUnlimitedShare() {
                return getShareEndUtc() <= 0L;
            }

            /**
             * Active when the share is unlimited or ends in the future: endUtc = now + 1000 is
             * active, now - 1000 is not.
             */
            public boolean isShareActive() {
                long endUtc = getShareEndUtc();
                return endUtc <= 0L || endUtc > System.currentTimeMillis();
            }

            @Override
            public TableMapper<UserInfoConf> getMapper() {
                return new TableMapper() {
                    public UserInfoConf readRecord(TableMapper.ColumnResolver cols) {
                        UserInfoConf record = new UserInfoConf((UniId) UserInfoConf.this.networkId.clone());
                        record.networkId = cols.readValue("networkId", record.networkId);
                        record.userId = cols.readValue("userId", record.userId);
                        record.role = cols.readValue("role", record.role);
                        record.userInfo = cols.readValue("userInfo", record.userInfo);
                        return record;
                    }

                    @Override
                    public TableMapper.TableInfo getTableInfo() {
                        return new TableMapper.TableInfo("userAuth.roleBinding", new String[]{"networkId", "userId"});
                    }

                    @Override
                    public void applyTo(TableMapper.SqlParams params, boolean whereClause, boolean fullRecord) {
                        params.putAny(UserInfoConf.this.networkId, "networkId");
                        if (whereClause || fullRecord) {
                            params.putAny(UserInfoConf.this.userId, "userId");
                        }
                        if (fullRecord) {
                            params.putAny((Object) UserInfoConf.this.role, "role");
                            params.putAny((Object) UserInfoConf.this.userInfo, "userInfo");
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
        /**
         * Parsed copy of json. putAll clears it.
         */
        private JSONObject cachedJson;
        private String json = "{}";
        private boolean cacheParsed = false;

        public JsonConfig(String json) {
            this(json, false);
        }

        /**
         * Null or empty text becomes "{}".
         */
        public JsonConfig(String json, boolean cacheParsed) {
            this.json = json;
            if (this.json == null || this.json.length() < 1) {
                this.json = "{}";
            }
            this.cacheParsed = cacheParsed;
        }

        /**
         * Goes through asLong, so the hex string "ff" gives 255 and a Long is cut to its low 32
         * bits. defaultValue must not be null when value cannot be converted, because it is
         * unboxed.
         */
        public static Integer asInteger(Object value, Integer defaultValue) {
            Long longValue = asLong(value, (Long) null);
            return longValue != null ? longValue.intValue() : defaultValue.intValue();
        }

        // strings are read as hex numbers, matching how longs are stored
        public static Long asLong(Object value, Long defaultValue) {
            // A Double is truncated toward zero, so 2.9 gives 2. A string that is not hex throws
            // NumberFormatException. Any other type gives defaultValue.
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
            // Text shorter than two characters is treated as "{}". A null map returns the text
            // unchanged.
            if (json != null && json.length() >= 2) {
                merged = json;
            } else {
                merged = "{}";
            }
            if (map != null) {
                JSONObject object = new JSONObject();
                try {
                    // If the base text does not parse, the merge starts from an empty object and
                    // the old content is missing from the result.
                    object = new JSONObject(merged);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    for (String key : map.keySet()) {
                        // Values are encoded first, so merging {"a": 10L} into {"b":1} adds
                        // "a":"a", with 10 written in hex. Maps and lists get their members
                        // encoded one level deep, in place in the caller's collections. null
                        // becomes JSON null.
                        Object value = encodeValue(key, map.get(key));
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
                    merged = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return merged;
        }

        public static byte[] asBytes(Object value, byte[] defaultValue) {
            try {
                if (value instanceof String) {
                    // Flag 0 is Base64.DEFAULT. A string that is not valid Base64 is logged and
                    // the default is returned; non-string values also return the default.
                    defaultValue = Base64.decode((String) value, 0);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return defaultValue;
        }

        // byte arrays become Base64 strings and longs hex strings
        private static Object encodeValue(String key, Object value) {
            // Other types, such as Integer, Double and maps, pass through unchanged. For example,
            // 255L becomes "ff".
            if (value == null) {
                value = null;
            } else if (value instanceof byte[]) {
                value = new String(Base64.encode((byte[]) value, 0));
            } else if (value instanceof Long) {
                value = Long.toString(((Long) value).longValue(), 16);
            } else if (!(value instanceof String) && !(value instanceof Double) && !(value instanceof Integer)
                    && !(value instanceof Short) && !(value instanceof Byte) && !(value instanceof Map) && !(value instanceof List)
                    && !(value instanceof JSONObject) && value instanceof JSONArray) {}
            return value;
        }

        /**
         * The stored value must be a non-empty string. A missing key returns id. A non-string
         * value, or text the UniId constructor rejects, is logged and also returns id.
         */
        public UniId getUniId(String key, UniId id) {
            try {
                String value = (String) get(key, (Object) null);
                if (value != null && value.length() > 0) {
                    id = new UniId(value);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return id;
        }

        /**
         * Stores the slot under "slot" plus its number, e.g. "slot2". A null config stores JSON
         * null.
         */
        public final JsonConfig setSlot(int slot, SlotConfig slotConfig) {
            return putMap("slot" + slot, slotConfig != null ? slotConfig.toMap() : null);
        }

        /**
         * The TLV bytes go in as Base64 under "tlv", and getTlv reads them back.
         */
        public final JsonConfig setTlv(DynamicMessage tlv) {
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
            // A null argument leaves the text unchanged.
            if (json instanceof String) {
                this.json = json;
            }
            return this;
        }

        /**
         * Encodes one value and merges it through putAll, which also drops the cached parse.
         */
        public JsonConfig put(String key, Object value) {
            putAll(new HashMap<String, Object>() {
                {
                    put(key, com.ws.up.frame.network.DeviceTimers.JsonConfig.encodeValue(key, value));
                }
            });
            return this;
        }

        public final JsonConfig putMap(String key, Map<String, Object> map) {
            return put(key, (Object) map);
        }

        @Override
        public Object wrap(Object value) {
            return setJson((String) value);
        }

        /**
         * Parses afresh on every call and replaces the cache. Unparsable text gives an empty
         * object.
         */
        public JSONObject toJsonObject() {
            try {
                cachedJson = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
                cachedJson = new JSONObject();
            }
            return cachedJson;
        }

        public void putAll(Map<String, Object> map) {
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

        /**
         * Text of two characters or fewer, such as "{}", returns the default without parsing. With
         * caching on, the first read parses once and later reads reuse that object until putAll
         * clears it; otherwise every call parses anew. The cast to TYPE is unchecked, so a stored
         * value of a different type fails only where the caller uses it. Malformed text returns
         * the default.
         */
        protected <TYPE> TYPE get(String key, TYPE defaultValue) {
            if (json != null && json.length() > 2) {
                if (cacheParsed && cachedJson == null) {
                    try {
                        cachedJson = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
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
                    if (value != null) {
                        defaultValue = (TYPE) value;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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
                    e.printStackTrace();
                }
            }
            return new HashMap<>();
        }

        /**
         * A string value is parsed as text, and a JSON object is copied into a new map. Any other
         * value type returns the given default.
         */
        public final Map<String, Object> getMap(String key, Map<String, Object> map) {
            Object value = get(key, (Object) null);
            if (value != null) {
                try {
                    if (value instanceof String) {
                        map = Util.parseMap((String) value, "UTF-8");
                    } else if (value instanceof JSONObject) {
                        map = Util.fillMap(new HashMap<String, Object>(), (JSONObject) value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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

        /**
         * A new instance over the same text and caching flag. The parsed cache is not carried
         * over.
         */
        protected JsonConfig copy() {
            return new JsonConfig(json, cacheParsed);
        }

        @Override
        public Object unwrap() {
            return getJson();
        }

        @Override
        public String toString() {
            return json;
        }

        /**
         * Sensor trigger settings stored as a small map of byte fields under "trigSensorConf". It
         * extends JsonConfig's own empty ConfigBase, not the timer ConfigBase.
         */
        public static class TriggerSensorConfig extends ConfigBase<TriggerSensorConfig> {
            public byte type = 0;
            public byte openCmd = 0;
            public byte openParam = 0;
            public byte closeCmd = 0;
            public byte closeParam = 0;
            public byte delay = 0;

            /**
             * Every value goes through asInteger and byteValue, so 300 becomes 44 and a missing
             * key becomes 0.
             */
            public TriggerSensorConfig fromMap(Map<String, Object> map) {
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

        /**
         * Slot label, icon and type. The icon is a Long, so it is stored as hex and read back
         * through asLong: 26 goes to "1a" and back to 26.
         */
        public static class SlotConfig extends ConfigBase<SlotConfig> {
            public String name = null;
            public long icon = -1L;
            public int type = -1;

            public SlotConfig fromMap(Map<String, Object> map) {
                name = JsonConfig.asString(map.get("name"), (String) null);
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

        /**
         * IR remote settings. The code bytes are stored as Base64 through JsonConfig's encoding.
         */
        public static class RemoteConfig extends ConfigBase<RemoteConfig> {
            public int type = -1;
            public String brand = null;
            public String model = null;
            public String manufacturer = "HXD";
            public int index = -1;
            public byte[] code = null;
            public int version = -1;

            /**
             * A missing "type" keeps the current type. The other fields reset to null or -1 when
             * their keys are absent.
             */
            public RemoteConfig fromMap(Map<String, Object> map) {
                type = JsonConfig.asInteger(map.get("type"), Integer.valueOf(type));
                brand = JsonConfig.asString(map.get("brand"), (String) null);
                model = JsonConfig.asString(map.get("model"), (String) null);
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

        /**
         * Empty base of the three nested configs. Inside JsonConfig this name is found before the
         * outer timer ConfigBase.
         */
        public abstract static class ConfigBase<TYPE> {}
    }

    /**
     * Names a status type and maps it to one of three value kinds: 0 boolean, 1 RGBCW, 2 numeric.
     * mask is set by some items, e.g. 4095 for value and io.
     */
    public static class StatTypeKey extends BaseSaveable.BaseModel implements ValueWrapper {
        protected static final String[] VALUE_TYPE_NAMES = {"vBoolean", "vRgbcw", "vValue"};
        public int valueType = 3;
        public String typeName = "Invalid";
        public int value = 0;
        public int mask = 0;

        static {
            // Class loading fails with IllegalArgumentException if the kind-name table is not
            // three long.
            if (VALUE_TYPE_NAMES.length != 3) {
                throw new IllegalArgumentException("RunStatusUnit's VTStr.length MUST same to VT_MAX_TYPE!");
            }
        }

        /**
         * 0, 1 and 2 set the matching name, 3 keeps "Invalid", and any other number throws
         * IllegalArgumentException.
         */
        public StatTypeKey(int valueType) {
            if (valueType < 0 || valueType > 3) {
                throw new IllegalArgumentException("RunStatusUnit.StatTypeKey must init with a non-null valueType: " + valueType);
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

        public StatTypeKey(String typeName) {
            setType(typeName);
        }

        public StatTypeKey copy() {
            return (StatTypeKey) super.clone();
        }

        @Override
        public Object wrap(Object obj) {
            return parse((String) obj);
        }

        /**
         * Matching ignores case, but typeName keeps the caller's spelling, so "OnOff" gives kind 0
         * and stays "OnOff". A null name throws at once. An unknown name throws only after
         * typeName has been overwritten.
         */
        public void setType(String typeName) {
            if (typeName == null) {
                throw new IllegalArgumentException("RunStatusUnit.StatTypeKey must init with a non-null statType-string.");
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
                    throw new IllegalArgumentException("RunStatusUnit.StatTypeKey must init with a valid statType-string:"
                            + typeName);
            }
        }

        public StatTypeKey parse(String typeName) {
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
            return getTypeName();
        }

        @Override
        public String toString() {
            return "[" + typeName + ":" + valueType + "]";
        }
    }

    /**
     * Timer base row of one device in "timer.baseInfo", with a HistoryIndex over that device's
     * timers.
     */
    public static class DeviceRunRecord extends PortableModel {
        public UniId devId = new UniId(0L, 0L);
        public int supportedCount = 0;
        /**
         * Null after the one-argument constructor. The four-argument constructor and the mapper
         * set it, and entryOf and allEntries need it set.
         */
        HistoryIndex history = null;
        public long lastUpdateUtc = System.currentTimeMillis();
        public UniId networkId;

        DeviceRunRecord(UniId networkId) {
            this.networkId = networkId;
        }

        /**
         * shortId is accepted but not stored.
         */
        DeviceRunRecord(UniId networkId, UniId devId, int shortId, int supportedCount) {
            this.networkId = networkId;
            this.devId = devId;
            this.supportedCount = supportedCount;
            Entry template = new Entry(this.networkId);
            template.devId = this.devId;
            history = new HistoryIndex(template);
        }

        /**
         * Walks every timer, sets the config of each accepted entry and collects it. Without
         * history the result is an empty list.
         */
        private List<Entry> entries(PortableOrm.Filter<Entry> filter) {
            List<Entry> result = new ArrayList<>();
            if (history != null) {
                history.traverse(entry -> {
                    if (filter.accept(entry)) {
                        entry.setExt(history.configOf(entry));
                        result.add(entry);
                    }
                    return true;
                });
            }
            return result;
        }

        public Entry entryOf(int timerId) {
            return history.getCached(timerId);
        }

        public DeviceRunRecord copy() {
            DeviceRunRecord newObj = (DeviceRunRecord) super.clone();
            newObj.history = history;
            return newObj;
        }

        public List<Entry> allEntries() {
            return history.getAll();
        }

        public List<Entry> enabledItems() {
            return entries(entry -> entry.isEnabled);
        }

        /**
         * A new one-shot timer of this device in its first free timer slot, due delayMs from now,
         * with an empty invoke config: set its action, then send it with NetTrans.TransTimerAdd.
         */
        public TimerItem createTimer(long delayMs) {
            // Takes the lowest unused id: with timers 0, 1 and 3 present, the new timer gets 2.
            // Without history it gets 0.
            int timerId = 0;
            while (history != null && history.getCached(timerId) != null) {
                timerId++;
            }
            TimerItem timer = new TimerItem(networkId);
            timer.devId = devId;
            timer.timerId = timerId;
            timer.type = 0;
            timer.scheduleAfter(delayMs);
            timer.setExt(new RemoteNetworkConfig(timer));
            return timer;
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * Picks the main entry of this device: the first disabled entry stops the search and wins,
         * otherwise the first enabled entry that is not armed, otherwise the first active one.
         */
        public Entry primaryEntry() {
            // Reads history only; a record with no history returns null.
            if (history != null) {
                ByteReader.StringRef<Entry> unarmed = new ByteReader.StringRef<>(null);
                ByteReader.StringRef<Entry> active = new ByteReader.StringRef<>(null);
                ByteReader.StringRef<Entry> disabled = new ByteReader.StringRef<>(null);
                // Traversal stops at the first disabled entry. Until then, the first enabled entry
                // that is not due is remembered.
                history.traverse(entry -> {
                    boolean goOn;
                    if (!entry.isEnabled) {
                        disabled.value = entry;
                        goOn = false;
                    } else {
                        if (!entry.isEnabled && unarmed.value == null) {
                            unarmed.value = entry;
                        }
                        if (!entry.isDue() && active.value == null) {
                            active.value = entry;
                        }
                        goOn = true;
                    }
                    return goOn;
                });
                Entry found = disabled.value;
                if (found == null) {
                    found = unarmed.value;
                }
                if (found == null) {
                    found = active.value;
                }
                if (found != null) {
                    // The chosen entry is read again through getCached, so it comes back with its
                    // config attached.
                    return history.getCached(found.timerId);
                }
            }
            return null;
        }

        @Override
        public TableMapper<DeviceRunRecord> getMapper() {
            return new TableMapper() {
                public DeviceRunRecord buildRecord(TableMapper.ColumnResolver reader) {
                    DeviceRunRecord newObj = new DeviceRunRecord((UniId) DeviceRunRecord.this.networkId.clone());
                    newObj.networkId = reader.readValue("networkId", newObj.networkId);
                    newObj.devId = reader.readValue("devId", newObj.devId);
                    newObj.supportedCount = reader.readValue("supportedCount", newObj.supportedCount);
                    newObj.lastUpdateUtc = reader.readValue("lastUpdateUtc", newObj.lastUpdateUtc);
                    // The history template takes the device id from the row and the network from
                    // this template.
                    Entry template = new Entry(DeviceRunRecord.this.networkId);
                    template.devId = newObj.devId;
                    newObj.history = new HistoryIndex(template);
                    return newObj;
                }

                @Override
                public TableMapper.TableInfo getTableInfo() {
                    return new TableMapper.TableInfo("timer.baseInfo", new String[]{"networkId", "devId"});
                }

                @Override
                public void applyTo(TableMapper.SqlParams params, boolean withKeys, boolean withAll) {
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
                    return buildRecord(reader);
                }
            };
        }
    }

    /**
     * Timers of one device keyed by timerId, with their type-0 configs (RemoteNetworkConfig) kept
     * in a side collection. Reads attach the config. An entry of any other type makes deleteOne,
     * configOf and every read that calls configOf throw IllegalArgumentException.
     */
    public static class HistoryIndex extends OneToManyCollection<UniId, Integer, Entry> {
        /**
         * Field initialisers run after the super constructor, so template is already set when this
         * is built.
         */
        private RemoteInvokeIndex commons = new RemoteInvokeIndex(new RemoteNetworkConfig(template));

        HistoryIndex(Entry template) {
            super("devId", "timerId", template, template.devId);
        }

        @Override
        public Entry deleteOne(Integer key) {
            Entry entry = super.deleteOne(key);
            if (entry != null) {
                switch (entry.type) {
                    case 0:
                        entry.setExt((ConfigBase) commons.attach(entry.timerId, entry));
                        break;
                    default:
                        throw new IllegalArgumentException("Not support now for timer: " + entry);
                }
            }
            return entry;
        }

        public ConfigBase configOf(Entry entry) {
            if (entry == null) {
                throw new IllegalArgumentException("Cannot get a base timer config from null.");
            }
            switch (entry.type) {
                case 0:
                    return (ConfigBase) commons.attach(entry.timerId, entry);
                default:
                    throw new IllegalArgumentException("Not support now for timer: " + entry);
            }
        }

        @Override
        public List<Entry> forEach(TableMapper.SqlParams filter) {
            List<Entry> oldResult = super.forEach(filter);
            for (Entry entry: oldResult) {
                entry.setExt(configOf(entry));
            }
            return oldResult;
        }

        @Override
        public void reset() {
            super.reset();
            commons.reset();
        }

        /**
         * deviceId and timerId are not used; the config is stored under its entry's timerId.
         */
        public void putConfig(UniId deviceId, int timerId, ConfigBase config) {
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

        /**
         * Stores the entry, then its config if it has one. A config whose entry type is
         * unsupported throws after the entry has already been stored.
         */
        @Override
        public void put(Integer key, Entry obj) {
            super.put(key, obj);
            if (obj.getExt() != null) {
                putConfig(obj.devId, obj.timerId, obj.getExt());
            }
        }

        /**
         * Unlike put, configs of other entry types are skipped without an error.
         */
        @Override
        public void putAll(List<Entry> entries) {
            super.putAll(entries);

            List<ConfigBase> commons = new ArrayList<>();

            for (Entry entry: entries) {
                ConfigBase config = entry.getExt();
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
        public Entry getCached(Integer key) {
            Entry entry = super.getCached(key);
            if (entry != null) {
                entry.setExt(configOf(entry));
            }
            return entry;
        }

        @Override
        public List<Entry> getAll() {
            List<Entry> oldResult = super.getAll();
            for (Entry entry: oldResult) {
                entry.setExt(configOf(entry));
            }
            return oldResult;
        }

        public void clear() {
            super.clear();
            commons.clear();
        }
    }

    /**
     * Timer configs keyed by device and timerId, with the device taken from the template config's
     * entry.
     */
    public static class RemoteInvokeIndex extends OneToManyExtRelation<UniId, Integer, ConfigBase, Entry> {
        public RemoteInvokeIndex(ConfigBase config) {
            super("devId", "timerId", config, config.getEntry().devId);
        }

        public void clear() {
            super.clear();
        }
    }

    /**
     * Per-timer extension naming a destination user and a message, stored in
     * "timer.item.ext.user".
     */
    public static class TimerUserExt extends ConfigBase {
        public UniId destUserId = new UniId(0L, 0L);
        public String message = "Empty";

        TimerUserExt(Entry entry) {
            super(entry);
        }

        public TimerUserExt copy() {
            TimerUserExt newObj = (TimerUserExt) super.clone();
            newObj.destUserId = (UniId) destUserId.clone();
            return newObj;
        }

        public ChildTableMapper<TimerUserExt, Entry> mapper() {
            return new ChildTableMapper<TimerUserExt, Entry>((Entry) main) {
                @Override
                public TimerUserExt buildRow(Entry entry, TableMapper.ColumnResolver reader) {
                    TimerUserExt userExt = new TimerUserExt(entry);
                    userExt.destUserId = reader.readValue("destUserId", userExt.destUserId);
                    userExt.message = reader.readValue("message", userExt.message);
                    return userExt;
                }

                @Override
                public void applyFilter(TableMapper.SqlParams filter) {
                    filter.putAny(TimerUserExt.this.destUserId, "destUserId");
                    filter.putAny((Object) TimerUserExt.this.message, "message");
                }

                @Override
                public String getTableName() {
                    return "timer.item.ext.user";
                }
            };
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public Entry getEntry() {
            return super.getEntry();
        }

        @Override
        public TableMapper getMapper() {
            return mapper();
        }
    }

    /**
     * Type-0 timer config: the device short id, a slot position, trigger command bytes and an
     * action description. toAlarmEntry and toPrefixed turn it into protocol structures, rebuilding
     * trigCmd from actDesc on each call.
     */
    public static class RemoteNetworkConfig extends ConfigBase {
        public int shortId;
        /**
         * Every new config draws a random position, even when the mapper then replaces it with the
         * stored one.
         */
        public int positionId = randomPositionId();
        public int trigType = 0;
        public byte[] trigCmd = new byte[0];
        public boolean reqEnable = false;
        public ConfigKeyBase actDesc = new ConfigKeyBase.TypeIdType(0);

        RemoteNetworkConfig(Entry entry) {
            super(entry);
            reqEnable = false;
        }

        /**
         * Packs the action with the device's protocol, wrapped with tag 6, into trigCmd and sets
         * trigType to 0. A null action or device leaves both unchanged.
         */
        private RemoteNetworkConfig attachPayload(ActContext.Action action, ProtocolDevice dev) {
            if (action != null && dev != null) {
                trigType = 0;
                trigCmd = dev.packCommand(BaseDevice.wrapPacket(dev.toPayload(action), 6), false, false);
            }
            return this;
        }

        // random position in 0x100..0xefff
        protected static int randomPositionId() {
            Random r = new Random();
            int i = r.nextInt();
            while (i <= 0xff || i > 0xefff) {
                i = r.nextInt();
            }
            return i;
        }

        /**
         * Reverses attachPayload. Only trigType 0 is decoded, and only when the frame passes the
         * size check and carries tag 6, the tag used when packing. Payload type 0 gives a power
         * action, 3 an RGBCW program, and 4 and 5 value actions; anything else returns null.
         */
        private ActContext.Action parsePayload() {
            ActContext.BaseContext newObj = null;
            if (trigType == 0 && trigCmd != null) {
                BufProcessor reader = new BufProcessor(trigCmd, 0);
                LengthFramed framedMessage = new LengthFramed();
                reader.readMessage(framedMessage);
                if (ByteReader.toUnsigned(framedMessage.size) > 255 && ByteReader.toUnsigned(framedMessage.sub1) == 6) {
                    Wrapper payload = new Wrapper();
                    reader.readMessage(payload);
                    switch (payload.type) {
                        case 0: {
                            Wrapper.PairTagged pairTagged = new Wrapper.PairTagged();
                            reader.readMessage(pairTagged);
                            newObj = new ActContext.PowerAction(pairTagged.value1 != 0);
                            break;
                        }
                        case 3: {
                            Wrapper.RgbcwProgram sequence = new Wrapper.RgbcwProgram(-128);
                            reader.readMessage(sequence);
                            newObj = new ActContext.RGBCWContext(sequence);
                            break;
                        }
                        case 4: {
                            Wrapper.IntTagged common = new Wrapper.IntTagged();
                            reader.readMessage(common);
                            newObj = new ActContext.ValueContext(ActContext.Value.Kind.CommValue, common.integer);
                            break;
                        }
                        case 5: {
                            Wrapper.BytesOrInt common = new Wrapper.BytesOrInt();
                            reader.readMessage(common);
                            newObj = new ActContext.ValueContext(ActContext.Value.Kind.CommValue, common.mixed);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return newObj;
        }

        /**
         * kind is 1 when the entry is enabled. With rawDate the setup time is reset to now first.
         * Start and end are the setup and invoke times in whole seconds, and flagBits is the GMT
         * weekday of the start plus one.
         */
        public Wrapper.ExtGroup.AlarmEntry toAlarmEntry(boolean rawDate, ProtocolDevice dev) {
            Wrapper.ExtGroup.AlarmEntry alarmEntry = new Wrapper.ExtGroup.AlarmEntry();
            alarmEntry.kind = getEntry().isEnabled ? (byte) 1: (byte) 0;
            if (rawDate) {
                getEntry().resetSetupTime();
            }
            alarmEntry.startTime = (int) (getEntry().setupUtc / 1000L);
            alarmEntry.endTime = (int) (getEntry().invokeUtc / 1000L);
            alarmEntry.flagBits = (byte) (new DayBucket(alarmEntry.startTime * 1000L, "GMT").dayOfWeek() + 1);
            alarmEntry.dayMask = getEntry().repeatWeekdays;
            if (getEntry().invokeType == 1) {
                // For invokeType 1, the invoke weekday's bit is added on top of repeatWeekdays:
                // weekday index 3 sets 1 << 3 = 8.
                alarmEntry.dayMask |= 1 << (new DayBucket(getEntry().invokeUtc, "GMT")).dayOfWeek();
            }

            if (actDesc != null) {
                // Rebuilds trigCmd from actDesc before it is copied into the blob.
                attachPayload(actDesc.toAction(), dev);
            }

            alarmEntry.blob = new Wrapper.ExtGroup.Blob(trigCmd);
            alarmEntry.id = positionId;
            return alarmEntry;
        }

        public RemoteNetworkConfig copy() {
            RemoteNetworkConfig newObj = (RemoteNetworkConfig) super.clone();
            newObj.trigCmd = BaseSaveable.copyBytes(trigCmd);
            return newObj;
        }

        public RemoteNetworkConfig setFromDevice(Device dev) {
            if (dev != null) {
                shortId = dev.shortId;
            }
            return this;
        }

        /**
         * A disabled entry gives mode 0, with the other fields at their defaults. An enabled one
         * carries trigCmd, the position and the delay in whole seconds: setup 1,000,000 and invoke
         * 1,060,000 give 60. With rawDate the setup is reset to now first, so an invoke time
         * already past gives a negative delay.
         */
        public Wrapper.PrefixedContainer.PrefixedBytes toPrefixed(boolean rawDate, ProtocolDevice dev) {
            Wrapper.PrefixedContainer.PrefixedBytes prefixedBytes = new Wrapper.PrefixedContainer.PrefixedBytes();
            prefixedBytes.mode = getEntry().isEnabled ? (byte) 1: (byte) 0;
            if (getEntry().isEnabled) {
                if (rawDate) {
                    getEntry().resetSetupTime();
                }
                if (actDesc != null) {
                    attachPayload(actDesc.toAction(), dev);
                }
                prefixedBytes.bytes = trigCmd;
                prefixedBytes.value = (int) ((getEntry().invokeUtc - getEntry().setupUtc) / 1000L);
                prefixedBytes.offset = positionId;
            }

            return prefixedBytes;
        }

        /**
         * Prefers actDesc. Only when it is null is the action decoded from trigCmd.
         */
        public ActContext.Action getAction() {
            return actDesc != null ? actDesc.toAction() : parsePayload();
        }

        @Override public Object clone() {
            return copy();
        }

        public ChildTableMapper<RemoteNetworkConfig, Entry> mapper() {
            return new ChildTableMapper<RemoteNetworkConfig, Entry>((Entry) main) {
                @Override
                public RemoteNetworkConfig buildRow(Entry entry, TableMapper.ColumnResolver reader) {
                    // A row without a non-negative timerId throws, so the data given to
                    // Entry.applyConfig needs one too.
                    if (reader.readValue("timerId", -1) < 0) {
                        throw new IllegalArgumentException("Cannot init instance with id: ");
                    }
                    RemoteNetworkConfig newObj = new RemoteNetworkConfig(entry);
                    newObj.shortId = reader.readValue("shortId", newObj.shortId);
                    newObj.positionId = reader.readValue("positionId", newObj.positionId);
                    newObj.trigType = reader.readValue("trigType", newObj.trigType);
                    newObj.trigCmd = reader.readValue("trigCmd", newObj.trigCmd);
                    newObj.reqEnable = reader.readValue("reqEnable", newObj.reqEnable);
                    // Missing or bad JSON parses to TypeIdType(0).
                    newObj.actDesc = ConfigKeyBase.parse((String) reader.readValue("actDesc", "{}"));
                    return newObj;
                }

                @Override
                public void applyFilter(TableMapper.SqlParams filter) {
                    filter.putAny(RemoteNetworkConfig.this.shortId, "shortId");
                    filter.putAny(RemoteNetworkConfig.this.positionId, "positionId");
                    filter.putAny(RemoteNetworkConfig.this.trigType, "trigType");
                    filter.putAny(RemoteNetworkConfig.this.trigCmd, "trigCmd");
                    filter.putAny(RemoteNetworkConfig.this.reqEnable, "reqEnable");
                    // A null actDesc is stored as TypeIdType(0), the same value parse returns for
                    // bad data.
                    filter.putAny(RemoteNetworkConfig.this.actDesc != null ? RemoteNetworkConfig.this.actDesc : new ConfigKeyBase.TypeIdType(0), "actDesc");
                }

                @Override
                public String getTableName() {
                    return "timer.items.ext.devInvoke";
                }
            };
        }

        @Override
        public Entry getEntry() {
            return super.getEntry();
        }

        @Override
        public TableMapper getMapper() {
            return mapper();
        }
    }
}
