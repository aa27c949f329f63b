package com.ws.up.frame.network;

import com.ws.up.base.protocol.element.PackedEntry;
import com.ws.up.base.protocol.packed.PackedTable;
import com.ws.up.frame.UniId;
import com.ws.utils.BaseSaveable;
import com.ws.utils.ChildTableMapper;
import com.ws.utils.ManyToManyCollection;
import com.ws.utils.ObjectRelation;
import com.ws.utils.OneToManyCollection;
import com.ws.utils.PortableModel;
import com.ws.utils.RowMapper;
import com.ws.utils.TableMapper;
import com.ws.utils.TableMapper.ColumnResolver;
import com.ws.utils.TableMapper.SqlParams;
import com.ws.utils.TableMapper.TableInfo;
import com.ws.utils.ValueWrapper;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTimers
{
    public static class ExtCache extends ManyToManyCollection<UniId, String, LocalEvent>
    {
        public ExtCache(ConfigCache cache)
        {
            super("targetId", "type", cache);
            // Entries expire after 30 minutes: 30 * 60 * 1000 = 1,800,000 ms.
            setCacheTimeout(30 * 60 * 1000);
        }

        @Override
        public LocalEvent findPair(UniId targetId, String type)
        {
            LocalEvent entry = getCachedPair(targetId, type);
            // Returns null whenever the pair is absent from the cache, even if the backing store
            // holds it; only a cached pair falls through to the full lookup.
            return entry == null ? null : super.findPair(targetId, type);
        }

        public void addEntry(UniId targetId, String type, long anchorUtc, JsonConfig param)
        {
            // The network id always comes from the collection's template, so all entries added
            // here share the template's network.
            addEntry(new LocalEvent(template.networkId, targetId, type, anchorUtc, param));
        }

        public void addEntry(UniId targetId, String type, JsonConfig param)
        {
            // Uses the current wall-clock time in UTC milliseconds as the anchor.
            addEntry(targetId, type, System.currentTimeMillis(), param);
        }

        public void addEntry(LocalEvent entry)
        {
            // A second entry with the same targetId and type goes through putPair under the same
            // key pair as the first.
            putPair(entry.targetId, entry.type, entry);
        }
    }

    public static class NetworkOwnerIndex extends ManyToManyCollection<UniId, UniId, NetworkInfo2>
    {
        public NetworkOwnerIndex(NetworkInfo2 template)
        {
            super("ownerId", "networkId", template);
            // Set on the shared template so every lookup through this index treats the owner id as
            // the first key.
            this.template.ownerIdFirst = true;
        }

        @Override
        public NetworkInfo2 findPair(UniId first, UniId second)
        {
            NetworkInfo2 model = super.findPair(first, second);
            // Every successful lookup resets the returned model's sync state; a null result is
            // passed through untouched.
            if (model != null)
                model.resetSyncState();
            return model;
        }
    }

    /**
     * A link description stored as JSON text; parse may return a different object than the one it
     * was called on.
     */
    public static class LinkConfig implements ValueWrapper
    {

        public String type = "link.none";

        public LinkConfig parse(String value)
        {
            try
            {
                JSONObject root = new JSONObject(value);
                // A JSON object without a "type" field is treated as "link.invalid", which falls
                // to the default branch.
                this.type = root.optString("type", "link.invalid");
                switch (type)
                {
                    case "link.wifi":
                        // Wi-Fi links are re-parsed from the same text into their own subclass so
                        // its extra fields are read.
                        return new WifiLink().parse(value);
                    case "link.none":
                        // A fresh instance is returned for "link.none"; the receiver keeps the
                        // parsed type but is discarded.
                        return new LinkConfig();
                    default:
                        // Any other type, including "link.invalid", returns this instance with
                        // type set to the parsed value.
                        return this;
                }
            }
            catch (JSONException e)
            {
                // On malformed JSON, type keeps its previous value and no exception reaches the
                // caller.
                e.printStackTrace();
                return this;
            }
        }

        @Override
        public Object wrap(Object value)
        {
            // Throws ClassCastException if the stored value is not a String.
            return parse((String) value);
        }

        public String toJson()
        {
            // The type is inserted without escaping, so a type holding a quote or backslash yields
            // invalid JSON.
            return "{ \"type\": \"" + type + "\"}";
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality looks only at type; two configs of the same type with different fields
            // compare equal.
            return o instanceof LinkConfig && (type == null ? ((LinkConfig) o).type == null : type.equals(((LinkConfig) o).type));
        }

        @Override
        public Object unwrap()
        {
            return toJson();
        }
    }

    public abstract static class DeviceRelationBase<SUBCLASS extends PortableModel> extends ObjectRelation<Device, SUBCLASS>
    {
        DeviceRelationBase(Device base)
        {
            super(base);
        }

        public Device getDevice()
        {
            return main;
        }
    }

    /**
     * Wraps a PackedTable so it can be stored as a byte array and rebuilt from one.
     */
    public static class EntryTable implements ValueWrapper<byte[], EntryTable>
    {
        public PackedTable table = new PackedTable();

        public long getValue(int index, long value)
        {
            return table.getValue(index, value);
        }

        public PackedEntry getEntry(int index)
        {
            // Throws IndexOutOfBoundsException when index is outside the entry list.
            return table.entries.get(index);
        }

        @Override
        public EntryTable wrap(byte[] data)
        {
            // Replaces the whole table; the old one is not merged with the new data.
            table = PackedTable.parse(data);
            return this;
        }

        public byte[] toBytes()
        {
            return table.toBytes();
        }

        @Override
        public Object unwrap()
        {
            return toBytes();
        }

        @Override
        public String toString()
        {
            // Prints an empty string if wrap left the table null.
            return table != null ? table.toString() : "";
        }
    }

    public static class DevNetworkIndex extends OneToManyCollection<UniId, UniId, DevRecord>
    {
        public DevNetworkIndex(DevRecord template)
        {
            super("networkId", "devId", template, template.networkId);
        }
    }

    public static class SceneIdIndex extends OneToManyCollection<UniId, UniId, Scene>
    {
        public SceneIdIndex(Scene template)
        {
            super("networkID", "sceneID", template, template.networkId);
        }

        public List<UniId> listNetworkIds()
        {
            return super.queryKeys(new RowMapper<UniId>()
            {
                @Override
                public UniId mapCursor(ColumnResolver reader)
                {
                    // A row without the key column maps to the id (0, 0).
                    return reader.readValue(getManyKey(), new UniId(0, 0));
                }
            }, null);
        }
    }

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

        /**
         * Fixed scene ids sharing the first half 34952; the second halves differ by
         * 281474976710656 (2^48) within each run.
         */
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
        /**
         * ID_O has the same value as ID_C, so the two compare equal.
         */
        public final static UniId ID_O = new UniId(34952L, 577023702256844800L);

        /**
         * Package-private constructor used as a template and by the row mapper; it skips argument
         * checks.
         */
        Scene(UniId networkId)
        {
            this.networkId = networkId;
        }

        public Scene(UniId networkId, UniId sceneId, String name)
        {
            // All three arguments must be non-null; the empty name is accepted.
            if (networkId == null || sceneId == null || name == null)
                throw new IllegalArgumentException("Cannot make Scene with invalid args: { networkId: " + networkId +
                        ", sceneId: " + sceneId + ", name: " + name + "}.");
            this.networkId = networkId;
            this.sceneId = sceneId;
            this.name = name;
            this.type = 0;
        }

        public long getKey()
        {
            // Packs the scene id hash into the high 32 bits and the name hash into the low 32
            // bits. The mask stops a negative name hash from sign-extending over the high half;
            // for example, hashes 1 and -1 give 0x00000001FFFFFFFF.
            return (long) sceneId.hashCode() << 32 | name.hashCode() & 0xffffffffL;
        }

        public SceneItemRecord createRule(UniId targetId, ConfigKeyBase key, long target)
        {
            return new SceneItemRecord(networkId, sceneId, targetId, key, target);
        }

        void loadProp(Map<String, Object> map)
        {
            prop.setMap(map);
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
                    // The clone is only a placeholder; the stored networkID column replaces it
                    // when present.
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
                    // The network id is always part of the match, so every query stays inside one
                    // network.
                    params.putAny(networkId, "networkID");
                    // matchKey adds the scene id; matchRecord adds it and every stored field.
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

    public static class TagIndex extends OneToManyCollection<UniId, UniId, Tag>
    {
        public TagIndex(Tag template)
        {
            super("networkID", "tagID", template, template.networkId);
        }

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

    public static class TagItemIndex extends ManyToManyCollection<UniId, UniId, TagRelation>
    {
        public TagItemIndex(TagRelation template)
        {
            super("targetID", "tagID", template);
        }
    }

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
            // Only types 0, 1 and 2 are accepted.
            if (networkId == null || tagId == null || name == null || type < 0 || type >= 3)
                throw new IllegalArgumentException("Cannot init Tag with invalid args: { netId: " + networkId +
                        ", tagId: " + tagId + ", name: " + name + ", type: " + type + "}.");
            this.networkId = networkId;
            this.tagId = tagId;
            this.name = name;
            this.type = type;
        }

        public long getKey()
        {
            // Same packing as Scene.getKey: tag id hash high, name hash low, masked against sign
            // extension.
            return (long) tagId.hashCode() << 32 | name.hashCode() & 0xffffffffL;
        }

        void loadProp(Map<String, Object> map)
        {
            prop.setMap(map);
        }

        /**
         * Equality and hashCode use only networkId and tagId, so tags differing just in name or
         * type are equal.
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
                    // The clone serves as the default network id if the column is missing.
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
                    // The key is the pair of targetId and tagId; both are added together or
                    // neither.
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
     * Unlike Scene and Tag, a Group is identified by groupId plus shortId rather than by its
     * network.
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


        public Group copy()
        {
            // super.clone is shallow; groupId and prop are copied so the copy can be changed
            // without touching this group. networkId is still shared.
            Group ret = (Group) super.clone();
            ret.groupId = (UniId) groupId.clone();
            ret.prop = prop.copy();
            return ret;
        }

        void loadProp(Map<String, Object> map)
        {
            prop.setMap(map);
        }

        public long getKey()
        {
            // Group id hash in the high 32 bits, shortId in the low 32; the mask keeps a negative
            // shortId such as -1 from filling the high half.
            return (long) groupId.hashCode() << 32 | shortId & 0xffffffffL;
        }

        @Override
        public Object clone()
        {
            return copy();
        }

        @Override
        public boolean equals(Object o)
        {
            // groupId must be non-null on this instance or a NullPointerException is thrown.
            return o != null && o instanceof Group && ((Group) o).groupId.equals(groupId) && ((Group) o).shortId == shortId;
        }

        @Override
        public int hashCode()
        {
            // Hashing by shortId alone stays consistent with equals, since equal groups share
            // shortId.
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
                    // Logs a stack trace without failing when both "shortId" and the "shortID"
                    // spelling give a negative id; -3 stands for a missing column.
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
                        // The name is written together with the update timestamp rather than as a
                        // plain value.
                        putWithTimestamp(params, name, "name", lastUpdateUtc);
                        params.putAny(lastUpdateUtc, "lastUpdateUtc");
                        params.putAny(createUtc, "createUtc");
                        params.putAny(prop, "prop");
                    }
                    // This check runs for every call, including key-only matches, and only logs;
                    // the write still goes ahead.
                    if (shortId < 0 && !name.equals(""))
                        new Throwable("Why a group has a shortID < 0: " + name + "/" + shortId + "/" + groupId).printStackTrace();

                }
            };
        }

    }

    public static class MeshRoute extends DeviceConfigBase
    {
        /**
         * A 16-byte buffer by default; the stored column may replace it with an array of another
         * length.
         */
        public byte[] psw = new byte[16];

        MeshRoute(final RouteConfig base)
        {
            // Every mesh route forces route type 1 and subtype 1 on the shared base config.
            super(base);
            ((RouteConfig) main).routeType = 1;
            ((RouteConfig) main).routeSubtype = 1;
        }

        public MeshRoute copy()
        {
            MeshRoute ret = (MeshRoute) super.clone();
            // The byte array is copied so the clone does not share it with this route.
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
                    // The result of this check has no effect; readValue keeps the default buffer
                    // when the column is missing.
                    if (!reader.hasColumn("psw"))
                    {
                    }
                    it.psw = reader.readValue("psw", it.psw);
                    return it;
                }

                @Override
                public void applyFilter(SqlParams params)
                {
                    // The fields of this instance are written, not those of the row passed to
                    // buildRow.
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

    public static class InetRoute extends DeviceConfigBase<InetRoute>
    {
        public String bssid = "";
        public String ssid = "";
        public String psw = "";

        InetRoute(RouteConfig base)
        {
            super(base);
            // This constructor sets only the route type; the subtype is left as it was on the
            // base.
            main.routeType = 2;
        }

        public InetRoute(RouteConfig base, String ssid, String psw)
        {
            super(base);
            main.routeType = 2;
            // A route made with credentials always gets subtype 2.
            main.routeSubtype = 2;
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
                    // The password is stored as given in the ssid/bssid row.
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

    public abstract static class DeviceConfigBase<SUBCLASS extends PortableModel> extends ObjectRelation<RouteConfig, SUBCLASS>
    {
        DeviceConfigBase(RouteConfig base)
        {
            super(base);
        }

        public RouteConfig getBase()
        {
            return main;
        }
    }

    public static class LanHostIndex extends ManyToManyCollection<UniId, UniId, LanEntry>
    {
        public LanHostIndex(LanEntry template)
        {
            super("lanId", "hostId", template);
        }

        public List<LanEntry> findByHost(UniId lanId, UniId hostId)
        {
            // Despite the name, this removes and returns the entries of the lan whose host differs
            // from hostId. The id is quoted directly into the condition text.
            return super.removeWhereOrdered(lanId, null, null, "hostId != \"" + hostId.toText() + "\"");
        }
    }

}
