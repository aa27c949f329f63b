package com.ws.up.frame.network;
import com.ws.up.base.protocol.DynamicMessage;
import com.ws.up.base.protocol.TlvBase;
import com.ws.up.base.protocol.Sequence;
import com.ws.up.frame.UniId;
import com.ws.utils.CommonUtils;
import com.ws.utils.HexCodec;
import com.ws.utils.ManyToManyCollection;
import com.ws.utils.ObjectRelation;
import com.ws.utils.OneToManyCollection;
import com.ws.utils.PortableModel;
import com.ws.utils.RowMapper;
import com.ws.utils.TableMapper;
import com.ws.utils.TableMapper.ColumnResolver;
import com.ws.utils.TableMapper.TableInfo;
import com.ws.utils.TableMapper.ValueWriter;
import com.ws.utils.ValueWrapper;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class DeviceTimers {

    /**
     * Network::notification index
     */
    static public class NotiIdIndex extends OneToManyCollection<UniId, UniId, NotiRecord> {

        public NotiIdIndex(NotiRecord obj) {
            super("networkID", "notiID", obj, obj.networkId);
        }

    }    // class NotiIdIndex

    public static class ConfigCache extends LocalEvent {

        ConfigCache(UniId id) {
            super(id);
        }

    }    // class ConfigCache

    /**
     * Network::scenes index
     */
    static public class SceneIdIndex extends OneToManyCollection<UniId, UniId, Scene> {

        public SceneIdIndex(Scene obj) {
            super("networkID", "sceneID", obj, obj.networkId);
        }

        /**
         * List all IDs stored in the many-key column.
         *
         * @return list of IDs
         */
        public List<UniId> listNetworkIds() {
            return queryKeys(
                    (RowMapper<UniId>) rs ->
                            (UniId) rs.readValue(getManyKey(), new UniId(0L, 0L)),
                    (ValueWriter) null);

        }     // listNetworkIds()

    }    // class SceneIdIndex

    /**
     * Network::scene items index
     */
    static public class SceneItemIndex extends ManyToManyCollection<UniId, Long, SceneItemRecord> {

        public SceneItemIndex(SceneItemRecord obj) {
            super("sceneID", "itemID", obj);
        }

    }    // class SceneItemIndex

    /**
     * Network::tags index
     */
    static public class TagIndex extends OneToManyCollection<UniId, UniId, Tag> {

        public TagIndex(Tag obj) {
            super("networkID", "tagID", obj, obj.networkId);
        }

        /**
         * List all Tag entry Ids.
         *
         * @return list of tag IDs
         */
        public List<UniId> listTagIds() {
            return queryKeys(
                    (RowMapper<UniId>) rs ->
                            (UniId) rs.readValue(getManyKey(), new UniId(0L, 0L)),
                    (ValueWriter) null);

        }     // listTagIds()

    }    // class TagIndex

    /**
     * Network::target tags index
     */
    static public class TagItemIndex extends ManyToManyCollection<UniId, UniId, TagRelation> {

        public TagItemIndex(TagRelation val) {
            super("targetID", "tagID", val);
        }    // TagItemIndex()

    }    // class TagItemIndex

    /**
     * Network::group index.
     */
    static public class GroupIndex extends OneToManyCollection<UniId, UniId, Group> {

        public GroupIndex(Group group) {
            super("networkId", "groupId", group, group.networkId);
        }

        /**
         * List all group entry IDs.
         *
         * @return list of all group IDs
         */
        public List<UniId> listGroupIds() {
            return queryKeys(
                    (RowMapper<UniId>) rs ->
                            (UniId) rs.readValue(getManyKey(), new UniId(0L, 0L)),
                    (ValueWriter) null);

        }     // listGroupIds()

    }    // class GroupIndex

    /**
     * Network::LAN host index.
     */
    static public class LanHostIndex extends ManyToManyCollection<UniId, UniId, LanEntry> {

        public LanHostIndex(LanEntry lanEntry) {
            super("lanId", "hostId", lanEntry);
        }

        /**
         * Entries of the given LAN whose host is not the given host.
         *
         * @param lanId  LAN network identifier
         * @param hostId host identifier to exclude
         * @return list of LanEntry
         */
        public List<LanEntry> findByHost(UniId lanId, UniId hostId) {
            // The host ID is spliced into the filter text inside double quotes, so its toText form
            // must not itself contain a double quote.
            String filterWhere = "hostId != \"" + hostId.toText() + "\"";
            // Despite the name, this goes through removeWhereOrdered, so the matching entries of
            // this LAN are returned through the remove path rather than by a plain query; callers
            // must not treat it as read-only.
            return removeWhereOrdered(lanId, null,
                    null, filterWhere);
        }
    }    // class LanHostIndex

    /**
     * Relation object whose parent is a Device.
     */
    public static abstract class ChildEntity<SUBCLASS extends PortableModel> extends ObjectRelation<Device, SUBCLASS> {
        ChildEntity(Device parent) {
            super(parent);
        }

        public Device clear() {
            return (Device) parent;
        }

    }    // ChildEntity

    static public class MethodSigIndex extends ManyToManyCollection<UniId, String, MethodRecord> {

        public MethodSigIndex(MethodRecord obj) {
            super("networkId", "methodSig", obj);
        }

    }    // class MethodSigIndex of network

    static public class NetHistoryTlvIndex extends ManyToManyCollection<UniId, Integer, NetHistoryTlv> {

        public NetHistoryTlvIndex(NetHistoryTlv val) {
            super("targetId", "tagId", val);
        }    // NetHistoryTlvIndex()

    }    // class NetHistoryTlvIndex

    /**
     * Wrapper of a protocol frame message.
     */
    public static class ProtocolMessage
            implements ValueWrapper<byte[], ProtocolMessage> {
        public DynamicMessage frame = new DynamicMessage();

        public long readLong(int offset, long defValue) {
            return frame.getLongOrDefault(offset, defValue);
        }

        public TlvBase getEntry(int position) {
            return frame.fields.get(position);
        }

        @Override
        public ProtocolMessage wrap(byte[] msgBytes) {
            frame = DynamicMessage.parse(msgBytes);
            return this;
        }    // wrap()

        public byte[] toBytes() {
            return frame.toBytes();
        }    // toBytes()

        @Override
        public Object unwrap() {
            return toBytes();
        }    // unwrap()

        @Override
        public String toString() {
            if (frame != null)
                return frame.toString();
            else return "";
        }    // toString()

    }    // class ProtocolMessage

    static public class DevNetworkIndex extends OneToManyCollection<UniId, UniId, DevRecord> {

        public DevNetworkIndex(DevRecord obj) {
            super("networkId", "devId", obj, obj.networkId);
        }

    }    // class DevNetworkIndex of network

    static public class DevRunIndex extends OneToManyCollection<UniId, UniId, DeviceRunRecord> {

        public DevRunIndex(DeviceRunRecord obj) {
            super("networkId", "devId", obj, obj.networkId);
        }

        // also clears the history index of the same network
        @Override
        public void clear() {
            // Runs before super.clear() and builds a fresh HistoryIndex from this index's template
            // network ID, so the history of the same network is cleared even when the owning
            // NetworkInfo2 holds a different HistoryIndex instance.
            new HistoryIndex(new Entry(((DeviceRunRecord) template).networkId)).clearAll();
            super.clear();
        }

    }    // class DevRunIndex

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
        public SceneNetworkIndex sceneIndex;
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
        private boolean ownerIdFirst;

        NetworkInfo2(UniId ownerId) {
            // A random 64-bit value is widened through ShrunkUniId, so a fresh network ID carries
            // only 64 bits of entropy; readInstance overwrites it when a stored row is loaded.
            networkId = new UniId.ShrunkUniId(new Random().nextLong()).toUniId();
            name = "";
            labels = "";
            anonymousAccess = false;
            anonymousPsw = "";
            anonymousAction = "click";
            createUtc = System.currentTimeMillis();
            // ownerId is set to the all-zero ID here and only assigned the argument at the end, so
            // the MethodRecord built below captures the zero ID, not the caller's owner.
            this.ownerId = new UniId(0L, 0L);
            usingGroup = new UniId(0L, 0L);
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
            sceneIndex = new SceneNetworkIndex(new RouteConfig(networkId));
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
            // Assigned last on purpose: every index above was built before this line and sees the
            // zero owner, never the argument.
            this.ownerId = ownerId;
        }    // NetworkInfo2()

        /**
         * Rebuilds the two-way ID/short-type maps from devices and groups, then prunes scene
         * routes. A device short ID and a group index that are equal map to the same key, and the
         * later group entry wins in typeToIdMap.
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
                idToTypeMap.put(me.devId, me.groupIdx);
                typeToIdMap.put(me.groupIdx, me.devId);
                return true;
            });
            // Deleting while iterating relies on SceneNetworkIndex.forEach tolerating removal of
            // the current row; the callback returns true so iteration continues.
            sceneIndex.forEach(se -> {
                // Routes whose type or role is 2 or 3 are dropped on every refresh, so they never
                // survive a reset or a network ID change.
                if ((se.routeType == 3)
                        || (se.routeType == 2)
                        || (se.routeRole == 2)
                        || (se.routeRole == 3)) {
                    sceneIndex.deleteOne(se.routeId);
                }
                return true;
            });    // foreach scene
            return true;
        }    // refreshIndexes()

        /**
         * The owner is a member without any role binding; anyone else needs an entry in the group
         * role binding.
         */
        public boolean isMember(UniId userId) {
            return ownerId.equals(userId) ||
                    groupSync.roleBinding.findByUser(userId) != null;
        }

        /**
         * Empties every per-network index and zeroes all four sync timestamps, so the next sync is
         * scheduled as if the network were new. refreshIndexes runs last so the ID maps reflect
         * the now-empty indexes.
         */
        void resetSyncState() {
            listIndex.clear();
            groupIndex.clear();
            devIndex.clear();
            userIndex.clear();
            sceneIndex.clear();
            // DevRunIndex.clear also clears the history index of this network, so
            // historyIndex.clear on the following line repeats that work through a different
            // instance.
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
         * Every index is keyed by network ID, so all of them are rebuilt against the new value;
         * keeping an old index would read and write rows of the previous network.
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
            sceneIndex = new SceneNetworkIndex(new RouteConfig(networkId));
            lanHostIndex = new LanHostIndex(new LanEntry(networkId));
            // Unlike the constructor, this uses the three-argument MethodRecord and the current
            // ownerId, so after setNetworkId the method index reflects the real owner.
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

                public NetworkInfo2 readInstance(ColumnResolver rs) {
                    // Starts from a throwaway instance with a zero owner; each readValue keeps the
                    // constructor default when the column is absent.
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
                    // Must come after networkId is read: the constructor built all indexes for a
                    // random network ID, and this rebuilds them for the stored one.
                    inst.setNetworkId(inst.networkId);
                    return inst;
                }    // readInstance()

                @Override
                public TableInfo getTableInfo() {
                    return new TableInfo(TABLE_NAME, new String[]{"ownerId", "networkId"});
                }    // getTableInfo()

                @Override
                public void applyTo(ValueWriter valueMap, boolean keysOnly, boolean fullData) {
                    // With ownerIdFirst false, the owner column is written on every call, even
                    // when neither keys nor data are requested; with it true the owner is written
                    // only together with networkId.
                    if (!ownerIdFirst)
                        valueMap.add(ownerId, "ownerID");
                    if (keysOnly || fullData) {
                        if (ownerIdFirst)
                            valueMap.add(ownerId, "ownerID");
                        valueMap.add(networkId, "networkId");
                    }

                    if (fullData) {
                        valueMap.add((Object) name, "name");
                        valueMap.add((Object) labels, "labels");
                        valueMap.add(createUtc, "createUtc");
                        valueMap.add(anonymousAccess, "anonymousAccess");
                        valueMap.add((Object) anonymousPsw, "anonymousPsw");
                        valueMap.add((Object) anonymousAction, "anonymousAction");
                        valueMap.add(usingGroup, "usingGroup");
                        valueMap.add(lastFullSyncUtc, "lastFullSyncUtc");
                        valueMap.add(lastIncSyncUtc, "lastIncSyncUtc");
                        valueMap.add(nextFullSyncUtc, "nextFullSyncUtc");
                        valueMap.add(nextIncSyncUtc, "nextIncSyncUtc");
                        valueMap.add(reqSync, "reqSync");
                    }
                }    // applyTo()

                @Override
                public PortableModel mapCursor(ColumnResolver rs) {
                    return readInstance(rs);
                }    // mapCursor()

            };
        }    // getMapper()

    }    // class NetworkInfo2

    static public class KeyStoreIndex extends OneToManyCollection<UniId, String, KeyRecord> {

        public KeyStoreIndex(KeyRecord obj) {
            super("networkId", "keyId", obj, obj.networkId);
        }

    }    // class KeyStoreIndex

    /**
     * One stored key of a network, keyed by networkId and keyId. keyType selects the key length
     * used by generateKeyBytes.
     */
    static public class KeyRecord extends PortableModel {

        public UniId networkId;    // network ID
        public String keyId = "GLK1";        // key ID
        public int keyType;        // key type
        public byte[] keyBytes = new byte[0];     // key bytes

        public KeyRecord(UniId idNetwork) {
            networkId = idNetwork;
        }

        /**
         * Builds a key of the given type filled with the deterministic pattern from initKey, not
         * random bytes; call regenerateKey for random material.
         */
        KeyRecord(UniId uniId, String name, int keyNum) {
            networkId = uniId;
            keyId = name;
            keyType = keyNum;
            initKey();
        }

        KeyRecord(UniId uniId, String name, String stdName, byte[] keyData) {
            networkId = uniId;
            keyId = name;
            // Only the two AES-CBC-128 names set keyType to 0; any other name leaves it at the
            // default int 0 as well, so the name never changes the type here.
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
         * Inverse of keyTypeName for the two known names; any other name yields -1, and a null
         * name throws from the string switch.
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
         * Types 0 and 256 both map to the same name; any other number is returned as its decimal
         * text, e.g. 5 gives "5".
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
         * A 4-byte all-zero key of type 16 with a zero network ID, matching the 4-byte length that
         * generateKeyBytes assigns to type 16.
         */
        static public KeyRecord createCrcKey() {
            KeyRecord key = new KeyRecord(new UniId(0L, 0L));
            key.keyBytes = new byte[4];
            key.keyType = 16;
            key.keyId = "CRC1";
            return key;
        }    // createCrcKey()

        private void generateKeyBytes(boolean random) {
            // key length in bytes; no key material is generated unless positive
            int copiesFrom = -1;
            // Lengths: types 0 and 1 take 32 bytes, 2 and 3 take 48, 4 and 5 take 64, 16 takes 4.
            // The listed types 17 to 49 leave the length at -1, and any unlisted type falls to
            // default 0, so both keep the existing keyBytes.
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
                    // Non-random fill repeats 0 to 15, e.g. a 32-byte key is 00 01 .. 0F 00 01 ..
                    // 0F.
                    for (int i = 0; i < copiesFrom; ++i)
                        keyBytes[i] = (byte) (i % 16);
                }
            }    // if got key size
        }    // generateKeyBytes()

        private void initKey() {
            generateKeyBytes(false);
        }

        public KeyRecord regenerateKey() {
            generateKeyBytes(true);
            return this;
        }    // regenerateKey()

        /**
         * Arrays.copyOf pads with zeros when the key is shorter, so a 4-byte key gives 4 key bytes
         * and 12 zeros.
         */
        public byte[] getKeyPrefix16() {
            return Arrays.copyOf(keyBytes, 16);
        }

        /**
         * copyOfRange pads with zeros past the end but throws if the key is shorter than 16 bytes,
         * since the start index must not exceed the length; the same holds for the 24 and 32 start
         * slices below.
         */
        public byte[] getKeySlice16to32() {
            return Arrays.copyOfRange(keyBytes, 16, 32);
        }

        public byte[] getKeyPrefix24() {
            return Arrays.copyOf(keyBytes, 24);
        }

        public byte[] getKeySlice24to48() {
            return Arrays.copyOfRange(keyBytes, 24, 48);
        }

        public byte[] getKeyPrefix32() {
            return Arrays.copyOf(keyBytes, 32);
        }

        public byte[] getKeySlice32to64() {
            return Arrays.copyOfRange(keyBytes, 32, 64);
        }

        /**
         * Deep copy of the key bytes so the clone can be regenerated without touching this record.
         */
        public KeyRecord copyKey() {
            KeyRecord item = (KeyRecord) super.clone();
            item.keyBytes = CommonUtils.copyBytes(keyBytes);
            return item;
        }    // copyKey()

        @Override
        public TableMapper<KeyRecord> getMapper() {
            return new TableMapper() {

                static final String TABLE_NAME = "keyStore.baseInfo";

                public KeyRecord readInstance(ColumnResolver rs) {
                    // networkId is cloned so the new instance does not share this template's ID
                    // object before the column value replaces it.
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
                public void applyTo(ValueWriter valueMap, boolean keysOnly, boolean fullData) {
                    valueMap.add(networkId, "networkId");
                    if (keysOnly || fullData) {
                        valueMap.add((Object) keyId, "keyId");
                    }

                    if (fullData) {
                        valueMap.add(keyType, "keyType");
                        valueMap.add(keyBytes, "key");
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

    static public class RunStatusIndex extends OneToManyCollection<UniId, UniId, RunStatus> {

        public RunStatusIndex(RunStatus obj) {
            super("networkId", "devId", obj, obj.networkId);
        }

    }    // class RunStatusIndex of simple stats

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

        public RunStatus copyStatus() {
            RunStatus inst = (RunStatus) super.clone();
            // The status item index is shared, not copied, so item changes on a copy show up in
            // the original.
            inst.statusItems = statusItems;
            return inst;
        }    // copyStatus()

        @Override
        public TableMapper<RunStatus> getMapper() {
            return new TableMapper() {

                static final String TABLE_NAME = "runStatus.baseInfo";

                public RunStatus readInstance(ColumnResolver rs) {
                    // Only the core columns are read back; isLocked, revision and statusItems keep
                    // their constructor defaults.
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
                public void applyTo(ValueWriter dest, boolean headOnly, boolean bodyOnly) {
                    dest.add(networkId, "networkId");
                    if (headOnly || bodyOnly) {
                        dest.add(devId, "devId");
                    }

                    if (bodyOnly) {
                        // Each status flag is written paired with lastUpdateUtc, so all four share
                        // one timestamp per write.
                        DeviceTimers.putWithTimestamp(dest, isOnline, "isOnline", lastUpdateUtc);
                        DeviceTimers.putWithTimestamp(dest, isReachable, "isReachable", lastUpdateUtc);
                        DeviceTimers.putWithTimestamp(dest, onOff, "onOff", lastUpdateUtc);
                        DeviceTimers.putWithTimestamp(dest, value, "value", lastUpdateUtc);

                        dest.add(lastUpdateUtc, "lastUpdateUtc");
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
         * An existing item of the same stat type is updated in place with the new value; otherwise
         * the given item itself is stored, not a copy, so later changes to it show up in the
         * index. Null is ignored.
         */
        public RunStatus putItem(StatusItem item) {
            if (item != null) {
                StatusItem copy = statusItems.getCached(item.statType);
                if (copy != null)
                    copy.wrap((Object) item.getAll());
                else
                    statusItems.put5(item.statType, item);
            }    // if item not null
            return this;
        }    // putItem()

        /**
         * Returns null when the type is absent instead of letting getCached create or miss.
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
                // The mask 4095 keeps the low 12 bits, 0 to 4095; the io item below uses the same
                // mask.
                statType.mask = 4095;
                value = num;
            }    // ValueItem()
        }

        static public class RgbcwItem extends StatusItem<Sequence> {
            public RgbcwItem(UniId networkId, Sequence newSequence) {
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
                // Unboxes value, so a null value throws here.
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

    static public class StatusIndex extends OneToManyCollection<UniId, StatTypeKey, StatusItem> {

        public StatusIndex(StatusItem item) {
            super("devId", "statType", item, item.devId);
        }

    }    // class StatusIndex of run stats

    static public class StatusItem<TYPE> extends PortableModel {

        public UniId networkId;                 // network ID
        public UniId devId;                 // target ID
        public StatTypeKey statType;
        public long lastUpdateUtc;
        public TYPE value;

        StatusItem(UniId id) {
            devId = new UniId(0L, 0L);
            lastUpdateUtc = System.currentTimeMillis();
            statType = new StatTypeKey(0);
            networkId = id;
        }    // StatusItem()

        /**
         * Default per stat type name, used by readInstance to decide whether a value column is
         * read at all; unknown types return null and their stored value is skipped.
         */
        TYPE defaultValueFor(String type) {
            switch (type) {
                default:
                    return null;
                case "rgbcw":
                    return (TYPE) new Sequence(0);
                // These four names all load as Boolean, with false as the fallback.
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
         * statType is copied so key changes on the copy do not alter the original; value is shared
         * by reference.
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
                    // The default also sets the expected type of the stored value; without a
                    // default the value stays null.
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
                public void applyTo(ValueWriter valueMap, boolean keysOnly, boolean fullData) {
                    valueMap.add(networkId, "networkId");
                    if (keysOnly || fullData) {
                        valueMap.add(devId, "devId");
                        valueMap.add(statType, "statType");
                    }

                    if (fullData) {
                        valueMap.add(lastUpdateUtc, "lastUpdateUtc");
                        valueMap.add(value, "value");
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

}
