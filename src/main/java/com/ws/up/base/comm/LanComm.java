/*
 * Runs LAN peer communication over one UDP multicast socket bound to the host address. The
 * constructor checks its inputs, derives the host and broadcast addresses, and opens the socket,
 * which starts the ReadLoop thread. That thread receives each datagram and hands it to PeerTracker
 * for discovery, then to every pending join listener, and then to the sender's IpLink or the
 * manager. While the comm is in state 3, a periodic tick makes PeerTracker scan; the tracker
 * broadcasts probe and query frames and builds PeerInfo from the hello and device-info replies.
 * The peers map is shared between threads and is mostly accessed under its own monitor.
 */
package com.ws.up.base.comm;

import com.ws.up.base.comm.CommNetworkDetectors.DetectInfo;
import com.ws.up.base.comm.CommNetworkDetectors.PeerDeviceLowInfo;
import com.ws.up.base.comm.CommNetworkDetectors.RoleDetectInfo;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.Message2;
import com.ws.up.base.protocol.Message2.Conditional;
import com.ws.up.base.protocol.Message2.DeviceInfo;
import com.ws.up.base.protocol.Message2.IdHeader;
import com.ws.up.base.protocol.Message2.IdHello;
import com.ws.up.base.protocol.Message2.LengthFramed;
import com.ws.up.base.protocol.Message2.Timestamp;
import com.ws.up.base.protocol.Message2.UdpPacket;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.ThisPhone;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.ByteReader;
import com.ws.utils.CallbackHolder;
import com.ws.utils.Counter;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** LAN communication over a UDP multicast socket. */
public class LanComm<INC extends AbstractComm> extends AbstractComm2 {
  //// STATIC /////////////////////////////////////////////////////////////////////////////////////
  private static final String TAG4 = LanComm.class.getSimpleName();

  //// NESTED CLASSES /////////////////////////////////////////////////////////////////////////////
  /** Identification information collected for a discovered peer. */
  public static class PeerInfo {
    CommAddr addr;
    IdHello role;
    DeviceInfo info;
    /**
     * Taken from the hello's role number when handleIncoming creates the entry.
     */
    int priority;

    public PeerInfo(CommAddr addr_, IdHello role_, DeviceInfo info_, int priority_) {
      this.addr = addr_;
      this.role = role_;
      this.info = info_;
      this.priority = priority_;
    }

    /**
     * Becomes true once a device-info frame has followed the hello; the read loop reports a found
     * device only in that case.
     */
    boolean isComplete() {
      return (addr != null && role != null && info != null);
    }

    @Override public String toString() {
      return ("{ addr: " + addr + ", repRole: " + role + ", repInfo: " + info + " }");
    }
  }

  /**
   * Discovery is gated by the limiter counter: its listener switches the tracker on, which starts
   * the probe and query broadcasts, and switches it off again, which empties the peer table.
   */
  public static class PeerTracker {
    public static class PeerListener extends CommLan.ListenerAdapter<PeerTracker> {}

    //// INSTANCE ///////////////////////////////////////////////////////////////////////////////////
    public final CallbackHolder<PeerListener> listeners = new CallbackHolder<>();
    /**
     * Keyed by sender address and guarded by its own monitor.
     */
    private final HashMap<CommAddr, PeerInfo> peerRoles = new HashMap<>();
    private LanComm owner;
    private CommAddr localAddr;
    /**
     * Each is built lazily once and then reused for every broadcast; both are addressed to
     * localAddr, which is the owner's broadcast address.
     */
    private CommRequest probeMsg = null, queryMsg = null;
    /**
     * Stays -1 until the tracker is first activated; trimBudget does nothing while it is not
     * positive.
     */
    private long lastActivity = -1L;
    private AtomicBoolean active = new AtomicBoolean(false);
    private Runnable activityTask = new Runnable() {
      @Override public void run() {
        // Once the tracker is inactive, the task cancels itself, so no broadcast goes out after
        // deactivation.
        if (active.get()) {
          owner.sendBroadcast(buildProbe(), null);
          owner.sendBroadcast(buildQuery(), null);
        } else
          TaskScheduler.io().cancel(this);
      }
    };

    private Counter limiter = new Counter(0L) {
      // A step is accepted only while count plus the step is zero or more, which keeps the count
      // from going negative.
      @Override protected boolean accept(long count, long count_) { return ((count + count_) >= 0L); }
    };
    private Counter.CounterListener limiterListener = new Counter.CounterListener() {
      @Override public void onChanged(long count, long consecutive) {
        // If the count drops to zero after a positive run, the tracker is deactivated and
        // listeners are told of an error.
        if ((count == 0L) && (consecutive > 0L)) {
          // The compare-and-set lets only one caller clear the table and cancel the task, but
          // onError is still sent on every such change.
          if (active.compareAndSet(true, false)) {
            synchronized (peerRoles) {
              peerRoles.clear();
            }
            TaskScheduler.io().cancel(activityTask);
          }
          listeners.each(PeerListener::onError);
        } else if (count > consecutive) {
          Runnable starter = () -> {
            // The compare-and-set stops repeated activations from scheduling a second trim or
            // broadcast task while the tracker is already active.
            if (active.compareAndSet(false, true)) {
              lastActivity = System.currentTimeMillis();
              TaskScheduler.io().postDelayed(PeerTracker.this::trimBudget, 10000L);
              TaskScheduler.io().schedule(activityTask, 750L, 0L);
              listeners.each(PeerListener::onStart);
            }
          };
          starter.run();
        }
      }
    };
    /**
     * Releases one limiter unit. scan posts it after its duration, and sendProbes runs it at once.
     */
    private Runnable tickRunner = new Runnable() {
      @Override public void run() {
        limiter.release();
      }
    };

    //// CONSTRUCTORS ///////////////////////////////////////////////////////////////////////////////
    public PeerTracker(LanComm owner_, CommAddr localAddr_) {
      owner = owner_;
      localAddr = localAddr_;
      // Without this registration, limiter changes would never activate or deactivate the tracker.
      limiter.listeners.add(limiterListener);
    }

    //// ACCESSORS //////////////////////////////////////////////////////////////////////////////////
    private CommRequest buildProbe() {
      // The request is built once under the tracker's lock, and later calls return the same
      // request.
      if (probeMsg == null) {
        synchronized (this) {
          if (probeMsg == null) {
            probeMsg = new CommRequest(localAddr);
            IdHeader identity = new IdHeader();
            ThisPhone phone = CoreData.getInstance().getThisPhone();
            identity.myId = (UniId)phone.getUid().clone();
            identity.protVer = (byte)phone.getVersion();
            LengthFramed frame = ThisPhone.frame(identity, 0);
            // Frame kind 0 carries the IdHeader. Its header word differs from the query's (0x8080)
            // and the join report's (0x8686).
            frame.header = (short)0x8888;

            UdpPacket record = new UdpPacket();
            record.setIds(new UniId(0L, 0L), new UniId(0L, 0L),
                            0, phone.getUid(), -1);
            record.framed = frame;

            BufProcessor buf = new BufProcessor(probeMsg.data, 0);
            buf.writeMessage(record);
            // send uses this length as the datagram length, so only the bytes actually written go
            // out.
            probeMsg.length = buf.getWritePos();
          }
        }
      }
      return probeMsg;
    }

    private CommRequest buildQuery() {
      if (queryMsg == null) {
        synchronized (this) {
          if (queryMsg == null) {
            queryMsg = new CommRequest(localAddr);
            // The query is a frame of kind 2 that carries only a Timestamp.
            LengthFramed frame = ThisPhone.frame(new Timestamp(), 2);
            frame.header = (short)0x8080;

            ThisPhone phone = CoreData.getInstance().getThisPhone();
            UdpPacket record = new UdpPacket();
            record.framed = frame;
            record.setIds(new UniId(0L, 0L), new UniId(0L, 0L),
                      0, phone.getUid(), -1);

            BufProcessor buf = new BufProcessor(queryMsg.data, 0);
            buf.writeMessage(record);
            queryMsg.length = buf.getWritePos();
          }
        }
      }
      return queryMsg;
    }

    //// PUBLIC METHODS /////////////////////////////////////////////////////////////////////////////

    /** Parses peer discovery frames from the given packet. Returns the sender's {@link PeerInfo}
     *    once both its role and device info are known, else null. */
    public PeerInfo handleIncoming(CommRequest msg_, CommAddr addr_) {
      PeerInfo result = null;
      // Nothing is parsed while the tracker is inactive, and packets from this comm's own host
      // address are dropped.
      if (!active.get()) return null;
      else if (owner.hostAddr.equals(addr_)) return null;

      UdpPacket record;
      Conditional conditional;
      LengthFramed iframe;

      BufProcessor buf = new BufProcessor(msg_.data, 0);
      record = new UdpPacket();
      iframe = new LengthFramed();
      record.framed = iframe;
      // Only this first read is wrapped, so a malformed outer packet just returns null.
      try {
        buf.readMessage(record);
      } catch (RuntimeException e_) {
        // Ignore invalid or alien packet structure.
        return null;
      }
      conditional = new Conditional();
      buf.readMessage(conditional);

      if (conditional.value != 0)
        // Ignore invalid or alien packet structure.
        return null;

      IdHello role;
      DeviceInfo info;
      // Kind 1 carries a hello with the sender's role and kind 3 carries device info; any other
      // kind returns null.
      switch (iframe.sub1) {
        case 1:
          role = new IdHello();
          buf.readMessage(role);
          // A hello is accepted only if it has a non-zero id, a role from 0 to 4 and a major
          // version of at most 1.
          if (!role.myId.isNonZero() || role.role < 0 || role.role > 4 || role.getMajorVersion() > 1)
            // Ignore invalid or alien packet structure.
            return null;

          // The first hello from an address creates its entry; later hellos keep the first role.
          // For example, a hello from A returns null, A's device info then returns the entry, and
          // a later hello from A returns it again, so the device is reported again.
          synchronized (peerRoles) {
            result = peerRoles.get(addr_);
            if (result == null) {
              result = new PeerInfo(addr_, role, null, role.role);
              result.addr = addr_;
              result.role = role;
              peerRoles.put(addr_, result);
            }
            if (result.info == null) result = null;
          }
          break;
        case 3:
          // Device info that arrives before any hello from that address is discarded.
          synchronized (peerRoles) {
            result = peerRoles.get(addr_);
            if (result != null) {
              info = new DeviceInfo();
              buf.readMessage(info);
              result.info = info;
            }
          }
          break;
      }
      return result;
    }

    public void sendProbes() {
      tickRunner.run();
    }

    /** Resets the scan budget and releases it again after up to 15 seconds. */
    public void scan(long milliseconds_) {
      long duration_ = milliseconds_;
      if (duration_ > 15000L) duration_ = 15000L;
      // The reset happens now, and one unit is released once duration_ has passed. For example,
      // scan(30000) is capped at 15000 ms, and the tick's scan(1200) releases after 1.2 s.
      limiter.reset();
      TaskScheduler.io().postDelayed(tickRunner, duration_);
    }

    /**
     * Runs 10 s after activation and releases limiter units one at a time while its condition
     * holds and the count is positive; each release goes through limiterListener.
     */
    public void trimBudget() {
      while ((lastActivity > 0L) && ((lastActivity - System.currentTimeMillis() > 20000)) && (limiter.count() > 0L)) {
        limiter.release();
      }
    }

    /**
     * Always returns true, so startScan's check depends only on the comm being in state 3.
     */
    public boolean isActive() {
      return true;
    }
  }

  //// INSTANCE ///////////////////////////////////////////////////////////////////////////////////
  private NetManager manager = null;

  /**
   * This is null while the socket is closed; the read loop reopens it when it finds null.
   */
  private DatagramSocket socket = null;
  /**
   * Holds one IpLink per remote address, including the broadcast link that openSocket creates.
   */
  private HashMap<CommAddr, IpLink> peers = new HashMap<>();
  private CommAddr broadcastAddr = null;
  private PeerTracker peerTracker = null;

  /**
   * A single instance lives as long as the comm; openSocket starts its thread.
   */
  private LanComm<INC>.ReadLoop readLoop = new LanComm.ReadLoop();
  /**
   * Built with a 20000 ms period; isHostReady reopens the socket from state 1 only when allow()
   * passes.
   */
  private Util.Throttle throttle = new Util.Throttle(20 * 1000L);
  /**
   * Allows at most one startScan window to be pending at a time.
   */
  private AtomicBoolean scanScheduled = new AtomicBoolean(false);

  /**
   * Holds join-reply listeners keyed by the reported device id; every received packet is offered
   * to all of them.
   */
  private Map<UniId, CommLink.SendListener> pendingRequests = new HashMap<>();

  //// CONSTRUCTORS ///////////////////////////////////////////////////////////////////////////////
  public LanComm(DeviceTimers.RouteConfig config_, NetManager manager_, BssidInfo bssid_) {
    super(config_);
    // Throws unless the route carries an InetRoute, and unless the manager, the BSSID info and its
    // host address are all present.
    if (!(config_.getExtInfo() instanceof DeviceTimers.InetRoute))
      throw new IllegalArgumentException("INetLan must init with a NetworkConfig.INetLanConfig.");
    else if (manager_ == null || bssid_ == null || bssid_.hostAddr == null)
      throw new IllegalArgumentException("INetLan must init with a non-null INetManager & hostAddr_.");

    manager = manager_;
    listeners.addListener(manager.lanListener);
    // bindAddr is a separate copy, so later port shifts made to hostAddr2 in openSocket do not
    // move bindAddr.
    hostAddr2 = bssid_.hostAddr.getIpAddr().copy();
    bindAddr = hostAddr2.copy();
    hostAddr = new CommAddr(hostAddr2, ((hostAddr2.family() != 0) ? 1 : 0));
    hostAddr.init(uniId, getId());

    CommAddr.IpAddr bcAddr = ((bssid_.broadcastAddr != null) ? bssid_.broadcastAddr.getIpAddr().copy() : null);
    if (bcAddr != null) {
      // Broadcasts go to the broadcast IP on the peer port (setting ws.lan.peer.port, 18188).
      // Without a broadcast address, broadcastAddr stays null.
      broadcastAddr = new CommAddr(new CommAddr.IpAddr(Integer.getInteger("ws.lan.peer.port", 18188), bcAddr.ipBytes()), 2);
      broadcastAddr.init(null, getId());
    }
    // This tracker may hold a null address; a successful openSocket replaces it.
    this.peerTracker = new PeerTracker(this, this.broadcastAddr);

    setState2(0x01);
    openSocket();
  }

  //// ACCESSORS //////////////////////////////////////////////////////////////////////////////////
  public IpLink getLinkIfPresent(CommAddr addr_) { return peers.get(addr_); }

  @Override protected synchronized void setState2(int code_) {
    // Repeated codes are ignored, and once the state is 7 it never changes again.
    if (code_ == getState().value || getState().value == 7) return;

    if (code_ == 3) {
      // On entering state 3, tickTask is scheduled with a 15000 ms delay and then every 1000 ms.
      TaskScheduler.main().schedule(tickTask, 15000L, 1000L);
    } else {
      // Any other state stops the tick and sets every link to state 6.
      TaskScheduler.main().cancel(tickTask);
      List<CommLink> list = null;
      synchronized (peers) { list = new ArrayList<>(peers.values()); }
      for (CommLink link_: list)
        link_.setState(0x06);
    }

    setState(code_);
  }
  int tickCount = 0;
  // Every second tick restarts peer discovery; every tick is passed on to all links.
  final Runnable tickTask = () -> {
    // The tick counts 0, 2, 4 and so on start a scan and odd counts do not, so with a 1 s tick a
    // 1200 ms scan starts about every 2 s.
    if ((tickCount++ % 2) == 0)
      peerTracker.scan(1200L);

    List<IpLink> list;
    synchronized (peers) { list = new ArrayList<>(peers.values()); }
    for (IpLink link_: list)
      link_.checkTimeout();
  };

  //// PUBLIC METHODS /////////////////////////////////////////////////////////////////////////////
  public boolean removePeer(CommAddr addr_) {
    peers.remove(addr_);
    return true;
  }

  /**
   * A null address is never inserted, so getOrCreatePeer(null) returns null.
   */
  public IpLink getOrCreatePeer(CommAddr addr_) {
    synchronized (peers) {
      if (addr_ != null && !peers.containsKey(addr_))
        peers.put(addr_, new IpLink(addr_, readLoop));
    }
    return getLinkIfPresent(addr_);
  }
  private synchronized void closeSocket() {
    // State 6 is set before the socket is released, which cancels the tick and marks every link 6.
    setState2(0x06);
    if (socket != null) {
      if (socket.isConnected())
        socket.disconnect();
      socket.close();
      socket = null;
    }
  }

  /** Opens the multicast socket, retrying on a shifted port after a failure. Returns true on success. */
  private synchronized boolean openSocket() {
    if (hostAddr == null) { setState2(0x01); return false; }
    MulticastSocket socket_ = null;
    // Makes up to six bind attempts, and each one first closes any socket left from earlier.
    for (int i_ = 0; i_ < 6; i_++) {
      try {
        closeSocket();
        setState2(0x02);
        InetSocketAddress bindAddr_ = toSocketAddress(hostAddr2);
        socket_ = new MulticastSocket(bindAddr_);
        socket_.setBroadcast(true);
        // start returns false only when the thread cannot be started; the new socket is then
        // closed and the attempt counts as a failure.
        if (readLoop.start()) {
          socket = socket_;
          getOrCreatePeer(broadcastAddr);
          // Replacing the tracker means discovery state starts empty after every successful open.
          peerTracker = new PeerTracker(this, broadcastAddr);
          return true;
        } else {
          socket_.close();
          socket_ = null;
          setState2(0x06);
        }
      } catch (IOException ioe_) {
        if (socket_ != null) {
          socket_.close();
          socket_ = null;
        }
        closeSocket();
        ioe_.printStackTrace();

        // Retry on a shifted port.
        hostAddr2.port += new Random().nextInt() % 100;
        if (hostAddr2.port < 2048)
          hostAddr2.port = 4096;
      }
    }
    // After six failures the comm returns to state 1, and isHostReady may try again later under
    // the throttle.
    setState2(0x01);
    return false;
  }

  @Override
  public AbstractComm getEndpoint(CommAddr to_) {
    return getLinkIfPresent(to_);
  }
  @Override
  public AbstractComm findEndpoint(CommAddr addr_) {
    return getOrCreatePeer(addr_);
  }

  @Override public CommLink createLink(CommAddr addr_) {
    return getOrCreatePeer(addr_);
  }

  /**
   * If broadcastAddr is null no broadcast link exists, and readLoop.send returns false without
   * sending anything.
   */
  public void sendBroadcast(CommRequest msg_, CommLink.SendListener listener_) {
    IpLink link_ = getLinkIfPresent(broadcastAddr);
    readLoop.send(link_, msg_, -1L);
  }

  /**
   * Every received packet goes to every pending listener with change 0, and each listener filters
   * for its own reply. The list is copied first, so listeners can remove their entries during the
   * loop.
   */
  private boolean dispatchToListeners(CommRequest msg, CommAddr link) {
    new ArrayList<>();
    List<CommLink.SendListener> list;
    synchronized (pendingRequests) {
      list = new ArrayList<>(pendingRequests.values());
    }
    for (CommLink.SendListener listener : list)
      listener.onResult(msg, 0);
    return false;
  }

  /**
   * Sends a kind-0x0a ReportInfo holding the role keys to an existing peer link every 1500 ms, up
   * to ten times, and reports true to the connection listeners on a matching reply or false after
   * the tenth unanswered send.
   */
  public boolean startJoinProbe(DetectInfo detect_) {
    if (detect_ == null || !(detect_ instanceof RoleDetectInfo)) return false;
    final RoleDetectInfo info = (RoleDetectInfo)detect_;
    final CommRequest request_ = new CommRequest(info.lowInfo.addr);
    Message2.ReportInfo report = new Message2.ReportInfo();
    report.srcId = info.roleId;
    for (DeviceTimers.KeyRecord p_: info.roles)
      if (p_ != null)
        report.addKey(p_);
    LengthFramed frame = ThisPhone.frame(report, 0x0a);
    frame.header = (short) 0x8686;
    ThisPhone phone = CoreData.getInstance().getThisPhone();
    UdpPacket record = new UdpPacket();
    record.framed = frame;
    record.setIds(new UniId(0L, 0L), new UniId(0L, 0L),
            0, phone.getUid(), -1);
    BufProcessor buf = new BufProcessor(request_.data, 0);
    buf.writeMessage(record);
    request_.length = buf.getWritePos();
    final CommLink link_ = getLinkIfPresent(info.lowInfo.addr);
    // The peer's link must already exist; otherwise nothing is scheduled and false is returned.
    if (link_ == null) return false;
    AtomicInteger attempts = new AtomicInteger(0);
    boolean result = TaskScheduler.main().schedule(new Runnable() {
      @Override
      public void run() {

        // Runs 1 to 10 each send once; run 11 cancels the task, drops the listener and reports
        // failure.
        if (attempts.incrementAndGet() > 10) {
          TaskScheduler.main().cancel(this);
          if (attempts.get() > 20) return;
          synchronized (pendingRequests) {
            pendingRequests.remove(report.srcId);
          }
          manager.connListeners.each((stateListener)->stateListener.onDetectInfo(detect_, false));
        } else {
          link_.send(request_, null);
          CommLink.SendListener listener = new CommLink.SendListener() {
            @Override
            public void onResult(CommRequest r, int change) {
              if (change != 0) return;
              BufProcessor replyBuf = new BufProcessor(r.data, 0);
              UdpPacket replyRecord = new UdpPacket();
              LengthFramed replyFrame = replyRecord.framed = new LengthFramed();
              replyBuf.readMessage(replyRecord);
              Conditional conditional = new Conditional();
              replyBuf.readMessage(conditional);
              // Only a kind-0x0b frame with result 0 that names this join's device counts as the reply.
              if (replyFrame.sub1 != 0x0b) return;
              if (conditional.value != 0) return;
              Message2.UniIdField replyId = new Message2.UniIdField();
              replyBuf.readMessage(replyId);
              if (!report.srcId.equals(replyId.uniId)) return;
              // Setting 20 makes the next run take the give-up branch, which cancels the task.
              // That branch then returns without reporting again.
              attempts.set(20);
              synchronized (pendingRequests) {
                pendingRequests.remove(report.srcId);
              }
              DetectInfo j_ = detect_;
              manager.connListeners.each((stateListener)->stateListener.onDetectInfo(j_, true));
            }
          };
          synchronized (pendingRequests) {
            // Each attempt's listener replaces the previous one under the same id, so only one
            // listener per join is pending.
            pendingRequests.put(report.srcId, listener);
          }
        }
      }
    }, 0L, 1500L);
    return result;
  }

  @Override
  public boolean startScan(long milliseconds_) {
    // Returns true without starting anything when a window is already pending.
    if (getState().value != 3 || !peerTracker.isActive()) return false;
    if (scanScheduled.compareAndSet(false, true)) {
      long duration_ = milliseconds_;
      // Durations of zero or less, and of 10000 or more, become 10000. For example, startScan(0)
      // scans for 10 s and startScan(4000) for 4 s.
      if (duration_ <= 0L || duration_ >= 10000L)
          duration_ = 10000L;

      peerTracker.scan(duration_);
      TaskScheduler.io().postDelayed(this::stopScan, duration_);
    }
    return true;
  }

  @Override
  public boolean stopScan() {
    // Only the first call after a started window releases a unit, so the timed call and an
    // explicit call do not both release.
    if (scanScheduled.compareAndSet(true, false)) {
      peerTracker.sendProbes();
    }
    return true;
  }

  @Override
  public void close() {
    closeSocket();
    // clearPeers reads the old tracker's address, so it runs before the tracker is replaced, and
    // the broadcast link survives close.
    clearPeers();
    hostAddr = null;
    bindAddr = null;
    broadcastAddr = null;
    peerTracker = new PeerTracker(this, null);
    pendingRequests.clear();
    super.close();
  }

  /** Removes every peer except the tracker's broadcast address. */
  public void clearPeers() {
    // The keys are collected under the lock, and removePeer is then called outside it.
    LinkedList<CommAddr> list = new LinkedList<>();
    synchronized (peers) {
      for (CommAddr addr_ : peers.keySet()) {
        if (!addr_.equals(peerTracker.localAddr))
          list.add(addr_);
      }
    }
    for (CommAddr addr_ : list)
      removePeer(addr_);
  }

  //// STATIC METHODS /////////////////////////////////////////////////////////////////////////////
  public static InetSocketAddress toSocketAddress(CommAddr.IpAddr addr_) {
    // Returns null for a null address or for bytes that cannot be converted.
    InetSocketAddress result = null;
    if (addr_ != null) {
      InetAddress inet_ = toInetAddress(addr_);
      if (inet_ != null)
        result = new InetSocketAddress(inet_, addr_.port);
    }
    return result;
  }

  public static InetAddress toInetAddress(CommAddr.IpAddr addr_) {
    InetAddress result = null;
    if (addr_ != null) {
      try {
        // getByAddress picks the address type from the byte length, and an illegal length throws
        // UnknownHostException, which leaves the result null.
        result = (addr_.family() == 0) ? Inet4Address.getByAddress(addr_.bytes) : Inet6Address.getByAddress(addr_.bytes);
      } catch (UnknownHostException e_) {
        e_.printStackTrace();
      }
    }
    return result;
  }

  //// INNER CLASSES //////////////////////////////////////////////////////////////////////////////

  /** Inner class containing the main UDP reception loop and a handler for write requests. */
  public class ReadLoop extends AsyncIoPort.IoPortHandler {

    /** Receive buffer size in bytes. */
    private final int bufferSize = 384;
    private boolean running = true;
    private Runnable loop = () -> {
      while (running) {
        // Returning here skips the closing setState2(6).
        if (LanComm.this.getState().value == 7)
          return;
        DatagramSocket local_ = LanComm.this.socket;
        // Without a socket, the loop tries to open one and waits a second before checking again.
        if (local_ == null) {
          try {
            LanComm.this.openSocket();
            Thread.sleep(1000L);
          } catch (InterruptedException e_) {
            e_.printStackTrace();
          }
          continue;
        }
        // setState2 ignores a repeat of the current state, so the tick task is scheduled only when
        // the comm first enters state 3.
        LanComm.this.setState2(3);
        try {
          // A new buffer is used for each packet because msg_ wraps data_ and is passed on to
          // listeners and the manager.
          byte data_[] = new byte[bufferSize];
          DatagramPacket packet_ = new DatagramPacket(data_, data_.length);
          try {
            local_.receive(packet_);
          } catch (IOException ioe_) {
            LanComm.this.closeSocket();
            LanComm.this.openSocket();
            ioe_.printStackTrace();
            // After a receive error the socket is reopened and this thread keeps reading.
            continue;
          }
          InetSocketAddress addr_ = (InetSocketAddress)packet_.getSocketAddress();
          final CommAddr from_ = new CommAddr(addr_.getPort(), addr_.getAddress().getAddress(), 2);
          from_.init(null, LanComm.this.getId());
          if (addr_.isUnresolved()) continue;
          CommRequest msg_ = new CommRequest(from_, data_);
          msg_.length = packet_.getLength();
          // The link is looked up before discovery handling; a link created by the found branch
          // below is then marked active again.
          IpLink link = peers.get(from_);
          PeerInfo peerInfo = peerTracker.handleIncoming(msg_, from_);
          dispatchToListeners(msg_, from_);

          // onDeviceFound fires each time the tracker returns a complete entry, not only the first
          // time.
          if (peerInfo != null && peerInfo.isComplete()) {
            PeerDeviceLowInfo report = new PeerDeviceLowInfo(LanComm.this, peerInfo.role, peerInfo.info,
                    peerInfo.priority, from_);
            from_.init(report.devId, LanComm.this.getId());
            if (link == null) {
              link = getOrCreatePeer(from_);
              link.markActive();
            }
            manager.connListeners.each((listener_)->listener_.onDeviceFound(report));
          }
          if (link != null) {
            link.markActive();
            // With at most one listener on the link, the packet goes to the manager; otherwise it
            // is recorded in the link's stats.
            if (link.listenerCount() <= 1)
              manager.deliver(from_, msg_);
            else
              link.getStats().onReceive(0, link, msg_);
          }
        } catch (Throwable t_) {
          // Any failure while handling a packet is saved to the crash log, and the loop goes on to
          // the next packet.
          CoreData.saveCrashLog(t_);
        }
      }
      LanComm.this.setState2(6);
    };

    /**
     * A Thread can be started only once, so after this thread ends, start() throws and the
     * ReadLoop's start returns false.
     */
    private Thread thread = new Thread(loop, "INet's read loop thread");

    /**
     * Starts the read loop thread if it is not alive.  Returns false if the thread
     * could not be started.
     */
    public boolean start() {
      boolean result = true;
      try {
        running = true;
        if (!thread.isAlive())
          thread.start();
      } catch (IllegalThreadStateException itse_) {
        itse_.printStackTrace();
        result = false;
      }
      return result;
    }

    public boolean reportLinkUp(CommAddr addr_) {
      IpLink link_ = peers.get(addr_);
      // Records event 4 with code 0 when the host is ready, or 3 when it is not; this method
      // always returns true.
      if (link_ != null)
        link_.getStats().onEvent((isHostReady() ? 0 : 3), link_, 4, 0);
      return true;
    }

    @Override public boolean onSent(CommLink link_) {
      if (link_ == null) return false;
      return reportLinkUp(link_.getHostAddr());
    }

    @Override public boolean onRecvResult(CommLink link_, CommRequest msg_) {
      return true;
    }

    /**
     * The datagram goes to msg_.addr.ip, not to the link's address; the link is used only for
     * stats.
     */
    public boolean send(CommLink link_, CommRequest msg_, long timeout_) {
      if (link_ == null || msg_ == null || msg_.data == null || !isHostReady()) return false;
      DatagramPacket packet_ = null;
      try {
        // isHostReady may reopen the socket before this point is reached.
        InetSocketAddress addr_ = toSocketAddress((CommAddr.IpAddr)msg_.addr.ip);
        packet_ = new DatagramPacket(msg_.data, msg_.length, addr_);
        socket.send(packet_);
        // Success is recorded as code 0 on the io scheduler, and any failure below is recorded as
        // code 2.
        TaskScheduler.io().post(() -> {
          link_.getStats().onSend(0, link_, msg_);
        });
        return true;
      } catch (SocketException se_) {
        se_.printStackTrace();
      } catch (IOException ioe_) {
        ioe_.printStackTrace();
      } catch (Throwable t_) {
        t_.printStackTrace();
      }

      TaskScheduler.io().post(() ->
        {
          link_.getStats().onSend(2, link_, msg_);
        });
      return false;
    }

    @Override public boolean isReady() {
      return LanComm.this.getState().value == 3;
    }

    public boolean reportLinkDown(CommAddr addr_) {
      IpLink link_ = peers.get(addr_);
      // Records event 6, using the same ready code as reportLinkUp.
      if (link_ != null) link_.getStats().onEvent((isHostReady() ? 0 : 3), link_, 6, 0);
      return true;
    }

    @Override public boolean onSendDone(CommLink link_) {
      if (link_ == null) return false;
      return reportLinkDown(link_.getHostAddr());
    }

    @Override public boolean onSendResult(CommLink link_, CommRequest msg_) {
      return true;
    }

    @Override public boolean onSendTimed(CommLink link_, CommRequest msg_, long sent) {
      return send(link_, msg_, sent);
    }

    @Override public boolean onRecvTimed(CommLink link_, CommRequest msg_, long timeout_) {
      return isHostReady();
    }
  } // ReadLoop end

  protected boolean isHostReady() {
    // In state 1, a reopen is tried at most once per throttle period, and in any other state other
    // than 3 false is returned without trying; for example, state 2 returns false.
    if (getState().value == 3) return true;
    if (getState().value == 1 && throttle.allow())
      openSocket();
    return (getState().value == 3);
  }
}
