/*
 * Exposes the asset state calls as static methods that send the state as a fixed 9-byte layout and
 * receive it back through a decoder registered with PacketRouter. The decoder wraps the single
 * state it reads in a list, so receivers handle message 248 as a list.
 */
package com.calterex.internal.mesh_le;

import com.calterex.internal.mesh.client.api.model.AssetState;

import java.util.ArrayList;

/**
 * The asset model over the BLUETOOTH bearer: how often an asset announces itself, to whom and at
 * what power (message 248, a list of one AssetState under "AssetStateList").
 */
public final class SceneController {
    static final int GET_STATE = 0x0A;
    static final int STATE = 0x0B;
    static final int SET_STATE = 0x0C;

    static {
        PacketRouter.register(STATE, 248, (in, out) -> {
            AssetState state = new AssetState();
            // The device id comes from "DeviceIdSrc", which PacketRouter puts into the Bundle
            // before calling the decoder.
            state.setDeviceId(out.getInt("DeviceIdSrc"));
            // The fields are read as 2+1+2+1+1+2 = 9 bytes, the same order and widths setState
            // writes.
            state.setInterval(in.get(2));
            state.setSideEffects(in.get(1));
            state.setToDestinationId(in.get(2));
            state.setTxPower(in.get(1));
            state.setNumAnnounces(in.get(1));
            state.setAnnounceInterval(in.get(2));
            ArrayList<AssetState> list = new ArrayList<>();
            list.add(state);
            out.putSerializable("AssetStateList", list);
        });
    }

    private SceneController() {
    }

    public static int getState(int deviceId) {
        return MeshDevice.send(deviceId, GET_STATE, new byte[0], STATE);
    }

    public static int setState(int deviceId, int interval, int sideEffects, int toDestinationId, int txPower,
                               int numAnnounces, int announceInterval) {
        // The parameters take 9 of the 13 bytes, and the reply is STATE, so a set is answered the
        // same way as a get.
        return MeshDevice.send(deviceId, SET_STATE, new Packet.Writer().put(interval, 2).put(sideEffects, 1)
                .put(toDestinationId, 2).put(txPower, 1).put(numAnnounces, 1).put(announceInterval, 2).get(), STATE);
    }
}
