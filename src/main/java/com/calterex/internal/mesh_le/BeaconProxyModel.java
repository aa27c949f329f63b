/*
 * Builds proxy requests and registers decoders for the three replies with PacketRouter at class
 * load. Add and remove share one parameter layout built by command: a flag byte, then each device
 * id. The command-status reply carries no fields; its arrival alone ends the request.
 */
package com.calterex.internal.mesh_le;

/**
 * The beacon proxy model over the BLUETOOTH bearer: the proxy's queues (message 246), the devices
 * and groups it manages (message 247), and the commands that change them (message 245). Ids travel
 * in 2 bytes each.
 */
public final class BeaconProxyModel {
    static final int GET_STATUS = 0x6A;
    static final int STATUS = 0x6B;
    static final int GET_DEVICES = 0x6C;
    static final int DEVICES = 0x6D;
    static final int ADD = 0x6E;
    static final int REMOVE = 0x6F;
    static final int COMMAND_STATUS = 0x69;

    static {
        PacketRouter.register(STATUS, 246, (in, out) -> {
            out.putInt("ProxyManagedNodes", in.get(2));
            out.putByte("ProxyManagedGroups", (byte) in.get(1));
            out.putInt("ProxyRxMessages", in.get(1));
            out.putInt("ProxyTxMessages", in.get(1));
            out.putInt("ProxyQueueSize", in.get(1));
        });
        PacketRouter.register(DEVICES, 247, (in, out) -> {
            // Both counts come first, then the group ids, then the device ids, so the order of
            // reads matters.
            int groups = in.get(1);
            int devices = in.get(1);
            out.putInt("ProxyGroupsNumber", groups);
            out.putIntArray("ProxyGroups", readIds(in, groups));
            out.putInt("ProxyDevicesNumber", devices);
            out.putIntArray("ProxyDevices", readIds(in, devices));
        });
        PacketRouter.register(COMMAND_STATUS, 245, (in, out) -> { });
    }

    private BeaconProxyModel() {
    }

    private static int[] readIds(Packet.Reader in, int count) {
        int[] ids = new int[count];
        // Stops early if the packet runs out, leaving the remaining slots at 0. Example: count 3
        // with only two ids present gives {a, b, 0}.
        for (int i = 0; i < count && in.hasMore(); i++)
            ids[i] = in.get(2);
        return ids;
    }

    private static byte[] command(int flags, int[] devices) {
        Packet.Writer params = new Packet.Writer().put(flags, 1);
        // A null array sends only the flag byte. Each id adds two bytes, so 3 ids make 7 bytes.
        if (devices != null)
            for (int id : devices)
                params.put(id, 2);
        return params.get();
    }

    public static int getProxyStatus(int deviceId) {
        return MeshDevice.send(deviceId, GET_STATUS, new byte[0], STATUS);
    }

    public static int getProxyDevices(int deviceId) {
        return MeshDevice.send(deviceId, GET_DEVICES, new byte[0], DEVICES);
    }

    /** Flags: bit 0 forward mode, bit 1 all devices. */
    public static int addProxy(int deviceId, boolean forward, boolean all, int[] devices) {
        // forward gives bit value 1 and all gives 2, so both together give 3.
        return MeshDevice.send(deviceId, ADD, command((forward ? 1 : 0) | (all ? 2 : 0), devices), COMMAND_STATUS);
    }

    public static int removeProxy(int deviceId, boolean all, int[] devices) {
        // Only the all-devices bit can be set here.
        return MeshDevice.send(deviceId, REMOVE, command(all ? 2 : 0, devices), COMMAND_STATUS);
    }
}
