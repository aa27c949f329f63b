/*
 * Member item for the route that points at the group itself. getDevice returns the NetworkDevice
 * passed to the constructor, so DeviceItem's device-manager lookup never runs.
 */
package com.ws.up.frame.groupdevice;

import com.ws.up.frame.devices.control.Controllable;
import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.network.DeviceTimers.GroupMap;

public class GroupDeviceItem extends DeviceItem {

	private ProtocolDevice device = null;

	public GroupDeviceItem(GroupMap aItemConf, GroupDevice aGroup, ProtocolDevice aDevice) {
		super(aItemConf, aGroup, null);
		device = aDevice;
	}


	@Override
	public Controllable getDevice() {
		return device;
	}


	@Override
	public String toString() {
		return "{ groupItemConf: " + itemConf.toString() + ", device: " + device.toString() + "}";
	}

}
