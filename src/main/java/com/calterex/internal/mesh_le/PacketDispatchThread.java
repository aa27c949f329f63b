/*
 * Runs a Looper thread that takes send and receive requests as Android messages and hands them to
 * workers keyed by machine ID. Callers on other threads post bundles through the send methods and
 * forwardToHandler. DispatchHandler, on this thread, then gives each request to an idle or new
 * worker, or parks it in pendingRequests. When message 3 arrives for a machine, its worker becomes
 * idle and at most one pending request is started. attachReplyHandler must be called to start the
 * thread, and senders block in awaitHandler until run has created the handler.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An abstract helper thread that distributes packets to worker threads.
 * This thread either dispatches packets to an idle worker if one is available,
 * starts a new worker, or queues the request for later. The maximum
 * number of workers is 10.
 */
abstract class PacketDispatchThread extends Thread {

    /**
     * SEND requests go to sendPacket or sendPackets on a worker; RECEIVE requests go to
     * routePacket.
     */
    private enum MessageType {SEND, RECEIVE}

    /**
     * A structure to hold details of a pending message request. The request details are queued until
     * the conditions exist to dispatch them to a worker thread.
     */
    class PendingRequest {
        /**
         * Wraps the single packet in a one-element array so dispatch reads both kinds through
         * packets. extras stays null when no data is given.
         */
        public PendingRequest(MessageType type, long machineId, Packet packet, int stateId, int expectedProcessor,
                              int expectedClient, int requestId, Bundle data) {
            this.type = type;
            this.machineId = machineId;
            packets = new Packet[]{packet};
            isMulti = false;
            this.stateId = stateId;
            this.expectedProcessor = expectedProcessor;
            this.expectedClient = expectedClient;
            this.requestId = requestId;
            if (data != null) {
                extras = data;
            }
        }

        /**
         * Keeps its own copy of the array, so later changes to the caller's array do not alter the
         * queued request. A null array leaves packets null.
         */
        public PendingRequest(MessageType type, long machineId, Packet[] packets, int stateId, int expectedProcessor,
                              int expectedClient, int requestId, Bundle data) {
            this.type = type;
            this.machineId = machineId;
            if (packets != null) {
                this.packets = Arrays.copyOf(packets, packets.length);
            }
            this.isMulti = true;
            this.stateId = stateId;
            this.expectedProcessor = expectedProcessor;
            this.expectedClient = expectedClient;
            this.requestId = requestId;
            if (data != null) {
                extras = data;
            }
        }

        MessageType type;
        long machineId;
        Packet[] packets;
        boolean isMulti;
        Bundle extras;
        int stateId;
        int requestId;
        int expectedProcessor;
        int expectedClient;
    }

    /**
     * Receives every message whose code DispatchHandler does not handle itself, with the same code
     * and data.
     */
    Handler replyHandler = null;

    /**
     * Static, so every dispatcher draws request IDs from one counter.
     */
    private static AtomicInteger sRequestId = new AtomicInteger(1);

    /**
     * Created on the dispatch thread in run and published under this object's lock. Other threads
     * obtain it through awaitHandler.
     */
    Handler handler;
    /**
     * Requests that could not be dispatched yet, kept in arrival order and scanned from the front
     * when a worker finishes.
     */
    List<PendingRequest> pendingRequests = new ArrayList<>();
    /**
     * Finished workers kept for reuse; the first one in the list is always taken next.
     */
    List<DeviceWorker> idleWorkers = new ArrayList<>();
    /**
     * One entry per machine ID; putting a new worker under the same key replaces the earlier
     * entry.
     */
    Map<Long, DeviceWorker> activeWorkers = new ConcurrentHashMap<>();
    AtomicInteger workerCount = new AtomicInteger();
    /**
     * When false, a new request is dispatched only while no worker at all is active; otherwise it
     * waits in pendingRequests.
     */
    private boolean parallelAllowed = false;
    /**
     * Ensures the thread is started at most once, and that shutdown does its work once per start.
     */
    private AtomicBoolean started = new AtomicBoolean(false);

    PacketDispatchThread(boolean parallel) {
        parallelAllowed = parallel;
    }

    /**
     * Used to block the caller until the PacketDispatchThread Handler has been
     * established and is ready to accept messages.
     *
     * @return The PacketDispatchThread Handler instance.
     */
    private synchronized Handler awaitHandler() {
        // Interrupts are ignored, so the caller always gets a non-null handler. The notifyAll in
        // run ends the wait.
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // do nothing.
            }
        }

        return handler;
    }

    private void queuePacket(MessageType type, long machineId, Packet packet, int stateId, int processor,
                             int remoteDevice, int requestId, Bundle data) {
        PendingRequest req = new PendingRequest(type, machineId, packet, stateId, processor, remoteDevice, requestId,
                data);

        pendingRequests.add(req);
    }

    private void dispatchPacket(MessageType type, long machineId, Packet packet, boolean ordered, int stateId,
                                int processor, int remoteDevice, int requestId, Bundle data) {
        DeviceWorker worker = null;

        // An idle worker is rebound to the new machine ID first. A new worker is created and
        // started only while workerCount is below 10, and otherwise the request is queued with all
        // its details.
        if (idleWorkers.size() > 0) {
            worker = idleWorkers.get(0);
            idleWorkers.remove(0);
            worker.setMachineId(machineId);
        } else {
            if (workerCount.get() < 10) {
                worker = createWorker(machineId);
                worker.start();
                workerCount.incrementAndGet();
            } else {
                // queue the packet for later.
                queuePacket(type, machineId, packet, stateId, processor, remoteDevice, requestId, data);
                return;
            }
        }

        // Registering before sending lets message 3, cancelRequest and getWorkerState find the
        // worker by machine ID or request ID.
        activeWorkers.put(machineId, worker);

        if (type == MessageType.SEND) {
            worker.sendPacket(packet, stateId, processor, remoteDevice, requestId, data);
        }
        else if (type == MessageType.RECEIVE) {
            // A new RECEIVE uses routePacket, while a packet for a machine that already has an
            // active worker goes to that worker's receivePacket in the handler.
            worker.routePacket(packet);
        }
    }

    private void queuePackets(MessageType type, long machineId, Packet[] packets, int stateId, int processor,
                              int remoteDevice, int requestId, Bundle data) {

        PendingRequest req = new PendingRequest(type, machineId, packets, stateId, processor, remoteDevice,
                requestId, data);

        pendingRequests.add(req);
    }

    /**
     * Picks a worker the same way as dispatchPacket, but acts only on SEND. Any other type leaves
     * the chosen worker registered with no work.
     */
    private void dispatchPackets(MessageType type, long machineId, Packet[] packets, boolean ordered, int stateId,
                                 int processor, int remoteDevice, int requestId, Bundle data) {
        DeviceWorker worker = null;

        if (idleWorkers.size() > 0) {
            worker = idleWorkers.get(0);
            idleWorkers.remove(0);
            worker.setMachineId(machineId);
        } else {
            if (workerCount.get() < 10) {
                worker = createWorker(machineId);
                worker.start();
                workerCount.incrementAndGet();
            } else {
                // queue the packets for later.
                queuePackets(type, machineId, packets, stateId, processor, remoteDevice, requestId, data);
                return;
            }
        }

        activeWorkers.put(machineId, worker);

        if (type == MessageType.SEND) {
            worker.sendPackets(packets, stateId, processor, remoteDevice, requestId, data);
        }
    }

    private boolean deliverToWorker(int state, boolean propagate) {
        boolean delivered = false;

        for (DeviceWorker worker : activeWorkers.values()) {
            // The state argument is compared with getRequestId, as cancelRequest passes a request
            // ID here. Only the first matching worker is cancelled.
            if (worker.getRequestId() == state) {
                worker.cancel(propagate);
                delivered = true;
                break;
            }
        }

        return delivered;
    }

    public static int nextRequestId() {
        // getAndIncrement keeps IDs distinct across threads. The single retry suffices because the
        // value after 0 is 1. Received packets are dispatched with request ID 0, so issued IDs
        // stay apart from them.
        int returnId = sRequestId.getAndIncrement();

        // 0 is never handed out as a request ID.
        if (returnId == 0) {
            returnId = sRequestId.getAndIncrement();
        }

        return returnId;
    }

    abstract int deviceIdOf(Packet packet);

    /**
     * Used to add a message to the message queue for the device.
     *
     * @param packet            The packet to be sent.
     * @param messageCode       A code identifying the message details.
     * @param processorResponse A code sent by the processor upon completion
     *                          of an action. A 16 bit word made up of 2 bytes.
     * @return The request ID.
     */
    int sendToProcessor(Packet packet, byte messageCode, byte processorResponse) {
        // messageCode fills the high byte and processorResponse the low byte. Each is masked so a
        // negative byte does not sign-extend: 0x12 and 0x80 give 0x1280, not 0xFFFFFF80.
        int expectedProcessorResponse = (messageCode & 0xff) << 8;
        expectedProcessorResponse |= (processorResponse & 0xff);
        return sendProcessorRequest(packet, expectedProcessorResponse);
    }

    /**
     * Used to send a message to the Processor on the mesh device.
     *
     * @param packet            A packet to send to the processor.
     * @param expectedProcessor A return value from the processor expected in the response from the device.
     * @return The request Id.
     */
    int sendProcessorRequest(Packet packet, int expectedProcessor) {
        // message 2 queues a single packet to send.
        Message msg = Message.obtain(awaitHandler(), 2);
        Bundle bundle = new Bundle();
        int request = nextRequestId();

        bundle.putInt("DEVICEIDENTIFIER", deviceIdOf(packet));
        bundle.putParcelable("PACKET", packet);
        bundle.putInt("UNIQUEREQUESTID", request);
        // state 1 waits for a processor response.
        bundle.putInt("STATEID", 1);
        bundle.putInt("EXPECTEDPROCESSORRSP", expectedProcessor);
        // With this flag false, a busy machine alone never holds the request back; only the
        // parallelAllowed rule can queue it.
        bundle.putBoolean("BLOCKPARALLELTRANNY", false);
        msg.setData(bundle);
        msg.sendToTarget();

        // The ID is returned as soon as the message is posted. Until DispatchHandler handles it,
        // cancelRequest finds it neither in pendingRequests nor among active workers.
        return request;
    }

    int sendClientRequest(Packet packet, int stateId, Bundle stateData, int expectedClientResponse) {
        return sendStatefulRequest(packet, stateId, stateData, expectedClientResponse, false);
    }

    int sendStatefulRequest(Packet packet, int stateId, Bundle stateData, int expectedClientResponse,
                                   boolean parallelTransmission) {
        // queue the packet.
        Message msg = Message.obtain(awaitHandler(), 2);
        Bundle bundle = new Bundle();
        int request = nextRequestId();

        bundle.putInt("DEVICEIDENTIFIER", deviceIdOf(packet));
        bundle.putParcelable("PACKET", packet);
        bundle.putInt("STATEID", stateId);
        bundle.putInt("UNIQUEREQUESTID", request);
        bundle.putInt("EXPECTEDCLIENTRESPONSED", expectedClientResponse);
        // stateData may be null; the handler reads it back with getBundle and passes it to the
        // worker as the request's extra data.
        bundle.putBundle("STATEDATA", stateData);
        // A true parallelTransmission makes the handler queue the request while its machine
        // already has an active worker.
        bundle.putBoolean("BLOCKPARALLELTRANNY", parallelTransmission);
        msg.setData(bundle);
        msg.sendToTarget();

        return request;
    }

    int sendMultiRequest(Packet[] packets, int stateId, Bundle stateData, int expectedClientResponse,
                                boolean parallelTransmission) {
        int request = -1;

        // queue the packets (message 4 carries multiple packets).
        Message msg = Message.obtain(awaitHandler(), 4);
        Bundle bundle = new Bundle();

        // An empty array posts nothing and returns -1.
        if (packets.length > 0) {
            request = nextRequestId();

            // The first packet alone supplies the device identifier for the whole batch.
            bundle.putInt("DEVICEIDENTIFIER", deviceIdOf(packets[0]));
            bundle.putInt("STATEID", stateId);
            bundle.putInt("UNIQUEREQUESTID", request);
            bundle.putInt("EXPECTEDCLIENTRESPONSED", expectedClientResponse);
            bundle.putBundle("STATEDATA", stateData);
            bundle.putParcelableArray("MULTIPLEPACKETS", packets);
            bundle.putBoolean("BLOCKPARALLELTRANNY", parallelTransmission);
            msg.setData(bundle);
            msg.sendToTarget();
        }
        return request;
    }

    abstract long resolveMachineId(int deviceType, Packet packet, boolean creating);

    abstract long resolveMachineIdForPackets(int deviceType, Packet packets[], boolean creating);

    abstract boolean isLocal(Packet packet);

    abstract DeviceWorker createWorker(long machineId);

    /**
     * Raw data is ignored at this level; the method is non-final, so subclasses can override it.
     */
    void onRawData(byte[] packet) throws MeshException {
        // do nothing.
    }

    abstract int identifierOf(Packet packet);

    /**
     * Cancels the packet associated with request.
     *
     * @param request The request ID to be cancelled.
     * @return True if the request ID was successfully cancelled, false otherwise.
     */
    boolean cancelRequest(int request, boolean propagate) {
        boolean cancelled = false;

        // Queued requests are checked first. The break right after remove matters, because
        // continuing the for-each loop after changing the list would throw
        // ConcurrentModificationException. If the request is not found there, an active worker
        // holding it is cancelled with propagate passed through.
        for (PendingRequest req : pendingRequests) {
            if (req.requestId == request) {
                pendingRequests.remove(req);
                cancelled = true;
                break;
            }
        }

        if (!cancelled) {
            cancelled = deliverToWorker(request, propagate);
        }

        return cancelled;
    }

    int getWorkerState(int request) {
        // Returns -1 when no active worker holds the request, which covers both queued and
        // finished requests.
        int state = -1;
        for (DeviceWorker worker : activeWorkers.values()) {
            if (worker.getRequestId() == request) {
                state = worker.getStateId();
                break;
            }
        }
        return state;
    }

    /**
     * Holds the owner through a WeakReference, so the handler does not hold the dispatcher
     * strongly; every case reaches the owner through ownerRef.get().
     */
    private static class DispatchHandler extends Handler {
        private final WeakReference<PacketDispatchThread> ownerRef;

        DispatchHandler(PacketDispatchThread mOwner) {
            ownerRef = new WeakReference<>(mOwner);
        }

        @Override
        public void handleMessage(Message msg) {
            // All cases run on the dispatch thread, so this handler changes pendingRequests,
            // idleWorkers and activeWorkers one message at a time.
            switch (msg.what) {
                // received packet.
                case 1: {
                    Packet packet = msg.getData().getParcelable("PACKET");

                    if (packet != null) {
                        // Received packets resolve with creating false. A machine that already has
                        // an active worker gets the packet directly, with no new dispatch.
                        long machineId = ownerRef.get().resolveMachineId(msg.getData().getInt
                                ("DEVICEIDENTIFIER"), packet, false);
                        if (ownerRef.get().activeWorkers.containsKey(machineId)) {
                            ownerRef.get().activeWorkers.get(machineId).receivePacket(packet);
                        } else {
                            if (ownerRef.get().parallelAllowed || ownerRef.get().activeWorkers.size() == 0) {
                                ownerRef.get().dispatchPacket(MessageType.RECEIVE, machineId, packet, false, 0, 0, 0, 0, null);
                            } else {
                                // The queued RECEIVE entry carries zeros and null in the fields
                                // used only by sends.
                                ownerRef.get().queuePacket(MessageType.RECEIVE, machineId, packet, 0, 0, 0, 0, null);
                            }
                        }
                    }
                    break;
                }
                // single packet to send.
                case 2: {
                    Packet packet;
                    long machineId;
                    packet = msg.getData().getParcelable("PACKET");
                    // Sends resolve their machine with creating true.
                    machineId = ownerRef.get().resolveMachineId(msg.getData().getInt("DEVICEIDENTIFIER"),
                            packet, true);
                    int uniqueRequestId = msg.getData().getInt("UNIQUEREQUESTID");
                    int state = msg.getData().getInt("STATEID");
                    boolean blockParallel = msg.getData().getBoolean("BLOCKPARALLELTRANNY");
                    int expectedClientResponse = 0;
                    int prpData = 0;
                    Bundle bundleData = null;

                    // State 1 carries an expected processor response; any other state carries an
                    // expected client response. The unused one stays 0, and both are passed on
                    // positionally as processor and remoteDevice.
                    if (state == 1) {
                        prpData = msg.getData().getInt("EXPECTEDPROCESSORRSP");
                    } else {
                        expectedClientResponse = msg.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    }

                    if (msg.getData().containsKey("STATEDATA")) {
                        bundleData = msg.getData().getBundle("STATEDATA");
                    }

                    if (packet != null) {
                        // A request whose machine is busy and whose BLOCKPARALLELTRANNY is true
                        // always waits. Otherwise it is dispatched if parallel work is allowed or
                        // nothing is active. For example, with parallelAllowed false and a worker
                        // active for machine A, a request for machine B is queued.
                        if (!ownerRef.get().activeWorkers.containsKey(machineId) || !blockParallel) {
                            if (ownerRef.get().parallelAllowed || ownerRef.get().activeWorkers.size() == 0) {
                                ownerRef.get().dispatchPacket(MessageType.SEND, machineId, packet, true, state, prpData, expectedClientResponse, uniqueRequestId,
                                        bundleData);
                            } else {
                                ownerRef.get().queuePacket(MessageType.SEND, machineId, packet, state, prpData,
                                        expectedClientResponse, uniqueRequestId, bundleData);
                            }
                        } else {
                            ownerRef.get().queuePacket(MessageType.SEND, machineId, packet, state, prpData,
                                    expectedClientResponse, uniqueRequestId,
                                    bundleData);
                        }
                    }
                    break;
                }
                // multiple packets to send.
                case 4: {
                    int state = 0;
                    state = msg.getData().getInt("STATEID");
                    Packet[] packets;

                    packets =
                            (Packet[]) msg.getData().getParcelableArray("MULTIPLEPACKETS");

                    // The machine ID for the whole batch comes from resolveMachineIdForPackets
                    // with creating true; the same queueing rules as for a single packet follow.
                    long machineId = ownerRef.get().resolveMachineIdForPackets(msg.getData().getInt("DEVICEIDENTIFIER"), packets, true);
                    boolean blockParallel = msg.getData().getBoolean("BLOCKPARALLELTRANNY");

                    int expectedClientResponse = 0;
                    int prpData = 0;
                    int uniqueRequestId = msg.getData().getInt("UNIQUEREQUESTID");
                    Bundle bundleData = null;

                    if (state == 1) {
                        prpData = msg.getData().getInt("EXPECTEDPROCESSORRSP");
                    } else {
                        expectedClientResponse = msg.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    }

                    if (msg.getData().containsKey("STATEDATA")) {
                        bundleData = msg.getData().getBundle("STATEDATA");
                    }

                    if (!ownerRef.get().activeWorkers.containsKey(machineId) || !blockParallel) {
                        if (ownerRef.get().parallelAllowed || ownerRef.get().activeWorkers.size() == 0) {
                            ownerRef.get().dispatchPackets(MessageType.SEND, machineId, packets, true, state,
                                    prpData, expectedClientResponse, uniqueRequestId,
                                    bundleData);
                        } else {
                            ownerRef.get().queuePackets(MessageType.SEND, machineId, packets, state, prpData,
                                    expectedClientResponse, uniqueRequestId, bundleData);
                        }
                    } else {
                        ownerRef.get().queuePackets(MessageType.SEND, machineId, packets, state, prpData,
                                expectedClientResponse, uniqueRequestId, bundleData);
                    }
                    break;
                }
                // a worker has finished; make it idle and dispatch the next pending request.
                case 3: {
                    // The lookup uses MACHINEID, so only the worker currently registered under
                    // that machine becomes idle.
                    long machineId = msg.getData().getLong("MACHINEID");
                    DeviceWorker worker;

                    worker = ownerRef.get().activeWorkers.remove(machineId);

                    if (worker != null) {
                        ownerRef.get().idleWorkers.add(worker);
                    }

                    // At most one pending request starts per finished worker: whichever comes
                    // first in the list of the first SEND whose machine has no active worker and
                    // the first RECEIVE. SENDs for busy machines are skipped and keep their place.
                    if (ownerRef.get().pendingRequests.size() > 0) {
                        PendingRequest req;
                        int index = 0;

                        for (final PendingRequest pendingRequest : ownerRef.get().pendingRequests) {
                            req = pendingRequest;
                            if (req.type == MessageType.SEND) {
                                if (!ownerRef.get().activeWorkers.containsKey(req.machineId)) {
                                    // Removing by index inside the for-each loop works only
                                    // because the loop breaks right after. index equals the
                                    // current position because it advances only for skipped
                                    // entries.
                                    ownerRef.get().pendingRequests.remove(index);
                                    if (!req.isMulti) {
                                        ownerRef.get().dispatchPacket(MessageType.SEND, req.machineId, req.packets[0], true, req.stateId, req.expectedProcessor,
                                                req.expectedClient, req.requestId, req.extras);
                                    } else {
                                        ownerRef.get().dispatchPackets(MessageType.SEND, req.machineId, req.packets, true, req.stateId,
                                                req.expectedProcessor, req.expectedClient,
                                                req.requestId, req.extras);
                                    }
                                    break;

                                }
                            } else if (req.type == MessageType.RECEIVE) {
                                ownerRef.get().pendingRequests.remove(index);
                                // A RECEIVE is dispatched without checking whether its machine
                                // already has an active worker.
                                ownerRef.get().dispatchPacket(MessageType.RECEIVE, req.machineId, req.packets[0], false, req.stateId,
                                        req.expectedProcessor, req.expectedClient, req.requestId, req.extras);
                                break;
                            }
                            index++;
                        }
                    }
                    break;
                }

                default: {
                    // Unrecognised codes are relayed to replyHandler with the same code and the
                    // same bundle.
                    Message newMsg = Message.obtain(ownerRef.get().replyHandler, msg.what);
                    newMsg.setData(msg.getData());

                    newMsg.sendToTarget();
                    break;
                }
            }
        }
    }

    void forwardToHandler(Packet packet) {
        // queue and send the dispatch message.
        if (!isLocal(packet)) {

            Message msg = Message.obtain(handler, 1);
            Bundle bundle = new Bundle();

            bundle.putInt("DEVICEIDENTIFIER", identifierOf(packet));
            bundle.putParcelable("PACKET", packet);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    byte[] decodeFrame(byte[] packet) throws MeshException {
        // Returns the frame unchanged; no decoding happens at this level.
        return packet;
    }

    void routeToRouter(Packet packet) {
        PacketRouter.getInstance().route(packet);
    }

    /**
     * The custom thread entry point.
     */
    @Override
    public void run() {
        // prepare the thread execution.
        Looper.prepare();
        // Looper.prepare must come first, because a Handler built on a thread without a Looper
        // throws. Creating the handler and calling notifyAll under the lock that awaitHandler
        // waits on wakes every blocked sender.
        synchronized (this) {
            handler = new DispatchHandler(this);
            notifyAll();
        }
        // process messages.
        Looper.loop();
    }

    void attachReplyHandler(Handler replyHandler) {
        this.replyHandler = replyHandler;
        // start the thread (if necessary)
        if (started.compareAndSet(false, true) && (getState() == Thread.State.NEW)) {
            super.start();
        }
    }

    /**
     * Called to close down the dispatcher threads.
     */
    void shutdown() {

        // Workers in both lists are shut down before the collections are cleared; quitting the
        // looper then ends Looper.loop in run. awaitHandler waits here if run has not yet created
        // the handler.
        if (started.compareAndSet(true, false)) {
            // Tell all the workers to shut down.
            for (DeviceWorker worker : activeWorkers.values()) {
                worker.shutdown();
            }
            for (DeviceWorker worker : idleWorkers) {
                worker.shutdown();
            }
            activeWorkers.clear();
            idleWorkers.clear();
            pendingRequests.clear();
            awaitHandler().getLooper().quit();
            interrupt();
        }
    }
}
