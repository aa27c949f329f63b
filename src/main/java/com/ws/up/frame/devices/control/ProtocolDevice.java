/*
 * Turns device actions into protocol frames or wrapped payloads, sends them through the
 * connected-device transport, and turns replies and unsolicited frames back into status items
 * applied to the network. Every send path funnels into sendAllWithType, which routes each action
 * either to sendInternal (a compact frame from buildMessage) or to sendRequest (a Wrapper from
 * buildPayload), based on supportsBatch. It then merges the per-action results into one callback
 * code. The blocking variants wait on a lock and condition for those callbacks. Incoming data
 * enters through handleFrame, which chooses status parsing, response/TLV handling or the tryHandle
 * hook by header range. Per-device state is a send throttle, a backoff counter that sets the
 * far-away flag, and a delayed RGBCW reporter.
 */
package com.ws.up.frame.devices.control;

import com.ws.up.base.comm.CommRequest;
import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.Message2.Conditional;
import com.ws.up.base.protocol.Message2.Flags;
import com.ws.up.base.protocol.Message2.Frame;
import com.ws.up.base.protocol.Message2.LengthFramed;
import com.ws.up.base.protocol.Message2.LongTlv;
import com.ws.up.base.protocol.Message2.TypedPayload;
import com.ws.up.base.protocol.Message2.TlvBase;
import com.ws.up.base.protocol.Message2.Wrapper;
import com.ws.up.base.protocol.Message2.Wrapper.IntField;
import com.ws.up.base.protocol.Message2.Wrapper.RgbcwProgram;
import com.ws.up.base.protocol.Messages.DynamicMessage;
import com.ws.up.base.protocol.Messages.RangeTable;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.actions.ActContext.Action;
import com.ws.up.frame.actions.ActContext.Command;
import com.ws.up.frame.actions.ActContext.DynamicAction;
import com.ws.up.frame.actions.ActContext.GroupAction;
import com.ws.up.frame.actions.ActContext.LevelAction;
import com.ws.up.frame.actions.ActContext.PowerAction;
import com.ws.up.frame.actions.ActContext.RGBCWContext;
import com.ws.up.frame.actions.ActContext.ReportingAction;
import com.ws.up.frame.actions.ActContext.SceneAction;
import com.ws.up.frame.actions.ActContext.TimerAction;
import com.ws.up.frame.devices.BaseDevice.SendOptions;
import com.ws.up.frame.devices.ConnectedDevice;
import com.ws.up.frame.devices.control.callback.ProtocolCallback;
import com.ws.up.frame.network.GlobalNetwork;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.up.frame.network.DeviceTimers.JsonConfig;
import com.ws.up.frame.network.DeviceTimers.RunStatus.IoItem;
import com.ws.up.frame.network.DeviceTimers.RunStatus.OnOffItem;
import com.ws.up.frame.network.DeviceTimers.RunStatus.RgbcwItem;
import com.ws.up.frame.network.DeviceTimers.RunStatus.ValueItem;
import com.ws.up.frame.network.DeviceTimers.StatusItem;
import com.ws.utils.ByteReader;
import com.ws.utils.TaskScheduler;
import com.ws.utils.Util;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for devices driven by frame and TLV protocol messages.
 */
public abstract class ProtocolDevice extends ConnectedDevice implements DeviceApi {
  public ProtocolDevice(Device conf, GlobalNetwork netw) {
    super(conf, netw); throttle = new Util.Throttle(120); }
  private final static String TAG = ProtocolDevice.class.getSimpleName();

  /**
   * Only send consults this throttle; sendDefault, sendAll and the blocking variants bypass it.
   */
  Util.Throttle throttle;

  /** Backoff counter consulted when building frames */
  private Util.Backoff<Integer> retryCount = new Util.Backoff<>(1, 15000, 5000,
    prev -> isAddressValid() ? network.getSlotCount(conf.devId) : 1);
  /** Reports the RGBCW state with a delay */
  private Util.DelayedSender<RGBCWContext> rgbcwReporter = new Util.DelayedSender<>((timestamp, prev) -> {
    // Fires after the delay set by schedule and reports the RGBCW sequence of the context handed
    // in as prev; reportState cancels it when a power action follows.
    report(new RgbcwItem(network.getSelfId(), prev.sequence)); return 1618L;
  });

  /**
   * Accepts 15-bit short ids only, so 0 and 32767 pass while -1 or 32768 make the backoff fall
   * back to a value of 1.
   */
  private final boolean isAddressValid() { return conf.shortId >= 0 && conf.shortId <= 0x7FFF; }
  /**
   * The result goes to buildMessage as isFarAway, so frames carry the far-away flag while the
   * backoff value is 5 or less.
   */
  private boolean hasFewRetries() { return retryCount.get() <= 5; }
  /**
   * Both converters bind this device's conf; the static builders below can be used for any device
   * config.
   */
  public Wrapper toPayload(Action a) { return buildPayload(a, conf); }
  public Frame toMessage(Action a) { return buildMessage(a, conf, hasFewRetries()); }

  /**
   * Builds the Wrapper sent by sendRequest, choosing the payload by the action's unsigned type
   * byte and casting the action to the class that type implies.
   */
  public static Wrapper buildPayload(Action action, Device conf) {
    Wrapper w = new Wrapper();
    w.type = action.type;
    // Unsigned reading makes a type byte of -32 count as 224, so every type from 224 to 255 is
    // resolved as a dynamic action against conf.
    if (ByteReader.unsigned(w.type) >= 224) {
      w.payload = ((DynamicAction)action).resolve(conf);
    } else {
      switch (ByteReader.unsigned(w.type)) {
        case 0: w.payload = ((PowerAction)action).power; break;
        case 3: w.payload = ((RGBCWContext)action).sequence; break;
        case 4: w.payload = ((GroupAction)action).body(); break;
        case 5: w.payload = ((LevelAction)action).intField(); break;
        case 6: w.payload = ((SceneAction)action).scene; break;
        case 7: w.payload = ((TimerAction)action).timer; break;
        case 128: w.payload = ((DynamicAction)action).resolve(conf); break;
        // Type 2 keeps the wrapper with its payload left as constructed.
        case 2: break;
        // Unknown types give null, which sendRequest reports to its callback as 5.
        default: w = null;
      }
    }
    return w;
  }

  /**
   * Builds the compact Frame sent by sendInternal; most types take their far-away bit from
   * isFarAway, and the body is the action's own encoding.
   */
  public static Frame buildMessage(Action action, Device conf, boolean isFarAway) {
    Frame msg = new Frame();
    switch ((int)ByteReader.unsigned(action.type)) {
      case 0:
        msg.flags = Flags.makeFlags(action.type, isFarAway, true);
        msg.body = ((PowerAction)action).power.toBody(true);
        break;
      case 7:
        msg.flags = Flags.makeFlags(action.type, isFarAway, true);
        msg.body = ((TimerAction)action).timer.toBody(true);
        break;
      case 3:
        RgbcwProgram sequence = ((RGBCWContext)action).sequence;
        // RGBCW frames never set the far-away bit and carry only the first node of the sequence,
        // which is why supportsBatch admits single-node sequences only.
        msg.flags = Flags.makeFlags(action.type, false, true);
        msg.body = new RgbcwProgram.MarkedNode(sequence.nodes.get(0), sequence.flags);
        break;
      case 4:
        msg.flags = Flags.makeFlags(action.type, isFarAway, true);
        msg.body = ((GroupAction)action).body();
        break;
      case 6:
        msg.flags = Flags.makeFlags(action.type, isFarAway, true);
        msg.body = ((SceneAction)action).scene.toBody();
        break;
      case 5:
        msg.flags = Flags.makeFlags(action.type, isFarAway, true);
        msg.body = ((LevelAction)action).intField();
        break;
      case 128:
        // Dynamic actions always set the far-away bit, whatever the caller passed.
        msg.flags = Flags.makeFlags(action.type, true, true);
        msg.body = ((DynamicAction)action).resolve(conf);
        break;
      case 15:
        // A Command already carries a complete frame, which replaces the one built above, flags
        // included.
        msg = ((Command)action).frame; break;
      // Any other type, including 224 and above, has no frame form and yields null.
      default: return null;
    }
    return msg;
  }

  private void report(StatusItem item) {
    if (item != null) { network.applyState(this, item); }
  }
  /**
   * Returns 2 for a null action, 1 if no result arrives within 3000 ms, 3 if interrupted,
   * otherwise the status the callback delivered.
   */
  @Override public int sendAndWait(Action action) {
    ByteReader.IntRef result = new ByteReader.IntRef(2);
    if (action != null) {
      Lock lock = new ReentrantLock();
      Condition cond = lock.newCondition();
      // The lock is taken before sending, so a callback on another thread blocks until await
      // releases the lock and its signal cannot be missed.
      lock.lock(); result.value = 1;
      sendDefault(action, new ProtocolCallback() {
        @Override public void onResult(int status) {
          lock.lock(); result.value = status;
          cond.signal(); lock.unlock(); } });
      try { cond.await(3000L, TimeUnit.MILLISECONDS); } catch (InterruptedException ex) { result.value = 3; }
      lock.unlock();
    }
    return result.value;
  }

  /**
   * Returns 2 for a null array, 8 if any action failed, 9 if some callbacks were still outstanding
   * after 6000 ms, 3 if interrupted, else 0.
   */
  @Override public int sendAllAndWait(Action[] actions) {
    ByteReader.IntRef result = new ByteReader.IntRef(2);
    if (actions != null) {
      Lock lock = new ReentrantLock();
      Condition cond = lock.newCondition();
      AtomicInteger count = new AtomicInteger(actions.length), errors = new AtomicInteger();
      lock.lock(); result.value = 1;
      for (Action action : actions) {
        sendDefault(action, new ProtocolCallback() {
          @Override public void onResult(int status) {
            lock.lock(); if (status != 0) { errors.incrementAndGet(); }
            // Only the last of the expected callbacks signals; with three actions, count goes 3,
            // 2, 1, 0 and the third result wakes the waiter.
            if (count.decrementAndGet() == 0) { cond.signal(); } lock.unlock(); } }); }
      try {
        cond.await(6000L, TimeUnit.MILLISECONDS);
        if (errors.get() > 0) { result.value = 8; } else if (count.get() > 0) { result.value = 9; } else { result.value = 0; }
      } catch (InterruptedException ex) { result.value = 3; }
      lock.unlock();
    }
    return result.value;
  }
  /**
   * Turns a successful sendRequest reply into a status item, using the sent payload except for
   * type 4, whose value is read from the response buffer; non-reporting payloads and other types
   * report nothing.
   */
  void handleCommand(Wrapper wrapper, LengthFramed msg, BufProcessor buf) {
    StatusItem item = null;
    BufProcessor.Transform payload = wrapper.payload;
    if (payload instanceof ReportingAction) {
      if (((ReportingAction)payload).isReport()) {
        switch (ByteReader.unsigned(wrapper.type)) {
          case 0: item = new OnOffItem(network.getSelfId(), ((PowerAction)payload).power.state == 1); break;
          case 3:
            RGBCWContext context = (RGBCWContext)payload;
            item = new RgbcwItem(network.getSelfId(), context.sequence);
            break;
          case 4:
            IntField intField = new IntField();
            buf.readMessage(intField);
            item = new ValueItem(network.getSelfId(), intField.value);
            break;
          case 5:
            item = new ValueItem(network.getSelfId(), ((LevelAction)payload).intField().value);
            break;
          case 7: item = new IoItem(network.getSelfId(), ((TimerAction)payload).timer.time); break;
        }
      } else {
        switch (ByteReader.unsigned(wrapper.type)) {
          case 0: item = new OnOffItem(network.getSelfId(), ((PowerAction)payload).power.state == 1); break;
          case 3:
            RGBCWContext context = (RGBCWContext)payload;
            item = new RgbcwItem(network.getSelfId(), context.sequence);
            break;
          case 4:
            IntField intField = new IntField();
            buf.readMessage(intField);
            item = new ValueItem(network.getSelfId(), intField.value);
            break;
          case 5:
            item = new ValueItem(network.getSelfId(), ((LevelAction)payload).intField().value);
            break;
          case 7: item = new IoItem(network.getSelfId(), ((TimerAction)payload).timer.time); break;
        }
      }
      if (item != null) { report(item); }
    }
  }

  /**
   * Adds a "tlv" entry for this device either way; the message itself is stored only when some
   * field's range index is 2 or more, otherwise an empty config is added.
   */
  public void reportTlv(DynamicMessage message) {
    boolean hasMonitoringDetails = false;
    for (int tag : message.fields.keySet()) {
      if (RangeTable.rangeIndexOf(message.fields.get(tag)) >= 2) {
        hasMonitoringDetails = true; break; } }
    if (hasMonitoringDetails) {
      JsonConfig json = new JsonConfig("").setTlv(message);
      network.getNetworkSpec().addEntry(getUniId(), "tlv", json); }
    else { network.getNetworkSpec().addEntry(getUniId(), "tlv", new JsonConfig("")); }
  }

  /**
   * When the throttle refuses, the callback gets 7 and nothing is sent; allowed sends use LOCAL
   * options rather than DEFAULT.
   */
  @Override public void send(Action action, ProtocolCallback callback) {
    if (throttle.allow()) { sendWithType(action, callback, SendOptions.LOCAL); }
    else if (callback != null) { callback.onResult(7); }
  }

  @Override public void sendWithType(Action action, ProtocolCallback callback, SendOptions options) {
    // A single action is sent as a one-element batch so it shares the result merging below; null
    // gives 2.
    if (action != null) { Action[] a = {action}; sendAllWithType(a, callback, options); }
    else if (callback != null) { callback.onResult(2); }
  }

  @Override public void sendAll(Action[] actions, ProtocolCallback callback) {
    sendAllWithType(actions, callback, SendOptions.DEFAULT);
  }
  /**
   * Calls back exactly once for a non-null, non-empty array: 0 when every action succeeded, else
   * 8; a null array gives 2.
   */
  @Override public void sendAllWithType(Action[] actions, ProtocolCallback callback, SendOptions options) {
    ByteReader.IntRef result = new ByteReader.IntRef(2);
    if (actions != null) {
      AtomicInteger count = new AtomicInteger(actions.length);
      ProtocolCallback internal = new ProtocolCallback() {
        AtomicInteger successes = new AtomicInteger();
        @Override public void onResult(int status) {
          if (status == 0) { successes.incrementAndGet(); }
          if (count.decrementAndGet() == 0) {
            // Example: three actions where one is invalid give successes of 2, not 3, so the
            // callback receives 8.
            if (callback != null) { callback.onResult((successes.get() == actions.length) ? 0 : 8); } } } };
      for (Action action : actions) {
        if ((action != null) && action.isValid()) {
          ProtocolCallback stackable = new ProtocolCallback() {
            @Override public void onResult(int status) {
              // Network state is applied only after the device confirms that action, before the
              // merged count is updated.
              if (status == 0) { network.applyState(ProtocolDevice.this, action); }
              internal.onResult(status); } };
          // Batch-capable actions go out as compact frames; everything else is sent as a Wrapper
          // request.
          if (supportsBatch(action)) { sendInternal(action, stackable, options); } else { sendRequest(action, stackable, options); } }
        else { internal.onResult(2); } }
    } else if (callback != null) { callback.onResult(result.value); }
  }

  @Override public void sendDefault(Action a, ProtocolCallback callback) {
    sendWithType(a, callback, SendOptions.DEFAULT);
  }

  /**
   * Reports 6 when the device has no address, 5 when the action has no frame form, 3 when
   * sendCommand refuses, otherwise 0 or the code derived from the response.
   */
  public void sendInternal(Action action, ProtocolCallback callback, SendOptions options) {
    if (getAddr() == null) {
      if (callback != null) { callback.onResult(6); }
    } else {
      Frame msg = toMessage(action);
      if (msg == null) {
        if (callback != null) { callback.onResult(5); }
      } else {
        // A bodiless frame clears withBody on a copy, so the caller's options object is left
        // unchanged; if no copy is made, the original options are used.
        if (!msg.hasBody() && options.withBody) {
          SendOptions conf = options.copyOptions();
          if (conf != null) { conf.withBody = false; options = conf; } }
        if (!sendCommand(msg, 6, (msgResp, respCode, bufResp, processed) -> {
          if (isSuccess(msgResp, respCode, processed)) { reportState(action);
            if (callback != null) { callback.onResult(0); }
          } else {
            // On failure the requested state is still reported while the device is active.
            if (isActive()) { reportState(action); }
            if (callback != null) { callback.onResult(ProtocolCallback.fromCode(processed)); }
          } }, options) && (callback != null)) {
          callback.onResult(3); }
      }
    }
  }

  public boolean handleResponse(BufProcessor buf) {
    // Peeks at the code without consuming it, so the TypedPayload read next starts at the same
    // position.
    int code = ByteReader.unsigned(buf.peekShort((short)0));
    TypedPayload block = new TypedPayload(true);
    buf.readMessage(block);
    // Codes 88 and up count as broadcast; e.g. 81 has low bits 1 and is below 88, so it returns
    // true at once, while 89 also has low bits 1 but falls through to TLV handling.
    boolean isBroadcast = code >= (5 * 16 + 8);
    switch ((byte)(code & 7)) {
      case 1: if (!isBroadcast) { return true; }
        // broadcast frames carry TLV data as well
      case 2:
        if (block.payload instanceof DynamicMessage) {
          DynamicMessage msg = (DynamicMessage)block.payload;
          TlvBase tlv; if (((tlv = msg.fields.get(0x22)) != null) || ((tlv = msg.fields.get(0x52)) != null)) {
            if (tlv instanceof LongTlv) {
              // TLV 0x22 is preferred over 0x52; any nonzero low nibble of the value reports the
              // device as on.
              boolean value = (((LongTlv)tlv).value & 15) != 0;
              report(new OnOffItem(network.getSelfId(), value)); } }
          reportTlv(msg); network.saveTlv(getUniId(), msg);
        } return true;
      case 4: return true;
    }
    return false;
  }

  /**
   * Requires an initialized device; level, group, scene, dynamic and multi-node RGBCW actions
   * always take the Wrapper path.
   */
  boolean supportsBatch(Action action) {
    return isInitialized() && (
      ((action instanceof RGBCWContext) && (((RGBCWContext)action).sequence.nodes.size() == 1)) ||
      (action instanceof PowerAction) || (action instanceof TimerAction) || (action instanceof Command)); }

  /**
   * Default method to send complex commands.
   *   Other actions are handled via special methods.
   */
  public void sendRequest(Action action, ProtocolCallback callback, SendOptions options) {
    // Same result codes as sendInternal, but success reports state parsed from the response via
    // handleCommand instead of reportState.
    if (getAddr() == null) {
      if (callback != null) { callback.onResult(6); }
    } else {
      Wrapper payload = toPayload(action);
      if (payload == null) {
        if (callback != null) { callback.onResult(5); }
      } else {
        if (!sendCommand(payload, 6, (msg, respCode, buf, r) -> {
          if (isSuccess(msg, respCode, r)) {
            handleCommand(payload, msg, buf);
            if (callback != null) { callback.onResult(0); }
          } else {
            if (isActive()) { reportState(action); }
            if (callback != null) { callback.onResult(ProtocolCallback.fromCode(r)); } }
        }, options) && (callback != null)) {
          callback.onResult(3); }
      }
    }
  }

  /**
   * Attempt to handle a message as a frame
   *
   * @param message The message to handle
   * @return True if handled successfully
   */
  @Override public boolean handleFrame(CommRequest message) {
    // Returns true only when the status-frame or response handler accepts the data; tryHandle
    // results and messages already taken by the superclass yield false.
    if ((message != null) && !super.handleFrame(message)) {
      BufProcessor buf = payloadOf(message); int cmdPos = buf.getReadPos();
      LengthFramed req = new LengthFramed(); buf.readMessage(req);
      // Headers 16 to 79 are status frames and 80 to 95 are responses; both rewind so their
      // handler rereads the header.
      if ((req.header >= 16) && (req.header <= 79)) {
        buf.setReadPos(cmdPos);  // seek to frame start
        return handleFrame(buf);
      } else if ((req.header >= 80) && (req.header <= 95)) {
        buf.setReadPos(cmdPos);  // seek to frame start
        return handleResponse(buf);
      } else if ((req.sub1 == 7) || (req.sub1 == 19)) {
        Conditional conditional = new Conditional();
        buf.readMessage(conditional);
        // When the conditional part is absent, sub1 19 goes to tryHandle while sub1 7 is dropped.
        if (!conditional.presentFor(req.sub1)) {
          switch (req.sub1) { case 19: tryHandle(buf); break; } }
      } else if (req.sub1 == 18) { tryHandle(buf); }
    }
    return false;
  }

  public boolean handleFrame(BufProcessor buf) {
    // Consumes the command short; only codes whose bits 4 to 7 equal 0x40's are parsed, and the
    // low nibble selects the field layout.
    boolean result = true; boolean handled = false; StatusItem item = null; int cmd = ByteReader.unsigned(buf.readShort((short)0));
    if ((cmd & 0xF0) == 64) {
      switch (cmd & 0xF) {
        case 0: {
          boolean on = buf.readByte((byte)0) == 1; item = new OnOffItem(network.getSelfId(), on); break; }
        case 2: {
          Wrapper.BytesOrInt field = new Wrapper.BytesOrInt(); buf.readMessage(field);
          item = new ValueItem(network.getSelfId(), field.mixed); break; }
        case 3: {
          // The bytes arrive in order: marker, red, green, blue, cool, warm; the marker tags the
          // single node of the rebuilt sequence.
          byte i = buf.readByte((byte)0); byte r = buf.readByte((byte)0); byte g = buf.readByte((byte)0); byte b = buf.readByte((byte)0); byte c = buf.readByte((byte)0); byte w = buf.readByte((byte)0);
          RgbcwProgram.RgbcwNode node = new RgbcwProgram.RgbcwNode().setRgb(r, g, b); node.cool = c; node.warm = w;
          RgbcwProgram sequence = new RgbcwProgram(0); sequence.nodes.add(new RgbcwProgram.MarkedNode(node, i));
          item = new RgbcwItem(network.getSelfId(), sequence); break; }
        // Unknown subcodes leave the item null, so report does nothing and false is returned.
        default: result = false;
      }
      report(item);
      handled = result;
    }
    return handled;
  }

  /**
   * Subclass hook for messages not handled here
   *
   * @param buf The incoming buffer
   * @return True if data is handled
   */
  public boolean tryHandle(BufProcessor buf) { return false; }

  public void requestStatus(int cmd) {
    if (getAddr() != null) {
      // First pushes a 0x80-byte zeroed request through the shared comm storage, then sends a
      // status command frame whose raw body is one byte set to 1.
      CommRequest request = new CommRequest(getAddr(), new byte[0x80]); CoreData.getInstance().commStorage.send(request);
      // Masking with 0xfffffff clears the sign bit, so the delay is always between 0 and 381 units
      // of the scheduler.
      Frame message = new Frame(); message.flags = Flags.makeCmd(cmd, true); message.rawBody = new byte[] { 1 };
      // send after a short random delay
      Random rnd = new Random(); TaskScheduler.instance().schedule(() -> sendCommand(message, 6, null), (rnd.nextInt() & 0xfffffff) % 382);
    }
  }

  /**
   * RGBCW state is reported through the delayed sender, which collapses rapid changes; a power
   * action cancels any pending RGBCW report before reporting on/off immediately.
   */
  void reportState(Action action) {
    if (action != null) { StatusItem item = null;
      if (action instanceof RGBCWContext) { rgbcwReporter.schedule((RGBCWContext)action); }
      else if (action instanceof PowerAction) { rgbcwReporter.cancel(); item = new OnOffItem(network.getSelfId(), ((PowerAction)action).power.isOn()); }
      else if (action instanceof LevelAction) { item = new ValueItem(network.getSelfId(), ((LevelAction)action).level); }
      if (item != null) { report(item); } } }

  /**
   * Unpaired devices poll status with command 3 on every tick.
   */
  @Override protected void onTick() { if (!conf.isPaired()) { requestStatus(3); } }
}
