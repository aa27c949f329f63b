/*
 * Builds actuator requests for a device and registers decoders for their replies with PacketRouter
 * when the class loads. Each public method writes its parameters with Packet.Writer and passes
 * them to MeshDevice.send along with the reply opcode it expects.
 */
package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.SensorValue;
import com.calterex.csrmesh2.SensorValue.SensorType;

/**
 * The actuator model over the BLUETOOTH bearer: the types a device can be driven with (message
 * 220) and the values set on it (message 221). Types are sensor types.
 */
public final class ActuatorModel {
    public static final int MODEL_NUMBER = 5;

    static final int GET_TYPES = 0x58;
    static final int TYPES = 0x59;
    static final int GET_VALUE = 0x5A;
    static final int VALUE = 0x5B;
    static final int SET_VALUE = 0x5C;
    static final int VALUE_ACK = 0x5D;

    static {
        PacketRouter.register(TYPES, 220, (in, out) -> out.putIntegerArrayList("Types",
                SensorBluetoothModel.readTypes(in)));
        PacketRouter.register(VALUE, 221, (in, out) -> {
            // The reply holds a 2-byte type followed by the value bytes, which are passed on
            // undecoded.
            out.putInt("Type", in.get(2));
            out.putByteArray("Value", in.rest());
        });
        PacketRouter.register(VALUE_ACK, 221, (in, out) -> {
            int type = in.get(2);
            // The type number indexes SensorType.values(), so wire number n selects the n-th
            // constant. A number past the last constant throws.
            SensorValue value = new SensorValue(SensorType.values()[type]);
            value.setEncodedValue(in.rest());
            out.putInt("Type", type);
            out.putParcelable("Value", value);
        });
    }

    private ActuatorModel() {
    }

    public static int getTypes(int deviceId, SensorType firstType) {
        return MeshDevice.send(deviceId, GET_TYPES, new Packet.Writer().put(firstType.ordinal(), 2).get(), TYPES);
    }

    public static int getValue(int deviceId, SensorType type) {
        return MeshDevice.send(deviceId, GET_VALUE, new Packet.Writer().put(type.ordinal(), 2).get(), VALUE);
    }

    /**
     * Takes the type as its raw wire number rather than a SensorType; the value bytes follow it
     * unchanged.
     */
    public static int setValue(int deviceId, int type, byte[] value, boolean ack) {
        return MeshDevice.send(deviceId, SET_VALUE, new Packet.Writer().put(type, 2).put(value).get(), ack,
                VALUE_ACK);
    }
}
