/*
 * Keeps one LanComm per Wi-Fi LAN, keyed by LAN id and guarded by the lans lock. An address is
 * routed by its lanId to that LanComm, which owns the endpoints; createLan scans Wi-Fi for a BSSID
 * with the matching id before building one. Scans, reconnects and resets work on a snapshot list,
 * so no call into a LAN is made while the lock is held.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IP通道：管理各 Wi-Fi 局域网的 UDP 通信（LanComm），按地址中的局域网识别号找到链路
 */
public class NetManager extends CommManager2
{
	/** 本机在局域网中绑定的 UDP 端口 */
	private final int port;
	private final Map<UniId, LanComm> lans = new HashMap<>();
	private final CommNetworkDetectors.NetDetector detector = new CommNetworkDetectors.NetDetector(this);

	public NetManager(int port)
	{
		this.port = port;
	}

	private List<LanComm> lanList()
	{
		synchronized (lans) { return new ArrayList<>(lans.values()); }
	}

	@Override
	public CommNetworkDetectors.NetworkDetector getConfig() { return detector; }

	@Override
	public CommLink getLink(CommAddr addr)
	{
		// A null or unknown lanId gives null; the cast holds because lans stores only LanComm
		// objects.
		LanComm lan = (LanComm) getLan(addr.getLanId());
		return lan != null ? lan.getEndpoint(addr) : null;
	}

	@Override
	public CommLink findLink(CommAddr addr)
	{
		LanComm lan = (LanComm) getLan(addr.getLanId());
		CommLink link = lan != null ? lan.findEndpoint(addr) : null;
		// 新建的链路把事件转给本管理器的监听者
		if (link != null && link.listenerCount() == 0) link.addListener(linkListener);
		return link;
	}

	@Override
	public CommLan getLan(UniId id)
	{
		synchronized (lans) { return id != null ? lans.get(id) : null; }
	}

	@Override
	public boolean addLan(DeviceTimers.RouteConfig config)
	{
		// False when no scanned BSSID matches the configured LAN id.
		return createLan(config) != null;
	}

	/** 为当前连接的 Wi-Fi（其识别号由 AP 的 BSSID 得出）建立局域网通信 */
	@Override
	public CommLan createLan(DeviceTimers.RouteConfig cfg)
	{
		CommLan lan = getLan(cfg.lanId);
		if (lan == null) {
			// Every call scans again; the first BSSID whose id matches is used, and no match gives
			// null.
			for (CommLan.BssidInfo bssid : NetScanner.WifiScanner.scanWifi(port)) {
				if (bssid.uniId.equals(cfg.lanId)) return createLan(cfg, bssid);
			}
		}
		return lan;
	}

	public LanComm createLan(DeviceTimers.RouteConfig cfg, CommLan.BssidInfo bssid)
	{
		LanComm lan = new LanComm(cfg, this, bssid);
		// Replaces any LAN already stored under the same id.
		synchronized (lans) { lans.put(cfg.lanId, lan); }
		return lan;
	}

	/** 收到的数据：先交给链路上等待回复的请求，再通知链路的监听者 */
	void deliver(CommAddr from, CommRequest msg)
	{
		// Data from an address with no link is dropped; the receive is counted in the link's stats
		// before its listeners are told.
		CommLink link = getLink(from);
		if (link != null) {
			link.getStats().onReceive(0, link, msg);
			link.notifyReceived(msg);
		}
	}

	/** 在各局域网内广播探测，发现设备 */
	public void heartbeat(long timeoutMs)
	{
		for (LanComm lan : lanList()) lan.startScan(timeoutMs);
	}

	public void pingAll(long timeoutMs)
	{
		heartbeat(timeoutMs);
	}

	/** 重新打开未就绪的局域网 */
	public void reconnectIdle()
	{
		for (LanComm lan : lanList()) lan.isHostReady();
	}

	public void resetAll()
	{
		for (LanComm lan : lanList()) lan.clearPeers();
	}

	@Override
	protected boolean isEnabled()
	{
		// Enabled as soon as any LAN exists.
		synchronized (lans) { return !lans.isEmpty(); }
	}
}
