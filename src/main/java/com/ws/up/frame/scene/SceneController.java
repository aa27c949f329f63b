/*
 * Replays a stored scene by turning its item records into a one-level tree and applying each
 * item's action to its device. The root is built through rootNode and held in a Util.Cached.
 * dispatch applies the root item at once, schedules each child on TaskScheduler, and then reports
 * code 0 to the callback. addExecuteListener wraps that callback for callers that only want a
 * success flag.
 */
package com.ws.up.frame.scene;

import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.control.DeviceActor;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SceneController {
	
	private static final String TAG = SceneController.class.getSimpleName();
	
	/**
	 * The tree is built through rootNode by this cache, so changes to scene items reach dispatch
	 * only when the cache rebuilds.
	 */
	private Util.Cached<SceneNode> nodeCache = new Util.Cached<>(null, 30 * 1000, key -> rootNode());
	public GlobalNetwork network;
	public DeviceTimers.Scene scene;

	private static class SceneNode {
		public DeviceTimers.SceneItemRecord item;
		public List<SceneNode> children = new ArrayList<>();
		public GlobalNetwork network;

		SceneNode(GlobalNetwork _net, DeviceTimers.SceneItemRecord _item) {
			network = _net;
			item = _item;
		}

		public void dispatch(ResultCodes.ResultCallback callback) {
			if (item != null) {
				DeviceActor dev = network.getDeviceActor(item.targetId);
				// Devices missing from the network or hidden from the catalog are skipped
				// silently, and children are still scheduled.
				if (dev != null && DeviceTimers.DeviceCatalog.isCatalogVisible(dev)) {
					ActContext.BaseContext action = (ActContext.BaseContext) item.act.toAction();
					if (action != null) {
						dev.applyWithCallback(action, null);
					}
				}
			}
			// Children without an explicit delay are spread out by random steps.
			Random rand = new Random();
			// Each step adds 64 to 127 ms (0x3F masks to 0..63). The first undelayed child
			// therefore waits 128–254 ms, the second 192–381 ms, and so on.
			long delay = (rand.nextInt() & 0x3F) + 64;
			// With no children, the callback fires 500 ms after the root item alone.
			if (children.size() == 0) {
				TaskScheduler.getInstance().postDelayed(() -> {
					if (callback != null) {
						callback.onResult(0, "success!");
					}
				}, 500);
			}
			for (int i = 0; i < children.size(); ++i) {
				SceneNode child = children.get(i);
				long realTick;
				// A positive item delay is used as an absolute wait and does not advance the
				// running random delay.
				if (child.item.delay > 0) {
					realTick = child.item.delay;
				} else {
					delay += ((rand.nextInt() & 0x3F) + 64);
					realTick = delay;
				}
				// Captured copy of i, because the lambda needs an effectively final value.
				int index = i;
				TaskScheduler.getInstance().postDelayed(() -> {
					child.dispatch(null);
					// Only the child with the highest index triggers the callback, 500 ms after it
					// runs. Children are dispatched with a null callback so they report nothing
					// themselves.
					if (index == children.size() - 1) {
						if (callback != null) {
							TaskScheduler.getInstance().postDelayed(() -> callback.onResult(0, "success!"), 500);
						}
					}
				}, realTick);
			}
		}
	}
	
	/**
	 * Both arguments are required, because rootNode and buildNode dereference them when the cache
	 * first builds the tree.
	 */
	public SceneController(GlobalNetwork network, DeviceTimers.Scene scene) {
		if (scene == null || network == null) {
			throw new IllegalArgumentException("Cannot create SceneController from null Scene/GlobalNetwork!");
		}
		this.network = network;
		this.scene = scene;
	}

	private SceneNode rootNode() {
		return buildNode(0);
	}

	private SceneNode buildNode(long from) {
		// Builds a flat, one-level tree: the root carries the first item at time "from" and every
		// other item from that time on (others at "from" too) becomes a direct child with no
		// children of its own.
		SceneNode result = new SceneNode(network, network.getTimerByTime(scene.sceneId, from));
		// The root's own record is removed below so its action is not applied a second time as a
		// child.
		List<DeviceTimers.SceneItemRecord> items = network.getSceneItemsAfter(scene.sceneId, from - 1);
		items.remove(result.item);
		for (DeviceTimers.SceneItemRecord item: items) {
			SceneNode n = new SceneNode(network, item);
			result.children.add(n);
		}
		return result;
	}

	/**
	 * Does nothing, and never calls the callback, if the cache yields no root.
	 */
	public void dispatch(ResultCodes.ResultCallback callback) {
		SceneNode root = nodeCache.get();
		if (root != null) {
			root.dispatch(callback);
		}
	}


	public void execute(ResultCodes.ResultCallback callback) {
		dispatch(callback);
	}

	public interface ExecuteListener {
		void onExecuted(UniId sceneId, boolean success);
	}

	/**
	 * Runs the scene and tells the listener when it is done.
	 */
	public void addExecuteListener(ExecuteListener listener) {
		// Success means code 0, which is the only code dispatch ever reports.
		dispatch((code, msg) -> listener.onExecuted(scene.sceneId, code == 0));
	}

	@Override
	public String toString() {
		return "SceneController: { scene: " + scene + " }";
	}
}
