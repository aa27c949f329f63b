/*
 * Stand-in for the Wi-Fi network the phone is on, under Robolectric: there is no Wi-Fi there, so
 * NetScanner finds no BSSID and NetManager opens no LAN. This gives the LAN of a route the BSSID info
 * of 127.0.0.1 (the phone's host address on a free port, broadcast to 127.0.0.1) and opens the app's
 * LAN channel on it, so that discovery reaches the device stand-ins listening on 127.0.0.1
 * (LanGateway at ws.lan.peer.port).
 */
package standin;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLan;
import com.ws.up.base.comm.CommManager;
import com.ws.up.base.comm.CommNetworkDetectors;
import com.ws.up.base.comm.LanComm;
import com.ws.up.base.comm.NetManager;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

public final class LoopbackWifi {
    public static final byte[] LOOPBACK = {127, 0, 0, 1};

    private LoopbackWifi() {}

    public static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByAddress(LOOPBACK))) {
            return s.getLocalPort();
        }
    }

    /** The route's LAN opened on 127.0.0.1 by the manager's LAN channel, once it is up (state 3). */
    public static LanComm open(CommManager manager, DeviceTimers.RouteConfig route) throws Exception {
        CommLan.BssidInfo bssid = new CommLan.BssidInfo();
        bssid.uniId = route.lanId;
        bssid.hostAddr = new CommAddr(new CommAddr.IpAddr(freePort(), LOOPBACK), 2);
        bssid.broadcastAddr = new CommAddr(new CommAddr.IpAddr(0, LOOPBACK), 2);
        LanComm lan = ((NetManager) manager.channelOf(route)).createLan(route, bssid);
        for (int i = 0; i < 100 && lan.getState().getValue() != 3; i++) Thread.sleep(50);
        return lan;
    }

    /** The place's home LAN (its Wi-Fi "home"), saved in the place and opened with this phone as its host. */
    public static LanComm openHome(CommManager manager, GlobalNetwork net, com.ws.up.frame.UniId lanId) throws Exception {
        DeviceTimers.RouteConfig route = DeviceTimers.RouteConfig.createGlobalLan();
        route.networkId = net.getSelfId();
        route.lanId = lanId;
        route.lanType = 2;
        route.setExtInfo(new DeviceTimers.InetRoute(route, "home", "psw"));
        net.saveItems(Collections.singletonList(route));
        LanComm lan = open(manager, route);
        net.makeHostInLan(lan.getHostAddr(), net.getNetworkUserId());
        return lan;
    }

    /** Hands a peer found on that LAN the place's keys (the join probe); its answer comes to the manager's connListeners. */
    public static boolean join(CommManager manager, GlobalNetwork net, CommNetworkDetectors.DeviceLowInfo found) {
        DeviceTimers.Device role = new DeviceTimers.Device(net.getSelfId());
        role.devId = found.devId;
        CommNetworkDetectors.RoleDetectInfo detect = new CommNetworkDetectors.RoleDetectInfo(net.getSelfId(), found.lanConfig,
                (CommNetworkDetectors.PeerDeviceLowInfo) found, role);
        detect.setRoles(net.getGlk(), net.getUak(), null);
        return manager.getConfig().isMatched(detect);
    }
}
