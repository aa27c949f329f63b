package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A LAN link over UDP on 127.0.0.1; the test's own socket plays the device. */
@RunWith(RobolectricTestRunner.class)
public class LanCommTest {
    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    private static final UniId LAN = new UniId.ShrunkUniId(0x0100000000000777L).toUniId();
    private static final UniId DEV = new UniId.ShrunkUniId(0x0100000000000888L).toUniId();

    private DatagramSocket peer;
    private CommManager manager;
    private LanComm lan;

    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByAddress(LOOPBACK))) {
            return s.getLocalPort();
        }
    }

    @Before public void setUp() throws Exception {
        CoreData.application = RuntimeEnvironment.getApplication();
        peer = new DatagramSocket(0, InetAddress.getByAddress(LOOPBACK));
        peer.setSoTimeout(5000);
        System.setProperty("ws.lan.peer.port", "" + peer.getLocalPort());
        manager = new CommManager(new CommManager.StateListener(), new UniId(0L, 0L));

        DeviceTimers.RouteConfig config = DeviceTimers.RouteConfig.createGlobalLan();
        config.lanId = LAN;
        config.lanType = 2;
        CommLan.BssidInfo bssid = new CommLan.BssidInfo();
        bssid.uniId = LAN;
        bssid.hostAddr = new CommAddr(new CommAddr.IpAddr(freePort(), LOOPBACK), 2);
        bssid.broadcastAddr = new CommAddr(new CommAddr.IpAddr(0, LOOPBACK), 2);
        lan = ((NetManager) manager.channelOf(config)).createLan(config, bssid);
        for (int i = 0; i < 100 && lan.getState().getValue() != 3; i++) Thread.sleep(50);
        assertEquals(3, lan.getState().getValue());
    }

    @After public void tearDown() {
        lan.close();
        peer.close();
    }

    private DatagramPacket receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        peer.receive(p);
        return p;
    }

    @Test public void submittedRequestGetsTheDevicesReply() throws Exception {
        CommAddr device = new CommAddr(peer.getLocalPort(), LOOPBACK, 2).init(DEV, LAN);
        assertNotNull(manager.findLink(device));
        CommRequest request = new CommRequest(device, new byte[64], 4);
        System.arraycopy("ping".getBytes(), 0, request.data, 0, 4);
        CountDownLatch replied = new CountDownLatch(1);
        AtomicReference<Integer> status = new AtomicReference<>();
        assertTrue(manager.submit(request, new CommLink.SendListener() {
            @Override public void onFailed(CommRequest msg, int code) {
                status.set(code);
                replied.countDown();
            }
        }));

        DatagramPacket got = receive();
        assertEquals("ping", new String(got.getData(), 0, got.getLength()));
        peer.send(new DatagramPacket("pong!".getBytes(), 5, got.getSocketAddress()));

        assertTrue(replied.await(5, TimeUnit.SECONDS));
        assertEquals(0, (int) status.get());
        assertEquals("pong!", new String(request.data, 0, request.length));
    }

    /** A reply: the record framing kind, then a zero result and the body. */
    private void answer(DatagramPacket to, int kind, Message2 body) throws Exception {
        Message2.Conditional ok = new Message2.Conditional();
        ok.nested = body;
        Message2.UdpPacket record = new Message2.UdpPacket();
        record.framed = new Message2.LengthFramed();
        record.framed.header = (short) 0x8181;
        record.framed.sub1 = (short) kind;
        record.framed.body = ok;
        byte[] buf = new byte[384];
        int len = record.forward(buf, 0);
        peer.send(new DatagramPacket(buf, len, to.getSocketAddress()));
    }

    @Test public void discoveryFindsTheAnsweringGateway() throws Exception {
        AtomicReference<CommNetworkDetectors.DeviceLowInfo> found = new AtomicReference<>();
        CountDownLatch seen = new CountDownLatch(1);
        manager.connListeners.add(new CommNetworkDetectors.DetectorListener() {
            @Override public void onDeviceFound(CommNetworkDetectors.DeviceLowInfo info) {
                found.set(info);
                seen.countDown();
            }
        });
        assertTrue(manager.scan(8000L));

        DatagramPacket probe = receive();
        Message2.UdpPacket record = new Message2.UdpPacket();
        record.framed = new Message2.LengthFramed();
        record.backward(probe.getData(), 0);
        assertEquals(0, record.framed.sub1);

        Message2.IdHello hello = new Message2.IdHello();
        hello.protVer = 0x10;
        hello.role = 1;
        hello.myId = DEV;
        hello.netId = LAN;
        answer(probe, 1, hello);
        Message2.DeviceInfo info = new Message2.DeviceInfo();
        info.devType = 0x21;
        answer(probe, 3, info);

        assertTrue(seen.await(5, TimeUnit.SECONDS));
        assertEquals(DEV, found.get().devId);
        assertEquals(0x21, ((CommNetworkDetectors.PeerDeviceLowInfo) found.get()).repInfo.devType);
    }
}
