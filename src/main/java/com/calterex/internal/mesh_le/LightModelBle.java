/*
 * Builds light requests for a device and registers decoders for its two replies with PacketRouter
 * at class load. Every setter except setWhite expects STATE, so a change is reported as the full
 * light state; setWhite and getWhite use WHITE.
 */
package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.PowerState;

/**
 * The light model over the BLUETOOTH bearer. Every light message is answered with the light state
 * (message 207) or the white level (message 231).
 */
public final class LightModelBle {
    static final int GET_STATE = 0x10;
    static final int STATE = 0x11;
    static final int SET_LEVEL = 0x12;
    static final int SET_COLOR_TEMP = 0x13;
    static final int SET_POWER_LEVEL = 0x14;
    static final int SET_RGB = 0x15;
    static final int GET_WHITE = 0x16;
    static final int WHITE = 0x17;
    static final int SET_WHITE = 0x18;

    static {
        PacketRouter.register(STATE, 207, (in, out) -> {
            // State reply: power, level, red, green and blue one byte each, then a 2-byte colour
            // temperature and a supports byte, 8 bytes in all.
            out.putInt("Power", in.get(1));
            out.putInt("Level", in.get(1));
            out.putInt("Red", in.get(1));
            out.putInt("Green", in.get(1));
            out.putInt("Blue", in.get(1));
            out.putInt("ColorTemperature", in.get(2));
            out.putInt("Supports", in.get(1));
        });
        PacketRouter.register(WHITE, 231, (in, out) -> out.putInt("White", in.get(1)));
    }

    private LightModelBle() {
    }

    public static int getState(int deviceId) {
        return MeshDevice.send(deviceId, GET_STATE, new byte[0], STATE);
    }

    public static int getWhite(int deviceId) {
        return MeshDevice.send(deviceId, GET_WHITE, new byte[0], WHITE);
    }

    public static int setColorTemperature(int deviceId, int colorTemperature, int duration) {
        // Colour temperature and duration take two bytes each.
        return MeshDevice.send(deviceId, SET_COLOR_TEMP,
                new Packet.Writer().put(colorTemperature, 2).put(duration, 2).get(), STATE);
    }

    public static int setLevel(int deviceId, int level, boolean ack) {
        return MeshDevice.send(deviceId, SET_LEVEL, new Packet.Writer().put(level, 1).get(), ack, STATE);
    }

    public static int setPowerLevel(int deviceId, PowerState power, int level, int levelDuration, int sustain,
                                    int decay, boolean ack) {
        // power is sent as its ordinal in one byte, followed by the level and three 2-byte times.
        return MeshDevice.send(deviceId, SET_POWER_LEVEL, new Packet.Writer().put(power.ordinal(), 1)
                .put(level, 1).put(levelDuration, 2).put(sustain, 2).put(decay, 2).get(), ack, STATE);
    }

    public static int setRgb(int deviceId, int red, int green, int blue, int level, int duration, boolean ack) {
        // Level goes first on the wire, before red, green and blue, though it comes after them in
        // the parameters.
        return MeshDevice.send(deviceId, SET_RGB, new Packet.Writer().put(level, 1).put(red, 1).put(green, 1)
                .put(blue, 1).put(duration, 2).get(), ack, STATE);
    }

    public static int setWhite(int deviceId, int level, int duration, boolean ack) {
        // Answered with WHITE rather than STATE, unlike the other setters.
        return MeshDevice.send(deviceId, SET_WHITE, new Packet.Writer().put(level, 1).put(duration, 2).get(),
                ack, WHITE);
    }
}
