/*
 * Routes communication requests and LAN lookups to one of five channel slots, and the constructor
 * fills only slot 2 (a NetManager) and slot 4 (a MeshManager). Requests choose a slot by their
 * address type through addrTypeIndex, route configs choose one by their lanType through channelOf,
 * and lookups by UniId scan the slots in index order. Each channel's manager, detector and link
 * events are forwarded to this object's listener holders. notifyState folds channel state changes
 * into a single state code for StateListener callbacks. The inner Ticker passes detector
 * operations on to every channel's detector and throttles timeout updates; getConfig and the
 * session checker both act through it.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.up.frame.network.DeviceTimers.RouteConfig;
import com.ws.utils.CallbackHolder;
import com.ws.utils.Util;

/**
 * 通讯管理器
 */
public final class CommManager extends CommManager2
implements BaseStorage
{

    //======== Constants ========
    private final static String TAG3 = CommManager.class.getSimpleName();


    //======== Variables ========
    private CommManager2[] channels = new CommManager2[5];
    
    private UniId uniId = null;

    /**
     * Maps a CommAddr.addrType to a channel slot: 0 to 1, 1 to 4, 2 to 2 and 3 to 3. For example,
     * addrType 1 resolves to the MeshManager in slot 4, while addrType 0 or 3 lands on an empty
     * slot and so yields a null handler. An addrType outside 0..3 throws
     * ArrayIndexOutOfBoundsException in channelFor.
     */
    private final int addrTypeIndex[] = {1, 4, 2, 3};
    {
        if (addrTypeIndex.length != 4) {
            throw new IndexOutOfBoundsException("addrToSvrMapper must hava a length same to MAX_ADDR_TYPE!");
        }
    }


    //======== Listeners ========
    public static class StateListener {
        /**
         * The default does nothing, so a subclass overrides it to receive both the codes
         * notifyState computes (0, 1, 4, 5) and the raw states that channelListener passes
         * through.
         */
        public void onState(int state) {
        }
    }


    /**
     * Registered on every filled slot by the constructor; relays manager states and LAN state
     * changes to this manager's own listener holders.
     */
    private final ManagerListener channelListener = new ManagerListener() {
        @Override
        public void onState(int state) {
            listeners2.callAll(l -> l.onState(state));
        }

        @Override
        public void onLanState(CommLan connection, int oldInfoState, int newInfoState) {
            listeners.callAll(l -> l.onLanState(connection, oldInfoState, newInfoState));
        }

        // A manager that is not held in any slot gives index -1, which falls to notifyState's
        // default case and reports nothing.
        @Override
        public void onManagerState(CommManager2 manger, int oldState, int newState) {
            // notifyState takes the channel's slot, as parseManagerState passes it
            notifyState(java.util.Arrays.asList(channels).indexOf(manger));
        }
    };


    /**
     * Relays each channel's detector events unchanged to this manager's connListeners, so a
     * subscriber here sees events from all channels.
     */
    private final CommNetworkDetectors.DetectorListener commListener = new CommNetworkDetectors.DetectorListener() {

        @Override
        public void onStateChanged(CommLan.LanInfo connection) {
            connListeners.callAll(l -> l.onStateChanged(connection));
        }

        @Override
        public void onDetectInfo(CommNetworkDetectors.DetectInfo connection, boolean removed) {
            connListeners.callAll(l -> l.onDetectInfo(connection, removed));
        }

        @Override
        public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo device) {
            connListeners.callAll(l -> l.onDeviceFound(device));
        }
    };


    public final CallbackHolder<StateListener> listeners2 = new CallbackHolder<>();


    //======== Constructor ========
    public CommManager(StateListener listener, UniId uniId) {
        listeners2.add(listener);

        this.uniId = uniId;

        // The LAN port comes from the system property ws.lan.port and defaults to 28168. Slots 0,
        // 1 and 3 stay null, so every lookup that lands on them yields null.
        channels[2] = new NetManager(Integer.getInteger("ws.lan.port", 28168));
        channels[4] = new MeshManager();

        // Hooks all three listener kinds onto each filled slot; null slots are skipped here and in
        // every other loop over channels.
        for (CommManager2 ch : channels) {
            if (ch != null) {
                ch.addListener(channelListener);
                ch.connListeners.add(commListener);
                ch.linkEventListeners.add(linkListener);
            }
        }
    }


    /**
     * A null request gives a null handler, so submit does nothing and sendForward and sendReverse
     * return false.
     */
    private final CommManager2 handlerFor(CommRequest request) {
        return request == null ? null : channelFor(request.addr);
    }


    /**
     * The public callers getLink and findLink reject a null addr before calling this.
     */
    private final CommManager2 channelFor(CommAddr addr) {
        int cidx = addrTypeIndex[addr.addrType];
        final CommManager2 ch = channels[cidx];
        return ch;
    }


    /**
     * Takes a channel slot and reports one combined state. Slots 0, 1 and 4 form one group and
     * slots 2 and 3 another, and each group picks the first filled slot in a fixed order of
     * preference.
     */
    private void notifyState(int oldChannelState) {
        // 7 means there is no state to report
        int parentState = 7;
        CommManager2 ch;
        switch (oldChannelState) {
        case 0:
        case 1:
        case 4:
            // Slot 4 tries channels[4] first and slot 0 tries channels[0], and both fall back to
            // channels[1]; slot 1 goes straight to channels[1].
            ch = oldChannelState == 4 ? channels[4] : null;
            if (ch == null && oldChannelState != 1) {
                ch = channels[0];
            }
            if (ch == null) {
                ch = channels[1];
            }
            if (ch != null) {
                // Channel state 1 becomes 0, and states 2 or 3 become 1. For example, a
                // MeshManager in state 2 reported for slot 4 gives onState(1). Any other state
                // leaves 7, so nothing is sent.
                switch (ch.getState()) {
                case 1:  parentState = 0; break;
                case 2:
                case 3:  parentState = 1; break;
                default: break;
                }
            }
            break;
        case 2:
        case 3:
            // Slot 2 tries channels[2] and then channels[3]; slot 3 uses channels[3] only, which
            // the constructor leaves null.
            ch = oldChannelState == 2 ? channels[2] : null;
            if (ch == null) {
                ch = channels[3];
            }
            if (ch != null) {
                // The same mapping shifted by 4: state 1 gives 4, and states 2 or 3 give 5. For
                // example, the NetManager in state 1 yields onState(4).
                switch (ch.getState()) {
                case 1:  parentState = 4; break;
                case 2:
                case 3:  parentState = 5; break;
                default: break;
                }
            }
            break;
        default:
            break;
        }
        if (parentState != 7) {
            // Copied into a final local because the lambda needs an effectively final value.
            final int state = parentState;
            listeners2.callAll(l -> l.onState(state));
        }
    }


    //======== Data Access ========
    private CommManager2 channelAt(int i) {
        // Out-of-range indices give null instead of throwing, so tickChannel with an unknown type
        // returns false.
        return i < 0 || i >= 5 ? null : channels[i];
    }


    @Override
    public CommNetworkDetectors.NetworkDetector getConfig() {
        return ticker;
    }


    @Override
    public CommLink getLink(CommAddr addr) {
        if (addr == null)  return null;
        CommManager2 m = channelFor(addr);
        return m == null ? null : m.getLink(addr);
    }


    @Override
    public CommLan getLan(UniId uniId) {
        return findConnection(uniId);
    }


    /**
     * Makes the same throttled call as refreshSessions but discards the result.
     */
    public void tick(long timeout) {
        ticker.setTimeout(timeout);
    }


    public void tickChannel(long timout, int type) {
        ticker.tickChannel(timout, type);
    }


    @Override
    public void submit(CommRequest req) {
        CommManager2 m = handlerFor(req);
        if (m != null) {
            // A request with no matching channel is dropped without any notice to the caller.
            m.submit(req);
        }
    }


    @Override
    public boolean sendReverse(CommRequest req, CommLink.SendListener listener) {
        CommManager2 m = handlerFor(req);
        return m != null && m.sendReverse(req, listener);
    }


    @Override
    public boolean addLan(RouteConfig routeInfo) {
        // A null route counts as success. Otherwise the route is passed on only when some channel
        // already holds a connection for its lanId. It then goes to the channel chosen by lanType,
        // which need not be the one holding that connection. With no existing connection, or no
        // channel for the type, the result is false.
        if (routeInfo == null)  return true;
        CommLan existingConn = findConnection(routeInfo.lanId);
        if (existingConn != null) {
            CommManager2 ch = channelOf(routeInfo);
            if (ch != null) {
                return ch.addLan(routeInfo);
            }
        }
        return false;
    }


    @Override
    public CommLink findLink(CommAddr addr) {
        if (addr == null)  return null;
        CommManager2 m = channelFor(addr);
        return m == null ? null : m.findLink(addr);
    }


    @Override
    public CommLan createLan(RouteConfig routeInfo) {
        if (routeInfo == null)  return null;
        // Creates a LAN only when no channel holds a connection for lanId. The return value is
        // whatever the following lookup finds, so an existing connection comes back unchanged, and
        // a lanType with no channel gives null.
        CommLan existingConn = findConnection(routeInfo.lanId);
        if (existingConn == null) {
            CommManager2 ch = channelOf(routeInfo);
            if (ch != null) {
                ch.createLan(routeInfo);
            }
        }
        return getLan(routeInfo.lanId);
    }


    public void setUniId(UniId uniId) {
        this.uniId = uniId;
    }


    public boolean scan(long timeout) {
        return ticker.scanFor(timeout);
    }


    /** With no link online: starts every channel's detector and scans. */
    public void goOnline(long timeout) {
        // start runs on each channel's detector before the scan begins, and the scan's result is
        // not returned.
        ticker.start();
        ticker.scanFor(timeout);
    }


    /** Queries all peers of one channel. */
    public boolean queryAll(long timeout, int type) {
        return ticker.tickChannel(timeout, type);
    }


    /** Refreshes the channels' sessions (the heartbeat). */
    public boolean refreshSessions(long timeout) {
        return ticker.setTimeout(timeout);
    }


    public Ticker getActive() {
        return ticker;
    }


    public CommLink.SessionChecker getSessionChecker() {
        return sessionChecker;
    }


    /**
     * Sessions are kept by the channels' detectors: a check is a scan, a timeout a heartbeat; a
     * network has a session while a channel holds a connection to it.
     */
    private final CommLink.SessionChecker sessionChecker = new CommLink.SessionChecker() {
        @Override
        public boolean isIdle() {
            // Idle only when every filled slot reports isEnabled as false.
            for (CommManager2 c : channels) {
                if (c != null && c.isEnabled()) return false;
            }
            return true;
        }

        @Override
        public boolean checkNow(long timeout) {
            return ticker.scanFor(timeout);
        }

        @Override
        public boolean checkSession(CommLink.SessionInfo session) {
            // A session counts as live while any channel holds a LAN for its networkId; a null
            // session is never live.
            return session != null && findConnection(session.networkId) != null;
        }

        @Override
        public boolean setTimeout(long timeout) {
            // Goes through Ticker's throttle, so it returns false when the throttle refuses.
            return ticker.setTimeout(timeout);
        }
    };


    @Override
    public boolean sendForward(CommRequest req, CommLink.SendListener listener) {
        CommManager2 m = handlerFor(req);
        return m != null && m.sendForward(req, listener);
    }


    public CommManager2 channelOf(RouteConfig connection) {
        if (connection == null) return null;
        int channel;
        // lanType 1 maps to slot 4, 2 to slot 2 and 3 to slot 3. The value 5 marks any other type
        // and returns null, as lanType 3 does while slot 3 is empty.
        switch (connection.lanType) {
        case 1:
            channel = 4;
            break;
        case 2:
            channel = 2;
            break;
        case 3:
            channel = 3;
            break;
        default:
            channel = 5;
        }
        return channel == 5 ? null : channels[channel];
    }


    @Override
    protected boolean isEnabled() {
        // Reports enabled regardless of the state of its channels.
        return true;
    }


    @Override
    public boolean parseManagerState() {
        // Reports slots 0 to 4 in turn, so one call can fire several onState callbacks. With the
        // constructor's channels, only slots 2 and 4 produce a report.
        for (int chType = 0; chType < 5; ++chType) {
            notifyState(chType);
        }
        return true;
    }


    public boolean isOnline(UniId uniId) {
        CommLan connection = getLan(uniId);
        // Online means a LAN exists for uniId and addLan accepts that LAN's own config, which
        // sends the config to the channel its lanType selects.
        return connection != null && addLan(connection.config);
    }


    /**
     * Find the first connection on any channel.
     */
    public CommLan findConnection(UniId uniId) {
        if (uniId != null) {
            // Slots are searched in index order, so slot 2 wins over slot 4 when both hold a LAN
            // for the same id.
            for (CommManager2 c : channels) {
                if (c != null) {
                    CommLan connection = c.getLan(uniId);
                    if (connection != null) {
                        return connection;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Find first channel contains a connection to specified peer.
     * @return null if not found
     */
    public CommManager2 findChannel(UniId uniId) {
        if (uniId != null) {
            // Uses the same order as findConnection, so it returns the channel whose LAN
            // findConnection would return.
            for (CommManager2 c : channels) {
                if (c != null && c.getLan(uniId) != null) {
                    return c;
                }
            }
        }
        return null;
    }


    /* Network Detector */


    public final Ticker ticker = new Ticker();

    public class Ticker extends CommNetworkDetectors.NetworkDetector {

        /**
         * Built with 3000L and shared by every setTimeout through this Ticker, including calls
         * from tick, refreshSessions and the session checker.
         */
        private Util.Throttle throttle = new Util.Throttle(3000L);

        @Override
        public boolean start() {
            // The channel detectors' results are ignored; start, like scanFor, always returns
            // true.
            for (CommManager2 m : channels) {
                if (m != null) {
                    m.getConfig().start();
                }
            }
            return true;
        }

        @Override
        public boolean scanFor(long timeout) {
            for (CommManager2 m : channels) {
                if (m != null) {
                    m.getConfig().scanFor(timeout);
                }
            }
            return true;
        }


        public boolean refresh(long timeout) {
            return scanFor(timeout);
        }


        public boolean tickChannel(long timout, int type) {
            // type is a slot index, not a lanType or addrType. This path bypasses the throttle,
            // and an empty or out-of-range slot returns false.
            final CommManager2 channel = CommManager.this.channelAt(type);
            return channel != null && channel.getConfig().setTimeout(timout);
        }


        @Override
        public boolean isMatched(CommNetworkDetectors.DetectInfo dev) {
            // Global detect info is judged by slot 4's detector and role detect info by slot 2's;
            // any other kind is never matched.
            if (dev instanceof CommNetworkDetectors.GlobalDetectInfo) {
                return channels[4].getConfig().isMatched(dev);
            }
            else if (dev instanceof CommNetworkDetectors.RoleDetectInfo) {
                return channels[2].getConfig().isMatched(dev);
            }
            return false;
        }

        @Override
        public boolean setTimeout(long timeout) {
            // When the throttle refuses, no channel is touched and false is returned. When it
            // grants, each filled slot's detector gets the timeout, and the result is true
            // whatever the detectors return.
            if (throttle.tryAcquire()) {
                for (CommManager2 m : channels) {
                    if (m != null) {
                        m.getConfig().setTimeout(timeout);
                    }
                }
                return true;
            }
            return false;
        }

    }

    /**
     * Unlike addLan, this sends the route to the first channel that already holds a LAN for its
     * lanId, not to the one its lanType selects; routes for unknown LANs are ignored.
     */
    public final NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onRouteAdded(GlobalNetwork net, RouteConfig routeInfo) {
            if (routeInfo != null) {
                CommLan conn = findConnection(routeInfo.lanId);
                CommManager2 ch = conn == null ? null : findChannel(routeInfo.lanId);
                if (ch != null) {
                    ch.addLan(routeInfo);
                }
            }
        }
    };

}
