/*
 * For one Bluetooth Mesh network, keeps the strongest bridge advertisement seen and a map of links
 * keyed by address. connect is the only place links are made: it reuses an existing link,
 * registers the manager's link listener on each new one, and makes none once the node is closed.
 * close disconnects and clears every link under the same lock before the base close runs.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个蓝牙Mesh网络：记录扫描到的本网络桥接设备，并管理到各节点的链路（MeshConn）。
 * 到桥接设备的 GATT 传输不在本代码中（树中没有其服务和特征值），所以 lan 在没有
 * 桥接连接时不就绪，经由本网络的请求会被拒绝。
 */
public class MeshNode extends CommLan
{
	/** 扫描到的Mesh广播：桥接设备、信号强度、速率 */
	public static class MeshEvent
	{
		public final BleManager.BleDevice device;
		public final double rssi;
		public final int bitRate;
		public UniId uniId = null;

		public MeshEvent(BleManager.BleDevice device, double rssi, int bitRate)
		{
			this.device = device;
			this.rssi = rssi;
			this.bitRate = bitRate;
		}
	}

	/** 本网络的收发端口，桥接设备连接后就绪 */
	public static class MeshLan extends AsyncIoPort.IoPortHandler
	{
		/**
		 * volatile so a bridge set by onMeshEvent on one thread is seen by readers on other
		 * threads; refresh clears it.
		 */
		private volatile MeshEvent bridge = null;

		@Override
		public boolean isReady() { return false; }
	}

	private final MeshManager manager;
	public final MeshLan lan = new MeshLan();
	private final Map<CommAddr, MeshConn> conns = new HashMap<>();
	/**
	 * Absolute deadline in epoch milliseconds; it is 0 until setTimeout is called, so join probes
	 * fail before then.
	 */
	private long timeout = 0;

	public MeshNode(MeshManager manager, DeviceTimers.RouteConfig config)
	{
		super(config);
		this.manager = manager;
		// This node's LAN events go to the manager's shared listener.
		listeners.add(manager.lanListener);
	}

	public boolean isClosed() { return getState().getValue() == 7; }

	@Override
	public CommAddr getHostAddr()
	{
		if (hostAddr == null) {
			// Built once with shortId -1, this node's uniId as device id and its own id as LAN id,
			// then cached.
			hostAddr = new CommAddr(1, -1).init(uniId, getId());
		}
		return hostAddr;
	}

	@Override
	public CommLink createLink(CommAddr raddr) { return connect(raddr); }

	public MeshConn getConn(CommAddr addr)
	{
		synchronized (conns) { return conns.get(addr); }
	}

	public MeshConn connect(CommAddr addr)
	{
		synchronized (conns) {
			// Keys use CommAddr.equals, so addresses that differ only in device or LAN id share
			// one link. A closed node still returns an existing link but makes no new one,
			// returning null instead.
			MeshConn conn = conns.get(addr);
			if (conn == null && !isClosed()) {
				conn = new MeshConn(this, addr);
				conn.addListener(manager.linkListener);
				conns.put(addr, conn);
			}
			return conn;
		}
	}

	/**
	 * For example, setTimeout(5000) called at time 1000 sets the deadline to 6000.
	 */
	public void setTimeout(long timeoutMs) { timeout = System.currentTimeMillis() + timeoutMs; }

	/** 重新等待本网络的广播 */
	public void refresh()
	{
		lan.bridge = null;
		setState(2);
	}

	public void onScanStart() {}

	public void onScanResult(BleManager.BleScanResult result) {}

	/** 记录本网络信号最强的桥接设备 */
	public void onMeshEvent(MeshEvent event)
	{
		if (event.uniId != null && event.uniId.equals(getId())
			&& (lan.bridge == null || event.rssi > lan.bridge.rssi)) {
			lan.bridge = event;
			manager.connListeners.each(l -> l.onDeviceFound(
				new CommNetworkDetectors.GlobalDeviceInfo(this, event.uniId, event.rssi)));
		}
	}

	/** 加入探测需经桥接设备发送，桥接不可用时返回 false */
	public boolean startJoinProbe(CommNetworkDetectors.GlobalDetectInfo info)
	{
		// Needs both a ready lan and a deadline not yet passed.
		return lan.isReady() && System.currentTimeMillis() < timeout;
	}

	@Override
	public void close()
	{
		// Links are disconnected and the map cleared under the lock that connect uses, so no link
		// is added while this runs.
		synchronized (conns) {
			for (MeshConn conn : conns.values()) conn.disconnect();
			conns.clear();
		}
		super.close();
	}
}
