/*
 * Holds the one active bridge link and turns model calls into numbered, encrypted packets. connect
 * pairs first and only then installs the new device as the current one, shutting down the old
 * dispatcher. The static send methods look up that current device, stamp each packet with the next
 * sequence number and this device's source id, attach the MeshService handler, and hand the packet
 * to the dispatcher, which calls transmit. Incoming frames take the opposite path: onFrame, then
 * the dispatcher, then receive for decryption, then on to the handler.
 */
package com.calterex.internal.mesh_le;

import com.calterex.csrmesh2.MeshService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The local end of the BLE link to the mesh bridge. It pairs with the bridge, numbers and encrypts
 * each mesh packet the models build, sends it through the dispatcher, and hands what the bridge
 * sends back to the dispatcher; replies reach the handler MeshService holds when the request is sent.
 */
public final class MeshDevice {
    /** Opcode bit that asks the receiving device to act without answering. */
    static final int NO_ACK = 0x80;

    /** The destination that every device of the mesh receives. */
    static final int BROADCAST = 0;

    /**
     * Read without a lock in getInstance and replaced only inside the class lock in connect;
     * volatile makes a newly installed device visible to sending threads.
     */
    private static volatile MeshDevice sCurrent;

    private final MeshConnection connection;
    private final int sourceId;
    private final byte[] networkKey;
    /**
     * Shared by every send on this link; the first packet gets 1, and each packet of sendAll takes
     * its own number.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    final MeshDispatcher dispatcher = new MeshDispatcher(this);

    private MeshDevice(MeshConnection connection, int sourceId, byte[] networkKey) {
        this.connection = connection;
        this.sourceId = sourceId;
        this.networkKey = networkKey;
    }

    /**
     * Pairs with the bridge behind {@code connection} and makes it the BLUETOOTH bearer.
     *
     * @param sourceId   The mesh id of this device.
     * @param networkKey The 16-byte network key.
     * @throws IllegalArgumentException if the bridge cannot be paired with these keys.
     */
    public static MeshDevice connect(MeshConnection connection, int sourceId, byte[] networkKey) {
        MeshDevice device = new MeshDevice(connection, sourceId, networkKey);
        // Pairing runs before the device is published, so a failed pairing leaves the previous
        // bridge in place.
        PairingTask pairing = new PairingTask(device, networkKey, new ConnectionInfo(connection));
        pairing.execute();
        if (pairing.isAborted())
            throw new IllegalArgumentException("Pairing with the mesh bridge failed.");
        // The class lock keeps two concurrent connects from both shutting down the same old
        // dispatcher and losing track of one of the new devices.
        synchronized (MeshDevice.class) {
            if (sCurrent != null)
                sCurrent.dispatcher.shutdown();
            sCurrent = device;
        }
        return device;
    }

    static MeshDevice getInstance() {
        MeshDevice device = sCurrent;
        if (device == null)
            throw new IllegalStateException("No mesh bridge connected.");
        return device;
    }

    MeshConnection getConnection() {
        return connection;
    }

    int getSourceId() {
        return sourceId;
    }

    /**
     * Sends a model message to a device or group. When {@code ack} is set, the device's answer with
     * {@code replyOpcode} comes back as a Message carrying the returned request id.
     *
     * @return The mesh request id.
     */
    static int send(int destination, int opcode, byte[] params, boolean ack, int replyOpcode) {
        MeshDevice device = getInstance();
        // Without an acknowledgement the NO_ACK bit is added, so opcode 0x78 goes out as 0xF8
        // while 0x72 with ack stays 0x72.
        Packet packet = new Packet(device.sequence.incrementAndGet(), device.sourceId, destination,
                ack ? opcode : opcode | NO_ACK, params);
        // The handler is taken from MeshService on every send, so replies go to whichever handler
        // it holds at that moment.
        device.dispatcher.attachReplyHandler(MeshService.getInstance().getHandler());
        // A reply opcode of 0 is passed when no ack is wanted, so the dispatcher waits for
        // nothing.
        return device.dispatcher.sendStatefulRequest(packet, 0, null, ack ? replyOpcode : 0, true);
    }

    /** Sends a model message that spans several packets, in order; the answer comes as with send. */
    static int sendAll(int destination, int[] opcodes, byte[][] params, int replyOpcode) {
        MeshDevice device = getInstance();
        Packet[] packets = new Packet[opcodes.length];
        // Opcodes are used exactly as given, with no NO_ACK bit added; params must have at least
        // as many entries as opcodes, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < packets.length; i++)
            packets[i] = new Packet(device.sequence.incrementAndGet(), device.sourceId, destination, opcodes[i],
                    params[i]);
        device.dispatcher.attachReplyHandler(MeshService.getInstance().getHandler());
        return device.dispatcher.sendMultiRequest(packets, 0, null, replyOpcode, true);
    }

    static int send(int destination, int opcode, byte[] params, int replyOpcode) {
        return send(destination, opcode, params, true, replyOpcode);
    }

    void transmit(Packet packet) throws MeshException {
        // Only the encrypted frame reaches the connection; the network key never leaves this
        // class.
        connection.write(PacketCipher.encrypt(packet.bytes(), networkKey));
    }

    Packet receive(byte[] frame) throws MeshException {
        return new Packet(PacketCipher.decrypt(frame, networkKey));
    }

    /** Takes a frame the bridge sent; frames that cannot be decrypted are dropped. */
    public void onFrame(byte[] frame) {
        // Only MeshException is caught and printed, so an undecryptable frame is dropped, while
        // any other runtime exception reaches the caller of onFrame.
        try {
            dispatcher.onRawData(frame);
        } catch (MeshException e) {
            e.printStackTrace();
        }
    }
}
