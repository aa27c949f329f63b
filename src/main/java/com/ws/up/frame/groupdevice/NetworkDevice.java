/*
 * ProtocolDevice standing for the group itself, built from the group config's network id, short id
 * and name. lookupConnection prefers the route stored by handleResponse and otherwise asks the
 * network manager to resolve the group.
 */
package com.ws.up.frame.groupdevice;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.RouteResolver.Route;

public class NetworkDevice extends ProtocolDevice {
	
	public NetworkDevice(Group aConf, GlobalNetwork aNetwork) {
		super(new Device(aConf.networkId), aNetwork);
		conf.shortId = aConf.shortId;
		conf.name = aConf.name;
		group = aConf;
	}
	
	private final Group group;
	private CommAddr commAddr = null;
	private Route netConf = null;
	
	
	@Override
	public CommAddr getAddr() {
		return commAddr != null ? commAddr : super.getAddr();
	}
	
	
	@Override
	public boolean isInitialized() {
		return super.isInitialized();
	}
	
	
	@Override
	public void release() {
		super.release();
		// Once the stored route is cleared, lookupConnection falls back to resolving the group
		// through the network manager.
		netConf = null;
		lookupConnection();
	}
	
	
	public void handleResponse(Route aConf) {
		netConf = aConf;
	}
	
	
	@Override
	public Route lookupConnection() {
		return netConf != null ? netConf : CoreData.getInstance().networkManager.resolveRoute(group);
	}
}
