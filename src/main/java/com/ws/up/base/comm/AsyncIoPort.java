package com.ws.up.base.comm;

import com.ws.utils.BufferPool;
import com.ws.utils.TaskScheduler;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous IO cache & pump for I/O threads of CommLink.
 */
abstract class AsyncIoPort {

  /**
   * Implements this to set the link port & handle the events.
   */
  public abstract static class IoPortListener {
    // Maps request result status to the status handed to the IO ports.
    private static final int [] STATUS_MAP = {0, 1, 3, 3};
    // If IoPortListener not created with valid IOPort pair, readPort/writePort stay null & have no effect
    private AsyncIoPort readPort = null;
    /**
     * Both ports are set together by the two-argument constructor, so either both are null or
     * neither is.
     */
    private AsyncIoPort writePort = null;
    static { if (4 != STATUS_MAP.length) { throw new IllegalArgumentException("IOPort map length invalid..."); } }
    /**
     * Default ctor for derived classes that handle success/fail IO in onEvent only.
     */
    public IoPortListener() { }
    /**
     * Ctor for I/O completion cases, the pending request of the matching port is completed.
     * @param readPort port completed by onReceive();
     * @param writePort port completed by onSend().
     */
    public IoPortListener(AsyncIoPort readPort, AsyncIoPort writePort) {
      // A half-set pair would complete only one direction, so both ports are required.
      if (null == readPort || null == writePort) { throw new IllegalArgumentException(
          "IOPortLsnr must init with a valid IOConfigMachine!"); }
      this.readPort = readPort; this.writePort = writePort;
    }
    /**
     * Maps a request result status to a port completion status.
     * @param status request result status;
     * @return mapped status.
     */
    public static int mapStatus(int status) {
      // Unknown status is mapped to the same value as status 2.
      return (status < 0 || status >= STATUS_MAP.length) ? STATUS_MAP[2] : STATUS_MAP[status];
    }
    /**
     * Notify state change or error code.
     */
    protected void onStatus(int status) { }
    /**
     * Notify current state, a non-0 status is passed to onStatus().
     */
    public void onEvent(int status, CommLink link, int param1, int param2) {
      // A zero status is a state report: param1 becomes the new link state whatever the current
      // state is. Any other status goes to onStatus.
      if (0 == status) {
        switch (link.getState()) {
          default:
            link.setState(param1); break;
        }
      } else { onStatus(status); }
    }
    /**
     * Receive complete handler.
     */
    public void onReceive(int status, CommLink link, CommRequest request) {
      // Without a port this does nothing, as with the default constructor.
      if (null != readPort) { readPort.complete(request, mapStatus(status)); }
    }
    /**
     * Send complete handler.
     */
    public void onSend(int status, CommLink link, CommRequest request) {
      if (null != writePort) { writePort.complete(request, mapStatus(status)); }
    }
  }

  /**
   * Default implementation of async I/O handler.
   */
  public abstract static class IoPortHandler {
    /**
     * Tests if the handler is ready for I/O.
     */
    public abstract boolean isReady();

    /**
     * These hooks all return false by default, which means "not handled". For the timed ones,
     * deliver treats false as a rejected request.
     */
    public boolean onSent(CommLink port) { return false; }
    public boolean onSendResult(CommLink port, CommRequest sent) { return false; }
    public boolean onSendTimed(CommLink port, CommRequest sent, long timeoutMs) { return false; }
    public boolean onSendDone(CommLink port) { return false; }

    public boolean onReceived(CommLink port) { return false; }
    public boolean onRecvTimed(CommLink port, CommRequest recv, long timeoutMs) { return false; }
    public boolean onRecvResult(CommLink port, CommRequest recv) { return false; }
  }

  // Listener of the port.
  private IoPortHandler listener = null;
  // Links this io port to a managed port.
  private CommLink port = null;

  /**
   * The queue's onAdded listener triggers pump, so every offer tries to start delivery straight
   * away.
   */
  private BufferPool<CommLink.PendingRequest> queue = null;
  private CommLink.PendingRequest pending = null;
  // Time the pending request was started.
  private long startTime = 0;

  /**
   * The busy flag marks that one request is being delivered or is pending. Its monitor also guards
   * pending, startTime and detach.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  // true for a send port, false for a recv port.
  private boolean send = true;
  private String name = "AsyncIOPort";

  /**
   * Key of a tracked peer, read from the packet contents.
   */
  private static class PortKey  {
    /**
     * Create a key from packet contents.
     */
    public static PortKey fromPacket(CommRequest udp) {
      // -1 means "no key", so fromPacket returns null unless at least seven bytes are present and
      // the length fits the capacity.
      int key = -1;
      if (null != udp && null != udp.data && udp.length > 6
          && udp.capacity() >= udp.length) {
        // Bytes 5..6, big-endian.
        key = (((udp.data[5] & 0xff) << 8) | (udp.data[6] & 0xff));
      }
      return key != -1 ? new PortKey(key) : null;
    }
    public int addrKey = 0;
    public PortKey(int key) { addrKey = key; }
    @Override
    public boolean equals(Object k) {
      // Keys compare by the full 16-bit value. hashCode uses only the low byte, which is
      // consistent with equals, though keys such as 0x0105 and 0x0205 share a bucket.
      return (k == this || (k instanceof PortKey && ((PortKey)k).addrKey == this.addrKey));
    }
    @Override
    public int hashCode() { return (addrKey & 0xff); }
  }

  /**
   * Peers of the sent packets, cleared on reset.
   */
  private final HashMap<PortKey, AsyncIoPort> peers = new HashMap<>();
  // Set to true to track the peers of sent packets.
  private boolean trackPeers = false;

  /**
   * Registers pump as the queue's add listener, so this constructor must run before any request is
   * offered.
   */
  private AsyncIoPort(BufferPool<CommLink.PendingRequest> queue, boolean send, IoPortHandler lsnr, boolean trackPeers) {
    this.queue = queue; this.send = send;
    this.name = this.send ? "AsyncSend" : "AsyncRecv";
    this.trackPeers = trackPeers;
    listener = lsnr;
    this.queue.listeners.add(new BufferPool.Listener<CommLink.PendingRequest>() {
      @Override
      public void onAdded(final CommLink.PendingRequest entry) {
        pump();
      }
    });
  }
  /**
   * Managed ctor.
   * @param send true for send port, false for recv port.
   * @param lsnr i/o handle listener;
   * @param port owning link of this i/o port.
   */
  public AsyncIoPort(boolean send, IoPortHandler lsnr, CommLink port) {
    // Each managed port owns a private queue and does not track peers.
    this(new BufferPool<CommLink.PendingRequest>(), send, lsnr, false);
    this.port = port;
  }

  /**
   * Makes the request pending and hands it to the handler; a request that cannot be
   * handed over is finished at once.
   * @param r request taken from the queue;
   * @return true if the handler accepted the request.
   */
  private boolean deliver(CommLink.PendingRequest r) {
    // The caller must already have set busy through compareAndSet. Without it, nothing is
    // delivered and false is returned.
    boolean found = false;
    if (busy.get()) {
      synchronized (busy) {
        if (!isDetached()) {
          // Busy is checked again under the lock, because complete or a timeout may have reset it
          // since the unlocked check.
          if (busy.get() && null != r) {
            startTime = System.currentTimeMillis();
            synchronized (r) {
              pending = r;
              // A nonzero retries value means the request was already finished by a timeout or
              // completion, so it is dropped instead of delivered.
              if (r.msg.active.get() && r.retries == 0) {
                // A receive request only needs a buffer. A send request also needs a nonzero
                // length.
                if (null != r.msg.data && (!send || r.msg.length != 0)) {
                  if (null != listener && (send ? listener.onSendTimed(port, r.msg, r.timeoutMs)
                      : listener.onRecvTimed(port, r.msg, r.timeoutMs))) {
                    found = true;
                  }
                  // Peers are recorded only after the handler accepts a send, so a rejected packet
                  // leaves no entry.
                  if (found && trackPeers && send) {
                    PortKey key = PortKey.fromPacket(pending.msg);
                    if (null != key) { peers.put(key, this); }
                  }
                } else {
                  // Nothing to hand over: finish the request now.
                  r.retries = 1;
                  TaskScheduler.timer().cancel(r.callback);
                  if (null != r.listener) {
                    // An empty message reports status 0, and a null buffer with a nonzero length
                    // reports status 2.
                    if (send) { r.listener.onSent(r.msg, r.msg.length == 0 ? 0 : 2); }
                    else { r.listener.onFailed(r.msg, r.msg.length == 0 ? 0 : 2); }
                  }
                  reset();
                }
              } else {
                // An inactive or already-finished request is dropped without notifying its
                // listener.
                r.retries = 1;
                TaskScheduler.timer().cancel(r.callback);
                reset();
              }
            }
          } else { reset(); }
        }
      }
    }
    return found;
  }

  /**
   * Completes an expired pending request, else takes the next queued request and delivers it.
   * Pumps of a port run one at a time: offers post them to the worker, which runs tasks on several
   * threads, and completions run them on their own; a pump's reset() would clear the busy flag that
   * another pump had just taken (which then dropped the request it took), or leave a request offered
   * meanwhile in the queue.
   */
  private synchronized void pump() {
    // The expiry check is made under the lock, but complete is called outside it, because complete
    // takes the lock itself.
    CommLink.PendingRequest timed;
    synchronized (busy) {
      if (isDetached()) {
        return;
      }
      timed = pending;
      // Expired only when running longer than its timeout plus 20 ms.
      if (null == timed || timed.timeoutMs <= 0 || (System.currentTimeMillis() - startTime) <= (timed.timeoutMs + 20L)) {
        timed = null;
      }
    }
    // Completing an expired request schedules another pump, so this call returns instead of taking
    // from the queue.
    if (null != timed && complete(timed.msg, 1)) {
      return;
    }

    while (true) {
      // Another request is already being processed.
      if (!busy.compareAndSet(false, true)) { return; }
      try {
        CommLink.PendingRequest r = queue.take();
        if (null == r) { break; }
        // An accepted request stays pending until complete or its timer clears it.
        if (deliver(r)) { return; }
        // Roll-back & try to deliver another one if available.
        reset();
      } catch (Throwable tr) {
        tr.printStackTrace();
        break;
      }
    }
    // Reached when the queue is empty or take threw, to release busy.
    reset();
  }

  /**
   * Clamps out of range timeout value - up to 20 seconds max.
   * @param timeoutMs delay;
   * @return valid delay in range [0..20s].
   */
  public long clampTimeout(long timeoutMs) {
    // Example: 25000 becomes 20000 and -5 becomes 0.
    long clamped = timeoutMs > 20000L ? 20000L : timeoutMs;
    return clamped > 0 ? clamped : 0;
  }

  /**
   * Clears the busy flag &amp; set pending to null.
   */
  public boolean reset() {
    synchronized (busy) {
      // The pending request's callback reference is dropped so that a later complete cannot run it
      // again.
      if (busy.get()) { if (null != pending) { pending.callback = null; } pending = null; busy.set(false); }
    }
    // Peers are cleared on every reset, including the reset inside complete, so each entry lasts
    // only while its request is pending.
    peers.clear();
    return true;
  }

  /**
   * Succ/failed the pending request with status, pending is done.
   * @param recv valid communication echo, or null ref;
   * @return true if the port was busy, false otherwise.
   */
  public boolean complete(CommRequest recv, int status) {
    boolean done = false;
    if (busy.get()) {
      synchronized (busy) {
        // Only a pending request is completed. With none, busy is a pump's that has not delivered
        // yet, and a completion then (that of a direct send, such as a broadcast probe on the same
        // link) would clear it, so that the pump dropped the request it took.
        if (busy.get() && null != pending) {
          CommLink.PendingRequest r = pending;
          if (null != r) {
            synchronized (r) {
              // retries changes from 0 to 1 exactly once, so a request is finished only once
              // across complete, deliver and the timer.
              if (r.retries == 0) {
                r.retries = 1;
                // A result arriving after createdAt + timeoutMs is reported as a timeout (status
                // 1), whatever status was passed in.
                if (r.timeoutMs > 0 && (System.currentTimeMillis() - r.createdAt) > r.timeoutMs) {
                  status = 1;
                }
                TaskScheduler.timer().cancel(r.callback);
                // The callback is cancelled first and then run directly on timeout, so the timeout
                // path executes once, synchronously.
                if (1 == status && null != r.callback) { r.callback.run(); }
                if (null != r.listener) {
                  if (send) { r.listener.onSent(r.msg, status); }
                  else { if (null != recv) {
                    // Copies at most the request buffer's capacity. Example: capacity 20 and a
                    // 32-byte echo give length 20.
                    int nbytes = r.msg.capacity(); nbytes = nbytes > recv.length ? recv.length : nbytes; r.msg.length = nbytes;
                    System.arraycopy(recv.data, 0, r.msg.data, 0, nbytes);
                  }
                    r.listener.onFailed(r.msg, status); }
                }
              }
            }
          }
          reset();
          if (trackPeers && send && r != null) {
            peers.remove(PortKey.fromPacket(r.msg));
          }
        }
      }
      // The next request is pumped here once these locks are released, not later on a worker: a
      // receive queued behind the one just completed is then pending before the read loop takes the
      // next packet (a reply that came before the worker ran found no receive and was dropped).
      pump();
      done = true;
    }
    return done;
  }

  /**
   * Queues a request.
   * @param timeout msec to declare failure;
   * @return true if request added.
   */
  public boolean send(CommRequest data, CommLink.SendListener callback, long timeout) {
    if (isDetached()) { return false; }
    boolean ok = true;
    // A negative timeout means the default of 2000 ms. A timeout of 0 is stored in the request as
    // "no timeout".
    timeout = timeout < 0 ? 2000L : timeout;
    final CommLink.PendingRequest r = new CommLink.PendingRequest(data, callback, timeout);
    // Without a timeout the request is still checked after 3 s.
    timeout = timeout > 0 ? timeout : 3000L;
    if (timeout > 0) {
      r.callback = new Runnable() {
        @Override
        public void run() {
          // Takes busy and then r, the same order as deliver and complete, so the nested locks
          // cannot deadlock.
          synchronized (busy) {
            synchronized (r) {
              r.callback = null;
              // A request already finished and no longer pending is left alone.
              if (r.retries != 0 && pending != r) { return; }
              boolean timedOut = r.retries == 0;
              if (r.retries == 0) {
                r.retries = 1;
              }
              // A request still in the queue is only removed. Only a pending request resets the
              // port.
              if (!queue.remove(r) && pending == r) {
                // Not queued any more and still the pending one.
                reset();
              }
              if (null != listener) {
                if (send) {
                  listener.onSendResult(port, data);
                } else {
                  listener.onRecvResult(port, data);
                }
              }
              // The caller's callback is told of a timeout (status 1) only when this runnable
              // finished the request. Otherwise complete reports it to the request's listener.
              if (timedOut && null != callback) { if (send) { callback.onSent(data, 1); }
              else { callback.onFailed(data, 1); } }
            }
          }
        }
      };
      // The timer is armed before the offer, because the offer may deliver the request at once.
      TaskScheduler.timer().schedule(r.callback, clampTimeout(timeout));
    }
    ok = queue.offer(r);
    return ok;
  }

  /**
   * Checks if this port has already been removed from its owner.
   */
  public boolean isDetached() {
    // close sets port to null, which makes detach permanent. Later send, deliver and pump calls
    // have no effect.
    return null == port;
  }

  /**
   * Detaches the port and drops all queued requests.
   */
  public boolean close() {
    synchronized (busy) {
      // The request that is already pending is not finished here. Only its timer or complete can
      // end it.
      peers.clear(); queue.clear();
      port = null; listener = null;
    }
    return true;
  }
}
