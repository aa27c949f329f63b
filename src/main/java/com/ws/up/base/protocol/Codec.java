/*
 * Encodes, decodes and digests byte ranges using one KeyRecord, whose keyId must be GLK1, DAK1,
 * UAK1, LLK1 or CRC1 and whose keyType picks the algorithm: AES through AesCipher for types 0 and
 * 4, a repeating-key XOR for 17, or a CRC32 checksum for 16 (only in encode). The public encode
 * and decode methods check the range and then delegate to transform or transformInPlace, which
 * route AES work through crypt and getCipher. getCipher builds each direction's AesCipher lazily
 * from slices of the key and keeps it, so later calls reuse it. getInstance shares one codec built
 * from KeyRecord.createCrcKey().
 */
package com.ws.up.base.protocol;

import com.ws.up.frame.network.DeviceTimers.KeyRecord;
import com.ws.utils.Util;
import com.ws.utils.digest.ByteDigest;

import java.util.zip.CRC32;

/**
 * 后台通讯编解码处理引擎 <p>
 */
public class Codec {
    private static final String TAG = Codec.class.getSimpleName();
    private static Codec INSTANCE = null;
    // 后台通讯编码密钥集
    private KeyRecord keyStore = null;
    /**
     * Null until getCipher first needs that direction, then kept for the life of this codec.
     */
    private AesCipher encryptCipher = null;
    private AesCipher decryptCipher = null;

    /**
     * 构造通讯编解码器
     * @param keyStore 编码密钥集
     */
    public Codec(KeyRecord keyStore) {
        if(keyStore == null) {
            throw new IllegalArgumentException("Please make sure that keyStore not null when construct Codec.");
        }

        this.keyStore = keyStore;
    }

    /**
     * Lazily creates the shared codec on first call and returns the same object afterwards.
     */
    public static final Codec getInstance() {
        if(INSTANCE == null) {
            synchronized(Codec.class) {
                INSTANCE = new Codec(KeyRecord.createCrcKey()) ;
            }
        }
        return INSTANCE;
    }

    /**
     * Returns a new array, or null when the range falls outside src, there is no key material, or
     * keyId or keyType is not handled; for type 16 the result is a 4-byte checksum, not the input
     * length.
     */
    private byte[] transform(boolean encrypt, byte[] src, int srcOffset, int srcLength) {
        byte[] out = null;

        // 输入保护
        if(src == null || srcLength <= 0 || srcOffset < 0 || src.length < srcOffset + srcLength ||
           this.keyStore.keyBytes == null) {
            return out;
        }

        // 根据密钥编号选择进行编解码
        switch(keyStore.keyId) {
        case "GLK1":
        case "DAK1":
        case "UAK1":
        case "LLK1":
        case "CRC1":
            switch(keyStore.keyType) {
            case 0:
            case 4:
                out = crypt(encrypt, src, srcOffset, srcLength);
                break;
            case 17:
                // The key index counts from the start of the range, not the array: with a 3-byte
                // key, range byte 4 uses key byte 1.
                final int keyLength = this.keyStore.keyBytes.length;
                out = new byte[srcLength];

                for(int i = 0; i < srcLength; ++i) {
                    out[i] = (byte)(src[srcOffset + i] ^ this.keyStore.keyBytes[i % keyLength]);
                }
                break;
            case 16:
                // Only the bytes inside the range are checksummed; the encrypt flag plays no part.
                final CRC32 crc = new CRC32();
                crc.update(src, srcOffset, srcLength);
                out = Util.intToBytes((int)crc.getValue());
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        return out;
    }

    /**
     * Overwrites the range in place and reports success; type 16 has no branch here, so it returns
     * false.
     */
    private boolean transformInPlace(boolean encrypt, byte[] in, int srcOffset, int srcLength) {
        boolean ok = false;

        // 输入保护
        if(in != null && srcLength > 0 && srcOffset >= 0 && in.length >= srcOffset + srcLength &&
           this.keyStore.keyBytes != null) {
            switch(this.keyStore.keyId) {
            case "GLK1":
            case "UAK1":
            case "DAK1":
            case "LLK1":
            case "CRC1":
                switch(this.keyStore.keyType) {
                case 0:
                case 4:
                    final byte[] out = crypt(encrypt, in, srcOffset, srcLength);
                    if(out != null) {
                        // crypt returns a new array, so its bytes are copied back over the source
                        // range.
                        System.arraycopy(out, 0, in, srcOffset, srcLength);
                    }
                    ok = out != null;
                    break;
                case 17:
                    final int keyLength = this.keyStore.keyBytes.length;

                    // XOR undoes itself, so this same loop serves both encoding and decoding.
                    for(int i = 0; i < srcLength; i++) {
                        in[srcOffset + i] = (byte)(in[srcOffset + i] ^ this.keyStore.keyBytes[ i % keyLength]);
                    }
                    ok = true;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
        return ok;
    }

    /**
     * 计算一段数据的单字节摘要 <br/>
     * @param buffer 源数组
     * @return 摘要字节
     */
    public static final byte digestByte(byte[] buffer, int offset, int length) {
        // Only the low 8 bits of the digest value are returned.
        final ByteDigest digest = new ByteDigest(0x4d);

        digest.update(buffer, offset, length);
        return (byte)digest.getValue();
    }

    /** 获取加密算法 */
    public final AesCipher getCipher(boolean encrypt) {
        // Type 2 is only reachable through crypt; transform and transformInPlace never select it.
        AesCipher cipher = encrypt ? this.encryptCipher : this.decryptCipher;

        if(cipher == null) {
            switch(this.keyStore.keyType) {
            case 0:
                // Each type takes its AES key from the start of the key bytes and the next
                // equal-length slice as the initialization vector, e.g. type 0 uses bytes 0..15 as
                // key and 16..31 as vector.
                cipher = createCipher(encrypt, this.keyStore.getKeyPrefix16(), this.keyStore.getKeySlice16to32());
                break;
            case 2:
                cipher = createCipher(encrypt, this.keyStore.getKeyPrefix32(), this.keyStore.getKeySlice32to64());
                break;
            case 4:
                cipher = createCipher(encrypt, this.keyStore.getKeyPrefix24(), this.keyStore.getKeySlice24to48());
                break;
            default:
                // 暂不实现其他加解密算法
                break;
            }

            if(cipher != null) {
                if(encrypt) {
                    this.encryptCipher = cipher;
                } else {
                    this.decryptCipher = cipher;
                }
            }
        }
        return cipher;
    }

    public static final AesCipher createCipher(boolean encrypt, byte[] key, byte[] initVector) {
        return AesCipher.create(encrypt, key, initVector);
    }

    /** 加解密一段数据 */
    public byte[] crypt(boolean encrypt, byte[] src, int srcOffset, int srcLength) {
        // The length must be a multiple of half the key length: with a 32-byte key, 48 bytes are
        // processed and 50 give null.
        return
                src != null && srcLength % (this.keyStore.keyBytes.length / 2) == 0 ?
                this.getCipher(encrypt).process(src, srcOffset, srcLength) : null;
    }

    /** 编码一段数据 */
    public byte[] encode(byte[] buf, int srcOffset, int srcLength) {
        return transform(true, buf, srcOffset, srcLength);
    }

    /** 编码一段数据（原地） */
    public boolean encodeInPlace(byte[] buf, int offset, int length) {
        return transformInPlace(true, buf, offset, length);
    }

    /** 解码一段数据（原地） */
    public boolean decodeInPlace(byte[] buf, int offset, int length) {
        boolean ok = false;
        // Decoding goes through transformInPlace with encrypt false, which only changes the
        // outcome for the AES types.
        if(buf != null && length > 0 && offset >= 0 && buf.length >= offset + length && this.keyStore.keyBytes != null) {
            switch(keyStore.keyType) {
            case 0:
                /*fallthrough*/
            case 4:
                /*fallthrough*/
            case 16:
                /*fallthrough*/
            case 17:
                ok = transformInPlace(false, buf, offset, length);
                break;
            default:
                break;
            }
        }
        return ok;
    }

    /**
     * Sets no key record and no ciphers, unlike the KeyRecord constructor, which rejects null.
     */
    @Deprecated
    public Codec() {
        super();
    }
}
