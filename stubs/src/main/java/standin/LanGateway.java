/*
 * Stand-in for a LAN gateway and the devices behind it (a light, a socket, a curtain, a door sensor
 * and an IR blaster), the devices that com.ws.up.base.comm (NetManager, LanComm, CommNetworkDetectors)
 * and com.ws.up.frame.devices (BaseDevice, ProtocolDevice) talk to over UDP. It answers the app's own
 * packets, read and written with the app's codec classes (Message2.UdpPacket, LengthFramed,
 * Conditional, IdHello, DeviceInfo, ReportInfo, ...):
 * - discovery: a probe (kind 0) is answered with a role (kind 1), a query (kind 2) with device info
 *   (kind 3): by the gateway, and by each device from its own UDP address (as LAN devices are found
 *   through the gateway); a join (kind 0x0a, ReportInfo carrying the network keys) with kind 0x0b
 *   and the joined id; from the join on, the keys decode and encode the packets.
 * - commands to a device (sent to its own address, or to the gateway's with the device's node or
 *   target id, or short id, in the header): frames (power,
 *   colour node, timer, group, scene, IR key, status query) are answered with the 0x40|type status
 *   frame; wrapped requests (message id 6: power, colour program, group, level, scene, timer, raw IR
 *   code, delta) and IR codes (message id 0x12) with the next message id and a zero Conditional;
 *   a group slot read (message id 0x12, ExtInfo kind 3) with the short ids in its 10 slots.
 * - link: link info to the gateway (message id 26, LinkInfo with ssid and password) is kept
 *   (wifiSsid, wifiPassword) and answered with message id 27 and a zero Conditional; from then on
 *   the gateway's device info carries that Wi-Fi (tlv 260, KeyPairField).
 * - state: each device keeps power, level, colour, position, tag values and the IR codes it sent;
 *   setTag() changes a tag and pushes the TLV report (code 0x5A, tags as LongTlv) to the app.
 * - timers: a device keeps a table of 48 schedule slots (frame 8: a read with the reset schedule
 *   answers 0xFF, the day and the 6-byte slot map; a read of one slot answers its schedule; a write
 *   stores the schedule in its slot, and an empty disabled one clears the slot); a wrapped timer
 *   (message id 6, type 1: a slot and an AlarmEntry, as the countdowns send it) is kept in its slot,
 *   and at its end time the wrapped request its entry carries (e.g. power off) is carried out; a
 *   disabled entry empties the slot.
 *
 * Settings: ws.lan.peer.port (where the app sends discovery, and where this gateway listens; default
 * 18188) and ws.lan.gateway.host (the address it binds; default 127.0.0.1).
 * Start: new LanGateway(gatewayId, networkId).withDefaultDevices().start(), or main() with the app's
 * classes on the class path.
 */
package standin;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.Message2;
import com.ws.up.base.protocol.Message2.Conditional;
import com.ws.up.base.protocol.Message2.LengthFramed;
import com.ws.up.base.protocol.Message2.UdpPacket;
import com.ws.up.base.protocol.Message2.Wrapper.RgbcwProgram;
import com.ws.up.base.protocol.Messages;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog;
import com.ws.up.frame.network.DeviceTimers.KeyRecord;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LanGateway implements Closeable {
    public enum Kind { LIGHT, SOCKET, CURTAIN, DOOR_SENSOR, IR_BLASTER }

    /** A device behind the gateway and the state it keeps. */
    public static class Device {
        public final Kind kind;
        public final UniId id;
        public final int shortId;
        public final int devType;
        public volatile boolean on;
        /** Outlet bits of a socket (bit 0 for a single outlet). */
        public volatile int outlets;
        public volatile int level;
        /** Curtain position, 0 (closed) to 100 (open). */
        public volatile int position;
        /** Colour: index, red, green, blue, cool, warm. */
        public final byte[] rgbcw = new byte[6];
        public final Map<Integer, Long> tags = new ConcurrentHashMap<>();
        public final Map<Integer, Integer> groups = new ConcurrentHashMap<>();
        /** IR codes sent: frame keys, brand/code pairs and raw codes, as received. */
        public final List<byte[]> irSent = new CopyOnWriteArrayList<>();
        public volatile int scene = -1, timer = -1;
        /** Timer slots by position: the 7 schedule bytes (position and enabled flag, repeat days, h, m, s, cmd, args). */
        public final Map<Integer, byte[]> timers = new ConcurrentHashMap<>();
        /** Wrapped timers (type 1) by their slot: the AlarmItem as received (slot, AlarmEntry), kept until carried out. */
        public final Map<Integer, byte[]> alarms = new ConcurrentHashMap<>();
        private DatagramSocket socket;

        /** The device's own UDP port. */
        public int port() { return socket.getLocalPort(); }

        public Device(Kind kind, UniId id, int shortId) {
            this.kind = kind;
            this.id = id;
            this.shortId = shortId;
            switch (kind) {
                case LIGHT: devType = DeviceCatalog.LightType.lightRgbcw; break;
                case SOCKET: devType = DeviceCatalog.PowerSocketType.plug; break;
                case CURTAIN: devType = DeviceCatalog.SmartHomeType.curtain; break;
                case DOOR_SENSOR: devType = DeviceCatalog.SensorType.doorSensor; break;
                default: devType = DeviceCatalog.DeviceTypeIds.irRemote; break;
            }
        }

        /** Power byte: a socket's outlet mask, a curtain's open (1), pause (3) or close (0). */
        void power(int state, int mask) {
            if (kind == Kind.CURTAIN) {
                if (state == 1) position = 100;
                else if (state == 0) position = 0;
                on = position > 0;
            } else if (mask != 0) {
                outlets = (outlets & ~mask) | (state & mask);
                on = outlets != 0;
            } else {
                on = state != 0;
                outlets = on ? 1 : 0;
            }
        }

        /** Level: a curtain reads its position from the top byte (progress << 24). */
        void level(int value) {
            if (kind == Kind.CURTAIN) position = Math.max(0, Math.min(100, value >>> 24));
            else level = value;
        }

        int value() { return kind == Kind.CURTAIN ? position : level; }
    }

    private final UniId gatewayId;
    private final UniId networkId;
    private final Map<UniId, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, KeyRecord> keys = new ConcurrentHashMap<>();
    private volatile SocketAddress lastPeer;
    private volatile byte[] lastUak, lastGlk;
    /** The Wi-Fi the gateway was told to join (link info, message id 26), or null. */
    public volatile String wifiSsid, wifiPassword;
    private DatagramSocket socket;
    private InetAddress host;
    /** Carries out the wrapped timers when they are due. */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lan-gateway-timers");
        t.setDaemon(true);
        return t;
    });

    public LanGateway(UniId gatewayId, UniId networkId) {
        this.gatewayId = gatewayId;
        this.networkId = networkId;
    }

    public Device add(Kind kind, UniId id, int shortId) throws SocketException {
        Device device = new Device(kind, id, shortId);
        devices.put(id, device);
        if (socket != null) listen(device.socket = new DatagramSocket(new InetSocketAddress(host, 0)), device);
        return device;
    }

    public Device device(UniId id) { return devices.get(id); }

    /** One device of each kind, short ids 1 to 5, ids made from the gateway's. */
    public LanGateway withDefaultDevices() throws SocketException {
        int n = 1;
        for (Kind kind : Kind.values()) {
            add(kind, new UniId.ShrunkUniId(0x0100000000000000L | (gatewayId.hashCode() & 0xFFFF) << 8 | n).toUniId(), n);
            n++;
        }
        return this;
    }

    /** Keys the gateway would learn when it joins (the network's GLK and UAK). */
    public void setKeys(KeyRecord... records) {
        for (KeyRecord key : records) if (key != null) keys.put(key.keyId, key);
    }

    public int port() { return socket.getLocalPort(); }

    public LanGateway start() throws SocketException {
        try {
            host = InetAddress.getByName(System.getProperty("ws.lan.gateway.host", "127.0.0.1"));
        } catch (java.net.UnknownHostException e) {
            throw new SocketException(e.toString());
        }
        listen(socket = new DatagramSocket(new InetSocketAddress(host, Integer.getInteger("ws.lan.peer.port", 18188))), null);
        for (Device device : devices.values())
            listen(device.socket = new DatagramSocket(new InetSocketAddress(host, 0)), device);
        return this;
    }

    /** Reads the packets that reach the gateway's socket (own == null) or a device's. */
    private void listen(DatagramSocket via, Device own) {
        Thread loop = new Thread(() -> {
            byte[] data = new byte[512];
            while (!via.isClosed()) {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                try {
                    via.receive(packet);
                    handle(Arrays.copyOf(data, 512), packet.getSocketAddress(), via, own);
                } catch (Exception e) {
                    if (!via.isClosed()) e.printStackTrace();
                }
            }
        }, "lan-gateway");
        loop.setDaemon(true);
        loop.start();
    }

    @Override
    public void close() {
        if (socket != null) socket.close();
        for (Device device : devices.values()) if (device.socket != null) device.socket.close();
        clock.shutdownNow();
    }

    /** Changes a tag of the device and reports the device's tags to the last peer that spoke. */
    public void setTag(Device device, int tag, long value) {
        device.tags.put(tag, value);
        SocketAddress to = lastPeer;
        if (to == null) return;
        Messages.DynamicMessage tlvs = new Messages.DynamicMessage();
        for (Map.Entry<Integer, Long> e : device.tags.entrySet())
            tlvs.fields.put(e.getKey(), new Message2.LongTlv(e.getKey(), e.getValue()));
        LengthFramed report = new LengthFramed();
        report.header = 0x5A; // a broadcast report (>= 88) of kind 2: TLVs
        report.compact = true;
        report.body = tlvs;
        send(to, device.socket, device, report, lastUak, lastGlk);
    }

    private void handle(byte[] data, SocketAddress from, DatagramSocket via, Device own) {
        UdpPacket request = new UdpPacket();
        request.framed = new LengthFramed();
        String uakId = new String(data, 4, 4, StandardCharsets.ISO_8859_1);
        KeyRecord uak = keys.get(uakId), glk = null;
        for (KeyRecord key : keys.values()) if (key.keyId.startsWith("GLK")) glk = key;
        if (uak != null) request.setRandKey(uak);
        if (glk != null) request.setNetKey(glk);
        BufProcessor buf = new BufProcessor(data, 0);
        try {
            buf.readMessage(request);
        } catch (RuntimeException alien) {
            return;
        }
        lastPeer = from;
        LengthFramed frame = request.framed;
        if (!frame.compact && (frame.sub1 == 0 || frame.sub1 == 2)) {
            if (own == null) {
                discovery(from, via, null, frame);
                for (Device device : devices.values()) discovery(from, device.socket, device, frame);
            } else discovery(from, via, own, frame);
        } else if (!frame.compact && frame.sub1 == 0x0a) {
            join(buf);
            Message2.UniIdField id = new Message2.UniIdField();
            id.uniId = own != null ? own.id : gatewayId;
            sendAck(from, via, own, frame, 0x0b, id, null, null);
        } else {
            Device device = own != null ? own : target(request.header);
            if (own == null && !frame.compact && frame.sub1 == 26) {   // link info to the gateway itself
                int at = buf.getReadPos();
                link(from, via, request, frame, Arrays.copyOfRange(data, at, at + (frame.size & 0xFF)));
                return;
            }
            // a device answers requests: frames other than states (0x40|n) and even message ids
            if (device == null || (frame.compact ? (frame.header & 0xF0) == 0x40 : (frame.sub1 & 1) == 1)) return;
            lastUak = request.uak;
            lastGlk = request.header.glk;
            // the body ends where the padding of the payload (rtc, frame, body) starts
            int end = buf.getReadPos() + (frame.compact
                    ? (request.payloadLength & 0xFFFF) - (request.padding & 0xFF) - 4 - 2
                    : (frame.size & 0xFF));
            byte[] body = Arrays.copyOfRange(data, buf.getReadPos(), Math.max(buf.getReadPos(), end));
            if (frame.compact) command(from, via, request, frame, device, body);
            else request(from, via, request, frame, device, body);
        }
    }

    /** Link info (message id 26, LinkInfo kind 1: WifiInfo2) to the gateway: it keeps the Wi-Fi and acks with 27. */
    private void link(SocketAddress from, DatagramSocket via, UdpPacket request, LengthFramed frame, byte[] body) {
        Message2.LinkInfo link = new Message2.LinkInfo();
        new BufProcessor(Arrays.copyOf(body, body.length + 1), 0).readMessage(link);
        if (link.body instanceof Message2.WifiInfo2) {
            Message2.WifiInfo2 wifi = (Message2.WifiInfo2) link.body;
            wifiPassword = new String(wifi.psw.bytes, StandardCharsets.UTF_8);
            wifiSsid = new String(wifi.ssid.bytes, StandardCharsets.UTF_8);
        }
        sendAck(from, via, null, frame, frame.sub1 + 1, null, request.uak, request.header.glk);
    }

    /** The role (to a probe, kind 0) or the device info (to a query, kind 2) of the gateway or a device. */
    private void discovery(SocketAddress to, DatagramSocket via, Device device, LengthFramed frame) {
        if (frame.sub1 == 0) {
            Message2.IdHello hello = new Message2.IdHello();
            hello.protVer = 0x10;
            hello.role = (byte) (device != null ? 3 : 1);
            hello.myId = device != null ? device.id : gatewayId;
            hello.netId = keys.isEmpty() ? new UniId(0L, 0L) : networkId;
            hello.shortId = (short) (device != null ? device.shortId : 0);
            sendAck(to, via, device, frame, 1, hello, null, null);
        } else {
            Message2.DeviceInfo info = new Message2.DeviceInfo();
            info.devType = (short) (device != null ? device.devType : DeviceCatalog.DeviceTypeIds.gateway);
            info.shortId = (short) (device != null ? device.shortId : 0);
            info.fwVer = 0x0100;
            if (device == null && wifiSsid != null)   // the Wi-Fi it links to (tlv 260: WifiInfo2 ssid, psw)
                info.tlvs.fields.put(260, new Messages.KeyPairField(wifiSsid.getBytes(StandardCharsets.UTF_8),
                        wifiPassword.getBytes(StandardCharsets.UTF_8)));
            sendAck(to, via, device, frame, 3, info, null, null);
        }
    }

    /** The join hands the gateway the network's keys (tag = key id, value = key bytes). */
    private void join(BufProcessor buf) {
        Message2.ReportInfo report = new Message2.ReportInfo();
        buf.readMessage(report);
        Message2.TlvBase field = report.tlvs.fields.get(262);
        if (!(field instanceof Messages.ValueField)) return;
        for (Message2.TlvEntry entry : ((Messages.ValueField) field).value.entries) {
            KeyRecord key = new KeyRecord(networkId);
            key.keyId = new String(entry.tag, StandardCharsets.ISO_8859_1);
            key.keyBytes = entry.value.bytes;
            keys.put(key.keyId, key);
        }
    }

    private Device target(UdpPacket.Header header) {
        for (Device device : devices.values()) {
            if (device.id.equals(header.nodeId) || device.id.equals(header.targetId)) return device;
        }
        for (Device device : devices.values()) {
            if (device.shortId == header.gatewayShortId || device.shortId == header.targetShortId) return device;
        }
        return null;
    }

    /** A frame: the low nibble of its command is the type, 0x5n asks for state n. */
    private void command(SocketAddress from, DatagramSocket via, UdpPacket request, LengthFramed frame, Device device, byte[] body) {
        int cmd = frame.header & 0xFF, type = cmd & 0x0F;
        boolean query = (cmd & 0xF0) == 0x50;
        if (!query) {
            switch (type) {
                case 0: device.power(at(body, 0), at(body, 1)); break;
                case 3: // fade, red, green, blue, cool, warm, marker
                    device.rgbcw[0] = (byte) at(body, 6);
                    for (int i = 1; i < 6; i++) device.rgbcw[i] = (byte) at(body, i);
                    device.on = true;
                    break;
                case 5: device.irSent.add(body); break;
                case 6: device.scene = at(body, 0); break;
                case 7: device.timer = at(body, 0); break;
                case 8: if ((cmd & 0xF0) == 0x20) storeTimer(device, body); break;
                default: break;
            }
        }
        LengthFramed reply = new LengthFramed();
        reply.header = (short) (0x40 | type);
        reply.compact = true;
        Message2.Frame state = new Message2.Frame();
        state.rawBody = type == 8 && (cmd & 0xF0) == 0x30 ? readTimers(device, body) : state(device, type);
        reply.body = state;
        send(from, via, device, reply, request.uak, request.header.glk);
    }

    /** A schedule written into its slot; an empty, disabled one clears the slot. */
    private static void storeTimer(Device device, byte[] body) {
        byte[] schedule = Arrays.copyOf(body, 7);
        int position = schedule[0] & 0x3F;
        boolean empty = (schedule[0] & 0x80) == 0;
        for (int i = 1; i < 7; i++) empty &= schedule[i] == 0;
        if (empty) device.timers.remove(position);
        else device.timers.put(position, schedule);
    }

    /** The slot map (to the reset schedule, position flags 0xFF) or the schedule in one slot. */
    private static byte[] readTimers(Device device, byte[] body) {
        int flags = at(body, 0);
        if (flags == 0xFF) {
            byte[] map = new byte[8];
            map[0] = (byte) 0xFF;
            map[1] = (byte) java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
            for (int position : device.timers.keySet()) map[2 + position / 8] |= (byte) (0x80 >> (position % 8));
            return map;
        }
        byte[] schedule = device.timers.get(flags & 0x3F);
        return schedule != null ? schedule.clone() : new byte[]{(byte) (flags & 0x3F), 0, 0, 0, 0, 0, 0};
    }

    /** The 0x40|type status frame body: power byte, variant 1 + value, or index and channels. */
    private static byte[] state(Device device, int type) {
        switch (type) {
            case 0: return new byte[]{(byte) (device.on ? 1 : 0)};
            case 2: {
                int v = device.value();
                return new byte[]{1, (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
            }
            case 3: return device.rgbcw.clone();
            default: return new byte[0];
        }
    }

    /** A wrapped request (id 6: Wrapper type + payload) or an IR code (id 0x12: ExtInfo); from null: a timer's, unanswered. */
    private void request(SocketAddress from, DatagramSocket via, UdpPacket request, LengthFramed frame, Device device, byte[] body) {
        BufProcessor in = new BufProcessor(Arrays.copyOf(body, body.length + 1), 0);
        Message2.Wrapper.IntField value = null;
        if (frame.sub1 == 6 && body.length > 0) {
            int type = body[0] & 0xFF;
            in.skip(1);
            switch (type) {
                case 0: device.power(at(body, 1), at(body, 2)); break;
                case 1: alarm(device, Arrays.copyOfRange(body, 2, body.length)); break;   // ExtGroup kind 1: an AlarmItem
                case 3: {
                    RgbcwProgram program = new RgbcwProgram(0);
                    in.readMessage(program);
                    if (!program.nodes.isEmpty()) {
                        RgbcwProgram.RgbcwNode node = program.nodes.get(program.nodes.size() - 1);
                        byte[] c = {0, node.red, node.green, node.blue, node.cool, node.warm};
                        System.arraycopy(c, 0, device.rgbcw, 0, 6);
                        device.on = true;
                    }
                    break;
                }
                case 4: device.groups.put(at(body, 1), at(body, 2) << 8 | at(body, 3)); break;
                case 5:
                    if (body.length == 5) device.level(in.readInt(0));
                    else device.irSent.add(Arrays.copyOfRange(body, 2, body.length)); // BytesOrInt: variant, code
                    break;
                case 6: device.scene = at(body, 1); break;
                case 7: device.timer = at(body, 1); break;
                default:
                    if (type >= 128 && body.length == 5) device.level(device.value() + in.readInt(0));
                    break;
            }
            if (type == 4 || type == 5 || type >= 128) {
                value = new Message2.Wrapper.IntField();
                value.value = device.value();
            }
        } else if (frame.sub1 == 0x12 && at(body, 0) == 3) {   // ExtInfo kind 3: the group slots, 0 when empty
            Message2.ExtInfo.ExtInfoEmpty slots = new Message2.ExtInfo.ExtInfoEmpty();
            for (int i = 0; i < GROUP_SLOTS; i++) slots.shorts.items.add((short) (int) device.groups.getOrDefault(i, 0));
            sendAck(from, via, device, frame, frame.sub1 + 1, slots, request.uak, request.header.glk);
            return;
        } else if (frame.sub1 == 0x12) {
            device.irSent.add(Arrays.copyOfRange(body, 1, body.length));
        }
        if (from != null) sendAck(from, via, device, frame, frame.sub1 + 1, value, request.uak, request.header.glk);
    }

    /**
     * A wrapped timer (slot, AlarmEntry: id, kind, start and end time in s, days, flags, a blob holding a
     * wrapped request): kept in its slot, and its request carried out (unanswered) at the end time, if the
     * slot still holds it then; a disabled entry (kind 0) empties the slot.
     */
    private void alarm(Device device, byte[] item) {
        int slot = at(item, 0);
        if (at(item, 3) != 1) {
            device.alarms.remove(slot);
            return;
        }
        device.alarms.put(slot, item);
        long due = (new BufProcessor(item, 8).readInt(0) & 0xFFFFFFFFL) * 1000L;
        clock.schedule(() -> {
            if (!device.alarms.remove(slot, item)) return;
            byte[] command = Arrays.copyOfRange(item, 16, 16 + at(item, 14) - 1);   // the blob: length, type, bytes
            LengthFramed framed = new LengthFramed();
            new BufProcessor(command, 0).readMessage(framed);
            request(null, null, null, framed, device, Arrays.copyOfRange(command, 4, 4 + framed.size));
        }, Math.max(0, due - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    /** Group slots a device has (the app's default count for a device record). */
    private static final int GROUP_SLOTS = 10;

    private static int at(byte[] body, int i) { return i < body.length ? body[i] & 0xFF : 0; }

    /** The reply to a request: its sequence, the next message id, a zero Conditional and the body. */
    private void sendAck(SocketAddress to, DatagramSocket via, Device device, LengthFramed request, int id,
                         Message2 body, byte[] uak, byte[] glk) {
        Conditional ok = new Conditional();
        ok.nested = body;
        LengthFramed reply = new LengthFramed();
        reply.header = request.header;
        reply.sub1 = (short) id;
        reply.body = ok;
        send(to, via, device, reply, uak, glk);
    }

    /** Sends a frame of the device (or the gateway) through via, under the keys the request came with. */
    private void send(SocketAddress to, DatagramSocket via, Device device, LengthFramed frame, byte[] uak, byte[] glk) {
        UdpPacket packet = new UdpPacket();
        KeyRecord randKey = uak != null ? keyOf(uak) : null;
        UniId zero = new UniId(0L, 0L);
        // a packet under a UAK names the key's network as its gateway id
        packet.setIds(randKey != null ? randKey.networkId : zero, device != null ? device.id : gatewayId,
                device != null ? device.shortId : 0, zero, -1);
        packet.setRandKey(randKey);
        if (glk != null) packet.setNetKey(keyOf(glk));
        packet.framed = frame;
        byte[] out = new byte[384];
        BufProcessor buf = new BufProcessor(out, 0);
        buf.writeMessage(packet);
        try {
            via.send(new DatagramPacket(out, buf.getWritePos(), to));
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    private KeyRecord keyOf(byte[] id) {
        return keys.get(new String(id, StandardCharsets.ISO_8859_1));
    }

    public List<Device> devices() { return new ArrayList<>(devices.values()); }

    public static void main(String[] args) throws Exception {
        LanGateway gateway = new LanGateway(new UniId.ShrunkUniId(0x0100000000000901L).toUniId(),
                new UniId(0L, 0L)).withDefaultDevices().start();
        System.out.println("LAN gateway stand-in on UDP port " + gateway.port());
        Thread.currentThread().join();
    }
}
