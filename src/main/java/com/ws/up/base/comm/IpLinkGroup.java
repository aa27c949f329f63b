/*
 * NetWan whose members are RetryIpLink instances; the constructor passes config, manager and host
 * address straight to NetWan.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.network.DeviceTimers;

public class IpLinkGroup extends NetWan<RetryIpLink>
{
	private static final String TAG9 = IpLinkGroup.class.getSimpleName();

	public IpLinkGroup(DeviceTimers.RouteConfig rc, NetManager mgr, CommAddr.IpAddr hostAddr)
	{
		super(rc, mgr, hostAddr);
	}
}
