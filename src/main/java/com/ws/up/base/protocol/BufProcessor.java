/*
 * Moves a cursor over a caller-owned byte array for big-endian encoding and decoding, with
 * separate read and write positions that both begin at startPos. Fixed-width readers and writers
 * advance their own cursor by their width. writeNumber and readNumber dispatch on a byte width,
 * while readVia/writeVia and readMessage/writeMessage hand the array to Transform and Message2
 * code that moves the cursor by what it uses. There are no bounds checks beyond the array's own,
 * so overruns surface as ArrayIndexOutOfBoundsException.
 */
package com.ws.up.base.protocol;

/**
 * byte缓冲区操作服务类 <br/>
 * 提供读写多个数据类型语法糖，按大端序读写<p/>
 * 读写位置分离
 */
public class BufProcessor {
    /** buffer */
    private byte[] buf;
    /** buffer start position */
    private int startPos;
    /** read position */
    private int readPos;
    /** write position */
    private int writePos;

    /**
     * The array is kept by reference, not copied, so writes land directly in the caller's buffer.
     */
    public BufProcessor(byte[] buf, int startPos) {
        if(buf == null) { throw new IllegalArgumentException("BufProcessor must init with a buf not null!"); }

        this.buf = buf;
        this.startPos = startPos;
        this.readPos = this.startPos;
        this.writePos = this.startPos;
    }

    /** 设置读取指针位置 */
    public int setReadPos(int readPos) {
        // Rejects only a position below startPos or a startPos outside the array; readPos itself
        // has no upper bound check here.
        if(startPos > readPos || startPos >=  buf.length) {
            throw new IllegalArgumentException("BufProcessor::ReadPos param error");
        }
        return this.readPos = readPos;
    }

    /** 设置写指针位置 */
    public int setWritePos(int writePos) {
        if(startPos > writePos || startPos >=  buf.length) {
            throw new IllegalArgumentException("BufProcessor::WritePos param error");
        }
        return this.writePos = writePos;
    }

    /** 返回缓冲区剩余可读数据字节（不计最后一个字节）*/
    public int remaining() {
        // Example: a 10-byte buffer with readPos 6 gives 3, one less than the 4 bytes actually
        // left.
        return (buf.length - readPos - 1);
    }

    /** 跳过若干可读字节 */
    public BufProcessor skip(int length) {
        readPos += length;
        return this;
    }

    /** get the current buffer */
    public byte[] getBuf(){
        return buf;
    }

    /** get the read position of the buffer */
    public int getReadPos() {
        return readPos;
    }

    /** get the write position of the buffer */
    public int getWritePos() {
        return writePos;
    }


    // ==== xxx functions (u8)

    /** write a byte, ++writePos */
    public BufProcessor writeByte(byte value) {
        buf[writePos++] = value;
        return this;
    }

    /** read a byte, ++readPos */
    public byte readByte(byte newbie) {
        // The argument is ignored and the byte comes back signed, so callers mask with 0xff for an
        // unsigned value, as readNumber does.
        return (byte)(buf[readPos++] & 0xff);
    }


    // ==== xxx functions (u16)

    /** write a short, ++writePos */
    public BufProcessor writeShort(short value) {
        buf[writePos++] = (byte)((value >> 8) & 0xff);
        buf[writePos++] = (byte)(value & 0xff);
        return this;
    }

    /** peek a short, readPos NOT affected */
    public short peekShort(short newbie) {
        // Reads and then steps back two bytes, so repeated peeks return the same value.
        final short value = readShort(newbie);
        readPos -= 2;
        return value;
    }

    /** read a short, ++readPos */
    public short readShort(short newbie) {
        // Big-endian: bytes 0x12, 0x34 give 0x1234; a value with the top bit set comes back
        // negative as a short.
        final short value = (short)(((buf[readPos] & 0xff) << 8) | (buf[readPos + 1] & 0xff));
        readPos += 2;
        return value;
    }


    // ==== xxx functions (u32)

    /** write a int, ++writePos */
    public BufProcessor writeInt(int value) {
        buf[writePos++] = (byte)((value >> 24) & 0xff);
        buf[writePos++] = (byte)((value >> 16) & 0xff);
        buf[writePos++] = (byte)((value >> 8) & 0xff);
        buf[writePos++] = (byte)(value & 0xff);
        return this;
    }

    /** read a int, ++readPos */
    public int readInt(int newbie) {
        // Adding the shifted bytes equals OR-ing them because their bits never overlap.
        final int value =
                        ((buf[readPos] & 0xff) << 24) +
                        ((buf[readPos + 1] & 0xff) << 16) +
                        ((buf[readPos + 2] & 0xff) << 8) +
                        (buf[readPos + 3] & 0xff);
        readPos += 4;
        return value;
    }


    // ==== xxx functions (u64)

    /** write a long, ++writePos */
    public BufProcessor writeLong(final long value) {
        long target = value;
        // Jumps ahead 8 bytes, then fills backward from the least significant byte, which leaves
        // writePos back at the start; the final += 8 advances past the 8 bytes now written
        // big-endian.
        writePos += 8;
        for (int i = 7; i >= 0; --i) {
            buf[--writePos] = (byte) (target & 0xFF);
            target >>= 8;
        }
        writePos += 8;
        return this;
    }

    /** read a long, ++readPos */
    public long readLong(long newbie) {
        // Accumulates the most significant byte first; e.g. seven zero bytes followed by 0x01 give
        // 1.
        long res = (long) (buf[readPos++] & 0xff);
        for (int i = 0; i < 7; i++) {
            res = ((res << 8) | (buf[readPos++] & 0xff));
        }
        return res;
    }


    // ==== xxx functions (sized number)

    /**
     * 按指定字节数写入数值（支持 0/1/2/3/4/6/8 字节） <br/>
     * @param value 待写入的数值
     * @param width 字节数
     */
    public BufProcessor writeNumber(long value, int width) {
        if (width != 0) {
            if (width == 1) {
                writeByte((byte) value);
            } else if (width == 2) {
                writeShort((short) value);
            } else if (width == 3) {
                // Writes the low 24 bits as a short of bits 8–23 and then the lowest byte; e.g.
                // 0x123456 writes 12 34 56. Bits above the width are dropped.
                writeShort((short) (value >> 8)).writeByte((byte) value);
            } else if (width == 4) {
                writeInt((int) value);
            } else if (width == 6) {
                // Six bytes: bits 16–47 as an int, then the low 16 bits as a short.
                writeInt((int) (value >> 16)).writeShort((short) value);
            } else {
                if (width != 8) {
                    throw new IllegalArgumentException("Cannot get int from bytes more than: " + width);
                }
                writeLong(value);
            }
        }
        return this;
    }

    /**
     * 按指定字节数读取无符号数值（支持 0/1/2/3/4/6/8 字节） <br/>
     * @param value 字节数为0时的返回值
     * @param width 字节数
     */
    public long readNumber(long value, int width) {
        if (width != 0) {
            if (width == 1) {
                // Width 0 returns the argument and consumes nothing, so the argument acts as a
                // default. The masks undo sign extension so results are unsigned; e.g. byte 0xFF
                // gives 255.
                value = readByte((byte) value) & 0xff;
            } else if (width == 2) {
                value = readShort((short) value) & 0xffff;
            } else if (width == 3) {
                // Example: bytes 12 34 56 give (0x1234 << 8) | 0x56 = 0x123456.
                value = (readShort((short) value) & 0xffff) << 8 | readByte((byte) value) & 0xff;
            } else if (width == 4) {
                value = readInt((int) value) & 0xffffffffL;
            } else if (width == 6) {
                // The int is masked to unsigned before shifting, so a set bit 31 does not spread
                // into the upper bits.
                value = (readInt(0) & 0xffffffffL) << 16 | readShort((short) value) & 0xffff;
            } else {
                if (width != 8) {
                    throw new IllegalArgumentException("Cannot get int from bytes more than: " + width);
                }
                // Eight bytes come back as a signed long, because no mask is possible at this
                // width.
                value = readLong(value);
            }
        }
        return value;
    }


    // ==== xxx functions (object/object batch)

    /**
     * write a byte array, NO length included <br/>
     * @param value 待写入的byte数组值
     */
    public BufProcessor writeBytes(byte[] value) {
        if (value != null) {
            // Copies value.length bytes. If the array is too small, arraycopy throws and writePos
            // stays unchanged.
            System.arraycopy(value, 0, buf, writePos, value.length);
            writePos += value.length;
        }
        return this;
    }

    /**
     * read a byte array, ++readPos  <br/>
     * （明确使用数组拷贝，不支持变换，变换需要使用 readVia/writeVia）<br/>
     * @param value 读取字节到value
     */
    public BufProcessor readBytes(byte[] value) {
        if (value != null) {
            // Fills the whole destination, so its length decides how many bytes are consumed.
            System.arraycopy(buf, readPos, value, 0, value.length);
            readPos += value.length;
        }
        return this;
    }

    /**
     * readVia a block of byte for calculation, ++ reader by calc used length <br/>
     * @param calc 处理块
     */
    public BufProcessor readVia(Transform calc) {
        if(calc!= null) {
            // The transform decodes from buf at readPos and returns the bytes it used; readPos
            // advances by exactly that count.
            readPos += calc.backward(buf, readPos);
        }
        return this;
    }

    /**
     * writeVia a block of byte for calculation, ++ writer by calc used length <br/>
     * @param calc 处理块
     */
    public BufProcessor writeVia(Transform calc) {
        if(calc!= null) {
            // The transform encodes into buf at writePos. Its return value must equal the bytes
            // written, or later writes will overlap or leave gaps.
            writePos += calc.forward(buf, writePos);
        }
        return this;
    }


    // ==== xxx functions (object/object single)

    /**
     * writeMessage a message to buf <br>
     * @param value 待写入的消息
     */
    public BufProcessor writeMessage(Message2 value) {
        if (value != null) {
            // The message encodes itself through this same processor, so nested messages share one
            // write cursor.
            value.encodeBody(this);
        }
        return this;
    }

    /**
     * read a message from buf <br/>
     * @param value 读取的消息
     */
    public BufProcessor readMessage(Message2 value) {
        if (value != null) {
            value.decodeBody(this);
        }
        return this;
    }

    /** Sub-Range 变换操作接口，返回处理的字节数 */
    public interface Transform {
        /**
         * forward writes into buf at offset and backward reads from it; both return the number of
         * bytes used.
         */
        int forward(byte[] buf, int offset);
        int backward(byte[] buf, int offset);
    }

}
