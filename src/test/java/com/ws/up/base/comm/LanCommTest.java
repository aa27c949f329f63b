/*
 * Sends real UDP traffic from `CommManager` through a `LanComm` bound to loopback to a
 * `LanGateway` running on its own ports. `setUp` points `CoreData` and `PortableOrm` at the test
 * application, sets a free port in the "ws.lan.peer.port" system property before the gateway and
 * channel are created, and requires the channel to reach state 3 before any test runs. One test
 * sends a status query to a light and decodes the reply from the same buffer; the other uses
 * `silentJoin` to start a join toward a socket that never answers and counts the datagrams it
 * receives. `silentJoin` is also used by `LanGatewayTest`.
 */
package com.ws.up.base.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ws.up.base.protocol.Message2;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.PortableOrm;
import android.os.Looper;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.LanGateway;
import standin.LoopbackWifi;

/** A request through CommManager over a LAN link to a light of the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LanCommTest {
    /**
     * The gateway is started with this id as its second argument and `config.lanId` takes the same
     * id, so the channel and the gateway share one LAN id.
     */
    private static final UniId LAN = new UniId.ShrunkUniId(0x0100000000000777L).toUniId();

    private LanGateway gateway;
    private CommManager manager;
    private LanComm lan;
    private DeviceTimers.RouteConfig config;

    @Before public void setUp() throws Exception {
        CoreData.application = RuntimeEnvironment.getApplication();
        PortableOrm.appContext = CoreData.application;
        System.setProperty("ws.lan.peer.port", "" + LoopbackWifi.freePort());
        gateway = new LanGateway(new UniId.ShrunkUniId(0x0100000000000901L).toUniId(), LAN).withDefaultDevices().start();
        manager = new CommManager(new CommManager.StateListener(), new UniId(0L, 0L));
        config = DeviceTimers.RouteConfig.createGlobalLan();
        config.lanId = LAN;
        config.lanType = 2;
        lan = LoopbackWifi.open(manager, config);
        assertEquals(3, lan.getState().getValue());
    }

    @After public void tearDown() {
        // The channel is closed before the gateway so that no traffic from it is left without a
        // receiver.
        lan.close();
        gateway.close();
    }

    @Test public void submittedQueryGetsTheLightsStateBack() throws Exception {
        LanGateway.Device light = null;
        // Takes the last LIGHT among the default devices, and fails with a null pointer if there
        // is none.
        for (LanGateway.Device d : gateway.devices()) if (d.kind == LanGateway.Kind.LIGHT) light = d;
        // Switching the light on is what makes the reply's state byte 1 below.
        light.on = true;
        // The address is the light's own loopback port, and `findLink` must already find a link
        // for it.
        CommAddr addr = new CommAddr(light.port(), LoopbackWifi.LOOPBACK, 2).init(light.id, LAN);
        assertNotNull(manager.findLink(addr));

        // a status query frame (0x50: state 0, power) in a plain (CRC only) record
        Message2.UdpPacket packet = new Message2.UdpPacket();
        packet.framed = new Message2.LengthFramed();
        packet.framed.header = 0x50;
        packet.framed.body = new Message2.Frame();
        CommRequest request = new CommRequest(addr, new byte[128]);
        // `forward` writes the packet into the 128-byte buffer at offset 0 and returns its length,
        // which becomes the request length.
        request.length = packet.forward(request.data, 0);

        CountDownLatch replied = new CountDownLatch(1);
        AtomicReference<Integer> status = new AtomicReference<>();
        // Completion is reported through `onFailed`, and code 0 is the expected outcome once the
        // reply arrives; the latch waits up to 5 s on the network thread.
        assertTrue(manager.submit(request, new CommLink.SendListener() {
            @Override public void onFailed(CommRequest msg, int code) {
                status.set(code);
                replied.countDown();
            }
        }));
        assertTrue(replied.await(5, TimeUnit.SECONDS));
        assertEquals(0, (int) status.get());

        Message2.UdpPacket reply = new Message2.UdpPacket();
        reply.framed = new Message2.LengthFramed();
        Message2.Frame state = new Message2.Frame();
        state.rawBody = new byte[1];
        reply.framed.body = state;
        // The reply is decoded from the request's own buffer, so completion must have written the
        // received bytes back into `request.data`.
        reply.backward(request.data, 0);
        assertEquals(0x40, reply.framed.header);
        assertEquals(1, state.rawBody[0]);
    }

    /** The join, in a place (network), of a device at the silent socket's port that never answers. */
    static CommNetworkDetectors.RoleDetectInfo silentJoin(CommManager manager, LanComm lan, DeviceTimers.RouteConfig config,
                                                          UniId network, DatagramSocket silent) {
        UniId dev = new UniId.ShrunkUniId(0x0100000000000555L).toUniId();
        // Addressing the device at the silent socket's port means every datagram sent to it lands
        // in that socket and is never answered.
        CommAddr addr = new CommAddr(silent.getLocalPort(), LoopbackWifi.LOOPBACK, 2).init(dev, config.lanId);
        assertNotNull(manager.findLink(addr));
        Message2.IdHello hello = new Message2.IdHello();
        hello.myId = dev;
        DeviceTimers.Device role = new DeviceTimers.Device(network);
        role.devId = dev;
        // Combines the network, the route config, peer info built from a hello carrying the device
        // id, and a role for that same device id.
        return new CommNetworkDetectors.RoleDetectInfo(network, config,
                new CommNetworkDetectors.PeerDeviceLowInfo(lan, hello, new Message2.DeviceInfo(), 1, addr), role);
    }

    @Test public void joinThatIsNeverAnsweredIsSentTenTimesThenFails() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByAddress(LoopbackWifi.LOOPBACK))) {
            // The 1 s timeout ends the receive loop once sending stops.
            silent.setSoTimeout(1000);
            CommNetworkDetectors.RoleDetectInfo detect = silentJoin(manager, lan, config, LAN, silent);
            AtomicReference<Boolean> joined = new AtomicReference<>();
            manager.connListeners.add(new CommNetworkDetectors.DetectorListener() {
                @Override public void onDetectInfo(CommNetworkDetectors.DetectInfo info, boolean matched) {
                    joined.set(matched);
                }
            });

            // `isMatched` returning true starts the join.
            assertTrue(manager.ticker.isMatched(detect));
            // Advancing the main looper 20 s of virtual time runs every scheduled resend at once,
            // while the datagrams queue in the socket.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
            int sent = 0;
            try {
                // The cap of 20 lets more than 10 sends show up as a failure, while the first 1 s
                // gap ends the count.
                while (sent < 20) {
                    silent.receive(new DatagramPacket(new byte[512], 512));
                    sent++;
                }
            } catch (SocketTimeoutException done) {
                // all sent
            }
            assertEquals(10, sent);
            // After the last resend the listener must receive matched = false.
            assertEquals(Boolean.FALSE, joined.get());
        }
    }
}
