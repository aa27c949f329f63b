/*
 * Runs a per-device thread fed by one queue that holds outgoing packet batches, incoming packets
 * and two markers. sendPackets sets the request fields before queueing a batch. run then transmits
 * the batch, waits up to REPLY_TIMEOUT_MS for the matching reply while routing other packets, and
 * calls finish. finish clears the ids and sends message 3 with MACHINEID to the dispatcher's
 * handler.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Carries one request at a time to one mesh device: sends its packets, waits for the expected
 * reply from that device and hands it to the PacketRouter, then tells the dispatcher it is free
 * (message 3). Packets that arrive without a request are routed as they come.
 */
class DeviceWorker extends Thread {
    private static final long REPLY_TIMEOUT_MS = 10000;
    /**
     * CANCEL only ends a reply wait; if taken while idle, it is dropped.
     */
    private static final Object CANCEL = new Object();
    private static final Object RELEASE = new Object();

    private final PacketDispatchThread owner;
    private final MeshDevice device;
    private final BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();
    private volatile long machineId;
    private volatile int requestId;
    private volatile int stateId;
    private volatile int expectedClient;

    DeviceWorker(PacketDispatchThread owner, MeshDevice device, long machineId) {
        this.owner = owner;
        this.device = device;
        this.machineId = machineId;
    }

    void setMachineId(long machineId) {
        this.machineId = machineId;
    }

    void sendPacket(Packet packet, int state, int processor, int client, int request, Bundle data) {
        sendPackets(new Packet[]{packet}, state, processor, client, request, data);
    }

    void sendPackets(Packet[] packets, int state, int processor, int client, int request, Bundle data) {
        // The fields are set before the batch is queued, so the worker reads this request's ids
        // when it takes the batch.
        requestId = request;
        stateId = state;
        expectedClient = client;
        inbox.add(packets);
    }

    void receivePacket(Packet packet) {
        inbox.add(packet);
    }

    /** Routes a packet that came with no request to this idle worker, then frees it. */
    void routePacket(Packet packet) {
        inbox.add(packet);
        inbox.add(RELEASE);
    }

    int getRequestId() {
        return requestId;
    }

    int getStateId() {
        return stateId;
    }

    void cancel(boolean propagate) {
        inbox.add(CANCEL);
    }

    void shutdown() {
        interrupt();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                Object item = inbox.take();
                if (item instanceof Packet[]) {
                    Packet[] packets = (Packet[]) item;
                    try {
                        for (Packet packet : packets)
                            device.transmit(packet);
                        // A client opcode of 0 means no reply is awaited. The reply must come from
                        // the first packet's destination.
                        if (expectedClient != 0)
                            awaitReply(packets[0].destination());
                    } catch (MeshException e) {
                        // A transmit failure is printed, and finish below still runs, so the
                        // dispatcher learns the worker is free.
                        e.printStackTrace();
                    }
                } else if (item instanceof Packet) {
                    PacketRouter.getInstance().route((Packet) item);
                }
                if (item instanceof Packet[] || item == RELEASE)
                    finish();
            }
        } catch (InterruptedException e) {
            // shut down.
        }
    }

    private void awaitReply(int from) throws InterruptedException {
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        Object item;
        // The wait ends on timeout, when poll returns null, or on a non-packet such as CANCEL. The
        // remaining time shrinks each round, so stray packets cannot stretch the 10 s limit.
        while ((item = inbox.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) instanceof Packet) {
            Packet reply = (Packet) item;
            if (reply.opcode() == expectedClient && reply.source() == from) {
                PacketRouter.getInstance().deliver(reply, requestId, owner.handler);
                return;
            }
            // Packets with another source or opcode are routed normally, and the wait goes on.
            PacketRouter.getInstance().route(reply);
        }
    }

    private void finish() {
        // Cleared before the message goes out, so getRequestId reads 0 once the dispatcher is
        // told.
        requestId = 0;
        stateId = 0;
        Message msg = Message.obtain(owner.handler, 3);
        Bundle bundle = new Bundle();
        bundle.putLong("MACHINEID", machineId);
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
