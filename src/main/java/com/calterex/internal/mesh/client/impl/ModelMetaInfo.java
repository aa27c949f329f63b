/*
 * Maps between three names for one request: a generated-style class name such as
 * "LightSetLevelRequest", a lowercase model name such as "light", and a snake_case message name
 * such as "set_level". A static initializer fills two lookup tables keyed by class name, which
 * getMessageName and getModelName read. getClassName goes the other way with a fixed if-else chain
 * over (model, message) pairs, so the tables and the chain hold the same pairs in two places.
 * Every class name in the table is the capitalised model, then the camel-cased message, then
 * "Request", e.g. "Ping" + "Request" + "Request". The maps are filled once at class initialization
 * and only read afterwards here.
 */
package com.calterex.internal.mesh.client.impl;

import java.util.HashMap;

/**
 * Holds only static state and static methods, so every caller shares the same two tables; nothing
 * here creates an instance.
 */
public class ModelMetaInfo {
	
	/**
	 * Class name to model name, e.g. "TimeBroadcastRequest" to "time". The field is
	 * package-private and not final, so code in the same package can reach it directly. Lookups in
	 * this class only read it.
	 */
	static HashMap<String, String> modelNames = new HashMap<String, String>();
	/**
	 * Class name to message name, e.g. "TimeBroadcastRequest" to "broadcast". Message names repeat
	 * across models ("get_state" appears under six of them), so this value alone does not identify
	 * a request; it needs the model name from the sibling map.
	 */
	static HashMap<String, String> messageNames = new HashMap<String, String>();
	
	static{
		// Each line puts one class name into both maps, so the two maps always share a key set.
		// The model value goes through replaceAll("(.)(\\p{Upper})", "$1_$2") and then
		// toLowerCase(). That puts an underscore before any uppercase letter that follows another
		// character, so "beaconProxy" would become "beacon_proxy". Every literal here is already
		// lowercase, so the regex finds no match and the literal comes back unchanged. If you add
		// a mixed-case literal, check that the result still equals the model string that
		// getClassName compares against.
		messageNames.put("WatchdogMessageRequest","message");modelNames.put("WatchdogMessageRequest",("watchdog".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("WatchdogSetIntervalRequest","set_interval");modelNames.put("WatchdogSetIntervalRequest",("watchdog".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("WatchdogIntervalRequest","interval");modelNames.put("WatchdogIntervalRequest",("watchdog".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Config pairs. "parameters", "set_parameters" and "get_parameters" are three distinct
		// keys and three distinct messages. The same holds for "info" and "get_info". Lookups
		// compare whole strings, so a prefix never matches a longer name.
		messageNames.put("ConfigLastSequenceNumberRequest","last_sequence_number");modelNames.put("ConfigLastSequenceNumberRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigResetDeviceRequest","reset_device");modelNames.put("ConfigResetDeviceRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigSetDeviceIdentifierRequest","set_device_identifier");modelNames.put("ConfigSetDeviceIdentifierRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigSetParametersRequest","set_parameters");modelNames.put("ConfigSetParametersRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigGetParametersRequest","get_parameters");modelNames.put("ConfigGetParametersRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigParametersRequest","parameters");modelNames.put("ConfigParametersRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigDiscoverDeviceRequest","discover_device");modelNames.put("ConfigDiscoverDeviceRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigDeviceIdentifierRequest","device_identifier");modelNames.put("ConfigDeviceIdentifierRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigGetInfoRequest","get_info");modelNames.put("ConfigGetInfoRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ConfigInfoRequest","info");modelNames.put("ConfigInfoRequest",("config".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Group messages keep "groupids" as one lowercase word. So
		// "GroupGetNumberOfModelGroupidsRequest" maps to "get_number_of_model_groupids", and there
		// is no underscore inside "groupids".
		messageNames.put("GroupGetNumberOfModelGroupidsRequest","get_number_of_model_groupids");modelNames.put("GroupGetNumberOfModelGroupidsRequest",("group".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("GroupNumberOfModelGroupidsRequest","number_of_model_groupids");modelNames.put("GroupNumberOfModelGroupidsRequest",("group".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("GroupSetModelGroupidRequest","set_model_groupid");modelNames.put("GroupSetModelGroupidRequest",("group".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("GroupGetModelGroupidRequest","get_model_groupid");modelNames.put("GroupGetModelGroupidRequest",("group".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("GroupModelGroupidRequest","model_groupid");modelNames.put("GroupModelGroupidRequest",("group".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Sensor pairs. "get_types" and "types" also appear under actuator and beacon.
		// "set_state", "get_state" and "state" recur under bearer, power, light and time. Only the
		// model value tells these entries apart.
		messageNames.put("SensorGetTypesRequest","get_types");modelNames.put("SensorGetTypesRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorTypesRequest","types");modelNames.put("SensorTypesRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorSetStateRequest","set_state");modelNames.put("SensorSetStateRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorGetStateRequest","get_state");modelNames.put("SensorGetStateRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorStateRequest","state");modelNames.put("SensorStateRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorWriteValueRequest","write_value");modelNames.put("SensorWriteValueRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorReadValueRequest","read_value");modelNames.put("SensorReadValueRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorValueRequest","value");modelNames.put("SensorValueRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("SensorMissingRequest","missing");modelNames.put("SensorMissingRequest",("sensor".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Actuator has "value_ack" and "get_value_ack" as separate messages. It has "set_value"
		// but no plain "value" entry, so getClassName("actuator", "value") falls through to the
		// empty string.
		messageNames.put("ActuatorGetTypesRequest","get_types");modelNames.put("ActuatorGetTypesRequest",("actuator".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActuatorTypesRequest","types");modelNames.put("ActuatorTypesRequest",("actuator".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActuatorSetValueRequest","set_value");modelNames.put("ActuatorSetValueRequest",("actuator".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActuatorValueAckRequest","value_ack");modelNames.put("ActuatorValueAckRequest",("actuator".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActuatorGetValueAckRequest","get_value_ack");modelNames.put("ActuatorGetValueAckRequest",("actuator".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// For data requests the model name is only "data". The rest of the class name becomes the
		// message: "DataStreamFlushRequest" gives model "data" and message "stream_flush".
		messageNames.put("DataStreamFlushRequest","stream_flush");modelNames.put("DataStreamFlushRequest",("data".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("DataStreamSendRequest","stream_send");modelNames.put("DataStreamSendRequest",("data".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("DataStreamReceivedRequest","stream_received");modelNames.put("DataStreamReceivedRequest",("data".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("DataBlockSendRequest","block_send");modelNames.put("DataBlockSendRequest",("data".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Bearer has the full set_state / get_state / state trio, the same message strings as
		// sensor, power, light and time.
		messageNames.put("BearerSetStateRequest","set_state");modelNames.put("BearerSetStateRequest",("bearer".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BearerGetStateRequest","get_state");modelNames.put("BearerGetStateRequest",("bearer".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BearerStateRequest","state");modelNames.put("BearerStateRequest",("bearer".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// The message itself is "request", so the class name carries "Request" twice.
		// "PingRequestRequest" maps back to model "ping" and message "request".
		messageNames.put("PingRequestRequest","request");modelNames.put("PingRequestRequest",("ping".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("PingResponseRequest","response");modelNames.put("PingResponseRequest",("ping".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Battery has only "get_state" and "state". There is no "set_state" key, so
		// getClassName("battery", "set_state") returns the empty string.
		messageNames.put("BatteryGetStateRequest","get_state");modelNames.put("BatteryGetStateRequest",("battery".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BatteryStateRequest","state");modelNames.put("BatteryStateRequest",("battery".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Attention has "set_state" and "state" but no "get_state", the reverse gap of battery.
		messageNames.put("AttentionSetStateRequest","set_state");modelNames.put("AttentionSetStateRequest",("attention".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("AttentionStateRequest","state");modelNames.put("AttentionStateRequest",("attention".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Power adds "toggle_state" alongside the usual trio, giving four entries for this model.
		messageNames.put("PowerSetStateRequest","set_state");modelNames.put("PowerSetStateRequest",("power".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("PowerToggleStateRequest","toggle_state");modelNames.put("PowerToggleStateRequest",("power".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("PowerGetStateRequest","get_state");modelNames.put("PowerGetStateRequest",("power".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("PowerStateRequest","state");modelNames.put("PowerStateRequest",("power".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Light uses snake_case for multi-word messages: "LightSetColorTempRequest" maps to
		// "set_color_temp", and "LightSetRgbRequest" maps to "set_rgb". Light has nine entries,
		// the most after config's ten.
		messageNames.put("LightSetLevelRequest","set_level");modelNames.put("LightSetLevelRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightSetRgbRequest","set_rgb");modelNames.put("LightSetRgbRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightSetPowerLevelRequest","set_power_level");modelNames.put("LightSetPowerLevelRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightSetColorTempRequest","set_color_temp");modelNames.put("LightSetColorTempRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightGetStateRequest","get_state");modelNames.put("LightGetStateRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightStateRequest","state");modelNames.put("LightStateRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightSetWhiteRequest","set_white");modelNames.put("LightSetWhiteRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightGetWhiteRequest","get_white");modelNames.put("LightGetWhiteRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LightWhiteRequest","white");modelNames.put("LightWhiteRequest",("light".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Time adds "broadcast" to the set_state / get_state / state trio.
		messageNames.put("TimeSetStateRequest","set_state");modelNames.put("TimeSetStateRequest",("time".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("TimeGetStateRequest","get_state");modelNames.put("TimeGetStateRequest",("time".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("TimeStateRequest","state");modelNames.put("TimeStateRequest",("time".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("TimeBroadcastRequest","broadcast");modelNames.put("TimeBroadcastRequest",("time".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Tuning has both "ack_config" and "set_config", plus "probe", "get_stats" and "stats".
		// "get_stats" and "stats" recur under diagnostic.
		messageNames.put("TuningProbeRequest","probe");modelNames.put("TuningProbeRequest",("tuning".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("TuningGetStatsRequest","get_stats");modelNames.put("TuningGetStatsRequest",("tuning".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("TuningStatsRequest","stats");modelNames.put("TuningStatsRequest",("tuning".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("TuningAckConfigRequest","ack_config");modelNames.put("TuningAckConfigRequest",("tuning".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("TuningSetConfigRequest","set_config");modelNames.put("TuningSetConfigRequest",("tuning".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// As with ping, the message "request" gives the doubled name "ExtensionRequestRequest".
		messageNames.put("ExtensionRequestRequest","request");modelNames.put("ExtensionRequestRequest",("extension".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ExtensionConflictRequest","conflict");modelNames.put("ExtensionConflictRequest",("extension".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// The model literal is one lowercase word with no separators. The regex leaves it as
		// "largeobjecttransfer", which matches getClassName's literal. A caller passing
		// "large_object_transfer" gets no match there.
		messageNames.put("LargeObjectTransferAnnounceRequest","announce");modelNames.put("LargeObjectTransferAnnounceRequest",("largeobjecttransfer".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("LargeObjectTransferInterestRequest","interest");modelNames.put("LargeObjectTransferInterestRequest",("largeobjecttransfer".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Firmware has "update_required" and "update_acknowledged" next to "get_version" and
		// "version".
		messageNames.put("FirmwareGetVersionRequest","get_version");modelNames.put("FirmwareGetVersionRequest",("firmware".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("FirmwareVersionRequest","version");modelNames.put("FirmwareVersionRequest",("firmware".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("FirmwareUpdateRequiredRequest","update_required");modelNames.put("FirmwareUpdateRequiredRequest",("firmware".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("FirmwareUpdateAcknowledgedRequest","update_acknowledged");modelNames.put("FirmwareUpdateAcknowledgedRequest",("firmware".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Diagnostic has "state" but no "get_state" or "set_state". Its stats pair repeats
		// tuning's message strings under a different model.
		messageNames.put("DiagnosticStateRequest","state");modelNames.put("DiagnosticStateRequest",("diagnostic".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("DiagnosticGetStatsRequest","get_stats");modelNames.put("DiagnosticGetStatsRequest",("diagnostic".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("DiagnosticStatsRequest","stats");modelNames.put("DiagnosticStatsRequest",("diagnostic".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// The model word repeats inside some messages. "ActionActionStatusRequest" maps to
		// "action_status", and "ActionGetRequest" maps to the bare message "get".
		messageNames.put("ActionSetActionRequest","set_action");modelNames.put("ActionSetActionRequest",("action".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActionSetActionAckRequest","set_action_ack");modelNames.put("ActionSetActionAckRequest",("action".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActionGetActionStatusRequest","get_action_status");modelNames.put("ActionGetActionStatusRequest",("action".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActionActionStatusRequest","action_status");modelNames.put("ActionActionStatusRequest",("action".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActionDeleteRequest","delete");modelNames.put("ActionDeleteRequest",("action".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActionDeleteAckRequest","delete_ack");modelNames.put("ActionDeleteAckRequest",("action".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("ActionGetRequest","get");modelNames.put("ActionGetRequest",("action".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// Beacon and beaconproxy are separate models. "BeaconBeaconStatusRequest" maps to
		// "beacon_status" under model "beacon", not "beaconproxy".
		messageNames.put("BeaconSetStatusRequest","set_status");modelNames.put("BeaconSetStatusRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconGetBeaconStatusRequest","get_beacon_status");modelNames.put("BeaconGetBeaconStatusRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconBeaconStatusRequest","beacon_status");modelNames.put("BeaconBeaconStatusRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconGetTypesRequest","get_types");modelNames.put("BeaconGetTypesRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconTypesRequest","types");modelNames.put("BeaconTypesRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconSetPayloadRequest","set_payload");modelNames.put("BeaconSetPayloadRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconPayloadAckRequest","payload_ack");modelNames.put("BeaconPayloadAckRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconGetPayloadRequest","get_payload");modelNames.put("BeaconGetPayloadRequest",("beacon".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		// The model string "beaconproxy" is one lowercase word. equalsIgnoreCase compares whole
		// strings, so getClassName never confuses it with "beacon".
		// "BeaconProxyProxyStatusRequest" maps to "proxy_status".
		messageNames.put("BeaconProxyAddRequest","add");modelNames.put("BeaconProxyAddRequest",("beaconproxy".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconProxyRemoveRequest","remove");modelNames.put("BeaconProxyRemoveRequest",("beaconproxy".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconProxyCommandStatusDevicesRequest","command_status_devices");modelNames.put("BeaconProxyCommandStatusDevicesRequest",("beaconproxy".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconProxyGetStatusRequest","get_status");modelNames.put("BeaconProxyGetStatusRequest",("beaconproxy".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconProxyProxyStatusRequest","proxy_status");modelNames.put("BeaconProxyProxyStatusRequest",("beaconproxy".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconProxyGetDevicesRequest","get_devices");modelNames.put("BeaconProxyGetDevicesRequest",("beaconproxy".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
		messageNames.put("BeaconProxyDevicesRequest","devices");modelNames.put("BeaconProxyDevicesRequest",("beaconproxy".replaceAll("(.)(\\p{Upper})", "$1_$2")).toLowerCase());
	}
	
	
	/**
	 * Walks a fixed chain of (model, message) comparisons and returns the class name for the first
	 * pair that matches; it does not read the maps. Both parts compare case-insensitively, so
	 * ("Light", "SET_LEVEL") gives "LightSetLevelRequest". No two branches test the same pair, so
	 * branch order changes only how many comparisons run, up to about a hundred for the last pair.
	 * Any new pair must be added here and in the static block, or the two directions disagree.
	 */
	public static String getClassName(String modelName, String messageName){
		// modelName.equalsIgnoreCase runs first in every branch, so a null modelName throws
		// NullPointerException. Because && short-circuits, messageName is read only once the model
		// matches. A null messageName therefore throws only for a known model; with an unknown
		// model it reaches the empty-string return.
		if( modelName.equalsIgnoreCase("watchdog") && messageName.equalsIgnoreCase("message")){ 			return "WatchdogMessageRequest"; }
		else if(modelName.equalsIgnoreCase("watchdog") && messageName.equalsIgnoreCase("set_interval")){	return "WatchdogSetIntervalRequest"; }
		else if(modelName.equalsIgnoreCase("watchdog") && messageName.equalsIgnoreCase("interval")){		return "WatchdogIntervalRequest";	}
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("last_sequence_number")){ 	return "ConfigLastSequenceNumberRequest"; }
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("reset_device")){		return "ConfigResetDeviceRequest"; }
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("set_device_identifier")){ 	return "ConfigSetDeviceIdentifierRequest";	}
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("set_parameters")){ 	return "ConfigSetParametersRequest"; }
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("get_parameters")){ 	return "ConfigGetParametersRequest"; }
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("parameters")){ 		return "ConfigParametersRequest"; }
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("discover_device")){	return "ConfigDiscoverDeviceRequest"; }
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("device_identifier")){	return "ConfigDeviceIdentifierRequest";	}
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("get_info")){			return "ConfigGetInfoRequest"; }
		else if(modelName.equalsIgnoreCase("config") && messageName.equalsIgnoreCase("info")){				return "ConfigInfoRequest"; }
		else if(modelName.equalsIgnoreCase("group") && messageName.equalsIgnoreCase("get_number_of_model_groupids")){	return "GroupGetNumberOfModelGroupidsRequest"; }
		else if(modelName.equalsIgnoreCase("group") && messageName.equalsIgnoreCase("number_of_model_groupids")){ 		return "GroupNumberOfModelGroupidsRequest"; }
		else if(modelName.equalsIgnoreCase("group") && messageName.equalsIgnoreCase("set_model_groupid")){	return "GroupSetModelGroupidRequest"; }
		else if(modelName.equalsIgnoreCase("group") && messageName.equalsIgnoreCase("get_model_groupid")){	return "GroupGetModelGroupidRequest"; }
		else if(modelName.equalsIgnoreCase("group") && messageName.equalsIgnoreCase("model_groupid")){		return "GroupModelGroupidRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("get_types")){		return "SensorGetTypesRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("types")){				return "SensorTypesRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("set_state")){			return "SensorSetStateRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("get_state")){ 		return "SensorGetStateRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("state")){			return "SensorStateRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("write_value")){			return "SensorWriteValueRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("read_value")){			return "SensorReadValueRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("value")){				return "SensorValueRequest"; }
		else if(modelName.equalsIgnoreCase("sensor") && messageName.equalsIgnoreCase("missing")){			return "SensorMissingRequest"; }
		else if(modelName.equalsIgnoreCase("actuator") && messageName.equalsIgnoreCase("get_types")){			return "ActuatorGetTypesRequest"; }
		else if(modelName.equalsIgnoreCase("actuator") && messageName.equalsIgnoreCase("types")){				return "ActuatorTypesRequest"; }
		else if(modelName.equalsIgnoreCase("actuator") && messageName.equalsIgnoreCase("set_value")){			return "ActuatorSetValueRequest"; }
		else if(modelName.equalsIgnoreCase("actuator") && messageName.equalsIgnoreCase("value_ack")){			return "ActuatorValueAckRequest"; }
		else if(modelName.equalsIgnoreCase("actuator") && messageName.equalsIgnoreCase("get_value_ack")){		return "ActuatorGetValueAckRequest"; }
		else if(modelName.equalsIgnoreCase("data") && messageName.equalsIgnoreCase("stream_flush")){			return "DataStreamFlushRequest"; }
		else if(modelName.equalsIgnoreCase("data") && messageName.equalsIgnoreCase("stream_send")){				return "DataStreamSendRequest"; }
		else if(modelName.equalsIgnoreCase("data") && messageName.equalsIgnoreCase("stream_received")){ 	return "DataStreamReceivedRequest"; }
		else if(modelName.equalsIgnoreCase("data") && messageName.equalsIgnoreCase("block_send")){			return "DataBlockSendRequest"; }
		else if(modelName.equalsIgnoreCase("bearer") && messageName.equalsIgnoreCase("set_state")){			return "BearerSetStateRequest"; }
		else if(modelName.equalsIgnoreCase("bearer") && messageName.equalsIgnoreCase("get_state")){			return "BearerGetStateRequest"; }
		else if(modelName.equalsIgnoreCase("bearer") && messageName.equalsIgnoreCase("state")){ 			return "BearerStateRequest"; }
		else if(modelName.equalsIgnoreCase("ping") && messageName.equalsIgnoreCase("request")){			return "PingRequestRequest"; }
		else if(modelName.equalsIgnoreCase("ping") && messageName.equalsIgnoreCase("response")){			return "PingResponseRequest"; }
		else if(modelName.equalsIgnoreCase("battery") && messageName.equalsIgnoreCase("get_state")){			return "BatteryGetStateRequest"; }
		else if(modelName.equalsIgnoreCase("battery") && messageName.equalsIgnoreCase("state")){				return "BatteryStateRequest"; }
		else if(modelName.equalsIgnoreCase("attention") && messageName.equalsIgnoreCase("set_state")){ 		return "AttentionSetStateRequest"; }
		else if(modelName.equalsIgnoreCase("attention") && messageName.equalsIgnoreCase("state")){			return "AttentionStateRequest"; }
		else if(modelName.equalsIgnoreCase("power") && messageName.equalsIgnoreCase("set_state")){			return "PowerSetStateRequest"; }
		else if(modelName.equalsIgnoreCase("power") && messageName.equalsIgnoreCase("toggle_state")){			return "PowerToggleStateRequest"; }
		else if(modelName.equalsIgnoreCase("power") && messageName.equalsIgnoreCase("get_state")){			return "PowerGetStateRequest"; }
		else if(modelName.equalsIgnoreCase("power") && messageName.equalsIgnoreCase("state")){ 				return "PowerStateRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("set_level")){				return "LightSetLevelRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("set_rgb")){				return "LightSetRgbRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("set_power_level")){		return "LightSetPowerLevelRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("set_color_temp")){ 		return "LightSetColorTempRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("get_state")){				return "LightGetStateRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("state")){				return "LightStateRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("set_white")){ 			return "LightSetWhiteRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("get_white")){ 			return "LightGetWhiteRequest"; }
		else if(modelName.equalsIgnoreCase("light") && messageName.equalsIgnoreCase("white")){ 				return "LightWhiteRequest"; }
		else if(modelName.equalsIgnoreCase("time") && messageName.equalsIgnoreCase("set_state")){				return "TimeSetStateRequest"; }
		else if(modelName.equalsIgnoreCase("time") && messageName.equalsIgnoreCase("get_state")){ 			return "TimeGetStateRequest"; }
		else if(modelName.equalsIgnoreCase("time") && messageName.equalsIgnoreCase("state")){				return "TimeStateRequest"; }
		else if(modelName.equalsIgnoreCase("time") && messageName.equalsIgnoreCase("broadcast")){					return "TimeBroadcastRequest"; }
		else if(modelName.equalsIgnoreCase("tuning") && messageName.equalsIgnoreCase("probe")){					return "TuningProbeRequest"; }
		else if(modelName.equalsIgnoreCase("tuning") && messageName.equalsIgnoreCase("get_stats")){ 		return "TuningGetStatsRequest"; }
		else if(modelName.equalsIgnoreCase("tuning") && messageName.equalsIgnoreCase("stats")){				return "TuningStatsRequest"; }
		else if(modelName.equalsIgnoreCase("tuning") && messageName.equalsIgnoreCase("ack_config")){ 			return "TuningAckConfigRequest"; }
		else if(modelName.equalsIgnoreCase("tuning") && messageName.equalsIgnoreCase("set_config")){			return "TuningSetConfigRequest"; }
		else if(modelName.equalsIgnoreCase("extension") && messageName.equalsIgnoreCase("request")){			return "ExtensionRequestRequest"; }
		else if(modelName.equalsIgnoreCase("extension") && messageName.equalsIgnoreCase("conflict")){				return "ExtensionConflictRequest"; }
		else if(modelName.equalsIgnoreCase("largeobjecttransfer") && messageName.equalsIgnoreCase("announce")){		return "LargeObjectTransferAnnounceRequest"; }
		else if(modelName.equalsIgnoreCase("largeobjecttransfer") && messageName.equalsIgnoreCase("interest")){		return "LargeObjectTransferInterestRequest"; }
		else if(modelName.equalsIgnoreCase("firmware") && messageName.equalsIgnoreCase("get_version")){ 	return "FirmwareGetVersionRequest"; }
		else if(modelName.equalsIgnoreCase("firmware") && messageName.equalsIgnoreCase("version")){			return "FirmwareVersionRequest"; }
		else if(modelName.equalsIgnoreCase("firmware") && messageName.equalsIgnoreCase("update_required")){	return "FirmwareUpdateRequiredRequest"; }
		else if(modelName.equalsIgnoreCase("firmware") && messageName.equalsIgnoreCase("update_acknowledged")){return "FirmwareUpdateAcknowledgedRequest"; }
		else if(modelName.equalsIgnoreCase("diagnostic") && messageName.equalsIgnoreCase("state")){ 		return "DiagnosticStateRequest"; }
		else if(modelName.equalsIgnoreCase("diagnostic") && messageName.equalsIgnoreCase("get_stats")){				return "DiagnosticGetStatsRequest"; }
		else if(modelName.equalsIgnoreCase("diagnostic") && messageName.equalsIgnoreCase("stats")){			return "DiagnosticStatsRequest"; }
		else if(modelName.equalsIgnoreCase("action") && messageName.equalsIgnoreCase("set_action")){			return "ActionSetActionRequest"; }
		else if(modelName.equalsIgnoreCase("action") && messageName.equalsIgnoreCase("set_action_ack")){ 		return "ActionSetActionAckRequest"; }
		else if(modelName.equalsIgnoreCase("action") && messageName.equalsIgnoreCase("get_action_status")){ 	return "ActionGetActionStatusRequest"; }
		else if(modelName.equalsIgnoreCase("action") && messageName.equalsIgnoreCase("action_status")){		return "ActionActionStatusRequest"; }
		else if(modelName.equalsIgnoreCase("action") && messageName.equalsIgnoreCase("delete")){ 			return "ActionDeleteRequest"; }
		else if(modelName.equalsIgnoreCase("action") && messageName.equalsIgnoreCase("delete_ack")){ 		return "ActionDeleteAckRequest"; }
		else if(modelName.equalsIgnoreCase("action") && messageName.equalsIgnoreCase("get")){				return "ActionGetRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("set_status")){			return "BeaconSetStatusRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("get_beacon_status")){	return "BeaconGetBeaconStatusRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("beacon_status")){		return "BeaconBeaconStatusRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("get_types")){ 		return "BeaconGetTypesRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("types")){				return "BeaconTypesRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("set_payload")){			return "BeaconSetPayloadRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("payload_ack")){			return "BeaconPayloadAckRequest"; }
		else if(modelName.equalsIgnoreCase("beacon") && messageName.equalsIgnoreCase("get_payload")){			return "BeaconGetPayloadRequest"; }
		else if(modelName.equalsIgnoreCase("beaconproxy") && messageName.equalsIgnoreCase("add")){			return "BeaconProxyAddRequest"; }
		else if(modelName.equalsIgnoreCase("beaconproxy") && messageName.equalsIgnoreCase("remove")){			return "BeaconProxyRemoveRequest"; }
		else if(modelName.equalsIgnoreCase("beaconproxy") && messageName.equalsIgnoreCase("command_status_devices")){		return "BeaconProxyCommandStatusDevicesRequest"; }
		else if(modelName.equalsIgnoreCase("beaconproxy") && messageName.equalsIgnoreCase("get_status")){			return "BeaconProxyGetStatusRequest"; }
		else if(modelName.equalsIgnoreCase("beaconproxy") && messageName.equalsIgnoreCase("proxy_status")){			return "BeaconProxyProxyStatusRequest"; }
		else if(modelName.equalsIgnoreCase("beaconproxy") && messageName.equalsIgnoreCase("get_devices")){			return "BeaconProxyGetDevicesRequest"; }
		else if(modelName.equalsIgnoreCase("beaconproxy") && messageName.equalsIgnoreCase("devices")){			return "BeaconProxyDevicesRequest"; }
		// Returns the empty string, not null, when no pair matches, e.g. ("watchdog",
		// "get_state"). The two map lookups below return null for an unknown key, so callers face
		// two different "not found" values.
		return "";
	}
	
	
	/**
	 * Returns the snake_case message part for a class name, e.g. "ConfigGetInfoRequest" gives
	 * "get_info". The match is exact and case-sensitive, so "configgetinforequest" finds nothing.
	 */
	public static String getMessageName(String className){
		// Passes a tag and the class name to CSRLog.d before the lookup. A null className still
		// concatenates as "class: null" and causes no failure here.
		CSRLog.d("MESSAGE:", "class: "+className);
		// HashMap.get returns null for any unknown key, including null, which HashMap accepts as a
		// key. A round trip works for known names: getClassName("config", "info") gives
		// "ConfigInfoRequest", and this returns "info" for it.
		return messageNames.get(className);
	}
	
	/**
	 * Returns the lowercase model part for a class name, e.g. "BeaconProxyDevicesRequest" gives
	 * "beaconproxy". The same exact-match and null rules as getMessageName apply.
	 */
	public static String getModelName(String className){
		// Uses the tag "MODEL:" where getMessageName uses "MESSAGE:", so the two lookups can be
		// told apart in the d call's output.
		CSRLog.d("MODEL:", "class: "+className);
		// Returns null for a name missing from the static block. Passing this result and
		// getMessageName's result to getClassName recovers the original class name for the pairs
		// shown, e.g. "light" and "set_rgb" give "LightSetRgbRequest".
		return modelNames.get(className);
	}
}
