/*
 * Base comm object for a wide-area host: it keeps the host IP address in hostAddr2, sends its LAN
 * events to the manager's listener, and forwards setState2 to setState.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.network.DeviceTimers;

/**
 * 广域网主机（如云端网关）一侧的通信，按主机 IP 地址归组其链路
 */
public class NetWan<L extends IpLink> extends AbstractComm2
{
	protected final NetManager manager;

	public NetWan(DeviceTimers.RouteConfig config, NetManager manager, CommAddr.IpAddr hostAddr)
	{
		super(config);
		this.manager = manager;
		hostAddr2 = hostAddr;
		listeners.add(manager.lanListener);
	}

	@Override
	protected void setState2(int state) { setState(state); }
}
