/*
 * Builds the sync requests that the network layer sends to create, change or delete resources:
 * users, devices, groups, group configs and slots, timers, run statuses, routes, lans, scenes and
 * tags. Most subclasses choose a verb and a relative uri through setEndpoint in their constructor,
 * and supply the body by overriding fillParams. toJson wraps the body in an envelope with the
 * version, transaction id, verb, uri and occurUtc. Requests sort by occurUtc through compareTo.
 * SyncResult parses a server reply, and isSuccess turns its rspCode into a yes or no. Many update
 * classes have two constructors: one maps a JsonDataStore onto a new DeviceTimers record, the
 * other wraps a record the caller already has.
 */
package com.ws.up.frame.network;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.frame.NetSyncOp.JsonDataStore;
import com.ws.up.frame.NetSyncOp.JsonParams;
import com.ws.up.frame.NetSyncOp.MapDataStore;
import com.ws.up.frame.TransInfo;
import com.ws.up.frame.UniId;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every request, holding the verb, uri and optional preset body. transId and occurUtc come
 * from TransInfo. Comparable is used as a raw type, so compareTo receives an Object and casts it.
 */
public abstract class NetworkRequest extends TransInfo implements Comparable {
	static final public String TAG = NetworkRequest.class.getSimpleName();
	
	/**
	 * Written into the envelope as "ver"; it starts at 1 and nothing in this class changes it.
	 */
	long version = 1L;
	int flags = 0;
	String method;
	String uri;
	/**
	 * When non-null, toJson sends this string as the "value" and never calls buildBody or
	 * fillParams.
	 */
	String value;
	/**
	 * Subclasses use it for the self id, permission lists and short-id lookups; it is null for the
	 * classes built through a protected no-argument constructor.
	 */
	GlobalNetwork network;

	public NetworkRequest(GlobalNetwork network)
	{
		this.network = network;
	}

	/**
	 * Joins verb and uri with a colon, e.g. "DELETE" and "scenes/S1" give "DELETE:scenes/S1", so
	 * two requests on the same verb and path share a key. Called before setEndpoint, it yields
	 * "null:null".
	 */
	public String getKey()
	{
		return method + ":" + uri;
	}

	/**
	 * Subclass constructors call this once; the uri is relative, with segments joined by "/" and
	 * no leading slash.
	 */
	protected void setEndpoint(String method, String uri)
	{
		this.method = method;
		this.uri = uri;
	}

	/**
	 * buildBody passes in an empty JsonParams and serializes whatever object comes back, so an
	 * override may fill the argument, return a different instance, or throw.
	 */
	protected abstract JsonParams fillParams(JsonParams params);

	/**
	 * rspCode 0 and 2 count as success. 1, 3, any other code and a null result all count as
	 * failure. A SyncResult always gets its rspCode from the reply, so the -1 default is never
	 * seen here.
	 */
	public boolean isSuccess(SyncResult result)
	{
		if (result == null)
			return false;
		switch (result.rspCode) {
		case 2:
		case 0:
			return true;
		case 1:
			return false;
		case 3:
			return false;
		}
		return false;
	}

	@Override
	public int compareTo(Object obj)
	{
		// A non-TransInfo argument throws ClassCastException here. For occurUtc 100 against 250
		// the result is -1, and two equal times give 0.
		TransInfo another = (TransInfo) obj;
		// The two times are compared directly, so the order holds however far apart they are.
		return (this.occurUtc < another.occurUtc) ? -1 : ((this.occurUtc == another.occurUtc) ? 0 : 1);
	}

	public String toJson()
	{
		// Envelope keys in order: ver, ID (the transaction id), method, uri, occurUtc, then value.
		JsonParams params = new JsonParams();
		params.put2("ver", Long.valueOf(version));
		params.put2("ID",  Long.valueOf(transId));
		params.put2("method", method);
		params.put2("uri", uri);
		params.put2("occurUtc", Long.valueOf(occurUtc));

		// The body is rebuilt on every call while value is null, so it reflects the record's state
		// when serialized, not when the request was created.
		params.put2("value", (value != null ? value : buildBody()));
		return params.toJsonObject();
	}

	/**
	 * Starts from a fresh JsonParams each time and keeps the object fillParams returns rather than
	 * the one passed in.
	 */
	public String buildBody()
	{
		JsonParams params = new JsonParams();
		params = fillParams(params);
		return params.toJsonObject();
	}

	/**
	 * Parsed reply to one request, matched to it through the "ID" field.
	 */
	static public class SyncResult {
		public long id = -1L;
		public int rspCode = -1;
		public String reason;
		public String errorDispMsg;

		/**
		 * A null object throws IllegalArgumentException. Under org.json, a missing or non-numeric
		 * "ID" or "rspCode" throws JSONException from getLong or getInt.
		 */
		public SyncResult(JSONObject obj)
				throws JSONException
		{
			if (obj == null) {
				throw new IllegalArgumentException("Please init TransSyncResult with non-null JSONObject!");
			}
			this.id = obj.getLong("ID");
			this.rspCode = obj.getInt("rspCode");
			// reason and errorDispMsg are read only for a non-zero rspCode, so a reply with code 0
			// leaves both null even when the server sent them; absent keys also give null.
			if (this.rspCode != 0) {
				this.reason = (obj.has("reason") ? obj.getString("reason") : null);
				this.errorDispMsg = (obj.has("errorDispMsg") ? obj.getString("errorDispMsg") : null);
			}
		}

		@Override
		public String toString()
		{
			return "{ ID: " + this.id + ", rspCode: " + this.rspCode + ", reason: " + this.reason + ", errorDispMsg: " + this.errorDispMsg + "}";
		}
	}

	//================================================================================

	static public class Users {
		/**
		 * Upsert of one user at users/<userId>: PUT when update is true, POST otherwise.
		 */
		static public class UserUpdate extends NetworkRequest {
			DeviceTimers.GroupSync.UserInfoConf user;

			public UserUpdate(GlobalNetwork network, DeviceTimers.GroupSync.UserInfoConf user, boolean update) {
				super(network);
				this.user = user;
				setEndpoint(update ? "PUT" : "POST", "users/" + this.user.userId);
			}

			/**
			 * Builds a new UserInfoConf for the network's self id, with a cloned network id. Only
			 * "role" is taken from data, and when it is absent the role keeps the default set by
			 * UserInfoConf.
			 */
			public UserUpdate(GlobalNetwork network, UniId userId, boolean update, JsonDataStore data) {
				super(network);
				this.user = new DeviceTimers.GroupSync.UserInfoConf(network.getSelfId());
				this.user.userId = userId;
				this.user.networkId = ((UniId)network.getSelfId().clone());
				this.user.role = ((String)data.getValue("role", (Object) this.user.role));
				setEndpoint(update ? "PUT" : "POST", "users/" + this.user.userId);
			}

			/**
			 * Permissions are fetched from the network when the body is built, not when the
			 * request is created. They are grouped by permission name into arrays of authId
			 * strings. For example, entries ("read", A), ("read", B) and ("write", C) give
			 * {"read":["A","B"],"write":["C"]}.
			 */
			@Override
			public JsonParams fillParams(JsonParams params)
			{
				params.put2("userId", this.user.userId);
				params.put2("role", this.user.role);
				JSONObject permissions = new JSONObject();
				for (DeviceTimers.GroupSync.PermissionConf pc : this.network.listPermissions(this.user.userId)) {
					try {
						// optJSONArray returns null for an absent key, so the first entry for a
						// name creates and stores its array, and later entries append to it.
						JSONArray pa = permissions.optJSONArray(pc.permission);
						if (pa == null) {
							pa = new JSONArray();
							permissions.put(pc.permission, pa);
						}
						pa.put(pc.authId.toString());
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
				params.put2("permissions", permissions);
				return params;
			}

			@Override
			public String describeTimes()
			{
				return super.describeTimes() + ", user: " + this.user;
			}
		}

		/**
		 * Sets no endpoint and has a null network. Its fillParams throws
		 * UnsupportedOperationException, so buildBody, and toJson while value is null, throw too.
		 */
		static public class PermissionRequest extends NetworkRequest
		{
			DeviceTimers.GroupSync.PermissionConf permission;

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				throw new UnsupportedOperationException("Do not support permission values.");
			}

			@Override
			public String describeTimes()
			{
				return super.describeTimes() + ", permission: " + this.permission;
			}

			protected PermissionRequest() {
				super(null);
			}
		}

		/**
		 * DELETE of users/<userId>; the body carries no entries.
		 */
		static public class DeleteUser extends NetworkRequest {
			public UniId userId;

			public DeleteUser(GlobalNetwork network, UniId userId) {
				super(network);
				this.userId = userId;
				setEndpoint("DELETE", "users/" + this.userId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes()
			{
				return super.describeTimes() + ", userId: " + this.userId;
			}
		}
	}

	//================================================================================

	static public class Devices {
		/**
		 * Always a PUT to devices/<devId>. The body is the device's mapped columns plus those of
		 * its role extension.
		 */
		static public class DeviceUpdate extends NetworkRequest {
			public DeviceTimers.Device deviceConfig;

			public DeviceUpdate(GlobalNetwork network, UniId devId, JsonDataStore data) {
				super(network);
				// mapCursor fills a new Device from data. The fields set after it override the
				// mapped shortId, networkId and devId.
				this.deviceConfig = new DeviceTimers.Device(
					network.getSelfId()).getMapper().mapCursor(data);
				// "shortID" falls back to the shortId the mapper produced, so it changes only when
				// data has that column.
				this.deviceConfig.shortId = ((int)data.getValue("shortID", Integer.valueOf(this.deviceConfig.shortId)));
				this.deviceConfig.networkId = network.getSelfId();

				this.deviceConfig.devId = devId;
				setEndpoint("PUT", "devices/" + this.deviceConfig.devId);
				DeviceTimers.ChildEntity ext = null;
				// The role picks the extension built from the same data: 3 gives SlaveExt, 0 gives
				// DeviceInfoExt, 2 gives RouterExt. Any other role leaves ext null.
				switch (this.deviceConfig.role) {
				case 3:
					ext = ((DeviceTimers.ChildEntity)new DeviceTimers.SlaveExt(this.deviceConfig).getAll().buildRow(this.deviceConfig, data));
					break;
				case 0:
					ext = ((DeviceTimers.ChildEntity)new DeviceTimers.DeviceInfoExt(this.deviceConfig).getAll().buildRow(this.deviceConfig, data));
					break;
				case 2:
					ext = ((DeviceTimers.ChildEntity)new DeviceTimers.RouterExt(this.deviceConfig).getAll().buildRow(this.deviceConfig, data));
				}

				// Always called, so a role with no extension stores null, and fillParams then
				// skips the extension step.
				this.deviceConfig.setExtension(ext);
			}

			public DeviceUpdate(GlobalNetwork network, DeviceTimers.Device deviceConfig) {
				super(network);
				this.deviceConfig = deviceConfig;
				setEndpoint("PUT", "devices/" + this.deviceConfig.devId);
			}

			/**
			 * The device mapper and then the extension mapper write into one MapDataStore. Its
			 * params are merged into the body as a single flat object.
			 */
			@Override
			public JsonParams fillParams(JsonParams params)
			{
				MapDataStore mapData = new MapDataStore();
				this.deviceConfig.getMapper().applyAll(mapData);
				DeviceTimers.ChildEntity ext = this.deviceConfig.unwrap();
				if (ext != null) {
					ext.getMapper().applyAll(mapData);
				}
				params.mergeFrom(mapData.toParams());
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", deviceConfig: " + this.deviceConfig;
			}
		}

		/**
		 * Partial change to a device, sent with the verb "MODIFY" to devices/<devId>.
		 */
		static public class DeviceModify extends NetworkRequest {
			public UniId devId;
			public JsonParams fields;
			public Map<String, Object> props;

			/**
			 * fields becomes top-level body keys; props, when non-null, is nested under "prop".
			 */
			public DeviceModify(GlobalNetwork network, UniId devId, JsonParams fields, Map<String, Object> props) {
				super(network);
				this.devId = devId;
				this.fields = fields;
				this.props = props;
				setEndpoint("MODIFY", "devices/" + this.devId.toString());
			}

			/**
			 * props stays null here, so this form never sends "prop".
			 */
			public DeviceModify(GlobalNetwork network, UniId devId, JsonDataStore data) {
				super(network);
				this.devId = devId;
				this.fields = data.toParams();
				setEndpoint("MODIFY", "devices/" + this.devId.toString());
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				// fields is merged only when it is non-null and has entries, so an empty set adds
				// nothing; props is nested under "prop".
				if ((this.fields != null) && (this.fields.size() > 0)) {
					params.mergeFrom(this.fields);
				}
				if (this.props != null) {
					params.put2("prop", this.props);
				}
				return params;
			}

			@Override
			public String describeTimes()
			{
				return super.describeTimes() + ", devId: " + this.devId + ", fields: " + this.fields;
			}
		}

		static public class DeleteDevice extends NetworkRequest
		{
			public UniId devId;

			public DeleteDevice(GlobalNetwork network, UniId devId) {
				super(network);
				this.devId = devId;
				setEndpoint("DELETE", "devices/" + this.devId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes()
			{
				return super.describeTimes() + ", devId: " + this.devId;
			}
		}
	}

	//================================================================================

	static public class Groups {
		/**
		 * Always a PUT to groups/<groupId>. The name goes out paired with timestamp.
		 */
		static public class GroupUpdate extends NetworkRequest {
			public DeviceTimers.Group groupConfig;
			public long timestamp;
			public Map<String, Object> props;

			public GroupUpdate(GlobalNetwork network, UniId groupID, JsonDataStore data) {
				super(network);
				// The id and network id set below override whatever mapCursor read from data.
				this.groupConfig = new DeviceTimers.Group(network.getSelfId()).getMapper().mapCursor(data);
				this.groupConfig.groupId = groupID;
				this.groupConfig.networkId = ((UniId)network.getSelfId().clone());
				this.timestamp = data.getLong("name", this.timestamp);
				// "name" and "shortID" each fall back to the value mapCursor produced when the
				// column is absent.
				this.groupConfig.name = ((String)data.getValue("name", (Object) this.groupConfig.name));
				this.groupConfig.shortId = ((int)data.getValue("shortID", Integer.valueOf(this.groupConfig.shortId)));

				setEndpoint("PUT", "groups/" + this.groupConfig.groupId);
			}

			public GroupUpdate(GlobalNetwork network, DeviceTimers.Group groupConfig, long timestamp, Map<String, Object> props) {
				super(network);
				this.groupConfig = groupConfig;
				this.timestamp = timestamp;
				this.props = props;
				setEndpoint("PUT", "groups/" + this.groupConfig.groupId);
			}

			/**
			 * The body keys are groupID and shortID, then name stored through putWithTime with
			 * timestamp, then "prop" only when props is non-null.
			 */
			@Override
			public JsonParams fillParams(JsonParams params)
			{
				params.put2("groupID", this.groupConfig.groupId);
				params.put2("shortID", Integer.valueOf(this.groupConfig.shortId));
				params.putWithTime("name", this.groupConfig.name, this.timestamp);
				if (this.props != null) {
					params.put2("prop", this.props);
				}
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", groupConfig: " + this.groupConfig;
			}
		}

		/**
		 * Partial change to a group, sent as "MODIFY" to groups/<groupId>.
		 */
		static public class GroupModify extends NetworkRequest {
			public UniId groupId;
			public JsonParams fields;

			public GroupModify(GlobalNetwork network, UniId groupId, JsonDataStore data) {
				super(network);
				this.groupId = groupId;
				this.fields = data.toParams();
				setEndpoint("MODIFY", "groups/" + this.groupId.toString());
			}

			public GroupModify(GlobalNetwork network, UniId groupId, String name, long timestamp, Map<String, Object> props) {
				super(network);
				this.groupId = groupId;
				// The name is stored with its timestamp, and props is nested under "prop" in the
				// same fields object.
				this.fields = new JsonParams().putWithTime("name", name, timestamp);
				if (props != null) {
					this.fields.put2("prop", props);
				}
				setEndpoint("MODIFY", "groups/" + this.groupId.toString());
			}

			/**
			 * Returns fields itself and ignores the passed-in params, so the body is exactly that
			 * object. Later changes to fields show up in the next toJson.
			 */
			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return this.fields;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", groupId: " + this.groupId + ", fields: " + this.fields;
			}
		}

		static public class DeleteGroup extends NetworkRequest
		{
			public UniId groupId;

			public DeleteGroup(GlobalNetwork network, UniId groupId) {
				super(network);
				this.groupId = groupId;
				setEndpoint("DELETE", "groups/" + this.groupId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", groupId: " + this.groupId;
			}
		}
	}

	//================================================================================

	static public class GroupConfigs {
		/**
		 * Upsert of a device's group config at devices/<devId>/groupConfig; the body has only
		 * supportedGroups.
		 */
		static public class GroupConfigUpdate extends NetworkRequest {
			DeviceTimers.DevRecord groupConf;

			public GroupConfigUpdate(GlobalNetwork network, UniId devId, boolean update, JsonDataStore data) {
				super(network);
				this.groupConf = new DeviceTimers.DevRecord(network.getSelfId()).getMapper().mapCursor(data);
				this.groupConf.devId = devId;
				this.groupConf.networkId = ((UniId)network.getSelfId().clone());
				// An absent "supportedGroups" column gives -1, overriding any value mapCursor
				// produced.
				this.groupConf.supportedGroups = ((int)data.getValue("supportedGroups", Integer.valueOf(-1)));
				setEndpoint(update ? "PUT" : "POST", "devices/" + this.groupConf.devId + "/groupConfig");
			}

			public GroupConfigUpdate(GlobalNetwork network, DeviceTimers.DevRecord groupConf, boolean update) {
				super(network);
				this.groupConf = groupConf;
				setEndpoint(update ? "PUT" : "POST", "devices/" + this.groupConf.devId + "/groupConfig");
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				params.put2("supportedGroups", Integer.valueOf(this.groupConf.supportedGroups));
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", groupConf: " + this.groupConf;
			}
		}

		/**
		 * DELETE of devices/<devId>/groupConfig with an empty body.
		 */
		static public class DeleteGroupConfig extends NetworkRequest
		{
			public UniId devId;

			public DeleteGroupConfig(GlobalNetwork network, UniId devId) {
				super(network);
				this.devId = devId;
				setEndpoint("DELETE", "devices/" + this.devId + "/groupConfig");
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", devId: " + this.devId;
			}
		}
	}

	//================================================================================

	static public class GroupSlots {
		/**
		 * Upsert of one group slot at devices/<devId>/groupSlots/<groupIdx>. The body has the
		 * group id and the timed short id.
		 */
		static public class GroupSlotUpdate extends NetworkRequest {
			public DeviceTimers.GroupMap groupItemConfig;
			public long timestamp;
			public UniId groupId;

			public GroupSlotUpdate(GlobalNetwork network, UniId devId, int groupIdx, boolean update, JsonDataStore data) {
				super(network);
				this.groupItemConfig = new DeviceTimers.GroupMap(network.getSelfId()).getMapper().mapCursor(data);
				this.groupItemConfig.groupIdx = groupIdx;
				this.groupItemConfig.devId = devId;
				this.groupItemConfig.networkId = ((UniId)network.getSelfId().clone());
				this.timestamp = data.getLong("shortID", this.timestamp);
				// "shortID" is read first with a default of -1, then "shortId" overrides it when
				// present. With only shortID=5 the result is 5. With shortID=5 and shortId=7 it is
				// 7. With neither it is -1.
				this.groupItemConfig.shortId = ((int)data.getValue("shortID", Integer.valueOf(-1)));
				this.groupItemConfig.shortId = ((int)data.getValue("shortId", Integer.valueOf(this.groupItemConfig.shortId)));
				if (this.groupItemConfig.shortId == -1) {
				}

				setEndpoint(update ? "PUT" : "POST", "devices/" + this.groupItemConfig.devId + "/groupSlots/" + this.groupItemConfig.groupIdx);
			}

			public GroupSlotUpdate(GlobalNetwork network, DeviceTimers.GroupMap groupItemConfig, boolean update, long timestamp) {
				super(network);
				this.groupItemConfig = groupItemConfig;
				this.timestamp = timestamp;
				// The group's UniId is looked up from the slot's short id. The data-based
				// constructor never sets groupId, so fillParams falls back there.
				this.groupId = network.getUniIdByShortId(this.groupItemConfig.shortId);
				setEndpoint(update ? "PUT" : "POST", "devices/" + this.groupItemConfig.devId + "/groupSlots/" + this.groupItemConfig.groupIdx);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				// A null groupId is replaced with a newly built UniId, so the "groupId" key is
				// present in every body. shortId is paired with timestamp through putWithTime.
				params.put2("groupId", this.groupId != null ? this.groupId : new UniId(0L, 0L));
				params.putWithTime("shortId", Integer.valueOf(this.groupItemConfig.shortId), this.timestamp);
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", groupItemConfig: " + this.groupItemConfig;
			}
		}

		/**
		 * DELETE of devices/<devId>/groupSlots/<groupIdx> with an empty body.
		 */
		static public class DeleteGroupSlot extends NetworkRequest
		{
			public UniId devId;
			public int groupIdx;
			public UniId groupId;

			public DeleteGroupSlot(GlobalNetwork network, UniId devId, int groupIdx) {
				super(network);
				this.devId = devId;
				this.groupIdx = groupIdx;
				setEndpoint("DELETE", "devices/" + this.devId + "/groupSlots/" + this.groupIdx);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", devId: " + this.devId + ", groupIdx: " + this.groupIdx;
			}
		}
	}

	//================================================================================

	static public class Timers {
		/**
		 * Upsert of a device's timer config at devices/<devId>/timerConfig; the body has only
		 * supportedCount.
		 */
		static public class TimerConfigUpdate extends NetworkRequest {
			public DeviceTimers.DeviceRunRecord timerConfig;

			public TimerConfigUpdate(GlobalNetwork network, UniId devId, boolean update, JsonDataStore data) {
				super(network);
				this.timerConfig = new DeviceTimers.DeviceRunRecord(network.getSelfId()).getMapper().mapCursor(data);
				this.timerConfig.devId = devId;
				this.timerConfig.networkId = ((UniId)network.getSelfId().clone());
				// An absent "supportedCount" column gives -1, overriding the mapped value.
				this.timerConfig.supportedCount = ((int)data.getValue("supportedCount", Integer.valueOf(-1)));
				if (this.timerConfig.supportedCount == -1) {
				}
				setEndpoint(update ? "PUT" : "POST", "devices/" + this.timerConfig.devId + "/timerConfig");
			}

			public TimerConfigUpdate(GlobalNetwork network, DeviceTimers.DeviceRunRecord timerConfig, boolean update) {
				super(network);
				this.timerConfig = timerConfig;
				setEndpoint(update ? "PUT" : "POST", "devices/" + this.timerConfig.devId + "/timerConfig");
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				params.put2("supportedCount", Integer.valueOf(this.timerConfig.supportedCount));
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", timerConfig: " + this.timerConfig;
			}
		}

		/**
		 * DELETE of devices/<devId>/timerConfig with an empty body.
		 */
		static public class DeleteTimerConfig extends NetworkRequest
		{
			public UniId devId;

			public DeleteTimerConfig(GlobalNetwork network, UniId devId) {
				super(network);
				this.devId = devId;
				setEndpoint("DELETE", "devices/" + this.devId.toString() + "/timerConfig");
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", devId: " + this.devId;
			}
		}

		/**
		 * Upsert of one timer at devices/<devId>/timers/<timerId>. The body is the entry's mapped
		 * columns plus those of its extension.
		 */
		static public class TimerUpdate extends NetworkRequest {
			public DeviceTimers.Entry timerItem;

			public TimerUpdate(GlobalNetwork network, UniId devId, int timerID, boolean update, JsonDataStore data) {
				super(network);
				this.timerItem = new DeviceTimers.Entry(network.getSelfId());
				// mapCursor's return value replaces the seed entry, and the fields set after it
				// override the mapped ids.
				this.timerItem = this.timerItem.getMapper().mapCursor(data);
				this.timerItem.devId = devId;
				this.timerItem.timerId = timerID;
				this.timerItem.networkId = ((UniId)network.getSelfId().clone());

				DeviceTimers.RemoteNetworkConfig ext = null;

				// Only type 0 gets a RemoteNetworkConfig extension built from the same data; every
				// other type leaves ext null.
				switch (this.timerItem.type) {
				case 0:
					ext = new DeviceTimers.RemoteNetworkConfig(this.timerItem).mapper().buildRow(this.timerItem, data);
					break;
				}

				this.timerItem.setExt(ext);

				setEndpoint(update ? "PUT" : "POST", "devices/" + this.timerItem.devId + "/timers/" + this.timerItem.timerId);
			}

			public TimerUpdate(GlobalNetwork network, DeviceTimers.Entry timerItem, boolean update) {
				super(network);
				this.timerItem = timerItem;
				setEndpoint(update ? "PUT" : "POST", "devices/" + this.timerItem.devId + "/timers/" + this.timerItem.timerId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				MapDataStore mapData = new MapDataStore();
				// The entry mapper and then the extension mapper write into one store. After
				// merging, networkId is removed so it is not sent in the body.
				this.timerItem.getMapper().applyAll(mapData);
				DeviceTimers.ConfigBase ext = this.timerItem.getExt();
				if (ext != null) {
					ext.getMapper().applyAll(mapData);
				}
				params.mergeFrom(mapData.toParams());
				params.remove("networkId");
				params.remove("devIdId");
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", timerItem: " + this.timerItem;
			}
		}

		/**
		 * DELETE of devices/<devId>/timers/<timerId> with an empty body.
		 */
		static public class DeleteTimer extends NetworkRequest
		{
			public UniId devId;
			public int timerId;

			public DeleteTimer(GlobalNetwork network, UniId devId, int timerID) {
				super(network);
				this.devId = devId;
				this.timerId = timerID;
				setEndpoint("DELETE", "devices/" + this.devId + "/timers/" + this.timerId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", devId: " + this.devId + ", timerId: " + this.timerId;
			}
		}
	}

	//================================================================================

	static public class RunStatuses {
		/**
		 * Always a PUT to devices/<devId>/runStatus. Three status fields share one timestamp.
		 */
		static public class RunStatusUpdate extends NetworkRequest {
			public DeviceTimers.RunStatus runStatus;
			public long timestamp;

			public RunStatusUpdate(GlobalNetwork network, UniId devId, JsonDataStore data) {
				super(network);
				this.runStatus = new DeviceTimers.RunStatus(network.getSelfId())
			    .getMapper().mapCursor(data);
				this.runStatus.devId = devId;
				this.runStatus.networkId = ((UniId)network.getSelfId().clone());
				this.timestamp = data.getLong("isOnline", this.timestamp);
				// Each of isOnline, onOff, value and lastUpdateUtc falls back to the value
				// mapCursor produced when its column is absent. The casts need data to hold
				// Boolean or Long objects for these keys.
				this.runStatus.isOnline = ((boolean)data.getValue("isOnline", Boolean.valueOf(this.runStatus.isOnline)));
				this.runStatus.onOff = ((boolean)data.getValue("onOff", Boolean.valueOf(this.runStatus.onOff)));
				this.runStatus.value = ((long)data.getValue("value", Long.valueOf(this.runStatus.value)));
				this.runStatus.lastUpdateUtc = ((long)data.getValue("lastUpdateUtc", Long.valueOf(this.runStatus.lastUpdateUtc)));
				setEndpoint("PUT", "devices/" + this.runStatus.devId + "/runStatus");
			}

			public RunStatusUpdate(GlobalNetwork network, DeviceTimers.RunStatus runStatus, long timestamp) {
				super(network);
				this.runStatus = runStatus;
				this.timestamp = timestamp;
				setEndpoint("PUT", "devices/" + this.runStatus.devId + "/runStatus");
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				// isOnline, onOff and value each go through putWithTime with the same timestamp.
				// lastUpdateUtc is written plain, with no time attached.
				params.putWithTime("isOnline", Boolean.valueOf(this.runStatus.isOnline), this.timestamp);
				params.putWithTime("onOff", Boolean.valueOf(this.runStatus.onOff), this.timestamp);
				params.putWithTime("value", Long.valueOf(this.runStatus.value), this.timestamp);
				params.put2("lastUpdateUtc", Long.valueOf(this.runStatus.lastUpdateUtc));
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", runStatus: " + this.runStatus;
			}
		}

		/**
		 * Partial change to a run status, sent as "MODIFY" to devices/<devId>/runStatus.
		 */
		static public class RunStatusModify extends NetworkRequest {
			public UniId devId;
			public JsonParams fields;

			public RunStatusModify(GlobalNetwork network, UniId devId, JsonDataStore data) {
				super(network);
				this.devId = devId;
				this.fields = data.toParams();
				setEndpoint("MODIFY", "devices/" + this.devId.toString() + "/runStatus");
			}

			public RunStatusModify(GlobalNetwork network, UniId devId, String field, Object value, long timestamp) {
				super(network);
				this.devId = devId;
				// A single field paired with its timestamp, e.g. field "onOff" with true at time
				// T.
				this.fields = new JsonParams().putWithTime(field, value, timestamp);
				setEndpoint("MODIFY", "devices/" + this.devId.toString() + "/runStatus");
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				// Unlike DeviceModify, the fields are merged with no emptiness check.
				params.mergeFrom(this.fields);
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", devId: " + this.devId + ", fields: " + this.fields;
			}
		}

		static public class DeleteRunStatus extends NetworkRequest
		{
			public UniId devId;

			public DeleteRunStatus(GlobalNetwork network, UniId devId) {
				super(network);
				this.devId = devId;
				setEndpoint("DELETE", "devices/" + this.devId + "/runStatus");
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", devId: " + this.devId;
			}
		}

		/**
		 * Upsert of one status entry at devices/<devId>/runStatus/<typeName>. Its time comes from
		 * the "occurUtc" column.
		 */
		static public class UnitRunStatusUpdate extends NetworkRequest {
			public DeviceTimers.StatusItem unit;

			public UnitRunStatusUpdate(GlobalNetwork network, UniId devID, String statType, boolean update, JsonDataStore data) {
				super(network);
				this.unit = new DeviceTimers.StatusItem(network.getSelfId());
				this.unit.lastUpdateUtc = ((long)data.getValue("occurUtc", Long.valueOf(this.unit.lastUpdateUtc)));
				// The nested "value" object falls back to "{}" when absent. Its inner "value" key,
				// if present, replaces the unit's default value.
				JsonDataStore value = data.getNested("value", "{}");
				this.unit.value = value.getValue("value", this.unit.value);
				this.unit.statType = new DeviceTimers.StatTypeKey(statType);
				this.unit.devId = devID;
				this.unit.networkId = ((UniId)network.getSelfId().clone());

				setEndpoint(update ? "PUT" : "POST", "devices/" + this.unit.devId + "/runStatus/" + this.unit.statType.typeName);
			}

			@Override
			protected JsonParams fillParams(JsonParams params)
			{
				// The whole unit, from getAll, is sent under the single "value" key.
				params.put2("value", this.unit.getAll());
				return params;
			}

			@Override
			public String describeTimes()
			{
				return super.describeTimes() + ", unit: " + this.unit;
			}
		}

		/**
		 * DELETE of devices/<devId>/runStatus/<statType> with an empty body.
		 */
		static public class DeleteRunStatusItem extends NetworkRequest
		{
			public UniId devId;
			public String statType;

			public DeleteRunStatusItem(GlobalNetwork network, UniId devId, String statType) {
				super(network);
				this.devId = devId;
				this.statType = statType;
				setEndpoint("DELETE", "devices/" + this.devId + "/runStatus/" + statType);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", devId: " + this.devId + ", statType: " + this.statType;
			}
		}
	}

	//================================================================================

	static public class Routes {
		/**
		 * Upsert of a route's lan entry at routes/<hostId>/lans/<lanId>.
		 */
		static public class RouteLanUpdate extends NetworkRequest {
			public DeviceTimers.LanEntry hostInfo;

			public RouteLanUpdate(GlobalNetwork network, UniId hostId, UniId lanId, boolean update, JsonDataStore data) {
				super(network);
				this.hostInfo = new DeviceTimers.LanEntry(network.getSelfId()).getMapper().mapCursor(data);
				this.hostInfo.lanId = lanId;
				this.hostInfo.hostId = hostId;
				// hostAddr is parsed from the "local" string only when that column exists;
				// otherwise it keeps whatever mapCursor produced.
				if (data.hasColumn("local")) {
					this.hostInfo.hostAddr = new CommAddr(0, 0).parse((String)data.getValue("local", (Object) "{}"));
				}

				setEndpoint(update ? "PUT" : "POST", "routes/" + this.hostInfo.hostId + "/lans/" + this.hostInfo.lanId);
			}

			public RouteLanUpdate(GlobalNetwork network, DeviceTimers.LanEntry hostInfo, boolean update) {
				super(network);
				this.hostInfo = hostInfo;

				setEndpoint(update ? "PUT" : "POST", "routes/" + this.hostInfo.hostId + "/lans/" + this.hostInfo.lanId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				MapDataStore mapData = new MapDataStore();
				this.hostInfo.getMapper().applyAll(mapData);
				params.mergeFrom(mapData.toParams());
				// The three ids are removed after merging: lanId and hostId are already in the
				// uri, and networkId is not sent.
				params.remove("networkId");
				params.remove("lanId");
				params.remove("hostId");
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", hostInfo: " + this.hostInfo;
			}
		}

		/**
		 * Deletes one lan of a route, or the route itself.
		 */
		static public class DeleteRouteLan extends NetworkRequest
		{
			public UniId hostId;
			public UniId lanId;

			public DeleteRouteLan(GlobalNetwork network, UniId hostId, UniId lanId) {
				super(network);
				this.hostId = hostId;
				this.lanId = lanId;
				// A null lanId leaves out the "/lans/..." segment, so the DELETE targets
				// routes/<hostId> alone.
				setEndpoint("DELETE", "routes/" + this.hostId.toString() + (this.lanId != null ? new StringBuilder().append("/lans/").append(this.lanId.toString()).toString() : ""));
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", hostId: " + this.hostId + ", lanId: " + this.lanId;
			}
		}
	}

	//================================================================================

	static public class Lans {
		/**
		 * Upsert of a lan at lans/<lanId>. The body is the lan's mapped columns plus those of its
		 * type extension.
		 */
		static public class LanUpdate extends NetworkRequest {
			public DeviceTimers.RouteConfig lanConfig;

			public LanUpdate(GlobalNetwork network, UniId lanId, boolean update, JsonDataStore data) {
				super(network);
				this.lanConfig = new DeviceTimers.RouteConfig(network.getSelfId()).getMapper().mapCursor(data);
				this.lanConfig.lanId = lanId;
				this.lanConfig.networkId = ((UniId)network.getSelfId().clone());

				DeviceTimers.DeviceConfigBase ext = null;
				// lanType 1 gives a MeshRoute extension, 2 to 5 give InetRoute, and any other type
				// leaves ext null, which setExtInfo stores.
				switch (this.lanConfig.lanType) {
				case 1:
					ext = ((DeviceTimers.DeviceConfigBase)new DeviceTimers.MeshRoute(this.lanConfig).createConfig().buildRow(this.lanConfig, data));
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					ext = ((DeviceTimers.DeviceConfigBase)new DeviceTimers.InetRoute(this.lanConfig).createConfig().buildRow(this.lanConfig, data));
				}

				this.lanConfig.setExtInfo(ext);

				setEndpoint(update ? "PUT" : "POST", "lans/" + this.lanConfig.lanId);
			}

			public LanUpdate(GlobalNetwork network, DeviceTimers.RouteConfig lanConfig, boolean update) {
				super(network);
				this.lanConfig = lanConfig;
				// Only this constructor copies the record's lastUpdateUtc into occurUtc, so
				// compareTo orders these requests by the lan's last update time.
				this.occurUtc = lanConfig.lastUpdateUtc;

				setEndpoint(update ? "PUT" : "POST", "lans/" + this.lanConfig.lanId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				// The lan mapper and then the extension mapper write into one store. networkId and
				// lanId are removed after the merge, and lanId is carried in the uri.
				MapDataStore mapData = new MapDataStore();
				this.lanConfig.getMapper().applyAll(mapData);
				DeviceTimers.DeviceConfigBase ext = this.lanConfig.getExtInfo();
				if (ext != null) {
					ext.getMapper().applyAll(mapData);
				}
				params.mergeFrom(mapData.toParams());
				params.remove("networkId");
				params.remove("lanId");
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", lanConfig: " + this.lanConfig;
			}
		}

		/**
		 * DELETE of lans/<lanId> with an empty body.
		 */
		static public class DeleteLan extends NetworkRequest
		{
			public UniId lanId;

			public DeleteLan(GlobalNetwork network, UniId lanId) {
				super(network);
				this.lanId = lanId;
				setEndpoint("DELETE", "lans/" + this.lanId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", lanId: " + this.lanId;
			}
		}
	}

	//================================================================================

	static public class Scenes {
		/**
		 * Always a PUT to scenes/<sceneId>. The body is the scene's mapped columns.
		 */
		static public class SceneUpdate extends NetworkRequest {
			public DeviceTimers.Scene scene;
			public long timestamp;

			public SceneUpdate(GlobalNetwork network, UniId sceneId, JsonDataStore data) {
				super(network);
				this.scene = new DeviceTimers.Scene(network.getSelfId()).getMapper().mapCursor(data);
				this.scene.sceneId = sceneId;
				this.scene.networkId = ((UniId)network.getSelfId().clone());

				setEndpoint("PUT", "scenes/" + this.scene.sceneId);
			}

			public SceneUpdate(GlobalNetwork network, DeviceTimers.Scene scene) {
				super(network);
				this.scene = scene;
				// Wall-clock milliseconds at construction; the data-based constructor leaves
				// timestamp at 0.
				this.timestamp = System.currentTimeMillis();
				setEndpoint("PUT", "scenes/" + this.scene.sceneId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				MapDataStore mapData = new MapDataStore();
				this.scene.getMapper().applyAll(mapData);
				params.mergeFrom(mapData.toParams());
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", scene: " + this.scene;
			}
		}

		/**
		 * DELETE of scenes/<sceneId> with an empty body.
		 */
		static public class DeleteScene extends NetworkRequest
		{
			public UniId sceneId;

			public DeleteScene(GlobalNetwork network, UniId sceneId) {
				super(network);
				this.sceneId = sceneId;
				setEndpoint("DELETE", "scenes/" + this.sceneId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", sceneId: " + this.sceneId;
			}
		}

		/**
		 * Upsert of one scene item at scenes/<sceneId>/items/<itemId>. The body is the item's
		 * mapped columns.
		 */
		static public class SceneItemUpdate extends NetworkRequest {
			public DeviceTimers.SceneItemRecord item;

			public SceneItemUpdate(GlobalNetwork network, UniId sceneId, long itemId, boolean update, JsonDataStore data) {
				super(network);
				this.item = new DeviceTimers.SceneItemRecord(network.getSelfId(), sceneId).getMapper().mapCursor(data);
				this.item.sceneId = sceneId;
				this.item.itemId = itemId;
				this.item.networkId = ((UniId)network.getSelfId().clone());

				setEndpoint(update ? "PUT" : "POST", "scenes/" + this.item.sceneId + "/items/" + this.item.itemId);
			}

			/**
			 * Package-private, so records can be wrapped only from inside this package.
			 */
			SceneItemUpdate(GlobalNetwork network, DeviceTimers.SceneItemRecord item, boolean update) {
				super(network);
				this.item = item;

				setEndpoint(update ? "PUT" : "POST", "scenes/" + this.item.sceneId + "/items/" + this.item.itemId);
			}

			@Override
			protected JsonParams fillParams(JsonParams params)
			{
				MapDataStore mapData = new MapDataStore();
				this.item.getMapper().applyAll(mapData);
				params.mergeFrom(mapData.toParams());
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", item: " + this.item;
			}
		}

		/**
		 * DELETE of scenes/<sceneId>/items/<itemId>; the -1 default is always replaced by the
		 * constructor.
		 */
		static public class DeleteSceneItem extends NetworkRequest
		{
			public UniId sceneId;
			public long itemId = -1L;

			public DeleteSceneItem(GlobalNetwork network, UniId sceneId, long itemId) {
				super(network);
				this.sceneId = sceneId;
				this.itemId = itemId;
				setEndpoint("DELETE", "scenes/" + this.sceneId + "/items/" + this.itemId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", sceneId: " + this.sceneId + ", itemId: " + this.itemId;
			}
		}

		/**
		 * Sets no endpoint and has a null network. Its body is whatever is in fields, merged into
		 * the params.
		 */
		static public class SceneItemModify extends NetworkRequest {
			public UniId sceneId;
			public JsonParams fields;

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				params.mergeFrom(this.fields);
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", sceneId: " + this.sceneId + ", fields: " + this.fields;
			}

			protected SceneItemModify() {
				super(null);
			}
		}
	}

	//================================================================================

	static public class Tags {
		/**
		 * Always a PUT to tags/<tagId>. The body is the tag's mapped columns.
		 */
		static public class TagUpdate extends NetworkRequest {
			public DeviceTimers.Tag tag;
			public long timestamp;

			public TagUpdate(GlobalNetwork network, UniId tagId, JsonDataStore data) {
				super(network);
				this.tag = new DeviceTimers.Tag(network.getSelfId()).getMapper().mapCursor(data);
				this.tag.tagId = tagId;
				this.tag.networkId = network.getSelfId();

				setEndpoint("PUT", "tags/" + this.tag.tagId);
			}

			public TagUpdate(GlobalNetwork network, DeviceTimers.Tag tag) {
				super(network);
				this.tag = tag;
				// Wall-clock milliseconds at construction; the data-based constructor leaves
				// timestamp at 0.
				this.timestamp = System.currentTimeMillis();
				setEndpoint("PUT", "tags/" + this.tag.tagId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				MapDataStore mapData = new MapDataStore();
				this.tag.getMapper().applyAll(mapData);
				params.mergeFrom(mapData.toParams());
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", tag: " + this.tag;
			}
		}

		/**
		 * DELETE of tags/<tagId> with an empty body.
		 */
		static public class DeleteTag extends NetworkRequest
		{
			public UniId tagId;

			public DeleteTag(GlobalNetwork network, UniId tagId) {
				super(network);
				this.tagId = tagId;
				setEndpoint("DELETE", "tags/" + this.tagId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", tagId: " + this.tagId;
			}
		}

		/**
		 * Upsert of a tag-to-target link at tags/<tagId>/targets/<targetId>. The body is the
		 * link's mapped columns.
		 */
		static public class TagTargetUpdate extends NetworkRequest {
			public DeviceTimers.TagRelation tag;

			public TagTargetUpdate(GlobalNetwork network, UniId tagId, UniId targetId, boolean update, JsonDataStore data) {
				super(network);
				this.tag = new DeviceTimers.TagRelation(network.getSelfId()).getMapper().mapCursor(data);
				this.tag.tagId = tagId;
				this.tag.targetId = targetId;
				this.tag.networkId = network.getSelfId();

				setEndpoint(update ? "PUT" : "POST", "tags/" + this.tag.tagId + "/targets/" + this.tag.targetId);
			}

			TagTargetUpdate(GlobalNetwork network, DeviceTimers.TagRelation tag, boolean update) {
				super(network);
				this.tag = tag;

				setEndpoint(update ? "PUT" : "POST", "tags/" + this.tag.tagId + "/targets/" + this.tag.targetId);
			}

			@Override
			protected JsonParams fillParams(JsonParams params)
			{
				MapDataStore mapData = new MapDataStore();
				this.tag.getMapper().applyAll(mapData);
				params.mergeFrom(mapData.toParams());
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", item: " + this.tag;
			}
		}

		/**
		 * DELETE of tags/<tagId>/targets/<targetId> with an empty body.
		 */
		static public class DeleteTagTarget extends NetworkRequest
		{
			public UniId tagId;
			public UniId targetId;

			public DeleteTagTarget(GlobalNetwork network, UniId tagId, UniId targetId) {
				super(network);
				this.tagId = tagId;
				this.targetId = targetId;
				setEndpoint("DELETE", "tags/" + this.tagId + "/targets/" + this.targetId);
			}

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", tagId: " + this.tagId + ", targetId: " + this.targetId;
			}
		}

		/**
		 * Sets no endpoint and has a null network. The body is fields merged into the params, and
		 * a null fields is passed straight to mergeFrom.
		 */
		static public class TagModify extends NetworkRequest {
			public UniId tagId;
			public JsonParams fields;

			@Override
			public JsonParams fillParams(JsonParams params)
			{
				params.mergeFrom(this.fields);
				return params;
			}

			@Override
			public String describeTimes() {
				return super.describeTimes() + ", tagId: " + this.tagId + ", fields: " + this.fields;
			}

			protected TagModify() {
				super(null);
			}
		}
	}
}
