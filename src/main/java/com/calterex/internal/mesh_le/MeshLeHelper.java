/*
 * Exposes the beacon calls as static methods that encode a beacon type by its enum ordinal and
 * send through MeshDevice.send, naming the reply opcode to wait for. The static block registers
 * with PacketRouter how each reply fills its Bundle, so these decoders must match the layouts the
 * setters write. setPayload and setStatus answer with PAYLOAD_ACK and STATUS, the same replies the
 * corresponding get calls use.
 */
package com.calterex.internal.mesh_le;

/**
 * The beacon model over the BLUETOOTH bearer: the beacon types a device sends (message 242), the
 * status of each (message 239) and their payloads (message 243, acknowledged with message 240).
 */
public final class MeshLeHelper {
    /** Beacon types; the ordinal is the type number on the wire. */
    public enum LeBeaconType {
        CSR, I_BEACON, EDDY_STONE_URL, EDDY_STONE_UID, LTE, LUMICAST, RESERVED;

        public static LeBeaconType fromValue(int value) {
            // The seven types give valid values 0 to 6; a value of 7 or a negative one throws
            // instead of indexing past the array.
            if (value < 0 || value >= values().length)
                throw new IllegalArgumentException("Unknown beacon type " + value);
            return values()[value];
        }
    }

    static final int GET_PAYLOAD = 0x60;
    static final int PAYLOAD = 0x61;
    static final int GET_TYPES = 0x62;
    static final int TYPES = 0x63;
    static final int GET_STATUS = 0x64;
    static final int STATUS = 0x65;
    static final int SET_PAYLOAD = 0x66;
    static final int PAYLOAD_ACK = 0x67;
    static final int SET_STATUS = 0x68;

    static {
        PacketRouter.register(PAYLOAD, 243, (in, out) -> {
            // The payload reply starts with its type and id, one byte each, and everything after
            // them is the datagram.
            out.putByte("BeaconPayloadType", (byte) in.get(1));
            out.putInt("BeaconPayloadID", in.get(1));
            out.putByteArray("DatagramOctets", in.rest());
        });
        PacketRouter.register(TYPES, 242, (in, out) -> {
            // The type field is 2 bytes wide, while the status reply below carries the type in 1
            // byte.
            out.putInt("BeaconType", in.get(2));
            out.putByte("BeaconBatteryLevel", (byte) in.get(1));
            out.putInt("BeaconTypeTime", in.get(2));
        });
        // The status reply takes 1+1+2+1+1+1+1 = 8 bytes; the byte casts make the type, intervals,
        // power and battery level signed when stored.
        PacketRouter.register(STATUS, 239, (in, out) -> {
            out.putByte("BeaconType", (byte) in.get(1));
            out.putByte("BeaconInterval", (byte) in.get(1));
            out.putInt("BeaconMeshInterval", in.get(2));
            out.putByte("BeaconMeshTime", (byte) in.get(1));
            out.putByte("BeaconTxPower", (byte) in.get(1));
            out.putByte("BeaconBatteryLevel", (byte) in.get(1));
            out.putInt("BeaconPayloadId", in.get(1));
        });
        PacketRouter.register(PAYLOAD_ACK, 240, (in, out) -> {
            out.putByte("BeaconPayloadType", (byte) in.get(1));
            out.putInt("BeaconPayloadID", in.get(1));
            out.putInt("BeaconPayloadAck", in.get(1));
        });
    }

    private MeshLeHelper() {
    }

    public static int getPayload(int deviceId, LeBeaconType type) {
        // The type travels as its ordinal in one byte, so LUMICAST goes out as 5.
        return MeshDevice.send(deviceId, GET_PAYLOAD, new Packet.Writer().put(type.ordinal(), 1).get(), PAYLOAD);
    }

    public static int getTypes(int deviceId) {
        return MeshDevice.send(deviceId, GET_TYPES, new byte[0], TYPES);
    }

    public static int getStatus(int deviceId, LeBeaconType type) {
        return MeshDevice.send(deviceId, GET_STATUS, new Packet.Writer().put(type.ordinal(), 1).get(), STATUS);
    }

    public static int setPayload(int deviceId, int payloadId, LeBeaconType type, int offset, byte[] payload) {
        // The header takes 3 bytes, which leaves at most 10 payload bytes; a longer payload makes
        // Writer.put throw IllegalArgumentException, so larger payloads have to be sent in pieces
        // at increasing offsets, each offset fitting in one byte.
        return MeshDevice.send(deviceId, SET_PAYLOAD, new Packet.Writer().put(type.ordinal(), 1).put(payloadId, 1)
                .put(offset, 1).put(payload).get(), PAYLOAD_ACK);
    }

    public static int setStatus(int deviceId, LeBeaconType type, byte beaconInterval, int meshInterval,
                                byte meshTime, int txPower) {
        // The parameters take 1+1+2+1+1 = 6 bytes; the reply is STATUS, the same message that
        // getStatus gets.
        return MeshDevice.send(deviceId, SET_STATUS, new Packet.Writer().put(type.ordinal(), 1)
                .put(beaconInterval, 1).put(meshInterval, 2).put(meshTime, 1).put(txPower, 1).get(), STATUS);
    }
}
