/*
 * Adapts the generic dispatch thread to one bridge link by keying workers on a packet's
 * destination and by using this device's source id to tell its own packets from incoming ones.
 */
package com.calterex.internal.mesh_le;

/**
 * Dispatches the packets of one bridge link: one worker per mesh device, so that requests to
 * different devices run side by side and requests to the same device wait their turn.
 */
final class MeshDispatcher extends PacketDispatchThread {
    private final MeshDevice device;

    MeshDispatcher(MeshDevice device) {
        super(true);
        this.device = device;
    }

    @Override
    int deviceIdOf(Packet packet) {
        // Packets are grouped by destination, so all requests to one mesh id share a worker and
        // run in order.
        return packet.destination();
    }

    @Override
    int identifierOf(Packet packet) {
        return packet.source();
    }

    @Override
    long resolveMachineId(int deviceType, Packet packet, boolean creating) {
        // The machine id is the device type unchanged, so there is one worker per destination id
        // and creating makes no difference.
        return deviceType;
    }

    @Override
    long resolveMachineIdForPackets(int deviceType, Packet[] packets, boolean creating) {
        return deviceType;
    }

    @Override
    boolean isLocal(Packet packet) {
        // A packet counts as local exactly when its source equals this device's own mesh id.
        return packet.source() == device.getSourceId();
    }

    @Override
    DeviceWorker createWorker(long machineId) {
        return new DeviceWorker(this, device, machineId);
    }

    @Override
    void onRawData(byte[] packet) throws MeshException {
        // Each frame is first unwrapped by decodeFrame, then decrypted with the network key by
        // receive, then forwarded; a decryption failure throws MeshException to onFrame.
        forwardToHandler(device.receive(decodeFrame(packet)));
    }
}
