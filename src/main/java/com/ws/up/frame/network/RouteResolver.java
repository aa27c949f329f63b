/*
 * Chooses how to reach a device or a group from a source device. selectRoute lists the
 * destination's live host entries and pairs each with the source's entry for the same lan. It
 * prefers a direct route, then a relayed one, then an indirect route through a role-2 lan member,
 * and last the gateway address held in gatewayAddrCache. TimedCaches built with a 5000 ms setting
 * keep candidate lists, per device-and-lan entries and hop counts, so repeated lookups reuse
 * earlier answers. resolveRoutes spreads a group destination over its members, and
 * resolveRouteEntry calls back into resolveRoute for relay hops. When nothing resolves, a link
 * refresh gated by a 60000 ms timer is posted to the TaskScheduler.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.CommLink;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.Pair;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves routes against one GlobalNetwork on the caller's thread; only the gateway listener
 * removal and the link refresh are posted to the TaskScheduler.
 */
public class RouteResolver {
    private static final String TAG = RouteResolver.class.getSimpleName();

    /**
     * One way to reach a destination: destAddr is the target, routeAddr is the hop the target is
     * reached through, and directAddr is the address the route starts at; routeType records which
     * constructor or selection branch produced it.
     */
    public static class Route {
        // 0 and 16 are direct routes; 1, 17, 18 and 33 go through a relay
        public int routeType;
        public CommAddr directAddr;
        public CommAddr routeAddr;
        public CommAddr destAddr;

        /**
         * Single-address form: all three addresses are the same object, with type 0 when direct
         * and 1 otherwise.
         */
        public Route(boolean isDirect, CommAddr addr) {
            routeType = isDirect ? 0 : 1;
            directAddr = addr;
            routeAddr = addr;
            destAddr = addr;
        }

        /**
         * Two-hop form: directAddr and routeAddr are both the relay hop, with type 16 when direct
         * and 17 otherwise.
         */
        public Route(boolean isDirect, CommAddr destAddr, CommAddr routeAddr) {
            routeType = isDirect ? 16 : 17;
            this.routeAddr = routeAddr;
            directAddr = routeAddr;
            this.destAddr = destAddr;
        }

        /**
         * Three-address form, always type 33, for routes whose starting address differs from the
         * relay hop.
         */
        public Route(CommAddr destAddr, CommAddr directAddr, CommAddr routeAddr) {
            routeType = 33;
            this.routeAddr = routeAddr;
            this.destAddr = destAddr;
            this.directAddr = directAddr;
        }


        /**
         * At most one of isDirect and isRelayed holds for the six listed types, and any other
         * routeType value makes both false.
         */
        public boolean isDirect() {
            return routeType == 0 || routeType == 16;
        }

        public boolean isRelayed() {
            return routeType == 1 || routeType == 17 || routeType == 18 || routeType == 33;
        }

        @Override
        public String toString() {
            return "{ routeType:" + routeType + ", directAddr:" + directAddr
                    + ", routeAddr:" + routeAddr + ", destAddr:" + destAddr + "}";
        }
    }

    public GlobalNetwork network;
    /**
     * Gates scheduleRefresh, which posts a refresh only when this 60000 ms timeout reports
     * expired.
     */
    private Util.Timeout refreshTimer = new Util.Timeout(60000L);
    private long retryDelay = 3000;
    /**
     * Link and listener from the last successful gateway lookup, kept so the next lookup can
     * detach the old listener before attaching a new one.
     */
    private CommLink gatewayLink;
    private CommLink.LinkListener gatewayListener;

    public RouteResolver(GlobalNetwork network) {
        this.network = network;
    }

    /**
     * Builds the gateway address from SysConfig.serverHost on port 28108 and returns it only if
     * commLink already has a link for it; otherwise the value is null, and selectRoute then has no
     * gateway fallback.
     */
    private Util.CachedValue<CommAddr> gatewayAddrCache = new Util.CachedValue<>(null, 30000L, 3000L, (addr) -> {
        CommAddr res = null;
        DeviceTimers.LanEntry r = network.getHostInLan(UniId.STAMP_ID, SysConfig.appUniId);
        if (r != null) {
            CommAddr lastAddr = r.hostAddr;
        }

        CommAddr gatewayAddr;
        // Any Throwable while building the address makes this lookup yield null instead of
        // propagating.
        try {
            gatewayAddr = new CommAddr(new CommAddr.IpAddr(SysConfig.serverHost, 28108), 2);
            gatewayAddr.setTarget(36352, UniId.STAMP_ID, SysConfig.appUniId);
        } catch (Throwable ec) {
            return res;
        }

        CommLink link = CoreData.getInstance().commLink.findLink(gatewayAddr);
        if (link != null) {
            // Only one listener stays attached, so a state change on a previous gateway link
            // cannot invalidate the value produced for the current one.
            if (gatewayLink != null && gatewayListener != null) {
                gatewayLink.removeListener(gatewayListener);
            }
            CommLink.LinkListener listener = new CommLink.LinkListener() {
                @Override
                public void onStateChanged(CommAddr peer, int state, int reason) {
                    // any state other than 4 drops the cached gateway address
                    if (state != 4) {
                        // Invalidating makes the next get rebuild the address and attach a
                        // listener to whichever link is found then.
                        RouteResolver.this.gatewayAddrCache.invalidate();
                        // Removal of this listener is deferred to the scheduler instead of
                        // happening inside its own callback.
                        TaskScheduler.getInstance().post(() -> link.removeListener(this));
                    }
                }
            };
            link.addListener(listener);
            gatewayLink = link;
            gatewayListener = listener;
            res = gatewayAddr;
        }
        return res;
    });

    /**
     * The supplied function returns null, so callers such as listCandidates compute a missing
     * value themselves and put it.
     */
    Util.TimedCache<UniId, List<DeviceTimers.LanEntry>> routeListCache = new Util.TimedCache<>(5000L, 3000L, 128, (key, val, params) ->
            null);

    /**
     * Keyed by the device id string followed directly by the lan id string, as built in
     * findRouteEntry.
     */
    Util.TimedCache<String, DeviceTimers.LanEntry> routeCache = new Util.TimedCache<>(5000L, 3000L, 128, (key, val, params) ->
            null);

    /**
     * Holds getHopCount results, zero included.
     */
    Util.TimedCache<UniId, Integer> hopCountCache = new Util.TimedCache<>(5000L, 3000L, 128, (key, val, params) ->
            null);


    /**
     * When false, scheduleRefresh posts nothing.
     */
    boolean enabled = true;

    /**
     * Takes the host address of the first lan from listOnlineLinks via duplicate() and targets it
     * at the device's short id, the device id and that lan's id; null when the list is empty.
     */
    private CommAddr firstSAddr(GlobalNetwork network, DeviceTimers.Device dev) {
        CommAddr res = null;
        List<GlobalNetwork.LanConfState> lansOnline = network.listOnlineLinks();
        if (lansOnline.size() > 0) {
            CommLan lan = lansOnline.get(0).lan;
            res = lan.getHostAddr().duplicate();
            res.setTarget(dev.shortId, dev.devId, lan.getId());
        }
        return res;
    }

    /**
     * Builds a group's address on a lan. lanType 1 gives CommAddr(4, null, 1, shortId); lanType 2
     * uses copy() of the host entry's IP with type 2. Any other lanType, or a host with no IP,
     * yields null.
     */
    private CommAddr buildDirectAddr(DeviceTimers.RouteConfig lanConf, DeviceTimers.Group group, DeviceTimers.LanEntry hostInLan) {
        CommAddr res = null;
        switch (lanConf.lanType) {
            case 1: {
                res = new CommAddr(4, null, 1, group.shortId);
                break;
            }

            case 2: {
                CommAddr.IpAddr ipAddr = hostInLan.hostAddr.getIpAddr();
                if (ipAddr != null) {
                    res = new CommAddr(ipAddr.copy(), 2);
                }
                break;
            }
        }

        // Every address built here is targeted at the group's short id, group id and the config's
        // lan id.
        if (res != null) {
            res.setTarget(group.shortId, group.groupId, lanConf.lanId);
        }
        return res;
    }

    /**
     * Finds the entry that reaches dev on lanConf's lan. It tries routeCache first, then the
     * network's live host entry, then synthesized entries: direct when linkType is 1, local for
     * the network user on linkType 2, and secondary when the lan id is the app's own id. Each hit
     * is cached under the same key.
     */
    private DeviceTimers.LanEntry findRouteEntry(GlobalNetwork network, DeviceTimers.Device dev, DeviceTimers.RouteConfig lanConf) {
        DeviceTimers.LanEntry res = null;
        // For example, device id "A" and lan id "L" give the key "AL".
        String key = dev.devId.toString() + lanConf.lanId.toString();
        res = routeCache.get(key);
        if (res == null) {
            UniId lanId = lanConf.lanId;
            res = network.getHostInLan(dev.devId, lanId);
            if (res != null && res.isAlive()) {
                routeCache.put(key, res);
            } else {
                if (lanConf.linkType == 1) {
                    res = findDirectEntry(network, dev);
                    if (res != null) {
                        routeCache.put(key, res);
                        return res;
                    }
                }

                if (dev.role == 0 && dev.devId.equals(network.getNetworkUserId()) && lanConf.linkType == 2) {
                    res = findLocalEntry(network, dev);
                    if (res != null) {
                        routeCache.put(key, res);
                        return res;
                    }
                }

                if (SysConfig.appUniId.equals(lanId)) {
                    res = findSecondaryEntry(network, dev);
                    if (res != null) {
                        routeCache.put(key, res);
                        return res;
                    }
                }

                // A non-alive entry from getHostInLan ends up here, so it is neither cached nor
                // returned.
                res = null;
            }
        }

        return res;
    }

    /**
     * Builds a route to group through the host dstId. The lan config is looked up again by the
     * found entry's lan id, which can differ from lanConf1. Only lanType 1 yields a route: a
     * type-0 route for the network user itself, otherwise a type-33 route that starts at the
     * direct address of the first resolvable route.
     */
    private Route resolveRouteEntry(UniId dstId, DeviceTimers.Group group, DeviceTimers.RouteConfig lanConf1) {
        Route res = null;
        DeviceTimers.Device dstDev = network.getDeviceOrSelf(dstId);
        DeviceTimers.LanEntry hostInLan = dstDev != null ? findRouteEntry(network, dstDev, lanConf1) : null;
        DeviceTimers.RouteConfig lanConf = null;
        // Without a known device and an entry for this destination and lan, no route is built.
        if (hostInLan != null && (lanConf = network.getLanConfig(hostInLan.lanId)) != null) {
            switch (lanConf.lanType) {
                case 1: {
                    CommAddr directAddr = buildDirectAddr(lanConf, group, hostInLan);
                    if (!dstId.equals(network.getNetworkUserId())) {
                        List<UniId> shorts = new ArrayList<>(network.getLinkedDeviceIds(dstId));
                        // dstId is tried before its linked devices, and the first one with a route
                        // wins.
                        shorts.add(0, dstId);
                        for (UniId routeDevId : shorts) {
                            // Goes back through resolveRoute, so each hop is selected from the
                            // network user with gateway fallbacks allowed.
                            Route wanRoute = resolveRoute(routeDevId);
                            if (wanRoute != null) {
                                res = new Route(directAddr, wanRoute.directAddr, hostInLan.hostAddr);
                                break;
                            }
                        }

                    } else {
                        res = new Route(true, directAddr, directAddr);
                        // The two-address constructor gives 16 for direct; the type is set to 0
                        // here.
                        res.routeType = 0;
                    }
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Gateway address from the cache, or null when commLink has no link to the gateway.
     */
    private CommAddr defaultAddr() {
        return gatewayAddrCache.get();
    }

    /**
     * Same construction as firstSAddr, drawing on listOnlineLinksTypeFour; used by
     * findSecondaryEntry.
     */
    private CommAddr buildWAddr(GlobalNetwork network, DeviceTimers.Device dev) {
        CommAddr res = null;
        List<GlobalNetwork.LanConfState> lansOnline = network.listOnlineLinksTypeFour();
        if (lansOnline.size() > 0) {
            CommLan lan = lansOnline.get(0).lan;
            res = lan.getHostAddr().duplicate();
            res.setTarget(dev.shortId, dev.devId, lan.getId());
        }
        return res;
    }

    /**
     * Same construction as firstSAddr, drawing on listOnlineLocalLinks; used by findLocalEntry.
     */
    private CommAddr buildVAddr(GlobalNetwork network, DeviceTimers.Device dev) {
        CommAddr res = null;
        List<GlobalNetwork.LanConfState> lansOnline = network.listOnlineLocalLinks();
        if (lansOnline.size() > 0) {
            CommLan lan = lansOnline.get(0).lan;
            res = lan.getHostAddr().duplicate();
            res.setTarget(dev.shortId, dev.devId, lan.getId());
        }
        return res;
    }

    /**
     * Called only when selectRoute ends with no route at all.
     */
    private void scheduleRefresh() {
        if (enabled && refreshTimer.isExpired())
            TaskScheduler.getInstance().post(() -> {
                CoreData.getInstance().commLink.getActive().refresh(retryDelay);
            });
    }


    /**
     * Synthesizes an entry for a role 3 device with linkType 1, or for the network user as role 0,
     * from firstSAddr; null in other cases or when no lan is online.
     */
    private DeviceTimers.LanEntry findDirectEntry(GlobalNetwork network, DeviceTimers.Device dev) {
        DeviceTimers.LanEntry res = null;
        if ((dev.role == 3 && dev.linkType == 1) ||
                (dev.role == 0 && dev.devId.equals(network.getNetworkUserId()))) {

            CommAddr sAddr = firstSAddr(network, dev);
            if (sAddr != null) {
                res = network.makeHostInLan(sAddr, dev.devId);
            }
        }

        return res;
    }

    /**
     * Like findDirectEntry, but for role 2 with linkType 2 or the network user, and addressed
     * through buildWAddr.
     */
    private DeviceTimers.LanEntry findSecondaryEntry(GlobalNetwork network, DeviceTimers.Device dev) {
        DeviceTimers.LanEntry res = null;
        if ((dev.role == 2 && dev.linkType == 2) ||
                (dev.role == 0 && dev.devId.equals(network.getNetworkUserId()))) {

            CommAddr sAddr = buildWAddr(network, dev);
            if (sAddr != null) {
                res = network.makeHostInLan(sAddr, dev.devId);
            }
        }

        return res;
    }

    /**
     * Only the network user gets a local entry, addressed through buildVAddr.
     */
    private DeviceTimers.LanEntry findLocalEntry(GlobalNetwork network, DeviceTimers.Device dev) {
        DeviceTimers.LanEntry res = null;
        if (dev.role == 0 && dev.devId.equals(network.getNetworkUserId())) {
            CommAddr sAddr = buildVAddr(network, dev);
            if (sAddr != null) {
                res = network.makeHostInLan(sAddr, dev.devId);
            }
        }
        return res;
    }

    /**
     * Returns dev's live host entries, topped up with synthesized direct, local or secondary
     * entries when dev's role calls for a kind that is missing, and caches the list per device. A
     * null device gets a new empty list that is not cached.
     */
    private List<DeviceTimers.LanEntry> listCandidates(GlobalNetwork network, DeviceTimers.Device dev) {
        List<DeviceTimers.LanEntry> res;

        if (dev == null) {
            res = new ArrayList<>();

        } else {
            res = routeListCache.get(dev.devId);
            if (res == null) {
                res = network.getDeviceHosts(dev.devId);

                // Stepping i back after a removal keeps the next element from being skipped: with
                // [dead, dead, live] both dead entries go and the loop ends with i at 1.
                for (int i = 0; i < res.size(); i++) {
                    if (res.get(i) == null || !res.get(i).isAlive()) {
                        res.remove(i--);
                    }
                }

                // Self (role 0 and the network user) needs all three kinds; role 3 with linkType 1
                // needs direct; any role 2 device needs secondary.
                boolean needDirect = false, needSecondary = false, needLocal = false;
                boolean isSelf = dev.role == 0 && dev.devId.equals(network.getNetworkUserId());

                if ((dev.role == 3 && dev.linkType == 1) || isSelf)
                    needDirect = true;

                if (dev.role == 2 || isSelf)
                    needSecondary = true;

                if (isSelf)
                    needLocal = true;

                if (needDirect || needSecondary || needLocal) {
                    // Kinds that are not needed start as already present, so they never trigger
                    // synthesis.
                    boolean hasDirect = !needDirect, hasSecondary = !needSecondary, hasLocal = !needLocal;
                    for (DeviceTimers.LanEntry r : res) {
                        if (!hasDirect || !hasSecondary) {
                            if (r.hostAddr != null && r.isAlive()) {
                                // A hostAddr type of 1 counts as direct and type 2 as local, and
                                // an entry on the app's own lan id counts as secondary.
                                if (r.hostAddr.getType() == 1)
                                    hasDirect = true;

                                if (r.hostAddr.getType() == 2)
                                    hasLocal = true;

                                if (SysConfig.appUniId.equals(r.lanId))
                                    hasSecondary = true;
                            }
                        }

                        if (hasDirect && hasSecondary && hasLocal)
                            break;
                    }

                    // Each missing kind is prepended in the order secondary, local, direct, so the
                    // list starts direct, local, secondary, ahead of the network's own entries.
                    if (!hasSecondary) {
                        DeviceTimers.LanEntry eSecondary = findSecondaryEntry(network, dev);
                        if (eSecondary != null) {
                            res.add(0, eSecondary);
                        }
                    }

                    if (!hasLocal) {
                        DeviceTimers.LanEntry eLocal = findLocalEntry(network, dev);
                        if (eLocal != null) {
                            res.add(0, eLocal);
                        }
                    }

                    if (!hasDirect) {
                        DeviceTimers.LanEntry eDirect = findDirectEntry(network, dev);
                        if (eDirect != null) {
                            res.add(0, eDirect);
                        }
                    }
                }

                routeListCache.put(dev.devId, res);
            }
        }

        return res;
    }

    /**
     * Takes the hop count from the network and raises a zero to 1 when a direct or secondary entry
     * can be synthesized. The result is cached even when it is zero, and zero makes selectRoute
     * and resolveRoutes give up for that source.
     */
    private int getHopCount(GlobalNetwork network, DeviceTimers.Device dev) {
        int res = 0;

        Integer val = hopCountCache.get(dev.devId);
        if (val != null) res = val;
        else {
            res = network.getHopCount(dev.devId);
            if (res == 0) {
                DeviceTimers.LanEntry eDirect = findDirectEntry(network, dev);
                if (eDirect != null) {
                    res = 1;
                } else {
                    DeviceTimers.LanEntry eSecondary = findSecondaryEntry(network, dev);
                    if (eSecondary != null) res = 1;
                }
            }

            hopCountCache.put(dev.devId, res);
        }

        return res;
    }

    /**
     * Resolves from the network user with relay and gateway fallbacks allowed.
     */
    public Route resolveRoute(UniId dstId) {
        return resolveRouteLocal(dstId, false);
    }

    /**
     * With direct_OR_relay true, selectRoute returns only a direct or a plain relayed route and
     * never uses the gateway or the indirect search.
     */
    public Route resolveRouteLocal(UniId dstId, boolean direct_OR_relay) {
        int dstShortId = network.getShortId(dstId);
        // Both bounds are 32767, so only a short id of exactly 32767 is rejected.
        if (32767 <= dstShortId && dstShortId <= 32767) {
            throw new IllegalArgumentException("Cannot resolve group(device available only) in ResolveRouteLocal(): " + dstId + ", shortId invalid: " + dstShortId);
        }

        return selectRoute(network.getNetworkUserId(), dstId, direct_OR_relay);
    }

    /**
     * Resolves routes from srcId to each member of group dstId. Returns null when the source is
     * unknown or has hop count 0, and otherwise a list that may be empty.
     */
    public List<Route> resolveRoutes(UniId srcId, UniId dstId, boolean direct_OR_relay) {
        List<Route> res = null;

        DeviceTimers.Device srcDev = network.getDeviceOrSelf(srcId);
        if (srcDev != null) {
            if (getHopCount(network, srcDev) == 0)
                srcDev = null;

            if (srcDev != null) {
                res = new ArrayList<>();

                List<DeviceTimers.GroupMap> dstGroups = null;

                // Above 8 members, the group maps are replaced by one synthetic map per distinct
                // role-3 host across all lan configs, each carrying the group's short id. For
                // example, 10 members on lans whose role-3 hosts are A, A and B yield two maps,
                // for A and B.
                if (network.getGroupMemberCount(dstId) > 8) {
                    dstGroups = new ArrayList<>();
                    int dstShortId = network.getShortId(dstId);

                    List<DeviceTimers.RouteConfig> lans = network.listLanConfigs();
                    Set<UniId> devIds = new TreeSet<>();
                    for (DeviceTimers.RouteConfig lan : lans) {
                        DeviceTimers.LanEntry r = network.findHostByRole(lan.lanId, 3);
                        if (r != null && !devIds.contains(r.hostId)) {
                            devIds.add(r.hostId);
                            DeviceTimers.GroupMap groupMap = new DeviceTimers.GroupMap(network.getSelfId());
                            groupMap.devId = r.hostId;
                            groupMap.groupIdx = -1;
                            groupMap.shortId = dstShortId;
                            groupMap.lastUpdateUtc = 0;

                            dstGroups.add(groupMap);
                        }
                    }

                } else {
                    dstGroups = new ArrayList<>(network.getGroupMaps(dstId));
                }

                if (dstGroups.size() != 0) {
                    List<DeviceTimers.GroupMap> needResolveGroups = new ArrayList<>();
                    Map<UniId, DeviceTimers.RouteConfig> needResolveDevs = new HashMap<>();
                    DeviceTimers.Group group = network.getGroup(dstId);

                    // For each member, the first live candidate marks its lan for resolution, and
                    // dead candidates met before it are invalidated in the network. Members whose
                    // candidates are all dead are queued for per-device routing, and members with
                    // no candidates are dropped.
                    for (DeviceTimers.GroupMap gm : dstGroups) {
                        DeviceTimers.Device gmDev = network.getDeviceOrSelf(gm.devId);
                        List<DeviceTimers.LanEntry> dstCandidates = listCandidates(network, gmDev);

                        if (dstCandidates.size() != 0) {
                            boolean needResolve = true;

                            for (DeviceTimers.LanEntry candidate : dstCandidates) { // 先选一个dstLanId
                                if (!candidate.isAlive()) {
                                    network.invalidateHostInLan(candidate);
                                    continue;
                                }

                                // needResolveDevs is keyed by lan id, so members that share a lan
                                // produce one route for that lan rather than one per member.
                                if (!needResolveDevs.containsKey(candidate.lanId)) {
                                    if (network.getLanConfig(candidate.lanId) != null)
                                        needResolveDevs.put(candidate.lanId, network.getLanConfig(candidate.lanId));
                                }
                                needResolve = false;

                                break;
                            }

                            if (needResolve) {
                                needResolveGroups.add(gm);
                            }
                        }
                    }

                    // For each lan, the self device's entry there is preferred, otherwise the
                    // lan's first host; that host's id becomes the destination passed to
                    // resolveRouteEntry.
                    for (DeviceTimers.RouteConfig lan : needResolveDevs.values()) {
                        DeviceTimers.LanEntry hostInLan = findRouteEntry(network, network.getSelfDevice(), lan);
                        if (hostInLan == null) {
                            List<DeviceTimers.LanEntry> rs = network.getLanHosts(lan.lanId);
                            if (rs.size() > 0)
                                hostInLan = rs.get(0);
                        }

                        Route dst = hostInLan != null ? resolveRouteEntry(hostInLan.hostId, group, lan) : null;
                        if (dst != null) {
                            res.add(dst);
                        }
                    }

                    for (DeviceTimers.GroupMap gm : needResolveGroups) {
                        // Fallback for queued members: the route stored on the member's device
                        // entry, added as is.
                        Route dstRoute = network.getDeviceEntry(gm.devId).getRoute();
                        if (dstRoute != null) {
                            res.add(dstRoute);
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Picks one route from srcId to dstId. Each destination candidate with a lan config is paired
     * with the source's entry on that lan: a live source entry makes the pair usable now, and a
     * missing one keeps the pair for the indirect search. The order of preference is direct (type
     * 16), relayed (type 18 through the gateway when allowed), indirect through a role-2 member,
     * then the gateway alone (type 33).
     */
    public Route selectRoute(UniId srcId, UniId dstId, boolean direct_OR_relay) {
        Route res = null;

        DeviceTimers.Device srcDev = network.getDeviceOrSelf(srcId);
        DeviceTimers.Device dstDev = network.getDeviceOrSelf(dstId);

        String srcDevName = srcDev != null ? (srcDev.name + "/") : "";
        srcDevName += srcId;
        String dstDevName = dstDev != null ? (dstDev.name + "/") : "";
        dstDevName += dstId;

        // An unknown endpoint, or a source with hop count 0, yields null without any search.
        if (srcDev != null && dstDev != null && getHopCount(network, srcDev) != 0) {
            List<Pair<DeviceTimers.RouteConfig, DeviceTimers.LanEntry>> wlanCanCandidates = new LinkedList<>();
            List<Pair<DeviceTimers.RouteConfig, DeviceTimers.LanEntry>> needResolveCandidates = new LinkedList<>();

            for (DeviceTimers.LanEntry candidate : listCandidates(network, dstDev)) {
                DeviceTimers.RouteConfig dstUpLink = network.getLanConfig(candidate.lanId);
                if (dstUpLink == null) continue;

                DeviceTimers.LanEntry entry = findRouteEntry(network, srcDev, dstUpLink);
                // A pair whose source entry exists but is not alive is dropped entirely.
                if (entry == null) {
                    needResolveCandidates.add(new Pair<>(dstUpLink, candidate));
                    continue;
                }

                if (entry.isAlive()) {
                    network.needsRelay(candidate.lanId);
                    wlanCanCandidates.add(new Pair<>(dstUpLink, candidate));
                }
            }

            if (needResolveCandidates.size() == 0 && wlanCanCandidates.size() == 0) {
                res = null;

            } else {
                Route directRoute = null, relayRoute = null;

                // When several pairs qualify, the last direct one and the last relayed one found
                // are the ones kept.
                for (Pair<DeviceTimers.RouteConfig, DeviceTimers.LanEntry> e : wlanCanCandidates) {
                    DeviceTimers.LanEntry useEntry = e.second;

                    boolean needsRelay = network.needsRelay(e.first.lanId);
                    // Its type is overwritten below, except that a relayed route returned without
                    // the gateway keeps the constructor's 1.
                    Route toWan = new Route(!needsRelay, useEntry.hostAddr);

                    if (!needsRelay) {
                        directRoute = toWan;
                    } else {
                        relayRoute = toWan;
                    }
                }

                if (directRoute != null) {
                    directRoute.routeType = 16;
                    res = directRoute;

                } else {
                    // Read once, before the branches, so the relay case and the indirect case use
                    // the same gateway value.
                    CommAddr defaultAddr = defaultAddr();

                    if (relayRoute != null) {
                        res = relayRoute;

                        // When the gateway may be used, the relayed route keeps its destination,
                        // starts at the gateway address and becomes type 18; with no gateway it
                        // stays type 1.
                        if (!direct_OR_relay) {
                            if (defaultAddr != null) {
                                relayRoute.directAddr = defaultAddr;
                                relayRoute.routeType = 18;
                            }
                        }

                    } else {
                        if (direct_OR_relay) {
                            res = null;

                        } else {
                            Route indirectRoute = null, indirectRoute2 = null;

                            // Indirect search: for each lan the source has no entry on, look for a
                            // role-2 member other than the source that the source can reach,
                            // trying the member first and then its linked devices. The nested
                            // calls pass true, which stops at the relay stage, so this search
                            // never nests further.
                            for (Pair<DeviceTimers.RouteConfig, DeviceTimers.LanEntry> e : needResolveCandidates) {
                                DeviceTimers.RouteConfig wan = e.first;
                                DeviceTimers.LanEntry useEntry = e.second;

                                for (DeviceTimers.LanEntry wanEntry : network.getLanMembers(wan.lanId)) {
                                    // Members whose device reports a link protocol version below 34816
                                    // are skipped; members with no address are still considered.
                                    if (wanEntry.hostAddr != null && network.getDeviceOrSelf(wanEntry.hostId) != null
                                            && network.getDeviceOrSelf(wanEntry.hostId).linkProtVer < 34816)
                                        continue;

                                    DeviceTimers.Device noLinkDev = network.getDeviceOrSelf(wanEntry.hostId);
                                    if (noLinkDev == null || wanEntry.hostId.equals(srcId) || noLinkDev.role != 2)
                                        continue;

                                    Route toNoLinkDev = selectRoute(srcId, wanEntry.hostId, true);
                                    if (toNoLinkDev == null) {
                                        for (UniId devId : network.getLinkedDeviceIds(wanEntry.hostId)) {
                                            toNoLinkDev = selectRoute(srcId, devId, true);
                                            if (toNoLinkDev != null) break;
                                        }
                                    }

                                    if (toNoLinkDev != null) {
                                        // The hop's own lan decides the outcome: a direct hop
                                        // gives a type-16 route, and otherwise the last relayed
                                        // hop is kept as the fallback.
                                        boolean needsRelay = network.needsRelay(toNoLinkDev.directAddr.getLanId());
                                        Route toWan = new Route(!needsRelay, useEntry.hostAddr, toNoLinkDev.directAddr);

                                        if (!needsRelay) {
                                            indirectRoute = toWan;
                                        } else {
                                            indirectRoute2 = toWan;
                                        }
                                    }
                                }
                            }
                            if (indirectRoute != null) {
                                indirectRoute.routeType = 16;
                                res = indirectRoute;

                            } else {
                                for (CommLan.LanInfo portInfo : network.getLanInfoMap().values()) {

                                }

                                // Falls back to a relayed indirect hop, else to a single-address
                                // route to the gateway. Either is used only when a gateway address
                                // exists, and then it starts at the gateway as type 33.
                                Route indirectRoute3 = indirectRoute2 != null ? indirectRoute2 : ((defaultAddr != null) ? (new Route(false, defaultAddr)) : null);

                                if (indirectRoute3 != null && defaultAddr != null) {
                                    indirectRoute3.routeType = 33;
                                    indirectRoute3.directAddr = defaultAddr;
                                    res = indirectRoute3;

                                } else {
                                    // With no route at all, a link refresh is requested so that a
                                    // later call may find one.
                                    scheduleRefresh();

                                    res = null;
                                }

                            }
                        }
                    }
                }
            }
        }

        return res;
    }

}
