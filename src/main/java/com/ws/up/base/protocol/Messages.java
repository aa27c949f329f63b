/*
 * Defines a tag-keyed TLV message, the typed field classes it decodes into, and a table that
 * grades numeric readings by tag. DynamicMessage.decodeBody walks a BufProcessor: it peeks each
 * tag, picks a field class for it, lets that field decode itself, and stores it in the map. The
 * walk ends at a zero stop tag, an invalid tag, too little data or an exception. Encoding writes
 * every stored field in map order, then a zero stop byte, and each field subclass binds a BytesTlv
 * tag to a concrete body exposed as a typed value.
 */
package com.ws.up.base.protocol;

import com.ws.up.base.protocol.Message2.ByteArrayList;
import com.ws.up.base.protocol.Message2.Bytes;
import com.ws.up.base.protocol.Message2.BytesTlv;
import com.ws.up.base.protocol.Message2.LongTlv;
import com.ws.up.base.protocol.Message2.Sized;
import com.ws.up.base.protocol.Message2.TlvBase;
import com.ws.up.base.protocol.Message2.TlvEntry;
import com.ws.up.base.protocol.Message2.TlvList;
import com.ws.up.base.protocol.Message2.TlvRanges;
import com.ws.up.base.protocol.Message2.WifiInfo2;
import com.ws.up.frame.UniId;
import com.ws.utils.Util;

import java.util.HashMap;
import java.util.Map;

public class Messages {
    private static final String TAG = Messages.class.getSimpleName();

    public static class DynamicMessage extends Message2 {
        /** 按tag存放的消息字段 */
        public Map<Integer, TlvBase> fields = new HashMap<>();

        public int size() {
            // fields is public and can be set to null, in which case size reports -1.
            return fields != null ? fields.size() : -1;
        }

        public boolean containsField(int tag) {
            return fields.containsKey(tag);
        }

        public long getLongOrDefault(int tag, long defaultLong) {
            long value = defaultLong;
            final TlvBase field = fields.get(tag);
            // A missing tag and a non-long field both fall back to the default.
            if(field != null && field instanceof LongTlv) {
                value = ((LongTlv)field).value;
            }
            return value;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            for(TlvBase v : fields.values()) {
                buf.writeMessage(v);
            }

            // This zero byte is the stop tag that decodeBody checks for.
            buf.writeByte((byte)0); // stop byte
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            TlvBase field;
            Integer tag;
            try {
                // remaining() leaves out the last byte, so the loop stops once one byte or fewer
                // is left.
                while (buf.remaining() > 0) {
                    tag = TlvBase.peekTag(buf);
                    if (TlvRanges.isValidTag(tag)) {
                        // Consumes the stop byte so readPos ends just past the message.
                        if(tag == 0) { buf.skip(1); break; } // stop byte
                        // 处理独立标签或数据不足的情况
                        final int dataLength = TlvRanges.tagType(tag);
                        // A non-negative tag type marks a fixed-width numeric field; if its bytes
                        // are not all present, decoding stops without reading it.
                        if(dataLength >= 0) {
                            if(buf.remaining() < dataLength ) { break; }

                            field = new LongTlv();
                        } else {
                            // Tags with a negative type have variable bodies: tags 256–263 get
                            // dedicated classes, and any other tag gets a plain BytesTlv.
                            switch(tag) {
                                case 256:
                                    field = new StructField();
                                    break;
                                case 257:
                                    field = new ArrayField();
                                    break;
                                case 262:
                                    field = new ValueField();
                                    break;
                                case 261:
                                    field = new Messages.UniIdField();
                                    break;
                                case 263:
                                    field = new UniIdFieldSetter();
                                    break;
                                case 260:
                                    field = new KeyPairField();
                                    break;
                                case 258:
                                    field = new ByteField();
                                    break;
                                default:
                                    field = new BytesTlv();
                                    break;
                            }
                        }
                        buf.readMessage(field);
                        fields.put(tag, field);
                    } else {
                        break;
                    }
                }
            } catch(Throwable th) {
                // 解析失败时保留已读取的字段
            }
            // After an exception the fields parsed so far stay in the map and the message is still
            // returned.
            return this;
        }

        @Override
        public String toString() {
            return "" + fields;
        }

        public static DynamicMessage parse(byte[] frame) {
            return new DynamicMessage(frame);
        }

        public byte[] toBytes() {
            byte[] buf = new byte[256];
            int len = 0;
            try {
                // Encodes into a fixed 256-byte scratch buffer; on failure len stays 0, so an
                // empty slice is returned.
                len = forward(buf, 0);
            } catch(Throwable th) {
                th.printStackTrace();
            }
            return Util.subBytes(buf, 0, len);
        }

        public DynamicMessage() {}

        public DynamicMessage(byte[] frame) {
            if(frame != null) {
                try {
                    // Parsing starts at offset 0; a failure is printed and leaves a partly filled
                    // message.
                    backward(frame, 0);
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }
        }

        public DynamicMessage merge(DynamicMessage update) {
            if(update != null) {
                for(Integer tag : update.fields.keySet()) {
                    // The update wins on shared tags, and its field objects are placed into this
                    // map as they are, not copied.
                    this.fields.put(tag, update.fields.get(tag));
                }
            }
            return this;
        }
    }

    public static class UniIdFieldSetter extends  BytesTlv {
        public UniIdFieldSetter() {
            super(263, (byte[]) null);
        }

        public UniId uniId;

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            // uniId must be set before encoding; its bytes replace data on every encode.
            this.data = uniId.toBytes();
            return super.encodeBody(buf);
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            super.decodeBody(buf);
            // Rebuilds uniId from the raw bytes that BytesTlv just decoded.
            uniId = new UniId(this.data);
            return this;
        }
    }

    public static class ValueField extends BytesTlv {
        public ValueField() {
            super(262, new TlvList());
            // value refers to the same body passed to super, so edits through value change what is
            // encoded.
            value = (TlvList)body;
        }

        public TlvList value;
    }

    /** uniId 字段，读取时按类型字节解析 */
    public static class UniIdField extends BytesTlv {
        public UniIdField() {
            super(261,
                  new Message2.Repeated<UniId>(
                          // 编码
                          (preallocate, pojo) -> {
                              // Each element is written as type byte 0 followed by the shrunk
                              // form, so the encoder only ever produces the first layout the
                              // decoder accepts.
                              preallocate.writeByte((byte) 0);
                              preallocate.writeVia(pojo.toShrunk());
                  },
                          // 解码
                          (buf) -> {
                        UniId val = null;
                        // The type byte picks the layout: 0 for the shrunk form, 1 for a full
                        // UniId, 2 for a UniId resolved through DeviceInfo. An unknown type yields
                        // null and reads no further bytes.
                        final byte type = buf.readByte((byte)0);
                        final UniId.ShrunkUniId shrunk = new UniId.ShrunkUniId(0l);
                        switch(type) {
                            case 0:
                                buf.readVia(shrunk);
                                val = shrunk.toUniId();
                                break;
                            case 1:
                                val = new UniId(0l, 0l);
                                buf.readVia(val);
                                break;
                            case 2:
                                final UniId someUniId = new UniId(0l, 0l);
                                buf.readVia(someUniId);

                                final UniId.DeviceInfo info = UniId.DeviceInfo.parse(someUniId);
                                // A DeviceInfo parse that returns null makes the element null.
                                val = info != null ? info.uniId : null;
                                break;

                            default:
                                break;
                        }
                        return val;
                    })
            );
            value = (Message2.Repeated)body;
        }

        public Message2.Repeated<UniId> value;
    }

    public static class KeyPairField extends BytesTlv {
        public KeyPairField() {
            this(null, null);
        }

        public KeyPairField(byte[] ssid, byte[] psw) {
            super(260, new WifiInfo2());
            value = (WifiInfo2)body;
            // The no-argument constructor passes nulls, which are wrapped as Bytes of null.
            setKeys(ssid, psw);
        }

        public void setKeys(byte[] ssid, byte[] psw) {
            value.ssid = new Bytes(ssid);
            value.psw = new Bytes(psw);
        }

        public WifiInfo2 value;
    }

    public static class ByteField extends BytesTlv {
        public ByteField() {
            super(258, new Sized());
            value = (Sized)body;
        }

        public Sized value;
    }

    public static class ArrayField extends BytesTlv {
        public ArrayField() {
            super(257, new TlvEntry());
            value = (TlvEntry)body;
        }

        public TlvEntry value;
    }

    public static class StructField extends BytesTlv {
        public StructField() {
            super(256, new ByteArrayList());
            value = (ByteArrayList)body;
        }

        public ByteArrayList value;
    }

    public static class RangeTable {
        // 每项为 { 等级, 下限(含), 上限(不含) }
        public static final Map<Integer, double[][]> RANGE_TABLES = new HashMap<Integer, double[][]>() {{
            // Example for tag 16: 5 gives level 3, 20 gives 2, 50 gives 1, 80 gives 0, and any
            // negative value gives -1.
            put(16, new double[][] { { -1, -Double.MAX_VALUE, 0.0 }, { 3, 0.0, 10.0 }, { 2, 10.0, 25.0 },
                    { 1, 25.0, 75.0 }, { 0, 75.0, Double.MAX_VALUE }
            });

            put(35, new double[][] { { 3, -Double.MAX_VALUE, -5.0 }, { 2, -5.0, 10.0 },
                    { 1, 10.0, 18.0 }, { 0, 18.0, 28.0 }, { 1, 28.0, 32.0 }, { 2, 32.0, 42.0 },
                    { 3, 42.0, Double.MAX_VALUE }
            });

            put(17, new double[][] { { 3, -Double.MAX_VALUE, -35 }, { 2, -35.0, -15.0 },
                    { 1, -15.0, 0.0 }, { 0, 0.0, 65.0 }, { 1, 65.0, 75.0 }, { 2, 75.0, 95.0 },
                    { 3, 95.0, Double.MAX_VALUE }
            });

            put(36, new double[][] { { -1, -Double.MAX_VALUE, 0.0 }, { 3, 0.0, 10.0 },
                    { 2, 10.0, 30.0 }, { 0, 30.0, 60.0 }, { 1, 60.0, 80.0 }, { 2, 80.0, Double.MAX_VALUE }
            });

            // Tag 41 maps 1, 2, 3 and 4 to levels 0 to 3. The last row catches every other value
            // as -1 because rows are tried in order.
            put(41, new double[][] { { 0, 1, 2 }, { 1, 2, 3 }, { 2, 3, 4 }, { 3, 4, 5 },
                    { -1, -Double.MAX_VALUE, Double.MAX_VALUE }
            });
        }};

        public static double normalize(int tag, long rawValue) {
            double value = rawValue;
            switch(tag) {
                // For tags 17 and 35, raw values above 0xc0 become negative: 0xc1 gives -40 and
                // 0xc5 gives -36, while 0xc0 itself stays 192.
                case 17:
                    /*fallthrough*/
                case 35:
                    // 大于 0xc0 的原始值表示负数
                    value = rawValue > 0xc0 ? (-41 + (rawValue - 0xc0)) : rawValue;
                    break;
                case 81:
                    // Tag 81 treats a raw 0 as 1.0.
                    value = rawValue == 0 ? 1.0d : rawValue;
                    break;
                default:
                    break;
            }
            return value;
        }

        public static int rangeIndexOf(TlvBase tlv) {
            int index = -1;
            // A null or non-LongTlv argument returns -1.
            if(tlv != null && tlv instanceof LongTlv) {
                final int tag = tlv.tag;
                final double compare = normalize(tag, ((LongTlv)tlv).value);
                final double[][] table = RANGE_TABLES.get(tag);
                if(table != null) {
                    for(double[] item : table) {
                        // Rows are tried in order, with an inclusive lower and exclusive upper
                        // bound, and the first hit wins. Example for tag 35: raw 20 falls in
                        // 18–28, giving 0; raw 0xc5 normalises to -36, giving 3.
                        if(compare >= item[1] && compare < item[2]) {
                            index = (int)item[0];
                            break;
                        } else {
                            // Each miss resets index to 0, so a value that matches no row ends up
                            // as 0, not -1.
                            index = 0;
                        }
                    }
                } else {
                    // A tag with no table grades as 0.
                    index = 0;
                }
            }
            return index;
        }
    }
}
