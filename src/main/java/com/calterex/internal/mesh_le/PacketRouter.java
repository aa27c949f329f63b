/*
 * Maps reply opcodes to Message codes and decoders that the model classes fill from their static
 * blocks through register. deliver builds the Bundle, puts the source id and request id in first,
 * lets the decoder add its fields, and sends the Message to the given handler. route is the path
 * for packets no request is waiting for; it uses request id 0 and the current dispatcher's
 * handler.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the reply packets of the mesh into the Messages the model APIs deliver: each model
 * registers, per reply opcode, the message code and how the parameters fill the Bundle (code 0:
 * the packet is only part of a later message and is decoded without a message of its own). Every
 * Bundle carries "DeviceIdSrc" and "MESHREQUESTID" (0 for a packet nobody asked for).
 */
final class PacketRouter {
    interface Decoder {
        void decode(Packet.Reader in, Bundle out);
    }

    private static final PacketRouter INSTANCE = new PacketRouter();

    /**
     * Both maps are keyed by reply opcode and filled together by register; registering an opcode a
     * second time replaces both its code and its decoder.
     */
    private final Map<Integer, Integer> codes = new ConcurrentHashMap<>();
    private final Map<Integer, Decoder> decoders = new ConcurrentHashMap<>();

    static PacketRouter getInstance() {
        return INSTANCE;
    }

    static void register(int replyOpcode, int what, Decoder decoder) {
        INSTANCE.codes.put(replyOpcode, what);
        INSTANCE.decoders.put(replyOpcode, decoder);
    }

    void route(Packet packet) {
        // Unsolicited packets get request id 0 and go to the handler of the current device's
        // dispatcher; this throws IllegalStateException if no bridge is connected.
        deliver(packet, 0, MeshDevice.getInstance().dispatcher.handler);
    }

    void deliver(Packet packet, int requestId, Handler target) {
        Integer what = codes.get(packet.opcode());
        // Packets whose opcode was never registered are dropped without a message.
        if (what == null)
            return;
        Bundle bundle = new Bundle();
        // Both header values are put in before decoding, so decoders can read them back, as
        // SceneController does with "DeviceIdSrc".
        bundle.putInt("DeviceIdSrc", packet.source());
        bundle.putInt("MESHREQUESTID", requestId);
        decoders.get(packet.opcode()).decode(packet.reader(), bundle);
        // For code 0 the decoder still runs, and any side effect it has still happens, but no
        // Message is sent.
        if (what == 0)
            return;
        Message message = Message.obtain(target, what);
        message.setData(bundle);
        message.sendToTarget();
    }
}
