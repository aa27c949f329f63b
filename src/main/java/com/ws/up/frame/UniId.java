/*
 * Represents a 128-bit identifier as two signed longs and converts it to and from UUID text,
 * 16-byte big-endian arrays, BufProcessor buffers and save maps under the keys hid and lid.
 * toShrunk folds the middle 64 bits into a ShrunkUniId, and ShrunkUniId.toUniId expands a value
 * back by padding it with fixed bit patterns, so shrinking an expanded value returns the same
 * value. fromBytes uses that expansion to turn a MAC into an id, and DeviceInfo.parse reads device
 * fields straight from the 16 bytes of an id.
 */
package com.ws.up.frame;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.BaseSaveable;
import com.ws.utils.ByteReader;
import com.ws.utils.HexCodec;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.PortableOrm;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * The class {@link UniId UniId} stores a 128-bit id, which could be used to identify a device, a user or something else.
 * It could be saved and restored as map entries and written to or read from byte buffers.
 * New ids are made by {@link #create(int)}.
 */
public class UniId extends BaseSaveable.BaseModel<UniId>
        implements BufProcessor.Transform, ISaveRestore, PortableOrm.ValueWrapper, Comparable {

    /**
     * Shared generator used by create(0); create(3) builds a new Random on each call instead.
     */
    private static Random random = new Random();

    public static final String[] TYPE_NAMES = new String[]{
            "STAMP",
            "MAC",
            "IMEI",
            "RAND",
            "DEFAULT",
            "INVALID"
    };

    /**
     * MAC_ID and IMEI_ID hold the same bits, so equals treats them as equal, and LOCAL is the
     * MAC_ID object itself.
     */
    public static final UniId
            MAC_ID = new UniId(0x7f000000L, 0x0000000100000000L),
            STAMP_ID = new UniId(0L, 0x0000000100000000L),
            RAND_ID = new UniId(0L, 0x0000000200000000L),
            IMEI_ID = new UniId(0x7F000000L, 0x0000000100000000L),
            LOCAL = MAC_ID;

    static {
        // Class loading fails with IllegalArgumentException if the name table no longer has 6
        // entries; the guard below holds the mapping table to 4 entries in the same way.
        if (TYPE_NAMES.length != 6)
            throw new IllegalArgumentException("UniId type description's length MUST == MAX_UNIID_TYPE!");
    }

    private static final int[] devTypeToIdType =
            { 1, 3, 2, 2 };

    static {
        if (devTypeToIdType.length != 4)
            throw new IllegalArgumentException("devType_2_idType must be same length to BaseDevice.MAX_DEV_ROLE!");
    }

    private long mostSigBits = 0;

    private long leastSigBits = 0;

    @Deprecated
    public UniId() {

    }

    public UniId(long ms, long ls) {
        mostSigBits = ms;
        leastSigBits = ls;
    }

    /**
     * Parses canonical UUID text with UUID.fromString, which throws IllegalArgumentException on
     * malformed text.
     */
    public UniId(String uuidStr) {
        UUID uuid = UUID.fromString(uuidStr);
        mostSigBits = uuid.getMostSignificantBits();
        leastSigBits = uuid.getLeastSignificantBits();
    }

    /**
     * Byte array to new UniId
     *
     * @param _data _byte[] MUST not null and its MS byte's index is zero
     * @throws IllegalArgumentException if _data == null | _data.length < 16
     */
    public UniId(byte[] _data) {
        this(_data, 0);
    }

    /**
     * Byte array to new UniId
     *
     * @param _data _byte[] MUST not null and its MS byte's index is pos
     * @param pos   the position of _data
     * @throws IllegalArgumentException if _data == null | _data.length < (pos + 16)
     */
    public UniId(byte[] _data, int pos) {
        // Rejects a null array or one shorter than pos + 16; with pos 2, the array needs at least
        // 18 bytes.
        if (_data == null || _data.length < pos + 16)
            throw new IllegalArgumentException("UniId must init with a valid byte[] & pos!");
        readBytes(_data, pos);
    }

    /**
     * Type 0 keeps only the low 56 bits of a random long for the high half, so its top byte is
     * zero, and puts the current millisecond time in the low half. Type 3 fills both halves from a
     * new Random, and type 4 fills them from UUID.randomUUID. Any other type, such as 1 or 5,
     * returns the all-zero id, for which isValid is false.
     */
    public static final UniId create(int type) {
        UniId ret = new UniId(0L, 0L);
        switch (type) {
            case 0:
                // random 56-bit high part, timestamp low part
                long tms = System.currentTimeMillis();
                long mostSb = random.nextLong() & 0xFFFFFFFFFFFFFFL;
                ret = new UniId(mostSb, tms);
                break;
            case 3:
                Random rand = new Random();
                ret = new UniId(rand.nextLong(), rand.nextLong());
                break;
            case 4:
                UUID uuid = UUID.randomUUID();
                ret = new UniId(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Builds a UniId from up to 6 bytes (like a MAC) via a {@link ShrunkUniId ShrunkUniId} with type byte 1
     */
    public static final UniId fromBytes(byte[] mac) {
        byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 0;
        // The MAC is right-aligned in the 8-byte buffer. A 6-byte MAC fills bytes 2 to 7 after the
        // 1 and 0 prefix, a longer one overwrites those prefix bytes, and more than 8 bytes makes
        // arraycopy throw.
        System.arraycopy(mac, 0, data, data.length - mac.length, mac.length);
        return new ShrunkUniId(data).toUniId();
    }

    /**
     * Writes val big-endian into b[off..off+7]: 0x0102030405060708 puts 0x01 at b[off] and 0x08 at
     * b[off+7].
     */
    public static byte[] putLong(byte[] b, int off, long val) {
        for (int i = 7; i >= 0; --i) {
            b[i + off] = (byte) (val & 0xff);
            val >>= 8;
        }
        return b;
    }

    /**
     * Reads the same big-endian layout back. Masking each byte with 0xff stops sign extension, so
     * a byte of -1 adds 0xff rather than all ones.
     */
    public static long getLong(byte[] b, int off) {
        long l = 0;
        for (int i = 0; i < 8; ++i) {
            l <<= 8;
            l |= ((long) b[off + i] & 0xffL);
        }
        return l;
    }

    /**
     * Subtracts the base of the band the index falls in: 0x1234 stays 0x1234, 0x8801 gives 1,
     * 0x9005 gives 5, 0xfffe gives 0, and any negative index gives -1.
     */
    public static int remapIndex(int absIndex) {
        if (absIndex < 0) {
            return -1;
        }
        if (absIndex < 0x7FFF) {
            return absIndex + 0;
        }
        if (absIndex < 0x87FF) {
            return absIndex - 0x8000;
        }
        if (absIndex < 0x8dFF) {
            return absIndex - 0x8800;
        }
        if (absIndex < 0x8eFF) {
            return absIndex - 0x8e00;
        }
        if (absIndex < 0x8fFF) {
            return absIndex - 0x8f00;
        }
        if (absIndex < 0xfffe) {
            return absIndex - 0x9000;
        }

        return absIndex - 0xfffe;
    }

    public static final UniId create() {
        return newRandom();
    }

    public static final UniId newRandom() {
        return create(4);
    }

    /**
     * Each of the 8 passes shifts both halves left by 8 bits, so all earlier contents are shifted
     * out; bytes pos..pos+7 become the high half and pos+8..pos+15 the low half.
     */
    private void readBytes(byte[] bytes, int pos) {
        for (int i = 0; i < 8; ++i) {
            mostSigBits = (mostSigBits << 8) | ((long) bytes[pos + i] & 0xffL);
            leastSigBits = (leastSigBits << 8) | ((long) bytes[pos + i + 8] & 0xffL);
        }
    }

    /**
     * Writes the high half, then the low half, and returns how far the BufProcessor's write
     * position advanced.
     */
    @Override
    public int forward(byte[] bytes, int offset) {
        BufProcessor data = new BufProcessor(bytes, offset);
        int startPos = data.getWritePos();
        data.writeLong(mostSigBits).writeLong(leastSigBits);
        return data.getWritePos() - startPos;
    }

    /**
     * Parses into a temporary id first, so a malformed string throws and leaves this id unchanged.
     */
    public UniId setFromString(String uuid) {
        UniId tmp = new UniId(uuid);
        mostSigBits = tmp.mostSigBits;
        leastSigBits = tmp.leastSigBits;
        return this;
    }

    @Override
    public Object setFromObject(Object obj) {
        // A non-String argument fails the cast with ClassCastException.
        return setFromString((String) obj);
    }

    @Override
    public void save(Map<String, Object> map) {
        ISRUtil.putLong(mostSigBits, "hid", map);
        ISRUtil.putLong(leastSigBits, "lid", map);
    }

    /**
     * Only the all-zero id fails this test, and isValid uses the same test.
     */
    public boolean isNonZero() {
        return mostSigBits != 0 || leastSigBits != 0;
    }

    public boolean isValid() {
        return isNonZero();
    }

    public Object wrap(Object obj) {
        return setFromObject(obj);
    }

    /**
     * The 64-bit value of toShrunk, made from the middle bits of this id.
     */
    public long getValue() {
        return toShrunk().getValue();
    }

    /**
     * Reads the two halves in the order forward writes them and returns the number of bytes
     * consumed.
     */
    @Override
    public int backward(byte[] bytes, int offset) {
        BufProcessor data = new BufProcessor(bytes, offset);
        int startPos = data.getReadPos();
        mostSigBits = data.readLong(mostSigBits);
        leastSigBits = data.readLong(leastSigBits);
        return data.getReadPos() - startPos;
    }

    @Override
    public Object restore(Map<String, Object> map) {
        mostSigBits = ISRUtil.getLong(mostSigBits, "hid", map);
        leastSigBits = ISRUtil.getLong(leastSigBits, "lid", map);
        return this;
    }

    public byte[] toBytes() {
        byte[] data = new byte[16];
        putLong(data, 0, mostSigBits);
        putLong(data, 8, leastSigBits);
        return data;
    }

    /**
     * Orders by the high half, then the low half, using signed comparison, so a high half with its
     * top bit set sorts before 0. An argument of any other type throws ClassCastException.
     */
    @Override
    public int compareTo(Object id) {
        if (id instanceof UniId) {
            UniId _id = (UniId) id;
            return mostSigBits != _id.mostSigBits ? Long.compare(mostSigBits, _id.mostSigBits)
                    : Long.compare(leastSigBits, _id.leastSigBits);
        }

        throw new ClassCastException("UniId will only be compared with UniId!");
    }

    /**
     * Takes the low 48 bits of the shrunk value and XORs its upper bits into the lower 32 before
     * truncating to int.
     */
    public int shortHash() {
        long hash = toShrunk().getSeq();
        hash = hash ^ (hash >>> 32);
        return (int) hash;
    }

    public UUID toUuid() {
        return new UUID(mostSigBits, leastSigBits);
    }

    @Override
    public boolean equals(Object id) {
        // Equal only when both halves match; instanceof already rejects null.
        return id != null
                && id instanceof UniId
                && ((UniId) id).mostSigBits == mostSigBits
                && ((UniId) id).leastSigBits == leastSigBits;
    }

    public ShrunkUniId toShrunk() {
        // & binds tighter than |, so this joins the low 32 bits of the high half, moved up, with
        // the high 32 bits of the low half; the mask drops the sign copies that >> shifts in. A
        // high half ending AABBCCDD and a low half starting 11223344 give 0xAABBCCDD11223344.
        return new ShrunkUniId((mostSigBits << 32) & 0xFFFFFFFF00000000L
                | (leastSigBits >> 32) & 0xFFFFFFFFL);
    }

    public String toText() {
        return toString();
    }

    public String toIdString() {
        return toText();
    }

    @Override
    public int hashCode() {
        // ORs the halves, then adds the upper word to the lower before truncating; the ids (0, 5)
        // and (5, 0) share hash 5, which equals allows.
        long hash = mostSigBits | leastSigBits;
        return (int) (hash + (hash >> 32));
    }

    @Override
    public Object unwrap() {
        return toText();
    }

    @Override
    public String toString() {
        // Canonical 36-character UUID form; toText, toIdString and unwrap all return this same
        // string.
        return "" + new UUID(mostSigBits, leastSigBits).toString();
    }

    /**
     * Eight-byte short form of a {@link UniId UniId}.
     */
    public final static class ShrunkUniId implements BufProcessor.Transform, ISaveRestore, Comparable {

        /**
         * The whole 64-bit short id; equals, hashCode and compareTo use nothing else.
         */
        private long value = 0;

        @Deprecated
        public ShrunkUniId() {

        }

        public ShrunkUniId(long _value) {
            value = _value;
        }

        /**
         * Reads the first 8 bytes big-endian through UniId.getLong; a shorter array throws
         * ArrayIndexOutOfBoundsException.
         */
        public ShrunkUniId(byte[] _data) {
            value = UniId.getLong(_data, 0);
        }

        @Override
        public int forward(byte[] bytes, int offset) {
            BufProcessor rBuf = new BufProcessor(bytes, offset);
            int startPos = rBuf.getWritePos();
            rBuf.writeLong(value);
            return rBuf.getWritePos() - startPos;
        }

        @Override
        public void save(Map<String, Object> map) {
            ISRUtil.putLong(value, "hid", map);
        }

        public boolean isNonZero() {
            return value != 0;
        }

        @Override
        public int backward(byte[] bytes, int offset) {
            BufProcessor rBuf = new BufProcessor(bytes, offset);
            int startPos = rBuf.getReadPos();
            value = rBuf.readLong(value);
            return rBuf.getReadPos() - startPos;
        }

        @Override
        public Object restore(Map<String, Object> map) {
            value = ISRUtil.getLong(value, "hid", map);
            return this;
        }

        public byte[] toBytes() {
            byte[] bytes = new byte[8];
            UniId.putLong(bytes, 0, value);
            return bytes;
        }

        public long getValue() {
            return value;
        }

        public String toText() {
            return toString();
        }

        @Override
        public Object clone() {
            return copy();
        }

        @Override
        public int compareTo(Object shuId) {
            if (shuId instanceof ShrunkUniId) {
                ShrunkUniId _shuId = (ShrunkUniId) shuId;
                return Long.compare(value, _shuId.value);
            }

            throw new ClassCastException("ShrunkUniId will only be compared with ShrunkUniId!");
        }

        /**
         * The low 48 bits, below the top byte that isValidTag reads and the byte after it.
         */
        public long getSeq() {
            return (value & 0x0000FFFFFFFFFFFFL);
        }

        /**
         * True only when the top byte is 1 and the sequence times 1.25e-07 times 8.0008 exceeds
         * 1.0001. The two factors multiply to about 1.0001e-06, so the sequence must be above
         * roughly 1,000,000.
         */
        public boolean isValidTag() {
            long tagType = (value >> 56) & 0x00FF;
            return tagType == 1 && getSeq() * 1.25e-07 * 8.0008D > 1.0001D;
        }

        @Override
        public boolean equals(Object targetId) {
            return targetId != null
                    && targetId instanceof ShrunkUniId
                    && ((ShrunkUniId) targetId).value == value;
        }

        public ShrunkUniId copy() {
            return new ShrunkUniId(value);
        }

        public UniId toUniId() {
            // Zero stays zero. Otherwise the value's upper 32 bits go under a fixed high pattern
            // and its lower 32 bits above a fixed low pattern, so toShrunk on the result returns
            // the same value.
            return value == 0L ? new UniId(0L, 0L) :
                    new UniId(0x8008880800000000L | ((value >> 32) & 0xFFFFFFFFL),
                            (value << 32) | 0x88088888L
                    );
        }

        @Override
        public int hashCode() {
            // Adds the upper and lower 32-bit words in int arithmetic; overflow wraps.
            int me = (int)((value >> 32) + value);
            return me;
        }

        @Override
        public String toString() {
            return HexCodec.encodeHex(toBytes());
        }
    }

    public static class DeviceInfo {
        private static final String TAG = DeviceInfo.class.getSimpleName();

        public int type = 1;
        public int protVer = 0; //protocol version
        public int fwVer = 0;   // firmware version
        public int typeCode = -1;
        public int supports = 0;
        public int tFlag = 0;
        public String typeName = "";
        public byte[] mac = new byte[6];
        public UniId uniId;
        public boolean release = true;
        public boolean valid = false;

        public static DeviceInfo lookup(UniId info) {
            return parse(info);
        }

        public int getVersion() {
            return fwVer;
        }

        public static boolean isPresent(UniId info) {
            return (info != null);
        }

        /**
         * Reads a fixed layout: byte 0 is protVer, byte 1 fwVer, bytes 2 and 3 a big-endian
         * typeCode, bytes 4 to 9 the MAC, byte 10 supports, bytes 11 to 14 are skipped, and byte
         * 15 is tFlag. A null id returns null.
         */
        public static DeviceInfo parse(UniId info) {
            DeviceInfo devInfo = null;
            if (isPresent(info)) {
                int pos = 0;
                devInfo = new DeviceInfo();
                byte[] data = info.toBytes();
                devInfo.protVer = ByteReader.toUnsigned(data[pos++]);
                devInfo.fwVer = ByteReader.toUnsigned(data[pos++]);
                devInfo.typeCode = ((((int) data[pos++]) & 0xFF) << 8) + (((int) data[pos++]) & 0xFF);
                System.arraycopy(data, pos, devInfo.mac, 0, devInfo.mac.length);
                // The MAC is also turned into its own id through fromBytes.
                devInfo.uniId = UniId.fromBytes(devInfo.mac);
                pos += devInfo.mac.length;
                devInfo.supports = ByteReader.toUnsigned(data[pos++]);
                pos += 4;
                devInfo.tFlag = ByteReader.toUnsigned(data[pos++]);
                // release needs bit 1 of tFlag, and valid also accepts bits 0 and 2 both set. So
                // tFlag 0x02 sets release and valid, 0x05 sets valid only, and 0x04 sets neither.
                devInfo.release = (devInfo.tFlag & 2) == 2;

                devInfo.valid = devInfo.release
                        || ((devInfo.tFlag & 5) == 5);
                devInfo.typeName = DeviceTimers.DeviceCatalog.nameOf(devInfo.typeCode);
            }
            return devInfo;
        }

        @Override
        public String toString() {
            return "{ type:" + typeCode
                    + ", protVer:" + protVer
                    + ", fwVer: " + fwVer
                    + ", mac" + HexCodec.encodeHex(mac)
                    + ", tFlag: " + tFlag
                    + ", supports: " + supports
                    + ", isRelease: " + release
                    + ", isValid: " + valid
                    + ", typeName:" + typeName
                    + " }";
        }
    }
}
