/*
 * Encodes and decodes a device protocol's binary messages. Each nested class's encodeBody writes
 * its fields through a BufProcessor, and its decodeBody reads them back in the same order.
 * Message2 implements Transform: forward and backward wrap a byte array at an index, run the body
 * method, and return how many bytes moved, while writeVia and readVia let one message embed
 * another. Decoding fills an existing object, so any nested Transform whose type the bytes do not
 * name must be set before backward runs. Several encoders write a placeholder length, encode the
 * content, then seek back to patch it, and UdpPacket layers padding, a CRC and two optional
 * in-place keys over a Record payload.
 */
package com.ws.up.base.protocol;

import com.ws.up.base.protocol.BufProcessor.Transform;
import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.ByteReader;
import com.ws.utils.Converters;
import com.ws.utils.HexCodec;
import com.ws.utils.Util;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

// 基本消息类
public abstract class Message2 implements Transform {
    private static final String TAG = Message2.class.getSimpleName();

    protected byte[] data = null;
    protected int bufferIndex = -1;

    private int version = 0x03;

    /**
     * Stores the new version and returns the same value, so the call can be used inside an
     * expression.
     */
    public int setVersion(int newVersion)
    {
        version = newVersion;

        return newVersion;
    }

    /**
     * Builds a BufProcessor positioned at index, lets the subclass write, and returns the write
     * position after minus the position before. That difference is the encoded size even when
     * encodeBody seeks back to patch an earlier byte, as long as it finishes at the end of its
     * data; being final, every subclass is measured the same way.
     */
    @Override
    public final int forward(byte[] encoded, int index) {
        BufProcessor buf = new BufProcessor(encoded, index);
        int startIndex = buf.getWritePos();

        encodeBody(buf);

        return buf.getWritePos() - startIndex;
    }

    public abstract Message2 encodeBody(BufProcessor buf);

    /**
     * Decodes into this object's existing fields from encoded starting at index and returns the
     * bytes consumed, measured as read position after minus before; a decodeBody that ends by
     * jumping to a recorded end reports that whole span.
     */
    @Override
    public final int backward(byte[] encoded, int index) {
        BufProcessor buf = new BufProcessor(encoded, index);
        int startIndex = buf.getReadPos();

        decodeBody(buf);

        return buf.getReadPos() - startIndex;
    }

    public abstract Message2 decodeBody(BufProcessor buf);

    // 帧头
    public static class Flags {
        /**
         * Only the low nibble of cmd counts: the result is 0x50, plus 0x08 when the nibble is 8 or
         * more, plus the nibble itself, so cmd 0x03 gives 0x53 and cmd 0x0A gives 0x58 + 0x0A =
         * 0x62.
         */
        public static short makeCmd(int cmd, boolean req) {
            int resFlag = 0x00;
            if ((cmd & 0x0F) >= 8) {
                resFlag = 0x08;
            }

            int cmdNoFlags = 0x50 + resFlag;
            int cmdWithFlags = cmdNoFlags + (cmd & 0x0F);

            return (short) cmdWithFlags;
        }

        // flag: 数据长度
        public static short makeFlags(int flag, boolean req, boolean res) {
            int reqRes = 0x10;
            if (req) reqRes = res ? 0x20 : 0x30;

            short flagsAndLength = (short) (reqRes | flag & 0xF);
            return flagsAndLength;
        }

        // 判断是否是 FrameHeader (0x002*，0x003*）
        public static boolean isFlags(int flags) {
            // Masks off the low nibble, so any value from 0x0020 to 0x003F passes, while the 0x1X
            // value makeFlags returns when req is false does not.
            return (flags & 0xFFF0) == 0x0020 || (flags & 0xFFF0) == 0x0030;
        }
    }

    /**
     * A frame body that is either a nested Transform or raw bytes; the flags field is not part of
     * what encodeBody writes, and only hasFlags inspects it here.
     */
    public static class Frame extends Message2 {
        /**
         * Defaults to 0x0002, which isFlags rejects, so hasFlags stays false until a constructor
         * sets flags through makeFlags.
         */
        public short flags = 0x0002;
        public Transform body;
        public byte[] rawBody;

        public Frame() {
        }

        /**
         * The booleans reach makeFlags as (res, req), so res fills its req slot: with res false
         * the high nibble is 0x10 whatever req is, and with res true it is 0x20 when req is true
         * and 0x30 when req is false.
         */
        public Frame(byte flag, boolean req, boolean res, Transform body) {
            this.flags = Flags.makeFlags(flag, res, req);
            this.body = body;
        }

        /**
         * Same flag packing as the Transform constructor, but the frame carries rawBody verbatim.
         */
        public Frame(byte flag, boolean req, boolean res, byte[] rawBody) {
            this.flags = Flags.makeFlags(flag, res, req);
            this.rawBody = rawBody;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // body takes priority over rawBody; when both are null nothing is written and forward
            // returns 0.
            if (body != null) {
                buf.writeVia(body);
            } else if (rawBody != null) {
                buf.writeBytes(rawBody);
            }

            return this;
        }

        public boolean hasFlags() {
            return Flags.isFlags(this.flags);
        }

        public boolean hasBody() {
            return body != null || rawBody != null;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            // Without a body the raw path reads exactly rawBody.length bytes, so presetting
            // rawBody chooses the size; when it is null a 7-byte array is allocated.
            if (body != null) {
                buf.readVia(body);
            } else {
                if (rawBody == null) {
                    rawBody = new byte[7];
                }
                buf.readBytes(rawBody);
            }

            return this;
        }
    } // public static class Frame extends Message2

    // FrameData
    public static final class DataFrame extends Frame {
        /**
         * Kind byte written before the content. A DataFrame always carries 0x0F in the low nibble
         * of flags, and the inherited body, when set, replaces rawData on both encode and decode.
         */
        public byte kind = 0x02;
        public byte[] rawData;

        public DataFrame(byte kind, boolean req, boolean res, byte[] rawData) {
            this.kind = kind;
            // Same (res, req) argument order as Frame, with the low nibble fixed at 0x0F.
            this.flags = Flags.makeFlags(0x0F, res, req);
            this.rawData = rawData;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.kind);

            if (body != null) {
                buf.writeVia(body);
            } else {
                // Reached whenever body is null, so rawData has to be assigned before encoding.
                buf.writeBytes(rawData);
            }

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.kind = buf.readByte(this.kind);

            if (body != null) {
                buf.readVia(body);
            } else {
                // Without a body, decoding always reads kind plus exactly 5 bytes into a fresh
                // array, replacing any rawData set beforehand.
                rawData = new byte[5];
                buf.readBytes(rawData);
            }

            return this;
        }
    }

    /**
     * One value byte followed by a nested Transform. The value decides through isPresent whether a
     * given command treats the entry as present, but encode and decode always process nested, so
     * it must be set either way.
     */
    public static final class Conditional extends Message2 {
        public byte value = 0x00;

        public Transform nested = null;

        // cmd 7 needs both high bits of value set; any other cmd only needs a non-zero value
        public static boolean isPresent(int cmd, int value) {
            boolean res = true;
            // For cmd 7, value 0xC5 counts as present and 0xBF as absent because the byte is
            // compared unsigned; for cmd 3, any value but 0 is present.
            if (cmd != 7) {
                if (value == 0) {
                    res = false;
                }
            } else if ((value & 0xFF) < 0xC0) {
                res = false;
            }

            return res;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.value).writeVia(this.nested);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.value = buf.readByte(this.value);
            buf.readVia(this.nested);

            return this;
        }

        /**
         * The stored byte reaches isPresent sign-extended; for cmd 7 it is masked back with 0xFF,
         * and for other commands only zero matters, so the sign never changes the result.
         */
        public boolean presentFor(int cmd) {
            return isPresent(cmd, this.value);
        }
    }

    // body = Bytes + trailer
    public static class Sized extends Message2 {
        /**
         * Kind byte that selects the length of bytes, followed on the wire by the value bytes and
         * a 2-byte trailer. Encoding writes whatever length bytes currently has, so it must match
         * kind for decode to read it back.
         */
        public byte kind = 0x00;
        public byte[] bytes = new byte[4]; // 32-Bit

        public short trailer;

        public Sized() {
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.kind).writeBytes(bytes).writeShort(this.trailer);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            // A kind other than 0 or 1 skips the block below, so decoding consumes only the kind
            // byte, and bytes and trailer keep their earlier values.
            this.kind = buf.readByte(this.kind);

            // 0: 32-Bit, 1: 128-Bit
            if (this.kind >= 0 && ByteReader.unsigned(this.kind) < 2)
            {
                this.bytes = new byte[this.kind == 0 ? 0x04 : 0x10];
                buf.readBytes(this.bytes);

                this.trailer = buf.readShort(this.trailer);
            }

            return this;
        }
    }

    /**
     * A single variant byte shared by the tagged messages below. Subclasses write their payload
     * only when variant is 0 and read it only when variant is 1, so one object normally travels in
     * one direction.
     */
    public static class TagBase extends Message2 {
        public byte variant = 0x00;

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(variant);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            variant = buf.readByte(variant);

            return this;
        }
    } // public static class TagBase extends Message2 {

    /**
     * A TLV tag followed by a number whose byte count comes from TlvRanges.tagType; TlvBase writes
     * the tag and, only for tags in the variable TLV range, a length.
     */
    public static class LongTlv extends TlvBase {
        public long value = 0;

        public LongTlv() {
            super();
            this.length = 1;
        }

        /**
         * length is first set to 1 and then overwritten by tagType: tag 0x50 gives 2 value bytes,
         * tag 0x05 gives 0, and a tag outside the fixed ranges gives -1.
         */
        public LongTlv(int tag, long value) {
            super();
            this.length = 1;
            this.tag = tag;
            this.value = value;
            this.length = TlvRanges.tagType(tag);
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            super.encodeBody(buf);
            // Writes value in length bytes; a fixed tag puts no length on the wire, so the reader
            // must derive the same size from the tag.
            buf.writeNumber(this.value, this.length);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            super.decodeBody(buf);
            // Uses the length that TlvBase.decodeBody just set: the fixed size for a known tag,
            // the decoded length for a TLV-range tag, or -1 for an unknown tag.
            this.value = buf.readNumber(this.value, this.length);

            return this;
        }

        @Override
        public String toString() {
            return "{ T: " + Integer.toHexString(tag)
                    + ", L: " + length
                    + ", V: " + value + "/" + Long.toHexString(value)
                    + " }";
        }
    } // public static class LongTlv extends TlvBase {

    // TLV whose value is either raw bytes or a nested message
    public static class BytesTlv extends TlvBase {
        /**
         * When set, encoding writes body as the value and decoding parses the value bytes into it,
         * with data still holding the raw copy.
         */
        public Message2 body;
        public byte[] data;

        public BytesTlv() {
            // The cast selects the byte[] constructor, leaving tag 0 and length -1.
            this(0, (byte[]) null);
        }

        public BytesTlv(int tag, Message2 body) {
            this.length = -1;
            this.tag = tag;
            this.body = body;
        }

        public BytesTlv(int tag, byte[] data) {
            this.length = -1;
            this.tag = tag;
            // length is recomputed from data and stays -1 when data is null.
            this.length = data != null ? data.length : -1;
            this.data = data;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // Only tags from isTlvTag carry a length, so other tags are refused here instead of
            // being written without one.
            if (!TlvRanges.isTlvTag(this.tag)) {
                throw new IllegalArgumentException("Cannot ToBytes for TLVVar whose tag is not TLV: " + this);
            }
            // Writes the tag directly rather than calling super.encodeBody, which would emit the
            // stored length before the real one is known.
            buf.writeBytes(encodeTag(this.tag));

            if (this.body != null) {
                // A one-byte zero placeholder goes out first and the body is measured from its
                // end; the length field itself stays 0 on this path.
                this.length = 0;
                int lengthPos = buf.getWritePos();
                buf.writeBytes(encodeLength(this.length));
                int bodyos = buf.getWritePos();
                buf.writeVia(this.body);
                int endPos = buf.getWritePos();

                // A 50-byte body gives one length byte, which is patched in place before the
                // position returns to the end. A 200-byte body gives 0x81 0x48, one byte more than
                // the placeholder, so the body is encoded a second time one byte further on, over
                // the first copy.
                byte[] lengthBytes = encodeLength(endPos - bodyos);
                if (lengthBytes.length > 1) {
                    // the length needs more bytes, so the value is written again after it
                    buf.setWritePos(lengthPos);
                    buf.writeBytes(lengthBytes);
                    buf.writeVia(this.body);
                } else {
                    buf.setWritePos(lengthPos);
                    buf.writeBytes(lengthBytes);
                    buf.setWritePos(endPos);
                }
            } else {
                if (this.data == null) {
                    throw new IllegalArgumentException("Cannot ToBytes for TLVVar that has no data/body: " + this);
                }
                // On the data path length always equals data.length, so any length the caller set
                // beforehand is ignored.
                this.length = this.data.length;
                buf.writeBytes(encodeLength(this.length));
                buf.writeBytes(this.data);
            }

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            // Saved before super.decodeBody overwrites tag; a preset positive tag makes decoding
            // insist that the next TLV has that tag, while 0 accepts any TLV-range tag.
            int expectedTag = this.tag;
            super.decodeBody(buf);

            if (!TlvRanges.isTlvTag(this.tag)) {
                throw new IllegalArgumentException("Cannot FromBytes for TLVVar whose tag is not TLV: " + this);
            }
            if (expectedTag > 0 && expectedTag != this.tag) {
                throw new IllegalArgumentException("Cannot FromBytes for TLVVar whose tag is not required: " + this);
            }
            if (this.length < 0) {
                throw new IllegalArgumentException("Cannot FromBytes for TLVVar that length < 0: " + this);
            }
            // The bound is the whole backing array, not any enclosing length, so a value may still
            // reach into a following field's bytes as long as it stays inside the array.
            if (this.length > buf.getBuf().length - buf.getReadPos()) {
                throw new IllegalArgumentException("Cannot FromBytes for TLVVar that length exceeds buffer: " + this);
            }

            // The value is copied out first and body is decoded from that copy at offset 0, so a
            // nested body cannot read past this TLV's value bytes, and data keeps the raw value
            // either way.
            this.data = new byte[this.length];
            buf.readBytes(this.data);
            if (this.body != null) {
                this.body.backward(this.data, 0);
            }

            return this;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("{ T: ").append(Integer.toHexString(tag)).append(", L: ").append(length)
                    .append(", V: ").append(data != null ? HexCodec.encodeHex(data) : null).append(" }").toString();
        }
    }

    /**
     * TagLengthValue (TLV)
     */
    public static abstract class TlvBase extends Message2 {

        /** Tag值，可以是1個或2個 Byte 長度
         * 1B: 0x[00,BF]
         * 2B: 0x[C0, FF][00, FF] */
        public int tag;

        /** 可变长度(is TagTLV)：最大长度是3个Byte，每个字节最高位表示后面还有字节
         * 固定长度(is not TagTLV)：TlvRanges.tagType(tag) */
        public int length;

        /**
         * Tags below 0xBF take one byte; larger ones take two, with the top two bits of the first
         * byte set as the marker decodeTag looks for. Tag 0x2005 encodes as 0xE0 0x05, and 0xBF
         * encodes as 0xC0 0xBF and still decodes back to 0xBF.
         */
        public static final byte[] encodeTag(int tag) {
            if (tag < 0) {
                throw new IllegalArgumentException("TLV-tag should not less than 0.");
            }

            byte[] buf;

            if (tag < 0xBF) // 1B
            {
                buf = new byte[]{(byte) tag};
            } else {
                if (tag >= 0x3FFF) {
                    throw new IllegalArgumentException("TLV-tag should not bigger than: " + Integer.toHexString(0x00FFFFFF));
                }
                buf = new byte[]{(byte) ((tag >> 8) | 0xC0), (byte) (tag & 0xFF)}; // 2B
            }

            return buf;
        }

        /**
         * Seven value bits per byte, with the high bit meaning another byte follows. Length 200
         * becomes 0x81 0x48 and 20000 becomes 0x81 0x9C 0x20; decodeLength rebuilds (1 << 7) |
         * 0x48 = 200 and ((1 << 7 | 0x1C) << 7) | 0x20 = 20000.
         */
        public static final byte[] encodeLength(int length) {
            if (length < 0) {
                throw new IllegalArgumentException("TLV-length should not less than 0.");
            }

            byte[] buf;

            // Lengths up to 0x7E fit in one byte; 0x7F itself already takes the two-byte form.
            if (length < 0x7F) // 1B
            {
                buf = new byte[]{(byte) length};
            } else if (length < 0x3FFF) // 2B
            {
                buf = new byte[]{(byte) ((length >> 7) | 0x80), (byte) (length & 0x7F)};
            } else {
                if (length >= 0x1FFFFF) {
                    throw new IllegalArgumentException("TLV-length should not bigger than: " + Integer.toHexString(0x01FFFFFF));
                }
                // The byte casts drop the bits above each group, and OR-ing in 0x80 sets the
                // continuation bit on the first two bytes, so each byte carries the right seven
                // bits.
                buf = new byte[]{(byte) ((length >> 14) | 0x80), (byte) ((length >> 7) | 0x80), (byte) (length & 0x7F)}; // 3B
            }

            return buf;
        }

        /**
         * Decodes a tag, then rewinds the read position, so the next decodeTag or decodeBody sees
         * the same bytes again.
         */
        public static int peekTag(BufProcessor buf) {
            int startIndex = buf.getReadPos();

            int tag = decodeTag(buf);

            buf.setReadPos(startIndex);

            return tag;
        }

        /**
         * Inverse of encodeTag: a first byte above 0xBF contributes its low six bits as the high
         * part and pulls in a second byte, so E0 05 gives 0x20 << 8 | 0x05 = 0x2005.
         */
        public static int decodeTag(BufProcessor buf) {
            byte tagHead = buf.readByte((byte) 0x00);

            // 第1個字节
            boolean T = (tagHead & 0xFF) > 0xBF;
            int tag = T ? tagHead & 0x3F : tagHead & 0xFF;

            // 第2個字节
            if (T) {
                // The second byte is masked with 0xFF so a value such as 0x9C adds 156 rather than
                // a sign-extended negative number.
                tag = tag << 8 | (buf.readByte(tagHead) & 0xFF);
            }

            return tag;
        }

        /**
         * Reads at most three bytes, shifting the accumulated length left seven bits per byte, and
         * stops at the first byte without the 0x80 bit. A fourth continuation throws, so the
         * result stays below 2^21 and is never negative.
         */
        public static int decodeLength(BufProcessor buf) {
            byte lengthHead = 0;

            int length = 0;

            int count = 0;
            boolean L = true;
            while (L) {
                if (count++ >= 3) {
                    throw new IllegalArgumentException("TLV-length should not be longer than 3 bytes.");
                }
                lengthHead = buf.readByte(lengthHead);
                L = (lengthHead & 0x80) == 0x80;
                length = (length << 7) | (lengthHead & 0x7F);
            }

            return length;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // Fixed-length tags carry no length on the wire; only TLV-range tags write one, taken
            // from the current length field.
            buf.writeBytes(encodeTag(this.tag));

            if (TlvRanges.isTlvTag(this.tag)) { // 可变长度(is TagTLV)
                buf.writeBytes(encodeLength(this.length));
            }

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.tag = decodeTag(buf);

            // -1 marks a tag that is in neither the TLV range nor a fixed range, telling
            // subclasses the value size is unknown.
            this.length = -1;
            if (TlvRanges.isTlvTag(this.tag)) { // 可变长度(is TagTLV)
                this.length = decodeLength(buf);
            } else {
                if (TlvRanges.isKnownTag(this.tag)) { // 固定长度(is not TagTLV)
                    this.length = TlvRanges.tagType(this.tag);
                }
            }

            return this;
        }

        @Override
        public String toString() {
            return "{ T: " + Integer.toHexString(tag)
                    + ", L: " + length
                    + " }";
        }
    } // public static abstract class TlvBase extends Message2

    /**
     * Splits the tag space into two sets. tagType maps fixed-size tags to their value byte count,
     * and isTlvTag marks 0xC0-0x07FF and 0x2000-0x23FF as variable-length. The two sets do not
     * overlap, so every valid tag belongs to exactly one of them.
     */
    public static class TlvRanges {
        // 固定长度(is not TagTLV) 的长度类型，-1 表示未知
        public static int tagType(int tag) {
            // Tag 0x05 gives 0, 0x20 gives 1, 0x60 gives 2, 0x1900 gives 3, 0xA0 gives 4, 0x1C00
            // gives 6 and 0x1E00 gives 8, while 0xC0 and 0x2400 give -1.
            return tag >= 0 && tag <= 0x0F ? 0
                    : 0x10 <= tag && tag <= 0x4F || 0x0800 <= tag && tag <= 0x0BFF ? 1
                    : 0x50 <= tag && tag <= 0x9F || 0x0C00 <= tag && tag <= 0x13FF ? 2
                    : 0x1800 <= tag && tag <= 0x1BFF ? 3
                    : 0xA0 <= tag && tag <= 0xBF || 0x1400 <= tag && tag <= 0x17FF ? 4
                    : 0x1C00 <= tag && tag <= 0x1DFF ? 6
                    : 0x1E00 <= tag && tag <= 0x1FFF ? 8
                    : -1;
        }

        // 判断是否是 TagLengthValue (0x00C0 - 0x07FF, 0x2000 - 0x23FF)
        public static boolean isTlvTag(int tag) {
            boolean res = (0x2000 <= tag && tag <= 0x23FF) || (0xC0 <= tag && tag <= 0x07FF);
            return res;
        }

        // 判断是否是固定长度的 Tag
        public static boolean isKnownTag(int tag) {
            boolean res = tagType(tag) >= 0;
            return res;
        }

        public static boolean isValidTag(int tag) {
            boolean res = isTlvTag(tag) || isKnownTag(tag);

            return res;
        }
    } // public static class TlvRanges

    // probe of a device: head, mode, then the 64-bit device id
    public static final class Probe extends Message2 {
        /**
         * Encodes to 2 + 1 + 8 = 11 bytes; flags and devId default to all bits set.
         */
        public short flags = (short) 0xFFFF;
        public byte mode = 0x00;
        public long devId = -0x00000001;

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeShort(flags).writeByte(mode).writeLong(devId);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            flags = buf.readShort(flags);
            mode = buf.readByte(mode);
            devId = buf.readLong(devId);

            return this;
        }
    }

    /**
     * When hasHeader is true, a two-byte header precedes payload. Decoding picks the payload class
     * from type and extended, while encoding writes whatever payload holds.
     */
    public static final class TypedPayload extends Message2 {
        public Transform payload;
        public boolean hasHeader = true;
        public boolean extended = false;
        public byte type = 0;

        /**
         * With hasHeader false, no header is read or written, and decodeBody chooses the payload
         * from the type and extended values already on the object.
         */
        public TypedPayload(boolean hasHeader) {
            this.hasHeader = hasHeader;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            if (this.hasHeader) {
                // The first header byte is always 0.
                BufProcessor header = buf.writeByte((byte) 0);
                int typeBits = this.type & 7;
                // The second byte packs extended as 0x80 plus type's low three bits, so type 1
                // with extended gives 0x81.
                header.writeByte((byte) ((this.extended ? 128 : 0) + typeBits));
            }
            buf.writeVia(this.payload);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            if (this.hasHeader) {
                // Reads both header bytes as one short; type comes from its low three bits, and
                // extended from comparing the whole signed value with 88.
                short head = buf.readShort((short) 0);
                this.type = (byte) (head & 7);
                this.extended = head >= 88;
            }

            // Types 0 and 2 always decode a DynamicMessage. Type 1 decodes a DynamicMessage when
            // extended and a TagList otherwise, and types 3 and 4 decode a TagList only when
            // extended. Any other case keeps the payload already on the object, and when that is
            // null nothing after the header is read.
            switch (this.type) {
                case 0:
                case 2:
                    this.payload = new Messages.DynamicMessage();
                    break;
                case 1:
                    this.payload = this.extended ? new Messages.DynamicMessage() : new TagList();
                    break;
                case 3:
                case 4:
                    if (this.extended) {
                        this.payload = new TagList();
                    }
                    break;
                default:
                    break;
            }

            if (this.payload != null) {
                buf.readVia(this.payload);
            }

            return this;
        }

        /**
         * Tags are written one after another with encodeTag and closed by a 0 byte; no count is
         * stored.
         */
        public static class TagList extends Message2 {
            List<Integer> tags = new ArrayList<>();

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                for (Integer tag : this.tags) {
                    buf.writeBytes(TlvBase.encodeTag(tag));
                }
                buf.writeByte((byte) 0);

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                // reads tags until an invalid or zero tag
                while (true) {
                    int tag = TlvBase.decodeTag(buf);
                    // The terminating zero, or an invalid tag, is consumed too. Tags are appended,
                    // so decoding twice into one TagList accumulates entries; bytes 20 E0 05 00
                    // yield [0x20, 0x2005].
                    if (!TlvRanges.isValidTag(tag) || tag == 0) {
                        return this;
                    }
                    this.tags.add(Integer.valueOf(tag));
                }
            }

            @Override
            public String toString() {
                return "" + this.tags;
            }
        }
    }

    /**
     * A count byte followed by that many 4-byte items, with no per-item length.
     */
    public static class ByteArrayList extends Message2 {
        public byte count = 0x00;
        public List<byte[]> bytes = new LinkedList<byte[]>();

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // count is refreshed from the list and truncated to a byte; items go out as they are,
            // so each must be 4 bytes long for decode to read them back.
            count = (byte) bytes.size();

            buf.writeByte(count);
            for (byte[] item : bytes) {
                buf.writeBytes(item);
            }

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            count = buf.readByte(count);

            byte[] item;
            // Only counts up to 10 are read: a count such as 0x0B or 0x7F reads no items and
            // leaves those bytes in the buffer. Items are appended to the existing list.
            if (count <= 0x0A) {
                for (int i = 0; i < ByteReader.unsigned(count); i++) {
                    item = new byte[0x04]; // 32-Bit
                    buf.readBytes(item);

                    bytes.add(item);
                }
            }

            return this;
        }
    } // public static class ByteArrayList extends Message2 {

    // Wifi信息
    public static class WifiInfo2 extends Message2 {
        /**
         * ssid then psw, each a Bytes with a single length byte, so each value must stay within
         * 255 bytes for its prefix to match.
         */
        public Bytes ssid = new Bytes();
        public Bytes psw = new Bytes();

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeVia(this.ssid).writeVia(this.psw);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            buf.readVia(this.ssid);
            buf.readVia(this.psw);

            return this;
        }

        @Override
        public String toString() {
            return "{ ssid: " + this.ssid
                    + ", psw: " + this.psw
                    + "}";
        }
    }

    /**
     * A Container whose kind defaults to 13; inner must still be assigned before encoding or
     * decoding.
     */
    public static class ExtInfo extends Container {
        public ExtInfo() {
            this.kind = 13;
        }

        /**
         * Adds nothing to ShortList and has the same wire form.
         */
        public static class ExtInfoEmpty extends ShortList {
        }

        /**
         * Inherits Empty, so it writes and reads zero bytes.
         */
        public static class ExtInfoBase extends Empty {

        }

        public static class ShortList extends Message2 {
            /**
             * Repeated handles the count byte; each item is written with BufProcessor.writeShort
             * and read back with readShort.
             */
            public Repeated<Short> shorts = new Repeated<Short>(BufProcessor::writeShort, buf -> buf.readShort((short) 0));

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                buf.writeVia(this.shorts);
                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                buf.readVia(this.shorts);
                return this;
            }
        }

        /**
         * One type byte, then a 2-byte value that defaults to -1 (0xFFFF).
         */
        public static class TypedShort extends Message2 {
            public byte type = 0x00;
            public short value = -0x01;

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                buf.writeByte(type).writeShort(value);
                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                type = buf.readByte(type);
                value = buf.readShort(value);
                return this;
            }
        }
    }

    /**
     * A type byte followed by payload. The payload class is not chosen from type, so the caller
     * sets it before decoding.
     */
    public static final class Wrapper extends Message2 {
        public byte type;
        public Transform payload;

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.type).writeVia(payload);
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.type = buf.readByte(this.type);
            buf.readVia(this.payload);
            return this;
        }

        /**
         * Groups the alarm item classes; as a Container it carries a kind byte and an inner
         * message.
         */
        public static class ExtGroup extends Container {

            /**
             * Same wire form as AlarmItem.
             */
            public static class AlarmItemEmpty extends AlarmItem {
            }

            /**
             * A count byte followed by exactly one AlarmEntry; the count does not control how many
             * entries are read.
             */
            public static class AlarmItem extends Message2 {
                public byte count;
                public AlarmEntry entry = new AlarmEntry();

                @Override
                public Message2 encodeBody(BufProcessor buf) {
                    buf.writeByte(this.count).writeVia(this.entry);
                    return this;
                }

                @Override
                public Message2 decodeBody(BufProcessor buf) {
                    this.count = buf.readByte(this.count);
                    buf.readVia(this.entry);
                    return this;
                }
            }

            /**
             * id (2 bytes on the wire) and kind, followed by the time fields, masks and a Blob
             * only when kind is 1; entries of any other kind are 3 bytes long.
             */
            public static final class AlarmEntry extends Message2 {
                public int id = 0;
                public byte kind = 0;

                public int startTime;
                public int endTime;
                public byte dayMask;
                public byte flagBits;
                public Blob blob = new Blob();

                @Override
                public Message2 encodeBody(BufProcessor buf) {
                    // A kind-0 entry always goes out with id 0, and the object keeps that cleared
                    // id afterwards.
                    if (this.kind == 0)
                        this.id = 0;

                    // id is truncated to its low 16 bits.
                    buf.writeShort((short) this.id).writeByte(this.kind);

                    if (this.kind == 1)
                        buf.writeInt(this.startTime).writeInt(this.endTime)
                                .writeByte(this.dayMask).writeByte(this.flagBits)
                                .writeVia(this.blob);

                    return this;
                }

                @Override
                public Message2 decodeBody(BufProcessor buf) {
                    // The short is sign-extended into the int, so a wire id of 0x8001 comes back
                    // as -32767.
                    this.id = buf.readShort((short) this.id);
                    this.kind = buf.readByte(this.kind);
                    if (this.kind == 1) {
                        this.startTime = buf.readInt(this.startTime);
                        this.endTime = buf.readInt(this.endTime);
                        this.dayMask = buf.readByte(this.dayMask);
                        this.flagBits = buf.readByte(this.flagBits);

                        buf.readVia(this.blob);
                    }

                    return this;
                }
            }

            /**
             * A one-byte length that counts the type byte plus the content, then the type byte,
             * then either bytes or the nested message. A type with 5 content bytes encodes as 06,
             * the type, then the five bytes.
             */
            public static final class Blob extends Message2 {
                private Message2 nested;
                private byte type = 0x00;
                private byte[] bytes;

                public Blob() {
                }

                public Blob(byte[] bytes) {
                    this.bytes = bytes;
                }

                @Override
                public Message2 encodeBody(BufProcessor buf) {
                    int writeVarPos = buf.getWritePos();
                    buf.writeByte((byte) 0x00);
                    buf.writeByte(this.type);
                    // bytes wins over nested when both are set; with neither, only the length (1)
                    // and the type go out.
                    if (this.bytes != null)
                        buf.writeBytes(this.bytes);
                    else if (this.nested != null)
                        buf.writeVia(this.nested);

                    int finalPos = buf.getWritePos();
                    // Minus one for the length byte itself, so byteLen covers the type plus the
                    // content.
                    int byteLen = finalPos - writeVarPos - 1;
                    {
                        // patch the length byte written first
                        buf.setWritePos(writeVarPos);
                        buf.writeByte((byte) byteLen);
                        // writeVarPos + byteLen + 1 equals finalPos, returning the position to the
                        // end.
                        buf.setWritePos(writeVarPos + byteLen + 1);
                    }

                    return this;
                }

                @Override
                public Message2 decodeBody(BufProcessor buf) {
                    // realLen counts from index0, the position right after the length byte, so
                    // index0 + realLen is the end of the blob.
                    int realLen = ByteReader.unsigned(buf.readByte((byte) 0x00));
                    int index0 = buf.getReadPos();
                    this.type = buf.readByte(this.type);
                    if (this.nested != null) {
                        buf.readVia(this.nested);
                        // Once nested has read, the position jumps to the declared end, skipping
                        // bytes nested left unread and undoing any overrun.
                        buf.setReadPos(realLen + index0);
                    } else {
                        // A length of 0 or 1 has no content: bytes keeps its previous value, and
                        // only the length and type bytes are consumed.
                        if (realLen <= 1)
                            return this;

                        this.bytes = new byte[realLen - 1];
                        buf.readBytes(this.bytes);
                    }

                    return this;
                }
            }
        }

        public static class PrefixedContainer extends Container {
            /**
             * Only mode 1 carries data: a 4-byte value, 3 zero bytes, a length byte, then content.
             * Any other mode is just the mode byte.
             */
            public static class PrefixedBytes extends Message2 {
                public byte mode = 0;
                public int offset = 0;
                public int value;
                public byte[] bytes;
                public Message2 message;

                @Override
                public Message2 encodeBody(BufProcessor buf) {
                    buf.writeByte(this.mode);
                    if (this.mode == 0x01) {
                        // 3 reserved bytes, then a length byte that counts itself and the content
                        buf.writeInt(this.value).writeBytes(new byte[3]);
                        int lengthPos = buf.getWritePos();
                        buf.writeByte((byte) 0x00);
                        if (this.bytes != null)
                            buf.writeBytes(this.bytes);
                        else if (this.message != null)
                            buf.writeVia(this.message);
                        int end = buf.getWritePos();
                        buf.setWritePos(lengthPos);
                        // end - lengthPos counts the length byte plus the content, so 4 content
                        // bytes give 5.
                        buf.writeByte((byte) (end - lengthPos));
                        buf.setWritePos(end);
                    }

                    return this;
                }

                @Override
                public Message2 decodeBody(BufProcessor buf) {
                    // offset is cleared on every decode and not otherwise set by this class.
                    this.offset = 0;
                    this.mode = buf.readByte(this.mode);
                    if (this.mode == 0x01) {
                        this.value = buf.readInt(this.value);
                        buf.skip(3);

                        // realLen includes the length byte itself, so realLen - 1 content bytes
                        // follow; a length of 0 or 1 leaves bytes unchanged.
                        int realLen = buf.readByte((byte) 0x00);
                        if (realLen > 1) {
                            this.bytes = new byte[realLen - 1];
                            buf.readBytes(this.bytes);
                        }
                    }

                    return this;
                }
            }
        }

        /**
         * Seven bytes on the wire: position and enabled flag, repeat days and clock flag, hour,
         * minute, second, command and its argument. The accessors pack and unpack those bit
         * fields.
         */
        public static class Schedule extends Message2 implements Cloneable {
            // 0-5 : pos, 7 : enabled
            private byte posFlags = 0x00;
            public int getPosition() {
                return this.posFlags & 0x3F;
            }
            public void setPosition(int pos) {
                // Positions run from 0 to 63, the range of the six available bits.
                if (pos < 0 || pos > 0x3F)
                    throw new IllegalArgumentException("Position should between: [0, 0x3F]");

                // Clears the old position first, so bit 7 (enabled) and bit 6 are kept.
                this.posFlags &= ~0x3F;
                this.posFlags |= pos & 0x3F;
            }
            public boolean isEnabled() {
                return (this.posFlags & 0x80) != 0;
            }
            public void setEnabled(boolean enabled) {
                if (enabled)
                    this.posFlags |= 0x80;
                else
                    this.posFlags &= ~0x80;
            }
            /**
             * Sets every bit, giving position 63 and enabled true.
             */
            public void reset() {
                this.posFlags = ((byte) -0x01);
            }

            // bits 0-6 : repeat days, bit 7 : clock
            private byte repeatFlags = 0x00;

            public boolean isClock() {
                // 最高bit位
                return (this.repeatFlags & 0x80) != 0x00;
            }

            public void setClock(boolean yes) {
                if (yes)
                    this.repeatFlags |= 0x80;
                else
                    this.repeatFlags &= ~0x80;
            }

            public byte getRepeatFlags() {
                return this.repeatFlags;
            }

            /**
             * Days outside 0-6 report false here instead of throwing as the setters do.
             */
            public boolean isRepeatDay(int day) {
                if (day < 0 || day >= 7) return false;
                return (this.repeatFlags & (1 << day)) != 0;
            }

            public void setRepeatDay(int day, boolean add) {
                if (day < 0 || day >= 7)
                    throw new IllegalArgumentException("Repeat days should between: [0, 6]");

                // Removal uses a table of masks indexed by day, where entry day is ~(1 << day);
                // day 2 ANDs with 0xFB and clears only bit 2.
                if (add)
                    this.addRepeatDay(day);
                else
                    this.repeatFlags &= new byte[]{
                            ~(1 << 0), ~(1 << 1), ~(1 << 2),
                            ~(1 << 3), ~(1 << 4), ~(1 << 5),
                            ~(1 << 6)
                    }[day];
            }

            public void addRepeatDay(int day) {
                if (day < 0 || day >= 7)
                    throw new IllegalArgumentException("Repeat days should between: [0, 6]");

                this.repeatFlags |= (1 << day);
            }

            public void setRepeat(byte repeat) {
                // Replaces the seven day bits and keeps the clock bit, so repeat 0x85 yields day
                // bits 0x05 whatever the clock state.
                this.repeatFlags = (byte) ((this.repeatFlags & 0x80) | (repeat & 0x7F));
            }

            // Alarm
            public boolean isAlarm() {
                return !isClock();
            }

            // 天/时/分/秒（计时器时）
            public long getInvokeTime() {
                // Packs repeat bits 0-6 into bits 24-30, hour into 16-23, minute into 8-15 and
                // second into 0-7: repeatFlags 0x05 at 1:02:03 gives 0x05010203. Bit 31 is never
                // set, so the int is non-negative before it widens to long.
                return (this.repeatFlags & 0x7F) << 24
                        | (this.hour & 0xFF) << 16
                        | (this.minute & 0xFF) << 8
                        | this.second & 0xFF;
            }

            /**
             * Inverse of getInvokeTime. The repeat and clock calls are overwritten by the next
             * assignment, which keeps only bits 24-30 and so leaves the clock bit clear, making
             * the schedule an alarm.
             */
            public void setInvokeTime(long invokeTime) {
                this.setRepeat((byte) 0x00);
                this.setClock(false);

                this.repeatFlags = (byte)((invokeTime >> 24) & 0x7F);
                this.hour = (byte)(invokeTime >> 16);
                this.minute = (byte)(invokeTime >> 8);
                this.second = (byte)invokeTime;
            }

            // 计算延时（计时器时）
            public int getDelay() {
                // Compares getInvokeTime with the current Unix time in seconds: a value not ahead
                // of now gives 0, anything later gives the gap in seconds cast to int.
                long nowTS = System.currentTimeMillis() / 1000;
                long invokeTime = getInvokeTime();
                if (invokeTime <= nowTS) return 0;

                int delay = (int) (invokeTime - nowTS);
                return delay;
            }

            // clock time.
            private byte hour = 0x00;
            public int getHour() {
                return this.hour & 0xFF;
            }
            public void setTime(int hour, int min, int sec) {
                // Accepts hour 0-24 and minute and second 0-60, bounds included.
                if (hour < 0 || min < 0 || sec < 0 || min > 60 || sec > 60 || hour > 24)
                    throw new IllegalArgumentException("Hour/Minute/Second not valid: " + hour + ", " + min + ", " + sec);

                this.hour = (byte) hour;
                this.minute = (byte) min;
                this.second = (byte) sec;
            }

            private byte minute = 0x00;
            public int getMinute() {
                return this.minute & 0xFF;
            }

            private byte second = 0x00;
            public int getSecond() {
                return this.second & 0xFF;
            }

            public byte cmd = 0x00;
            public byte getCmd()
            {
                return this.cmd;
            }
            public byte cmdArgs = 0x00;
            public int getCmdArgs()
            {
                return cmdArgs & 0xFF;
            }
            /**
             * cmd becomes 1 for on and 0 for off, and cmdArgs is 1000 * level / 255 * 2 truncated,
             * so level 12.75 gives 100.
             */
            public void setLevel(boolean on, double level)
            {
                this.cmd = (byte) (on ? 0x01 : 0x00);
                this.cmdArgs = (byte)(1000 * level / 255.0 * 2);
            }
            public void setColor(Util.UIColor color)
            {
                if (color == null)
                    throw new IllegalArgumentException("Cannot set a null color");

                this.cmd = 0x02;
                // Packs red/36 into bits 5-7, green/36 into bits 2-4 and blue/85 into bits 0-1:
                // red 255, green 108, blue 170 give 7, 3 and 2, and cmdArgs 0xEE.
                this.cmdArgs = (byte) (((color.getRed() & 0xFF) / 36 << 5)
                        | ((color.getGreen() & 0xFF) / 36 << 2)
                        | ((color.getBlue() & 0xFF) / 85));
            }
            public Util.UIColor getColor()
            {
                if (this.cmd != (byte) 0x02)
                    return null;

                // Reverses setColor by multiplying each field back, so 0xEE becomes 252, 108, 170
                // and red does not return to 255. The >>> works on the sign-extended int, and the
                // masks keep only the wanted bits.
                return new Util.UIColor((cmdArgs >>> 5 & 0x7) * 36, (cmdArgs >>> 2 & 0x7) * 36, (cmdArgs & 0x3) * 85);
            }
            public void setCoolWarm(Util.CoolWarm coolWarm)
            {
                if (coolWarm == null)
                    throw new IllegalArgumentException("Cannot set a null CoolWarm");

                this.cmd = 0x03;
                // cool/17 goes into the high nibble and warm/17 into the low one: cool 255 and
                // warm 34 give 0xF2, which getCoolWarm turns back into 255 and 34.
                this.cmdArgs = (byte) (((coolWarm.getCool() & 0xFF) / 17 << 4)
                        | ((coolWarm.getWarm() & 0xFF) / 17));
            }
            public Util.CoolWarm getCoolWarm()
            {
                if (this.cmd != (byte) 0x03)
                    return null;

                return new Util.CoolWarm((cmdArgs >>> 4 & 0xF) * 17, (cmdArgs & 0xF) * 17);
            }

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                // The field order here is the wire order, and decodeBody must keep the same
                // sequence.
                buf.writeByte(this.posFlags).writeByte(this.repeatFlags)
                        .writeByte(this.hour).writeByte(this.minute).writeByte(this.second)
                        .writeByte(this.cmd).writeByte(this.cmdArgs);

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                this.posFlags = buf.readByte(this.posFlags);
                this.repeatFlags = buf.readByte(this.repeatFlags);
                this.hour = buf.readByte(this.hour);
                this.minute = buf.readByte(this.minute);
                this.second = buf.readByte(this.second);
                this.cmd = buf.readByte(this.cmd);
                this.cmdArgs = buf.readByte(this.cmdArgs);

                return this;
            }

            @Override
            public Object clone()
            {
                // Delegates to copy, so clone and copy always return the same kind of copy.
                return this.copy();
            }

            public Schedule copy()
            {
                Schedule another = null;
                try {
                    // Object.clone copies every field, and Schedule's own fields are all
                    // primitives, so the copy's bits and times change independently of the
                    // original. On CloneNotSupportedException a default Schedule is returned
                    // instead of propagating the error.
                    another = (Schedule) super.clone();
                } catch (CloneNotSupportedException ex) {
                    ex.printStackTrace();
                    another = new Schedule();
                }

                return another;
            }

            @Override
            public String toString()
            {
                // getInvokeTime is read as Unix seconds for display here.
                Date invokeTime = new Date(this.getInvokeTime() * 1000L);

                return this.isAlarm()
                        ? "{ type: alarm, pos: " + this.getPosition() + ", invokeTime: " + this.getInvokeTime() + "/" + invokeTime.toLocaleString()
                        + ", delay: " + this.getDelay() + " S , cmd: " + (int) this.getCmd() + ", cmdArgs: " + Integer.toHexString(this.getCmdArgs())
                        + " }"
                        : "{ type: clock, pos: " + this.getPosition() + ", time: " + this.getHour() + ":" + this.getMinute() + ":" + this.getSecond()
                        + ", repeat: " + Integer.toHexString(this.repeatFlags & 0xFF) + ", cmd: " + (int) this.getCmd() + ", cmdArgs: " + Integer.toHexString(this.getCmdArgs())
                        + " }";
            }
        } // public static class Schedule extends Message2 implements Cloneable

        /**
         * A mode byte followed by six argument bytes, always 7 bytes; the setters return this so
         * calls can be chained.
         */
        public static class RawParams extends Message2 {
            public byte arg1;
            public byte arg2;
            public byte arg3;
            public byte arg4;
            public byte arg5;
            public byte arg6;
            public byte mode = 1;

            public RawParams setMode(byte mode) {
                this.mode = mode;
                return this;
            }

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                buf.writeByte(this.mode);
                buf.writeByte(this.arg1);
                buf.writeByte(this.arg2);
                buf.writeByte(this.arg3);
                buf.writeByte(this.arg4);
                buf.writeByte(this.arg5);
                buf.writeByte(this.arg6);
                return this;
            }

            public RawParams setArg1(byte arg1) {
                this.arg1 = arg1;
                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                this.mode = buf.readByte(this.mode);
                this.arg1 = buf.readByte(this.arg1);
                this.arg2 = buf.readByte(this.arg2);
                this.arg3 = buf.readByte(this.arg3);
                this.arg4 = buf.readByte(this.arg4);
                this.arg5 = buf.readByte(this.arg5);
                this.arg6 = buf.readByte(this.arg6);
                return this;
            }

            public RawParams setArg2(byte arg2) {
                this.arg2 = arg2;
                return this;
            }

            public RawParams setArg3(byte arg3) {
                this.arg3 = arg3;
                return this;
            }

            public RawParams setArg4(byte arg4) {
                this.arg4 = arg4;
                return this;
            }

            public RawParams setArg5(byte arg5) {
                this.arg5 = arg5;
                return this;
            }

            public RawParams setArg6(byte arg6) {
                this.arg6 = arg6;
                return this;
            }
        }

        /**
         * After the variant byte, the timer body is written only for variant 0 and read only for
         * variant 1; payload has no default and must be assigned before either.
         */
        public static class TimerFrame extends TagBase {
            public byte on;
            public byte mode;

            public short delayTenths; // tenth-second
            public Bytes payload;

            /**
             * Tenths become seconds, which TriggerFrame takes as its level and truncates to a
             * byte, so delayTenths 25 gives level 2. Only on == 1 counts as enabled, and a payload
             * body takes priority over its bytes.
             */
            public TriggerFrame toTrigger() {
                TriggerFrame dst;
                if (this.payload.body != null) {
                    dst = new TriggerFrame(this.on == 1, this.delayTenths / 10.0, this.payload.body);
                } else {
                    dst = new TriggerFrame(this.on == 1, this.delayTenths / 10.0, this.payload.bytes);
                }

                return dst;
            }

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                super.encodeBody(buf);

                if (this.variant == 0x00) // ok
                {
                    buf.writeByte(this.on).writeByte(this.mode).writeShort(this.delayTenths).writeVia(this.payload);
                }

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                super.decodeBody(buf);

                if (this.variant == 0x01) // ok
                {
                    this.on = buf.readByte(this.on);
                    this.mode = buf.readByte(this.mode);

                    this.delayTenths = buf.readShort(this.delayTenths);
                    buf.readVia(this.payload);
                }

                return this;
            }
        } // public static class TimerFrame extends TagBase

        /**
         * enabled and level bytes, then raw bytes or a body; encoding prefers bytes, while
         * decoding prefers body.
         */
        public static class TriggerFrame extends Message2 {
            public byte[] bytes = null;
            public Transform body = null;

            public byte enabled;
            public byte level;

            public TriggerFrame(boolean enabled, double level, Transform body) {
                this.enabled = (byte) (enabled ? 1 : 0);
                this.level = (byte) level;
                this.body = body;
            }

            public TriggerFrame(boolean enabled, double level, byte[] bytes) {
                this.enabled = (byte) (enabled ? 1 : 0);
                this.level = (byte) level;
                this.bytes = bytes;
            }

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                buf.writeByte(enabled).writeByte(level);

                if (bytes != null) {
                    buf.writeBytes(bytes);
                } else if (body != null) {
                    buf.writeVia(body);
                }

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                this.enabled = buf.readByte(this.enabled);
                this.level = buf.readByte(this.level);

                if (body != null) {
                    buf.readVia(body);
                } else {
                    // Without a body, decoding always reads exactly 5 bytes into a new array.
                    bytes = new byte[5];
                    buf.readBytes(bytes);
                }

                return this;
            }
        } // public static class TriggerFrame extends Message2

        // A list of RGBCW nodes with shared flags
        public static class RgbcwProgram extends Message2 implements Converters.Convertible {
            /**
             * Wire form is the mode byte, the flags byte, a node-count byte, then each node; the
             * constructors build nodes from a level, a cool/warm ramp or a JSON color.
             */
            public byte mode = 0;
            public ArrayList<RgbcwNode> nodes = new ArrayList<>();
            public byte flags;

            /**
             * A non-negative level sets flag 0x40 and distributes 2.5 * base, about 255 * level,
             * over the channels with positive ratios. A negative level sets 0x80 and gives each
             * channel 255 * ratio * |level|. modeBits lands in bits 4-5, and the single node gets
             * hold 0 and the given fade.
             */
            public RgbcwProgram(double level, double[] ratios, int modeBits, int fade) {
                boolean positive = level >= 0.0;
                flags = (byte) ((positive ? 0x40 : -0x80) | flags);
                flags |= (modeBits & 3) << 4;
                RgbcwNode node = new RgbcwNode();
                if (level < 0.0) {
                    level = -level;
                }
                byte base = 0;
                if (positive) {
                    // base is the level scaled by 0.4 * 255, so level 0.2 gives 20; it seeds every
                    // channel, but the channels are overwritten below.
                    base = (byte) (int) (255.0 * level * 2.0 / 5.0);
                    node.warm = base;
                    node.cool = base;
                    node.blue = base;
                    node.green = base;
                    node.red = base;
                }
                if (ratios == null) {
                    ratios = new double[]{1.0, 1.0, 1.0, 1.0, 1.0};
                }
                byte[] channels = new byte[5];
                // remaining starts at 2.5 * base (50 for base 20). Each active channel starts at 1
                // and takes one unit off, leaving 45 with five channels.
                int remaining = positive ? (int) (base * 5.0 / 2.0) : 0;
                for (int k = 0; k < channels.length; k++) {
                    if (k < ratios.length && ratios[k] > 0.0) {
                        remaining--;
                    }
                    // On the negative path level -0.5 with ratio 1 gives 127 for that channel, and
                    // channels past the end of ratios get 0.
                    channels[k] = (byte) (k >= ratios.length ? 0
                            : positive ? (ratios[k] > 0.0 ? 1 : 0) : (int) (255.0 * ratios[k] * level));
                }
                int max = base;
                // spread the remaining level over the active channels
                for (int k = 0; k < channels.length; k++) {
                    int value = channels[k] & 0xFF;
                    // Each active channel absorbs up to its headroom of 255 - value, and remaining
                    // drops by the whole headroom, so one channel usually takes everything. With
                    // 45 left, red goes from 1 to 46 and the others stay at 1, for a total of 50.
                    if (remaining > 0 && value > 0) {
                        int room = 255 - value;
                        value = (room >= remaining ? remaining : room) + value;
                        remaining -= room;
                    }
                    if (value > max) {
                        max = value;
                    }
                    channels[k] = (byte) value;
                }
                node.red = channels[0];
                node.green = channels[1];
                node.blue = channels[2];
                node.cool = channels[3];
                node.warm = channels[4];
                node.hold = 0;
                node.fade = (byte) fade;
                nodes.add(node);
            }

            /**
             * Only sets flags; nodes start empty.
             */
            public RgbcwProgram(int flags) {
                this.flags = (byte) flags;
            }

            /**
             * Builds three cool/warm nodes, descending by default and ascending when asked. The
             * first fades in over 20 s and the rest split the remaining time: minutes 10 gives
             * (600 - 20) / 2 = 290 s each by integer division, and minutes 0 or less counts as 1,
             * giving 20 s.
             */
            public RgbcwProgram(boolean ascending, int minutes) {
                double[][] points = {{1.0, 0.2}, {0.0, 1.0}, {0.0, 0.0}};
                if (ascending) {
                    points = new double[][]{{0.0, 0.1}, {0.0, 1.0}, {1.0, 1.0}};
                }
                double step = ((minutes <= 0 ? 1 : minutes) * 60 - 20) / (points.length - 1);
                // With delta fixed at 255, scaleFlag returns 0 only while step is below 65.025 s,
                // so 20 s keeps the fast scale and 290 s selects 0x40.
                flags = (byte) RgbcwNode.scaleFlag(step, 0.0, 255);
                boolean first = true;
                for (double[] point : points) {
                    // Each node after the first is timed against the one before it, so its fade
                    // steps follow the channel change between points; the first uses the
                    // no-previous rule in maxDelta.
                    nodes.add(new RgbcwNode(new Util.CoolWarm(point[0], point[1]), first ? 20.0 : step, 0.0,
                            nodes.size() > 0 ? nodes.get(nodes.size() - 1) : null, flags));
                    first = false;
                }
            }

            /**
             * maxDelta with no previous node includes 254 among its values, so the delta used here
             * is at least 254 whatever the node holds.
             */
            public int scaleFlagFor(double fadeSeconds, double holdSeconds, RgbcwNode node) {
                return RgbcwNode.scaleFlag(fadeSeconds, holdSeconds, RgbcwNode.maxDelta(node, null));
            }

            /**
             * Missing keys default to 0. If parsing throws before nodes.clear, the existing nodes
             * stay; the error is printed and the program is returned as it is.
             */
            public RgbcwProgram fromJson(String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    Util.UIColor color = new Util.UIColor(object.optDouble("h", 0.0), object.optDouble("s", 0.0),
                            object.optDouble("b", 0.0));
                    Util.CoolWarm coolWarm = new Util.CoolWarm(object.optDouble("temp", 0.0), object.optDouble("cwBrt", 0.0));
                    nodes.clear();
                    // The single node gets zero fade and hold and is timed with the current flags.
                    nodes.add(0, new RgbcwNode(color, coolWarm, 0.0, 0.0, null, flags));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return this;
            }

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                buf.writeByte(mode).writeByte(flags);
                // The node count is a single byte, so the list should hold 255 nodes or fewer.
                buf.writeByte((byte) nodes.size());
                for (RgbcwNode node : nodes) {
                    buf.writeVia(node);
                }
                return this;
            }

            @Override
            public Object fromValue(Object value) {
                return fromJson((String) value);
            }

            /**
             * Reports only the first node; an empty list or a JSON error gives "{}".
             */
            public String toJson() {
                try {
                    if (nodes.size() > 0) {
                        Util.UIColor color = nodes.get(0).getColor();
                        Util.CoolWarm coolWarm = nodes.get(0).getCoolWarm();
                        return new JSONObject().put("h", color.getHue()).put("s", color.getSaturation())
                                .put("b", color.getBrightness())
                                .put("temp", coolWarm.temp).put("cwBrt", coolWarm.brightness).toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "{}";
            }

            public void setFlagBit3(boolean on) {
                if (on) {
                    flags |= 8;
                } else {
                    flags &= ~8;
                }
            }

            public RgbcwProgram applyScaleFlag(double fadeSeconds, double holdSeconds, RgbcwNode node) {
                // ORs the computed scale bit in, so 0x40 is never cleared once set.
                flags |= scaleFlagFor(fadeSeconds, holdSeconds, node);
                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                mode = buf.readByte(mode);
                flags = buf.readByte(flags);
                // The count is read unsigned (0-255) and nodes are appended, so decoding into a
                // program that already has nodes adds to them.
                short count = ByteReader.unsigned(buf.readByte((byte) 0));
                for (int i = 0; i < count; i++) {
                    RgbcwNode node = new RgbcwNode();
                    nodes.add(node);
                    buf.readVia(node);
                }
                return this;
            }

            /**
             * True for no nodes, or for a single node with every channel at zero.
             */
            public boolean isEmpty() {
                return nodes.size() == 0 || nodes.size() == 1 && nodes.get(0).isOff();
            }

            @Override
            public Object toValue() {
                return toJson();
            }

            /**
             * Same 7-byte size as RgbcwNode but a different layout: fade, red, green, blue, cool,
             * warm, marker. hold is copied from the source node but never written or read.
             */
            public static class MarkedNode extends RgbcwNode {
                public byte marker = 0;

                public MarkedNode(RgbcwNode node, byte marker) {
                    if (node != null) {
                        fade = node.fade;
                        hold = node.hold;
                        red = node.red;
                        green = node.green;
                        blue = node.blue;
                        cool = node.cool;
                        warm = node.warm;
                    }
                    this.marker = marker;
                }

                @Override
                public Message2 encodeBody(BufProcessor buf) {
                    buf.writeByte(fade).writeByte(red).writeByte(green).writeByte(blue).writeByte(cool).writeByte(warm)
                            .writeByte(marker);
                    return this;
                }

                @Override
                public Message2 decodeBody(BufProcessor buf) {
                    fade = buf.readByte(fade);
                    red = buf.readByte(red);
                    green = buf.readByte(green);
                    blue = buf.readByte(blue);
                    cool = buf.readByte(cool);
                    warm = buf.readByte(warm);
                    marker = buf.readByte(marker);
                    return this;
                }
            }

            /**
             * Seven bytes on the wire: fade, hold, red, green, blue, cool, warm, where fade and
             * hold are step counts computed by setTiming.
             */
            public static class RgbcwNode extends Message2 {
                public byte fade;
                public byte hold;
                public byte red;
                public byte green;
                public byte blue;
                public byte cool;
                public byte warm;

                public RgbcwNode() {}

                public RgbcwNode(Util.UIColor color, Util.CoolWarm coolWarm, double fadeSeconds, double holdSeconds,
                                 RgbcwNode previous, int flags) {
                    // With both arguments null the node stays all zero and no timing is set.
                    if (color != null || coolWarm != null) {
                        if (color != null) {
                            setRgb(color.getRed(), color.getGreen(), color.getBlue());
                        }
                        if (coolWarm != null) {
                            setCoolWarm(coolWarm.brightness, coolWarm.temp);
                        }
                        setTiming(fadeSeconds, holdSeconds, previous, flags);
                    }
                }

                public RgbcwNode(Util.CoolWarm coolWarm, double fadeSeconds, double holdSeconds, RgbcwNode previous, int flags) {
                    if (coolWarm != null) {
                        setCoolWarm(coolWarm.brightness, coolWarm.temp).setTiming(fadeSeconds, holdSeconds, previous, flags);
                    }
                }

                private static final short unsigned(byte value) {
                    return (short) (value & 0xff);
                }

                private static final double maxFadeSeconds(int delta) {
                    // Works out to delta * 0.255 seconds, so delta 254 gives 64.77 s.
                    return delta * 255 * 1 / 1000.0;
                }

                // 0x40 selects the slow time scale
                private static final int scaleFlag(double fadeSeconds, double holdSeconds, int delta) {
                    // Returns 0, the fast scale, when the fade is below maxFadeSeconds(delta) and
                    // the hold below 10.2 s, and 0x40 in every other case. For delta 255, a 20 s
                    // fade with no hold gives 0 and a 70 s fade gives 0x40.
                    int flag = 0x40;
                    if (fadeSeconds < maxFadeSeconds(delta) && holdSeconds < 10.2) {
                        flag = 0;
                    } else if (fadeSeconds < maxFadeSeconds(delta) * 255.0 && holdSeconds < 2601.0) {
                    }
                    return flag;
                }

                // largest channel step from the previous node (or from zero)
                private static final int maxDelta(RgbcwNode node, RgbcwNode previous) {
                    // With a previous node, red moving from 10 to 200 gives 190 unless another
                    // channel moves more. Without one, the channel values and a fixed 254 are
                    // compared, so the result is at least 254. Channels are read unsigned before
                    // subtracting.
                    int[] deltas;
                    if (previous != null) {
                        deltas = new int[]{Math.abs(unsigned(previous.red) - unsigned(node.red)),
                                Math.abs(unsigned(previous.green) - unsigned(node.green)),
                                Math.abs(unsigned(previous.blue) - unsigned(node.blue)),
                                Math.abs(unsigned(previous.cool) - unsigned(node.cool)),
                                Math.abs(unsigned(previous.warm) - unsigned(node.warm))};
                    } else {
                        deltas = new int[]{Math.abs(unsigned(node.red)), Math.abs(unsigned(node.green)),
                                Math.abs(unsigned(node.blue)), Math.abs(unsigned(node.cool)),
                                Math.abs(unsigned(node.warm)), 254};
                    }
                    int max = 0;
                    for (int delta : deltas) {
                        if (delta > max) {
                            max = delta;
                        }
                    }
                    return max;
                }

                /**
                 * CoolWarm is built with temp first and brightness second, and only its cool and
                 * warm outputs are stored.
                 */
                public RgbcwNode setCoolWarm(double brightness, double temp) {
                    Util.CoolWarm coolWarm = new Util.CoolWarm(temp, brightness);
                    cool = (byte) coolWarm.getCool();
                    warm = (byte) coolWarm.getWarm();
                    return this;
                }

                public RgbcwNode setHsb(double hue, double saturation, double brightness) {
                    Util.UIColor color = new Util.UIColor(hue, saturation, brightness);
                    red = (byte) color.getRed();
                    green = (byte) color.getGreen();
                    blue = (byte) color.getBlue();
                    return this;
                }

                /**
                 * Negative times throw. With flag 0x40 the seconds are divided by 255 before
                 * conversion, so the same byte spans a time 255 times longer.
                 */
                public RgbcwNode setTiming(double fadeSeconds, double holdSeconds, RgbcwNode previous, int flags) {
                    if (fadeSeconds < 0.0 || holdSeconds < 0.0) {
                        throw new IllegalArgumentException("RGBCWNode.Times() need params > 0!");
                    }
                    int delta = maxDelta(this, previous);
                    int scale;
                    if ((flags & 0x40) != 0) {
                        scale = 255;
                    } else {
                        scale = 1;
                    }
                    // Fade steps are half the fade in milliseconds per unit of delta, rounded by
                    // adding 0.51: 20 s at scale 1 with delta 254 gives 0.5 * 78.74 + 0.51 =
                    // 39.88, stored as 39. The value is capped at 255.
                    double fadeSteps = 0.5 * (fadeSeconds / scale * 1000.0 / 1.0 / delta) + 0.51;
                    fade = (byte) (int) (fadeSteps > 255.0 ? 255.0 : fadeSteps);
                    // Any non-zero fade gets at least one step. If delta is 0, a positive fade
                    // becomes Infinity and is capped at 255, while a zero fade gives NaN, which
                    // the int cast turns into 0.
                    if (fade == 0 && fadeSeconds > 1e-06) {
                        fade = 1;
                    }
                    // Hold counts 40 ms steps at scale 1: 2 s gives 50, and anything from 10.2 s
                    // up is capped at 255.
                    double holdSteps = holdSeconds / scale * 1000.0 / 40.0;
                    hold = (byte) (int) (holdSteps > 255.0 ? 255.0 : holdSteps);
                    return this;
                }

                /**
                 * Each int keeps only its low 8 bits.
                 */
                public RgbcwNode setRgb(int red, int green, int blue) {
                    this.red = (byte) red;
                    this.green = (byte) green;
                    this.blue = (byte) blue;
                    return this;
                }

                @Override
                public Message2 encodeBody(BufProcessor buf) {
                    buf.writeByte(fade).writeByte(hold).writeByte(red).writeByte(green).writeByte(blue).writeByte(cool)
                            .writeByte(warm);
                    return this;
                }

                public boolean hasColor() {
                    return red != 0 || green != 0 || blue != 0;
                }

                @Override
                public Message2 decodeBody(BufProcessor buf) {
                    fade = buf.readByte(fade);
                    hold = buf.readByte(hold);
                    red = buf.readByte(red);
                    green = buf.readByte(green);
                    blue = buf.readByte(blue);
                    cool = buf.readByte(cool);
                    warm = buf.readByte(warm);
                    return this;
                }

                public boolean hasCoolWarm() {
                    return cool != 0 || warm != 0;
                }

                public Util.UIColor getColor() {
                    return new Util.UIColor(red, green, blue);
                }

                public Util.CoolWarm getCoolWarm() {
                    return new Util.CoolWarm(cool, warm);
                }

                public boolean isOff() {
                    return red == 0 && green == 0 && blue == 0 && cool == 0 && warm == 0;
                }
            }
        }

        /**
         * A 2-byte code and a kind byte, then payload, which must be assigned before decoding
         * because kind does not select it.
         */
        public static final class CodedPayload extends Message2 {
            public short code;
            public byte kind;
            public Transform payload;

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                buf.writeShort(this.code).writeByte(this.kind).writeVia(this.payload);
                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                this.code = buf.readShort(this.code);
                this.kind = buf.readByte(this.kind);
                buf.readVia(this.payload);
                return this;
            }
        }

        /**
         * Four bytes written by writeInt and read by readInt.
         */
        public static final class IntField extends Message2 {
            public int value;

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                buf.writeInt(value);

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                value = buf.readInt(value);

                return this;
            }
        }

        /**
         * After the variant byte, one byte and a 4-byte int follow, written for variant 0 and read
         * for variant 1.
         */
        public static final class IntTagged extends TagBase {
            public byte trinary1;
            public int integer;

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                super.encodeBody(buf);

                if (this.variant == 0x00) // ok
                {
                    buf.writeByte(trinary1).writeInt(integer);
                }

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                super.decodeBody(buf);

                if (this.variant == 0x01) // ok
                {
                    this.trinary1 = buf.readByte(trinary1);
                    this.integer = buf.readInt(integer);
                }

                return this;
            }
        } // public static final class IntTagged extends TagBase

        /**
         * The wire order is value1, value2, value4, value3, which differs from the field order;
         * value4 defaults to 0xFF.
         */
        public static final class ByteTagged extends TagBase {
            public byte value1;
            public byte value2;

            public byte value3;

            private boolean skipBase = false;

            /**
             * With skipBase set, the variant byte is neither written nor read, but the stored
             * variant still decides whether the four value bytes follow.
             */
            public ByteTagged setSkipBase(boolean skip) {
                this.skipBase = skip;
                return this;
            }

            public byte value4 = (byte) -0x1;

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                if (!this.skipBase) super.encodeBody(buf);

                if (this.variant == 0x00) // ok
                {
                    buf.writeByte(value1).writeByte(value2).writeByte(value4).writeByte(value3);
                }

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                if (!this.skipBase) super.decodeBody(buf);

                if (this.variant == 0x01) // ok
                {
                    this.value1 = buf.readByte(value1);
                    this.value2 = buf.readByte(value2);

                    this.value4 = buf.readByte(value4);

                    this.value3 = buf.readByte(value3);
                }

                return this;
            }
        } // public static final class ByteTagged extends TagBase

        /**
         * Encoding writes bytes verbatim when set, otherwise the 4-byte int; decoding always reads
         * a 4-byte int into mixed, so bytes round-trips only as a 4-byte value.
         */
        public static final class BytesOrInt extends TagBase {
            public int mixed;

            public byte[] bytes;

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                super.encodeBody(buf);

                if (this.variant == 0x00) // ok
                {
                    if (this.bytes != null) buf.writeBytes(bytes);
                    else buf.writeInt(mixed);
                }

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                super.decodeBody(buf);

                if (this.variant == 0x01) // ok
                {
                    mixed = buf.readInt(mixed);
                }

                return this;
            }
        } // public static final class BytesOrInt extends TagBase

        /**
         * Two value bytes after the variant byte; isOn is true only when value1 is exactly 1, and
         * skipBase works as in ByteTagged.
         */
        public static final class PairTagged extends TagBase {
            public byte value1;
            public byte value2;

            private boolean skipBase = false;

            public PairTagged setSkipBase(boolean skip) {
                this.skipBase = skip;
                return this;
            }

            public boolean isOn() {
                return this.value1 == 1;
            }

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                if (!this.skipBase) super.encodeBody(buf);

                if (this.variant == 0x00) // ok
                {
                    buf.writeByte(this.value1).writeByte(this.value2);
                }

                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                if (!this.skipBase) super.decodeBody(buf);

                if (this.variant == 0x01) // ok
                {
                    this.value1 = buf.readByte(this.value1);
                    this.value2 = buf.readByte(this.value2);
                }

                return this;
            }
        } // public static final class PairTagged extends TagBase {
    }

    /**
     * A kind byte followed by inner; inner is not chosen from kind, so it must be set before
     * decoding.
     */
    public static class Container extends Message2 {
        public byte kind = 0;
        public Message2 inner;

        public Container() {
        }

        public Container(byte kind, Message2 inner) {
            this.kind = kind;
            this.inner = inner;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.kind).writeVia(this.inner);
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.kind = buf.readByte(this.kind);
            buf.readVia(this.inner);
            return this;
        }
    }

    /**
     * Wire order is protVer, role, myId and netId in shrunk form, then shortId, which comes last
     * despite being declared first.
     */
    public static final class IdHeader extends Message2 {
        public short shortId;

        public byte protVer = 0x10; // Protocol version

        public byte role = 0x04;
        public UniId myId = new UniId(0L, 0L);
        public UniId netId = new UniId(0L, 0L);

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.protVer).writeByte(this.role)
                    .writeVia(this.myId.toShrunk()).writeVia(this.netId.toShrunk())
                    .writeShort(this.shortId);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.protVer = buf.readByte(this.protVer);
            this.role = buf.readByte(this.role);

            // One ShrunkUniId receives both ids, and each is converted with toUniId right after
            // its read.
            UniId.ShrunkUniId res = new UniId.ShrunkUniId();

            buf.readVia(res);
            this.myId = res.toUniId();

            buf.readVia(res);
            this.netId = res.toUniId();

            this.shortId = buf.readShort(this.shortId);

            return this;
        }
    }

    /**
     * The id travels in shrunk form, and decoding replaces uniId with an object built from the
     * shrunk value.
     */
    public static final class UniIdField extends Message2 {
        public UniId uniId = null;

        public UniIdField() {
            this.uniId = new UniId(0L, 0L);
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeVia(this.uniId.toShrunk());

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            UniId.ShrunkUniId val = new UniId.ShrunkUniId(0L);
            buf.readVia(val);
            this.uniId = val.toUniId();

            return this;
        }
    }

    /**
     * Wire order is fwVer, devType, shortId, then the dynamic TLV set; the getters look fields up
     * in tlvs by key.
     */
    public static final class DeviceInfo extends Message2 {
        public short shortId;
        public short fwVer;
        public short devType; // Device type

        public Messages.DynamicMessage tlvs = new Messages.DynamicMessage();

        public WifiInfo2 getWifiInfo() {
            // Key 260 is expected to hold a KeyPairField; a missing field gives null.
            Messages.KeyPairField f = (Messages.KeyPairField) tlvs.fields.get(260);

            return f != null ? f.value : null;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // shortId is written third, after fwVer and devType, not in declaration order.
            buf.writeShort(this.fwVer).writeShort(this.devType).writeShort(this.shortId);
            buf.writeVia(tlvs);
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.fwVer = buf.readShort(this.fwVer);
            this.devType = buf.readShort(this.devType);
            this.shortId = buf.readShort(this.shortId);

            buf.readVia(tlvs);

            return this;
        }

        public Messages.UniIdField getExtra() {
            return (Messages.UniIdField) tlvs.fields.get(261);
        }

        @Override
        public String toString() {
            return "{ shortId: " + shortId + "/" + Integer.toHexString(shortId)
                    + ", devType: " + this.devType + "/" + Integer.toHexString(devType)
                    + ", fwVer: " + Integer.toHexString(fwVer)
                    + " tlvs: " + tlvs
                    + " }";
        }
    } // public static final class DeviceInfo

    // body = UniId + code + tlvs
    public static final class ReportInfo extends Message2 {
        /**
         * Set to the current Unix time in seconds when the object is built; encoding sends this
         * stored value rather than a fresh one.
         */
        public int time; // 时间戳
        public short code;

        public UniId srcId;
        public UniId dstId;

        public Messages.DynamicMessage tlvs = new Messages.DynamicMessage();
        public ReportInfo() {
            this.time = (int) (System.currentTimeMillis() / 1000L);
            this.code = 0x00;

            this.srcId = new UniId(0L, 0L);
            this.dstId = new UniId(0L, 0L);
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // Wire order is time, srcId, code, dstId, then tlvs.
            buf.writeInt(this.time).writeVia(this.srcId.toShrunk())
                    .writeShort(this.code).writeVia(this.dstId.toShrunk())
                    .writeVia(tlvs);

            return this;
        }

        /**
         * Creates the key-262 ValueField on first use, so repeated calls add keys to the same
         * field; null records are ignored.
         */
        public void addKey(DeviceTimers.KeyRecord record) {
            if (record != null) {
                Messages.ValueField field = (Messages.ValueField) tlvs.fields.get(262);
                if (field == null) {
                    field = new Messages.ValueField();
                    tlvs.fields.put(262, field);
                }

                field.value.addKey(record);
            }
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.time = buf.readInt(this.time);

            // The same ShrunkUniId instance is read twice, with each id converted in between.
            UniId.ShrunkUniId res = new UniId.ShrunkUniId(0L);
            buf.readVia(res);
            this.srcId = res.toUniId();

            this.code = buf.readShort(this.code);

            buf.readVia(res);
            this.dstId = res.toUniId();

            buf.readVia(tlvs);

            return this;
        }
    } // public static final class ReportInfo

    /**
     * Wire order is protVer, role, myId, netId, shortId, then tlvs; extra and tFlag are neither
     * encoded nor decoded.
     */
    public static final class IdHello extends Message2 {
        public byte protVer; // Protocol version
        public short shortId;
        public byte role = 0x04;
        public UniId myId = new UniId(0L, 0L);
        public UniId netId = new UniId(0L, 0L);
        public int extra = 0;
        public int tFlag = 2;
        public Messages.DynamicMessage tlvs = new Messages.DynamicMessage();

        /**
         * Falls back to a new empty list that is not stored in tlvs, so adding to it does not
         * change the message.
         */
        public ByteArrayList getIdList() {
            Messages.StructField f = (Messages.StructField) tlvs.fields.get(256);
            return f != null ? f.value : new ByteArrayList();
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.protVer).writeByte(this.role).writeVia(this.myId.toShrunk())
                    .writeVia(this.netId.toShrunk()).writeShort(this.shortId).writeVia(this.tlvs);

            return this;
        }

        public int getMajorVersion() {
            // Takes the high nibble of protVer read unsigned, so 0x31 gives 3.
            return (this.protVer & 0xff) >> 4;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.protVer = buf.readByte(this.protVer);
            this.role = buf.readByte(this.role);

            UniId.ShrunkUniId res = new UniId.ShrunkUniId(0L);
            buf.readVia(res);
            this.myId = res.toUniId();

            buf.readVia(res);
            this.netId = res.toUniId();

            this.shortId = buf.readShort(this.shortId);
            buf.readVia(this.tlvs);

            return this;
        }

        @Override
        public String toString() {
            return "{ shortId: " + (int) shortId + "/" + Integer.toHexString(shortId) + ", myId: " + myId + ", netId: " + netId
                    + ", protVer: " + Integer.toHexString(protVer) + ", thisRole: " + Integer.toHexString(role) + ", tFlag: "
                    + Integer.toHexString(tFlag) + " tlvs: " + tlvs + " }";
        }
    } // public static final class IdHello

    /**
     * Unix seconds captured at construction, sent as 4 bytes.
     */
    public static final class Timestamp extends Message2 {
        public int time = (int) (System.currentTimeMillis() / 1000L);

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeInt(this.time);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.time = buf.readInt(this.time);

            return this;
        }
    } // public static final class Timestamp

    /**
     * A count byte, then each entry; encoding refreshes count from the list.
     */
    public static class TlvList extends Message2 {
        public byte count = 0x00;
        public List<TlvEntry> entries = new LinkedList<TlvEntry>();

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            this.count = (byte) this.entries.size();

            buf.writeByte(this.count);
            for (TlvEntry item : this.entries) {
                buf.writeVia(item);
            }

            return this;
        }

        public void addKey(DeviceTimers.KeyRecord record) {
            if (record != null) {
                TlvEntry entry = new TlvEntry();
                // The key id becomes the fixed 4-byte tag, and the key bytes are copied so later
                // changes to the record's array do not alter the entry.
                entry.tag = Util.toFixedBytes(record.keyId, entry.tag.length);
                entry.value = new Bytes(Arrays.copyOf(record.keyBytes, record.keyBytes.length));

                this.entries.add(entry);
            }
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.count = buf.readByte(this.count);

            TlvEntry entry;
            // The count is read unsigned, and entries are appended to the existing list.
            for (int i = 0; i < ByteReader.unsigned(this.count); i++) {
                entry = new TlvEntry();
                buf.readVia(entry);

                this.entries.add(entry);
            }

            return this;
        }
    } // public static class TlvList extends Message2

    /**
     * A fixed 4-byte tag followed by a length-prefixed Bytes value.
     */
    public static class TlvEntry extends Message2 {
        public byte[] tag = new byte[0x0004]; // 32-Bit
        public Bytes value = new Bytes();

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeBytes(tag).writeVia(this.value);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            buf.readBytes(tag).readVia(this.value);

            return this;
        }
    }

    /**
     * Generic counted list: a count byte, then each item through the supplied Writer or Reader,
     * which decide the item format.
     */
    public static class Repeated<TYPE> extends Message2 {
        public byte count = 0x00;
        public List<TYPE> items = new ArrayList<TYPE>(0);

        public static interface Reader<TYPE> {
            public TYPE read(BufProcessor buf);
        }

        public static interface Writer<TYPE> {
            public void write(BufProcessor buf, TYPE arg);
        }

        Writer<TYPE> writer;
        Reader<TYPE> reader;

        public Repeated(Writer<TYPE> writer, Reader<TYPE> reader) {
            this.writer = writer;
            this.reader = reader;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // The list size is truncated to one byte.
            this.count = (byte) this.items.size();
            buf.writeByte(this.count);

            for (TYPE item : this.items) {
                writer.write(buf, item);
            }

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.count = buf.readByte(this.count);

            // Items are cleared before reading, so decoding twice into one object does not
            // accumulate.
            this.items.clear();

            TYPE item;
            for (int i = 0; i < this.count; i++) {
                item = reader.read(buf);
                this.items.add(item);
            }

            return this;
        }

        @Override
        public String toString() {
            return "{ count: " + (int) this.count
                    + ", items[" + this.items.size() + "]: " + this.items
                    + "}";
        }
    } // public static class Repeated<TYPE> extends Message2

    // length-prefixed bytes or nested body
    public static class Bytes extends Message2 {
        /**
         * On encode bytes takes priority over body; on decode a preset body selects the nested
         * path.
         */
        public byte[] bytes = null;

        public Transform body = null;

        public Bytes() {
        }

        public Bytes(byte[] value) {
            this.bytes = value;
            this.body = null;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            if (this.bytes != null) {
                // The prefix keeps the low 8 bits of the length, so {1, 2, 3} encodes as 03 01 02
                // 03.
                buf.writeByte((byte) (this.bytes.length & 0xFF)).writeBytes(this.bytes);
            } else if (this.body != null) {
                int writeVarPos = buf.getWritePos();
                buf.writeByte((byte) 0x00);
                buf.writeVia(this.body);

                int finalPos = buf.getWritePos();
                // Minus one for the prefix byte.
                int byteLen = finalPos - writeVarPos - 1;
                {
                    // patch the length byte written first
                    buf.setWritePos(writeVarPos);
                    buf.writeByte((byte) byteLen);
                    buf.setWritePos(writeVarPos + byteLen + 1);
                }
            } else {
                // With neither set, a single zero length byte is written, which decodes as an
                // empty array.
                buf.writeByte((byte) 0x00);
            }

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            // Read unsigned, so the length ranges from 0 to 255.
            short byteLen = ByteReader.unsigned(buf.readByte((byte) 0x00));
            if (body == null) {
                this.bytes = new byte[byteLen];
                buf.readBytes(this.bytes);
            } else {
                int index = buf.getReadPos();
                buf.readVia(this.body);
                // After body reads, the position jumps to the declared end, so a body shorter or
                // longer than the prefix still leaves the reader at the next field.
                buf.setReadPos(byteLen + index);
            }

            return this;
        }

        @Override
        public String toString() {
            return "" + (this.bytes != null ? (Object) HexCodec.encodeHex(this.bytes) : (Object) this.body);
        }
    }

    /**
     * Two short slots followed by the framed content; framed starts null and must be assigned
     * before encoding or decoding, and subclasses fill the slots through setIds.
     */
    public static abstract class Record extends Message2 {
        public short slotA;
        public short slotB;

        public LengthFramed framed = null;

        public Record() {
        }

        abstract public Record setIds(UniId gatewayId, UniId nodeId, int gatewayShortId, UniId targetId, int targetShortId);

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeShort(this.slotA).writeShort(this.slotB)
                    .writeVia(this.framed);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.slotA = buf.readShort(this.slotA);
            this.slotB = buf.readShort(this.slotB);

            buf.readVia(this.framed);

            return this;
        }
    } // public static abstract class Record extends Message2

    public static class RecordFull extends Record {
        public RecordFull() {
        }

        @Override
        public Record setIds(UniId gatewayId, UniId nodeId, int gatewayShortId, UniId targetId, int targetShortId) {
            // ByteReader.merge combines each slot with the given short id; this subclass's
            // encodeBody sends only framed, so the slots stay off the wire.
            this.slotB = ByteReader.merge(this.slotB, targetShortId);
            this.slotA = ByteReader.merge(this.slotA, gatewayShortId);

            return this;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeVia(this.framed);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            buf.readVia(this.framed);

            return this;
        }
    }

    /**
     * Zero bytes on the wire; setIds does nothing.
     */
    public static class RecordEmpty extends Record {
        public RecordEmpty() {
        }

        @Override
        public Record setIds(UniId gatewayId, UniId nodeId, int gatewayShortId, UniId targetId, int targetShortId) {
            return this;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {

            return this;
        }
    }

    // UDP packet: header + optionally encrypted, CRC-protected payload
    public static class UdpPacket extends Record {
        /**
         * One SecureRandom shared by all packets supplies each new packet's nonce.
         */
        private static Random random = new SecureRandom();
        /**
         * Bytes from the header start to the padded payload end, filled in by encodeBody.
         */
        public short totalLength;
        public byte magic = 90;
        public byte protocolVersion = 1;
        /**
         * Four-byte id of randKey; all zeros means the outer layer is not encrypted.
         */
        public byte[] uak = new byte[4];
        /**
         * Per-packet random value that mixRandKey and mixNetKey XOR into their key copies.
         */
        public int nonce = UdpPacket.random.nextInt();
        public Header header = new Header();
        public byte padding = 0;
        /**
         * Length of the padded payload section, which starts at rtc.
         */
        public short payloadLength = 0;
        /**
         * Sender's Unix seconds, overwritten by encodeBody as it writes.
         */
        public int rtc = -1;
        /**
         * Private copy of the outer key. The mixed flag keeps encode and decode from XORing the
         * nonce in twice, which would undo the mix.
         */
        private DeviceTimers.KeyRecord randKey = null;
        private boolean randKeyMixed = false;
        /**
         * Private copy of the payload key, with its own mixed flag.
         */
        private DeviceTimers.KeyRecord netKey = null;
        private boolean netKeyMixed = false;

        public UdpPacket() {
        }

        public UdpPacket(boolean flag) {
            setFlagBit0(flag);
        }

        // mixes the nonce into the middle of the key, once
        private synchronized void mixRandKey() {
            // XORs the four nonce bytes into the key starting at keyBytes.length / 2 - 4, so a
            // 16-byte key changes at indexes 4 to 7. Being synchronized with the flag check,
            // concurrent callers mix only once.
            if (!randKeyMixed) {
                byte[] nonceBytes = Util.intToBytes(nonce);
                for (int i = 0; i < nonceBytes.length; i++) {
                    randKey.keyBytes[randKey.keyBytes.length / 2 - 4 + i] ^= nonceBytes[i];
                }
                randKeyMixed = true;
            }
        }

        /**
         * Same mixing for the network key, tracked by its own flag.
         */
        private synchronized void mixNetKey() {
            if (!netKeyMixed) {
                byte[] nonceBytes = Util.intToBytes(nonce);
                for (int i = 0; i < nonceBytes.length; i++) {
                    netKey.keyBytes[netKey.keyBytes.length / 2 - 4 + i] ^= nonceBytes[i];
                }
                netKeyMixed = true;
            }
        }

        /**
         * Fills the header's ids and merges both short ids into the record slots; a null header
         * leaves everything unchanged.
         */
        @Override
        public Record setIds(UniId gatewayId, UniId nodeId, int gatewayShortId, UniId targetId, int targetShortId) {
            if (header != null) {
                header.gatewayId = gatewayId;
                slotB = ByteReader.merge(slotB, targetShortId);
                header.targetShortId = targetShortId;
                header.targetId = targetId;
                slotA = ByteReader.merge(slotA, gatewayShortId);
                header.nodeId = nodeId;
                header.gatewayShortId = gatewayShortId;
            }
            return this;
        }

        /**
         * Layout is magic, version, totalLength, uak, nonce, then header, padding byte,
         * payloadLength and the payload (rtc then framed). The order of steps matters: the payload
         * is padded and encrypted with netKey, the CRC is taken over that ciphertext, and only
         * then is everything from the header on encrypted with randKey, so the outer layer also
         * covers the CRC.
         */
        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(magic);
            buf.writeByte(protocolVersion);
            // totalLength, padding and payloadLength are written as placeholders and patched once
            // their values are known.
            int totalLengthPos = buf.getWritePos();
            buf.writeShort(totalLength);
            buf.writeBytes(uak).writeInt(nonce);
            int encryptedStart = buf.getWritePos();
            int headerPos = buf.getWritePos();
            buf.writeVia(header);
            int paddingPos = buf.getWritePos();
            buf.writeByte(padding);
            buf.writeShort(payloadLength);
            int payloadStart = buf.getWritePos();
            // rtc is set to the current time as it is written.
            buf.writeInt(rtc = (int) (System.currentTimeMillis() / 1000L));
            buf.writeVia(framed);
            int payloadEnd = buf.getWritePos();
            // pad the payload to a multiple of 16 bytes
            int alignedEnd = (payloadEnd - payloadStart + 15) / 16 * 16 + payloadStart;
            // A 21-byte payload rounds up to 32 and gets padding 11; a 32-byte payload gets 0.
            padding = (byte) (alignedEnd - payloadEnd);
            buf.setWritePos(alignedEnd);
            int end = buf.getWritePos();
            if (netKey != null) {
                mixNetKey();
                // Encrypts in place from rtc to the padded end.
                new Codec(netKey).encodeInPlace(buf.getBuf(), payloadStart, end - payloadStart);
            }
            payloadLength = (short) (end - payloadStart);
            buf.setWritePos(paddingPos);
            buf.writeByte(padding);
            buf.writeShort(payloadLength);
            // The CRC covers everything after the header's crc field up to the padded end, and is
            // written back into that field.
            int crcStart = header.crc.length + headerPos;
            header.crc = Codec.getInstance().encode(buf.getBuf(), crcStart, end - crcStart);
            buf.setWritePos(headerPos);
            buf.writeBytes(header.crc);
            buf.setWritePos(end);
            if (randKey != null) {
                mixRandKey();
                // The outer layer starts at the header, covering crc, header, lengths and payload
                // but not magic, version, totalLength, uak or nonce, which decodeBody reads before
                // decrypting.
                new Codec(randKey).encodeInPlace(buf.getBuf(), encryptedStart, end - encryptedStart);
            }
            // Counted from the header start, so the 12 leading bytes are excluded.
            totalLength = (short) (end - encryptedStart);
            buf.setWritePos(totalLengthPos);
            buf.writeShort(totalLength);
            buf.setWritePos(end);
            return this;
        }

        /**
         * Keeps a copy of the record, derives uak from its key id and clears the mixed flag so the
         * nonce goes into the fresh copy; null is ignored.
         */
        public void setRandKey(DeviceTimers.KeyRecord record) {
            if (record != null) {
                randKey = record.copyKey();
                uak = Util.toFixedBytes(randKey.keyId, uak.length);
                randKeyMixed = false;
            }
        }

        public void setFlagBit0(boolean on) {
            if (on) {
                header.options[1] |= 1;
            } else {
                header.options[1] &= ~1;
            }
        }

        /**
         * bit4 controls 0x10, and high sets or clears bits 5-7 together, so options[1] 0x01 with
         * both true becomes 0xF1.
         */
        public void setFlagBits(boolean high, boolean bit4) {
            if (bit4) {
                header.options[1] |= 0x10;
            } else {
                header.options[1] &= ~0x10;
            }
            if (high) {
                byte[] options = header.options;
                options[1] = (byte) (0xffffffe0 | options[1]);
            } else {
                header.options[1] &= 0x1f;
            }
        }

        // accepts clocks within 120 seconds, also across the 32-bit wrap
        public boolean isRtcValid() {
            // rtc is read unsigned: an rtc 100 s behind now passes, and 200 s behind fails.
            long delta = Math.abs(System.currentTimeMillis() / 1000L - ByteReader.unsigned(rtc));
            return delta <= 120L || 4294967295L - delta <= 120L;
        }

        /**
         * Reverses encodeBody and modifies the input array: both layers are decrypted in place,
         * uak and glk are zeroed there, and the plaintext CRC is written back, leaving an
         * unencrypted packet in the buffer.
         */
        @Override
        public Message2 decodeBody(BufProcessor buf) {
            magic = buf.readByte(magic);
            protocolVersion = buf.readByte(protocolVersion);
            totalLength = buf.readShort(totalLength);
            buf.readBytes(uak);
            int uakPos = buf.getReadPos() - uak.length;
            nonce = buf.readInt(nonce);
            byte[] zeros = new byte[4];
            int encryptedStart = buf.getReadPos();
            // end comes from totalLength, which sets both the decryption range and the CRC range.
            int end = ByteReader.unsigned(totalLength) + encryptedStart;
            int crcStart = encryptedStart + header.crc.length;
            // A zero uak means there is no outer layer; otherwise its text must equal randKey's
            // key id, or decoding throws.
            boolean hasUak = !Arrays.equals(uak, zeros);
            if (hasUak) {
                // new String decodes with the platform default charset.
                String keyId = new String(uak);
                if (randKey == null || !keyId.equals(randKey.keyId)) {
                    throw new RuntimeException("Cannot decode udp package because UAK not right: " + keyId + ", randKey: "
                            + randKey);
                }
                mixRandKey();
                // Decrypts end - encryptedStart bytes starting at the header.
                new Codec(randKey).decodeInPlace(buf.getBuf(), buf.getReadPos(), end - encryptedStart);
                buf.setWritePos(uakPos);
                // Zeroing uak marks the buffer as no longer carrying the outer layer.
                buf.writeBytes(new byte[uak.length]);
            }
            buf.readVia(header);
            padding = buf.readByte(padding);
            payloadLength = buf.readShort(payloadLength);
            int crcLength = end - crcStart;
            // With an outer key, the packet's gateway id must equal the key's network id.
            if (hasUak && !header.gatewayId.equals(randKey.networkId)) {
                throw new RuntimeException("Cannot decode udp package because networkID(" + randKey.networkId
                        + ") of UAK not same to package's: " + header.gatewayId);
            }
            slotB = ByteReader.merge(slotB, header.targetShortId);
            // Computed after the outer layer is removed but while the payload is still under
            // netKey, the same point at which encodeBody took it.
            byte[] crc = Codec.getInstance().encode(buf.getBuf(), crcStart, crcLength);
            if (!Arrays.equals(crc, header.crc)) {
                throw new RuntimeException("Cannot decode udp package because crc(" + HexCodec.encodeHex(header.crc)
                        + ") not equal to calculated: " + HexCodec.encodeHex(crc));
            }
            int payloadStart = buf.getReadPos();
            int payloadLen = ByteReader.unsigned(payloadLength);
            // A non-zero glk names the payload key and must match netKey's id; the payload is
            // decrypted for payloadLength bytes, and glk is zeroed at the offset the header
            // recorded.
            if (!Arrays.equals(header.glk, zeros)) {
                String keyId = new String(header.glk);
                if (netKey == null || !keyId.equals(netKey.keyId)) {
                    throw new RuntimeException("Cannot decode udp package because GLK not right: " + keyId + "/"
                            + HexCodec.encodeHex(header.glk) + ", netKey: " + netKey);
                }
                mixNetKey();
                new Codec(netKey).decodeInPlace(buf.getBuf(), payloadStart, payloadLen);
                buf.setWritePos(header.glkPos);
                buf.writeBytes(new byte[header.glk.length]);
            }
            rtc = buf.readInt(rtc);
            // The clock check applies only to packets whose payload used a network key.
            if (!Arrays.equals(header.glk, zeros) && !isRtcValid()) {
                throw new RuntimeException("Cannot decode udp package because rtc(" + rtc + "/" + Integer.toHexString(rtc)
                        + ") not valid, delta too large: " + (System.currentTimeMillis() / 1000L - ByteReader.unsigned(rtc)) + " > 120 !");
            }
            buf.readVia(framed);
            int readEnd = buf.getReadPos();
            // With the payload now plain, a fresh CRC over header and plain payload replaces the
            // stored one at the header start, and the read position returns to just past framed.
            byte[] plainCrc = Codec.getInstance().encode(buf.getBuf(), crcStart, payloadStart - crcStart + payloadLen);
            buf.setWritePos(encryptedStart);
            buf.writeBytes(plainCrc);
            buf.setReadPos(readEnd);
            return this;
        }

        /**
         * Works like setRandKey and also sets bit 0 of options[0].
         */
        public void setNetKey(DeviceTimers.KeyRecord record) {
            if (record != null) {
                netKey = record.copyKey();
                header.glk = Util.toFixedBytes(netKey.keyId, header.glk.length);
                header.options[0] |= 1;
                netKeyMixed = false;
            }
        }

        /**
         * Fixed-order header: crc, presence bits, gateway id, target id, target short id, node id,
         * gateway short id, two option bytes, glk and five reserved bytes. Every field is always
         * on the wire, and presence says which ones carry a value.
         */
        public static final class Header extends Message2 {
            /**
             * Five reserved bytes written after glk; decoding reads into this same static array.
             */
            public static final byte[] RESERVED = new byte[5];
            public byte[] crc = new byte[4];
            public short presence = -1;
            public UniId gatewayId = new UniId(0L, 0L);
            public UniId targetId = new UniId(0L, 0L);
            /**
             * -1 means absent; it is written as 0xFFFF with its presence bit clear.
             */
            public int targetShortId = -1;
            public UniId nodeId = new UniId(0L, 0L);
            public int gatewayShortId = -1;
            public byte[] options = new byte[2];
            public byte[] glk = new byte[4];
            /**
             * Offset of glk in the buffer, recorded during encode and decode so UdpPacket can zero
             * glk in place.
             */
            public int glkPos = -1;

            /**
             * Bits 0 to 4 stand for gatewayId, targetId, targetShortId, nodeId and gatewayShortId.
             */
            private boolean hasField(int bit) {
                return (presence & 1 << bit) != 0;
            }

            @Override
            public Message2 encodeBody(BufProcessor buf) {
                // bit set per field that carries a value
                presence = 0;
                // A header whose only valid id is gatewayId, with targetShortId -1 and
                // gatewayShortId 5, gets presence 0x11.
                if (gatewayId.isValid()) {
                    presence |= 1;
                }
                if (targetId.isValid()) {
                    presence |= 2;
                }
                if (targetShortId >= 0) {
                    presence |= 4;
                }
                if (nodeId.isValid()) {
                    presence |= 8;
                }
                if (gatewayShortId >= 0) {
                    presence |= 0x10;
                }
                buf.writeBytes(crc);
                buf.writeShort(presence);
                buf.writeVia(gatewayId.toShrunk()).writeVia(targetId.toShrunk()).writeShort((short) targetShortId)
                        .writeVia(nodeId.toShrunk()).writeShort((short) gatewayShortId).writeBytes(options);
                glkPos = buf.getWritePos();
                buf.writeBytes(glk).writeBytes(RESERVED);
                return this;
            }

            @Override
            public Message2 decodeBody(BufProcessor buf) {
                buf.readBytes(crc);
                presence = buf.readShort(presence);
                UniId.ShrunkUniId id = new UniId.ShrunkUniId(0L);
                // Every id is read even when absent so the position stays aligned; absent ids keep
                // the header's previous values, while absent short ids become -1.
                buf.readVia(id);
                if (hasField(0)) {
                    gatewayId = id.toUniId();
                }
                buf.readVia(id);
                if (hasField(1)) {
                    targetId = id.toUniId();
                }
                // Short ids are read unsigned, giving 0 to 65535 when present.
                targetShortId = ByteReader.unsigned(buf.readShort((short) targetShortId));
                if (!hasField(2)) {
                    targetShortId = -1;
                }
                buf.readVia(id);
                if (hasField(3)) {
                    nodeId = id.toUniId();
                }
                gatewayShortId = ByteReader.unsigned(buf.readShort((short) gatewayShortId));
                if (!hasField(4)) {
                    gatewayShortId = -1;
                }
                buf.readBytes(options);
                glkPos = buf.getReadPos();
                buf.readBytes(glk);
                buf.readBytes(RESERVED);
                return this;
            }
        }
    }

    /**
     * Either a 2-byte header, a sub1 byte and a size byte before body, or, in compact form, just
     * the header and body.
     */
    public static class LengthFramed extends Message2 {
        public short header;
        public short sub1;
        public short size;
        public Transform body;

        public boolean compact = false;

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            int writeRecordPos = buf.getWritePos();

            if (!this.compact) {
                buf.writeShort(this.header).writeByte((byte) this.sub1).writeByte((byte) this.size)
                        .writeVia(this.body);

                int finalPos = buf.getWritePos();
                // size counts only the body, excluding the 4-byte prefix; a 10-byte body gives
                // size 10, patched at offset 3.
                int byteLen = finalPos - writeRecordPos - 4;
                {
                    // patch the size byte
                    this.size = (short) byteLen;
                    buf.setWritePos(writeRecordPos + 3);
                    buf.writeByte((byte) this.size);
                    buf.setWritePos(finalPos);
                }
            } else {
                buf.writeShort(this.header).writeVia(this.body);
            }

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.header = buf.readShort(this.header);
            // Decoding decides compact from the header alone: any header from 0x0000 to 0x00FF is
            // compact, so a non-compact frame needs a header above 0xFF to read back the same way.
            // size is not used to bound body.
            this.compact = ByteReader.unsigned(this.header) >= 0x00 && ByteReader.unsigned(this.header) <= 0xFF;
            if (!this.compact) {
                this.sub1 = ByteReader.unsigned(buf.readByte((byte) this.sub1));
                this.size = ByteReader.unsigned(buf.readByte((byte) this.size));
            }

            buf.readVia(this.body);

            return this;
        }
    }

    /**
     * Zero bytes on the wire in both directions.
     */
    public static class Empty extends Message2 {
        @Override
        public Message2 encodeBody(BufProcessor buf) {
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            return this;
        }
    }

    /**
     * A 2-byte code, read back unsigned (0-65535), then a length-prefixed payload.
     */
    public static class PlainLinkInfo extends Message2 {
        public int code;
        public Bytes payload = new Bytes();

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeShort((short) code).writeVia(this.payload);
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            code = ByteReader.unsigned(buf.readShort((short) code));
            buf.readVia(payload);

            return this;
        }
    }

    public static class LinkInfo extends Message2 {
        /**
         * 0 means plain and 1 means Wi-Fi; decoding any other value keeps body as it was, and with
         * body null nothing more is read. The default 2 selects neither.
         */
        public byte kind = 2;
        public Message2 body = null;

        public LinkInfo() {
        }

        ;

        /**
         * Both strings are required and go out as UTF-8 inside a kind-1 WifiInfo2; a null throws
         * IllegalArgumentException.
         */
        public LinkInfo(String gatewayWifiSsid, String gatewayWifiPassword) throws UnsupportedEncodingException {
            if (gatewayWifiSsid != null && gatewayWifiPassword != null) {
                this.kind = 1;

                WifiInfo2 msg = new WifiInfo2();
                msg.ssid = new Bytes(gatewayWifiSsid.getBytes("UTF-8"));
                msg.psw = new Bytes(gatewayWifiPassword.getBytes("UTF-8"));
                this.body = msg;
            } else {
                throw new IllegalArgumentException("WiFiLan LinkInfo must init with valid ssid(" + gatewayWifiSsid + ") and psw(" + gatewayWifiPassword + ")");
            }
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(this.kind).writeVia(this.body);

            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            this.kind = buf.readByte(this.kind);

            // The kind byte creates a new body for 0 and 1, replacing any body set before.
            switch (this.kind) {
                case 0:
                    this.body = new PlainLinkInfo();
                    break;
                case 1:
                    this.body = new WifiInfo2();
                    break;
                default:
                    break;
            }

            if (this.body != null)
                buf.readVia(this.body);

            return this;
        }
    } // public static class LinkInfo
}
