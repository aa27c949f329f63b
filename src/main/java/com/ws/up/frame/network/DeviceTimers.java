package com.ws.up.frame.network;
import com.ws.up.base.protocol.DynamicMessage;
import com.ws.up.base.protocol.TlvBase;
import com.ws.up.frame.UniId;
import com.ws.up.frame.MapDataStore;
import com.ws.utils.PortableOrm.ManyToManyCollection;
import com.ws.utils.PortableOrm.ObjectRelation;
import com.ws.utils.PortableOrm.OneToManyCollection;
import com.ws.utils.PortableOrm.PortableModel;
import com.ws.utils.PortableOrm.TableMapper;
import com.ws.utils.PortableOrm.ValueWrapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义数据库表结构映射
 * */
public class DeviceTimers {

    private static final String TAG = DeviceTimers.class.getSimpleName();

    // instantiate every model once when the class is loaded
    static {
        new KeyRecord(new UniId(0L, 0L));
        new DevRecord(new UniId(0L, 0L)).warmUp();
        new GroupSync(new UniId(0L, 0L)).warmUp();
        new Entry(new UniId(0L, 0L)).warmUp();
        new EntryScene(new Entry(new UniId(0L, 0L))).warmUp();
        new ConfigGroup(new Entry(new UniId(0L, 0L))).warmUp();
        new RemoteNetworkConfig(new Entry(new UniId(0L, 0L))).warmUp();
        new Device(new UniId(0L, 0L)).warmUp();
        new DeviceRunRecord(new UniId(0L, 0L)).warmUp();
        new DeviceProfile(new Device(new UniId(0L, 0L))).warmUp();
        new DeviceState(new Device(new UniId(0L, 0L))).warmUp();
        new NetworkOpRecord(new UniId(0L, 0L)).warmUp();
        new TagRelation(new UniId(0L, 0L), new UniId(0L, 0L), new UniId(0L, 0L)).warmUp();
        new Tag(new UniId(0L, 0L), new UniId(0L, 0L), "", 0).warmUp();
        new Scene(new UniId(0L, 0L), new UniId(0L, 0L), "INIT").warmUp();
        new SceneItemRecord(new UniId(0L, 0L), new UniId(0L, 0L)).warmUp();
        new GroupMap(new UniId(0L, 0L)).warmUp();
        new GroupMapRelation(new GroupMap(new UniId(0L, 0L))).warmUp();
        new GroupMapMembers(new GroupMap(new UniId(0L, 0L))).warmUp();
        new GroupMapScenes(new GroupMap(new UniId(0L, 0L))).warmUp();
        new OnlineRecord(new UniId(0L, 0L)).warmUp();
        new RunStatus.OnOffItem(new UniId(0L, 0L), false).warmUp();
        new RunStatus(new UniId(0L, 0L)).warmUp();
        new DeviceSnapshot(new UniId(0L, 0L)).warmUp();
        new NetworkInfo2(new UniId(0L, 0L)).warmUp();
        new MethodRecord("network.sync.up").warmUp();
        new MethodRecord("network.sync.down").warmUp();
        new MethodRecord("network.sync.up.done").warmUp();
        new MethodRecord("network.sync.down.done").warmUp();
        new MethodRecord("network.history.all").warmUp();
        new NetHistoryTlv(new UniId(0L, 0L)).warmUp();
        new LocalEvent(new UniId(0L, 0L)).warmUp();
        new ConfigCache(new UniId(0L, 0L)).warmUp();
        new NotiRecord(new UniId(0L, 0L)).warmUp();
    }

    /**
     * Stores the value under columnName and its UTC time under the matching "_t_" column. For
     * example, column "name" gets its time in "_t_name".
     */
    static TableMapper.SqlParams putWithTimestamp(TableMapper.SqlParams params, Object value, String columnName, long timeUtc){
        return params.putAny(value, columnName)
                .put(timestampKey(columnName), timeUtc);
    }

    public static String timestampKey(String realColumnName){
        return "_t_" + realColumnName;
    }

    /**
     * Relation whose main object is an {@link Entry}.
     */
    public abstract static class EntryRelation<SUBCLASS extends PortableModel> extends ObjectRelation<Entry, SUBCLASS> {
        EntryRelation(Entry entry) {
            super(entry);
        }

        public Entry getEntry() {
            // This cast holds because the constructor only accepts an Entry.
            return (Entry) main;
        }
    }

    public static class NetworkOwnerIndex extends ManyToManyCollection<UniId, UniId, NetworkInfo2> {
        public NetworkOwnerIndex(NetworkInfo2 template) {
            super("ownerId", "networkId", template);
            // Marks the template so this index uses owner-first ordering. NetworkInfo2 decides how
            // that flag is used.
            this.template.ownerIdFirst = true;
        }

        @Override
        public NetworkInfo2 findPair(UniId r, UniId l) {
            NetworkInfo2 thisInfo = super.findPair(r, l);
            // Every pair returned by this index has its sync state reset before the caller sees
            // it.
            if (thisInfo != null) thisInfo.resetSyncState();
            return thisInfo;
        }
    }


    public static class ProtocolMessage implements ValueWrapper<byte[], ProtocolMessage> {
        public DynamicMessage frame = new DynamicMessage();

        public ProtocolMessage(){
        }

        public long readLong(int tag, long defVal){
            return frame.getLongOrDefault(tag, defVal);
        }

        public TlvBase getEntry(int tag){
            return frame.fields.get(tag);
        }

        @Override
        public ProtocolMessage wrap(byte[] value) {
            // This replaces the whole frame with the parsed bytes instead of merging them into the
            // current one.
            frame = DynamicMessage.parse(value);
            return this;
        }

        public byte[] toBytes() {
            return frame.toBytes();
        }

        @Override
        public Object unwrap() {
            return toBytes();
        }

        @Override
        public String toString(){
            // The frame can be null after wrap if parse returned null, so an empty string is
            // printed in that case.
            return frame != null ? frame.toString() : "";
        }
    }

    public static class MethodSigIndex extends ManyToManyCollection<UniId, String, MethodRecord> {

        public MethodSigIndex(MethodRecord template) {
            super("networkId", "methodSig", template);
        }
    }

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

        MethodRecord(UniId userId){
            this.userId = userId;
        }
        MethodRecord(UniId userId, UniId ownerId, UniId networkId, JSONObject jo) throws JSONException {
            // A null argument means the id is read from the JSON field. The same applies to
            // ownerId and networkId below.
            this.userId = userId == null ? new UniId(jo.getString("userID")) : userId;
            // Accepts either "ID" or "id", preferring "ID". getLong throws JSONException when
            // neither is present.
            this.id = jo.has("ID") ? jo.getLong("ID") : jo.getLong("id");
            method = jo.getString("method");
            uri = jo.getString("uri");
            ver = jo.getLong("ver");
            this.ownerId = ownerId == null ? new UniId(jo.getString("ownerID")) : ownerId;
            this.networkId = networkId == null ? new UniId(jo.getString("networkID")) : networkId;
            value = jo.getString("value");
            // createUtc is the local time of parsing, while occurUtc comes from the JSON.
            createUtc = System.currentTimeMillis();
            occurUtc = jo.getLong("occurUtc");
        }

        private MethodRecord(String key){
            this.key = key;
        }
        MethodRecord(String key, UniId userOrOnwerId){
            this(key, userOrOnwerId, true);
        }
        MethodRecord(String key, UniId userOrOwnerId, boolean userIdOrOwnerId){
            this.key = key;
            this.userKeyed = userIdOrOwnerId;
            if (userIdOrOwnerId) this.userId = userOrOwnerId;
            else this.ownerId = userOrOwnerId;
        }

        public String getMethodSig(){
            // Signature format is "method:uri". For example, method "set" and uri "/a" give
            // "set:/a". It is stored as the methodSig column that MethodSigIndex pairs with
            // networkId.
            return method + ":" + uri;
        }

        @Override
        public TableMapper<MethodRecord> getMapper() {
            return new TableMapper<MethodRecord>() {

                @Override
                public TableInfo getTableInfo() {
                    // The table name is the record's key, so each MethodRecord key maps to its own
                    // table. A record built with only a userId has a null key.
                    return new TableInfo(key, new String[]{"ownerId","networkId","method","uri","ver"});
                }

                @Override
                public MethodRecord mapCursor(ColumnResolver record) {
                    // The new record takes the key and a clone of this template's userId, so
                    // filling it from the row does not change the template's id. The userId column
                    // then overrides it when present.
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
                    // The key column comes first: userId when userKeyed, otherwise ownerId. The
                    // other id is written later so that neither column is put twice.
                    if (userKeyed) params.putAny(userId, "userId");
                    else params.putAny(ownerId, "ownerId");
                    if (forIndex || forValue){
                        // When keyed by owner, ownerId was already put above, so it is only added
                        // here in the user-keyed case.
                        if (userKeyed) params.putAny(ownerId, "ownerId");
                        params.putAny(networkId, "networkId")
                                .putAny(method, "method")
                                    .putAny(getMethodSig(), "methodSig")
                                .putAny(uri, "uri")
                                .putAny(ver, "ver");
                    }
                    if (forValue){
                        // Mirrors the ownerId rule above: in owner-keyed mode userId is not part
                        // of the index and goes out only with the value columns.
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

    public static class NetHistoryTlvIndex extends ManyToManyCollection<UniId, Integer, NetHistoryTlv> {
        public NetHistoryTlvIndex(NetHistoryTlv template){
            super("targetId", "tagId", template);
        }
    }

    public static class NetHistoryTlv extends PortableModel<NetHistoryTlv> {
        public UniId netId;
        public UniId targetId = new UniId(0L, 0L);
        /**
         * The -1 defaults in tagId and utc are what a new template holds until a row is read.
         */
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
                    // The raw payload lives in column "v" and is only written when value columns
                    // are requested.
                    newVal.valueBytes = record.readValue("v", newVal.valueBytes);
                    return newVal;
                }

                @Override
                public void applyTo(SqlParams params, boolean forIndex, boolean forValue) {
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

    public static class LocalEventIndex extends ManyToManyCollection<UniId, String, LocalEvent> {
        public LocalEventIndex(LocalEvent val){
            super("targetId", "type", val);
        }
    }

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
                    // The table is chosen by exact simple class name, so LocalEvent rows go to
                    // "localEventsHist" with utc in the key, while ConfigCache and any other
                    // subclass share "localEvents" keyed without utc, so a newer entry replaces
                    // the older one for the same target and type.
                    boolean useOwnTable = LocalEvent.this.getClass().getSimpleName().equals(LocalEvent.class.getSimpleName());
                    return new TableInfo(useOwnTable ? "localEventsHist" : "localEvents",
                            useOwnTable ? new String[]{"networkId","targetId","type","utc"} : new String[]{"networkId","targetId","type"});
                }

                @Override
                public LocalEvent mapCursor(ColumnResolver record) {
                    // The new event is built from the template's targetId, but networkId from the
                    // row overrides it.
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

    public static class ConfigCache extends LocalEvent {
        ConfigCache(UniId netId) {
            super(netId);
        }
    }

    public static class ExtCache extends ManyToManyCollection<UniId, String, LocalEvent> {
        public ExtCache(ConfigCache storage) {
            super("targetId", "type", storage);
            // Cache timeout in milliseconds: 30 * 60 * 1000 = 1,800,000, which is thirty minutes.
            setCacheTimeout(30 * 60 * 1000L);
        }

        @Override
        public LocalEvent findPair(UniId targetId, String type) {
            // A pair not present in the in-memory cache, for example one older than the 30 minute
            // timeout, is reported as absent even if the table still holds it.
            return getCachedPair(targetId, type) == null ? null : super.findPair(targetId, type);
        }

        public void addEntry(UniId targetId, String type, long utc, JsonConfig value){
            addEntry(new LocalEvent(this.template.netId, targetId, type, utc, value));
        }

        public void addEntry(UniId targetId, String type, JsonConfig value) {
            addEntry(targetId, type, System.currentTimeMillis(), value);
        }

        public void addEntry(LocalEvent per) {
            put(per.targetId, per.type, per);
        }
    }

    public static class NotiIdIndex extends OneToManyCollection<UniId, UniId, NotiRecord> {
        public NotiIdIndex(NotiRecord template) {
            super("networkID", "notiID", template, template.netId);
        }
    }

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
        NotiRecord(UniId netId, UniId notiId, JSONObject jo) throws JSONException {
            this.netId = netId;
            this.notiId = notiId;
            // With no "targetID" field, the target defaults to the network id.
            this.targetId = new UniId(jo.optString("targetID", this.netId.toString()));
            this.level = jo.optString("level", "level.msg.info");
            this.occurUtc = jo.optLong("occurUtc", System.currentTimeMillis());
            this.readUtc = 0L;
            this.type = jo.optString("type", "noti.type.msg");
            // Only the msg and trans types read a payload. Any other type keeps data as "{}". A
            // missing "message" or "transaction" field throws JSONException.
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

        NotiRecord(UniId netId, MethodRecord orig){
            this.netId = netId;
            notiId = UniId.newRandom();
            level = "level.msg.info";
            occurUtc = orig.occurUtc;
            // readUtc is set to the occurrence time, so a locally created notification counts as
            // already read whenever occurUtc is positive.
            readUtc = orig.occurUtc;
            type = "noti.type.trans";

            MapDataStore mds = new MapDataStore();
            // The original record's columns are serialized into a request string and stored as
            // this notification's data.
            orig.getMapper().toColumnValue(mds);
            this.data = mds.toParams().buildRequest();
            this.origFrom = "noti.from.local";
        }

        public boolean isRead() {
            // Zero means unread. The server constructor sets readUtc to 0.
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
                    // networkId is always written, even when neither index nor value columns are
                    // requested.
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

}
