/*
 * Sends timed actions to a device and rebuilds the ones it reports back. The public setters choose
 * the time type from whether a repeat interval is given, then call setAction. setAction marshals
 * the action's parcel into chunks and sends every packet in one sendAll call. On the way back,
 * ACTION_DATA chunks gather per source device in incoming until the ACTION packet from that device
 * takes them out and rebuilds the MeshAction.
 */
package com.calterex.internal.mesh_le;

import android.os.Parcel;

import com.calterex.csrmesh2.ActionModelApi.TIME_TYPE;
import com.calterex.csrmesh2.MeshAction;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The action model over the BLUETOOTH bearer: actions a device runs at a time, once or again and
 * again. Action ids here count from 0. An action travels as its parcel, cut into ACTION_DATA
 * packets that come before the packet with its id and times (the same both ways). Answers:
 * message 235 (set), 234 (get), 236 (delete) and 237 (the ids in use, one bit each).
 */
public final class AutoScene {
    public static final int MODEL_NUMBER = 21;

    /** Mesh time counts seconds from 2000-01-01 00:00 UTC. */
    private static final long MESH_EPOCH = 946684800L;

    static final int ACTION_DATA = 0x01;
    static final int SET_ACTION = 0x02;
    static final int SET_ACTION_ACK = 0x03;
    static final int GET_ACTION = 0x04;
    static final int ACTION = 0x05;
    static final int DELETE = 0x06;
    static final int DELETE_ACK = 0x07;
    static final int GET_STATUS = 0x08;
    static final int STATUS = 0x09;

    /**
     * Keyed by source device id, so chunks from two devices arriving interleaved stay apart.
     */
    private static final Map<Integer, ByteArrayOutputStream> incoming = new ConcurrentHashMap<>();

    static {
        PacketRouter.register(ACTION_DATA, 0, (in, out) -> {
            // The source id is read from out, so out already holds DeviceIdSrc when this runs. The
            // first chunk from a device creates its buffer.
            ByteArrayOutputStream data = incoming.get(out.getInt("DeviceIdSrc"));
            if (data == null)
                incoming.put(out.getInt("DeviceIdSrc"), data = new ByteArrayOutputStream());
            byte[] chunk = in.rest();
            data.write(chunk, 0, chunk.length);
        });
        PacketRouter.register(ACTION, 234, (in, out) -> {
            // The wire id is raised by one before it is reported, so wire id 0 shows as ActionId
            // 1.
            out.putInt("ActionId", in.get(1) + 1);
            int timeType = in.get(1);
            // The mask reads the four bytes as unsigned, so a start above 2^31-1 stays positive.
            long start = in.get(4) & 0xFFFFFFFFL;
            out.putInt("ACTIONTIMETYPE", timeType);
            // Absolute starts are converted from mesh time to UTC; relative starts stay plain
            // seconds. Example: mesh time 60 becomes 946684860.
            out.putLong("ACTIONSTARTTIME", timeType == TIME_TYPE.ABSOLUTE || timeType == TIME_TYPE.ABSOLUTE_RECURRING
                    ? meshTimeToUtc(start) : start);
            // Only the recurring types carry the 4-byte interval and 2-byte count that follow the
            // start.
            if (timeType == TIME_TYPE.ABSOLUTE_RECURRING || timeType == TIME_TYPE.RELATIVE_RECURRING) {
                out.putLong("ACTIONREPEATTIME", in.get(4) & 0xFFFFFFFFL);
                out.putLong("ACTIONNUMREPEATS", in.get(2));
            }
            // remove empties the slot, so the next action from this device starts fresh. If no
            // chunks came, no Action key is added.
            ByteArrayOutputStream data = incoming.remove(out.getInt("DeviceIdSrc"));
            if (data != null) {
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data.toByteArray(), 0, data.size());
                // unmarshall leaves the position at the end, so it is reset before
                // createFromParcel reads from the start.
                parcel.setDataPosition(0);
                out.putParcelable("Action", MeshAction.CREATOR.createFromParcel(parcel));
                parcel.recycle();
            }
        });
        PacketRouter.register(SET_ACTION_ACK, 235, (in, out) -> out.putInt("ActionId", in.get(1) + 1));
        PacketRouter.register(DELETE_ACK, 236, (in, out) -> out.putInt("ActionIds", in.get(4)));
        PacketRouter.register(STATUS, 237, (in, out) -> out.putInt("ActionIds", in.get(4)));
    }

    private AutoScene() {
    }

    public static long utcToMeshTime(long utcSeconds) {
        // Example: 946684860 UTC seconds is mesh time 60; times before the mesh epoch come out
        // negative.
        return utcSeconds - MESH_EPOCH;
    }

    public static long meshTimeToUtc(long meshTime) {
        return meshTime + MESH_EPOCH;
    }

    /** @param mask One bit per action id, bit 0 for id 0. */
    public static int deleteAction(int deviceId, int mask) {
        // Example: mask 0b101 deletes ids 0 and 2.
        return MeshDevice.send(deviceId, DELETE, new Packet.Writer().put(mask, 4).get(), DELETE_ACK);
    }

    public static int getAction(int deviceId, int actionId) {
        return MeshDevice.send(deviceId, GET_ACTION, new Packet.Writer().put(actionId, 1).get(), ACTION);
    }

    public static int getActionStatus(int deviceId) {
        return MeshDevice.send(deviceId, GET_STATUS, new byte[0], STATUS);
    }

    public static int setRelativeAction(int deviceId, int actionId, MeshAction action, int relativeSeconds,
                                        int recurringSeconds, int numRepeats) {
        // A repeat interval of 0 means a single run; any other value makes the action recurring.
        return setAction(deviceId, actionId, action,
                recurringSeconds == 0 ? TIME_TYPE.RELATIVE : TIME_TYPE.RELATIVE_RECURRING,
                relativeSeconds, recurringSeconds, numRepeats);
    }

    /** @param startTime UTC seconds. */
    public static int setAbsoluteAction(int deviceId, int actionId, MeshAction action, long startTime,
                                        int recurringSeconds, int numRepeats) {
        return setAction(deviceId, actionId, action,
                recurringSeconds == 0 ? TIME_TYPE.ABSOLUTE : TIME_TYPE.ABSOLUTE_RECURRING,
                utcToMeshTime(startTime), recurringSeconds, numRepeats);
    }

    private static int setAction(int deviceId, int actionId, MeshAction action, int timeType, long start,
                                 int recurringSeconds, int numRepeats) {
        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        // Rounds up. With a limit of 10 bytes, a 25-byte parcel makes 3 chunks of 10, 10 and 5. An
        // empty parcel makes none, leaving only the SET_ACTION packet.
        int chunks = (data.length + Packet.MAX_PARAMS - 1) / Packet.MAX_PARAMS;
        // One slot more than the chunk count, because the SET_ACTION packet must go last, after
        // all data.
        int[] opcodes = new int[chunks + 1];
        byte[][] params = new byte[chunks + 1][];
        for (int i = 0; i < chunks; i++) {
            opcodes[i] = ACTION_DATA;
            params[i] = Arrays.copyOfRange(data, i * Packet.MAX_PARAMS,
                    Math.min(data.length, (i + 1) * Packet.MAX_PARAMS));
        }
        opcodes[chunks] = SET_ACTION;
        // The start is cut to its low 32 bits to fit four bytes. Layout in bytes: id 1, time type
        // 1, start 4, interval 4, repeats 2.
        params[chunks] = new Packet.Writer().put(actionId, 1).put(timeType, 1).put((int) start, 4)
                .put(recurringSeconds, 4).put(numRepeats, 2).get();
        return MeshDevice.sendAll(deviceId, opcodes, params, SET_ACTION_ACK);
    }
}
