/*
 * Exposes the sensor calls as static methods that encode a sensor type as its SensorType ordinal
 * in 2 bytes and send through MeshDevice.send. A read or write can carry one or two
 * type-length-value entries, and the VALUE decoder reads up to two of them back. readTypes and
 * readValue consume the Reader in order, so each must leave pos at the start of the next field.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;

import com.calterex.csrmesh2.SensorValue;
import com.calterex.csrmesh2.SensorValue.SensorType;

import java.util.ArrayList;

/**
 * The sensor model over the BLUETOOTH bearer: the sensor types a device has (message 218), the
 * interval at which it reports each (message 219) and the values themselves (message 217). A value
 * travels as its type (2 bytes), its length (1 byte) and its encoded bytes.
 */
public final class SensorBluetoothModel {
    public static final int MODEL_NUMBER = 4;

    static final int GET_STATE = 0x30;
    static final int STATE = 0x31;
    static final int SET_STATE = 0x32;
    static final int GET_TYPES = 0x33;
    static final int TYPES = 0x34;
    static final int READ_VALUE = 0x35;
    static final int VALUE = 0x36;
    static final int WRITE_VALUE = 0x37;

    static {
        PacketRouter.register(STATE, 219, (in, out) -> {
            out.putInt("Type", in.get(2));
            out.putInt("RepeatInterval", in.get(2));
        });
        // The types reply is just a run of 2-byte type numbers, as many as the packet holds.
        PacketRouter.register(TYPES, 218, (in, out) -> out.putIntegerArrayList("Types", readTypes(in)));
        PacketRouter.register(VALUE, 217, (in, out) -> {
            out.putParcelable("Value", readValue(in));
            // When the packet holds only one value, "Value2" is stored as null.
            out.putParcelable("Value2", readValue(in));
        });
    }

    private SensorBluetoothModel() {
    }

    static ArrayList<Integer> readTypes(Packet.Reader in) {
        ArrayList<Integer> types = new ArrayList<>();
        // Reading goes on while any byte remains, so an odd trailing byte is read as a 2-byte type
        // padded with a zero.
        while (in.hasMore())
            types.add(in.get(2));
        return types;
    }

    private static SensorValue readValue(Packet.Reader in) {
        if (!in.hasMore())
            return null;
        // The 2-byte type indexes SensorType.values(), so a number past the end throws
        // ArrayIndexOutOfBoundsException; the next byte gives how many encoded bytes follow.
        SensorValue value = new SensorValue(SensorType.values()[in.get(2)]);
        value.setEncodedValue(in.bytes(in.get(1)));
        return value;
    }

    public static int getState(int deviceId, SensorType type) {
        return MeshDevice.send(deviceId, GET_STATE, new Packet.Writer().put(type.ordinal(), 2).get(), STATE);
    }

    public static int setState(int deviceId, SensorType type, int repeatInterval) {
        return MeshDevice.send(deviceId, SET_STATE,
                new Packet.Writer().put(type.ordinal(), 2).put(repeatInterval, 2).get(), STATE);
    }

    public static int getTypes(int deviceId, SensorType firstType) {
        return MeshDevice.send(deviceId, GET_TYPES, new Packet.Writer().put(firstType.ordinal(), 2).get(), TYPES);
    }

    public static int getValue(int deviceId, SensorType type, SensorType type2) {
        Packet.Writer params = new Packet.Writer().put(type.ordinal(), 2);
        // The second type is optional and adds 2 bytes when it is given.
        if (type2 != null)
            params.put(type2.ordinal(), 2);
        return MeshDevice.send(deviceId, READ_VALUE, params.get(), VALUE);
    }

    public static int setValue(int deviceId, int type, byte[] value, Integer type2, byte[] value2, boolean ack) {
        // Each entry takes 3 + length bytes, so two 2-byte values use 4+4 = 8 bytes; if value2 is
        // null while type2 is set, this throws NullPointerException.
        Packet.Writer params = new Packet.Writer().put(type, 2).put(value.length, 1).put(value);
        if (type2 != null)
            params.put(type2, 2).put(value2.length, 1).put(value2);
        // With ack false the NO_ACK bit is set and no VALUE reply is awaited.
        return MeshDevice.send(deviceId, WRITE_VALUE, params.get(), ack, VALUE);
    }
}
