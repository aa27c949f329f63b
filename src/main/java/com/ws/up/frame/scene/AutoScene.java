/*
 * Runs a fixed set of one-tap scenes over every device and group in the current network. execute
 * claims a single-run flag, posts the work to TaskScheduler, and passes through rooms (tags), then
 * all sorted groups, then online devices. In each pass a ScenePreset's rule map is looked up by
 * key, and each SceneRule's matches schedules its action on the item's DeviceActor. The executing
 * flag stays set from the claim until the listener has been told which ids matched, so only one
 * auto scene runs at a time.
 */
package com.ws.up.frame.scene;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.actions.ActContext.PowerAction;
import com.ws.up.frame.actions.ActContext.RGBCWContext;
import com.ws.up.frame.devices.control.DeviceActor;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.LightType;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoScene {

	public static final String TAG = AutoScene.class.getSimpleName();
	public static final AutoScene INSTANCE = new AutoScene();

	private AutoScene() {}

	/**
	 * Presets other than the broadcast-only "all" map are refused with LIMIT when the network
	 * holds more devices than this.
	 */
	public static int deviceLimit = 128;

	/**
	 * Claimed by compareAndSet in execute and cleared on every path that leaves after the claim,
	 * including the LIMIT return.
	 */
	private AtomicBoolean executing = new AtomicBoolean(false);

	/**
	 * Maps a device or group type to the key used in preset rule maps, testing socket first, then
	 * light, curtain, air conditioner and TV. Any other type gives "", which the presets never use
	 * as a key.
	 */
	public static String typeKey(int networkIndex ) {
		if (DeviceTimers.DeviceCatalog.PowerSocketType.isSocket(networkIndex)) {
			return "plug";
		} else if (DeviceTimers.DeviceCatalog.LightType.isLight(networkIndex)) {
			return "light";
		} else if (DeviceTimers.DeviceCatalog.SmartHomeType.curtain == networkIndex) {
			return "curtain";
		} else if (DeviceTimers.DeviceCatalog.DeviceTypeIds.airCondition == networkIndex) {
			return "conditioning";
		} else if (DeviceTimers.DeviceCatalog.DeviceTypeIds.tv == networkIndex) {
			return "tv";
		} else {
			return "";
		}
	}

	/**
	 * Returned synchronously by execute; SUCCESS only means the matching work was posted, and the
	 * matches arrive later through ResultListener.
	 */
	public enum ExecResult {
		NETNULL("Current network is null"),
		EXECUTING("Another auto scene is being executed"),
		SUCCESS("Nothing wrong"),
		LIMIT("The number of devices exceeds the limit of auto scene");
		public final String message;
		private ExecResult(String m) { message = m; }
	}

	public interface ResultListener {
		/**
		 * Receives the ids whose rules matched and got an action scheduled. For a broadcast-only
		 * preset it receives the single id of short id 0.
		 */
		public void onResult(HashSet<UniId> leftDevices);
	}

	public ExecResult execute(ScenePreset preset, ResultListener listener) {
		final GlobalNetwork net = CoreData.getInstance().getNetwork();
		if (net == null) {
			return ExecResult.NETNULL;
		}
		// Claimed before the limit check, so that check must release the flag itself before
		// returning.
		if (!executing.compareAndSet(false, true)) {
			return ExecResult.EXECUTING;
		}
		if ((preset.rules.size() != 1 || !preset.rules.containsKey("all")) && net.getDeviceCount() > deviceLimit) {
			executing.set(false);
			return ExecResult.LIMIT;
		}
		TaskScheduler.getInstance().post(() -> {
			final HashSet<UniId> allPending = new HashSet<>();
			// A preset whose only key is "all" skips per-item matching: each rule's whenTrue goes
			// to broadcast actor 0, and the Branch test is not consulted.
			if (preset.rules.size() == 1 && preset.rules.containsKey("all")) {
				for (SceneRule rule: preset.rules.get("all")) {
					net.getBroadcastActor(0).apply(rule.gate.whenTrue);
				}
				allPending.add(net.getUniIdByShortId(0));
				if (listener != null) {
					listener.onResult(allPending);
				}
				executing.set(false);
				return;
			}

			// Room pass: for a device the lookup order is "room"+type, then type, then "room". For
			// example, NIGHTUP only holds "roomlight", so lights reached through a tag get the
			// night light and lights outside any tag get nothing.
			for (DeviceTimers.Tag room : net.listTags()) {
				List<DeviceTimers.TagRelation> tagTable = net.getTagRelations(room.tagId);
				if (tagTable == null || tagTable.isEmpty()) {
					continue;
				}
				for (DeviceTimers.TagRelation relation : tagTable) {
					DeviceTimers.Device device = net.getDeviceOrSelf(relation.targetId);
					DeviceTimers.Group group = net.getGroup(relation.targetId);
					if (device != null) {
						String type = typeKey(device.getNetworkIndex());
						List<SceneRule> rules = preset.rules.get("room" + type);
						if (rules == null) {
							rules = preset.rules.get(type);
						}
						if (rules == null) {
							rules = preset.rules.get("room");
						}
						if (rules != null && !rules.isEmpty()) {
							for (SceneRule rule : rules) {
								if (rule.matches(net, device.name, room.name, device.devId, device.getNetworkIndex(), 0)) {
									allPending.add(device.devId);
								}
							}
						}
					} else if (group != null) {
						String type = typeKey(group.type);
						// Groups use the room-prefixed lookup only when their type has a plain
						// type rule too; otherwise they fall back to "roomgroup".
						if (group.type > 0 && preset.rules.containsKey(type)) {
							List<SceneRule> rules = preset.rules.get("room" + type);
							if (rules == null) {
								rules = preset.rules.get(type);
							}
							if (rules != null && !rules.isEmpty()) {
								for (SceneRule rule : rules) {
									if (rule.matches(net, group.name, room.name, group.groupId, group.type, 0)) {
										allPending.add(group.groupId);
									}
								}
							}
						} else if (preset.rules.containsKey("roomgroup")) {
							List<SceneRule> rules = preset.rules.get("roomgroup");
							if (rules != null && !rules.isEmpty()) {
								for (SceneRule rule : rules) {
									if (rule.matches(net, group.name, room.name, group.groupId, group.type, 0)) {
										allPending.add(group.groupId);
									}
								}
							}
						}
					}
				}
			}
			// Group pass outside rooms. Groups already matched through a tag are skipped. Typed
			// groups use their type rule; the rest use "group", then "all".
			for (DeviceTimers.Group group : net.listGroupsSorted()) {
				if (allPending.contains(group.groupId)) {
					continue;
				}
				if (group.type > 0 && preset.rules.containsKey(typeKey(group.type))) {
					List<SceneRule> rules = preset.rules.get(typeKey(group.type));
					if (!rules.isEmpty()) {
						for (SceneRule rule : rules) {
							if (rule.matches(net, group.name, group.groupId, group.type, 0)) {
								allPending.add(group.groupId);
							}
						}
					}
				} else {
					List<SceneRule> rules = preset.rules.get("group");
					if (rules == null) {
						rules = preset.rules.get("all");
					}
					if (rules != null && !rules.isEmpty()) {
						for (SceneRule rule : rules) {
							if (rule.matches(net, group.name, group.groupId, group.type, 0)) {
								allPending.add(group.groupId);
							}
						}
					}
				}
			}
			// Device pass, restricted to online devices. Matches from earlier passes are skipped,
			// and a type without a rule falls back to "all". The shorter matches overload passes a
			// null room here.
			for (DeviceTimers.Device device : net.listOnlineDevices()) {
				if (allPending.contains(device.devId)) {
					continue;
				}
				String type = typeKey(device.getNetworkIndex());
				if (preset.rules.containsKey(type)) {
					List<SceneRule> rules = preset.rules.get(type);
					if (!rules.isEmpty()) {
						for (SceneRule rule : rules) {
							if (rule.matches(net, device.name, device.devId, device.getNetworkIndex(), 0)) {
								allPending.add(device.devId);
							}
						}
					}
				} else {
					List<SceneRule> rules = preset.rules.get("all");
					if (rules != null && !rules.isEmpty()) {
						for (SceneRule rule : rules) {
							if (rule.matches(net, device.name, device.devId, device.getNetworkIndex(), 0)) {
								allPending.add(device.devId);
							}
						}
					}
				}
			}
			if (listener != null) {
				listener.onResult(allPending);
			}
			// Cleared only after the listener returns, so an execute call made from inside
			// onResult gets EXECUTING.
			executing.set(false);
		});
		return ExecResult.SUCCESS;
	}

	/**
	 * Picks between two actions. The base test always picks whenTrue, and the UP preset overrides
	 * test with a clock check.
	 */
	private static class Branch {
		public final ActContext.BaseContext whenTrue, whenFalse;

		private Branch(ActContext.BaseContext _true, ActContext.BaseContext _false) {
			whenTrue = _true;
			whenFalse = _false;
		}

		public boolean test() {
			return true;
		}
	}

	/**
	 * Pairs keyword matchers for item name and room with the action to apply. The one-argument
	 * constructor leaves both matchers empty, which makes the rule match every item.
	 */
	private static class SceneRule {

		private final Branch gate;
		/**
		 * Keyed by device network index; an entry replaces the Branch choice for that type, for
		 * example a lightCw lamp in DINNER gets CwPair(0.5, 1.0) instead of (0, 0.9).
		 */
		public HashMap<Integer, ActContext.BaseContext> overrides = new HashMap<>();
		public final KeywordMatcher nameMatcher, roomMatcher;

		private SceneRule(ActContext.BaseContext anyDevice) {
			this(new KeywordMatcher(), anyDevice);
		}
		private SceneRule(KeywordMatcher names, ActContext.BaseContext anyDevice) {
			nameMatcher = names;
			roomMatcher = new KeywordMatcher();
			gate = new Branch(anyDevice, anyDevice);
		}
		private SceneRule(KeywordMatcher names, ActContext.BaseContext matched, KeywordMatcher _rooms) {
			nameMatcher = names;
			gate = new Branch(matched, matched);
			roomMatcher = _rooms;
		}
		private SceneRule(KeywordMatcher names, Branch check, KeywordMatcher _rooms) {
			nameMatcher = names;
			gate = check;
			roomMatcher = _rooms;
		}

		/**
		 * Called later from the scheduler, not during matching. The override map is consulted
		 * first, and gate.test runs at apply time.
		 */
		final private void applyPreset(int networkIndex, String name, DeviceActor device) {
			ActContext.BaseContext then;
			if (overrides.containsKey(networkIndex)) {
				then = overrides.get(networkIndex);
			} else {
				then = gate.test() ? gate.whenTrue : gate.whenFalse;
			}
			if (then instanceof PowerAction) {
			} else if (then instanceof RGBCWContext) {
			}
			device.apply(then);
		}

		boolean matches(final GlobalNetwork net, String itemName, UniId id, int networkIndex, long delay) {
			return matches(net, itemName, null, id, networkIndex, delay);
		}
		/**
		 * Room OR name: an empty matcher only counts alone when the other side is empty too, so a
		 * rule without keywords hits every item. A null room also matches an empty room matcher.
		 */
		boolean matches(final GlobalNetwork net, String itemName, String room, final UniId id, final int networkIndex, long delay) {
			// Traced for BATH's plug rule (empty name matcher, room keywords): a plug in room
			// "Bathroom" passes through the second clause. The same plug reached by the device
			// pass has a null room, so the room matcher fails, the name matcher is empty, and it
			// does not match.
			boolean matches = (roomMatcher.matches(room) && nameMatcher.matches(itemName))
					|| (!roomMatcher.isEmpty() && roomMatcher.matches(room))
					|| (!nameMatcher.isEmpty() && nameMatcher.matches(itemName));
			if (matches) {
				DeviceActor device = net.getDeviceActor(id);
				if (device != null) {
					// The delay is 0 from every caller in execute. The action is posted rather
					// than applied here, so matching finishes before any device is driven.
					TaskScheduler.getInstance().postDelayed(() -> applyPreset(networkIndex, itemName, device), delay);
				} else {
					// An item without an actor is not reported to the listener even though its
					// keywords matched.
					matches = false;
				}
			}
			return matches;
		}
	}

	private static class KeywordMatcher {

		private final String[] keywords;
		private final boolean expected;

		/**
		 * expected is always true, so matches reduces to containsKeyword.
		 */
		public KeywordMatcher(String... keywords) {
			this.keywords = keywords;
			this.expected = true;
		}

		private boolean isEmpty() {
			return keywords == null || keywords.length == 0;
		}

		// An empty keyword list matches anything, including null.
		private boolean containsKeyword(String str) {
			if (keywords == null || keywords.length == 0) {
				return true;
			} else if (str == null) {
				return false;
			} else {
				for (String kw: keywords) {
					// Case-insensitive substring test. For example, keyword "bath" hits "Master
					// Bathroom", and null keyword entries are skipped.
					if (kw != null && str.toLowerCase().contains(kw.toLowerCase())) {
						return true;
					}
				}
				return false;
			}
		}

		boolean matches(String testStr) {
			return expected == containsKeyword(testStr);
		}
	}

	/**
	 * Rule map keys: "all", a typeKey value, "room"+typeKey, "room", "roomgroup" and "group".
	 * execute reads each of them in the passes described above.
	 */
	public enum ScenePreset {
		DEFAULT(new HashMap<String, List<SceneRule>>() {{
			put("all", new ArrayList<SceneRule>() {{ add(new SceneRule(new PowerAction(true))); }});
		}}),
		HOME(new HashMap<String, List<SceneRule>>() {{
			put("all", new ArrayList<SceneRule>() {{ add(new SceneRule(new PowerAction(true))); }});
		}}),
		LEAVE(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{ add(new SceneRule(new PowerAction(false))); }});
		}}),
		SLEEP(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{ add(new SceneRule(new PowerAction(false))); }});
		}}),
		UP(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{
				Branch gate = new Branch(new PowerAction(true), new PowerAction(false)) {
					@Override
					public boolean test() {
						Calendar now = Calendar.getInstance();
						// On at any time up to and including 7:30, off afterwards.
						int hour = now.get(Calendar.HOUR_OF_DAY);
						// For example, at 7:30 the lights turn on, and at 7:31 they turn off.
						return  hour < 7 || (hour == 7 && now.get(Calendar.MINUTE) <= 30);
					}
				};
				add(new SceneRule(new KeywordMatcher(), gate, new KeywordMatcher()));
			}});
		}}),
		NIGHTUP(new HashMap<String, List<SceneRule>>() {{
			put("roomlight", new ArrayList<SceneRule>() {{
				final RGBCWContext nightLight = new RGBCWContext(new Util.CwPair(0.0, 0.08));
				add(new SceneRule(nightLight));
			}});
		}}),
		DINNER(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{
				SceneRule rule = new SceneRule(new RGBCWContext(new Util.CwPair(0, 0.9)));
				rule.overrides.put(LightType.lightCw, new RGBCWContext(new Util.CwPair(0.5, 1.0)));
				add(rule);
			}});
		}}),
		BATH(new HashMap<String, List<SceneRule>>() {{
			// Used as both name and room matcher for lights, so a light matches if either its name
			// or its room contains one of these words.
			final KeywordMatcher kw = new KeywordMatcher("浴室", "bath", "卫生间", "洗手间", "厕所", "wash");
			put("light", new ArrayList<SceneRule>() {{
				SceneRule rule = new SceneRule(kw, new RGBCWContext(new Util.CwPair(0.01, 0.9)), kw);
				rule.overrides.put(LightType.lightCw, new RGBCWContext(new Util.CwPair(0.5, 1.0)));
				add(rule);
			}});
			// Every curtain matches through the empty matchers and gets PowerAction(false).
			put("curtain", new ArrayList<SceneRule>() {{
				add(new SceneRule(new PowerAction(false)));
			}});
			put("plug", new ArrayList<SceneRule>() {{
				// The name matcher is empty, so only plugs reached through a room tag whose name
				// has a keyword match. A plug seen only in the device pass, with a null room, does
				// not.
				add(new SceneRule(new KeywordMatcher(), new PowerAction(true), kw));
			}});
		}}),
		PARTY(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{
				SceneRule rule = new SceneRule(new KeywordMatcher(), new RGBCWContext(1.0, new double[]{ 1, 1, 1 }, 2, 1));
				final RGBCWContext onWhite = new RGBCWContext(1.0, new double[]{ 0, 0, 0, 1, 1 }, 2, 1);
				rule.overrides.put(LightType.lightCw, onWhite);
				rule.overrides.put(LightType.lightW, onWhite);
				add(rule);
			}});
		}}),
		VIDEO(new HashMap<String, List<SceneRule>>() {{
			final KeywordMatcher kw = new KeywordMatcher("客厅", "客厅", "living");
			put("light", new ArrayList<SceneRule>() {{
				add(new SceneRule(kw, new RGBCWContext(0.3, new double[]{ 0.3, 0.3, 0.3 }, 3, 1), kw));
			}});
			// In the room pass, types without a "room"+type or type rule land here and are powered
			// on when the room name has a keyword.
			put("room", new ArrayList<SceneRule>() {{
				add(new SceneRule(new KeywordMatcher(), new PowerAction(true), kw));
				// Devices not with room tag will fallback to device type rules.
			}});
		}}),
		DATE(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{
				SceneRule rule = new SceneRule(new KeywordMatcher(), new RGBCWContext(0.65, new double[]{0.65, 0.65, 0.65}, 2, 1));
				final RGBCWContext lovelyWhite = new RGBCWContext(0.65, new double[]{ 0, 0, 0, 0.65, 0.65 }, 2, 1);
				rule.overrides.put(LightType.lightCw, lovelyWhite);
				rule.overrides.put(LightType.lightW, lovelyWhite);
				add(rule);
			}});
		}}),
		READ(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{
				add(new SceneRule(new KeywordMatcher(), new RGBCWContext(new Util.CwPair(0.0, 0.8))));
			}});
		}}),
		WORK(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{
				add(new SceneRule(new KeywordMatcher(), new RGBCWContext(new Util.CwPair(0, 1))));
			}});
		}}),
		THINK(new HashMap<String, List<SceneRule>>() {{
			put("light", new ArrayList<SceneRule>() {{
				add(new SceneRule(new KeywordMatcher(), new RGBCWContext(new Util.CwPair(0, 0.618))));
			}});
		}}),;

		/**
		 * Read directly by AutoScene.execute. The maps are created once per constant, and execute
		 * never changes them.
		 */
		public final HashMap<String, List<SceneRule>> rules;

		private ScenePreset(HashMap<String, List<SceneRule>> presetRules) {
			rules = presetRules;
		}

		@Override
		public String toString() {
			return super.toString();
		}
	}
}
