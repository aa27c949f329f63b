package com.ws.up.frame.groupdevice;

import com.ws.up.base.comm.CommLan.LanInfo;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.DeviceTimers.RouteConfig;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;
import com.ws.utils.CallbackHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Controls visible for user device groups.
 */
public final class GroupDeviceManager {

	public final static String TAG = GroupDeviceManager.class.getSimpleName();
	
	
	private static GroupDeviceManager instance = null;
	/**
	 * Lazy singleton; synchronized so only one instance is created.
	 */
	public static synchronized GroupDeviceManager getInstance() {
		if (instance == null) instance = new GroupDeviceManager();
		return instance;
	}


	private Map<UniId, GroupDevice> groups = new HashMap<UniId, GroupDevice>();


	public synchronized void clearAll() {
		groups.clear();
	}


	/**
	 * A facility for extending notifications.
	 */
	public final CallbackHolder<GroupListener> listeners = new CallbackHolder<GroupListener>();

	/**
	 * A facility for extending notifications.
	 */
	public static class GroupListener {

		/**
		 * A facility for extending notifications.
		 */
		protected void onAdded(GroupDevice aGroup) {}
		

		/**
		 * A facility for extending notifications.
		 */
		protected void onRemoved(GroupDevice aGroup) {}
	}


	private void notifyAdded(final GroupDevice aGroup) {
		listeners.dispatch(new CallbackHolder.Receiver<GroupListener>() { 
			public void receive(GroupListener aItem) { aItem.onAdded(aGroup); } 
		});
	}


	private void notifyRemoved(final GroupDevice aGroup) {
		listeners.dispatch(new CallbackHolder.Receiver<GroupListener>() { 
			public void receive(GroupListener aItem) { aItem.onRemoved(aGroup); } 
		});
	}


	public void reloadModules() {
		onStateChanged(3);
	}


	public GroupDevice getGroup(UniId aGroupId) {
		return groups.get(aGroupId);
	}
	
	
	/**
	 * Only states 3 and 6 rebuild the items of every group.
	 */
	public void onStateChanged(int aState) {
		switch (aState) {
		case 3:
		case 6:
			// Locks the map object and not the manager, so it does not exclude the synchronized
			// add, remove and clear methods.
			synchronized (groups) {
				for (GroupDevice gd: groups.values()) { gd.refresh(); }
			}
		}
	}
	
	
	public synchronized void addGroup(GroupDevice aGroup) {
		if (aGroup != null) {
			groups.put(aGroup.getGroupId(), aGroup);
			notifyAdded(aGroup);
		}
	}
	

	public synchronized void removeGroup(GroupDevice aGroup) {
		// Listeners are notified with whatever was stored under the id, which may be null or a
		// different instance.
		if (aGroup != null) notifyRemoved(groups.remove(aGroup.getGroupId())); 
	}
	

	public final NetworkDispatcher.NetworkListenerAdapter networkListener = new NetworkDispatcher.NetworkListenerAdapter() {
		
		
	 /**
	  * Group item was added, rebuild the items of its group.
	  */
		@Override
		public void onGroupMapChanged(GlobalNetwork aNetwork, GroupMap aConf) {
			GroupDevice group;
			// The short id is mapped to a UniId through the network to find the group; unknown
			// groups are ignored.
			if ((group = getGroup(aNetwork.getUniIdByShortId(aConf.shortId))) != null) group.refresh();
		}

		
	 /**
	  * Group item was removed, rebuild the items of its group.
	  */
		@Override
		public void onGroupMapRemoved(GlobalNetwork aNetwork, GroupMap aConf) {
			GroupDevice group;
			if ((group = getGroup(aNetwork.getUniIdByShortId(aConf.shortId))) != null) group.refresh();
		}


		@Override
	  public synchronized void onNetworkInitialized(GlobalNetwork aNetwork) {
			// Network was opened, add all network group like a device to storage
			if (aNetwork == null) return;
			// The result is discarded, so this line has no effect.
			System.currentTimeMillis();
			// Each listed group goes through onGroupChanged, which creates and stores a GroupDevice
			// for it.
			for (Group group: aNetwork.listGroupsSorted()) onGroupChanged(aNetwork, group, 0);
		}
    
	 /**
	  * Drops the group device stored for this group id.
	  */
		@Override
	  public void onGroupRemoved(GlobalNetwork aNetwork, Group aConf) {
			// Removes the stored group that has this group id.
			removeGroup(getGroup(aConf.groupId));
		}
    
    
		@Override
		public void onLanDiscovered(GlobalNetwork aSource, RouteConfig aConf, LanInfo aInfo) {
			onStateChanged(aInfo.state);
		}
  
     
    /**
     * Creates a group device for the network group and stores it.
     */
		@Override
		public void onGroupChanged(GlobalNetwork aSource, Group aConf, int aAction) {
	    // new network group instance and add to map
			GroupDevice aGroup = new GroupDevice(aConf, aSource.getSelfId());
			addGroup(aGroup);
	  }
		
		
		@Override
		public void onLanRemoved(GlobalNetwork aSource, RouteConfig aConf, LanInfo aInfo) {
			onStateChanged(aInfo.state);
		}
		

  };

}
