/*
 * Exposes the time calls: the state calls use the usual request/reply pairing through STATE, while
 * broadcastTime goes to every device without an acknowledgement.
 */
package com.calterex.internal.mesh_le;

/**
 * The time model over the BLUETOOTH bearer: the interval at which a device broadcasts the time
 * (message 232), and the time itself broadcast to the whole mesh.
 */
public final class TimeBluetoothModel {
    public static final int MODEL_NUMBER = 16;

    static final int GET_STATE = 0x40;
    static final int STATE = 0x41;
    static final int SET_STATE = 0x42;
    static final int SET_TIME = 0x43;

    static {
        PacketRouter.register(STATE, 232, (in, out) -> out.putInt("TimeInterval", in.get(2)));
    }

    private TimeBluetoothModel() {
    }

    /**
     * Broadcasts the time to every device.
     *
     * @param utcTime  Milliseconds since 1970 (UTC); sent in 6 bytes.
     * @param timezone The offset from UTC in units of 15 minutes.
     * @param master   Whether this device is the time master.
     */
    public static int broadcastTime(long utcTime, byte timezone, boolean master) {
        // The time is split into its low 32 bits (4 bytes) and bits 32 to 47 (2 bytes), giving 48
        // bits in all; with the timezone and master bytes the packet carries 8 parameter bytes and
        // goes to BROADCAST with NO_ACK, so no reply is awaited.
        return MeshDevice.send(MeshDevice.BROADCAST, SET_TIME, new Packet.Writer().put((int) utcTime, 4)
                .put((int) (utcTime >>> 32), 2).put(timezone, 1).put(master ? 1 : 0, 1).get(), false, 0);
    }

    public static int getState(int deviceId) {
        return MeshDevice.send(deviceId, GET_STATE, new byte[0], STATE);
    }

    public static int setState(int deviceId, int interval) {
        return MeshDevice.send(deviceId, SET_STATE, new Packet.Writer().put(interval, 2).get(), STATE);
    }
}
