package com.ws.up.base.comm;


/**
 * Wraps {@link #lanPort} with {@link #send}/{@link #sendReverse} interfaces.
 * Redirects IO to the wrapped {@link #lanPort}.
 * Handles sending messages via BLE mesh net.
 * 定义Mesh网络连接的对等节点——到达的端口；
 */
public class MeshConn extends DualQueueCommLink {
    // Tag.
    private static final String TAG6 = MeshConn.class.getSimpleName();

    // Hold a reference to working wrapped lan.
    private MeshNode mesh = null;
    private MeshNode.MeshLan lanPort = null;

    // Generic I/O listener
    private AsyncIoPort.IoPortListener ioListener = null;

    /**
     * Reroutes I/O requests to my mesh's wire interface.
     */
    private static class MeshConnPort extends AsyncIoPort
    {
        public MeshConnPort(boolean send, MeshNode.MeshLan lan, MeshConn owner) {
            super(send, lan, owner);
        }
    }

    /**
     * Default I/O ports.
     */
    protected AsyncIoPort sendPort;
    protected AsyncIoPort recvPort;

    /**
     * Create a mesh link.
     *
     * @param mesh   a valid device mesh;
     * @param target a valid target mesh address.
     */
    public MeshConn(MeshNode mesh, CommAddr target) {
        if (null == mesh || null == target) {
            throw new IllegalArgumentException(
                    "MeshConn must init with non-null MeshLan & CommAddr...");
        }
        this.mesh = mesh; hostAddr = target;
        lanPort = this.mesh.lan;
        // Bridges self packet port I/O to mesh wire I/O.
        sendPort = new MeshConnPort(true, lanPort, this);
        recvPort = new MeshConnPort(false, lanPort, this);
        // The listener gets the same port objects as send and sendReverse, so results complete the
        // matching pending request.
        ioListener = new AsyncIoPort.IoPortListener(recvPort, sendPort) {};
        setState(1);
    }

    /**
     * Tests if the wrapped {@link #lanPort} is ready.
     * @return true if OK / false otherwise.
     */
    private boolean isLinked() {
        return lanPort != null && lanPort.isReady();
    }

    // Clean-up aux states here to release pinned heaps from gc.
    @Override
    public void disconnect() {
        lanPort = null; mesh = null;
        // A fresh listener with no ports is installed, so late I/O results after disconnect are
        // ignored.
        ioListener = new AsyncIoPort.IoPortListener(){};
        // Closing detaches both ports, so any later send on this link returns false.
        sendPort.close(); recvPort.close();
        super.disconnect();
    }

    // Manage queues with own async IO
    @Override
    public boolean send(CommRequest data, SendListener callback, long timeout) {
        // A link that is not ready rejects the request without queueing it or arming its timer.
        return isLinked() && sendPort.send(data, callback, timeout);
    }

    // Manage queues with own async IO
    @Override
    public boolean sendReverse(CommRequest msg, SendListener callback, long delayMs) {
        return isLinked() && recvPort.send(msg, callback, delayMs);
    }

    @Override
    protected CommAddr createAddr() {
        return hostAddr;
    }

    @Override
    public AsyncIoPort.IoPortListener getStats() {
        return ioListener;
    }

    @Override
    public boolean isAvailable() {
        // lanPort must be checked for null because disconnect clears it.
        return (lanPort != null && lanPort.onSent(this));
    }

    @Override @Deprecated
    protected void onQueueChanged() { }

}
