/*
 * Wraps one member device of a network group. The device is looked up lazily from the device
 * manager by the network's self id and the member's UniId, and execute, send and post are
 * forwarded to it. Array execute and array send report 6 when no device is found. Single-record
 * send first passes a 120 ms throttle and reports 7 when it has not elapsed.
 */
package com.ws.up.frame.groupdevice;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.BaseDevice.SendOptions;
import com.ws.up.frame.devices.control.Controllable;
import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.utils.Util;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Device holder in network group.
 */
class DeviceItem extends GroupItem {

	static final String TAG = GroupItem.class.getSimpleName();

	public DeviceItem(GroupMap aItemConf, GroupDevice aGroup, OwnerTag aOwnerTag) {
		super(aItemConf, aGroup);
		bind(aItemConf, aGroup, aOwnerTag);
	}


	OwnerTag ownerTag = null;
	LinkedList<ActContext.ActionRecord> pending = new LinkedList<ActContext.ActionRecord>();

	/**
	 * Only a non-null config rebinds; it also empties the pending list and replaces the owner tag,
	 * while a null config leaves all three as they were.
	 */
	public void bind(GroupMap aItemConf, GroupDevice aGroup, OwnerTag aOwnerTag) {
		if (aItemConf != null) {  
			itemConf = aItemConf;
			pending.clear();
			ownerTag = aOwnerTag;
		}
	}


	public void release() {
		sendMode = null;
		boundDevice = null;
		pending = null;
		ownerTag = null;
		super.release();
	}


	/**
	 * The lookup is double-checked under lock and runs only while sendMode is null. If the found
	 * device is not a ProtocolDevice, sendMode stays set and boundDevice stays null, so this
	 * returns null from then on without looking again.
	 */
	public Controllable getDevice() {
		if (sendMode == null) {
			synchronized (lock) {
				if (sendMode == null) {
					sendMode = CoreData.getInstance().deviceManager.findDevice(group.getNetwork().getSelfId(), getId());
					if (sendMode != null && sendMode instanceof ProtocolDevice) boundDevice = (ProtocolDevice) sendMode;
				}
			}
		}
		return boundDevice;
	}
	

	// Heap refs
	BaseDevice sendMode = null;
	private ProtocolDevice boundDevice = null;
	private Object lock = new Object();
	

	public int execute(ActContext.ActionRecord aRecord) {
		// Returns 6 when no device is bound, without calling anything.
		return getDevice() != null ? getDevice().execute(aRecord) : 6;
	}
	
	
	public int execute(ActContext.ActionRecord[] aRecord) {
		return getDevice() != null ? getDevice().execute(aRecord) : 6;
	}
	
	

	Util.Timeout throttle = new Util.Timeout(120L); 
	
	
	public void send(ActContext.ActionRecord aCommand, ProtocolCallback aCallback) {
		// When throttle.elapsed() is false the record is not sent, and the callback, if any, gets
		// 7.
		if (throttle.elapsed()) send(aCommand, aCallback, SendOptions.LOCAL);
		else if (aCallback != null) aCallback.onResult(7);
	}


	public void send(ActContext.ActionRecord aCommand, ProtocolCallback aCallback, SendOptions aOptions) {
		// Without a device nothing is sent and the callback is not called, unlike the array
		// overloads.
		if (getDevice() != null) getDevice().send(aCommand, aCallback, aOptions);
	}


	public void send(ActContext.ActionRecord[] aCommands, ProtocolCallback aCallback, SendOptions aOptions) {
		if (getDevice() != null) getDevice().send(aCommands, aCallback, aOptions);
		else if (aCallback != null) aCallback.onResult(6);
	}


	public void send(ActContext.ActionRecord[] aCommands, ProtocolCallback aCallback) {
		if (getDevice() != null) getDevice().send(aCommands, aCallback);
		else if (aCallback != null) aCallback.onResult(6);
	}


	public void post(ActContext.ActionRecord aCommand, ProtocolCallback aCallback) {
		if (getDevice() != null) getDevice().post(aCommand, aCallback);
	}


	public UniId getId() {
		return itemConf.devId;
	}
	

	@Override
	public String toString() {
		return itemConf.toString();
	}


	public static class OwnerTag implements Serializable {
	}
}
