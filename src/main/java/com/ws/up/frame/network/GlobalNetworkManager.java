/*
 * Keeps the signed-in account's loaded networks and the LAN presence of peers, and routes events
 * from the comm layer to them. The listener fields take LAN, detector, address and link events and
 * forward most of them only to currentNetwork; address latency reaches every loaded network, and
 * session changes go to the network the session names. addNetwork attaches stateListener and
 * networkCallback to each loaded network, and these re-dispatch its events to this manager's own
 * listeners and callbacks. Networks come from the stored NetworkOwnerIndex: setLocalUser or
 * restore reloads the ones the user belongs to, and createNetwork, restoreNetwork, quitNetwork and
 * changeRole change the store, the loaded map and the server through transactions. userStates
 * holds the latest LanInfo per peer id, and writes to it hold its own monitor.
 */
package com.ws.up.frame.network;

import android.util.Base64;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.CommLink;
import com.ws.up.base.comm.CommManager2;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.base.comm.NetScanner;
import com.ws.up.base.model.AddrEntry;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ErrorCodes;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkRequest.Users.UserUpdate;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.DeviceTimers.GroupSync;
import com.ws.up.frame.network.DeviceTimers.KeyRecord;
import com.ws.up.frame.network.DeviceTimers.GroupSync.UserInfoConf;
import com.ws.up.frame.network.DeviceTimers.NetworkInfo2;
import com.ws.up.frame.network.DeviceTimers.NetworkOwnerIndex;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.DeviceTimers.TagRelation;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.network.DeviceTimers.SceneItemRecord;
import com.ws.up.frame.network.NetSyncTrans.NetworkOps;
import com.ws.up.frame.network.NetSyncTrans.ShareOps;
import com.ws.up.frame.network.RouteResolver.Route;
import com.ws.utils.BaseSaveable;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.PortableOrm;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GlobalNetworkManager extends NetworkDispatcher implements ISaveRestore {
    private static final String TAG = GlobalNetworkManager.class.getSimpleName();

    @Override
    public void save(Map<String, Object> map) {
        // Stores only a fixed deprecated marker; the networks themselves live in the local store
        // and are reloaded by restore, so nothing else is saved here.
        ISRUtil.put("deprecated", "globalNetworks", map);
    }


    //region // Restore 需要用到的数据

    @Override
    public Object restore(Map<String, Object> map) { // 需要restore的基本只有已登陆用户的数据了。其他数据从本地库再装载。
        // Nothing is read from the map; setLocalUser does work only when the account's user id
        // differs from the one already held.
        setLocalUser(CoreData.getInstance().accountInfo.getUserId()); // 导致 reloadNetworks。
        return this;
    }

    //endregion

    //region // 基本数据

    private Map<UniId, GlobalNetwork> networks = new HashMap<>(); // 用户所有被初始化过的正常工作的网络。

    /**
     * Assigned only by setCurrentNetwork and setLocalUser; while it is null, most comm events
     * below are dropped rather than forwarded.
     */
    private GlobalNetwork currentNetwork = null; // 当前使用的网络。

    /**
     * Keyed by the peer's uniId; updateState and addState accept only non-zero ids, writes and the
     * copy in getStates hold this map's monitor, and removeStaleStates drops type 1 entries whose
     * user commLink already reports online.
     */
    private Map<UniId, CommLan.LanInfo> userStates = new HashMap<>(); // 所有进入本地网络的用户的信息

    /**
     * Set by setLocalUser; getNetworkStore fills it from the account on first use if it is still
     * null, and isReady reports whether it is set.
     */
    private UniId userId = null; // 当前用户Id

    //endregion

    public final CommManager2.ManagerListener lanListener = new CommManager2.ManagerListener() {
        @Override
        public void onLanState(CommLan lan, int state, int extra) {
            // The stored LanInfo for this lan's id is changed in place, so copies handed out
            // earlier by getState keep the old state; the event still goes on to the current
            // network even when lan is null.
            if (lan != null) {
                CommLan.LanInfo info = findState(lan.getId());
                if (info != null) {
                    info.state = state;
                }
            }
            if (currentNetwork != null) {
                currentNetwork.lanHandler.onLanState(lan, state, extra);
            }
        }
    };

    /**
     * Devices found on a link, with their reports, go to the current network; one it doesn't hold
     * yet is told to the callbacks (onItemInit) as the record it would get, for the add pages.
     */
    public final CommNetworkDetectors.DetectorListener detectListener = new CommNetworkDetectors.DetectorListener() {
        @Override
        public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo device) {
            // Read once into a local, so the null test and the calls below use the same network
            // even if setCurrentNetwork runs meanwhile.
            GlobalNetwork net = currentNetwork;
            if (net != null) {
                net.detectHandler.onDeviceFound(device);
                // Only peer reports yield a record, and only when the current network has no
                // device with that id yet; known devices get just the detectHandler call.
                if (device instanceof CommNetworkDetectors.PeerDeviceLowInfo && net.findDeviceByUniId(device.devId) == null) {
                    CommNetworkDetectors.PeerDeviceLowInfo peer = (CommNetworkDetectors.PeerDeviceLowInfo) device;
                    Device dev = net.newDevice(peer.repInfo.devType, DeviceTimers.DeviceCatalog.nameOf(peer.repInfo.devType), null, null);
                    // Id, short id and role are copied from the peer's report, so the record
                    // matches what the device announced.
                    dev.devId = peer.devId;
                    dev.shortId = peer.reqRole.shortId;
                    dev.role = peer.getRole();
                    callbacks.dispatch(c -> c.onItemInit(dev, device));
                }
            }
        }

        @Override
        public void onDetectInfo(CommNetworkDetectors.DetectInfo detect, boolean matched) {
            GlobalNetwork net = currentNetwork;
            // Detection reports are dropped while no network is current.
            if (net != null) net.detectHandler.onDetectInfo(detect, matched);
        }
    };

    public final CommNetworkDetectors.AddrListener addrListener = new CommNetworkDetectors.AddrListener() {
        @Override
        public void onLatency(CommAddr addr, double latency) {
            // Latency is the only address event given to every loaded network; the other three go
            // to the current network alone.
            for (GlobalNetwork network : networks.values()) {
                network.addrHandler.onLatency(addr, latency);
            }
        }

        @Override
        public void onStateChanged(CommAddr addr, int state, int extra) {
            if (currentNetwork != null) {
                currentNetwork.addrHandler.onStateChanged(addr, state, extra);
            }
        }

        @Override
        public void onEntryAdded(CommAddr addr, AddrEntry entry) {
            if (currentNetwork != null) {
                currentNetwork.addrHandler.onEntryAdded(addr, entry);
            }
        }

        @Override
        public void onEntryRemoved(CommAddr addr, AddrEntry entry) {
            if (currentNetwork != null) {
                currentNetwork.addrHandler.onEntryRemoved(addr, entry);
            }
        }
    };

    public final CommLink.LinkListener linkListener = new CommLink.LinkListener() {
        // Reused buffer that holds a copy of networks for each peer notice; it is filled and read
        // under its own monitor, so two link threads never clear it under each other.
        ArrayList<GlobalNetwork> snapshot = new ArrayList<>();
        // 每个用户的状态通知限流
        Util.TimedCache<UniId, Util.RateLimiter> limiters = new Util.TimedCache<>(30000L, 32,
                (id, limiter, time) -> limiter == null ? new Util.RateLimiter(500L) : limiter);

        @Override
        public void onLinkEvent(CommLink.LinkEvent event) {
            // Link events reach only the current network; the other loaded networks receive none
            // while they are not current.
            if (currentNetwork != null) {
                currentNetwork.linkHandler.onLinkEvent(event);
            }
        }

        @Override
        public void onSessionChanged(CommLink.SessionInfo session, boolean ok) {
            if (session != null) {
                // Routed by the session's network id, so a loaded but non-current network still
                // hears about its own sessions.
                GlobalNetwork net = getNetwork(session.networkId);
                if (net != null) {
                    net.linkHandler.onSessionChanged(session, ok);
                }
            }
        }

        @Override
        public void onLanInfo(CommLan.LanInfo lan) {
            if (lan != null && lan.uniId != null) {
                // The LanInfo is recorded before any rate limiting, so userStates stays current
                // even when the notices below are skipped.
                updateState(lan);
            }
            // Each user id gets its own RateLimiter with a 500 ms setting from the timed cache,
            // whose loader makes one when none is cached, so one chatty peer is throttled apart
            // from the others.
            if (limiters.get(lan.uniId).tryAcquire()) {
                if (currentNetwork != null) {
                    currentNetwork.linkHandler.onLanInfo(lan);
                }
                if (lan instanceof CommLan.PeerInfo) {
                    synchronized (snapshot) {
                        CommLan.PeerInfo peer = (CommLan.PeerInfo) lan;
                        snapshot.clear();
                        snapshot.addAll(networks.values());
                        // With syncPeerNetworks on, each loaded network other than the current one
                        // that has the peer as a member gets onPeerFound on its own callbacks.
                        if (SysConfig.syncPeerNetworks) {
                            for (GlobalNetwork network : snapshot) {
                                if (network != currentNetwork && network.getUserInfo(peer.peerId) != null) {
                                    network.callbacks.dispatch(c -> {
                                        c.onPeerFound(network);
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Relies only on the interface's default methods.
     */
    public final TaskCenter.Callback taskCallback = new TaskCenter.Callback() {};

    public final CommLink.SessionChecker sessionChecker = new CommLink.SessionChecker() {
        @Override
        public boolean isIdle() {
            // Each method fetches the checker from CoreData's commLink at call time and delegates
            // to it, so a replaced commLink is used without re-registering.
            return CoreData.getInstance().commLink.getSessionChecker().isIdle();
        }

        @Override
        public boolean checkNow(long timeout) {
            return CoreData.getInstance().commLink.getSessionChecker().checkNow(timeout);
        }

        @Override
        public boolean checkSession(CommLink.SessionInfo session) {
            return CoreData.getInstance().commLink.getSessionChecker().checkSession(session);
        }

        @Override
        public boolean setTimeout(long timeout) {
            return CoreData.getInstance().commLink.getSessionChecker().setTimeout(timeout);
        }
    };

    /**
     * Attached to each loaded network by addNetwork; it re-dispatches device link events and
     * network updates to this manager's callbacks, so callers register once here instead of on
     * every network.
     */
    private final NetworkDispatcher.NetworkCallback networkCallback = new NetworkDispatcher.NetworkCallback() {
        @Override
        public void onDeviceLinkEvent(Device device, CommLink.LinkEvent event) {
            GlobalNetworkManager.this.callbacks.dispatch(c -> {
                c.onDeviceLinkEvent(device, event);
            });
        }

        @Override
        public void onNetworkUpdated(GlobalNetwork network) {
            GlobalNetworkManager.this.callbacks.dispatch(c -> {
                c.onNetworkUpdated(network);
            });
        }
    };

    /**
     * Attached by addNetwork to each loaded network's listeners; every method passes the event
     * unchanged to this manager's listeners, and setLocalUser calls onPaused on it directly for
     * the network being left.
     */
    private final NetworkDispatcher.StateListener stateListener = new NetworkDispatcher.StateListener() {
        @Override
        public void onSessionChanged(CommLink.SessionInfo session, boolean ok) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onSessionChanged(session, ok);
            });
        }

        @Override
        public void onOpened(GlobalNetwork network) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onOpened(network);
            });
        }

        @Override
        public void onGroupChanged(GlobalNetwork network, Group group, int change) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onGroupChanged(network, group, change);
            });
        }

        @Override
        public void onGroupStateChanged(GlobalNetwork network, GroupMap state, int change) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onGroupStateChanged(network, state, change);
            });
        }

        @Override
        public void onSceneChanged(GlobalNetwork network, Scene scene, int change) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onSceneChanged(network, scene, change);
            });
        }

        @Override
        public void onSceneStateChanged(GlobalNetwork network, SceneItemRecord state, int change) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onSceneStateChanged(network, state, change);
            });
        }

        @Override
        public void onDeviceAdded(GlobalNetwork network, Device device) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onDeviceAdded(network, device);
            });
        }

        @Override
        public void onDeviceChanged(GlobalNetwork network, Device device, int change) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onDeviceChanged(network, device, change);
            });
        }

        @Override
        public void onRoomAdded(GlobalNetwork network, Tag room) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onRoomAdded(network, room);
            });
        }

        @Override
        public void onTagChanged(GlobalNetwork network, Tag room, int change) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onTagChanged(network, room, change);
            });
        }

        @Override
        public void onRoomChanged(GlobalNetwork network, Tag room, int change) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onRoomChanged(network, room, change);
            });
        }

        @Override
        public void onRoomStateAdded(GlobalNetwork network, TagRelation state) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onRoomStateAdded(network, state);
            });
        }

        @Override
        public void onMemberAdded(GlobalNetwork network, UserInfoConf member) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onMemberAdded(network, member);
            });
        }

        @Override
        public void onMemberStateAdded(GlobalNetwork network, UserInfoConf member, CommLan.LanInfo lan) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onMemberStateAdded(network, member, lan);
            });
        }

        @Override
        public void onClosed(GlobalNetwork network) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onClosed(network);
            });
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork network, Device device) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onDeviceRemoved(network, device);
            });
        }

        @Override
        public void onRoomRemoved(GlobalNetwork network, Tag room) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onRoomRemoved(network, room);
            });
        }

        @Override
        public void onRoomStateRemoved(GlobalNetwork network, TagRelation state) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onRoomStateRemoved(network, state);
            });
        }

        @Override
        public void onMemberRemoved(GlobalNetwork network, UserInfoConf member) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onMemberRemoved(network, member);
            });
        }

        @Override
        public void onMemberStateChanged(GlobalNetwork network, UserInfoConf member, CommLan.LanInfo lan) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onMemberStateChanged(network, member, lan);
            });
        }

        @Override
        public void onPaused(GlobalNetwork network) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onPaused(network);
            });
        }

        @Override
        public void onResumed(GlobalNetwork network) {
            GlobalNetworkManager.this.listeners.dispatch(l -> {
                l.onResumed(network);
            });
        }
    };

    static {
        // Creating an instance loads DeviceTimers (its static block makes the tables) before this class is used.
        new DeviceTimers(); // 触发模型类加载
    }


    /**
     * Drops a network from the loaded map by its self id; with delete_local_cfg its stored config
     * under its owner is also removed and everything is saved. Returns true even when the network
     * was not loaded, and in that case nothing else happens.
     */
    private boolean unregisterNetwork(GlobalNetwork n, boolean delete_local_cfg) {
        GlobalNetwork net = networks.remove(n.getSelfId());
        if(delete_local_cfg && net != null) {
            // The index is built for the current user, and the row removed is keyed by this
            // network's owner and self id.
            NetworkOwnerIndex nos = getNetworkStore();
            if (nos != null) {
                nos.remove(net.getOwnerId(), net.getSelfId());
            }
        }
        if (net != null) {
            // Both forwarders are detached first, so the pause notice below is sent straight to
            // this manager's listeners rather than through the network.
            net.listeners.remove(stateListener);
            net.callbacks.remove(networkCallback);
            if(delete_local_cfg) {
                persistData();
            }
            // Ids are compared, not references, so a reloaded instance of the current network also
            // clears it; setCurrentNetwork(null) returns false and changes nothing while the
            // current network has pending transactions.
            if (currentNetwork != null && net.getSelfId().equals(currentNetwork.getSelfId())) {
                setCurrentNetwork((GlobalNetwork) null);
            }
            listeners.dispatch(c -> {
                c.onPaused(n);
            });
        }

        return true;
    }

    /**
     * Looks the network up by id at call time, so a scheduled recheck of a network removed
     * meanwhile finds null and returns false, which ends the loop.
     */
    private boolean checkUserOnline(UniId network_id, UniId user) {
        return checkUserOnline(getNetwork(network_id), user);
    }

    /**
     * Reports whether user may use net, pruning or scheduling as a side effect. Only users for
     * whom isNetworkAdmin holds get past the first test. A user with no member record counts as
     * inside; a record whose share is no longer active unregisters the network and deletes its
     * stored config; an active time-limited share schedules another check at its end time and
     * counts as inside.
     */
    private boolean checkUserOnline(GlobalNetwork net, UniId user) {
        boolean inside = false;
        if (net != null && net.isNetworkAdmin(user)) {
            GroupSync.UserInfoConf info = net.getUserInfo(user);
            inside = info == null; // the owner: a local network keeps no member record for it
            if(info != null) {
                if(!info.isShareActive()) { // 如果已经删除用户。
                    unregisterNetwork(net, true);
                } else { // 仍然有效
                    if (!info.isUnlimitedShare()) { // 如果非永久会员，可能达到时间后剔除。
                        // Example: a share ending 30 s from now waits 30000 ms; one already ended
                        // or ending within 1 s waits 60000 ms instead.
                        long to_wait = info.getShareEndUtc() - System.currentTimeMillis();
                        if (to_wait <= 1000) {
                            to_wait = 60 * 1000; // 一分钟查一次。避免卡住。
                        }
                        TaskScheduler.getInstance().postDelayed(() -> {
                            checkUserOnline(net.getSelfId(), user); // 简单循环检查吧。
                        }, to_wait);
                    }
                    inside = true;
                }
            }
        }
        return inside;
    }

    /**
     * Registers n under its self id, replacing any instance with that id, and attaches both
     * forwarders; the onClosed sent through n's own listeners then reaches this manager's
     * listeners as well, so each loaded network is first reported as closed.
     */
    private boolean addNetwork(GlobalNetwork n) {
        networks.put(n.getSelfId(), n);
        n.listeners.add(stateListener);
        n.callbacks.add(networkCallback);
        n.listeners.dispatch(c -> {
            c.onClosed(n);
        });
        return true;
    }

    private CommLan.LanInfo findState(UniId id) {
        return userStates.get(id);
    }

    /**
     * Iterates a copy of the values so removals do not disturb the loop; a type 1 entry is dropped
     * when commLink already reports that user online.
     */
    private void removeStaleStates() {
        LinkedList<CommLan.LanInfo> to_remove = new LinkedList<>(userStates.values());
        for (CommLan.LanInfo rs : to_remove) {
            if (rs.type == 1
                    && CoreData.getInstance().commLink.isOnline(rs.uniId)) {
                // 如果已经在公网上了，却还在本地网络上，则快速移除。
                synchronized (userStates) {
                    userStates.remove(rs.uniId);
                }
            }
        }
    }

    /**
     * Rebuilds networks from the store for userId. Configs are sorted by network id; when two
     * neighbours share both network and owner id, that owner/network key is removed from the store
     * and the later entry from the list, and i is stepped back so the new neighbour pair is
     * checked too. Example: three A/o1 entries leave one in the list after two removals.
     */
    private void reloadNetworks() {
        networks.clear();
        List<NetworkInfo2> nets = getNetworkStore().listAll();
        Collections.sort(nets, (a, b) -> a.networkId.compareTo(b.networkId));
        for (int i = 1; i < nets.size(); i++) {
            NetworkInfo2 last = nets.get(i - 1);
            NetworkInfo2 curr = nets.get(i);
            if (last.networkId.equals(curr.networkId) && last.ownerId.equals(curr.ownerId)) {
                getNetworkStore().remove(last.ownerId, last.networkId);
                nets.remove(i);
                i--;
            }
        }

        for (NetworkInfo2 ni : nets) {
            // Only configs that list userId as a member are loaded; the rest stay in the store
            // untouched.
            boolean inside = ni.isMember(userId);
            if (inside) { // 被当前用户所拥有，则装载。
                addNetwork(new GlobalNetwork(ni));
            }
        }
    }

    /**
     * Returns a copy so callers cannot change the stored entry; null when the user has no recorded
     * state.
     */
    public CommLan.LanInfo getState(UniId id) {
        CommLan.LanInfo state = userStates.get(id);
        if (state != null) {
            return state.copy();
        }
        return null;
    }

    /** The group of all devices, short id 0, that the pages list first and show as "All". */
    private static void addAllGroup(GlobalNetwork net) {
        DeviceTimers.Group all = net.newGroup("All", 0);
        all.shortId = 0;
        net.addGroup(all);
    }

    /**
     * Writes netCfg to the store under its owner and network id, then either loads a new network
     * or hands the config to the loaded one. The result is read back from the map, so callers get
     * the registered instance. Throws on a null config.
     */
    GlobalNetwork restoreNetwork(NetworkInfo2 netCfg) {
        if (netCfg == null) {
            throw new IllegalArgumentException("Cannot restore network because netConfig is null!");
        }

        getNetworkStore().put(netCfg.ownerId, netCfg.networkId, netCfg);

        GlobalNetwork net = networks.get(netCfg.networkId);
        if (net == null) {
            addNetwork(new GlobalNetwork(netCfg));
        } else {
            net.updateConfig(netCfg);
        }
        return networks.get(netCfg.networkId);
    }

    /**
     * Builds a fresh index for the current user on every call; if no user is set yet, userId is
     * filled from the account, which also makes isReady true.
     */
    NetworkOwnerIndex getNetworkStore() {
        if (userId == null) {
            userId = CoreData.getInstance().accountInfo.getUserId();
        }

        return new NetworkOwnerIndex(new NetworkInfo2(userId)); // 当前使用网络信息
    }

    public Route getNetworkEntry(Device user) {
        // Null when no network is current or user is null; otherwise the current network's
        // dispatcher resolves a route to the device id.
        GlobalNetwork net = getCurrentNetwork();
        return net == null || user == null ? null :
                net.dispatcher.resolveRoute(user.devId);
    }

    public List<Route> getNetworkMessages(UniId netId, UniId user) {
        GlobalNetwork net = getNetwork(netId);
        long sync_start = System.currentTimeMillis();
        // Asks the network's dispatcher for all routes from the network's own user to user,
        // passing false; null when the network is not loaded.
        return net == null ? null : net.dispatcher.resolveRoutes(net.getNetworkUserId(), user, false);
    }

    /********************************************************
     ***  各种网络总控
     *********************************************************/

    public void trySyncNetwork(long timeout) {
        // Read once so the checks below use one network. With no online link the comm link is told
        // to go online; with links and prePunchHoles set, it queries all with a second argument of
        // 2 and refreshes sessions, each bounded by timeout. Nothing happens while no network is
        // current.
        GlobalNetwork currNet = currentNetwork;
        // 没有在线连接时开始连接公网。
        if (currNet != null) {
            if (currNet.listOnlineLinks().size() <= 0) {
                CoreData.getInstance().commLink.goOnline(timeout);
            } else if (SysConfig.prePunchHoles) { // 启动检查/查找全部连接，建立预打洞。
                CoreData.getInstance().commLink.queryAll(timeout, 2);
                CoreData.getInstance().commLink.refreshSessions(timeout);
            }
        }
    }

    /********************************************************
     ***  网络用户加入退出控制
     *********************************************************/

    public void quitNetwork(UniId netId, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
        // A network that is not loaded or is owned by UniId.MAC_ID is treated as local: its stored
        // config under that owner is removed if present, and the callback gets 0 with a null
        // network. Any other network is answered with 10.
        GlobalNetwork net = getNetwork(netId);
        if (net == null || net.getOwnerId().equals(UniId.MAC_ID)) {// 本地网络
            if (getNetworkStore().get(UniId.MAC_ID, netId) != null) {
                getNetworkStore().remove(UniId.MAC_ID, netId);
            }
            if (callback != null) {
                callback.onResult(0, "Remove local network done!", null);
            }
        } else {
            if (UniId.MAC_ID.equals(net.getOwnerId())) {
                quitNetwork(net, net.getCurrentUserId(), callback);
            } else {
                if (callback != null) {
                    callback.onResult(10, "Not local user.", null);
                }
            }
        }
    }

    /**
     * Three cases: when both userId_ and the owner are UniId.MAC_ID the network is removed locally
     * at once; when userId_ owns the network a NetworkRemove transaction is sent; otherwise a
     * member update sets userId_'s role to quit. Throws on a null network or user.
     */
    public void quitNetwork(GlobalNetwork n, UniId userId_, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
        if (n == null || userId_ == null) {
            throw new IllegalArgumentException("Cannot quit a null network: " + n + ", userId:"
                    + userId_);
        }
        if (UniId.MAC_ID.equals(userId_) && UniId.MAC_ID.equals(n.getOwnerId())) { // 本地网络本地直接删除
            boolean res = removeNetwork(n);
            if (callback != null) {
                callback.onResult(res ? 0 : 10, "Local user RemoveNetwork result.", n);
            }
        } else {
            // Captured before the transaction, so the local removal happens only when the current
            // user is the one leaving; removing another member leaves the network loaded.
            boolean quitSelf = userId_.equals(n.getCurrentUserId());
            (n.getOwnerId().equals(userId_)
                    ? new NetworkOps.NetworkRemove(n.getSelfId())
                    : new ShareOps.GroupMemberInfoUpdate(n.getSelfId(), n.getGroupId(), userId_,
                            "network.user.role.quit", null))
                    .execute((ok, info, req, resp) -> {
                        // Success needs both transport result 0 and a SUCCESS code in the
                        // response; the callback gets 0 or 10 with the network either way.
                        boolean success = ok == 0
                                && resp.code == ErrorCodes.CommonErrorCodes.SUCCESS;
                        if (success && quitSelf) { // 删除了，就不用操心后面事了。
                            removeNetwork(n);
                        }
                        if (callback != null) {
                            callback.onResult(success ? 0 : 10, info, n);
                        }
                    });
        }
    }

    /**
     * Quits as the network's current user, following the three cases of the overload it calls.
     */
    public void quitNetwork(GlobalNetwork n, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
        if (n == null) {
            throw new IllegalArgumentException("Cannot quit a null network: " + n);
        }
        quitNetwork(n, n.getCurrentUserId(), callback);
    }

    /**
     * 修改用户角色，verify协议要确保调用者往最接近自己的owner角色修改（例：调用者是admin，则可以以此方式修改自己的角色到owner，然后admin也就不是自己的角色了）
     *
     * @param netId    要修改用户角色的网络
     * @param user     要修改的用户id
     * @param newRole  要修改到的角色名
     * @param callback 结果回调。can be null。
     */
    public void changeRole(GlobalNetwork netId, UniId user, String newRole, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
        if (netId == null || user == null || newRole == null) {
            throw new IllegalArgumentException("Cannot change role, param error: { network: " + netId
                    + ", userID:" + user + ", newRole: " + newRole + "}");
        }

        // Expects user to have a member record; an unchanged role answers 0 without sending any
        // request.
        GroupSync.UserInfoConf uc = netId.getUserInfo(user);
        if (uc.role.equals(newRole)) {
            if (callback != null) {
                callback.onResult(0, "Role not changed...", netId);
            }
            return;
        }

        // The caller is the network's current user; changeSelf picks which of the two permission
        // rules below applies.
        GroupSync.UserInfoConf self = netId.getUserInfo(netId.getCurrentUserId());
        boolean changeSelf = user.equals(self.userId);

        // From roleRank, a smaller number is a stronger role: owner 0, admin 1, user 2, guest 3,
        // quit 1000, anything else Integer.MAX_VALUE.
        int orig = roleRank(uc.role);
        int dest = roleRank(newRole);

        int selfRole = roleRank(self.role);
        int owner_value = roleRank("network.user.role.owner");

        // An unknown role name is refused with 10 before any permission check.
        if(dest == Integer.MAX_VALUE) {
            if(callback != null) {
                callback.onResult(10,
                        "Cannot change to a invalid role: " + newRole, netId);
            }
            return;
        }

        // For self: an owner can never change its own role, and anyone else may only move to a
        // weaker rank. Example: admin (1) to guest (3) passes since 1 < 3, while user (2) to admin
        // (1) is refused with 2.
        if(changeSelf) {
            boolean ensure_change = selfRole < dest; // 自己只能降级，不能升级。
            if(selfRole == owner_value) { // 已经是owner了，不能再改了。
                if(callback != null) {
                    callback.onResult(2,
                            "Cannot change self's ownership from owner to " + newRole
                                    + ", please change other's role to owner first.", netId);
                }
                return;
            }
            if(!ensure_change) {
                if(callback != null) {
                    callback.onResult(2,
                            "Cannot up a role higher/equal than self's role: " + uc.role + ", to: " + newRole, netId);
                }
                return;
            }
        } else { // 管理别人
            // For others the caller must rank admin or stronger. An owner may set any valid role;
            // an admin needs both the old and new role strictly weaker than its own. Example:
            // admin (1) moving a user (2) to guest (3) passes; admin moving another admin (1)
            // fails since 1 < 1 is false.
            boolean has_ability = selfRole == owner_value || selfRole < dest && selfRole < orig;
            if(selfRole > roleRank("network.user.role.admin")) {
                if(callback != null) {
                    callback.onResult(2,
                            "Only admin/owner can change other user's role: " + self.role, netId);
                }
                return;
            }
            if(!has_ability) {
                if(callback != null) {
                    callback.onResult(2,
                            "Cannot up a role higher/equal than self's role: " + uc.role + ", to: " + newRole, netId);
                }
                return;
            }
        }

        ShareOps.GroupMemberInfoUpdate trans = new ShareOps.GroupMemberInfoUpdate(netId.getSelfId(), netId.getGroupId(),
                user, newRole, null);
        // On success a self quit unloads the network; any other change updates the cached member
        // record, applies it as a user update and pushes the network's info to the account server.
        // A failure answers 10 and changes nothing locally.
        trans.execute((ok, info, req, resp) -> {
            boolean success = ok == 0
                    && resp.code == ErrorCodes.CommonErrorCodes.SUCCESS;
            if (success) {
                if (changeSelf && newRole.equals("network.user.role.quit")) { // 自己退出了。
                    removeNetwork(netId);
                } else {//其他情况一律更新本地及服务器信息。
                    GroupSync.UserInfoConf ui = netId.getUserInfo(user);
                    if (ui != null) {
                        ui.role = newRole;
                        netId.applyUpdate(new UserUpdate(netId, ui, true));
                    }
                    CoreData.getInstance().accountServer.updateNetworkInfo(netId.getSelfId(), netId.getNetworkName(),
                            false);
                }

                if (callback != null) {
                    callback.onResult(0, info, netId);
                }
            } else {
                if (callback != null) {
                    callback.onResult(10, info, netId);
                }
            }

        });
    }

    /**
     * Unknown names rank Integer.MAX_VALUE, below quit, so changeRole treats them as weaker than
     * any real role and refuses them as targets.
     */
    private int roleRank(String role) {
        switch (role) {
            case "network.user.role.owner":
                return 0;
            case "network.user.role.admin":
                return 1;
            case "network.user.role.user":
                return 2;
            case "network.user.role.guest":
                return 3;
            case "network.user.role.quit":
                return 1000;
            default:
                return Integer.MAX_VALUE;
        }
    }


    /**
     * 创建一个网络
     *
     * @param net_name 网络名
     * @param callback 创建结果回调，ok则创建成功
     */
    public void createNetwork(String net_name, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
        // Creates the network without labels.
        createNetwork(net_name, null, callback);
    }

    public void createNetwork(String net_name, String labels, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
        // A local user (UniId.MAC_ID) gets the network built on the device at once; any other user
        // sends a NetworkCreate transaction and builds the network from the config the server
        // returns.
        UniId userId_ = userId;
        if(UniId.MAC_ID.equals(userId_)) { // 本地网络
            NetworkInfo2 netCfg = new NetworkInfo2(userId_);
            netCfg.name = net_name;
            netCfg.labels = labels;
            // usingGroup is set to the network's own id, so the network serves as its own group.
            netCfg.usingGroup = netCfg.networkId;
            GlobalNetwork net = restoreNetwork(netCfg);
            net.openAll(); // 本地网络全部都是可开放的
            net.openConfig(); // 开放CFG
            addAllGroup(net);
            // Each new local network gets freshly generated GLK1 and LLK1 keys and a fixed UAK1
            // key of type 256, read from the setting ws.local.uak1.key.
            net.addKey(new KeyRecord(net.getSelfId(), "GLK1", 0).regenerateKey());
            net.addKey(new KeyRecord(net.getSelfId(), "LLK1", 0).regenerateKey());
            net.addKey(new KeyRecord(net.getSelfId(), "UAK1", KeyRecord.keyTypeName(256),
                    Base64.decode(System.getProperty("ws.local.uak1.key", ""), Base64.NO_WRAP)));
            if (callback != null) {
                callback.onResult(0, "build local network for local user", net);
            }
        } else {
            NetworkOps.NetworkCreate ncTr = new NetworkOps.NetworkCreate(net_name, labels);
            ncTr.execute((ok, info, req, resp) -> {
                // A transport failure or a non-SUCCESS code gives 10 and a null network in the
                // callback.
                int code = ok != 0
                        || resp.code != ErrorCodes.CommonErrorCodes.SUCCESS
                        ? 10 : 0;
                GlobalNetwork net = null;

                if (code == 0) {
                    net = restoreNetwork(ncTr.createdNetwork); // 网络配置已被同步回来。
                    // The All group is added and committed with 0L before the network is uploaded
                    // to the account server.
                    addAllGroup(net);
                    net.commit(0L);

                    CoreData.getInstance().accountServer.uploadNetwork(net,false, true);
                }

                if (callback != null) {
                    callback.onResult(code, info, net);
                }
            });
        }
    }

    /**
     * Acts only when the id really changes, with null handled on both sides. The current network,
     * even null, is reported paused through stateListener, then cleared directly without the
     * pending-transaction check of setCurrentNetwork, and the networks are reloaded for the new
     * user.
     */
    public void setLocalUser(UniId newUser) {
        if(userId == null ? newUser != null : !userId.equals(newUser)) {
            userId = newUser;
            stateListener.onPaused(currentNetwork);
            currentNetwork = null;
            reloadNetworks();
            removeStaleStates();
        }
    }

    /**
     * Only for a network not yet loaded: its config is looked up with UniId.MAC_ID as owner, and a
     * join request goes to the account server with a new network instance. The callback gets the
     * server's result with a null network, and this method does not add the instance to networks.
     */
    public void loadNetwork(UniId netId, ResultCodes.ResultDataCallback<GlobalNetwork> callback) {
        GlobalNetwork target = getNetwork(netId);

        if (target != null) {
            if (callback != null) {
                callback.onResult(10, "Already exist in user's, or not login.", null);
            }
        } else {
            NetworkInfo2 nec = getNetworkStore().get(UniId.MAC_ID, netId);

            if (nec == null) {
                if (callback != null) {
                    callback.onResult(10, "Network not exist!", null);
                }
            } else {
                GlobalNetwork net = new GlobalNetwork(nec);
                CoreData.getInstance().accountServer.joinNetwork(net, (res, info) -> {
                    if (callback != null) {
                        callback.onResult(res, info, null);
                    }
                });
            }
        }
    }

    /**
     * 统一入口更改状态，避免默认参数带来的头疼。
     */
    boolean updateState(CommLan.LanInfo lan) {
        // Rejects null and zero ids. The new info always replaces the old one; listeners hear
        // onMemberStateChanged only when reachability, state or type differ.
        if (lan != null && lan.uniId.isNonZero()) {
            CommLan.LanInfo old = userStates.get(lan.uniId);
            synchronized (userStates) {
                userStates.put(lan.uniId, lan);
            }
            if (old != null) {
                if (old.svrReachable != lan.svrReachable
                        || old.state != lan.state
                        || old.type != lan.type) {
                    // Posted rather than called, so listeners run on the scheduler; currentNetwork
                    // is read when the task runs, not when the state arrived.
                    TaskScheduler.getInstance().post(() -> {
                        listeners.dispatch(c -> {
                            c.onMemberStateChanged(currentNetwork,
                                    currentNetwork != null ? currentNetwork.getMember(lan.uniId) : null, lan);
                        });
                    });
                }
            } else {
                addState(lan);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts only ids not yet present, then posts onMemberStateAdded with the current network and
     * its member record for that id, or null for both when no network is current.
     */
    boolean addState(CommLan.LanInfo lan) {
        if (lan != null && lan.uniId.isNonZero() && !userStates.containsKey(lan.uniId)) {
            synchronized (userStates) {
                userStates.put(lan.uniId, lan);
            }
            TaskScheduler.getInstance().post(() -> {
                listeners.dispatch(c -> {
                    c.onMemberStateAdded(currentNetwork,
                            currentNetwork != null ? currentNetwork.getMember(lan.uniId) : null, lan);
                });
            });
            return true;
        } else {
            return false;
        }
    }

    boolean containsState(UniId id) {
        // Reads the map without taking its monitor.
        return userStates.containsKey(id);
    }

    /** The listener CoreData registers on the comm manager: LAN state changes. */
    public final CommManager2.ManagerListener commListener = lanListener;

    /** The listener CoreData registers for link sessions. */
    public final CommLink.LinkListener sessionListener = linkListener;

    /** Scans the local network for devices (AddDevice, BaseDevice): the links scan, and what they find comes to detectListener. */
    public final NetScanner scanner = new NetScanner() {
        @Override
        public void start(long timeout) {
            // The base scanner starts first, then the comm link scan, both with the same timeout.
            super.start(timeout);
            CoreData.getInstance().commLink.scan(timeout);
        }
    };

    public boolean isReady() {
        // True once a user id is known, whether from setLocalUser, restore or the lazy fill in
        // getNetworkStore.
        return userId != null;
    }

    /** The route to a device of the current network. */
    public Route lookup(Device conf) {
        return getNetworkEntry(conf);
    }

    /** The route to a group of the current network. */
    public Route resolveRoute(Group conf) {
        GlobalNetwork net = getCurrentNetwork();
        return net == null || conf == null ? null : net.dispatcher.resolveRoute(conf.groupId);
    }

    public List<Route> findRoutes(UniId netId, UniId targetId) {
        // Routes from the network's own user to targetId, or null when the network is not loaded.
        return getNetworkMessages(netId, targetId);
    }

    public boolean removeNetwork(GlobalNetwork n) {
        // Unregisters the network and deletes its stored config; false only for a null argument.
        if (n != null) {
            return unregisterNetwork(n, true);
        }
        return false;
    }

    void persistData() {
        // Saves every module through CoreData, not just this manager.
        CoreData.getInstance().saveAll();
    }

    boolean setConfigValue(UniId netId, UniId key, String rankKey, Object newValue) {
        // Updates the single column named by rankKey in the stored row for netId and key, through
        // the current user's index, and returns the store's result.
        return getNetworkStore().update(netId, key,
                new PortableOrm.TableMapper.SqlParams().put(rankKey, newValue), (PortableOrm.TableMapper.SqlParams) null);
    }

    public GlobalNetwork getCurrentNetwork() {
        return currentNetwork;
    }

    /**
     * Switching away from a network with pending transactions is refused with false; setting the
     * same network again returns true and does nothing. A real switch drops stale peer states,
     * reloads modules synchronously, then schedules three steps: isRunning after 100 ms, a 6000 ms
     * session-check timeout after 3 s, and a public-network sync after 12 s, each reading
     * currentNetwork when it runs.
     */
    public synchronized boolean setCurrentNetwork(GlobalNetwork n) {
        if (currentNetwork != n) {
            if (currentNetwork != null && currentNetwork.transProcessor.pendingCount() > 0) {
                return false;
            }

            currentNetwork = n;
            removeStaleStates();

            if (currentNetwork != null) { // 切换成功，对应流程

                CoreData.getInstance().moduleHub.reloadModules(); // 同步触发切换模块配置

                TaskScheduler.getInstance().postDelayed(() -> {
                    currentNetwork.isRunning();
                }, 100L);

                TaskScheduler.getInstance().postDelayed(() -> {
                    sessionChecker.setTimeout(6000L);
                }, 3000L);

                TaskScheduler.getInstance().postDelayed(() -> { // 稍后开始公网上线。等待本地网络开始稳定
                    trySyncNetwork(6000L);
                }, 12000L);
            }

        }
        return true;
    }

    public Map<UniId, CommLan.LanInfo> getStates() {
        synchronized (userStates) {
            // Copied under the map's monitor, so later puts and removals do not show in the
            // returned map.
            return BaseSaveable.copyMap(userStates);
        }
    }

    public Map<UniId, GlobalNetwork> getUserNetworks() {
        return getNetworksOfUser(userId);
    }

    public Map<UniId, GlobalNetwork> getNetworksOfUser(UniId user) {
        Map<UniId, GlobalNetwork> nets = new HashMap<>();
        // Iterates a copy of networks, since checkUserOnline may unregister a network while the
        // loop runs; each network where it holds for user goes into a new map.
        for(GlobalNetwork n : new HashMap<>(networks).values()) {
            boolean inside = checkUserOnline(n, user);
            if(inside) {
                nets.put(n.getSelfId(), n);
            }
        }
        return nets;
    }

    /** The stored network configs one user owns (e.g. UniId.MAC_ID's local networks). */
    public List<NetworkInfo2> getNetworkInfos(UniId ownerId) {
        return new NetworkOwnerIndex(new NetworkInfo2(ownerId)).queryByLeft(ownerId);
    }

    public List<NetworkInfo2> getNetConfigs(UniId networkId) {
        // Every stored config for one network id, across owners, from the current user's index.
        return getNetworkStore().listByNetwork(networkId);
    }

    public boolean refreshAll() {
        // Reloads every loaded network with true; always returns true.
        for(GlobalNetwork net : networks.values()) {
            net.reloadNetwork(true);
        }
        return true;
    }

    void forgetUser(UniId user) {
        NetworkOwnerIndex noi = getNetworkStore();
        List<NetworkInfo2> nis = noi.listAll();
        // Each stored config that lists user as a member has its sync state reset and is removed
        // from the store; this method leaves the loaded networks map as it is.
        for(NetworkInfo2 ni : nis) {
            if(ni.isMember(user)) {
                ni.resetSyncState();
                noi.remove(ni.ownerId, ni.networkId);
            }
        }
    }

    public GlobalNetwork getNetwork(UniId netId) {
        // Looks only at loaded networks; a config that is stored but not loaded gives null.
        return networks.get(netId);
    }

}
