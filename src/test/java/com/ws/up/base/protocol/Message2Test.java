/*
 * Round-trips Message2 and Messages encodings by writing with forward or toBytes and reading back
 * with backward or parse into new objects. roundTrip also checks that the reader consumes exactly
 * as many bytes as the writer produced. The last test builds a UdpPacket with and without the GLK1
 * and UAK1 keys. It checks the body and header fields after decoding, and checks that flipping one
 * bit of the last byte makes decoding throw a crc error.
 */
package com.ws.up.base.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ws.up.base.protocol.Message2.IdHello;
import com.ws.up.base.protocol.Message2.LengthFramed;
import com.ws.up.base.protocol.Message2.LongTlv;
import com.ws.up.base.protocol.Message2.Timestamp;
import com.ws.up.base.protocol.Message2.UdpPacket;
import com.ws.up.base.protocol.Messages.DynamicMessage;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers.KeyRecord;
import com.ws.utils.Util;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Message2Test {
    private static final UniId NET = new UniId.ShrunkUniId(0x0100000000001234L).toUniId();
    private static final UniId DEV = new UniId.ShrunkUniId(0x0100000000005678L).toUniId();

    /**
     * 256 bytes is enough for every message here; a length mismatch means forward and backward
     * disagree on the format.
     */
    private static <T extends Message2> T roundTrip(Message2 out, T in) {
        byte[] buf = new byte[256];
        int len = out.forward(buf, 0);
        assertEquals(len, in.backward(buf, 0));
        return in;
    }

    /**
     * Tags 0x10, 0x50 and 0xA0 hold values of different widths, and tags 260 and 261 are above one
     * byte, so short and long tags and nested fields are all covered.
     */
    @Test public void dynamicMessageKeepsFixedAndNestedTlvs() {
        DynamicMessage msg = new DynamicMessage();
        msg.fields.put(0x10, new LongTlv(0x10, 7));
        msg.fields.put(0x50, new LongTlv(0x50, 0x1234));
        msg.fields.put(0xA0, new LongTlv(0xA0, 0x12345678L));
        msg.fields.put(260, new Messages.KeyPairField("home".getBytes(), "secret".getBytes()));
        Messages.UniIdField ids = new Messages.UniIdField();
        ids.value.items.add(DEV);
        msg.fields.put(261, ids);

        DynamicMessage back = DynamicMessage.parse(msg.toBytes());
        assertEquals(7, back.getLongOrDefault(0x10, -1));
        assertEquals(0x1234, back.getLongOrDefault(0x50, -1));
        assertEquals(0x12345678L, back.getLongOrDefault(0xA0, -1));
        assertArrayEquals("secret".getBytes(), ((Messages.KeyPairField) back.fields.get(260)).value.psw.bytes);
        assertEquals(DEV, ((Messages.UniIdField) back.fields.get(261)).value.items.get(0));
    }

    @Test public void lanMessagesAndLengthFrameDecodeAsEncoded() {
        IdHello hello = new IdHello();
        hello.protVer = 0x12;
        hello.role = 2;
        hello.myId = DEV;
        hello.netId = NET;
        // 0x8E00 - 0x10000 = -29184, a negative value, so the check below shows that sign survives
        // the round trip.
        hello.shortId = 0x8E00 - 0x10000;
        hello.tlvs.fields.put(0x11, new LongTlv(0x11, 3));
        LengthFramed frame = new LengthFramed();
        // 0x8888 does not fit a positive short, so the cast gives -30584.
        frame.header = (short) 0x8888;
        frame.sub1 = 1;
        frame.body = hello;

        LengthFramed in = new LengthFramed();
        IdHello got = new IdHello();
        in.body = got;
        roundTrip(frame, in);
        assertEquals(1, in.sub1);
        // size is set during encode and decode, and both sides must agree.
        assertEquals(in.size, frame.size);
        assertEquals(DEV, got.myId);
        assertEquals(NET, got.netId);
        assertEquals(hello.shortId, got.shortId);
        assertEquals(3, got.tlvs.getLongOrDefault(0x11, -1));

        Message2.IdHeader header = new Message2.IdHeader();
        header.myId = DEV;
        header.netId = NET;
        header.shortId = 0x1234;
        Message2.IdHeader header2 = roundTrip(header, new Message2.IdHeader());
        assertEquals(NET, header2.netId);
        assertEquals(0x1234, header2.shortId);

        Message2.TypedPayload typed = new Message2.TypedPayload(true);
        typed.type = 1;
        Message2.TypedPayload.TagList tags = new Message2.TypedPayload.TagList();
        tags.tags.add(0x10);
        // 0x0C01 needs two bytes, unlike 0x10.
        tags.tags.add(0x0C01);
        typed.payload = tags;
        Message2.TypedPayload typed2 = roundTrip(typed, new Message2.TypedPayload(true));
        assertEquals(tags.tags, ((Message2.TypedPayload.TagList) typed2.payload).tags);

        Message2.Wrapper.PrefixedContainer.PrefixedBytes prefixed = new Message2.Wrapper.PrefixedContainer.PrefixedBytes();
        prefixed.mode = 1;
        prefixed.value = 90;
        prefixed.bytes = new byte[] {5, 6, 7};
        Message2.Wrapper.PrefixedContainer.PrefixedBytes prefixed2 = roundTrip(prefixed, new Message2.Wrapper.PrefixedContainer.PrefixedBytes());
        assertEquals(90, prefixed2.value);
        assertArrayEquals(prefixed.bytes, prefixed2.bytes);
    }

    @Test public void scheduleColourSurvivesPacking() {
        Message2.Wrapper.Schedule schedule = new Message2.Wrapper.Schedule();
        // The getters must give back exactly 252, 108 and 170 after setColor.
        schedule.setColor(new Util.UIColor(252, 108, 170));
        Util.UIColor color = schedule.getColor();
        assertEquals(252, color.getRed());
        assertEquals(108, color.getGreen());
        assertEquals(170, color.getBlue());
    }

    private static KeyRecord key(String id) {
        KeyRecord key = new KeyRecord(NET);
        key.keyId = id;
        key.keyType = 0;
        key.keyBytes = new byte[32];
        // Byte i is i * 7 plus the id's first character, so GLK1 and UAK1 get different key bytes.
        for (int i = 0; i < 32; i++) key.keyBytes[i] = (byte) (i * 7 + id.charAt(0));
        return key;
    }

    private static UdpPacket packet(boolean keys) {
        UdpPacket p = new UdpPacket();
        if (keys) {
            p.setNetKey(key("GLK1"));
            p.setRandKey(key("UAK1"));
        }
        p.framed = new LengthFramed();
        p.framed.header = (short) 0x8080;
        p.framed.sub1 = 2;
        p.framed.body = new Timestamp();
        return p;
    }

    @Test public void udpPacketEncryptsAndChecksums() {
        for (boolean keys : new boolean[] {false, true}) {
            UdpPacket out = packet(keys);
            // Sets the network id and the target id and short id, which are read back from
            // in.header below.
            out.setIds(NET, DEV, 0x10, DEV, 0x8E00);
            ((Timestamp) out.framed.body).time = 0x5A5A1234;
            byte[] buf = new byte[256];
            int len = out.forward(buf, 0);
            // Everything after the first 12 bytes is a whole number of 16-byte blocks, with or
            // without keys.
            assertEquals(0, (len - 12) % 16);
            // The copy keeps the encoded bytes, so only the flipped bit differs from a valid
            // packet.
            byte[] copy = buf.clone();

            UdpPacket in = packet(keys);
            in.backward(buf, 0);
            assertEquals(0x5A5A1234, ((Timestamp) in.framed.body).time);
            assertEquals(2, in.framed.sub1);
            assertEquals(DEV, in.header.targetId);
            assertEquals(0x8E00, in.header.targetShortId);

            // Flipping the lowest bit of the last byte must break the checksum.
            copy[len - 1] ^= 1;
            Throwable failed = null;
            try {
                packet(keys).backward(copy, 0);
            } catch (RuntimeException e) {
                failed = e;
            }
            assertNotNull(failed);
            // The exception message has to name crc, so a checksum failure is told apart from
            // other decode errors.
            assertTrue(failed.getMessage().contains("crc"));
        }
    }
}
