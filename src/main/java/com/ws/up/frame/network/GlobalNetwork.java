/*
 * Keeps one network in memory around its stored NetworkInfo2. Reads come from the indexes that
 * info holds. Most edits write an index, send a NetworkRequest to the account server through push
 * and then tell the listeners. Changes from the server come in through applyRequest, which sends
 * each request type to those same edit methods while the applying flag stops them being sent back.
 * Local edit transactions run one at a time in TransProcessor. Four comm listeners keep the LAN
 * maps, host entries, device Wi-Fi links and waiting device adds up to date, and the route methods
 * read those maps.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.CommLink;
import com.ws.up.base.comm.CommManager2;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.base.model.AddrEntry;
import com.ws.up.base.protocol.Message2;
import com.ws.up.base.protocol.Messages.DynamicMessage;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.NetSyncOp.MapDataStore;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.control.Controllable;
import com.ws.up.frame.devices.control.DeviceActor;
import com.ws.up.frame.devices.control.DeviceController;
import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.groupdevice.GroupDevice;
import com.ws.up.frame.network.DeviceTimers.DevRecord;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceRunRecord;
import com.ws.up.frame.network.DeviceTimers.Entry;
import com.ws.up.frame.network.DeviceTimers.ExtCache;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.DeviceTimers.GroupSync.PermissionConf;
import com.ws.up.frame.network.DeviceTimers.GroupSync.UserInfoConf;
import com.ws.up.frame.network.DeviceTimers.KeyRecord;
import com.ws.up.frame.network.DeviceTimers.LanEntry;
import com.ws.up.frame.network.DeviceTimers.MethodRecord;
import com.ws.up.frame.network.DeviceTimers.NetworkInfo2;
import com.ws.up.frame.network.DeviceTimers.NotiRecord;
import com.ws.up.frame.network.DeviceTimers.ProtocolMessage;
import com.ws.up.frame.network.DeviceTimers.RouteConfig;
import com.ws.up.frame.network.DeviceTimers.RunStatus;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.network.DeviceTimers.SceneItemRecord;
import com.ws.up.frame.network.DeviceTimers.StatusItem;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.DeviceTimers.TagRelation;
import com.ws.up.frame.network.DeviceTimers.TimerItem;
import com.ws.utils.PortableOrm.PortableModel;
import com.ws.utils.PortableOrm.TableMapper.SqlParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One network ("place") as the app runs it: its stored config ({@link NetworkInfo2} and the
 * DeviceTimers indexes it holds), the queue of local edits ({@link NetTrans}), the route resolver and
 * the events it hands to {@link NetworkDispatcher#listeners} and {@link NetworkDispatcher#callbacks}.
 */
public class GlobalNetwork extends NetworkDispatcher {
    private static final String TAG = GlobalNetwork.class.getSimpleName();

    /** Change codes handed to the listeners; the device pages read 19 as "the device's record changed". */
    public static final int ADDED = 0, UPDATED = 19;
    // a scene or tag event says 0 added, 1 removed, 2 updated, as the pages that list them read it

    private NetworkInfo2 info;
    /**
     * running only turns false through stopSyncTimer. lansOpened makes sure isRunning opens the
     * stored LANs at most once for the life of this object.
     */
    private boolean running = true, lansOpened = false;
    private boolean adminOpen = false, configOpen = false;
    /**
     * Six hours (21,600,000 ms) between incremental syncs and fourteen days (1,209,600,000 ms)
     * between full syncs. isSyncDue and isFullSyncDue compare these with the last sync times
     * stored in info.
     */
    private long syncInterval = 6 * 3600 * 1000L, fullSyncInterval = 14 * 24 * 3600 * 1000L;
    /**
     * Holds the last LanInfo reported for each LAN id; a newer report replaces the older one.
     * Writers and getLanInfoMap lock on this map itself.
     */
    private final Map<UniId, CommLan.LanInfo> lanInfos = new HashMap<>();
    /**
     * Holds the LANs that are up right now, keyed by LAN id. lanHandler fills it and onlineLinks
     * reads it, both while holding the map's own lock.
     */
    private final Map<UniId, CommLan> lans = new HashMap<>();

    public final TransProcessor transProcessor = new TransProcessor();
    /**
     * Another name for the same queue object as transProcessor, so both fields see the same
     * pending count and running set.
     */
    public final TransProcessor transQueue = transProcessor;
    /**
     * Built with this network; resolveRoute, DeviceEntry and ping all ask it for routes.
     */
    public final RouteResolver dispatcher;

    /**
     * A null config is refused at once, so info is never null in any method afterwards. Indexes
     * are refreshed before the resolver is built, so the short id maps are already filled from the
     * stored records.
     */
    public GlobalNetwork(NetworkInfo2 info) {
        if (info == null) {
            throw new IllegalArgumentException("Cannot create a network without its config");
        }
        this.info = info;
        info.refreshIndexes();
        this.dispatcher = new RouteResolver(this);
    }

    // ------------------------------------------------------------------------------------------
    // Nested types
    // ------------------------------------------------------------------------------------------

    /** A LAN link of this network and its last known state. */
    public static class LanConfState {
        public final CommLan lan;
        public final RouteConfig config;
        public CommLan.LanInfo state;

        /**
         * config is null when no RouteConfig is stored for the LAN id, and state is null when no
         * LanInfo has been reported yet. Readers of these fields must allow for both.
         */
        public LanConfState(CommLan lan, RouteConfig config, CommLan.LanInfo state) {
            this.lan = lan;
            this.config = config;
            this.state = state;
        }
    }

    /** Runs the queued local edits of this network one by one, in the background. */
    public class TransProcessor extends AsyncTaskQueue<NetTrans> {
        /**
         * Counts transactions that were enqueued and have not yet reported a result. enqueue
         * raises it; onTransResult lowers it once per transaction. Both change it while holding
         * this queue's lock.
         */
        private int pending = 0;

        public GlobalNetwork getNetwork() {
            return GlobalNetwork.this;
        }

        public boolean submit(NetTrans trans) {
            return enqueue(trans);
        }

        @Override
        public boolean enqueue(NetTrans trans) {
            if (trans == null) return false;
            // Makes this queue the transaction's listener before it is queued, so a result the
            // transaction reports comes back to this queue.
            trans.setListener(this);
            synchronized (this) {
                // Counted only after the null check, so a refused null never raises pending.
                pending++;
            }
            return super.enqueue(trans);
        }

        /** The transactions started and not yet finished (a device add waits for its join's result). */
        final Set<NetTrans> running = java.util.concurrent.ConcurrentHashMap.newKeySet();

        @Override
        public void process(NetTrans trans) {
            // The network is bound and the transaction is added to running before execute. A join
            // result that arrives while execute is still waiting for it can then find the
            // TransDeviceAdd in the set.
            trans.bindNetwork(GlobalNetwork.this);
            trans.started = true;
            running.add(trans);
            try {
                trans.execute();
            } catch (Throwable e) {
                e.printStackTrace();
                trans.notifyResult(-1, String.valueOf(e));
            }
        }

        public synchronized int pendingCount() {
            return pending;
        }

        /**
         * Any non-zero code goes to the failure listeners and 0 goes to the success listeners. The
         * finished flag is checked before it is set, so a transaction that reports twice lowers
         * pending only once. The positive check keeps the count from going below zero.
         */
        public void onTransResult(NetTrans trans, int code, String message) {
            running.remove(trans);
            synchronized (this) {
                if (!trans.finished && pending > 0) pending--;
            }
            trans.finished = true;
            if (code != 0) {
                failureListeners.dispatch(l -> l.onError(trans, code, message));
            } else {
                successListeners.dispatch(l -> l.onResult(trans, true));
            }
        }
    }

    public final CommLink.LinkListener linkHandler = new CommLink.LinkListener() {
        @Override
        public void onLanInfo(CommLan.LanInfo lan) {
            if (lan != null && lan.uniId != null) {
                synchronized (lanInfos) {
                    lanInfos.put(lan.uniId, lan);
                }
            }
        }
    };

    public final CommManager2.ManagerListener lanHandler = new CommManager2.ManagerListener() {
        @Override
        public void onLanState(CommLan lan, int state, int extra) {
            // Any state above zero counts as up and stores the LAN; zero or a negative state
            // removes it, and removing a LAN that is not there does nothing.
            if (lan == null) return;
            synchronized (lans) {
                if (state > 0) lans.put(lan.getId(), lan);
                else lans.remove(lan.getId());
            }
        }
    };

    public final CommNetworkDetectors.AddrListener addrHandler = new CommNetworkDetectors.AddrListener() {
        @Override
        public void onLatency(CommAddr addr, double latency) {
        }

        @Override
        public void onStateChanged(CommAddr addr, int state, int extra) {
        }

        // Files the address as a host entry of its own device in its own LAN. Addresses missing
        // either id are skipped, so every entry made here has both a host id and a real LAN id.
        @Override
        public void onEntryAdded(CommAddr addr, AddrEntry entry) {
            if (addr != null && addr.getUniId() != null && addr.getLanId() != null) {
                makeHostInLan(addr, addr.getUniId());
            }
        }

        @Override
        public void onEntryRemoved(CommAddr addr, AddrEntry entry) {
            // Looks up the stored entry by the address's device id and LAN id and drops it. If
            // nothing is stored under that pair, nothing happens.
            if (addr != null && addr.getUniId() != null && addr.getLanId() != null) {
                LanEntry e = getHostInLan(addr.getUniId(), addr.getLanId());
                if (e != null) invalidateHostInLan(e);
            }
        }
    };

    /**
     * Device reports found on the LAN (DeviceInfo): the Wi-Fi a device says it links to (tlv 260) is its
     * linkConfig. A join's result goes to the device adds waiting for it.
     */
    public final CommNetworkDetectors.DetectorListener detectHandler = new CommNetworkDetectors.DetectorListener() {
        @Override
        public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo found) {
            // Only a PeerDeviceLowInfo carries a reported Wi-Fi. Any other report, or a device
            // this network does not hold, is ignored.
            Device dev = findDeviceByUniId(found.devId);
            Message2.WifiInfo2 wifi = found instanceof CommNetworkDetectors.PeerDeviceLowInfo
                    ? ((CommNetworkDetectors.PeerDeviceLowInfo) found).repInfo.getWifiInfo() : null;
            if (dev == null || wifi == null) return;
            DeviceTimers.WifiLink link = new DeviceTimers.WifiLink();
            // The SSID and password bytes are read as UTF-8 text.
            link.ssid = new String(wifi.ssid.bytes, java.nio.charset.StandardCharsets.UTF_8);
            link.password = new String(wifi.psw.bytes, java.nio.charset.StandardCharsets.UTF_8);
            // An unchanged link returns here, so a device that keeps reporting the same Wi-Fi
            // causes no store write and no event.
            if (link.equals(dev.linkConfig)) return;
            dev.linkConfig = link;
            // The changed Device is put back into the list index so the new linkConfig is stored
            // and not only held in memory.
            info.listIndex.put(dev.devId, dev);
            listeners.dispatch(l -> l.onDeviceChanged(GlobalNetwork.this, dev, UPDATED));
        }

        @Override
        public void onDetectInfo(CommNetworkDetectors.DetectInfo detect, boolean matched) {
            if (detect.lowInfo == null) return;
            // Every running TransDeviceAdd gets every detect result, together with the matched
            // flag. Deciding whether the result belongs to it is left to each transaction.
            for (NetTrans t : transProcessor.running) {
                if (t instanceof NetTrans.TransDeviceAdd) ((NetTrans.TransDeviceAdd) t).onAccessResult(detect, matched);
            }
        }
    };

    // ------------------------------------------------------------------------------------------
    // Identity and info
    // ------------------------------------------------------------------------------------------

    public NetworkInfo2 getConfig() {
        return info;
    }

    public UniId getSelfId() {
        return info.networkId;
    }

    public UniId getNetId() {
        return getSelfId();
    }

    public String getName() {
        return info.name;
    }

    public String getNetworkName() {
        return info.name;
    }

    public UniId getOwnerId() {
        return info.ownerId;
    }

    public UniId getGroupId() {
        return info.usingGroup;
    }

    /** The signed-in user, who acts in this network. */
    public UniId getCurrentUserId() {
        // With nobody signed in, the owner id is used, so the role and admin checks below treat
        // the phone as the owner.
        UniId u = CoreData.getInstance().accountInfo.getUserId();
        return u != null ? u : info.ownerId;
    }

    public UniId getNetworkUserId() {
        return getCurrentUserId();
    }

    /**
     * A stored role wins. Without one, the owner gets the owner role and anyone else the guest
     * role; for example, a signed-in user who has no UserInfoConf and does not own the network
     * gets "network.user.role.guest".
     */
    public String getRole() {
        UniId me = getCurrentUserId();
        UserInfoConf u = getUserInfo(me);
        if (u != null) return u.role;
        return me.equals(info.ownerId) ? "network.user.role.owner" : "network.user.role.guest";
    }

    /** The user belongs to this network: its owner or a user of its group. */
    public boolean isNetworkAdmin(UniId userId) {
        // Null is answered false here before isMember is asked.
        return userId != null && info.isMember(userId);
    }

    public boolean hasUser(UniId userId) {
        return info.isMember(userId);
    }

    /** The signed-in user owns or administers this network. */
    public boolean isAdminUser() {
        UniId me = getCurrentUserId();
        UserInfoConf u = getUserInfo(me);
        // The owner always counts as admin. Other users count only when their stored role text
        // contains "admin" anywhere in it.
        return me.equals(info.ownerId) || (u != null && u.role != null && u.role.contains("admin"));
    }

    /** A network of this phone only (made before sign-in, owned by the local MAC_ID user). */
    public boolean isLocalOwner() {
        return UniId.MAC_ID.equals(info.ownerId);
    }

    /** Renames the network here and, for a cloud network, on the server. */
    public void renameNetwork(String name, ResultCodes.ResultCallback callback) {
        // The name is stored locally and the listeners are told, and the callback always gets code
        // 0. Nothing here waits for the server call's outcome.
        info.name = name;
        save();
        CoreData.getInstance().accountServer.updateNetworkInfo(getSelfId(), name, false);
        listeners.dispatch(l -> l.onNetworkReset(this));
        if (callback != null) callback.onResult(0, "Renamed");
    }

    /**
     * Whether the network runs. GlobalNetworkManager checks it when the network becomes the
     * current one; the first check opens the network's stored LANs on the comm manager (a LAN
     * that is not around, e.g. another Wi-Fi, stays closed).
     */
    public boolean isRunning() {
        // Opening is a side effect of the first check while the network runs. lansOpened is set
        // before the loop, so a listener that calls isRunning again during the loop does not open
        // the LANs a second time. Only LANs that createLan returns non-null for are announced
        // through onRouteAdded.
        if (running && !lansOpened) {
            lansOpened = true;
            for (RouteConfig lan : listLans()) {
                if (CoreData.getInstance().commLink.createLan(lan) != null) {
                    listeners.dispatch(l -> l.onRouteAdded(this, lan));
                }
            }
        }
        return running;
    }

    public boolean isReady() {
        // info is set once in the constructor and can never be null there, so this answers the
        // same as the running flag.
        return running && info != null;
    }

    public long createTime() {
        return info.createUtc;
    }

    /** The network's locations (its labels, comma separated in the stored info); empty when it has none. */
    public String[] labels() {
        // "a,b" gives ["a","b"]. Null and "" both give an empty array; split on "" alone would
        // give one empty label instead.
        return info.labels == null || info.labels.isEmpty() ? new String[0] : info.labels.split(",");
    }

    /** Sets the network's location (its labels) here and, for a cloud network, on the server. */
    public void setLocation(String location, ResultCodes.ResultCallback callback) {
        info.labels = location;
        save();
        // The labels are always stored locally. The server post happens only when the account is
        // not a local-only user; isLocalUserOnly is handed the text of the note it uses for that
        // case.
        if (!CoreData.getInstance().accountServer.isLocalUserOnly("Local user do not update network labels.")) {
            SqlParams values = new SqlParams();
            values.putAny(location, "labels");
            new NetSyncTrans.NetworkOps.NetworkInfoPost(this, values).execute(null);
        }
        listeners.dispatch(l -> l.onNetworkReset(this));
        if (callback != null) callback.onResult(0, "Location set");
    }

    /**
     * Deleting asks for a typed confirmation when the signed-in user owns the network: it is then
     * removed for every member, not only left.
     */
    public boolean needsDeleteConfirm() {
        // Because getCurrentUserId falls back to the owner, this is also true when nobody is
        // signed in.
        return getCurrentUserId().equals(info.ownerId);
    }

    public KeyRecord getGlk() {
        // Either key lookup may return null when the key store holds no entry under that id.
        return info.keyStore.getCached("GLK1");
    }

    public KeyRecord getUak() {
        return info.keyStore.getCached("UAK1");
    }

    public void addKey(KeyRecord key) {
        // A key is stored under its own keyId, so a second key with the same id replaces the
        // first.
        if (key != null) info.keyStore.put(key.keyId, key);
    }

    /** The network id devices use to resolve short ids in addresses. */
    public UniId getAddrContext() {
        return getSelfId();
    }

    public UniId getRouteNode() {
        return getSelfId();
    }

    public ExtCache getNetworkSpec() {
        return info.syncDataIndex;
    }

    public void saveTlv(UniId devId, DynamicMessage msg) {
        // The message bytes are wrapped into the device's stored tlvs and the device is put back
        // so the change is kept. Nothing happens when the device is unknown or the message is
        // null.
        Device dev = info.listIndex.getCached(devId);
        if (dev != null && msg != null) {
            dev.tlvs.wrap(msg.toBytes());
            info.listIndex.put(devId, dev);
            listeners.dispatch(l -> l.onDeviceChanged(this, dev, UPDATED));
        }
    }

    public ProtocolMessage getProtocolMessage(UniId devId) {
        Device dev = info.listIndex.getCached(devId);
        return dev != null ? dev.tlvs : null;
    }

    public void addNotice(NotiRecord rec) {
        if (rec != null) info.notiIndex.put(rec.notiId, rec);
    }

    // ------------------------------------------------------------------------------------------
    // Config and persistence
    // ------------------------------------------------------------------------------------------

    public void updateConfig(NetworkInfo2 cfg) {
        // Copies seven fields: the name, the labels, the three anonymous access settings, the
        // owner and the group in use. Sync times, keys and every index in info are left as they
        // are.
        if (cfg == null) return;
        info.name = cfg.name;
        info.labels = cfg.labels;
        info.anonymousAccess = cfg.anonymousAccess;
        info.anonymousPsw = cfg.anonymousPsw;
        info.anonymousAction = cfg.anonymousAction;
        info.ownerId = cfg.ownerId;
        info.usingGroup = cfg.usingGroup;
        save();
        listeners.dispatch(l -> l.onNetworkReset(this));
    }

    /** Stores the base info; {@code flags} is unused by the local store. */
    public void commit(long flags) {
        // Saving comes before the index refresh. Both the listeners and the callbacks then get the
        // initialized event.
        save();
        info.refreshIndexes();
        listeners.dispatch(l -> l.onNetworkInitialized(this));
        callbacks.dispatch(c -> c.onNetworkInitialized(this));
    }

    public void save() {
        // Writes the whole info record into a new owner index, keyed by the owner id and the
        // network id. A second save of the same network writes over the first.
        new DeviceTimers.NetworkOwnerIndex(new NetworkInfo2(info.ownerId)).put(info.ownerId, info.networkId, info);
    }

    public void reloadNetwork(boolean notify) {
        info.refreshIndexes();
        if (notify) listeners.dispatch(l -> l.onNetworkReset(this));
    }

    public void openAll() {
        adminOpen = true;
    }

    public void openConfig() {
        configOpen = true;
    }

    public void stopSyncTimer() {
        // Once cleared, isRunning reports false and never opens the LANs, even when it is checked
        // for the first time after this.
        running = false;
    }

    // ------------------------------------------------------------------------------------------
    // Sync bookkeeping (NetworkSyncManager)
    // ------------------------------------------------------------------------------------------

    public long getLastFullSync() {
        return info.lastFullSyncUtc;
    }

    public void setLastFullSync(long utc) {
        // Both last sync times are saved as soon as they are set. The next sync times set below
        // stay only in memory until something else calls save.
        info.lastFullSyncUtc = utc;
        save();
    }

    public long getLastTransSync() {
        return info.lastIncSyncUtc;
    }

    public void setLastTransSync(long utc) {
        info.lastIncSyncUtc = utc;
        save();
    }

    public void setRefreshUtc(long utc) {
        info.nextFullSyncUtc = utc;
    }

    public void setCheckUtc(long utc) {
        info.nextIncSyncUtc = utc;
    }

    public void setSyncInterval(long ms) {
        syncInterval = ms;
    }

    public void setFullSyncInterval(long ms) {
        fullSyncInterval = ms;
    }

    public boolean isFullSyncDue() {
        // A full sync last done fifteen days ago is due, since that is past fourteen days. A
        // lastFullSyncUtc of 0 is always due, because the current time is far past the interval.
        return System.currentTimeMillis() - info.lastFullSyncUtc >= fullSyncInterval;
    }

    public boolean isSyncDue() {
        return System.currentTimeMillis() - info.lastIncSyncUtc >= syncInterval;
    }

    /** The local edits not yet sent, as upload requests. */
    public List<NetSyncTrans> pendingTransactions() {
        return new ArrayList<>();
    }

    /** Local edits are sent to the cloud as transactions; changes that came from it are not. */
    private boolean applying = false;

    /**
     * While applyRequest is running, every request the edit methods build is dropped here instead
     * of being sent.
     */
    private void push(NetworkRequest request) {
        if (!applying) CoreData.getInstance().accountServer.pushTransaction(request);
    }

    /** Applies a change that came from the server (or a peer) to the local store. */
    public synchronized void applyRequest(NetworkRequest r) {
        // The flag is cleared in finally, so an exception thrown by an edit does not leave later
        // local edits unsent. The method is synchronized so two server changes cannot overlap and
        // clear each other's flag.
        applying = true;
        try {
            applyChange(r);
        } finally {
            applying = false;
        }
    }

    private void applyChange(NetworkRequest r) {
        // The first request type that matches decides the action, and a type that is not listed is
        // ignored without error. Some deletes, such as group config, timer config, run status and
        // route LAN, only remove the index entry and tell no listener.
        if (r instanceof NetworkRequest.Users.UserUpdate) saveItems(Collections.singletonList(((NetworkRequest.Users.UserUpdate) r).user));
        else if (r instanceof NetworkRequest.Users.DeleteUser) removeUser(((NetworkRequest.Users.DeleteUser) r).userId);
        else if (r instanceof NetworkRequest.Devices.DeviceUpdate) joinDevice(((NetworkRequest.Devices.DeviceUpdate) r).deviceConfig, null, true);
        else if (r instanceof NetworkRequest.Devices.DeleteDevice) removeDevice(((NetworkRequest.Devices.DeleteDevice) r).devId, true);
        else if (r instanceof NetworkRequest.Devices.DeviceModify) {
            NetworkRequest.Devices.DeviceModify m = (NetworkRequest.Devices.DeviceModify) r;
            Device dev = findDeviceByUniId(m.devId);
            // The device's name and icon are copied from the fields only when the values have the
            // expected types; a Number icon is stored as a long. updateDeviceConf applies only the
            // props to the device, so these two columns would otherwise not change it.
            if (dev != null && m.fields.get("name") instanceof String) dev.name = (String) m.fields.get("name");
            if (dev != null && m.fields.get("custIcon") instanceof Number) dev.custIcon = ((Number) m.fields.get("custIcon")).longValue();
            updateDeviceConf(m.devId, new MapDataStore(m.fields), m.props);
        }
        else if (r instanceof NetworkRequest.Groups.GroupUpdate) saveGroup(((NetworkRequest.Groups.GroupUpdate) r).groupConfig, ((NetworkRequest.Groups.GroupUpdate) r).props);
        else if (r instanceof NetworkRequest.Groups.DeleteGroup) removeGroup(((NetworkRequest.Groups.DeleteGroup) r).groupId, true);
        else if (r instanceof NetworkRequest.GroupConfigs.GroupConfigUpdate) saveItems(Collections.singletonList(((NetworkRequest.GroupConfigs.GroupConfigUpdate) r).groupConf));
        else if (r instanceof NetworkRequest.GroupConfigs.DeleteGroupConfig) info.devIndex.remove(((NetworkRequest.GroupConfigs.DeleteGroupConfig) r).devId);
        else if (r instanceof NetworkRequest.GroupSlots.GroupSlotUpdate) saveItems(Collections.singletonList(((NetworkRequest.GroupSlots.GroupSlotUpdate) r).groupItemConfig));
        else if (r instanceof NetworkRequest.GroupSlots.DeleteGroupSlot) removeGroupMap(((NetworkRequest.GroupSlots.DeleteGroupSlot) r).devId, ((NetworkRequest.GroupSlots.DeleteGroupSlot) r).groupIdx);
        else if (r instanceof NetworkRequest.Timers.TimerConfigUpdate) saveItems(Collections.singletonList(((NetworkRequest.Timers.TimerConfigUpdate) r).timerConfig));
        else if (r instanceof NetworkRequest.Timers.DeleteTimerConfig) info.devRunIndex.remove(((NetworkRequest.Timers.DeleteTimerConfig) r).devId);
        else if (r instanceof NetworkRequest.Timers.TimerUpdate) saveItems(Collections.singletonList(((NetworkRequest.Timers.TimerUpdate) r).timerItem));
        else if (r instanceof NetworkRequest.Timers.DeleteTimer) getTimerInfo(((NetworkRequest.Timers.DeleteTimer) r).devId).history.remove(((NetworkRequest.Timers.DeleteTimer) r).timerId);
        else if (r instanceof NetworkRequest.RunStatuses.RunStatusUpdate) saveItems(Collections.singletonList(((NetworkRequest.RunStatuses.RunStatusUpdate) r).runStatus));
        else if (r instanceof NetworkRequest.RunStatuses.DeleteRunStatus) info.runStatusIndex.remove(((NetworkRequest.RunStatuses.DeleteRunStatus) r).devId);
        else if (r instanceof NetworkRequest.Routes.RouteLanUpdate) saveItems(Collections.singletonList(((NetworkRequest.Routes.RouteLanUpdate) r).hostInfo));
        else if (r instanceof NetworkRequest.Routes.DeleteRouteLan) info.lanHostIndex.remove(((NetworkRequest.Routes.DeleteRouteLan) r).lanId, ((NetworkRequest.Routes.DeleteRouteLan) r).hostId);
        else if (r instanceof NetworkRequest.Lans.LanUpdate) saveItems(Collections.singletonList(((NetworkRequest.Lans.LanUpdate) r).lanConfig));
        else if (r instanceof NetworkRequest.Lans.DeleteLan) removeLan(findRoute(((NetworkRequest.Lans.DeleteLan) r).lanId), true);
        else if (r instanceof NetworkRequest.Scenes.SceneUpdate) saveScene(((NetworkRequest.Scenes.SceneUpdate) r).scene, null);
        else if (r instanceof NetworkRequest.Scenes.DeleteScene) removeScene(((NetworkRequest.Scenes.DeleteScene) r).sceneId, true);
        else if (r instanceof NetworkRequest.Scenes.SceneItemUpdate) addSceneItem(((NetworkRequest.Scenes.SceneItemUpdate) r).item);
        else if (r instanceof NetworkRequest.Scenes.DeleteSceneItem) deleteSceneItem(((NetworkRequest.Scenes.DeleteSceneItem) r).sceneId, ((NetworkRequest.Scenes.DeleteSceneItem) r).itemId);
        else if (r instanceof NetworkRequest.Tags.TagUpdate) saveTag(((NetworkRequest.Tags.TagUpdate) r).tag, null);
        else if (r instanceof NetworkRequest.Tags.DeleteTag) removeTag(((NetworkRequest.Tags.DeleteTag) r).tagId, true);
        else if (r instanceof NetworkRequest.Tags.TagTargetUpdate) addTagRelation(((NetworkRequest.Tags.TagTargetUpdate) r).tag);
        else if (r instanceof NetworkRequest.Tags.DeleteTagTarget) deleteTagRelation(((NetworkRequest.Tags.DeleteTagTarget) r).tagId, ((NetworkRequest.Tags.DeleteTagTarget) r).targetId);
    }

    public void applyUpdate(NetworkRequest request) {
        applyRequest(request);
    }

    /** Stores items of any DeviceTimers model in the index that holds them. */
    public <T extends PortableModel> void saveItems(List<T> items) {
        // saveItems only stores: it sends nothing to the server and tells no listener. A type that
        // matches no branch throws, and the items before it in the list stay stored.
        if (items == null) return;
        for (T it : items) {
            if (it instanceof Device) info.listIndex.put(((Device) it).devId, (Device) it);
            else if (it instanceof Group) info.groupIndex.put(((Group) it).groupId, (Group) it);
            else if (it instanceof GroupMap) info.userIndex.put(((GroupMap) it).devId, ((GroupMap) it).groupIdx, (GroupMap) it);
            else if (it instanceof DevRecord) info.devIndex.put(((DevRecord) it).devId, (DevRecord) it);
            else if (it instanceof Tag) info.tagIndex.put(((Tag) it).tagId, (Tag) it);
            else if (it instanceof TagRelation) info.targetTagIndex.put(((TagRelation) it).targetId, ((TagRelation) it).tagId, (TagRelation) it);
            else if (it instanceof Scene) info.sceneIdIndex.put(((Scene) it).sceneId, (Scene) it);
            else if (it instanceof SceneItemRecord) info.sceneItemIndex.put(((SceneItemRecord) it).sceneId, ((SceneItemRecord) it).itemId, (SceneItemRecord) it);
            else if (it instanceof RouteConfig) info.sceneIndex.put(((RouteConfig) it).lanId, (RouteConfig) it);
            else if (it instanceof LanEntry) info.lanHostIndex.put(((LanEntry) it).lanId, ((LanEntry) it).hostId, (LanEntry) it);
            else if (it instanceof RunStatus) info.runStatusIndex.put(((RunStatus) it).devId, (RunStatus) it);
            else if (it instanceof StatusItem) info.runStatusIndex.put(((StatusItem) it).devId, getRunStatus(((StatusItem) it).devId).putItem((StatusItem) it));
            else if (it instanceof DeviceRunRecord) info.devRunIndex.put(((DeviceRunRecord) it).devId, (DeviceRunRecord) it);
            else if (it instanceof Entry) getTimerInfo(((Entry) it).devId).history.put(((Entry) it).timerId, (Entry) it);
            else if (it instanceof KeyRecord) info.keyStore.put(((KeyRecord) it).keyId, (KeyRecord) it);
            else if (it instanceof UserInfoConf) info.groupSync.roleBinding.put(((UserInfoConf) it).userId, (UserInfoConf) it);
            else if (it instanceof PermissionConf) info.groupSync.permissionBinding.put(((PermissionConf) it).userId, ((PermissionConf) it).authId, (PermissionConf) it);
            else throw new IllegalArgumentException("No index stores " + it.getClass().getSimpleName());
            // Devices and groups get their short ids indexed after they are stored, so findDevice
            // and findGroup can reach them by short id straight away.
            if (it instanceof Device) indexId(((Device) it).devId, ((Device) it).shortId);
            if (it instanceof Group) indexId(((Group) it).groupId, ((Group) it).shortId);
        }
    }

    public List<UniId> listDeviceIds() {
        return info.listIndex.listIds();
    }

    public List<UniId> listGroupIds() {
        return info.groupIndex.listGroupIds();
    }

    public List<UniId> listTagIds() {
        return info.tagIndex.listTagIds();
    }

    public List<UniId> listSceneIds() {
        // Builds the id list from every scene object stored in the scene id index.
        List<UniId> ids = new ArrayList<>();
        for (Scene s : info.sceneIdIndex.getAll()) ids.add(s.sceneId);
        return ids;
    }

    public List<RouteConfig> listLans() {
        return info.sceneIndex.getAll();
    }

    public List<RouteConfig> listLanConfigs() {
        return listLans();
    }

    public List<UserInfoConf> listUsers() {
        return info.groupSync.roleBinding.getAll();
    }

    public void removeDevice(UniId devId, boolean notify) {
        // The device is removed from the list, group config and run status indexes and from both
        // short id maps. The delete is sent and the listeners are told only when a device was
        // actually stored.
        Device dev = info.listIndex.deleteOne(devId);
        info.devIndex.deleteOne(devId);
        info.runStatusIndex.deleteOne(devId);
        unindexId(devId);
        if (dev != null) push(new NetworkRequest.Devices.DeleteDevice(this, devId));
        if (notify && dev != null) listeners.dispatch(l -> l.onDeviceRemoved(this, dev));
    }

    public boolean removeDevice(UniId devId) {
        // Checked before removing, because removeDevice(UniId, boolean) does not return whether
        // anything was there.
        boolean had = findDeviceByUniId(devId) != null;
        removeDevice(devId, true);
        return had;
    }

    public void removeGroup(UniId groupId, boolean notify) {
        Group g = info.groupIndex.deleteOne(groupId);
        unindexId(groupId);
        if (g != null) push(new NetworkRequest.Groups.DeleteGroup(this, groupId));
        if (notify && g != null) listeners.dispatch(l -> l.onGroupRemoved(this, g));
    }

    public boolean deleteGroup(UniId groupId) {
        boolean had = info.groupIndex.getCached(groupId) != null;
        removeGroup(groupId, true);
        return had;
    }

    public void removeTag(UniId tagId, boolean notify) {
        // The tag's relations are removed even when the tag itself was already gone, so stray
        // relations for that tag id are cleared too.
        Tag t = info.tagIndex.deleteOne(tagId);
        if (t != null) push(new NetworkRequest.Tags.DeleteTag(this, tagId));
        for (TagRelation r : getTagRelations(tagId)) info.targetTagIndex.remove(r.targetId, tagId);
        if (notify && t != null) listeners.dispatch(l -> l.onTagChanged(this, t, 1));
    }

    public boolean deleteTag(UniId tagId, boolean notify) {
        boolean had = getTag(tagId) != null;
        removeTag(tagId, notify);
        return had;
    }

    public void removeScene(UniId sceneId, boolean notify) {
        Scene s = info.sceneIdIndex.deleteOne(sceneId);
        if (s != null) push(new NetworkRequest.Scenes.DeleteScene(this, sceneId));
        // Every item of the scene is removed from the item index; the server and listeners hear
        // only about the scene itself.
        for (SceneItemRecord r : listSceneItems(sceneId)) info.sceneItemIndex.remove(sceneId, r.itemId);
        if (notify && s != null) listeners.dispatch(l -> l.onSceneChanged(this, s, 1));
    }

    public boolean deleteScene(UniId sceneId, boolean notify) {
        boolean had = getScene(sceneId) != null;
        removeScene(sceneId, notify);
        return had;
    }

    public void removeLan(RouteConfig lan, boolean notify) {
        if (lan == null) return;
        // Only the stored config is dropped. Nothing is sent to the server and the comm link for
        // the LAN is left as it is.
        info.sceneIndex.remove(lan.lanId);
        if (notify) listeners.dispatch(l -> l.onRouteConfigRemoved(this, lan));
    }

    public void updateLan(UniId lanId, boolean online, boolean notify) {
        RouteConfig lan = findRoute(lanId);
        if (lan == null) return;
        // Stored as 1 for online and 0 for offline; an unknown LAN id changes nothing and tells no
        // one.
        lan.lanState = online ? 1 : 0;
        info.sceneIndex.put(lanId, lan);
        if (notify) listeners.dispatch(l -> l.onRouteConfigChanged(this, lan));
    }

    public RouteConfig findRoute(UniId lanId) {
        return info.sceneIndex.get(lanId);
    }

    public RouteConfig getLanConfig(UniId lanId) {
        return findRoute(lanId);
    }

    public void removeUser(UniId userId) {
        info.groupSync.roleBinding.deleteOne(userId);
    }

    /** Keeps a user that the server still lists (a no-op for users already stored). */
    public void keepUser(UniId userId) {
        // A user already stored keeps the role it has. An unknown user is added with the guest
        // role.
        if (info.groupSync.roleBinding.getCached(userId) == null) {
            UserInfoConf u = new UserInfoConf(userId, info.networkId, "network.user.role.guest");
            info.groupSync.roleBinding.put(userId, u);
        }
    }

    public void commitDevices() {
        // After the index refresh, every device is announced as UPDATED, one event each.
        info.refreshIndexes();
        for (Device d : getDevices()) listeners.dispatch(l -> l.onDeviceChanged(this, d, UPDATED));
    }

    public void commitGroups() {
        info.refreshIndexes();
        for (Group g : getGroups()) listeners.dispatch(l -> l.onGroupChanged(this, g, UPDATED));
    }

    public void clearGroupConfigs() {
        info.devIndex.clear();
    }

    public void clearGroupMaps() {
        info.userIndex.clear();
    }

    public void clearTimers() {
        info.devRunIndex.clear();
    }

    // ------------------------------------------------------------------------------------------
    // Devices
    // ------------------------------------------------------------------------------------------

    public List<Device> getDevices() {
        return info.listIndex.getAll();
    }

    public int getDeviceCount() {
        return getDevices().size();
    }

    /** The gateways of this network (devices of type DeviceTypeIds.gateway). */
    public List<Device> getGateways() {
        List<Device> res = new ArrayList<>();
        for (Device d : getDevices()) {
            // A device is a gateway when its network index equals the gateway type id.
            if (d.getNetworkIndex() == DeviceTimers.DeviceCatalog.DeviceTypeIds.gateway) res.add(d);
        }
        return res;
    }

    /** The gateways not yet bound to a Wi-Fi router (no WifiLink): they are not ready. */
    public List<Device> listUnboundDevices() {
        List<Device> res = new ArrayList<>();
        for (Device d : getGateways()) {
            // Only gateways are checked, so other devices without a Wi-Fi link never appear here.
            if (getWifiLink(d.devId) == null) res.add(d);
        }
        return res;
    }

    public List<Device> listOnlineDevices() {
        List<Device> res = new ArrayList<>();
        for (Device d : getDevices()) {
            RunStatus rs = info.runStatusIndex.getCached(d.devId);
            // A device with no stored RunStatus counts as offline.
            if (rs != null && rs.isOnline) res.add(d);
        }
        return res;
    }

    public Device findDeviceByUniId(UniId devId) {
        return devId == null ? null : info.listIndex.getCached(devId);
    }

    /** The device with this id, or this phone's own record when the id is the current user. */
    public Device getDeviceOrSelf(UniId devId) {
        Device d = findDeviceByUniId(devId);
        // The phone's own record is used only when no stored device has this id and the id is the
        // current user.
        if (d == null && devId != null && devId.equals(getNetworkUserId())) return getSelfDevice();
        return d;
    }

    public Device getSelfDevice() {
        // The returned Device is the shared userPhoneConfig object itself. Its devId and networkId
        // are overwritten with this network's values on every call, so anyone holding it sees them
        // change when another network calls this.
        Device self = CoreData.getInstance().sysConfig.userPhoneConfig;
        self.devId = getNetworkUserId();
        self.networkId = getSelfId();
        return self;
    }

    public Device findDevice(int shortId) {
        // Devices and groups share one short id map, and findDevice then looks the id up only in
        // the device list.
        UniId id = getUniIdByShortId(shortId);
        return id == null ? null : findDeviceByUniId(id);
    }

    /** The Wi-Fi a device (e.g. a gateway) is set to join, or null. */
    public DeviceTimers.WifiLink getWifiLink(UniId devId) {
        Device d = findDeviceByUniId(devId);
        // Null both for an unknown device and for a device whose linkConfig is not a WifiLink.
        return d != null && d.linkConfig instanceof DeviceTimers.WifiLink ? (DeviceTimers.WifiLink) d.linkConfig : null;
    }

    /** A device that joins over Wi-Fi (it falls back to its own access point when removed). */
    public boolean isApDevice(UniId devId) {
        return getWifiLink(devId) != null;
    }

    public Group findGroup(int shortId) {
        UniId id = getUniIdByShortId(shortId);
        return id == null ? null : getGroup(id);
    }

    /** The remotes (e.g. IR remotes) that hang off a device. */
    public List<Device> getRemotes(UniId parentId) {
        return getChildDevices(parentId);
    }

    public DeviceController getController(int shortId) {
        // Anything the device manager holds that is not a DeviceController comes back as null.
        Controllable c = CoreData.getInstance().deviceManager.getController(shortId);
        return c instanceof DeviceController ? (DeviceController) c : null;
    }

    public int getShortId(UniId id) {
        // -1 when the id has no short id in the map.
        Integer s = info.idToTypeMap.get(id);
        return s != null ? s : -1;
    }

    public UniId getUniIdByShortId(int shortId) {
        return info.typeToIdMap.get(shortId);
    }

    public List<Device> getChildDevices(UniId parentId) {
        List<Device> res = new ArrayList<>();
        for (Device d : getDevices()) {
            // A null parent id matches no device, so the result is empty.
            if (parentId != null && parentId.equals(d.getParentId())) res.add(d);
        }
        return res;
    }

    public List<UniId> getLinkedDevIds(UniId devId) {
        List<UniId> res = new ArrayList<>();
        for (Device d : getChildDevices(devId)) res.add(d.devId);
        return res;
    }

    public List<UniId> getLinkedDeviceIds(UniId devId) {
        return getLinkedDevIds(devId);
    }

    /** A new device record with the next free short id, not yet stored. */
    public Device newDevice(int type, String name, Map<String, Object> props, Device parent) {
        // The device is not stored and its short id is not indexed. Two calls in a row therefore
        // get the same short id, because nextShortId only looks at stored short ids. The parent is
        // recorded under the "pId" property as text.
        Device dev = new Device(getSelfId());
        dev.devId = UniId.newRandom();
        dev.setType(type);
        dev.name = name;
        dev.shortId = nextShortId();
        if (props != null) dev.prop.putAll(props);
        if (parent != null) dev.prop.put("pId", parent.devId.toString());
        return dev;
    }

    /** Stores a device found on a link (or made with newDevice) in this network. */
    public boolean joinDevice(Device dev, CommNetworkDetectors.DeviceLowInfo lowInfo, boolean notify) {
        if (dev == null || dev.devId == null) return false;
        if (lowInfo instanceof CommNetworkDetectors.PeerDeviceLowInfo && !dev.isPaired()) {
            // a device found on a LAN is handed the place's keys (the join probe); the result comes
            // to detectHandler, which tells TransDeviceAdd (onAccessResult)
            CommNetworkDetectors.RoleDetectInfo detect = new CommNetworkDetectors.RoleDetectInfo(getSelfId(), lowInfo.lanConfig,
                    (CommNetworkDetectors.PeerDeviceLowInfo) lowInfo, dev);
            detect.setRoles(getGlk(), getUak(), null);
            // A device that the link config does not match is refused before anything about it is
            // stored or sent.
            if (!CoreData.getInstance().commLink.getConfig().isMatched(detect)) return false;
        }
        // Worked out before the put, so the event below says ADDED for a new device and UPDATED
        // for one already held.
        boolean isNew = info.listIndex.getCached(dev.devId) == null;
        dev.networkId = getSelfId();
        // A device with no short id, or one at or below zero, gets the next free one; a positive
        // short id it already has is kept.
        if (dev.shortId <= 0) dev.shortId = nextShortId();
        info.listIndex.put(dev.devId, dev);
        indexId(dev.devId, dev.shortId);
        if (lowInfo != null && lowInfo.addr != null) {
            // where it was found: its LAN and its address there, for the routes to it
            if (lowInfo.lanConfig != null && findRoute(lowInfo.lanConfig.lanId) == null) {
                saveItems(Collections.singletonList(lowInfo.lanConfig));
            }
            CommAddr addr = lowInfo.addr;
            if (addr.getLanId() == null && lowInfo.lanConfig != null) {
                // An address without a LAN id is copied before init, so the caller's address
                // object is not changed, and the copy gets the device id and the found LAN's id.
                addr = addr.duplicate().init(dev.devId, lowInfo.lanConfig.lanId);
            }
            makeHostInLan(addr, dev.devId);
        }
        push(new NetworkRequest.Devices.DeviceUpdate(this, dev));
        // With notify off, the listeners hear nothing, but the device manager still learns of the
        // device, so it still gets an actor.
        if (notify) listeners.dispatch(l -> l.onDeviceChanged(this, dev, isNew ? ADDED : UPDATED));
        else CoreData.getInstance().deviceManager.listener.onDeviceDetected(this, dev);   // its actor all the same
        return true;
    }

    /**
     * Keeps the short id maps current for one device or group. (NetworkInfo2.refreshIndexes
     * rebuilds them too, but it also drops the session LANs, so it runs only when a network
     * starts or is reset.)
     */
    private void indexId(UniId id, int shortId) {
        // Both directions are written together, so getShortId and getUniIdByShortId stay
        // consistent for this id.
        info.idToTypeMap.put(id, shortId);
        info.typeToIdMap.put(shortId, id);
    }

    private void unindexId(UniId id) {
        // The short id is taken from the forward map before the reverse entry is removed; an id
        // that was never indexed leaves both maps as they were.
        Integer shortId = info.idToTypeMap.remove(id);
        if (shortId != null) info.typeToIdMap.remove(shortId);
    }

    private int nextShortId() {
        // Returns one above the largest short id in use, not the first gap. For example, short ids
        // {1, 2, 5} give 6, and an empty map gives 1.
        int max = 0;
        for (Integer s : info.typeToIdMap.keySet()) max = Math.max(max, s);
        return max + 1;
    }

    /** Stores changed columns of a device (e.g. its icon). */
    public boolean updateDeviceProps(UniId devId, MapDataStore columns) {
        return updateDeviceConf(devId, columns, null);
    }

    /** Stores changed columns and properties of a device and sends the change to the cloud. */
    public boolean updateDeviceConf(UniId devId, MapDataStore columns, Map<String, Object> props) {
        // columns must not be null, because toParams is called on it. Only props are applied to
        // the stored device; the columns go to the server request only.
        Device dev = findDeviceByUniId(devId);
        if (dev == null) return false;
        if (props != null) dev.prop.putAll(props);
        info.listIndex.put(devId, dev);
        push(new NetworkRequest.Devices.DeviceModify(this, devId, columns.toParams(), props));
        listeners.dispatch(l -> l.onDeviceChanged(this, dev, UPDATED));
        return true;
    }

    public void prepareLinkChange(UniId devId) {
        // Drops every host entry of this device in every LAN.
        info.lanHostIndex.removeRight(devId);
    }

    /** The type the network holds for the device (its stored record's), or -1 when it has none. */
    public int getDeviceLevel(Device dev) {
        // -1 for a null device and for a device this network does not store.
        Device stored = dev == null ? null : info.listIndex.getCached(dev.devId);
        return stored != null ? stored.getRawType() : -1;
    }

    public String getDeviceName(UniId devId) {
        Device d = getDeviceOrSelf(devId);
        return d != null ? d.name : "";
    }

    /** What a device's id tells of it (type, protocol and firmware version). */
    public UniId.DeviceInfo getDeviceInfo(Device dev) {
        return dev == null ? null : UniId.DeviceInfo.lookup(dev.devId);
    }

    /**
     * Stores the group slots a device reported: slot i holds the short id of its group, 0 or
     * 0xFFFF an empty slot, which is kept as 0xFFFF (0 is the short id of the "All" group).
     */
    public boolean updateGroups(UniId devId, Message2.Repeated<Short> slots) {
        // Masking with 0xFFFF reads each slot as unsigned, so a slot value of -1 becomes 65535.
        // For example, slots [5, 0, 0xFFFF] store group 5 in slot 0 and 0xFFFF in slots 1 and 2.
        // Each slot is written, sent and announced separately.
        if (devId == null || slots == null) return false;
        for (int i = 0; i < slots.items.size(); i++) {
            int shortId = slots.items.get(i) & 0xFFFF;
            updateGroupSlot(devId, i, shortId == 0 ? 0xFFFF : shortId, 0);
        }
        return true;
    }

    public RunStatus getRunStatus(UniId devId) {
        // A missing status is made fresh but not stored. Callers must put it themselves for a
        // change to be kept, as applyState does.
        RunStatus rs = info.runStatusIndex.getCached(devId);
        if (rs == null) {
            rs = new RunStatus(getSelfId());
            rs.devId = devId;
        }
        return rs;
    }

    public RunStatus getDeviceState(UniId devId) {
        return getRunStatus(devId);
    }

    /** Stores a state a device reported, and tells the listeners. */
    public void applyState(ProtocolDevice dev, StatusItem item) {
        // A reported state marks the device online and stamps the time before the status is stored
        // and the listeners are told.
        RunStatus rs = getRunStatus(dev.getUniId());
        rs.isOnline = true;
        rs.putItem(item);
        rs.lastUpdateUtc = System.currentTimeMillis();
        info.runStatusIndex.put(rs.devId, rs);
        listeners.dispatch(l -> l.onDeviceChanged(this, dev.getConf(), UPDATED));
    }

    /** Stores the state an acknowledged action leaves a device in, and tells the listeners. */
    public void applyState(ProtocolDevice dev, ActContext.Action action) {
        RunStatus rs = getRunStatus(dev.getUniId());
        // Only a power action changes onOff, and any non-zero power state counts as on; any other
        // acknowledged action only refreshes online and the time.
        if (action instanceof ActContext.PowerAction) rs.onOff = ((ActContext.PowerAction) action).power.state != 0;
        rs.isOnline = true;
        rs.lastUpdateUtc = System.currentTimeMillis();
        info.runStatusIndex.put(rs.devId, rs);
        listeners.dispatch(l -> l.onDeviceChanged(this, dev.getConf(), UPDATED));
    }

    public void notifyAction(GroupDevice group, ActContext.ActionRecord action) {
        if (group == null) return;
        // Only a group this network stores is announced; an unknown group id fires no event.
        Group g = getGroup(group.getGroupId());
        if (g != null) listeners.dispatch(l -> l.onGroupDevicesChanged(this, g));
    }

    public DevRecord getDevRecord(UniId devId) {
        return info.devIndex.getCached(devId);
    }

    public DevRecord newDevRecord(Device dev) {
        // Unlike newDevice, this stores the new record at once, and it replaces any record the
        // device already had.
        DevRecord r = new DevRecord(getSelfId());
        r.devId = dev.devId;
        info.devIndex.put(dev.devId, r);
        return r;
    }

    public int getSlotCount(UniId devId) {
        // A group id is answered with its member count; a device answers with supportedGroups, or
        // 0 when it has no record.
        if (getGroup(devId) != null) return getGroupMemberCount(devId);
        DevRecord r = getDevRecord(devId);
        return r != null ? r.supportedGroups : 0;
    }

    public BaseDevice getDeviceActorById(UniId devId) {
        return CoreData.getInstance().deviceManager.findDevice(getSelfId(), devId);
    }

    /** The device actor (state, actions) for a short id, or null. */
    public BaseDevice getDeviceByShortId(int shortId) {
        UniId id = getUniIdByShortId(shortId);
        return id == null ? null : getDeviceActorById(id);
    }

    public DeviceActor getDeviceActor(UniId id) {
        // The device manager's actor is tried first; only when it is not a DeviceActor is the id
        // looked up as a group in the module hub.
        BaseDevice dev = getDeviceActorById(id);
        if (dev instanceof DeviceActor) return (DeviceActor) dev;
        GroupDevice g = CoreData.getInstance().moduleHub.getGroup(id);
        return g instanceof DeviceActor ? (DeviceActor) g : null;
    }

    /** The actor that addresses every device of a group short id (0: the whole network). */
    public DeviceActor getBroadcastActor(int groupShortId) {
        // Null when no device or group holds this short id.
        UniId id = getUniIdByShortId(groupShortId);
        return id != null ? getDeviceActor(id) : null;
    }

    public RouteResolver.Route resolveRoute(Device dev) {
        return dev == null ? null : dispatcher.resolveRoute(dev.devId);
    }

    // ------------------------------------------------------------------------------------------
    // Groups
    // ------------------------------------------------------------------------------------------

    public List<Group> getGroups() {
        return info.groupIndex.getAll();
    }

    public List<Group> listGroupsSorted() {
        List<Group> all = getGroups();
        // Sorts the list that getAll returned, in place, by ascending short id; short ids 7, 2, 4
        // come out as 2, 4, 7.
        Collections.sort(all, (a, b) -> Integer.compare(a.shortId, b.shortId));
        return all;
    }

    public Group getGroup(UniId groupId) {
        return groupId == null ? null : info.groupIndex.getCached(groupId);
    }

    public int getGroupShortId(UniId groupId) {
        Group g = getGroup(groupId);
        return g != null ? g.shortId : -1;
    }

    public Group newGroup(String name, int type) {
        // Takes its short id from the same sequence as devices and is not stored until saveGroup.
        Group g = new Group(getSelfId());
        g.groupId = UniId.newRandom();
        g.name = name;
        g.type = type;
        g.shortId = nextShortId();
        return g;
    }

    public boolean addGroup(Group group) {
        return saveGroup(group, null);
    }

    public boolean saveGroup(Group group, Map<String, Object> props) {
        if (group == null) return false;
        // isNew is worked out before the put so the event says ADDED or UPDATED correctly. The
        // same timestamp is written to the group and sent with the request.
        boolean isNew = getGroup(group.groupId) == null;
        if (props != null) group.prop.putAll(props);
        group.lastUpdateUtc = System.currentTimeMillis();
        info.groupIndex.put(group.groupId, group);
        indexId(group.groupId, group.shortId);
        push(new NetworkRequest.Groups.GroupUpdate(this, group, group.lastUpdateUtc, props));
        listeners.dispatch(l -> l.onGroupChanged(this, group, isNew ? ADDED : UPDATED));
        return true;
    }

    public List<GroupMap> getGroupMaps(UniId groupId) {
        int shortId = getGroupShortId(groupId);
        // Maps are looked up by the group's short id, so an unknown group, which gets -1, gives an
        // empty list.
        return shortId < 0 ? new ArrayList<>() : info.userIndex.listByShortId(shortId);
    }

    public int getGroupMemberCount(UniId groupId) {
        return getGroupMaps(groupId).size();
    }

    public List<GroupMap> getDevGroupMaps(UniId devId) {
        return info.userIndex.queryByLeft(devId);
    }

    /** The slot maps that point at a target (a group, or a device by its short id): the devices linked to it. */
    public List<GroupMap> listLinkItems(UniId targetId) {
        // The id is tried as a group first and as a device only when no group has it, so both
        // kinds of target go through the one short id lookup.
        int shortId = getGroupShortId(targetId);
        if (shortId < 0) shortId = getShortId(targetId);
        return shortId < 0 ? new ArrayList<>() : info.userIndex.listByShortId(shortId);
    }

    /**
     * Walks the device's maps and returns the one whose slot index matches, or null when that slot
     * is not stored.
     */
    public GroupMap getGroupMap(UniId devId, int slot) {
        // (userIndex.find(devId, n) matches the n as a short id, not as the slot)
        for (GroupMap m : getDevGroupMaps(devId)) if (m.groupIdx == slot) return m;
        return null;
    }

    public GroupMap findGroupMap(UniId devId, UniId groupId) {
        // An unknown group gives -1, which matches no stored map unless a map holds -1 as its
        // short id.
        int shortId = getGroupShortId(groupId);
        for (GroupMap m : getDevGroupMaps(devId)) {
            if (m.shortId == shortId) return m;
        }
        return null;
    }

    public void removeGroupMap(UniId devId, int slot) {
        // Nothing is sent and no event is fired unless a map was stored in that slot.
        GroupMap m = getGroupMap(devId, slot);
        if (m != null) {
            info.userIndex.remove(devId, slot);
            push(new NetworkRequest.GroupSlots.DeleteGroupSlot(this, devId, slot));
            listeners.dispatch(l -> l.onGroupMapRemoved(this, m));
        }
    }

    /** Puts a device's group slot on a group (by short id). */
    public void updateGroupSlot(UniId devId, int slot, int groupShortId, int flags) {
        // Replaces whatever map the slot held, without reading it first. This also runs for slots
        // that updateGroups marks as empty with 0xFFFF.
        GroupMap m = new GroupMap(getSelfId());
        m.devId = devId;
        m.groupIdx = slot;
        m.shortId = groupShortId;
        info.userIndex.put(devId, slot, m);
        push(new NetworkRequest.GroupSlots.GroupSlotUpdate(this, m, true, m.lastUpdateUtc));
        listeners.dispatch(l -> l.onGroupMapChanged(this, m));
    }

    // ------------------------------------------------------------------------------------------
    // Scenes and tags (rooms)
    // ------------------------------------------------------------------------------------------

    public Scene getScene(UniId sceneId) {
        return sceneId == null ? null : info.sceneIdIndex.getCached(sceneId);
    }

    /** A controller that runs the scene, or null when the network has no such scene. */
    public com.ws.up.frame.scene.SceneController getSceneController(UniId sceneId) {
        Scene scene = getScene(sceneId);
        // A new controller is built on every call.
        return scene == null ? null : new com.ws.up.frame.scene.SceneController(this, scene);
    }

    public List<Scene> getScenes() {
        return info.sceneIdIndex.getAll();
    }

    public boolean saveScene(Scene scene, Map<String, Object> props) {
        if (scene == null) return false;
        boolean isNew = getScene(scene.sceneId) == null;
        if (props != null) scene.prop.putAll(props);
        scene.lastUpdateUtc = System.currentTimeMillis();
        info.sceneIdIndex.put(scene.sceneId, scene);
        push(new NetworkRequest.Scenes.SceneUpdate(this, scene));
        listeners.dispatch(l -> l.onSceneChanged(this, scene, isNew ? ADDED : 2));
        return true;
    }

    public List<SceneItemRecord> listSceneItems(UniId sceneId) {
        return info.sceneItemIndex.queryByLeft(sceneId);
    }

    /** The item of a scene that runs at the given time (its delay from the scene's start). */
    public SceneItemRecord getTimerByTime(UniId sceneId, long delay) {
        // Returns the first item whose delay equals the given one exactly; the items come in index
        // order, not sorted.
        for (SceneItemRecord r : listSceneItems(sceneId)) {
            if (r.delay == delay) return r;
        }
        return null;
    }

    /** The items of a scene that run after the given time, in time order. */
    public List<SceneItemRecord> getSceneItemsAfter(UniId sceneId, long delay) {
        // Only delays strictly greater are kept. For example, delays 0, 500 and 1000 with 500
        // given return just the 1000 item.
        List<SceneItemRecord> res = new ArrayList<>();
        for (SceneItemRecord r : listSceneItems(sceneId)) {
            if (r.delay > delay) res.add(r);
        }
        Collections.sort(res, (a, b) -> Long.compare(a.delay, b.delay));
        return res;
    }

    public boolean addSceneItem(SceneItemRecord item) {
        if (item == null) return false;
        info.sceneItemIndex.put(item.sceneId, item.itemId, item);
        push(new NetworkRequest.Scenes.SceneItemUpdate(this, item, true));
        listeners.dispatch(l -> l.onSceneItemChanged(this, item, ADDED));
        return true;
    }

    public boolean deleteSceneItem(UniId sceneId, long itemId) {
        // The item is read before the removal so the event can carry it. When it was not stored,
        // the method returns false without sending anything or telling anyone.
        SceneItemRecord r = info.sceneItemIndex.getCachedPair(sceneId, itemId);
        info.sceneItemIndex.remove(sceneId, itemId);
        if (r == null) return false;
        push(new NetworkRequest.Scenes.DeleteSceneItem(this, sceneId, itemId));
        // Deleting an item is reported with -1, while whole scenes and tags use 1 for removal.
        listeners.dispatch(l -> l.onSceneItemChanged(this, r, -1));
        return true;
    }

    public Tag getTag(UniId tagId) {
        return tagId == null ? null : info.tagIndex.getCached(tagId);
    }

    public List<Tag> getTags() {
        return info.tagIndex.getAll();
    }

    public List<Tag> listTags() {
        return getTags();
    }

    public boolean saveTag(Tag tag, Map<String, Object> props) {
        if (tag == null) return false;
        boolean isNew = getTag(tag.tagId) == null;
        if (props != null) tag.prop.putAll(props);
        tag.lastUpdateUtc = System.currentTimeMillis();
        info.tagIndex.put(tag.tagId, tag);
        push(new NetworkRequest.Tags.TagUpdate(this, tag));
        listeners.dispatch(l -> l.onTagChanged(this, tag, isNew ? ADDED : 2));
        return true;
    }

    public List<TagRelation> getTagRelations(UniId tagId) {
        // The relation index is keyed by target and then tag, so a tag's relations are found on
        // the right-hand key.
        return info.targetTagIndex.queryByRight(tagId);
    }

    /** The relation of a target to a tag, null when the target is not in it. */
    public TagRelation findTagItem(UniId tagId, UniId targetId) {
        // The arguments are swapped to match the index's target-then-tag key order.
        return info.targetTagIndex.getCachedPair(targetId, tagId);
    }

    /** The tags (rooms) a target has joined, as its tag relations. */
    public List<TagRelation> listTagRelations(UniId targetId) {
        return info.targetTagIndex.queryByLeft(targetId);
    }

    /** The scene items that act on a target, over all scenes. */
    public List<SceneItemRecord> listTargetSceneItems(UniId targetId) {
        List<SceneItemRecord> res = new ArrayList<>();
        for (Scene scene : getScenes()) {
            // targetId must not be null once any scene has items, since equals is called on it.
            for (SceneItemRecord r : listSceneItems(scene.sceneId)) {
                if (targetId.equals(r.targetId)) res.add(r);
            }
        }
        return res;
    }

    public boolean addTagRelation(TagRelation rel) {
        if (rel == null) return false;
        info.targetTagIndex.put(rel.targetId, rel.tagId, rel);
        push(new NetworkRequest.Tags.TagTargetUpdate(this, rel, true));
        listeners.dispatch(l -> l.onTagRelationChanged(this, rel, ADDED));
        return true;
    }

    public boolean deleteTagRelation(UniId tagId, UniId targetId) {
        TagRelation r = info.targetTagIndex.getCachedPair(targetId, tagId);
        info.targetTagIndex.remove(targetId, tagId);
        if (r == null) return false;
        push(new NetworkRequest.Tags.DeleteTagTarget(this, tagId, targetId));
        listeners.dispatch(l -> l.onTagRelationChanged(this, r, -1));
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Timers
    // ------------------------------------------------------------------------------------------

    public DeviceRunRecord getTimerInfo(UniId devId) {
        // A missing record is made and stored at once, using the device's short id (-1 when it has
        // none) and 0 for the last value.
        DeviceRunRecord r = info.devRunIndex.getCached(devId);
        if (r == null) {
            r = new DeviceRunRecord(getSelfId(), devId, getShortId(devId), 0);
            info.devRunIndex.put(devId, r);
        }
        return r;
    }

    /** The timer record of the device with this short id (made when missing), or null when no device has it. */
    public DeviceRunRecord findTimers(int shortId) {
        UniId devId = getUniIdByShortId(shortId);
        return devId == null ? null : getTimerInfo(devId);
    }

    /** Stores a timer of a device; its device's timer record is made when missing. */
    public boolean updateTimer(TimerItem timer) {
        if (timer == null) return false;
        // The first call makes sure the timer record exists; the second gets that same stored
        // record to add the timer to. Nothing is announced to the listeners.
        getTimerInfo(timer.devId);
        timer.networkId = getSelfId();
        timer.lastUpdateUtc = System.currentTimeMillis();
        getTimerInfo(timer.devId).history.put(timer.timerId, timer);
        push(new NetworkRequest.Timers.TimerUpdate(this, timer, true));
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Users
    // ------------------------------------------------------------------------------------------

    public UserInfoConf getUserInfo(UniId userId) {
        return userId == null ? null : info.groupSync.roleBinding.getCached(userId);
    }

    public UserInfoConf getMember(UniId userId) {
        return getUserInfo(userId);
    }

    public List<PermissionConf> listPermissions(UniId userId) {
        return info.groupSync.permissionBinding.queryByLeft(userId);
    }

    // ------------------------------------------------------------------------------------------
    // Links and routes (RouteResolver)
    // ------------------------------------------------------------------------------------------

    private List<LanConfState> onlineLinks(int lanType) {
        // A negative type returns every LAN that is up. Otherwise only LANs with a stored config
        // of that type are returned, so an up LAN with no config appears only in the full list.
        List<LanConfState> res = new ArrayList<>();
        synchronized (lans) {
            for (Map.Entry<UniId, CommLan> e : lans.entrySet()) {
                RouteConfig cfg = findRoute(e.getKey());
                if (lanType < 0 || (cfg != null && cfg.lanType == lanType)) {
                    res.add(new LanConfState(e.getValue(), cfg, lanInfos.get(e.getKey())));
                }
            }
        }
        return res;
    }

    public List<LanConfState> listOnlineLinks() {
        return onlineLinks(-1);
    }

    public boolean hasAnyLink() {
        return !listOnlineLinks().isEmpty();
    }

    /** Reached only through the cloud (type-4 links online, no local one). */
    public boolean isUsingWan() {
        // True only when at least one type-4 link is up and no other link is up. No links at all
        // gives false, and one local link gives false whatever else is up.
        return listOnlineLocalLinks().isEmpty() && !listOnlineLinksTypeFour().isEmpty();
    }

    public List<LanConfState> listOnlineLinksTypeFour() {
        return onlineLinks(4);
    }

    public List<LanConfState> listOnlineLocalLinks() {
        List<LanConfState> res = new ArrayList<>();
        for (LanConfState s : listOnlineLinks()) {
            // A LAN with no stored config counts as local.
            if (s.config == null || s.config.lanType != 4) res.add(s);
        }
        return res;
    }

    public Map<UniId, CommLan.LanInfo> getLanInfoMap() {
        synchronized (lanInfos) {
            // Returns a copy made while holding the lock, so callers can walk it without holding
            // the lock themselves.
            return new HashMap<>(lanInfos);
        }
    }

    public LanEntry getHostInLan(UniId hostId, UniId lanId) {
        // The index is keyed by LAN and then host, the reverse of this method's argument order.
        return info.lanHostIndex.getCachedPair(lanId, hostId);
    }

    public LanEntry makeHostInLan(CommAddr addr, UniId hostId) {
        LanEntry e = new LanEntry(getSelfId());
        // An address without a LAN id is still stored, under one fixed LAN id shared by every such
        // address.
        e.lanId = addr.getLanId() != null ? addr.getLanId() : new UniId(0L, 0L);
        e.hostId = hostId;
        e.hostAddr = addr;
        e.lastUpdateUtc = System.currentTimeMillis();
        // A new entry for the same LAN and host replaces the older one.
        info.lanHostIndex.put(e.lanId, e.hostId, e);
        return e;
    }

    public void invalidateHostInLan(LanEntry entry) {
        if (entry != null) info.lanHostIndex.remove(entry.lanId, entry.hostId);
    }

    public List<LanEntry> getDeviceHosts(UniId hostId) {
        return info.lanHostIndex.queryByRight(hostId);
    }

    public List<LanEntry> getLanHosts(UniId lanId) {
        return info.lanHostIndex.queryByLeft(lanId);
    }

    public List<LanEntry> getLanMembers(UniId lanId) {
        return getLanHosts(lanId);
    }

    /** A host of the LAN whose device has the given role. */
    public LanEntry findHostByRole(UniId lanId, int role) {
        // Returns the first host, in the index's order, whose device or own phone record has the
        // role. Hosts with no known device are skipped.
        for (LanEntry e : getLanHosts(lanId)) {
            Device d = getDeviceOrSelf(e.hostId);
            if (d != null && d.role == role) return e;
        }
        return null;
    }

    /** A LAN reached through the cloud relay rather than directly. */
    public boolean needsRelay(UniId lanId) {
        RouteConfig cfg = findRoute(lanId);
        return cfg != null && cfg.lanType == 4;
    }

    public int getHopCount(UniId devId) {
        // 1 when the device is a known host in any LAN, otherwise -1; no longer paths are counted.
        return getDeviceHosts(devId).isEmpty() ? -1 : 1;
    }

    /** The route entry of a device, resolved on demand. */
    public DeviceEntry getDeviceEntry(UniId devId) {
        // Only the id is kept, so every getRoute call resolves the route again from the current
        // state.
        return new DeviceEntry(devId);
    }

    public class DeviceEntry {
        public final UniId devId;

        DeviceEntry(UniId devId) {
            this.devId = devId;
        }

        public RouteResolver.Route getRoute() {
            return dispatcher.resolveRoute(devId);
        }
    }

    public void ping(long timeoutMs) {
        // Asks the resolver for each stored device's route in turn and keeps no result here.
        for (Device d : getDevices()) dispatcher.resolveRoute(d.devId);
    }

    @Override
    public String toString() {
        return "GlobalNetwork{" + info.networkId + ", " + info.name + "}";
    }
}
