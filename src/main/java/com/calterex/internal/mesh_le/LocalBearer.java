/*
 * Exposes the device-configuration calls, such as discovery, id assignment, information reads,
 * radio and message parameters, and reset, as static methods that each build a parameter block
 * with Packet.Writer and pass it to MeshDevice.send together with the opcode of the expected
 * reply. The static block registers a decoder with PacketRouter for each reply opcode, so an
 * answer arrives as a Message with the matching code. The class must be loaded before any reply
 * arrives, or PacketRouter has no decoder for that reply and drops it. Each call that returns a
 * value returns the mesh request id, which the caller matches against "MESHREQUESTID" in the
 * reply.
 */
package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.ConfigModelApi;
import com.calterex.csrmesh2.DeviceInfo;

/**
 * The config model over the BLUETOOTH bearer: finds devices and their 64-bit hash (message 202),
 * gives them ids, reads their information (message 209), sets their radio parameters (message
 * 227) and message parameters (message 255), and resets them with a signed message.
 */
public final class LocalBearer {
    /** The information fields of a device; in the order of DeviceInfo. */
    public enum InfoType {
        UUID_LOW, UUID_HIGH, MODEL_LOW, MODEL_HIGH, VID_PID_VERSION, APPEARANCE, LAST_ETAG, CONFORMANCE,
        STACK_VERSION
    }

    /**
     * Requests and their replies are paired: each request opcode is answered by the reply opcode
     * that send names, such as GET_INFO answered by INFO.
     */
    static final int DISCOVER = 0x70;
    static final int DEVICE_ID = 0x71;
    static final int GET_INFO = 0x72;
    static final int INFO = 0x73;
    static final int GET_MESSAGE_PARAMS = 0x74;
    static final int MESSAGE_PARAMS = 0x75;
    static final int GET_PARAMS = 0x76;
    static final int PARAMS = 0x77;
    static final int RESET_DEVICE = 0x78;
    static final int SET_DEVICE_ID = 0x79;
    static final int SET_MESSAGE_PARAMS = 0x7A;
    static final int SET_PARAMS = 0x7B;

    static {
        // The device's hash arrives as 8 bytes read low byte first into one long, the same order
        // setDeviceId writes it in.
        PacketRouter.register(DEVICE_ID, 202, (in, out) -> out.putLong("UUIDHASH64",
                ByteUtils.readLong(in.bytes(8), 0, 8, true)));
        PacketRouter.register(INFO, 209, (in, out) -> {
            // The first byte indexes DeviceInfo.values(), so it only works while InfoType and
            // DeviceInfo keep the same order; a type past the end throws
            // ArrayIndexOutOfBoundsException inside the decoder.
            int type = in.get(1);
            out.putInt("Info", type);
            ConfigModelApi.putInformation(out, DeviceInfo.values()[type], in.rest());
        });
        PacketRouter.register(MESSAGE_PARAMS, 255, (in, out) -> {
            out.putInt("TxQueueSize", in.get(1));
            out.putInt("TxRelayRepeatCount", in.get(1));
            out.putInt("TxDeviceRepeatCount", in.get(1));
        });
        PacketRouter.register(PARAMS, 227, (in, out) -> {
            out.putInt("TxInterval", in.get(2));
            out.putInt("TxDuration", in.get(2));
            out.putInt("RxDutyCycle", in.get(1));
            // The byte cast makes the power signed, so a wire value of 0xF6 is stored as -10
            // rather than 246.
            out.putInt("TxPower", (byte) in.get(1));
            out.putInt("TTL", in.get(1));
        });
    }

    private LocalBearer() {
    }

    public static void discover(int deviceId) {
        // The reply comes back as DEVICE_ID, the same reply setDeviceId gets, so both arrive as
        // message 202 carrying the hash.
        MeshDevice.send(deviceId, DISCOVER, new byte[0], DEVICE_ID);
    }

    public static int getInfo(int deviceId, InfoType type) {
        return MeshDevice.send(deviceId, GET_INFO, new Packet.Writer().put(type.ordinal(), 1).get(), INFO);
    }

    public static int getMessageParams(int deviceId) {
        return MeshDevice.send(deviceId, GET_MESSAGE_PARAMS, new byte[0], MESSAGE_PARAMS);
    }

    public static int getParams(int deviceId) {
        return MeshDevice.send(deviceId, GET_PARAMS, new byte[0], PARAMS);
    }

    /** Sends the reset; the device answers nothing. */
    public static void resetDevice(int deviceId, byte[] signature) {
        // With ack false, send sets the NO_ACK bit on the opcode and uses reply opcode 0, so no
        // reply is awaited; the signature must fit in the 13-byte parameter limit, or the Packet
        // constructor throws.
        MeshDevice.send(deviceId, RESET_DEVICE, signature, false, 0);
    }

    public static int setDeviceId(int deviceId, long deviceHash, int newDeviceId) {
        byte[] hash = new byte[8];
        // The hash is laid out as 8 bytes, low byte first, followed by the 2-byte new id, which
        // makes 10 of the 13 allowed parameter bytes.
        ByteUtils.writeLong(deviceHash, hash, 0, 8, true);
        return MeshDevice.send(deviceId, SET_DEVICE_ID, new Packet.Writer().put(hash).put(newDeviceId, 2).get(),
                DEVICE_ID);
    }

    public static int setMessageParams(int deviceId, int txQueueSize, int relayRepeatCount, int deviceRepeatCount) {
        return MeshDevice.send(deviceId, SET_MESSAGE_PARAMS, new Packet.Writer().put(txQueueSize, 1)
                .put(relayRepeatCount, 1).put(deviceRepeatCount, 1).get(), MESSAGE_PARAMS);
    }

    public static int setParameters(int deviceId, int txInterval, int txDuration, int rxDutyCycle, int txPower,
                                    int timeToLive) {
        // The parameters take 2+2+1+1+1 = 7 bytes, in the same order the PARAMS decoder reads them
        // back.
        return MeshDevice.send(deviceId, SET_PARAMS, new Packet.Writer().put(txInterval, 2).put(txDuration, 2)
                .put(rxDutyCycle, 1).put(txPower, 1).put(timeToLive, 1).get(), PARAMS);
    }
}
