/*
 * Builds the battery-state request and registers the decoder of its reply with PacketRouter at
 * class load.
 */
package com.calterex.internal.mesh_le;

/**
 * The battery model over the BLUETOOTH bearer: level and state of a device's battery (message 222).
 */
public final class BatteryModel {
    public static final int MODEL_NUMBER = 22;

    static final int GET_STATE = 0x52;
    static final int STATE = 0x53;

    static {
        PacketRouter.register(STATE, 222, (in, out) -> {
            // Level and state are one byte each, in that order, stored as signed bytes, so 200
            // reads back as -56.
            out.putByte("BatteryLevel", (byte) in.get(1));
            out.putByte("BatteryState", (byte) in.get(1));
        });
    }

    private BatteryModel() {
    }

    public static int getState(int deviceId) {
        return MeshDevice.send(deviceId, GET_STATE, new byte[0], STATE);
    }
}
