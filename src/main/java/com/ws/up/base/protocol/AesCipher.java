/*
 * Wraps a JCE AES cipher in CBC mode without padding, built once for a fixed direction, key and
 * IV, then used through process for one-shot transforms. Both the factory and process report
 * failure by printing the stack trace and returning null, so callers must check for null.
 */
package com.ws.up.base.protocol;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 包装AES加解密功能方法 <br/>
 */
public class AesCipher {
    private static final String TAG = AesCipher.class.getSimpleName();
    /**
     * Holds the initialised cipher; only the private constructor sets it, so every instance comes
     * from create.
     */
    private Cipher cipher = null;

    /**
     * 构造包装类
     * @param cipher 包装AES加解密功能
     */
    private AesCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    /**
     * 构造包装类（进行加解密操作时，需保证密钥及其长度一样）
     * @param encrypt 表示进行加密操作，否则为DECRYPT_MODE
     * @param key 加解密密钥
     * @param iv 加密向量
     * @return 包装类，创建失败时为null
     */
    public static final AesCipher create(boolean encrypt, byte[] key, byte[] iv) {
        AesCipher cipher = null;
        try {
            // 创建Cipher，指定其支持的模式和填充方式
            final Cipher cipher2 = Cipher.getInstance("AES/CBC/NoPadding"); // CBC模式，无padding
            // With NoPadding the key length picks the AES variant (16, 24 or 32 bytes), the IV
            // must be 16 bytes, and data given to process must be a multiple of 16 bytes.
            cipher2.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            cipher = new AesCipher(cipher2);
        } catch(InvalidAlgorithmParameterException | InvalidKeyException | NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * 在AES模式中进行加密或解密操作
     * @param buf 待处理的数据
     * @param off 待处理数据的偏移
     * @param len 待处理数据的长度
     * @return 返回处理后的结果，失败时为null
     */
    public final byte[] process(byte[] buf, int off, int len) {
        byte[] out = null;
        try {
            // doFinal completes the operation, so each call stands alone and does not depend on
            // earlier calls. A null buffer yields null without touching the cipher, and a length
            // that is not a block multiple ends in the IllegalBlockSizeException branch.
            out = buf != null ? this.cipher.doFinal(buf, off, len) : null;
        } catch(IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        return out;
    }

}
