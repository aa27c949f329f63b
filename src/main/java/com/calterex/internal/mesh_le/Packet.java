/*
 * Holds one mesh packet as a plain byte array with a fixed 8-byte header followed by the
 * parameters. Model classes build the parameters with Writer, the constructor adds the header, and
 * decoders read the parameters back in the same order with Reader. Accessors read header fields
 * straight from the array, and Parcelable carries the raw bytes across Android parcels.
 */
package com.calterex.internal.mesh_le;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One mesh packet in plain form: sequence number (3 bytes), source (2), destination (2), opcode (1)
 * and up to 13 bytes of parameters. The first 5 bytes travel in clear; PacketCipher encrypts the rest.
 * Numbers are written with ByteUtils, low byte first.
 */
class Packet implements Parcelable {
    /**
     * 13 parameter bytes plus the 8-byte header cap a packet at 21 bytes.
     */
    static final int MAX_PARAMS = 13;

    private final byte[] bytes;

    Packet(byte[] bytes) {
        this.bytes = bytes;
    }

    Packet(int sequence, int source, int destination, int opcode, byte[] params) {
        if (params.length > MAX_PARAMS)
            throw new IllegalArgumentException("Mesh message too long.");
        // The array is sized exactly, so a packet with no parameters is 8 bytes long.
        bytes = new byte[8 + params.length];
        ByteUtils.writeInt(sequence, bytes, 0, 3, true);
        ByteUtils.writeInt(source, bytes, 3, 2, true);
        ByteUtils.writeInt(destination, bytes, 5, 2, true);
        // Only the low byte of the opcode is kept, which is why NO_ACK (0x80) has to fit inside
        // it.
        bytes[7] = (byte) opcode;
        System.arraycopy(params, 0, bytes, 8, params.length);
    }

    byte[] bytes() {
        // A copy is returned, so neither encryption nor a caller can change the stored bytes.
        return bytes.clone();
    }

    int source() {
        return ByteUtils.readInt(bytes, 3, 2, true);
    }

    int destination() {
        return ByteUtils.readInt(bytes, 5, 2, true);
    }

    int opcode() {
        return bytes[7] & 0xff;
    }

    Reader reader() {
        // The reader gets its own copy of everything after the 8-byte header.
        return new Reader(Arrays.copyOfRange(bytes, 8, bytes.length));
    }

    /** Writes the parameters of a packet, each number in the given number of bytes. */
    static final class Writer {
        /**
         * The buffer always has the full 13 bytes, and len marks how much of it is used.
         */
        private final byte[] buf = new byte[MAX_PARAMS];
        private int len;

        Writer put(int value, int width) {
            // The check runs before writing, so an overflowing put leaves the buffer and len
            // unchanged.
            if (len + width > MAX_PARAMS)
                throw new IllegalArgumentException("Mesh message too long.");
            ByteUtils.writeInt(value, buf, len, width, true);
            len += width;
            return this;
        }

        Writer put(byte[] data) {
            if (len + data.length > MAX_PARAMS)
                throw new IllegalArgumentException("Mesh message too long.");
            System.arraycopy(data, 0, buf, len, data.length);
            len += data.length;
            return this;
        }

        byte[] get() {
            // Only the written part is returned; a Writer with nothing put yields an empty array.
            return Arrays.copyOf(buf, len);
        }
    }

    /** Reads the parameters of a packet in the order they were written. */
    static final class Reader {
        private final byte[] buf;
        private int pos;

        Reader(byte[] buf) {
            this.buf = buf;
        }

        /**
         * Fields must be read with the same widths and in the same order they were written; pos
         * advances even when a read runs past the end.
         */
        int get(int width) {
            int value = ByteUtils.readInt(buf, pos, width, true);
            pos += width;
            return value;
        }

        byte[] bytes(int count) {
            // Arrays.copyOfRange pads with zeros when pos + count goes past the end, and throws
            // when pos itself is beyond the end.
            byte[] out = Arrays.copyOfRange(buf, pos, pos + count);
            pos += count;
            return out;
        }

        byte[] rest() {
            // Takes whatever remains after pos; if nothing remains, it returns an empty array.
            return bytes(buf.length - pos);
        }

        boolean hasMore() {
            return pos < buf.length;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw bytes are parcelled, and CREATOR rebuilds the packet from them through the
        // byte-array constructor.
        dest.writeByteArray(bytes);
    }

    public static final Creator<Packet> CREATOR = new Creator<Packet>() {
        @Override
        public Packet createFromParcel(Parcel in) {
            return new Packet(in.createByteArray());
        }

        @Override
        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };
}
