/*
 * Builds group requests for a device and registers decoders for their two replies with
 * PacketRouter at class load. A get and a set are both answered with MODEL_GROUPID, so they share
 * one decoder.
 */
package com.calterex.internal.mesh_le;

/**
 * The group model over the BLUETOOTH bearer: the group ids each model of a device listens to
 * (message 204) and how many it has room for (message 203).
 */
public final class GroupModelBle {
    static final int GET_MODEL_GROUPID = 0x20;
    static final int MODEL_GROUPID = 0x21;
    static final int SET_MODEL_GROUPID = 0x22;
    static final int GET_NUMBER_OF_MODEL_GROUPIDS = 0x23;
    static final int NUMBER_OF_MODEL_GROUPIDS = 0x24;

    static {
        PacketRouter.register(MODEL_GROUPID, 204, (in, out) -> {
            // Reply layout: model, index and instance one byte each, then the 2-byte group id.
            out.putInt("Model", in.get(1));
            out.putInt("GroupIndex", in.get(1));
            out.putInt("Instance", in.get(1));
            out.putInt("GroupID", in.get(2));
        });
        PacketRouter.register(NUMBER_OF_MODEL_GROUPIDS, 203, (in, out) -> {
            out.putInt("Model", in.get(1));
            out.putInt("NumGroups", in.get(1));
        });
    }

    private GroupModelBle() {
    }

    public static int getModelGroupId(int deviceId, int model, int groupIndex) {
        // Parameters are the model, then the group index, one byte each.
        return MeshDevice.send(deviceId, GET_MODEL_GROUPID, new Packet.Writer().put(model, 1).put(groupIndex, 1).get(),
                MODEL_GROUPID);
    }

    public static int getNumberOfModelGroupIds(int deviceId, int model) {
        return MeshDevice.send(deviceId, GET_NUMBER_OF_MODEL_GROUPIDS, new Packet.Writer().put(model, 1).get(),
                NUMBER_OF_MODEL_GROUPIDS);
    }

    public static int setModelGroupId(int deviceId, int model, int groupIndex, int instance, int groupId) {
        // The parameters extend the get's with the instance and the 2-byte id, in the same order
        // as the reply, which is decoded just like a get's.
        return MeshDevice.send(deviceId, SET_MODEL_GROUPID, new Packet.Writer().put(model, 1).put(groupIndex, 1)
                .put(instance, 1).put(groupId, 2).get(), MODEL_GROUPID);
    }
}
