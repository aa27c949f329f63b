/*
 * Builds the attention request and registers the decoder of its reply with PacketRouter at class
 * load.
 */
package com.calterex.internal.mesh_le;

/**
 * The attention model over the BLUETOOTH bearer: makes a device draw attention to itself for a
 * while (answered with message 211).
 */
public final class AttentionModel {
    static final int SET_STATE = 0x50;
    static final int STATE = 0x51;

    static {
        // Any nonzero first byte reads as true.
        PacketRouter.register(STATE, 211, (in, out) -> out.putBoolean("AttractAttention", in.get(1) != 0));
    }

    private AttentionModel() {
    }

    public static int setState(int deviceId, boolean attractAttention, int duration) {
        // The parameters are the flag as one byte (1 or 0), then the duration in two bytes.
        return MeshDevice.send(deviceId, SET_STATE,
                new Packet.Writer().put(attractAttention ? 1 : 0, 1).put(duration, 2).get(), STATE);
    }
}
