/*
 * Defines network-change transactions. Each subclass holds the parameters of one add, delete or
 * modify request: for devices and their link settings, icons, timers, groups, device group slots,
 * scenes, scene items, tags or tag relations. Its execute() applies that request to the bound
 * GlobalNetwork and, where the hardware must change, to a BaseDevice actor. setListener must run
 * before execute, because it binds the network that each execute reads. The outcome goes out
 * through complete or notifyResult, either directly or from a device callback, and notifyResult
 * passes it to the ErrorListener callback and then to the TransProcessor listener. The eventType
 * and opType set by each constructor index the name tables used by describeTimes and toString.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommNetworkDetectors.DetectInfo;
import com.ws.up.base.comm.CommNetworkDetectors.DeviceLowInfo;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.NetSyncOp.MapDataStore;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.TransInfo;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.control.DeviceControl;
import com.ws.up.frame.network.DeviceTimers.RemoteNetworkConfig;
import com.ws.up.frame.network.DeviceTimers.DevRecord;
import com.ws.up.frame.network.DeviceTimers.DeviceRunRecord;
import com.ws.up.frame.network.DeviceTimers.Entry;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.DeviceTimers.Group;
import com.ws.up.frame.network.DeviceTimers.GroupMap;
import com.ws.up.frame.network.DeviceTimers.JsonConfig;
import com.ws.up.frame.network.DeviceTimers.NetworkInfo2;
import com.ws.up.frame.network.DeviceTimers.RouterExt;
import com.ws.up.frame.network.DeviceTimers.Scene;
import com.ws.up.frame.network.DeviceTimers.SceneItemRecord;
import com.ws.up.frame.network.DeviceTimers.Tag;
import com.ws.up.frame.network.DeviceTimers.TagRelation;
import com.ws.up.frame.network.DeviceTimers.ConfigBase;
import com.ws.up.frame.network.DeviceTimers.TimerItem;
import com.ws.utils.Refs.BoolRef;
import com.ws.utils.Refs.StringRef;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***************** NetTrans实现登记(为了支持IntelliJ查询使用的登记) ******************
 *
 * 实现(<a>Implications</a>): {@link TransTimerAdd}, {@link TransTimerModi}
 *					, {@link TransDeviceModiLink}, {@link TransGroupItemAdd}
 *					, {@link TransGroupItemDel}, {@link TransSceneModify}
 *
 *
 */


/**
 * Describe struct for add/delete operation for transaction mgr, while support Callback error.
 *
 */
public abstract class NetTrans extends TransInfo {
    private static final String className = NetTrans.class.getSimpleName();
	/**
	 * Index into eventNames, for example 0 is Device and 11 is Timer; it stays -1 until a
	 * constructor sets it, and describeTimes needs it in range.
	 */
	public int eventType = -1;
	/**
	 * Index into opNames: 0 Add, 1 Del, 2 Modi. TransGroupItemAdd.applyGroupSlot checks for 1 to
	 * run its delete branch.
	 */
	public int opType = -1; //Add/Delete/Modify
	/**
	 * Sub-field selector set by the subclasses: -1 when unused, 0 or 1 in the modify transactions;
	 * in this file it is only printed by describeTimes.
	 */
	public int opField = -1;
	/**
	 * First receiver of notifyResult; may be null, in which case it is skipped.
	 */
	protected AsyncTaskQueue.ErrorListener<NetTrans> callback; //Async receiver
	/**
	 * Second receiver of notifyResult, set by setListener, which also takes the network from it.
	 */
	protected GlobalNetwork.TransProcessor listener;
	/**
	 * Assigned only through bindNetwork; each execute reads it without a null check, so
	 * setListener has to come first.
	 */
	protected GlobalNetwork network;
	protected boolean started = false;
	protected boolean finished = false;
	protected LinkedList<Object> extras = new LinkedList<>();

	/**
	 * The event and op values passed here are later used by describeTimes as indexes into
	 * eventNames and opNames, so both must lie inside those tables.
	 */
	public NetTrans (int event, int opEnum, int opField)
	{
		this.eventType = event;
		this.opType = opEnum;
		this.opField = opField;
	}

	public AsyncTaskQueue.ErrorListener<NetTrans> getCallback() {
		return callback;
	}

	/**
	 * Returns this so the call can be chained with setListener.
	 */
	public NetTrans setCallback(AsyncTaskQueue.ErrorListener<NetTrans> callback)
	{
		this.callback = callback;
		return this;
	}

	/**
	 * The listener is stored before bindNetwork runs, so if getNetwork() returns null the
	 * IllegalArgumentException is thrown with the listener already set.
	 */
	public NetTrans setListener(GlobalNetwork.TransProcessor listener)
	{
		this.listener = listener;

		bindNetwork(listener.getNetwork());
		return this;
	}

	/**
	 * Shorthand for notifyResult: code 0 gets the message SUCC, any other code gets Failed....
	 * Like notifyResult it is synchronized on this transaction, so results from a device callback
	 * thread and from the caller are delivered one at a time.
	 */
	public synchronized void complete(int code)
	{
		notifyResult(code, code == 0? "SUCC":"Failed...");
	}

	public synchronized void notifyResult(int code, String codeMessage)
	{
		// Each receiver is called in its own try block, so a callback that throws still lets the
		// listener see the result; the error is only printed.
		try {
			if (callback != null) {
				callback.onError(this, code, codeMessage);
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
		try {
			if (listener != null) {
				listener.onTransResult(this, code, codeMessage);
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
	}

	void bindNetwork(GlobalNetwork instance)
	{
		if (instance == null) {
			throw new IllegalArgumentException("Please Bind a non-null GlobalNetwork for NetTrans!");
		}
		this.network = instance;
	}


	/**
	 * Carries out the request after setListener. Implementations report through complete or
	 * notifyResult, either before returning or later from a device callback.
	 */
	abstract void execute();

	/**
	 * The array position is the event code the subclasses pass; for example 11 gives Timer and 15
	 * gives Scene.
	 */
	private static final String[] eventNames = new String[]
			{
					"Device"
					, "Lan"
					, "Group"
					, "GroupItem"
					, "Area"
					, "AreaItem"
					, "AreaConstraint"
					, "EventInvoke"
					, "Response"
					, "EventItem"
					, "EventLinkage"
					, "Timer"
					, "Share"
					, "Tag"
					, "TagItem"
					, "Scene"
					, "SceneItemRecord"
			};

	/**
	 * Indexed by opType: 0 Add, 1 Del, 2 Modi.
	 */
	private static final String[] opNames = new String[]
			{
				"Add"
				, "Del"
				, "Modi"
			};

	static {
		// Class initialisation fails if either table changes size without these counts being
		// updated, so adding an event name also means raising 17.
		if (17 != eventNames.length || 3 != opNames.length) {
			throw new IllegalArgumentException("Please ensure MAX_TRANS == transStr.length, MAX_SUBTYPE == subTypeStr.length.");
		}
	}

	/**
	 * Describe nature overrides toString() to return readable string.
	 *
	 */
	@Override
	public String describeTimes() {
		// Example: eventType 11, opType 2 and opField -1 append ", event:Timer, opType:Modi,
		// opField:-1" to the base text.
		return super.describeTimes() + ", event:" + eventNames[eventType] + ", opType:" + opNames[opType] + ", opField:" + opField;
	}

	/**
	 * Override for converitng toString() to show this instance's field state.
	 *
	 */
	@Override
	public String toString()
	{
		return "{" + this.describeTimes() + "}";
	}

	/**
	 *
	 * 修改设备名称。
	 */
	public static class TransDeviceRenameByName extends NetTrans.TransDeviceModi {
		/**
		 * Passes a null icon and null extra props, so only newName can satisfy the parent's
		 * non-empty check; a null name throws IllegalArgumentException.
		 */
		public TransDeviceRenameByName (UniId devId, String newName)
		{
			super(devId, newName, null);
		}
	}

	/**
	 *
	 * 修改设备的连接信息（SSID与密码）。
	 */
	public static class TransDeviceModiLink extends NetTrans {
		public UniId devId;
		public String ssid;
		public String psw;

		public TransDeviceModiLink (UniId devId, String ssid, String psw)
		{
			// Event 0 (Device), op 2 (Modi), field 1.
			super(0, 2, 1);
			if (devId == null || ssid == null || psw == null)
			{
				throw new IllegalArgumentException("Please init TransDeviceModiLink with non-null devId & ssid & psw!");
			}
			this.devId = devId;
			this.ssid = ssid;
			this.psw = psw;
		}

		@Override
		void execute(){
			// A device without an actor fails with code 2 before anything is encoded.
			BaseDevice actor = network.getDeviceActorById(this.devId);
			if (actor == null) {
				this.notifyResult(2, "Not found BaseDevice for deviceID: " + this.devId);
				return;
			}

			//Get all bytes
			Message2.LinkInfo info;
			try {
				// Encoding the SSID and password can throw UnsupportedEncodingException, which is
				// reported as code 4.
				info = new Message2.LinkInfo(ssid, psw);
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				this.notifyResult(4, "SSID and password not support!");
				return;
			}

			// Runs before the message is sent, whatever the device later replies; a failed reply
			// does not undo it in this method.
			network.prepareLinkChange(this.devId);

			// Message type 26 carries the link info. A reply without a status for type 26 has its
			// status cleared, so an empty reply counts as success.
			actor.sendMessage(info, 26, (r, m, c, s) -> {
						if (m != null && !m.presentFor(26)) { //Allow empty success
							m.value = 0;
						}
						// BaseDevice.isSessionSuccess decides from the result, the reply and the
						// status; any other outcome gives code 5.
						if (BaseDevice.isSessionSuccess(r, m, s)) {
							this.complete(0);
						} else {
							this.notifyResult(5, "Device process message session failed.");
						}
					});

		}
	}

	/**
	 *
	 * 修改设备、分组、标签或场景的自定义图标。
	 */
	public static class TransCustIconModify extends NetTrans
	{
		public UniId uniId;
		public long custIcon;

		/**
		 * event picks the kind of object uniId names; execute handles 0 (device), 2 (group), 13
		 * (tag) and 15 (scene).
		 */
		public TransCustIconModify(int event, UniId uniId, long custIcon)
		{
			super(event, 2, 0);
			if (uniId == null)
			{
				throw new IllegalArgumentException("Please init TransDeviceRename with non-null sceneId!");
			}
			this.uniId = uniId;
			this.custIcon = custIcon;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", uniId:" + uniId + ", custIcon:" + custIcon;
		}

		@Override
		void execute()
		{
			String error;
			boolean succ;
			// Each case first sets the icon on the in-memory object and then saves it. succ comes
			// from the save call, and error stays null when only the save fails.
			switch (this.eventType) {
				case 0: {
					Device device = network.getDeviceOrSelf(this.uniId);
					if (device != null) {
						device.custIcon = this.custIcon;
						// The store passed here holds only the custIcon key.
						succ = network.updateDeviceProps(this.uniId,
								(MapDataStore) new MapDataStore().put("custIcon", this.custIcon));
						error = null;
					} else {
						error = "No such device!";
						succ = false;
					}
					break;
				}
				case 2: {
					Group gp = network.getGroup(this.uniId);
					if (gp != null) {
						gp.custIcon = this.custIcon;
						succ = network.saveGroup(gp, null);
						error = null;
					} else {
						error = "No such group!";
						succ = false;
					}
					break;
				}
				case 13: {
					Tag tag = network.getTag(this.uniId);
					if (tag != null) {
						tag.custIcon = this.custIcon;
						succ = network.saveTag(tag, null);
						error = null;
					} else {
						error = "No such tag!";
						succ = false;
					}
					break;
				}
				case 15: {
					Scene scene = network.getScene(this.uniId);
					if (scene != null) {
						scene.custIcon = this.custIcon;
						succ = network.saveScene(scene, null);
						error = null;
					} else {
						error = "No such scene!";
						succ = false;
					}
					break;
				}
				default:
					error = "Operation not support yet!";
					succ = false;
					break;
			}

			if (succ) {
				this.complete(0);
			} else {
				// Example: a failed saveGroup leaves error null and gives "Update failed!"; a
				// missing tag gives "No such tag! uniId: " followed by the id.
				this.notifyResult(3, error == null ? "Update failed!" : error + " uniId: " + this.uniId.toString());
			}
		}
	}

	/**
	 *
	 * 修改设备信息（名称、图标及其他属性）。
	 */
	public static class TransDeviceModi extends NetTrans
	{
		public UniId devId;
		public String newName;
		public Long custIcon;
		/**
		 * Starts as an empty map. The four-argument constructor replaces it with its argument,
		 * which may be null, and execute accepts that.
		 */
		public Map<String, Object> extraProps = new HashMap<>();

		/**
		 * Copies every entry of propRaw.toMap() into extraProps; newName and custIcon stay null.
		 */
		public TransDeviceModi(UniId devId, JsonConfig propRaw)
		{
			super(0, 2, 0);
			if (devId == null || propRaw == null)
			{
				throw new IllegalArgumentException("Please init TransDeviceRename with non-null devId & propRaw!");
			}
			this.devId = devId;
			this.extraProps.putAll(propRaw.toMap());
		}

		public TransDeviceModi(UniId devId, String newName, Long custIcon)
		{
			this(devId, newName, custIcon, null);
		}

		/**
		 * Throws unless a non-null devId comes with at least one of newName, custIcon or a
		 * non-empty extraProps.
		 */
		public TransDeviceModi(UniId devId, String newName, Long custIcon, Map<String, Object> extraProps)
		{
			super(0, 2, 0);
			if (devId == null
					|| (newName == null && custIcon == null && (extraProps == null || extraProps.size() == 0)))
			{
				throw new IllegalArgumentException("Please init TransDeviceRename with non-null devId & newName/custIcon!");
			}
			this.devId = devId;
			this.newName = newName;
			this.custIcon = custIcon;
			this.extraProps = extraProps;
		}

		/**
		 * The entries are copied into this transaction's own HashMap, so later changes to the
		 * caller's map do not reach it.
		 */
		public TransDeviceModi(UniId devId, Map<String, Object> newProps)
		{
			super(0, 2, 0);
			if (devId == null || newProps == null || newProps.size() == 0)
			{
				throw new IllegalArgumentException("Please init TransDeviceRename with non-null devId & prop!");
			}
			this.devId = devId;
			this.extraProps.putAll(newProps);
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", devId:" + devId + ", newName:" + newName;
		}

		@Override
		void execute()
		{
			// With nothing to change, the transaction completes with 0 without looking up the
			// device.
			if (this.newName == null && this.custIcon == null && (null == this.extraProps || 0 == this.extraProps.size())) {
				this.complete(0);
			} else {
				Device device = network.getDeviceOrSelf(devId);
				if (device != null) {
					// Name and icon are set both on the Device object and in the store; extraProps
					// goes to updateDeviceConf as a separate argument.
					MapDataStore store = new MapDataStore();
					if (this.newName != null) {
						device.name = this.newName;
						store.put("name", (Object) this.newName);
					}
					if (this.custIcon != null) {
						device.custIcon = this.custIcon;
						store.put("custIcon", this.custIcon);
					}

					if (network.updateDeviceConf(this.devId, store, this.extraProps)) {
						this.complete(0);
					} else {
						this.notifyResult(3, "UpdateDeviceConf() failed...");
					}
				} else {
					this.notifyResult(3, "Device not exist, modify failed: " + devId);
				}
			}
		}
	}

	/**
	 *
	 * 删除设备及其下属设备。
	 */
	public static class TransDeviceDel extends NetTrans
	{
		public UniId devId;

		/**
		 * When true, device-side delete failures and a missing actor still count as success, and
		 * the records are removed anyway.
		 */
		public boolean forceDelete = false;

		public TransDeviceDel(UniId devId){
			this(devId, false);
		}

		public TransDeviceDel(UniId devId, boolean forceDelete)
		{
			super(0, 1, -1);
			if (devId == null)
			{
				throw new IllegalArgumentException("Please init TransDeviceDel with non-null devId!");
			}
			this.devId = devId;
			this.forceDelete = forceDelete;
		}

		/**
		 * Reports through pCallback. Code 0 means the device is already gone, the actor's delete
		 * returned 0, or forceDelete is on; code 3 is a failed delete session and code 2 a missing
		 * actor without force.
		 */
		private void deleteDevice(UniId pDevId, ResultCodes.ResultCallback pCallback)
		{
			if (network.getDeviceOrSelf(pDevId) != null) {
				BaseDevice actor = network.getDeviceActorById(pDevId);

				if (actor != null) {
					actor.delete(forceDelete,
							(r, m) -> {
								if (r == 0 || forceDelete) {
									pCallback.onResult(0, "Delete done!");
								} else {
									pCallback.onResult(3, "Delete session failed...");
								}
							});
				} else if (forceDelete) {
					pCallback.onResult(0, "ForceDelete done!");
				} else {
					pCallback.onResult(2, "GetDevice() returns null");
				}
			} else {
				pCallback.onResult(0, "Device not exist, return true.");
			}
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", devId:" + devId + ", forceDelete:" + forceDelete;
		}

		@Override
		void execute()
		{
			Device selfDev = network.getDeviceOrSelf(devId);
			if (selfDev != null) {
				//Get devIds
				Set<UniId> devIds = new HashSet<>();
				// A router also brings in the ids linked to it.
				if (selfDev.unwrap() instanceof RouterExt) {
					devIds.addAll(network.getLinkedDevIds(this.devId));
				}
				devIds.add(this.devId);
				//Iterate all device under the router and add to devIds too
				for (UniId devToCheck : new HashSet<>(devIds)) {
					for (Device childDev : network.getChildDevices(devToCheck)) {
						if (childDev != null) {
							devIds.add(childDev.devId);
						}
					}
				}

				// Holds the ids still waiting for a reply; each callback removes its own id, and
				// the callback that empties the set decides the outcome.
				Set<UniId> remainDevIds = new HashSet<>(devIds);
				// Removes every gathered id from the network, including ids whose device delete
				// failed, then completes with 0.
				Runnable finalResult = () ->{
					for (UniId myDevId : devIds) {
						network.removeDevice(myDevId);
					}

					this.complete(0);
				};
				// Example: with three ids, one reply of 0 and two of 3 still run finalResult.
				// Three replies of 3 without force give code 5, with one "{ devId: ..., errCode:
				// 3, reason: ...}," entry per failure in errorJson.
				BoolRef anySucc = new BoolRef(false);
				StringRef<String> errorJson = new StringRef<>("");

				for (UniId devIdToDelete : devIds) {

					deleteDevice(devIdToDelete, (result, reason) -> {

						//Mark result
						if (result == 0)
						{
							anySucc.value = true;
						} else {
							errorJson.value
									+= "{ devId: " + devIdToDelete
									+ ", errCode: " + result
									+ ", reason: " + reason
									+ "},";
						}

						//When remain dev ids empty, callback
						remainDevIds.remove(devIdToDelete);
						if (remainDevIds.size() == 0) {
							if (anySucc.value) {
								finalResult.run();
							} else if (forceDelete) {
								finalResult.run(); //Force remove, ignore error codes
							} else {
								this.notifyResult(5, errorJson.value);
							}
						}
					});
				}
			} else {
				// A device that is not in the network is reported as code 0, the same as success.
				this.notifyResult(0, "Device not exist, return true.");
			}
		}

	}

	/**
	 *
	 * 添加设备。
	 */
	public static class TransDeviceAdd extends NetTrans
	{
		public Device parentDev;
		public Device devConf;
		public DeviceLowInfo lowInfo;
		public Device replacedDev;

		/**
		 * Builds the device config with inNetwork.newDevice and rejects a type that is not in
		 * DeviceCatalog. lowInfo stays null, so onAccessResult ignores every result for a
		 * transaction built this way.
		 */
		public TransDeviceAdd(int type, String name, Map<String, Object> parentProps, Device srcParentDev, GlobalNetwork inNetwork)
		{
			super(0, 0, -1);
			if (!DeviceCatalog.contains(type) || name == null || srcParentDev == null || inNetwork == null)
			{
				throw new IllegalArgumentException("Please init TransDeviceAdd with valid type, name, parentDev, inNetwork!");
			}
			this.parentDev = srcParentDev;
			this.devConf = inNetwork.newDevice(type, name, parentProps, srcParentDev);

		}

		public TransDeviceAdd(Device devConf, DeviceLowInfo lowInfo)
		{
			this(devConf, lowInfo, null);
		}

		/**
		 * A replaceDevice gives its shortId and name to devConf, so the new device takes over the
		 * old one's short address and name; timeout is set to 35000.
		 */
		public TransDeviceAdd(Device devConf, DeviceLowInfo lowInfo, Device replaceDevice)
		{
			super(0, 0, -1);
			if (devConf == null || lowInfo == null)
			{
				throw new IllegalArgumentException("Please init TransDeviceAdd with non-null devConf and lowInfo!");
			}
			this.devConf = devConf;
			this.lowInfo = lowInfo;
			this.timeout = 35000L;
			this.replacedDev = replaceDevice;

			if (this.replacedDev != null) {
				this.devConf.shortId = replacedDev.shortId;
				this.devConf.name = this.replacedDev.name;
			}
		}

		/**
		 * Receive add device result by short-circuit address.
		 *
		 *
		 * @param res
		 * @param succ
		 */
		public void onAccessResult(DetectInfo res, boolean succ)
		{
			// Acts only when lowInfo and devConf are set and the detected device id equals
			// lowInfo's; any other detection is ignored. succ true maps to code 0, false to code
			// 2.
			if (this.lowInfo != null && this.devConf != null && res.lowInfo.devId.equals(this.lowInfo.devId)) {

				this.notifyResult(succ? 0:2
						, "NetAccess operation " + (succ? "succ!" : "failed..."));
			}
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", devConf:" + devConf + ", lowInfo:" + lowInfo;
		}

		@Override
		void execute()
		{
			// A devConf whose networkId differs from this network's own id is refused with code 5.
			if (!network.getSelfId().equals(this.devConf.networkId)) {
				this.notifyResult(5, "Cannot add a device to the network not inside...");
			} else {
				if (this.replacedDev != null) {
					//delete replaced device!
					//Get devIds
					Set<UniId> devIds = new HashSet<>();
					// Devices linked to the replaced one are removed first and their results
					// ignored; only the removal of the replaced device itself can fail the
					// transaction, with code 5.
					UniId myDevId = this.replacedDev.devId;
					devIds.addAll(network.getLinkedDevIds(myDevId));
					devIds.remove(myDevId);
					for (UniId devId: devIds) {
						network.removeDevice(devId);
					}
					if (!network.removeDevice(myDevId)) {
						this.notifyResult(5, "Remove old device failed...");
						return;
					}
				}

				//Finish
				if (!network.joinDevice(
						devConf, lowInfo
						, (this.devConf.shortId < 0 && !this.devConf.isPaired()) ? true:false)) {
					// joinDevice gets true as its last argument only when devConf has a negative
					// shortId and is not paired. On success a paired device completes at once with
					// 0, while an unpaired one gets no result from execute and is left to
					// onAccessResult.
					this.notifyResult(5, "Start join device failed...");
				} else if (this.devConf.isPaired()) {
					this.notifyResult(0, "NetAccess virtual device succ!");
				}
			}
		}
	}

	/**
	 *
	 * 修改一个设备的定时器配置。
	 *
	 */
	public static class TransTimerModi extends NetTrans
	{
		public UniId devId;
		public TimerItem timerConf;

		/**
		 * Lets TransTimerAdd reuse execute with op 0 instead of 2.
		 */
		protected TransTimerModi(int event, int opType, int opField){
			super(event, opType, opField);
		}

		public TransTimerModi(UniId devId, TimerItem timerConf)
		{
			this(11, 2, -1);
			if (timerConf == null || devId == null)
			{
				throw new IllegalArgumentException("Please init TransTimerModi with non-null conf!");
			}
			this.devId = devId;
			this.timerConf = timerConf;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", devId:" + devId + ", timerConf:" + timerConf;
		}

		@Override
		void execute()
		{
			BaseDevice actor = network.getDeviceActorById(this.devId);
			//Work on copies of the timer and its invoke config
			ConfigBase jsonClone = (ConfigBase) this.timerConf.getExt().clone();

			// The field is replaced by the object clone() returns, and the cloned ext is attached
			// to it, so setFromDevice and updateTimer below act on those objects rather than on
			// the ones passed to the constructor.
			this.timerConf = (TimerItem) this.timerConf.clone();
			this.timerConf.setExt(jsonClone);

			// A missing actor and an ext that is not a RemoteNetworkConfig both end in the same
			// result, code 3 with "Specified device not exist.".
			if (actor != null && this.timerConf.getExt() instanceof RemoteNetworkConfig) {
				((RemoteNetworkConfig)(this.timerConf.getExt())).setFromDevice(network.getDeviceOrSelf(actor.getDevId()));
				// No run record gives code 3; a record without history skips the conflict check
				// and goes straight to the device.
				DeviceRunRecord info = network.getTimerInfo(this.devId);
				if (info == null) {
					this.notifyResult(3, "Specified device not support timer.");
					return;
				} else if (info.history != null) {
					//Check conflicts!
					Entry conflictTimer = info.entryOf(this.timerConf.timerId);
					// When the stored entry with the same timerId and the new config are both
					// disabled, only the stored timer is updated and the device is not contacted.
					if (conflictTimer != null && ((RemoteNetworkConfig) conflictTimer.getExt()) != null
							&& !conflictTimer.isEnabled && !this.timerConf.isEnabled)
					{
						if (network.updateTimer(this.timerConf)) {
							this.notifyResult(0, "A disabled timer's change need not change hardware, return true.");
						} else {
							this.notifyResult(5, "Update a disabled timer's change failed: UpdateTimer(conf)");
						}
						return;
					}
				}
				// Otherwise the device is changed first and the stored timer only after it reports
				// 0; if storing then fails, the result is code 3 even though the device was
				// changed.
				actor.modifyTimer((RemoteNetworkConfig) this.timerConf.getExt(),
						(r, error) -> {
							if (r == 0) {
								if (network.updateTimer(this.timerConf)) {
									this.complete(0);
								} else {
									this.notifyResult(3, "UpdateTimer() failed, but ModifyTimer success with reason: " + error);
								}
							} else {
								this.notifyResult(3, "BaseDevice.ModifyTimer() failed with reason: " + error);
							}
						});
			} else {
				this.notifyResult(3, "Specified device not exist.");
			}
		}
	}

	/**
	 *
	 * 添加一个定时器配置。
	 */
	public static class TransTimerAdd extends TransTimerModi
	{
		/**
		 * Shares execute with TransTimerModi; only opType 0 differs, which describeTimes shows as
		 * Add.
		 */
		public TransTimerAdd(UniId devId, TimerItem timerConf) {
			super(11, 0, -1);
			if (timerConf == null || devId == null)
			{
				throw new IllegalArgumentException("Please init TransTimerAdd with non-null conf!");
			}
			this.devId = devId;
			this.timerConf = timerConf;
		}
	}



	/**
	 * Creates a group with newGroup and registers it with addGroup; the created Group is kept in
	 * the group field.
	 */
	public static class TransGroupAdd extends NetTrans
	{
		public String name;
		public Group group = null;
		public int shortId = -1;
		public int groupType = -1;

		/**
		 * Goes through the package constructors to groupType 0 and shortId -1.
		 */
		public TransGroupAdd(String name) {
			this(name, -1);
		}

		public TransGroupAdd(int groupType, String name) {
			this(groupType, name, -1);
		}

		TransGroupAdd(String name, int shortId) {
			this(0, name, shortId);
		}

		TransGroupAdd(int groupType, String name, int shortId)
		{
			super(2, 0, -1);
			// A null name is replaced by NameConfig.getDefaultName(1).
			this.name = name != null?
					name
					:com.ws.up.ui.config.NameConfig.getDefaultName(1);
			this.shortId = shortId;
			this.groupType = groupType;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", name:" + name;
		}

		@Override
		void execute()
		{

			// Any exception from newGroup or addGroup becomes code 2 with the exception text.
			try {
				this.group = network.newGroup(this.name, this.groupType);
				// A preset shortId overrides the one newGroup assigned; -1 (the default) keeps it.
				if (this.shortId != -1) this.group.shortId = this.shortId;

				if (network.addGroup(this.group)) {
					this.complete(0);
				} else {
					this.notifyResult(5, "GlobalNetwork.AddGroup() failed.");
				}
			} catch (Throwable e) {
				this.notifyResult(2, "Add failed with exception: " + e);
			}
		}
	}


	/**
	 * Deletes a group only when no device slot still holds it; a group that does not exist counts
	 * as deleted.
	 */
	public static class TransGroupDel extends NetTrans
	{
		public UniId groupId;

		public TransGroupDel(UniId groupId)
		{
			super(2, 1, -1);
			if (groupId == null)
			{
				throw new IllegalArgumentException("Please init TransGroupDel with non-null groupId!");
			}
			this.groupId = groupId;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", groupId:" + groupId;
		}

		@Override
		void execute()
		{
			Group myGroup = network.getGroup(this.groupId);
			if (myGroup != null) {
				List<GroupMap> remainItems = network.getGroupMaps(myGroup.groupId);
				// Group maps whose device is no longer in the network are removed first, so stale
				// entries do not block the delete.
				for (GroupMap gi : remainItems) {
					//Drop slots whose device no longer exists
					if (network.getDeviceOrSelf(gi.devId) == null) {
						network.removeGroupMap(gi.devId, gi.groupIdx);
					}
				}

				// Reloaded after the cleanup. A group whose shortId is 0 is never deleted here and
				// gets code 3 even when it has no members.
				remainItems = network.getGroupMaps(myGroup.groupId);
				if (myGroup.shortId != 0 && remainItems.size() == 0) {
					boolean succ = true;

					if (!this.network.deleteGroup(this.groupId)) {
						succ = false;
					}

					if (succ) {
						this.complete(0);
					} else {
						this.notifyResult(2, "Delete failed because of unknown error, debug it.");
					}
				} else {
					// More than 10 remaining members are shown as [hidden] instead of being
					// listed.
					this.notifyResult(3, "Group is not empty, please delete items inside first: size = " + remainItems.size() + ", members: " + (remainItems.size() > 10? "[hidden]":remainItems));
				}
			} else {
				//This is delete, not exist means success flag for client.
				this.complete(0);
			}
		}

	}

	/**
	 * Changes a group's name and icon in memory, then saves them together with extraProps through
	 * saveGroup.
	 */
	public static class TransGroupModify extends NetTrans
	{
		public UniId groupId;
		public String newName;
		public Long newIcon;
		public Map<String, Object> extraProps;

		public TransGroupModify(UniId groupId, String newName)
		{
			this(groupId, newName, null);
		}

		public TransGroupModify(UniId groupId, String newName, Long newIcon)
		{
			this(groupId, newName, newIcon, null);
		}

		public TransGroupModify(UniId groupId, String newName, Long newIcon, Map<String, Object> extraProps)
		{
			super(2, 2, 0);
			if (groupId == null
					|| (newName == null && newIcon == null && (extraProps == null || extraProps.size() == 0)))
			{
				throw new IllegalArgumentException("Please init TransGroupModify with non-null groupId & name/custIcon/prop!");
			}
			this.groupId = groupId;
			this.newName = newName;
			this.newIcon = newIcon;
			this.extraProps = extraProps;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", groupId:" + groupId + ", newName:" + newName + ", newIcon: " + newIcon;
		}

		@Override
		void execute()
		{
			if (this.newName == null && this.newIcon == null) {
				this.complete(0);
			} else {
				Group gp = network.getGroup(this.groupId);
				if (gp != null) {
					if (this.newName != null) {
						gp.name = this.newName;
					}
					if (this.newIcon != null) {
						gp.custIcon = this.newIcon;
					}

					// A failed saveGroup gives code 2; a group missing from the network gives code
					// 3.
					if (network.saveGroup(gp, this.extraProps)) {
						this.complete(0);
					} else {
						this.notifyResult(2, "Rename failed because of unknown error, debug it.");
					}
				} else {
					this.notifyResult(3, "Modify Group failed because group not exist: " + this.groupId);
				}
			}
		}
	}

	/**
	 * Writes one group shortId into one of a device's group slots: first on the device through
	 * setGroup, then in the network's slot record. TransGroupItemDel reuses the same logic with
	 * opType 1.
	 */
	public static class TransGroupItemAdd extends NetTrans
	{
		public UniId groupId;
		public UniId devItemId;
		/**
		 * Used instead of a group lookup when groupId is null; the slot-based delete constructor
		 * sets it to 65535 or 0.
		 */
		public int groupShortId = -1;
		/**
		 * -1 lets applyGroupSlot choose the slot; a value of 0 or more names the slot to use.
		 */
		public int slotIndex = -1;

		protected TransGroupItemAdd(int evt, int oper, int field)
		{
			super(evt, oper, field);
		}

		public TransGroupItemAdd(UniId groupId, UniId devItemId)
		{
			this(groupId, devItemId, -1);
		}

		public TransGroupItemAdd(UniId groupId, UniId devItemId, int slotIndex)
		{
			super(3, 0, -1);
			if (groupId == null || devItemId == null)
			{
				throw new IllegalArgumentException("Please init TransGroupItemAdd with non-null groupId & devId!");
			}
			this.groupId = groupId;
			this.devItemId = devItemId;
			this.slotIndex = slotIndex;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", groupId:" + groupId + ", devItemId:" + devItemId;
		}

		@Override
		void execute()
		{
			// An actor is required, and one whose isEnabled() returns true is refused with code 3.
			BaseDevice actor = this.network.getDeviceActorById(this.devItemId);
			if (actor == null) {
				this.notifyResult(3, "Modified BaseDevice not exist...");
				return;
			} else if (actor.isEnabled()) {
				this.notifyResult(3, "Cannot add virtual device to groups...");
				return;
			}

			//Sync the device protocol before touching its group slots
			actor.syncProtocol((r, err) -> {
				if (r != 0) {
					this.notifyResult(3, "BaseDevice modified not exist...");
				} else {
					this.applyGroupSlot();
				}
			});
		}

		void applyGroupSlot()
		{

			Device dev = this.network.getDeviceOrSelf(this.devItemId);
			// When groupId is set its shortId is looked up (a group's, or a device's when a remote's
			// button is bound to a device). Otherwise the preset groupShortId is used (65535 or 0
			// from the slot-based delete constructor).
			int shortId = this.groupId != null? network.getShortId(this.groupId):this.groupShortId;
			// A negative shortId fails with code 4 before any slot is checked.
			if (shortId < 0) {
				this.notifyResult(4, "Modified group shortId must be >= 0");
				return;
			}
			// Example of the range checks: a device with supportedGroups 4 accepts slotIndex 0 to
			// 3, slotIndex 4 gives code 7, and 0 supported groups gives code 11.
			DevRecord devRec = network.getDevRecord(this.devItemId);
			if (devRec == null) {
				this.notifyResult(2, "Device's group slot config must not be null: " + this.devItemId);
				return;
			} else if (devRec.supportedGroups == 0) {
				this.notifyResult(11, "NOT_SUPP: Device's group slot is zero: " + this.devItemId);
				return;
			} else if (this.slotIndex >= devRec.supportedGroups) {
				this.notifyResult(7, "NOT_EXIST: Device's group slot not exists(index: " + this.slotIndex + "): " + this.devItemId);
				return;
			}
			//Verify groupItem slot exists
			GroupMap targetGI = this.slotIndex >= 0? network.getGroupMap(this.devItemId, this.slotIndex)
					: network.findGroupMap(this.devItemId, this.groupId);
			// A named slot must exist in the network's slot records, otherwise code 2.
			if (this.slotIndex >= 0 && targetGI == null) {
				this.notifyResult(2, "INTERNAL_ERROR: Device's group slot not exists(index: " + this.slotIndex + "): " + this.devItemId);
				return;
			}

			//Whether the device already holds the group
			boolean exists = this.slotIndex >= 0? (targetGI.shortId == shortId) :(targetGI != null);

			// exists means that the named slot already holds shortId, or, when the slot is still
			// to be chosen, that findGroupMap found the device in the group. The device's slot
			// list read here is searched by position, up to supportedGroups entries.
			List<GroupMap> retryDevLink = network.getDevGroupMaps(this.devItemId);
			//Found free slot or original slot when not delete group. OR return slot is full
			if (this.slotIndex < 0) {
				if (exists)
				{
					// The group is already in a slot, so that slot is used; an add then completes
					// without contacting the device.
					this.slotIndex = targetGI.groupIdx;
				} else {
					//Reuse a slot that already holds this group
					for (int i = 0; i < devRec.supportedGroups
							&& i < retryDevLink.size(); i++) {
						if (retryDevLink.get(i).shortId == shortId) {
							this.slotIndex = retryDevLink.get(i).groupIdx;
							break;
						}
					}
					//Otherwise take the first free slot (0, or 0xFFFF as a read empty slot is kept)
					if (this.slotIndex == -1) {
						for (int i = 0; i < devRec.supportedGroups
								&& i < retryDevLink.size(); i++) {
							if (retryDevLink.get(i)
									.shortId == 0 || retryDevLink.get(i).shortId == 0xFFFF) {
								this.slotIndex = retryDevLink.get(i).groupIdx;
								break;
							}
						}
					}
				}
			} else if (targetGI == null) {
				this.notifyResult(2, "NOT_EXIST: Device's group slot is null(index: " + this.slotIndex + "): " + this.devItemId);
				return;
			}

			//Result judge
			int op;
			// For a delete, op is the value written into the slot: 0 clears it, except in 65535
			// mode, where 65535 is written. With a groupId, exists is inverted, so a group found
			// in a slot gets cleared and a group not found completes at once. Example: a delete by
			// slot in 65535 mode completes if the slot already holds 65535 and otherwise writes
			// 65535.
			if (this.opType == 1) {
				//Deleting a real group: done when the group is not in the slot, else clear the slot
				if (shortId != 65535 && this.groupId != null) {
					exists = !exists;
				}
				op = shortId != 65535 ? 0 : shortId;
			} else {
				op = shortId; //Add as usual
			}


			//Apply group
			if (exists)
			{
				this.complete(0);
				return;
			}
			else if (this.slotIndex == -1)
			{
				this.notifyResult(6, "GROUP_FULL: Group is full, cannot add new group...");
				return;
			}

			// Final copy of the chosen slot for use inside the callback.
			final int slot = this.slotIndex;
			BaseDevice actor = this.network.getDeviceActorById(this.devItemId);
			// On success the slot record gets the written op and the looked-up shortId, the
			// transaction completes, and the network's sync timer is stopped; failure gives code
			// 193.
			DeviceControl.ProtocolCallback groupAddCallback = new DeviceControl.ProtocolCallback() {
				@Override
				public void onResult(int r) {
					if (r == 0) {

						TransGroupItemAdd.this.network.updateGroupSlot(dev.devId, slot, op, shortId);
						TransGroupItemAdd.this.complete(0);

						TransGroupItemAdd.this.network.stopSyncTimer();
					} else {
						TransGroupItemAdd.this.notifyResult(193, "PROTOCOL_FAIL:Modify device protocol failed.");
					}
				}
			};

			// The actor is looked up again; setGroup is sent only when the device record exists
			// and its role is 3, otherwise code 11.
			if (actor != null
					&& dev != null && dev.role == 3) {
				actor.setGroup(op, this.slotIndex, groupAddCallback);
			} else {
				this.notifyResult(11, "NOT_SUPP: Modified group item's type is not right...");
			}
		}
	}

	/**
	 *
	 *
	 * 删除分组条目。
	 */
	public static class TransGroupItemDel extends TransGroupItemAdd
	{
		/**
		 * 按分组ID删除设备的分组条目。
		 * @param groupId
		 * @param devItemId
		 */
		public TransGroupItemDel(UniId groupId, UniId devItemId)
		{
			// Deletes by group: slotIndex -1 lets applyGroupSlot find the slot that holds the
			// group.
			super(3, 1, -1);
			if (groupId == null || devItemId == null)
			{
				throw new IllegalArgumentException("Please init TransGroupItemDel with non-null groupId & devId!");
			}
			this.groupId = groupId;
			this.devItemId = devItemId;
			this.slotIndex = -1;
		}

		/**
		 * 按槽位删除设备的分组条目。
		 * @param devItemId
		 * @param slotIndex
		 * @param isShortIdMode
		 */
		public TransGroupItemDel(UniId devItemId, int slotIndex, boolean isShortIdMode)
		{
			// Deletes by slot with groupId left null, so applyGroupSlot uses groupShortId: 65535
			// when isShortIdMode is true, else 0, and that value is what gets written into the
			// slot.
			super(3, 1, -1);
			if (devItemId == null)
			{
				throw new IllegalArgumentException("Please init TransGroupItemDel with non-null groupId & devId!");
			}
			this.groupShortId = isShortIdMode? 65535 : 0;
			this.devItemId = devItemId;
			this.slotIndex = slotIndex;
		}
	}


	/**
	 * Saves a scene built by the caller through saveScene; code 5 on failure.
	 */
	public static class TransSceneAdd extends NetTrans
	{
		public String name;
		public Scene scene = null;

		public TransSceneAdd(Scene scene)
		{
			super(15, 0, -1);
			if (scene == null)
			{
				throw new IllegalArgumentException("TransSceneAdd should use a not-null name!");
			}
			this.scene = scene;
		}

		@Override
		void execute()
		{
			if (this.scene == null) {
				this.scene = new Scene(network.getSelfId(), UniId.newRandom(), this.name);
			}
			if (network.saveScene(this.scene, null)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to AddScene to GlobalNetwork!");
			}
		}
	}

	/**
	 * Changes a scene's name and icon in memory, then saves them together with extraProps through
	 * saveScene.
	 */
	public static class TransSceneModify extends NetTrans
	{
		public UniId sceneId;
		public String newName;
		public Long newIcon;
		public Map<String, Object> extraProps;

		public TransSceneModify(UniId sceneId, String newName)
		{
			this(sceneId, newName, null);
		}

		public TransSceneModify(UniId sceneId, String newName, Long newIcon)
		{
			this(sceneId, newName, newIcon, null);
		}

		public TransSceneModify(UniId sceneId, String newName, Long newIcon, Map<String, Object> extraProps)
		{
			super(2, 2, 0);
			if (sceneId == null
					|| (newName == null && newIcon == null && (extraProps == null || extraProps.size() == 0)))
			{
				throw new IllegalArgumentException("Please init TransSceneModify with non-null sceneId & name/custIcon!");
			}
			this.sceneId = sceneId;
			this.newName = newName;
			this.newIcon = newIcon;
			this.extraProps = extraProps;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", sceneId:" + sceneId + ", newName:" + newName;
		}

		@Override
		void execute()
		{
			if (this.newName == null && this.newIcon == null) {
				this.complete(0);
			} else {
				Scene scene = network.getScene(this.sceneId);
				if (scene != null) {
					//Do real update new-name
					if (this.newName != null) {
						scene.name = this.newName;
					}
					if (this.newIcon != null) {
						scene.custIcon = this.newIcon;
					}
					// A failed save gives code 2; a scene missing from the network gives code 3.
					if (network.saveScene(scene, this.extraProps)) {
						this.complete(0);
					} else {
						this.notifyResult(2, "Rename scene failed because of unknown error, debug it.");
					}
				} else {
					this.notifyResult(3, "Modify Scene failed because Scene not exist: " + this.sceneId);
				}
			}
		}
	}


	public static class TransSceneDel extends NetTrans
	{
		private Scene scene = null;

		public TransSceneDel(Scene scene)
		{
			super(13, 1, -1);
			if (scene == null)
			{
				throw new IllegalArgumentException("TransTagDel should use a not-null tag!");
			}
			this.scene = scene;
		}

		@Override
		void execute()
		{

			// Passes true as the second argument to deleteScene; a false return gives code 5.
			if (network.deleteScene(this.scene.sceneId, true)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to DelScene to GlobalNetwork!");
			}
		}
	}

	/**
	 * Adds one SceneItemRecord through addSceneItem and reports 0 or 5.
	 */
	public static class TransSceneItemAdd extends NetTrans
	{
		private SceneItemRecord sceneItem = null;

		public TransSceneItemAdd(SceneItemRecord sceneItem, boolean disableTodoResume)
		{
			super(14, 0, -1);
			if (sceneItem == null)
			{
				throw new IllegalArgumentException("TransSceneItemAdd should use a not-null sceneItem!");
			}
			this.sceneItem = sceneItem;
		}

		@Override
		void execute()
		{
			if (network.addSceneItem(this.sceneItem)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to AddSceneItem to GlobalNetwork!");
			}
		}
	}

	/**
	 * Removes the scene item identified by sceneId and itemId; failure gives code 5.
	 */
	public static class TransSceneItemDel extends NetTrans
	{
		private UniId sceneId;
		public long itemId;

		public TransSceneItemDel(UniId sceneId, long itemId)
		{
			super(13, 1, -1);
			if (sceneId == null)
			{
				throw new IllegalArgumentException("TransSceneItemDel should use a not-null sceneId(" + sceneId + ")");
			}
			this.sceneId = sceneId;
			this.itemId = itemId;
		}

		@Override
		void execute()
		{
			if (network.deleteSceneItem(this.sceneId, this.itemId)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to DelSceneItem to GlobalNetwork!");
			}
		}
	}


	/**
	 * Saves the tag through saveTag with no extra props.
	 */
	public static class TransTagAdd extends NetTrans
	{
		private Tag tag = null;

		public TransTagAdd(Tag tag)
		{
			super(13, 0, -1);
			if (tag == null)
			{
				throw new IllegalArgumentException("TransTagAdd should use a not-null tag!");
			}
			this.tag = tag;
		}

		@Override
		void execute()
		{
			if (network.saveTag(this.tag, null)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to AddTag to GlobalNetwork!");
			}
		}
	}

	/**
	 * Same flow as TransGroupModify, applied to a tag found with getTag and saved with saveTag.
	 */
	public static class TransTagModify extends NetTrans
	{
		public UniId tagId;
		public String newName;
		public Long newIcon;
		public Map<String, Object> extraProps;

		public TransTagModify(UniId tagId, String newName)
		{
			this(tagId, newName, null);
		}

		public TransTagModify(UniId tagId, String newName, Long newIcon)
		{
			this(tagId, newName, newIcon, null);
		}

		public TransTagModify(UniId tagId, String newName, Long newIcon, Map<String, Object> extraProps)
		{
			super(2, 2, 0);
			if (tagId == null
					|| (newName == null && newIcon == null && (extraProps == null || extraProps.size() == 0)))
			{
				throw new IllegalArgumentException("Please init TransTagModify with non-null groupId & name/custIcon!");
			}
			this.tagId = tagId;
			this.newName = newName;
			this.newIcon = newIcon;
			this.extraProps = extraProps;
		}

		@Override
		public String describeTimes()
		{
			return super.describeTimes() + ", tagId:" + tagId + ", newName:" + newName;
		}

		@Override
		void execute()
		{
			if (this.newName == null && this.newIcon == null) {
				this.complete(0);
			} else {
				Tag tag = network.getTag(this.tagId);
				if (tag != null) {
					//Do real update new-name
					if (this.newName != null) {
						tag.name = this.newName;
					}
					if (this.newIcon != null) {
						tag.custIcon = this.newIcon;
					}
					if (network.saveTag(tag, this.extraProps)) {
						this.complete(0);
					} else {
						this.notifyResult(2, "Rename failed because of unknown error, debug it.");
					}
				} else {
					this.notifyResult(3, "Modify Tag failed because Tag not exist: " + this.tagId);
				}
			}
		}
	}

	/**
	 * Deletes the tag by its tagId, passing true as the second argument to deleteTag.
	 */
	public static class TransTagDel extends NetTrans
	{
		private Tag tag = null;

		public TransTagDel(Tag tag)
		{
			super(13, 1, -1);
			if (tag == null)
			{
				throw new IllegalArgumentException("TransTagDel should use a not-null tag!");
			}
			this.tag = tag;
		}

		@Override
		void execute()
		{

			if (network.deleteTag(this.tag.tagId, true)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to DelTag to GlobalNetwork!");
			}
		}
	}

	/**
	 * Adds the TagRelation through addTagRelation; code 5 on failure.
	 */
	public static class TransTagItemAdd extends NetTrans
	{
		private TagRelation tagItem = null;

		public TransTagItemAdd(TagRelation tagItem)
		{
			super(14, 0, -1);
			if (tagItem == null)
			{
				throw new IllegalArgumentException("TransTagAdd should use a not-null tagItem!");
			}
			this.tagItem = tagItem;
		}

		@Override
		void execute()
		{
			if (network.addTagRelation(this.tagItem)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to AddTagItem to GlobalNetwork!");
			}
		}
	}

	/**
	 * Removes the relation between tagId and targetId; both must be non-null.
	 */
	public static class TransTagItemDel extends NetTrans
	{
		private UniId tagId;
		private UniId targetId;

		public TransTagItemDel(UniId tagId, UniId targetId)
		{
			super(13, 1, -1);
			if (tagId == null || targetId == null)
			{
				throw new IllegalArgumentException("TransTagDel should use a not-null tagId(" + tagId + ")/targetId(" + targetId + ")");
			}
			this.tagId = tagId;
			this.targetId = targetId;
		}

		@Override
		void execute()
		{
			if (network.deleteTagRelation(this.tagId, this.targetId)) {
				this.complete(0);
			} else {
				this.notifyResult(5, "Failed to DelTagItem to GlobalNetwork!");
			}
		}
	}

}
