/*
 * Keeps one actor per device record, grouped by network id, in a two-level map guarded by the
 * manager's own lock. The listener fills the map as the network reports records: it creates an
 * actor once, and after that only updates its config. It releases actors when a device or a whole
 * network goes. Lookups by id or short id read the current network from CoreData.
 */
package com.ws.up.frame.devices;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.control.Controllable;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.NetworkDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Device actors of the open networks, made from each device record as the network reports it and
 * dropped when the device or its network goes.
 */
public class DeviceManager {
    /**
     * The outer key is the network's self id and the inner key is the device id. Both maps are
     * plain HashMaps, so every access runs under this object's monitor.
     */
    private final Map<UniId, Map<UniId, BaseDevice>> devices = new HashMap<>();

    /**
     * Returns the inner map, making and storing an empty one on first use, so callers can put into
     * it without a null check.
     */
    private synchronized Map<UniId, BaseDevice> of(UniId netId) {
        Map<UniId, BaseDevice> map = devices.get(netId);
        if (map == null) devices.put(netId, map = new HashMap<>());
        return map;
    }

    public synchronized BaseDevice findDevice(UniId netId, UniId devId) {
        Map<UniId, BaseDevice> map = devices.get(netId);
        return map != null ? map.get(devId) : null;
    }

    /** The device in the current network. */
    public BaseDevice getDevice(UniId devId) {
        GlobalNetwork net = CoreData.getInstance().getNetwork();
        return net != null ? findDevice(net.getSelfId(), devId) : null;
    }

    /**
     * Scans the current network's actors in order. The first actor whose config short id matches
     * and that is Controllable wins; an actor with a matching short id that is not Controllable is
     * skipped, not returned.
     */
    public synchronized Controllable getController(int shortId) {
        GlobalNetwork net = CoreData.getInstance().getNetwork();
        if (net == null || devices.get(net.getSelfId()) == null) return null;
        for (BaseDevice d : devices.get(net.getSelfId()).values())
            if (d.getConf().shortId == shortId && d instanceof Controllable) return (Controllable) d;
        return null;
    }

    /**
     * A repeat report of a known device only swaps its config, keeping the actor and whatever
     * state it holds. When createDevice returns null, no actor is made and the map stays
     * unchanged.
     */
    private synchronized void put(GlobalNetwork net, DeviceTimers.Device device) {
        if (net == null || device == null) return;
        BaseDevice known = of(net.getSelfId()).get(device.devId);
        if (known != null) known.setConf(device);
        else {
            BaseDevice created = BaseDevice.createDevice(device, net);
            if (created != null) of(net.getSelfId()).put(device.devId, created);
        }
    }

    public final NetworkDispatcher.NetworkListener listener = new NetworkDispatcher.NetworkListenerAdapter() {
        @Override
        public void onDeviceChanged(GlobalNetwork net, DeviceTimers.Device device, int action) {
            put(net, device);
        }

        @Override
        public void onDeviceDetected(GlobalNetwork net, DeviceTimers.Device device) {
            put(net, device);
        }

        @Override
        public void onDeviceRemoved(GlobalNetwork net, DeviceTimers.Device device) {
            // Locks the manager, not the listener object, so a removal cannot interleave with put
            // or the lookups. The actor is released only after it has left the map.
            synchronized (DeviceManager.this) {
                BaseDevice d = of(net.getSelfId()).remove(device.devId);
                if (d != null) d.release();
            }
        }

        @Override
        public void onNetworkDestroyed(GlobalNetwork net) {
            synchronized (DeviceManager.this) {
                // Drops the whole network's map in one step and then releases each actor that was
                // in it; a network with no map does nothing.
                Map<UniId, BaseDevice> map = devices.remove(net.getSelfId());
                if (map != null) for (BaseDevice d : map.values()) d.release();
            }
        }
    };
}
