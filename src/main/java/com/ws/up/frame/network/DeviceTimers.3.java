package com.ws.up.frame.network;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ws.up.base.protocol.DynamicMessage;
import com.ws.up.base.protocol.TlvBase;
import com.ws.up.base.protocol.Wrapper;
import com.ws.up.frame.Stores.JsonDataStore;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.ActContext.ActInfo.ActKind;
import com.ws.up.frame.actions.ActContext.BaseAction;
import com.ws.up.frame.actions.ActContext.DeltaAction;
import com.ws.up.frame.actions.ActContext.PowerAction;
import com.ws.up.frame.actions.ActContext.RGBCWContext;
import com.ws.up.frame.actions.ActContext.ValueAction;
import com.ws.up.ui.config.UiStrings;
import com.ws.utils.BaseSaveable;
import com.ws.utils.BaseSaveable.BaseModel;
import com.ws.utils.PortableOrm;
import com.ws.utils.PortableOrm.ChildTableMapper;
import com.ws.utils.PortableOrm.ManyToManyCollection;
import com.ws.utils.PortableOrm.PortableModel;
import com.ws.utils.PortableOrm.TableMapper;
import com.ws.utils.PortableOrm.TableMapper.ColumnResolver;
import com.ws.utils.PortableOrm.TableMapper.SqlParams;
import com.ws.utils.PortableOrm.TableMapper.TableInfo;
import com.ws.utils.PortableOrm.ValueWrapper;
import com.ws.utils.Util.Ratio;
import com.ws.utils.Util.UIColor;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTimers {

    public static class TimerItem extends PortableModel<TimerItem> {
        public int timerId;
        public UniId devId = new UniId(0L, 0L);
        public int type = -1;
        public long setupUtc = System.currentTimeMillis();
        public int invokeType = 1;
        public long invokeUtc = 0;
        public boolean repeatHolidays = false;
        public byte repeatWeekdays = 0;
        public boolean enableNotifyAppLocally = false;
        public boolean isEnabled = false;
        public String title = "A simple timer";
        public String desc = "Simple timer";
        public long lastUpdateUtc = System.currentTimeMillis();

        private ConfigBase ext = null;

        public UniId networkId;

        TimerItem(UniId networkId) {
            this.networkId = networkId;
        }

        public TimerItem scheduleAfter(long ms) {
            resetSetupTime();
            invokeUtc = setupUtc + ms;
            invokeType = 1;
            return this;
        }

        public TimerItem setLabels(String title, String desc) {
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
            if (c != null)
                switch (c.get("type", Integer.valueOf(-1)).intValue()) {
                    case 0: // remote network config
                        setExt(new RemoteNetworkConfig(this).init().load(this, c));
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

        public boolean isDue() {
            return !isEnabled || ((repeatWeekdays & 0x7f) == 0 && !repeatHolidays && invokeUtc < System.currentTimeMillis());
        }

        public boolean hasInvokeUtc() {
            return invokeUtc != 0;
        }

        // ----- Overrides -----
        @Override
        public TableMapper<TimerItem> getMapper() {
            return new TableMapper() {

                public TimerItem readRow(ColumnResolver cr) {
                    // ---------- normal fields ----------
                    TimerItem got = new TimerItem((UniId) networkId.clone());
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

    public static abstract class ConfigBase<SUBCLASS extends PortableModel> extends PortableOrm.ObjectRelation<TimerItem, SUBCLASS> {
        ConfigBase(TimerItem main) {
            super(main);
        }

        public TimerItem getTimer() {
            return main;
        }

    }

    public static class ConfigGroup extends PortableOrm.ObjectRelation {
        public int shortId;
        public byte[] trigCmd = new byte[0];
        public boolean enableNotifyRemotely = false;

        ConfigGroup(TimerItem mainEntity) {
            super(mainEntity);
        }

        @Override
        public Object clone() {
            return copy();
        }

        public ConfigGroup copy() {
            ConfigGroup got = (ConfigGroup) super.clone();
            got.trigCmd = BaseSaveable.copyBytes(trigCmd);

            return got;
        }

        @Override
        public TableMapper getMapper() {
            return buildMapper();
        }

        public ChildTableMapper<ConfigGroup, TimerItem> buildMapper() {
            return new ChildTableMapper<ConfigGroup, TimerItem>((TimerItem) main) {
                @Override
                public ConfigGroup buildRow(TimerItem main, ColumnResolver cr) {
                    ConfigGroup got = new ConfigGroup(main);
                    got.shortId = cr.readValue("shortId", got.shortId);
                    got.trigCmd = cr.readValue("trigCmd", got.trigCmd);
                    got.enableNotifyRemotely = cr.readValue("enableNotifyRemotely", got.enableNotifyRemotely);
                    return got;
                }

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

    public static abstract class ChildEntity<SUBCLASS extends PortableModel> extends PortableOrm.ObjectRelation<Device, SUBCLASS> {

        ChildEntity(Device owner) {
            super(owner);
        }

        public Device clear() {
            return (Device) this.main;
        }
    }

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

        SceneItemRecord(UniId networkId, UniId sceneId, UniId targetId, ConfigKeyBase act, long delay) {
            this(networkId, sceneId);
            this.targetId = targetId;
            this.itemId = Math.abs(new Random().nextLong());
            this.type = 0;
            this.bindTo = 0;
            this.delay = delay;
            this.act = act;
        }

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

    public static class SceneItemIndex extends ManyToManyCollection<UniId, Long, SceneItemRecord> {
        public SceneItemIndex(SceneItemRecord template) {
            super("sceneID", "itemID", template);
        }
    }

    public static abstract class ConfigKeyBase extends BaseModel<ConfigKeyBase> implements ValueWrapper<String, ConfigKeyBase> {
        protected int type = 6;

        public abstract ActContext.Action toAction();

        public static class TypeIdType extends ConfigKeyBase {

            private static final int idStrings[] = {};

            private static final int TypeId = 18;

            static {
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

            public TypeIdType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.optInt("type", type);
                    typeId = jo.optInt("typeId", typeId);
                } catch (JSONException je) {
                    ThrowableExtension.printStackTrace(je);
                }

                return this;
            }

            public String toJson() {
                return "{ \"type\": " + type + ", \"typeId\": " + typeId + "}";
            }

            @Override
            public boolean equals(Object obj) {
                return obj != null && obj instanceof TypeIdType && ((TypeIdType) obj).typeId == typeId;
            }

            @Override
            public Object unwrap() {
                return toJson();
            }

            @Override
            public String toString() {
                return typeId >= 0 && typeId < TypeId ? UiStrings.get(idStrings[typeId]) : "";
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

            public OnOffType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.getInt("type");
                    onOff = jo.getBoolean("onOff");
                } catch (JSONException je) {
                    ThrowableExtension.printStackTrace(je);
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

            public RgbcwType readJson(String json) {
                try {
                    JSONObject jo = new JSONObject(json);
                    type = jo.getInt("type");
                    context.config.parseJson(jo.getString(""));
                } catch (JSONException je) {
                    ThrowableExtension.printStackTrace(je);
                }

                return this;
            }

            public String toJson() {
                String got = "{}";

                try {
                    got = new JSONObject().put("type", type).put("", context.config.toJsonString()).toString();
                } catch (JSONException je) {
                    ThrowableExtension.printStackTrace(je);
                }

                return got;
            }

            @Override
            public boolean equals(Object obj) {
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
                return new RGBCWContext(new Wrapper.Sequence(isDay, (int) lastSeconds));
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
                    lastSeconds = jo.getLong("lastMinutes") / 1000.0;
                } catch (JSONException je) {
                    ThrowableExtension.printStackTrace(je);
                }

                return this;
            }

            public String toJson() {
                String got = "{}";

                try {
                    got = new JSONObject().put("type", type).put("isDay", isDay).put("lastMinutes", (long) (lastSeconds * 1000)).toString();
                } catch (JSONException je) {
                    ThrowableExtension.printStackTrace(je);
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
                    ThrowableExtension.printStackTrace(je);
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
                    ThrowableExtension.printStackTrace(je);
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
                ThrowableExtension.printStackTrace(je);
            }

            return got != null ? got : new TypeIdType(0);
        }

    }

    public static class ProtocolMessage implements ValueWrapper<byte[], ProtocolMessage> {
        public DynamicMessage frame = new DynamicMessage();

        public long readLong(int type, long defVal) {
            return frame.getLongOrDefault(type, defVal);
        }

        public TlvBase getEntry(int type) {
            return frame.fields.get(type);
        }

        @Override
        public ProtocolMessage wrap(byte[] obj) {
            frame = DynamicMessage.parse(obj);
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
        public String toString() {
            return frame != null ? frame.toString() : "";
        }

    }

    public static class ExtCache extends ManyToManyCollection<UniId, String, LocalEvent> {
        public ExtCache(ConfigCache template) {
            super("targetId", "type", template);
            setCacheTimeout(30 * 60 * 1000L); // 30 minutes
        }

        @Override
        public LocalEvent findPair(UniId key1, String key2) {
            return getCachedPair(key1, key2) == null ? null : super.findPair(key1, key2);
        }

        public void addEntry(UniId targetId, String extTag, long utc, JsonConfig timingOn) {
            addEntry(new LocalEvent(template.networkId, targetId, extTag, utc, timingOn));
        }

        public void addEntry(UniId targetId, String extTag, JsonConfig timingOn) {
            addEntry(targetId, extTag, System.currentTimeMillis(), timingOn);
        }

        public void addEntry(LocalEvent localEvent) {
            put4(localEvent.targetId, localEvent.type, localEvent);
        }
    }

    public static class ConfigCache extends LocalEvent {
        ConfigCache(UniId networkId) {
            super(networkId);
        }
    }

}
