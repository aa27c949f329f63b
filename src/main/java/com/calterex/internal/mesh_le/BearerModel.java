/*
 * Reads and sets a device's bearer masks and registers the decoder of its state reply with
 * PacketRouter at class load.
 */
package com.calterex.internal.mesh_le;

/**
 * The bearer model over the BLUETOOTH bearer: which bearers a device relays on, has enabled and
 * listens to promiscuously, one bit per bearer (message 205).
 */
public final class BearerModel {
    public static final int MODEL_NUMBER = 3;

    static final int GET_STATE = 0x54;
    static final int STATE = 0x55;
    static final int SET_STATE = 0x56;

    static {
        PacketRouter.register(STATE, 205, (in, out) -> {
            out.putInt("BearerRelayActive", in.get(2));
            out.putInt("BearerEnabled", in.get(2));
            out.putInt("BearerPromiscuous", in.get(2));
        });
    }

    private BearerModel() {
    }

    public static int getState(int deviceId) {
        return MeshDevice.send(deviceId, GET_STATE, new byte[0], STATE);
    }

    public static int setState(int deviceId, int relayActive, int enabled, int promiscuous) {
        // The three masks go in the same order and widths as the reply, two bytes each. A set is
        // answered with STATE, so its answer is decoded just like a get.
        return MeshDevice.send(deviceId, SET_STATE,
                new Packet.Writer().put(relayActive, 2).put(enabled, 2).put(promiscuous, 2).get(), STATE);
    }
}
