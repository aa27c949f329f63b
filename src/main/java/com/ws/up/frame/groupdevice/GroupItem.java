/*
 * Base for a group member, holding its config and owning group; release nulls both, and buildItems
 * calls it on the items it replaces.
 */
package com.ws.up.frame.groupdevice;

import com.ws.up.frame.devices.control.Controllable;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.GlobalNetwork;

public abstract class GroupItem implements Controllable {

	public GroupItem(GroupMap aItemConf, GroupDevice aGroup) {
		itemConf = aItemConf;
		group = aGroup;
	}
	
	protected GroupMap itemConf = null;
	protected GroupDevice group = null;
	protected GlobalNetwork network = null;
	
	
	public void release() {
		itemConf = null;
		group = null;
	}

}
