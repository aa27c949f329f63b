/*
 * Represents one remote device: it builds protocol commands, sends them with timed retries through
 * the shared core session, and matches each reply to the callback that waits for it. sendCommand
 * wraps a message in a LengthFramed with a message id, puts a Record chosen by address type in
 * front of it and writes both into a CommRequest. sendWithRetry then resends that request from a
 * timer and registers the expected reply through sendTracked, either in pendingRequests by
 * sequence or in the FIFO waitQueue. Packets from the attached link reach handleResponse, which
 * strips the record, reads the frame header and hands the packet to the matching pending entry,
 * else to the oldest queued listener, else to a weakly held raw listener. The route is kept in a
 * reloading cache, and reading it attaches the link listener when none is attached; throttles,
 * sync stamps and a busy flag limit polling, syncing and exclusive sends.
 */
package com.ws.up.frame.devices;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommLink;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.Message2;
import com.ws.up.base.comm.BaseStorage;
import com.ws.up.base.comm.CommRequest;
import com.ws.up.frame.AsyncTaskQueue;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.ResultCodes;
import com.ws.up.frame.UniId;
import com.ws.up.frame.UniId.DeviceInfo;
import com.ws.up.frame.actions.ActContext;
import com.ws.up.frame.devices.control.ProtocolDevice;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.devices.ir.IrCodes;
import com.ws.up.frame.devices.ir.remote.IrKey;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.up.frame.network.RouteResolver;
import com.ws.utils.ByteReader;
import com.ws.utils.Pair;
import com.ws.utils.SyncStamps;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

///////////////////////////////////////////////////////////////////////////
// CLASS BaseDevice
///////////////////////////////////////////////////////////////////////////

public class BaseDevice implements BaseStorage
  {
    private static final String TAG = BaseDevice.class.getSimpleName();


    //***********************************************************************************************************************
    // Supporting classes
    //***********************************************************************************************************************

    public static class PendingRequest
    {
      /**
       * Key of this entry in pendingRequests; handleResponse compares it with the unsigned header
       * of each incoming frame.
       */
      private int requestId;
      /**
       * Starts as the tracked request; handleResponse replaces it with the received packet before
       * calling back, and the 3-second expiry passes it to onFailed with code 1.
       */
      private CommRequest packet;
      /**
       * Reply listener; code 0 means a matching packet arrived, and null means a match or expiry
       * is dropped silently.
       */
      private CommLink.SendListener callback;

      public PendingRequest (int requestId, CommRequest packet, CommLink.SendListener callback)
      {
        this.requestId = requestId;
        this.packet = packet;
        this.callback = callback;
      }
    }

    /**
     * sendCommand calls it with code 0 only when the reply frame matched the request, and with
     * code 3 and null or partly parsed arguments in every other case.
     */
    public static interface ResponseHandler
    {
      /** Called when a response arrives or the request fails. */
      public abstract void onResult (
          Message2.LengthFramed      received,
          Message2.Conditional       ack,
          BufProcessor               msg,
          int                        code
        );
    }


    /**
     * Gets packets that matched neither a pending sequence nor a queued listener; handleResponse
     * reaches it only through the weak listenerRef.
     */
    public static interface RawListener
    {
      public void onRaw (
        CommRequest   request,
        BufProcessor  msg,
        int           code
      );
    }


    /**
     * Per-send settings read by sendWithRetry and sendCommand; the presets below are shared static
     * instances, so changes should go to a copy made with copyOptions.
     */
    public static class SendOptions implements Cloneable
    {
      /**
       * A negative value makes sendWithRetry send once, register no reply and report code 3 to the
       * reply listener at once.
       */
      public int      timeoutMs       = 3000;
      /**
       * Number of timer runs allowed to send; zero or less makes sendWithRetry refuse the request.
       */
      public int      retries         = 2;
      public boolean  priority        = false;
      /**
       * When false no reply is registered, code 2 is reported after the first successful send, and
       * sendCommand uses sequence 1 for unframed messages.
       */
      public boolean  awaitReply      = true;
      /**
       * Period between timer runs after the first, which always comes after 1 second; negative
       * values are clamped to 0 when scheduling.
       */
      public int      retryTimeoutMs  = 3000;
      /**
       * Makes sendWithRetry take the busy flag first and release it when a send succeeds or
       * attempts run out.
       */
      public boolean  requiresBusy    = false;
      public boolean  withBody        = true;

      /**
       * Shallow copy through Object.clone; the catch branch cannot run because the class
       * implements Cloneable.
       */
      public SendOptions copyOptions()
      {
        SendOptions copy;
        try
        {
          copy = (SendOptions) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
          e.printStackTrace();
          copy = null;
        }
        return copy;
      }

      @Override
      public Object clone()
      {
        return copyOptions();
      }

      public static final SendOptions DEFAULT     = new SendOptions();
      public static final SendOptions PERSISTENT  = new SendOptions();
      public static final SendOptions QUICK       = new SendOptions();
      public static final SendOptions SILENT      = new SendOptions();
      public static final SendOptions ONE_SHOT    = new SendOptions();
      public static final SendOptions LOCAL       = new SendOptions();

      /**
       * Resulting presets: DEFAULT and QUICK send once and wait for a reply, PERSISTENT sends up
       * to three times, SILENT up to twice without waiting, ONE_SHOT once without waiting, and
       * LOCAL once with negative timeouts, so it takes the untracked path.
       */
      static
      {
        LOCAL.retries = 1;
        ONE_SHOT.retries = 1;
        QUICK.retries = 1;

        LOCAL.awaitReply = false;
        ONE_SHOT.awaitReply = false;
        SILENT.awaitReply = false;

        LOCAL.retryTimeoutMs = -1;
        LOCAL.timeoutMs = -1;

        DEFAULT.retries = 1;
        PERSISTENT.retries = 3;
      }
    }


    /**
     * Shared by all instances; nextSequence reseeds it whenever it falls outside 0x0100..0xFFFE.
     */
    private static int sequence = 0;

    /**
     * Random.nextInt can be negative, so the remainder lies in -0x2FF..0x2FF and a seed in
     * -0x1FF..0x3FF; a seed under 0x0100 is still returned once and reseeds on the next call.
     * Example: the counter at 0xFFFF reseeds, say to 0x0110, which is returned, and the counter
     * moves to 0x0111.
     */
    public static final short nextSequence ()
    {
      if ((sequence < 0x0100) || (sequence >= 0xFFFF))
        sequence = (new Random ()).nextInt () % 0x0300 + 0x0100;
      return (short) ((sequence++) & 0xFFFF);
    }


    /**
     * Never null after construction, because the constructor throws on null and setConf ignores
     * null.
     */
    protected DeviceTimers.Device conf = null;


    /**
     * Replies awaited by a non-zero sequence, guarded by the map's own monitor; sendTracked adds
     * entries, and handleResponse or the 3-second expiry removes them.
     */
    protected Map <Integer, PendingRequest> pendingRequests = new HashMap<>();
    /**
     * Listeners for replies tracked with sequence 0, served strictly oldest first by
     * handleResponse under the list's own monitor.
     */
    protected LinkedList <CommLink.SendListener> waitQueue = new LinkedList<> ();

    /**
     * One task queue per route destination id, shared by every device instance whose route leads
     * to that destination; only getOrCreatePending touches it, under the class lock.
     */
    private static Map <UniId, AsyncTaskQueue.TimeoutTaskQueue<DeviceTask>> pendingByUniId = new HashMap<> ();

    /**
     * Set on every non-empty packet handleResponse sees and zeroed by resetTimers; hasRecentReply
     * counts replies within 20 seconds.
     */
    protected long lastReplyTime = 0;
    /**
     * Stamped when a send completes without waiting for a reply.
     */
    protected long lastSendTime = 0;


    /**
     * With lastReplyTime at 0 the difference is the whole epoch time, so a device that never
     * replied is never recent.
     */
    private final boolean hasRecentReply ()
    {
      return (System.currentTimeMillis () - lastReplyTime) <= 20_000L;
    }


    /**
     * Milliseconds that syncTimer or reconnectTimer must show elapsed before refreshAndGetInfo or
     * refreshState may call onTick again.
     */
    private final int pollLimit = 9180;
    protected Util.Throttle reconnectTimer = new Util.Throttle (30_000);
    protected Util.Throttle retryTimer = new Util.Throttle (30_000);
    protected Util.Throttle sendTimer = new Util.Throttle (16_000);
    protected Util.Throttle pollTimer = new Util.Throttle (30_000);
    protected Util.Throttle syncTimer = new Util.Throttle (30_000);
    private Util.Throttle connectTimer = new Util.Throttle (8_000);

    private SyncStamps [] syncStamps;

    /**
     * Loaded only for a device whose conf is not paired; a paired device gets a null route, so
     * getAddr and isConnected give null and false. A route with a direct address sets state to 1,
     * and every load drops commChannel so the next getConnection attaches the link again.
     */
    private Util.CachedValue <RouteResolver.Route> connectionCache = new Util.CachedValue <> (null, 75_000 * 60 / 100, 6_000, new Util.CachedValue.Loader<RouteResolver.Route> ()
    {
      @Override
      public RouteResolver.Route load (RouteResolver.Route prev)
      {
        RouteResolver.Route ret = null;

        if (!conf.isPaired ())
        {
          ret = lookupConnection ();
          if ((ret != null) && (ret.directAddr != null))
          {
            ret.destAddr.getType ();
            ret.directAddr.getType ();
            state = 1;
          }

          commChannel = null;
        }

        return ret;
      }
    });


    /**
     * -1 until the first route load; 1 once a loaded route has a direct address.
     */
    private int state = -1;

    /**
     * Set by touch and zeroed by probe; probe's timer confirms a device whose value passes the
     * probe's start time.
     */
    private long lastActiveTime = 0;

    /**
     * Exclusive-send flag; tryAcquireBusy can also take it over when busyTimer lets a call pass,
     * so a holder that never releases does not block sends for good.
     */
    private AtomicBoolean busy = new AtomicBoolean (false);
    private Util.Throttle busyTimer = new Util.Throttle ( 3_000 );

    /**
     * Limits scheduleCheck, so bursts of send and schedulePoll calls post at most one checkConnect
     * per pass of this throttle.
     */
    private Util.Throttle throttleTimer = new Util.Throttle (30_000);


    /**
     * Every send goes through schedulePoll to here, so traffic to a device also drives its group
     * sync check 3 seconds later.
     */
    public void scheduleCheck ()
    {
      if (throttleTimer.tryPass ())
      {
        TaskScheduler.worker ().post ( this::checkConnect, 3_000 );
      }
    }


    /**
     * Weak, so a RawListener that nothing else holds is dropped, and handleResponse then skips the
     * raw delivery.
     */
    private WeakReference<RawListener> listenerRef = new WeakReference<> (null);


    protected GlobalNetwork network;


    /**
     * Shared storage through which send and submit pass; the device only decides whether to pass a
     * request on.
     */
    private final static BaseStorage getCoreSession ()
    {
      return CoreData.getInstance ().commStorage;
    }


    protected static ThisPhone getCoreDevice ()
    {
      return CoreData.getInstance ().getThisPhone ();
    }


    /**
     * Group sync runs only for a single device that is not paired; syncGroups applies its own
     * stamp and count checks after that.
     */
    public void checkConnect ()
    {
      if (!isGroup ())
      {
        if (!conf.isPaired ())
          syncGroups (null);
      }
    }


    /**
     * code is narrowed to its low 8 bits in type and brand to its low 16 bits in value, and the
     * packet goes with message id 0x12 and the persistent preset. The listener gets 0 on success
     * and 3 on failure or when no direct address is known.
     */
    public void sendIrCode (int brand, int code, ProtocolCallback listener)
    {
      if (getAddr () != null)
      {
        Message2.ExtInfo.TypedShort payload = new Message2.ExtInfo.TypedShort ();
        payload.type = (byte) code;
        payload.value = (short) brand;

        Message2.ExtInfo pkt = new Message2.ExtInfo ();
        pkt.kind = 0;
        pkt.inner = payload;

        sendCommand ( pkt, 0x12,
          (req, ack, msg, result) -> {
            if (listener != null)
            {
              int err = BaseDevice.isSuccess (req, ack, result) ? 0 : 3;
              listener.onResult ( err );
            }
          } );
      }
      else if (listener != null)
      {
        listener.onResult ( 3 );
      }
    }


    /**
     * Called with the framed flag as withError: unframed replies carry an acknowledgement record
     * right after the frame and it is read here, while compact frames leave the new record unread.
     */
    private Message2.Conditional buildAck (BufProcessor msg, boolean withError)
    {
      Message2.Conditional ack = new Message2.Conditional ();
      if ( !withError )
        msg.readMessage ( ack );

      return ack;
    }



    /**
     * Builds a 7-byte key packet from the brand's code entry: its first byte, the two key bytes at
     * idx*2-1 and idx*2, and its last four bytes. The check idx*2+5 <= length keeps the key bytes
     * ahead of that tail; for a 20-byte entry and idx 3, bytes 5 and 6 are used with bytes 16 to
     * 19, and 11 <= 20 passes.
     */
    public void sendIrKey (int brand, int code, IrKey cmd)
    {
      if (IrCodes.Brands.isSupported (brand))
      {
        byte [][] codes = IrCodes.Tables.getCodes ( brand );
        if ((code >= 0) && (code < codes.length))
        {
          byte [] irData = codes [code];
          int idx = getIrKeyIndex ( brand, cmd );
          if ((idx != -1) && (idx >= 1) && (idx * 2 + 5 <= irData.length))
          {
            if (CoreData.getInstance ().getNetwork () != null)
            {
              byte [] payload = new byte [7];
              payload [0] = irData [0];
              payload [1] = irData [idx * 2 - 1];
              payload [2] = irData [idx * 2];
              payload [3] = irData [irData.length - 4];
              payload [4] = irData [irData.length - 3];
              payload [5] = irData [irData.length - 2];
              payload [6] = irData [irData.length - 1];

              Message2.Frame pkt = new Message2.Frame (
                (byte) 5, true, false, payload
                );

              sendHeader ( pkt, "remote key" );
            }
          }
        }
      }
    }


    /**
     * Address type 0 and 1 give the two plain record classes, and type 2 gives a UdpPacket keyed
     * from the network when one is given. A null address or any other type gives null, and
     * authRequested only changes the flag passed to UdpPacket.
     */
    public static Message2.Record createCommand (boolean authRequested, CommAddr addr, GlobalNetwork network)
    {
      Message2.Record record = null;

      if (addr != null)
      {
        if (authRequested)
        {
          switch (addr.getType ())
          {
            case 0:
              record = new Message2.RecordEmpty ();
              break;

            case 1:
              record = new Message2.RecordFull ();
              break;

            case 2:
              record = new Message2.UdpPacket (true);
              if (network != null)
              {
                ((Message2.UdpPacket)record).setNetKey ( network.getGlk () );
                ((Message2.UdpPacket)record).setRandKey ( network.getUak () );
              }
              break;
          }
        }
        else
        {
          switch (addr.getType ())
          {
            case 0:
              record = new Message2.RecordEmpty ();
              break;

            case 1:
              record = new Message2.RecordFull ();
              break;

            case 2:
              record = new Message2.UdpPacket (false);
              if (network != null)
              {
                ((Message2.UdpPacket)record).setNetKey ( network.getGlk () );
                ((Message2.UdpPacket)record).setRandKey ( network.getUak () );
              }
              break;
          }
        }
      }

      return record;
    }


    /**
     * Builds the record for the device's direct address.
     */
    public Message2.Record newCommand (boolean authRequested, int flag)
    {
      return newCommandFor (authRequested, flag, true);
    }


    /**
     * Unlike createCommand this dereferences network, so it needs a non-null network. For a
     * UdpPacket the flag bits follow the cached route: direct sets (true, false), relayed sets
     * (true, true), and any other route leaves them as created.
     */
    public Message2.Record newCommandFor (boolean authRequested, int flag, boolean direct)
    {
      Message2.Record r = createCommand ( authRequested, direct ? getAddr () : getAltAddr (), network );
      if (r != null)
        r.setIds ( network.getRouteNode (), getUniId (), getIndex (), getCoreDevice ().getUniId (), getCoreDevice ().getIndex ());

      if (r instanceof Message2.UdpPacket)
      {
        ((Message2.UdpPacket) r).setRandKey ( network.getUak () );
        ((Message2.UdpPacket) r).setNetKey ( network.getGlk () );

        RouteResolver.Route conn = getConnection ();
        if (conn != null)
        {
          if (conn.isDirect ())
            ((Message2.UdpPacket) r).setFlagBits (true, false);
          else
            if (conn.isRelayed ())
              ((Message2.UdpPacket) r).setFlagBits (true, true);
        }
      }

      return r;
    }


    /**
     * Frame bodies become compact and reuse the frame's flags as header, while any other body gets
     * a fresh sequence from nextSequence. Example: mid 6, 12 and 0x12 pass; mid 7 or 0x40 gives
     * null.
     */
    public static Message2.LengthFramed wrapPacket (Message2 body, int mid)
    {
      Message2.LengthFramed result = null;

      // Only even message ids can be wrapped. Otherwise null is returned, and sendCommand would
      // then fail reading payload.compact.
      if ((body != null) && isValidEvenId ( mid ))
      {
        result = new Message2.LengthFramed ();
        result.compact = (body instanceof Message2.Frame);
        result.header = result.compact ? ((Message2.Frame) body).flags : nextSequence ();
        result.sub1 = (short) ((mid) & 0xFFFF);
        result.body = body;
      }

      return result;
    }


    /**
     * Needs at least 4 readable bytes. A frame is dropped only when its header is 0 or its sub1 is
     * not an odd id, and also its header lies outside 16..79. Header 20 is kept whatever sub1
     * holds; header 200 with sub1 7 is kept; header 200 with sub1 6 and header 0 with any sub1 are
     * dropped.
     */
    private Message2.LengthFramed readLengthFramed (BufProcessor msg)
    {
      Message2.LengthFramed req = null;

      if ((msg != null) && (msg.remaining () >= 4))
      {
        req = new Message2.LengthFramed ();
        msg.readMessage ( req );

        if ( ((ByteReader.toUnsigned(req.header) == 0) || !isValidOddId ( ByteReader.toUnsigned(req.sub1) ))
          && ((req.header < 16) || (req.header > 79)))
          req = null;
      }

      return req;
    }


    /**
     * Roles 0 to 3 each go to their own factory; any other role, or a null conf, gives null.
     */
    static BaseDevice createDevice (DeviceTimers.Device conf, GlobalNetwork network)
    {
      BaseDevice result = null;

      if (conf != null)
      {
        switch (conf.role)
        {
          case 0:
            result = ThisPhone.create ( conf, network );
            break;

          case 1:
            result = Role1Device.create ( conf, network );
            break;

          case 2:
            result = Role2Device.create ( conf, network );
            break;

          case 3:
            result = Role3Device.create ( conf, network );
            break;
        }
      }

      return result;
    }


    /**
     * Overridable source of the route; only the cache loader calls it.
     */
    protected RouteResolver.Route lookupConnection ()
    {
      return CoreData.getInstance ().networkManager.lookup ( conf );
    }


    /**
     * Every slot 0..9 of syncStamps is filled here, because resetTimers and renewSyncStamps call
     * into all ten; slot 9 is the one syncGroups reads.
     */
    protected BaseDevice (DeviceTimers.Device conf, GlobalNetwork network)
    {
      if (conf == null)
        throw new IllegalArgumentException ("Please new BaseDevice with a non-null conf.");

      syncStamps = new SyncStamps [10];
      syncStamps [0] = new SyncStamps ();
      syncStamps [0].syncType = 0;
      syncStamps [1] = new SyncStamps ();
      syncStamps [1].syncType = 3;
      syncStamps [2] = new SyncStamps ();
      syncStamps [2].syncType = 5;
      syncStamps [3] = new SyncStamps ();
      syncStamps [3].syncType = 0;
      syncStamps [4] = new SyncStamps ();
      syncStamps [4].syncType = 0;
      syncStamps [5] = new SyncStamps ();
      syncStamps [5].syncType = 0;
      syncStamps [7] = new SyncStamps ();
      syncStamps [7].syncType = 3;
      syncStamps [8] = new SyncStamps ();
      syncStamps [8].syncType = 0;
      syncStamps [9] = new SyncStamps ();
      syncStamps [9].syncType = 1;
      syncStamps [6] = new SyncStamps ();
      syncStamps [6].syncType = 0;


      setConf ( conf );
      this.network = network;
    }


    /**
     * A negative state forces a route load, which is the only place that sets state to 1.
     */
    public boolean isInitialized ()
    {
      if (state < 0)
        getConnection ();
      return (state == 1);
    }


    /**
     * Direct address of the cached route; sendCommand, sendRawBytes and runInitSequence send to
     * it.
     */
    public CommAddr getAddr ()
    {
      RouteResolver.Route conn = getConnection ();
      return (conn != null) ? conn.directAddr : null;
    }


    /**
     * Destination address of the route; newCommandFor uses it when direct is false.
     */
    public CommAddr getAltAddr ()
    {
      RouteResolver.Route conn = getConnection ();
      return (conn != null) ? conn.destAddr : null;
    }


    public final int getType ()
    {
      return conf.role;
    }


    public final UniId getUniId ()
    {
      return conf.devId;
    }


    public final int getIndex ()
    {
      return conf.shortId;
    }


    /**
     * Used as the version when payloadOf and handleResponse parse incoming records and frames.
     */
    public final int getSlot ()
    {
      return conf.idProtVer;
    }


    public boolean isGroup ()
    {
      // A short id the network holds for a group is a group address (devices and groups draw
      // their short ids from the network's one sequence); any other is a single device.
      return network.findGroup ( conf.shortId ) != null;
    }


    public void setConf (DeviceTimers.Device conf)
    {
      if (conf != null)
        this.conf = conf;
    }


    public final DeviceTimers.Device getConf ()
    {
      return conf;
    }


    /**
     * Looks up the key by its ordinal in the brand's table; brands other than 1, 2 and 3 give -1
     * even when isSupported accepts them.
     */
    private int getIrKeyIndex (int brand, IrKey cmd)
    {
      int ret = -1;
      if (IrCodes.Brands.isSupported ( brand ))
      {
        switch (brand)
        {
          case 1:
            ret = IrCodes.brand1Keys.get ( cmd.ordinal () );
            break;

          case 2:
            ret = IrCodes.brand2Keys.get ( cmd.ordinal () );
            break;

          case 3:
            ret = IrCodes.brand3Keys.get ( cmd.ordinal () );
            break;
        }
      }

      return ret;
    }


    /**
     * Falls back to the raw type from conf while the network holds no device info.
     */
    public int getVersion ()
    {
      DeviceInfo dInfo = getDeviceInfo ();
      return (dInfo != null) ? dInfo.getVersion () : conf.getRawType ();
    }


    public final String getName ()
    {
      return conf.name;
    }


    public final String getLabel ()
    {
      return conf.getAll ();
    }


    /**
     * True whenever a route is cached, even before attachChannel has attached a link.
     */
    public final boolean isConnected ()
    {
      return getConnection () != null;
    }


    public boolean isActive ()
    {
      return isConnected () && hasRecentReply ();
    }


    /**
     * May run onTick first, through refreshState's reconnect gate, then reports the stored power
     * state.
     */
    public final boolean isReady ()
    {
      return refreshState ( false );
    }


    /**
     * False while the network holds no run status for this device.
     */
    public final boolean isPowered ()
    {
      DeviceTimers.RunStatus stat = network.getRunStatus ( conf.devId );
      return (stat != null) && stat.onOff;
    }


    /**
     * Reads field 82 when the stored frame contains it, else field 34; gives -1 when there is no
     * message or frame.
     */
    public final long getSignal ()
    {
      DeviceTimers.ProtocolMessage pm = network.getProtocolMessage ( getUniId () );
      return ( pm != null ) && ( pm.frame != null ) ? ( pm.frame.containsField ( 82 ) ? pm.readLong ( 82, -1 ) : pm.readLong ( 34, -1 ) ) : -1;
    }


    /**
     * Reads field 40 without checking the stored frame, unlike getSignal.
     */
    public final long getTimeOffset ()
    {
      DeviceTimers.ProtocolMessage pm = network.getProtocolMessage ( getUniId () );
      return ( pm != null ) ? pm.readLong ( 40, -1 ) : -1;
    }


    public final DeviceTimers.ProtocolMessage getStatus ()
    {
      return fetchStatus ( false );
    }


    public final boolean isEnabled ()
    {
      return conf.isPaired ();
    }


    /**
     * Always forced, so only syncTimer's delay decides whether onTick runs.
     */
    public final DeviceTimers.ProtocolMessage fetchStatus (boolean blocking)
    {
      return refreshAndGetInfo ( true, false );
    }


    /**
     * onTick runs when urgent is set or syncTimer shows more than pollLimit ms, and also forced is
     * set or pollTimer lets the call pass. Because of the short-circuit a forced call never
     * consumes pollTimer. The method returns whatever the network holds at return time.
     */
    public final DeviceTimers.ProtocolMessage refreshAndGetInfo ( boolean forced, boolean urgent )
    {
      if ( ( urgent || ( syncTimer.elapsed() > pollLimit ) ) && ( forced || pollTimer.tryPass() ) )
      {
        syncTimer.reset();
        onTick();
      }

      return network.getProtocolMessage ( getUniId () );
    }


    public final DeviceInfo getDeviceInfo ()
    {
      return network.getDeviceInfo (conf);
    }


    /**
     * Here slowdown true skips reconnectTimer.tryPass, so only the elapsed check gates onTick.
     */
    public final boolean refreshState (boolean slowdown)
    {
      if ((reconnectTimer.elapsed () > pollLimit) && (slowdown || reconnectTimer.tryPass ()))
      {
        reconnectTimer.reset ();
        onTick ();
      }
      return isPowered ();
    }


    /**
     * Hook for subclasses, called by refreshAndGetInfo, refreshState and the retry loop of
     * verifyConnection.
     */
    protected void onTick ()
    {
      // does nothing
    }


    public void touch ()
    {
      lastActiveTime = System.currentTimeMillis ();
    }


    /**
     * Run when the link listener sees old state 6; it also clears the busy flag so the next
     * exclusive send is not blocked.
     */
    protected void resetTimers ()
    {
      lastReplyTime = 0;

      SyncStamps [] stamps = syncStamps;
      for (SyncStamps s: stamps)
      {
        s.clear ();
      }
      releaseBusy ();
    }


    /**
     * Called after probe confirms the device, or at once for a paired device.
     */
    private void renewSyncStamps ()
    {
      SyncStamps [] stamps = syncStamps;
      for (SyncStamps s: stamps)
      {
        s.restart ();
      }
    }


    /**
     * A route with no link attached posts attachChannel to the worker, at most as often as
     * connectTimer allows, so early callers get a route before any link is attached.
     */
    public final RouteResolver.Route getConnection ()
    {
      RouteResolver.Route result = connectionCache.get ();

      if ((commChannel == null) && (result != null) && connectTimer.tryPass ())
        TaskScheduler.worker ().post (() -> attachChannel ( result.directAddr ));

      return result;
    }

    /**
     * Null until attachChannel finds a link; the cache loader and clearSession reset it so that
     * getConnection attaches again.
     */
    private CommLink commChannel = null;

    /**
     * The listener is moved off any previous link first. getLink is tried before findLink, and the
     * current state is replayed with old and new equal, so a link already in state 4 or 6 runs
     * checkConnect or resetTimers at once.
     */
    private void attachChannel (CommAddr directAddr)
    {
      if (commChannel != null)
        commChannel.removeListener (commListener);

      commChannel = CoreData.getInstance ().commLink.getLink (directAddr);
      if (commChannel == null)
      {
        commChannel = CoreData.getInstance ().commLink.findLink (directAddr);
      }

      if (commChannel != null)
      {
        commChannel.addListener (commListener);
        commListener.onStateChanged (directAddr, commChannel.getState (), commChannel.getState ());
        if (!conf.devId.isNonZero ())
        {
          commChannel.isAvailable ();
        }
      }
    }

    public void clearSession ()
    {
      commChannel = null;
    }


    /**
     * The switch reads the old state: leaving state 4 starts a connect check and leaving state 6
     * resets timers. Messages are handled only when their address maps to this device's id.
     */
    private CommLink.LinkListener commListener = new CommLink.LinkListener ()
    {
      @Override
      public void onStateChanged (CommAddr addr, int oldst, int newst)
      {
        switch (oldst)
        {
          case 4:
            checkConnect ();
            break;

          case 6:
            resetTimers ();
            break;
        }
      }

      @Override
      public void onMsgReceived (CommAddr addr, CommRequest request)
      {
        if (addr.toUniId ( network.getAddrContext () ).equals ( getUniId () ))
          handleIncoming ( request );
      }
    };


    // Routes replies of queued requests back into the response handling
    private CommLink.SendListener responseListener = new CommLink.SendListener ()
    {
      @Override
      public void onSent (CommRequest request, int code)
      {
      }

      // Only code 0 is passed on to handleResponse; other codes are dropped here and left to the
      // 3-second expiry of pending entries.
      @Override
      public void onFailed (CommRequest request, int code)
      {
        if (code == 0)
          handleResponse ( request );
      }
    };


    /**
     * Succeeds when the flag was clear or when busyTimer lets the call pass, which takes over a
     * stale hold; either way busyTimer is reset, so the new hold is timed from now.
     */
    protected boolean tryAcquireBusy ()
    {
      boolean ret = false;

      if (busy.compareAndSet ( false, true ) || busyTimer.tryPass ())
      {
        busyTimer.reset ();
        ret = true;
      }

      return ret;
    }


    protected void releaseBusy ()
    {
      busy.set ( false );
    }


    /**
     * Busy while the flag is set or until busyTimer reports elapsed after the last acquire, so
     * sendCommand refuses every send in that window, including sends that do not need the busy
     * flag.
     */
    public boolean isBusy ()
    {
      return busy.get () || !busyTimer.isElapsed ();
    }


    public boolean isSendable ()
    {
      return true;
    }


    /**
     * Returns true, so send always goes on to the core session after the throttled check is
     * scheduled.
     */
    public boolean schedulePoll ()
    {
      scheduleCheck ();
      return true;
    }


    /**
     * The next getConnection reloads the route and, because the loader clears commChannel,
     * attaches the link again.
     */
    public void release ()
    {
      connectionCache.invalidate ();
    }


    /**
     * Casts this to ProtocolDevice, so it throws for other device types. The callback gets 0 on a
     * successful reply, 10 on a failed reply, and 10 at once when sendCommand refuses; a null
     * netConf sends nothing and reports nothing.
     */
    public void sendDeviceConfig (DeviceTimers.RemoteNetworkConfig netConf, ResultCodes.ResultCallback cb)
    {
      if (netConf != null)
      {
        Message2.Wrapper req = new Message2.Wrapper ();
        req.type = 1;
        Message2.Wrapper.ExtGroup ext = new Message2.Wrapper.ExtGroup ();
        req.payload = ext;
        ext.kind = 1;

        Message2.Wrapper.ExtGroup.AlarmItemEmpty rec = new Message2.Wrapper.ExtGroup.AlarmItemEmpty ();
        ext.inner = rec;
        rec.count = (byte) netConf.getEntry ().timerId;
        rec.entry = netConf.toAlarmEntry ( false, (ProtocolDevice) this );

        if (!sendCommand (req, 6, (request, ack, msg, result) ->
        {
          boolean succ = BaseDevice.isSuccess ( request, ack, result );
          if (cb != null)
            cb.onResult ( succ ? 0 : 10, succ ? "Succ" : "Protocol failed." );
        }) && (cb != null))
        {
          cb.onResult ( 10, "AsyncSess failed..." );
        }
      }
    }

    /**
     * Same flow as sendDeviceConfig, with type 2 and the prefixed form of the config in a
     * container.
     */
    public void sendDeviceInfo (DeviceTimers.RemoteNetworkConfig netConf, ResultCodes.ResultCallback cb)
    {
      if (netConf != null)
      {
        Message2.Wrapper req = new Message2.Wrapper ();
        req.type = 2;
        Message2.Wrapper.PrefixedContainer.PrefixedBytes payload = netConf.toPrefixed ( false, (ProtocolDevice) this );

        req.payload = new Message2.Container ( (byte) 0, payload );

        if (!sendCommand (req, 6, (request, ack, msg, result) ->
        {
          boolean succ = BaseDevice.isSuccess ( request, ack, result );
          if (cb != null)
            cb.onResult ( succ ? 0 : 10, succ ? "Succ" : "Protocol failed." );
        }) && (cb != null))
        {
          cb.onResult ( 10, "AsyncSess failed..." );
        }
      }
    }


    /**
     * Runs only when stamp 9 asks for a sync. A negative supported-group count, or one that
     * differs from the number of group maps, queues a task on the destination's shared queue; a
     * match records success without sending. A null callback is replaced by a no-op, so every
     * branch below can report.
     */
    public void syncGroups (ResultCodes.ResultCallback cb)
    {
      if (cb == null)
        cb = (result, msg) -> {};

      if ( isGroup () )
      {
        cb.onResult ( 10, "Group not support." );
      }
      else if ( syncStamps [9].needsSync () )
      {
        DeviceTimers.DevRecord dev = network.getDevRecord ( getUniId () );
        if ( dev == null )
          dev = network.newDevRecord ( conf );

        List <DeviceTimers.GroupMap> grpSet = network.getDevGroupMaps ( getUniId () );
        if ( ( dev.supportedGroups < 0 ) || ( dev.supportedGroups != grpSet.size () ) )
        {
          ResultCodes.ResultCallback finalCb = cb;
          // Fails when there is no route or the route has no destination id; the failure is
          // recorded on stamp 9 and reported as 10.
          if ( !submitPending ( getConnection (), new DeviceTask ( "SyncGroups", "waiting..." )
          {
            @Override
            protected void finish ( int errCode, String msg )
            {
              // Each outcome, from the reply handler or a refused send, ends here: stamp 9 is
              // updated, and codes 0 and 5 become 0 and 10 for the caller.
              super.finish ( errCode, msg );
              boolean succ = ( errCode == 0 );
              if ( succ )
                BaseDevice.this.syncStamps [9].recordSuccess ();
              else
                BaseDevice.this.syncStamps [9].recordFailure ();
              finalCb.onResult ( succ ? 0 : 10, msg );
            }

            @Override
            public boolean execute ()
            {
              Message2.ExtInfo pkt = new Message2.ExtInfo ();
              pkt.kind = 3;
              pkt.inner = new Message2.ExtInfo.ExtInfoBase ();

              if (!BaseDevice.this.sendCommand (pkt, 0x12, (request, ack, msg, result) ->
              {
                if (!BaseDevice.isSuccess ( request, ack, result ))
                {
                  finish (5, "Protocol failed.");
                }
                else
                {
                  // A successful reply holds the group status right after the acknowledgement; its
                  // shorts replace the device's groups in the network.
                  Message2.ExtInfo.ExtInfoEmpty groupStatus = new Message2.ExtInfo.ExtInfoEmpty ();
                  msg.readMessage ( groupStatus );
                  if (BaseDevice.this.network.updateGroups ( BaseDevice.this.getUniId (), groupStatus.shorts ))
                    finish (0, "Done.");
                  else
                    finish (5, "Update to network failed.");
                }
              }))
              {
                finish (5, "AsyncSess failed.");
              }

              return true;
            }
          }))
          {
            syncStamps [9].recordFailure ();
            cb.onResult ( 10, "Sync start failed." );
          }
        }
        else
        {
          cb.onResult ( 0, "Not needed" );
          syncStamps [9].recordSuccess ();
        }
      }
      else
      {
        cb.onResult ( 0, "Sync not needed." );
      }
    }


    /**
     * Accepts odd ids 1..0x3D; 0x3F fails the upper bound. Reply frames carry these ids.
     */
    protected static boolean isValidOddId (int id)
    {
      return ( id >= 0x00 ) && ( id <= 0x3E ) && ( ( id & 0x01 ) == 0x01 );
    }

    /**
     * Accepts even ids 0..0x3E, the ids wrapPacket allows on requests.
     */
    protected static boolean isValidEvenId (int id)
    {
      return ( id >= 0x00 ) && ( id <= 0x3E ) && ( ( id & 0x01 ) == 0x00 );
    }


    /**
     * Null or empty packets are dropped here, while handleResponse itself would hand them to the
     * oldest waiting listener.
     */
    public boolean handleIncoming (CommRequest request)
    {
      if ( ( request != null ) && ( request.length > 0 ) )
        return handleResponse (request);

      return false;
    }


    /**
     * Needs result 0, both frames, and an acknowledgement that does not report the request's sub1
     * as present.
     */
    public static boolean isSuccess (Message2.LengthFramed req, Message2.Conditional ack, int result)
    {
      return ((result == 0) && (req != null) && (ack != null) && !ack.presentFor (req.sub1));
    }


    /**
     * The reply must repeat the request header and carry sub1 one higher; request sub1 6 expects
     * reply sub1 7, the odd id readLengthFramed accepts.
     */
    private boolean isConsecutive (Message2.LengthFramed req1, Message2.LengthFramed req2)
    {
      return (req1 != null) && (req2 != null) && (req1.header == req2.header) && (req1.sub1 == req2.sub1 - 1);
    }


    /**
     * remain and size are passed to isPresent in reverse order.
     */
    private final boolean isNotAcked (int remain, int size)
    {
      return !Message2.Conditional.isPresent ( size, remain );
    }


    /**
     * False when no queue can be found for the route or the queue refuses the task.
     */
    private static boolean submitPending (RouteResolver.Route conn, DeviceTask req)
    {
      AsyncTaskQueue.TimeoutTaskQueue<DeviceTask> que = getOrCreatePending ( conn );
      return (que != null) && que.enqueue ( req );
    }


    /**
     * Queues are created on first use per destination id and kept in the static map.
     */
    private static synchronized AsyncTaskQueue.TimeoutTaskQueue<DeviceTask> getOrCreatePending (RouteResolver.Route conn)
    {
      AsyncTaskQueue.TimeoutTaskQueue <DeviceTask> que = null;

      if (conn != null)
      {
        if ((conn.destAddr != null) && (conn.destAddr.getUniId () != null))
        {
          UniId targetId = conn.destAddr.getUniId ();
          que = pendingByUniId.get ( targetId );
          if (que == null)
          {
            que = new AsyncTaskQueue.TimeoutTaskQueue<> ();
            pendingByUniId.put ( targetId, que );
          }
        }
      }

      return que;
    }


    /**
     * Sends a reset Schedule in frame type 8. A valid reply starts with a 0xFF marker byte, then
     * one unsigned byte and six bytes, which are returned as a pair; anything else gives code 10.
     */
    public void requestTimestamp (ResultCodes.ResultDataCallback <Pair <Integer, byte []>> cb)
    {
      if (cb != null)
      {
        Message2.Wrapper.Schedule req = new Message2.Wrapper.Schedule ();
        req.reset ();

        if (!sendCommand (new Message2.Frame ((byte) 8, false, true, req), 6, (request, ack, msg, result) ->
        {
          if (isSuccess ( request, ack, result ))
          {
            byte [] bits = new byte [6];

            if (msg.readByte ((byte) 0) != (byte) 0xFF)
            {
              cb.onResult ( 10, "Protocol returns invalid.", null );
              return;
            }

            int day = (int) msg.readByte ((byte) 0) & 0xFF;
            msg.readBytes ( bits );

            cb.onResult ( 0, "done", new Pair<> (day, bits) );
          }
          else
          {
            cb.onResult ( 10, "Protocol failed.", null );
          }
        }))
        {
          cb.onResult ( 10, "AsyncSess failed", null );
        }
      }
    }


    /**
     * Both listeners are required. listener1 gets the bitmap, then one timer is fetched per set
     * bit for listener2. A failure retries the same bit with a longer delay; with 2 set bits
     * maxFailX is 5, so five failures are retried and the sixth ends the walk with the failure and
     * then "End fails.". A success with a null timer, the ALL_DONE end, stops the walk.
     */
    public void sendBulk (ResultCodes.ResultDataCallback <Pair <Integer, byte []>> listener1,
                          ResultCodes.ResultDataCallback <Message2.Wrapper.Schedule> listener2)
    {
      if ((listener2 != null) && (listener1 != null))
      {
        requestTimestamp ((status, text, timestamp) ->
        {
          if (status != 0)
          {
            listener1.onResult ( status, text, null );
          }
          else
          {
            listener1.onResult ( 0, "Done", timestamp );
            byte [] data = timestamp.second;
            int maxFailX = countSetBits ( data ) + 3;
            AtomicInteger funcExecX = new AtomicInteger ( -1 );
            AtomicInteger failX = new AtomicInteger ( 0 );
            sendNextBit ( funcExecX, data, new ResultCodes.ResultDataCallback<Message2.Wrapper.Schedule> ()
                          {
                            @Override
                            public void onResult (int code, String msg, Message2.Wrapper.Schedule timer)
                            {
                              boolean setBusy = false;

                              if (code != 0)
                              {
                                if (failX.getAndIncrement () >= maxFailX)
                                {
                                  listener2.onResult ( code, msg, timer );
                                  TaskScheduler.worker ().post ( () ->
                                  {
                                    listener2.onResult ( 0, "End fails.", null );
                                  }, 10 );
                                  return;
                                }
                                else
                                {
                                  // Steps the index back one, so the next sendNextBit increments
                                  // it back to the bit that failed.
                                  funcExecX.decrementAndGet ();
                                  setBusy = true;
                                }
                              }
                              else
                              {
                                listener2.onResult ( code, msg, timer );
                                if (timer == null)
                                  return;
                              }

                              BaseDevice.this.sendNextBit ( funcExecX, data, this, setBusy );
                            }
                          }, false
            );
          }
        });
      }
    }


    /**
     * Counts from the low bit of each byte; order does not matter for a count, so 0x81 gives 2.
     */
    private int countSetBits (byte [] data)
    {
      int count = 0;
      if ((data != null) && (data.length != 0))
      {
        for (int x = 0; x < (data.length * 8); x ++)
        {
          int bit = (data [x / 8] >> (x % 8)) & 0x01;
          if (bit == 0x01)
          {
            count ++;
          }
        }
      }
      return count;
    }


    // Walks the bitmap from the most significant bit and fetches the timer of the next set bit
    private boolean sendNextBit (AtomicInteger sendIndex, byte [] sendBits, ResultCodes.ResultDataCallback<Message2.Wrapper.Schedule> listener, boolean delay)
    {
      while (sendIndex.incrementAndGet () < (sendBits.length * 8))
      {
        int bit = (sendBits [sendIndex.get () / 8] >> (7 - (sendIndex.get () % 8))) & 0x01;
        if (bit == 0x01)
        {
          int dly = 40;
          if (delay)
            dly <<= 2;
          TaskScheduler.worker ().post (() ->
          {
            // The position is read when the task runs; nothing else advances the counter in the
            // meantime.
            getLocalTimer (sendIndex.get (), listener);
          }, dly);

          return true;
        }
      }
      listener.onResult ( 0, "ALL_DONE", null );
      return false;
    }


    /**
     * A negative position throws. A reply counts only if it repeats the requested position;
     * anything else gives code 10.
     */
    public void getLocalTimer (int pos, ResultCodes.ResultDataCallback <Message2.Wrapper.Schedule> listener)
    {
      if (listener != null)
      {
        if (pos < 0)
          throw new IllegalArgumentException ("Cannot get local timer with pos negative: " + pos);

        Message2.Wrapper.Schedule req = new Message2.Wrapper.Schedule ();
        req.setPosition ( pos );

        if (!sendCommand (new Message2.Frame ((byte) 8, false, true, req), 6, (request, ack, msg, result) ->
        {
          if (isSuccess ( request, ack, result ))
          {
            Message2.Wrapper.Schedule reqRead = new Message2.Wrapper.Schedule ();
            msg.readMessage ( reqRead );

            if (reqRead.getPosition () == pos)
            {
              listener.onResult ( 0, "done", reqRead );
              return;
            }
          }
          listener.onResult ( 10, "Protocol failed.", null );
        }))
        {
          listener.onResult ( 10, "AsyncSess failed.", null );
        }
      }
    }


    /**
     * Buffer layout: the two low bytes of codeIndex, high byte first, then the 7 header bytes,
     * then code[0] + 1 at byte 9, then the code[0] bytes that follow the entry's length byte, and
     * a closing 0xFF. Example: code[0] of 4 makes a 15-byte buffer with data at bytes 10 to 13 and
     * 0xFF at byte 14.
     */
    public void sendRaw (int codeIndex, byte [] hdr7)
    {
      if (hdr7.length != 7)
        throw new IllegalArgumentException ("data.length must be 7, data length = " + hdr7.length);

      byte [][] codes = IrCodes.Tables.getCodes ( 0 );
      if ((codeIndex >= 0) && (codeIndex < codes.length))
      {
        byte [] code = codes [codeIndex];
        byte [] buffer = new byte [code [0] + 10 + 1];
        buffer [0] = (byte) (codeIndex >> 8);
        buffer [1] = (byte) (codeIndex);
        System.arraycopy ( hdr7, 0, buffer, 2, hdr7.length);
        buffer [9] = (byte)(code [0] + 1);
        System.arraycopy (code, 1, buffer, 10, code [0]);
        buffer [code [0] + 10] = (byte) 0xFF;
        Message2.Wrapper msg = new Message2.Wrapper ();
        Message2.Wrapper.BytesOrInt data = new Message2.Wrapper.BytesOrInt ();
        data.bytes = buffer;
        msg.payload = data;
        msg.type = 5;

        sendCommand ( msg, 6, null );
      }
    }


    /**
     * Every outgoing send first triggers the throttled connect check through schedulePoll.
     */
    @Override
    public void send (CommRequest request)
    {
      if (schedulePoll ())
        getCoreSession ().send ( request );
    }


    @Override
    public boolean send (CommRequest request, CommLink.SendListener listener)
    {
      return schedulePoll () && getCoreSession ().send ( request, listener );
    }


    /**
     * Posted to the worker; the address is read when the task runs, not when it is posted.
     */
    public void sendRawBytes (byte [] data)
    {
      TaskScheduler.worker ().post ( () -> send ( new CommRequest ( getAddr (), data, data.length ) ) );
    }


    /**
     * Registers the listener before submitting, so an immediate reply finds it. A non-zero seq
     * goes into pendingRequests, where a second registration under the same seq replaces the
     * first, and expires after 3 seconds with code 1. Seq 0 is queued and submitted under one
     * lock, so queue order matches submit order.
     */
    public boolean sendTracked (CommRequest request, CommLink.SendListener listener, int seq)
    {
      boolean sent;
      if (seq != 0)
      {
        PendingRequest pending = new PendingRequest ( seq, request, listener );
        synchronized (pendingRequests)
        {
          pendingRequests.put ( seq, pending );
        }
        // Give up waiting for the reply after 3 seconds
        TaskScheduler.worker ().post ( () ->
        {
          synchronized (pendingRequests)
          {
            PendingRequest expired = pendingRequests.remove ( seq );
            if ((expired != null) && (expired.callback != null))
              expired.callback.onFailed ( expired.packet, 1 );
          }
        }, 3_000 );
        sent = getCoreSession ().submit ( request, responseListener );
      }
      else
      {
        synchronized (waitQueue)
        {
          if (listener != null)
            waitQueue.addLast ( listener );
          sent = getCoreSession ().submit ( request, responseListener );
        }
      }
      return sent;
    }


    public boolean sendWithRetry (CommRequest request, int seq, CommRequest reply, CommLink.SendListener replyListener, SendOptions opts)
    {
      return sendWithRetry ( request, null, seq, reply, replyListener, opts );
    }


    /**
     * The attempt runs on the timer 1 second after scheduling and then every retry period, each
     * run using one of options.retries. It returns false for a null request or reply, no retries,
     * an unavailable busy flag, or a timer that refuses the task. Listener codes: 0 reply matched,
     * 1 reply expired, 2 sent without waiting, 3 failed.
     */
    public boolean sendWithRetry (CommRequest request, CommLink.SendListener sentListener, int seq, CommRequest reply,
                                  CommLink.SendListener replyListener, SendOptions opts)
    {
      boolean sent;
      if ((request != null) && (reply != null))
      {
        SendOptions options = (opts == null) ? SendOptions.DEFAULT : opts;
        AtomicInteger remaining = new AtomicInteger ( options.retries );
        // With a tracked reply, the wrapper sets remaining to -1 on any outcome, so the next timer
        // run cancels itself instead of sending again.
        CommLink.SendListener finalListener = (options.timeoutMs < 0) ? replyListener : new CommLink.SendListener ()
        {
          @Override
          public void onFailed (CommRequest received, int code)
          {
            remaining.set ( -1 );
            if (replyListener != null)
              replyListener.onFailed ( received, code );
          }
        };

        if (remaining.intValue () > 0)
        {
          if (options.requiresBusy && !tryAcquireBusy ())
          {
            sent = false;
          }
          else
          {
            AtomicBoolean acked = new AtomicBoolean ( false );
            AtomicBoolean replied = new AtomicBoolean ( false );
            // Retried by the timer until acknowledged or out of attempts
            Runnable attempt = new Runnable ()
            {
              @Override
              public void run ()
              {
                int failCode = 3;
                // PERSISTENT with retries 3 and a 3000 ms period sends at 1, 4 and 7 seconds; the
                // run at 10 seconds drops to -1 and ends. With awaitReply a successful send does
                // not stop these resends: only a reply outcome setting remaining to -1 does.
                if (remaining.decrementAndGet () >= 0)
                {
                  // Negative timeout: one untracked send, then sent code 0 and reply code 3 are
                  // reported and the run ends at once.
                  if (options.timeoutMs < 0)
                  {
                    if (options.requiresBusy)
                      BaseDevice.this.releaseBusy ();
                    BaseDevice.this.send ( request );
                    if (sentListener != null)
                      sentListener.onSent ( request, 0 );
                    if (finalListener != null)
                      finalListener.onFailed ( reply, 3 );
                    acked.set ( true );
                    replied.set ( true );
                    remaining.set ( -1 );
                  }
                  else
                  {
                    // The reply is tracked by seq, once and before the first send so that an
                    // immediate reply finds it. A non-zero seq goes through the pendingRequests
                    // timeout, and zero goes through the FIFO waitQueue.
                    if (options.awaitReply && replied.compareAndSet ( false, true ))
                      BaseDevice.this.sendTracked ( reply, finalListener, seq );
                    BaseDevice.this.send ( request, new CommLink.SendListener ()
                    {
                      @Override
                      public void onSent (CommRequest sentRequest, int code)
                      {
                        // The compareAndSet keeps the sent callback, the no-reply result and the
                        // busy release to one run, even if several retries each report a
                        // successful send.
                        if ((code == 0) && acked.compareAndSet ( false, true ))
                        {
                          if (sentListener != null)
                            sentListener.onSent ( request, code );
                          if (replied.compareAndSet ( false, true ))
                          {
                            remaining.set ( -1 );
                            if (finalListener != null)
                            {
                              BaseDevice.this.lastSendTime = System.currentTimeMillis ();
                              finalListener.onFailed ( reply, 2 );
                            }
                          }
                          if (options.requiresBusy)
                            BaseDevice.this.releaseBusy ();
                        }
                      }
                    } );
                  }
                }
                // Out of attempts with no successful send: releases busy and reports sent code 3.
                // The reply listener hears here only if no reply was registered; a registered one
                // gets its result from tracking.
                if ((remaining.get () < 0) && !acked.get ())
                {
                  if (options.requiresBusy)
                    BaseDevice.this.releaseBusy ();
                  if (sentListener != null)
                    sentListener.onSent ( request, 3 );
                  if (!replied.get () && (finalListener != null))
                    finalListener.onFailed ( reply, options.awaitReply ? 2 : failCode );
                }
                if (remaining.get () < 0)
                  TaskScheduler.timer ().cancel ( this );
              }
            };

            // The clamp turns LOCAL's -1 period into 0 before it reaches the scheduler.
            if (!TaskScheduler.timer ().schedule ( attempt, 1000L, Math.max ( options.retryTimeoutMs, 0L ) ))
            {
              if (options.requiresBusy)
                releaseBusy ();
              sent = false;
            }
            else
            {
              sent = true;
            }
          }
        }
        else
        {
          sent = false;
        }
      }
      else
      {
        sent = false;
      }
      return sent;
    }


    /**
     * Without a handler the message goes SILENT, with up to two sends and no reply tracking; with
     * one it goes PERSISTENT.
     */
    public boolean sendCommand (Message2 msg, int flags, ResponseHandler response)
    {
      return sendCommand ( msg, flags, response, (response == null) ? SendOptions.SILENT : SendOptions.PERSISTENT );
    }


    /**
     * Refused while busy. A non-even mid makes wrapPacket give null, and reading payload.compact
     * then throws.
     */
    public boolean sendCommand (Message2 msg, int mid, ResponseHandler response, SendOptions opts)
    {
      boolean sent = false;
      if (!isBusy ())
      {
        CommRequest request = new CommRequest ( getAddr () );
        CommRequest reply = new CommRequest ( getAddr () );
        BufProcessor buf = request.getBuffer ();
        if (buf != null)
        {
          Message2.LengthFramed payload = getCoreDevice ().wrapPacket ( msg, mid );
          boolean framed = payload.compact;
          int seq;
          // Compact frames use their flags as sequence; awaited unframed messages use the unsigned
          // nextSequence header, for example 0x0123 becomes key 291 in pendingRequests; other
          // messages use 1.
          if (framed)
            seq = payload.header;
          else if (opts.awaitReply)
            seq = ByteReader.toUnsigned ( payload.header );
          else
            seq = 1;

          // The compact flag is passed as authRequested, which only changes how a UdpPacket record
          // is built.
          final Message2.Record r = newCommand ( payload.compact, payload.header );
          r.framed = payload;
          buf.writeMessage ( r );
          // Only the bytes written count as the request length.
          request.length = buf.getWritePos ();

          // Frames are tracked by their low nibble tagged with 0x40
          if (framed)
            seq = seq & 0x0F | 0x40;

          CommLink.SendListener listener;
          if (response == null)
          {
            listener = null;
          }
          else
          {
            int expectedSeq = seq;
            listener = new CommLink.SendListener ()
            {
              @Override
              public void onFailed (CommRequest received, int code)
              {
                // Code 0 means a packet was delivered. A compact reply matches when its header
                // equals the tagged sequence; an unframed reply must follow the request by one
                // sub1 and not be reported present by its acknowledgement.
                if (code == 0)
                {
                  BufProcessor replyBuf = payloadOf ( received );
                  Message2.LengthFramed replyFrame = readLengthFramed ( replyBuf );
                  Message2.Conditional ack = buildAck ( replyBuf, framed );
                  if ((replyBuf == null) || (replyFrame == null) || (ack == null))
                  {
                    response.onResult ( replyFrame, ack, replyBuf, 3 );
                    return;
                  }
                  if (framed ? (expectedSeq == replyFrame.header)
                      : isConsecutive ( payload, replyFrame )
                        && isNotAcked ( ByteReader.toUnsigned ( ack.value ), ByteReader.toUnsigned ( replyFrame.sub1 ) ))
                  {
                    response.onResult ( replyFrame, ack, replyBuf, 0 );
                    return;
                  }
                }
                // Every non-zero code, such as an expiry or a send that did not wait, and every
                // unmatched reply ends here as code 3 with no frames.
                response.onResult ( null, null, null, 3 );
              }
            };
          }

          sent = sendWithRetry ( request, seq, reply, listener, opts );
        }
      }

      return sent;
    }


    /**
     * Sent with mid 6 and PERSISTENT options; no outcome is passed on.
     */
    public void sendHeader (Message2.Frame pkt, String cmdName)
    {
      if (!sendCommand ( pkt, 6, (request, ack, msg, result) ->
      {
        if (isSuccess ( request, ack, result ))
        {
        }
      } ))
      {
      }
    }


    /**
     * cb must not be null: it is called on every path.
     */
    public void sendAsync (Message2 rec, ResultCodes.ResultCallback cb)
    {
      if (!sendCommand ( new Message2.Frame ( (byte) 5, true, true, rec ), 6, (request, ack, msg, result) ->
      {
        if (isSuccess ( request, ack, result ))
        {
          cb.onResult ( 0, "done" );
        }
        else
        {
          cb.onResult ( 10, "Protocol failed." );
        }
      } ))
      {
        cb.onResult ( 10, "AsyncSess failed" );
      }
    }


    /**
     * First sends an untracked LOCAL frame holding the current Unix seconds as four bytes, high
     * byte first, and the raw zone offset in whole hours, then the schedule frame. An offset of
     * -5:30 gives -19800000 / 3600000 = -5, since integer division truncates. Only the second
     * frame reports to cb.
     */
    public void sendSession (int destType, Message2.Wrapper.Schedule content, ResultCodes.ResultCallback cb)
    {
      Message2.Frame frm = new Message2.Frame ( (byte) 8, true, true, content );

      long timest = System.currentTimeMillis () / 1000;
      Message2.Frame pkt = new Message2.Frame (
        (byte) 0x0D, true, false,
        new byte [] {
            0, 1,
            (byte) ((timest >> 24) & 0x00FF), (byte) ((timest >> 16) & 0x00FF), (byte) ((timest >> 8) & 0x00FF), (byte) ((timest) & 0x00FF),
            (byte) (Calendar.getInstance ().getTimeZone ().getRawOffset () / 3600000)
          }
      );


      sendCommand ( pkt, 6, null, SendOptions.LOCAL );


      if (!sendCommand ( frm, 6, (request, ack, msg, result) ->
      {
        if (isSuccess ( request, ack, result ))
        {
          if (cb != null)
            cb.onResult ( 0, "Done!" );
        }
        else
        {
          if (cb != null)
            cb.onResult ( 10, "Protocol failed!" );
        }
      } ))
      {
        if (cb != null)
          cb.onResult ( 10, "AsyncSess failed" );
      }
    }


    /**
     * A paired device is confirmed at once. Otherwise a probe is sent; quiet mode reports on the
     * first reply result, while normal mode also starts the scanner and polls lastActiveTime.
     * finish reports exactly once, and a refused send reports 10 without ever running finish.
     */
    public void probe (boolean quiet, ResultCodes.ResultCallback cb)
    {
      if (conf.isPaired ())
      {
        renewSyncStamps ();
        if (cb != null)
          cb.onResult ( 0, "[OK]: succ." );
      }
      else
      {
        Message2.Probe req = new Message2.Probe ();
        req.flags = -1;
        req.mode = 1;
        req.devId = getUniId ().getValue ();
        // Zeroed so that only a touch after startTime can confirm the device in the poll below.
        lastActiveTime = 0;
        long startTime = System.currentTimeMillis ();
        AtomicBoolean confirmed = new AtomicBoolean ( false );
        // Reports the outcome only once
        Runnable finish = new Runnable ()
        {
          private boolean done = false;

          @Override
          public synchronized void run ()
          {
            if (!done)
            {
              done = true;
              if (confirmed.get ())
                BaseDevice.this.renewSyncStamps ();
              if (cb != null)
                cb.onResult ( confirmed.get () ? 0 : 10, "" );
            }
          }
        };

        // mid 12 with the persistent preset; a failed reply leaves a non-quiet probe to the timer
        // below.
        boolean sent = sendCommand ( req, 12, (request, ack, msg, result) ->
        {
          if (isSuccess ( request, ack, result ))
            confirmed.set ( true );
          if (confirmed.get () || quiet)
            finish.run ();
        }, SendOptions.PERSISTENT );

        if (!quiet)
        {
          TaskScheduler.worker ().post ( () -> CoreData.getInstance ().networkManager.scanner.start ( 9000L ), 1000L );
          // Device counts as confirmed once it has been active since the start, else give up after 7 seconds
          if (sent)
            TaskScheduler.timer ().schedule ( new Runnable ()
          {
            @Override
            public void run ()
            {
              if (!confirmed.get ())
              {
                if (!confirmed.get () && (BaseDevice.this.lastActiveTime > startTime))
                {
                  confirmed.set ( true );
                  TaskScheduler.timer ().cancel ( this );
                  finish.run ();
                }
                else if (System.currentTimeMillis () - startTime >= 7000L)
                {
                  TaskScheduler.timer ().cancel ( this );
                  finish.run ();
                }
              }
              else
              {
                TaskScheduler.timer ().cancel ( this );
              }
            }
          }, 1000L, 2000L );
        }

        if ((cb != null) && !sent)
          cb.onResult ( 10, "AsyncSess failed." );
      }
    }


    /**
     * Without a callback it returns the current state at once. With one, the check runs at 618 ms
     * and then every 382 ms; up to three misses call onTick, and the fourth, near 1764 ms, reports
     * failure. The return value is the state at call time, not that outcome.
     */
    public boolean verifyConnection (ResultCodes.ResultCallback cb)
    {
      boolean connected;
      if (cb == null)
      {
        connected = isConnected () && hasRecentReply ();
      }
      else if (getConnection () == null)
      {
        cb.onResult ( 10, "Not connected." );
        connected = false;
      }
      else
      {
        TaskScheduler.timer ().schedule ( new Runnable ()
        {
          private int attempts = 0;

          @Override
          public void run ()
          {
            if (BaseDevice.this.hasRecentReply ())
            {
              TaskScheduler.timer ().cancel ( this );
              cb.onResult ( 0, "OK" );
            }
            else if (++attempts > 3)
            {
              TaskScheduler.timer ().cancel ( this );
              cb.onResult ( 10, "FAIL for 3 times" );
            }
            else
            {
              BaseDevice.this.onTick ();
            }
          }
        }, 618L, 382L );
        connected = isConnected () && hasRecentReply ();
      }
      return connected;
    }


    /**
     * Writes into a 512-byte scratch buffer and returns a copy trimmed to what was written; with
     * withRecord set but no address, no record is written.
     */
    public byte [] buildPacket (Message2.LengthFramed frame, boolean withRecord, boolean direct)
    {
      byte [] result;
      if (frame != null)
      {
        byte [] buffer = new byte [512];
        BufProcessor buf = new BufProcessor ( buffer, 0 );
        if (withRecord)
        {
          Message2.Record r = newCommandFor ( false, 0, direct );
          if (r != null)
          {
            r.framed = frame;
            buf.writeMessage ( r );
          }
        }
        else
        {
          buf.writeMessage ( frame );
        }
        result = Arrays.copyOf ( buffer, buf.getWritePos () );
      }
      else
      {
        result = null;
      }
      return result;
    }


    /**
     * Each batch1 row is sent raw to the direct address, posted at 3, 5, 7 seconds and so on; the
     * 31 rows end at 63 seconds. Each task reads getAddr when it runs, so a route change redirects
     * the later rows.
     */
    public void runInitSequence ()
    {
      List <Runnable> funcs = new LinkedList<> ();
      byte [][] batch1 = new byte [][]{
          { 0x00, 0x10, 0x01, 0x04 },
          { 0x00, 0x30, 0x00, 0x00 },
          { 0x00, 0x10, 0x00, 0x00 },
          { 0x00, 0x30, 0x00, 0x00 },
          { 0x00, 0x20, 0x01, 0x00 },
          { 0x00, 0x20, 0x00, 0x04 },
          { 0x00, 0x30, 0x00, 0x00 },
          { 0x00, 0x13, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x33, 0x00, 0x00 },
          { 0x00, 0x13, 0x04, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00 },
          { 0x00, 0x33, 0x00, 0x00 },
          { 0x00, 0x23, 0x04, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x23, 0x00, 0x00, (byte) 0xFF, 0x00, 0x00, 0x00 },
          { 0x00, 0x33, 0x00, 0x00 },
          { 0x00, 0x24, 0x00, 0x64, 0x04 },
          { 0x00, 0x24, 0x01, 0x64, 0x00 },
          { 0x00, 0x25, 0x00, 0x00 },
          { 0x00, 0x26, 0x01, 0x0A, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00 },
          { 0x00, 0x16, 0x01, 0x0A, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00 },
          { 0x00, 0x26, 0x01, 0x1E, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00 },
          { 0x00, 0x26, 0x00 },
          { 0x00, 0x12, 0x00, 0x00, 0x00, 0x03, 0x00, 0x04 },
          { 0x00, 0x32, 0x00, 0x00 },
          { 0x00, 0x22, 0x00, 0x00, 0x00, 0x01, 0x01, 0x00 },
          { 0x00, 0x32, 0x00, 0x00 },
          { 0x00, 0x12, 0x01, 0x00, 0x00, 0x03, 0x00, 0x00, (byte) 0xFF },
          { 0x00, 0x32, 0x00, 0x00 },
          { 0x00, 0x22, 0x02, 0x00, 0x00, 0x01, (byte) 0xFF, 0x00 },
          { 0x00, 0x32, 0x00, 0x00 },
          { 0x00, 0x22, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00 },
          { 0x00, 0x32, 0x00, 0x00 }
        };
      byte [][] batch2 = new byte [][] {
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 }
        };
      byte [][] batch3 = new byte [][] {
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 }
        };
      byte [][] batch6 = new byte [][] {
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 }
        };
      byte [][] batch7 = new byte [][] {
          { 0x00, 0x04, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00 },
          { 0x00, 0x00, 0x00, 0x00}
        };
      for (byte[] frame: batch1)
      {
        funcs.add ( (() ->
        {
          send ( new CommRequest ( getAddr (), frame, frame.length ) );
        }) );
      }
      int time = 1_000;
      for (Runnable r: funcs)
      {
        TaskScheduler.worker ().post ( r, time += 2_000 );
      }
    }


    /**
     * Unlike send, this skips schedulePoll and only consults isSendable.
     */
    @Override
    public boolean submit (CommRequest request, CommLink.SendListener listener)
    {
      return isSendable () ? getCoreSession ().submit ( request, listener ) : false;
    }


    /** The buffer of a received packet read past its record, at the framed payload. */
    protected BufProcessor payloadOf (CommRequest received)
    {
      BufProcessor buf = received.getBuffer ();
      // The record type comes from the packet's own address with authRequested false, and is
      // parsed with the device's slot as version; with no matching type the buffer is returned
      // unread.
      Message2.Record record = createCommand ( false, received.addr, network );
      if ( record != null )
      {
        record.setVersion ( getSlot () );
        buf.readMessage ( record );
      }
      return buf;
    }


    /**
     * For a non-empty packet: stamp the reply time, strip the record, read the frame and look up
     * its unsigned header in pendingRequests. A hit gets the packet with code 0 and returns true,
     * leaving the entry's expiry task nothing to find; a parse failure returns false before any
     * queue is touched.
     */
    public boolean handleResponse (CommRequest request)
    {
      boolean handled = false;

      if ( ( request != null ) && ( request.length > 0 ) )
      {
        lastReplyTime = System.currentTimeMillis ();

        BufProcessor buf;
        try
        {
          buf = payloadOf ( request );
        }
        catch (Throwable th)
        {
          return false;
        }

        Message2.LengthFramed payload = new Message2.LengthFramed ();
        payload.setVersion ( getSlot () );
        buf.readMessage ( payload );

        int msgId = ByteReader.toUnsigned ( payload.header );

        PendingRequest pack;
        synchronized (pendingRequests)
        {
          pack = pendingRequests.remove ( msgId );
        }

        if (pack != null)
        {
          pack.packet = request;
          if (pack.callback != null)
          {
            pack.callback.onFailed ( pack.packet, 0 );
          }
          return true;
        }
      }


      // An unmatched reply, or a null or empty request, goes to the oldest waiting listener. That
      // listener is removed, so later replies go to the listeners queued after it.
      CommLink.SendListener cb = null;
      synchronized (waitQueue)
      {
        if (waitQueue.size () > 0)
          cb = waitQueue.removeFirst ();
      }
      if (cb != null)
      {
        cb.onFailed ( request, 0 );
        handled = true;
      }
      else
      {
        // The raw listener is reached only when no listener was queued, and the method still
        // returns false then.
        RawListener rl = listenerRef.get ();
        if ( ( rl != null ) && ( request != null ) && ( request.length > 0 ) )
        {
          rl.onRaw ( request, request.getBuffer (), 0 );
        }
      }

      return handled;
    }


    public boolean checkOnline (ResultCodes.ResultCallback cb)
    {
      return verifyConnection ( cb );
    }


    public boolean isOn ()
    {
      return isPowered ();
    }


    /** The power state, or def while none has been reported. */
    public boolean isOnOrDefault (boolean def)
    {
      return network.getRunStatus ( conf.devId ) != null ? isPowered () : def;
    }


    public void sendBytes (byte [] data)
    {
      sendRawBytes ( data );
    }


    public final UniId getDevId ()
    {
      return getUniId ();
    }


    public byte [] packCommand (Message2.LengthFramed frame, boolean withRecord, boolean direct)
    {
      return buildPacket ( frame, withRecord, direct );
    }


    public boolean sendMessage (Message2 msg, int mid, ResponseHandler response)
    {
      return sendCommand ( msg, mid, response );
    }


    public static boolean isSessionSuccess (Message2.LengthFramed req, Message2.Conditional ack, int result)
    {
      return isSuccess ( req, ack, result );
    }


    public void modifyTimer (DeviceTimers.RemoteNetworkConfig netConf, ResultCodes.ResultCallback cb)
    {
      sendDeviceConfig ( netConf, cb );
    }


    public void syncProtocol (ResultCodes.ResultCallback cb)
    {
      syncGroups ( cb );
    }


    /** Puts group short id op into a group slot of a protocol device; others answer 5 (not supported). */
    public void setGroup (int op, int slot, ProtocolCallback cb)
    {
      if (this instanceof ProtocolDevice)
        ((ProtocolDevice) this).sendDefault ( new ActContext.GroupAction ( op, slot ), cb );
      else if (cb != null)
        cb.onResult ( 5 );
    }


    /** Drops the link and the cached route of a device that is being removed. */
    public void delete (boolean force, ResultCodes.ResultCallback cb)
    {
      // Clears the link first, then the route, so the next getConnection loads a fresh route and
      // attaches a link.
      clearSession ();
      release ();
      if (cb != null)
        cb.onResult ( 0, "Released." );
    }


    /**
     * Two instances are equal when their devIds are equal; hashCode uses the same field, so both
     * agree as map keys.
     */
    @Override
    public boolean equals (Object o)
    {
      return (o == this) || ((o instanceof BaseDevice) && ((BaseDevice) o).conf.devId.equals (conf.devId));
    }

    @Override
    public int hashCode () { return conf.devId.hashCode(); }

  }
