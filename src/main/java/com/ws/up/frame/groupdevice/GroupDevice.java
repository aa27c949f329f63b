/*
 * Presents a network group as a single DeviceActor. Its members come from the routes the network
 * manager resolves for the group id and are cached for 30 s. Every execute or send fans the
 * records out to all members and folds their result codes into one. execute blocks on a lock and
 * condition for up to 6 s, while send returns at once, calls back when the last member answers and
 * schedules a listener notification 200 ms later. refresh invalidates the cache so the next call
 * rebuilds the members.
 */
package com.ws.up.frame.groupdevice;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice.SendOptions;
import com.ws.up.frame.devices.control.DeviceActor;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.RouteResolver.Route;
import com.ws.utils.ByteReader;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class GroupDevice implements DeviceActor {

	public final static String TAG = GroupDevice.class.getSimpleName();
	
	/**
	 * aNetworkId is stored as groupId and used only by getNetwork to find the network; getGroupId
	 * returns devConf.groupId instead.
	 */
	public GroupDevice(Group aConf, UniId aNetworkId) {
		devConf = aConf;
		groupId = aNetworkId;
	}
	
	UniId groupId = new UniId(0L, 0L);
	private Group devConf = null;
	
	/**
	 * Item list cached for 30000 ms; a rebuild fills a new list, so a send still going through
	 * the old one keeps its items.
	 */
	private Util.Cached<ArrayList<GroupItem>> items = new Util.Cached<ArrayList<GroupItem>>(null, 30000L, aOldValue -> {
		ArrayList<GroupItem> aNewValue = new ArrayList<GroupItem>();
		buildItems(aNewValue);
		return aNewValue;
	});
	
	
	public String getLabel() {
		return devConf.name;
	}


	public int getState() {
		return devConf.shortId;
	}
	
	
	public void refresh() {
		// force rebuild items list
		items.invalidate();
	}
	
	
	/**
	 * Releases and clears whatever the container holds, then adds one item per route. The route
	 * whose destination equals the group id becomes a GroupDeviceItem wrapping a NetworkDevice
	 * bound to that route, and any other route becomes a DeviceItem. With no network (a stack
	 * trace is printed) or no routes, the container stays empty.
	 */
	public void buildItems(List<GroupItem> aContainer) {
		// re-fill of items field
		for (GroupItem i: aContainer) i.release();
		aContainer.clear();
	  // Join all items for working if possible
		GlobalNetwork n = getNetwork();
		if (n == null) {
			// this is fatal logic error
			new Throwable().printStackTrace();
			return;
		}
		// lookup network group
		List<Route> recs = CoreData.getInstance().networkManager.findRoutes(n.getSelfId(), devConf.groupId);
		if (recs == null || recs.size() == 0) return;
		// re-fill of items field
		for (Route rec: recs) {
      // fill up group item configuration
			GroupMap cItem = new GroupMap(n.getSelfId());
			cItem.devId = rec.destAddr.toUniId(UniId.IMEI_ID);
			cItem.shortId = getState();
			cItem.groupIdx = -1;
			if (rec.destAddr.toUniId((UniId)null).equals(getGroupId())) {
				// am I
				NetworkDevice nd = new NetworkDevice(devConf, n);
				nd.handleResponse(rec);
				aContainer.add(new GroupDeviceItem(cItem, this, nd));
			} else {
				// not me
				aContainer.add(new DeviceItem(cItem, this, null));
			}
		}
	}
	

	public UniId getGroupId() {
		return devConf.groupId;
	}
	

	public GlobalNetwork getNetwork() {
		return CoreData.getInstance().networkManager.getNetwork(groupId);
	}


// Protocol command handle
	
	
	public int execute(ActContext.ActionRecord aRecord) {
		return execute(new ActContext.ActionRecord[]{aRecord});
	}
	
	
	/**
	 * Returns 4 on null or empty input, 0 if every item finished and succeeded within 6 s of the
	 * send, else 8.
	 */
	public int execute(final ActContext.ActionRecord[] aRecords) {
	// Sequential send and collect group results

		if (aRecords == null || aRecords.length <= 0) return 4;
		final Lock aLock = new ReentrantLock();
		final Condition condition = aLock.newCondition();
		
		List<GroupItem> gi = items.get();
		final ByteReader.Counter pending = new ByteReader.Counter(gi.size());
		// failed starts at the item count and drops only on a 0 reply, so it reaches 0 only when
		// every item answered 0. For 3 items replying 0, 0, 5 it ends at 1 and the result is 8.
		final ByteReader.Counter failed = new ByteReader.Counter(gi.size());
		
		ProtocolCallback rc = new ProtocolCallback() {
			@Override
			public void onResult(int code) {
				aLock.lock();
				if (code == 0) failed.value -= 1;
				// last
				if ((pending.value -= 1) == 0) condition.signal(); 
				aLock.unlock();
			}
		};
		
		// Holding the lock while sending makes callbacks from other threads wait until await
		// releases it, so the last signal cannot come before the wait starts. Callbacks run on
		// this thread re-enter the lock and are counted before the pending check.
		aLock.lock();
		for (GroupItem dev: gi) dev.send(aRecords, rc);
		// Waits up to 6 s for the items still pending.
		try { if (pending.value > 0) condition.await(6000L, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { }
		// On timeout pending stays above 0, which gives 8 and no notification. With no items both
		// counters start at 0, so the result is 0.
		int ret = pending.value == 0 && failed.value == 0 ? 0 : 8;
		// Notify listeners
		if (pending.value == 0) getNetwork().notifyAction(this, aRecords[0]);
		aLock.unlock();
		return ret;
	}

	
	public void send(final ActContext.ActionRecord[] aActions, final ProtocolCallback aCallback) {
		send(aActions, aCallback, SendOptions.DEFAULT);
	}

	
	/**
	 * Null or empty actions get 2. With no items the callback gets 0 at once, since failed starts
	 * at 0.
	 */
	public void send(final ActContext.ActionRecord[] aActions, final ProtocolCallback aCallback, SendOptions aOptions) {
	// Asynchronous send and collect group results

		if (aActions != null && aActions.length > 0) {
			List<GroupItem> gi = items.get();
			
			final ByteReader.Counter pending = new ByteReader.Counter(gi.size());
			final ByteReader.Counter failed = new ByteReader.Counter(gi.size());
			ProtocolCallback rc = new ProtocolCallback() {
				@Override
				public synchronized void onResult(int code) {
					if (code == 0) failed.value -= 1;
					// last
					if ((pending.value -= 1) != 0) return;
					if (aCallback != null) aCallback.onResult(failed.value == 0 ? 0 : 8);
				} 
			};
			
			boolean b = false;
			for (GroupItem dev: gi) { dev.send(aActions, rc, aOptions); b = true; }
			// Notify listeners
			if (b) {
				// sync actions start process to protocol stack
				TaskScheduler.getInstance().schedule(new Runnable() { public void run() { getNetwork().notifyAction(GroupDevice.this, aActions[0]); } }, 200L);
			} else if (aCallback != null) aCallback.onResult(failed.value == 0 ? 0 : 8);
		} else if (aCallback != null) aCallback.onResult(2);
	}
	
	
	public void send(ActContext.ActionRecord aAction, ProtocolCallback aCallback) {
		// The callback gets 7 when throttleFast (40 ms) has not elapsed; post skips the throttle
		// and uses DEFAULT options instead of LOCAL.
		if (throttleFast.elapsed()) send(aAction, aCallback, SendOptions.LOCAL);
		else if (aCallback != null) aCallback.onResult(7);
	}

	
	public void post(ActContext.ActionRecord aAction, ProtocolCallback aCallback) {
		send(aAction, aCallback, SendOptions.DEFAULT);
	}
	
	
	public void send(ActContext.ActionRecord aAction, ProtocolCallback aCallback, SendOptions aOptions) {
		send(new ActContext.ActionRecord[]{aAction}, aCallback, aOptions);
	}
	

	Util.Timeout throttleSlow = new Util.Timeout(120L);
	Util.Timeout throttleFast = new Util.Timeout(40L);
	
	@Override
	public String toString() {
		return "{" + getLabel() + "}";
	}
}
