/*
 * Runs the csrmesh2 model APIs over the BLUETOOTH bearer, connected to a StandInBridge that
 * answers as the mesh devices. Replies reach a handler on its own thread and go into a queue, so
 * the test thread blocks on that queue instead of idling a looper. next() takes replies strictly
 * in order, and reply() also matches the request id returned by each API call. The bridge keeps
 * the encrypted frames it received, which the cipher test checks. It can also be held to fill the
 * dispatcher's workers.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calterex.csrmesh2.ActionModelApi;
import com.calterex.csrmesh2.ConfigModelApi;
import com.calterex.csrmesh2.GroupModelApi;
import com.calterex.csrmesh2.LightModelApi;
import com.calterex.csrmesh2.MeshAction;
import com.calterex.csrmesh2.MeshService;
import com.calterex.csrmesh2.SensorModelApi;
import com.calterex.csrmesh2.SensorValue;
import com.calterex.csrmesh2.SensorValue.SensorType;
import com.calterex.csrmesh2.TimeModelApi;
import com.calterex.internal.mesh.client.api.model.LightSetLevelRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The model APIs over the BLUETOOTH bearer, answered by the stand-in bridge. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothBearerTest {
    /**
     * The same key is given to MeshDevice.connect and to PacketCipher in the cipher test.
     */
    private static final byte[] NETWORK_KEY = "0123456789abcdef".getBytes();
    /**
     * Given to the bridge and used again to compute the reset signature, so both sides hold the
     * same key.
     */
    private static final byte[] RESET_KEY = "reset".getBytes();

    private final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private StandInBridge bridge;

    @Before
    public void connect() {
        HandlerThread thread = new HandlerThread("replies");
        thread.start();
        // The handler runs on the HandlerThread, not the main looper, so replies arrive while the
        // test thread waits in poll.
        MeshService.getInstance().setHandler(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        MeshService.getInstance().setActiveBearer(MeshService.Bearer.BLUETOOTH);
        bridge = new StandInBridge(RESET_KEY);
        MeshDevice.connect(bridge, 0x8001, NETWORK_KEY);
    }

    private Bundle next(int what) throws InterruptedException {
        // Takes whatever reply comes next within 5 s. A reply of another kind fails the test
        // instead of being skipped.
        Message message = replies.poll(5, TimeUnit.SECONDS);
        assertNotNull("no reply " + what, message);
        assertEquals(what, message.what);
        return message.getData();
    }

    private Bundle reply(int what, int request) throws InterruptedException {
        Bundle data = next(what);
        assertEquals(request, data.getInt("MESHREQUESTID"));
        return data;
    }

    @Test
    public void lightLevelAndColourComeBackFromTheDevice() throws Exception {
        int request = LightModelApi.setLevel(5, 200, true);
        assertEquals(200, reply(207, request).getInt("Level"));
        // ARGB 0x80102030: alpha 0x80 comes back as Level, then red 0x10, green 0x20 and blue
        // 0x30.
        request = LightModelApi.setRgb(5, 0x80102030, 7, true);
        Bundle state = reply(207, request);
        assertEquals(5, state.getInt("DeviceIdSrc"));
        assertEquals(0x80, state.getInt("Level"));
        assertEquals(0x10, state.getInt("Red"));
        assertEquals(0x20, state.getInt("Green"));
        assertEquals(0x30, state.getInt("Blue"));
    }

    @Test
    public void groupSensorAndTimeQueries() throws Exception {
        // The set is answered with message 204, like the get that follows, which reads back group
        // id 0x4321.
        reply(204, GroupModelApi.setModelGroupId(6, 20, 1, 0, 0x4321));
        assertEquals(0x4321, reply(204, GroupModelApi.getModelGroupId(6, 20, 1)).getInt("GroupID"));
        assertEquals(4, reply(203, GroupModelApi.getNumberOfModelGroupIds(6, 20)).getInt("NumGroups"));

        SensorValue temperature = new SensorValue(SensorType.TYPE_3);
        // The encoded bytes are expected back unchanged from getValue, with the type kept.
        temperature.setEncodedValue(new byte[]{0x12, 0x01});
        reply(217, SensorModelApi.setValue(6, temperature, null, true));
        Bundle value = reply(217, SensorModelApi.getValue(6, SensorType.TYPE_3, null));
        SensorValue read = value.getParcelable("Value");
        assertEquals(SensorType.TYPE_3, read.getType());
        assertArrayEquals(new byte[]{0x12, 0x01}, read.getEncodedValue());
        assertEquals(Arrays.asList(3), reply(218, SensorModelApi.getTypes(6, SensorType.TYPE_1))
                .getIntegerArrayList("Types"));

        reply(232, TimeModelApi.setState(6, 30));
        assertEquals(30, reply(232, TimeModelApi.getState(6)).getInt("TimeInterval"));
    }

    @Test
    public void anActionTravelsInPiecesAndComesBackWhole() throws Exception {
        LightSetLevelRequest level = new LightSetLevelRequest();
        level.setLevel(50);
        long start = 1500000000L;
        // The action is sent to the bridge in pieces and is expected back whole from getAction,
        // still with its level of 50.
        assertEquals(3, reply(235, ActionModelApi.setAction(5, 3, new MeshAction(0x8003, level), start, 600, 4))
                .getInt("ActionId"));
        Bundle got = reply(234, ActionModelApi.getAction(5, 3));
        MeshAction action = got.getParcelable("Action");
        assertEquals(50, ((LightSetLevelRequest) action.getRestModelMessage()).getLevel());
        // Given a start time and a repeat time, the action reads back as ABSOLUTE_RECURRING.
        assertEquals(ActionModelApi.TIME_TYPE.ABSOLUTE_RECURRING, got.getInt("ACTIONTIMETYPE"));
        assertEquals(start, got.getLong("ACTIONSTARTTIME"));
        assertEquals(600L, got.getLong("ACTIONREPEATTIME"));
        // The status bitmask has bit id-1 set for each stored action: id 3 gives 1 << 2 = 4.
        assertEquals(1 << 2, reply(237, ActionModelApi.getStatus(5)).getInt("ActionIds"));
    }

    @Test
    public void packetsTravelEncryptedWithTheSessionKey() throws Exception {
        reply(207, LightModelApi.setLevel(7, 0x5a, true));
        // The bridge keeps the raw frames it received; the first one is the level command sent
        // above.
        byte[] frame = bridge.frames.get(0);
        Packet plain = new Packet(PacketCipher.decrypt(frame, NETWORK_KEY));
        assertEquals(7, plain.destination());
        assertEquals(LightModelBle.SET_LEVEL, plain.opcode());
        // The decrypted bytes differ from the frame, re-encrypting them reproduces the frame
        // exactly, and a different 16-byte key yields different bytes.
        assertFalse(Arrays.equals(plain.bytes(), frame));
        assertArrayEquals(frame, PacketCipher.encrypt(plain.bytes(), NETWORK_KEY));
        assertFalse(Arrays.equals(plain.bytes(), PacketCipher.decrypt(frame, "fedcba9876543210".getBytes())));
    }

    @Test
    public void resetSignatureFromTheDeviceHashResetsTheDevice() throws Exception {
        reply(207, LightModelApi.setLevel(9, 99, true));
        ConfigModelApi.discoverDevice(9);
        // The hash of device 9 is expected in the 202 reply.
        long hash = next(202).getLong("UUIDHASH64");
        assertEquals(StandInBridge.hashOf(9), hash);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(RESET_KEY, "HmacSHA256"));
        byte[] hashBytes = {9, 0, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11};
        // The signature is expected to be the first 8 bytes of HMAC-SHA256, under the reset key,
        // over these 8 bytes.
        assertArrayEquals(Arrays.copyOf(mac.doFinal(hashBytes), 8),
                ConfigModelApi.computeResetDeviceSignatureWithDeviceHash(hash, RESET_KEY));

        ConfigModelApi.resetDevice(9, hash, RESET_KEY);
        // After the reset, the device's level reads 0 even though it was set to 99.
        assertEquals(0, reply(207, LightModelApi.getState(9)).getInt("Level"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyResetKeyIsRefused() {
        ConfigModelApi.computeResetDeviceSignatureWithDeviceHash(1L, new byte[0]);
    }

    @Test
    public void aRequestQueuedWhileAllWorkersAreBusyIsAnsweredUnderItsOwnDevice() throws Exception {
        // Holding the bridge keeps each worker blocked inside it until release, so requests beyond
        // the worker count wait in the dispatcher.
        bridge.hold();
        int[] requests = new int[11];
        for (int device = 0; device < requests.length; device++)
            requests[device] = LightModelApi.getState(20 + device);
        // ten workers wait in the bridge, the eleventh request waits in the queue.
        while (MeshDevice.getInstance().dispatcher.pendingRequests.isEmpty())
            Thread.sleep(5);
        bridge.release();
        for (int i = 0; i < requests.length; i++) {
            Message message = replies.poll(5, TimeUnit.SECONDS);
            assertNotNull(message);
            int device = message.getData().getInt("DeviceIdSrc");
            // Replies may come in any order. Each is checked against the request id of its own
            // device; for example, DeviceIdSrc 30 is checked against requests[10], the queued one.
            assertEquals(requests[device - 20], message.getData().getInt("MESHREQUESTID"));
        }
    }
}
