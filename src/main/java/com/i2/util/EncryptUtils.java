/*
 * Wraps streams in AES or SM4 ciphers running in OFB mode with PKCS5Padding. The key arrives as a
 * string that AESTools.decryptAES256 turns into raw key bytes. The resulting SecretKeySpec is
 * cached per key, cipher mode and algorithm code, so that decryption runs once for each
 * combination. The WriteParams overload reads a 16-byte IV from the head of the stream before it
 * wraps the rest.
 */
package com.i2.util;

import com.i2.dto.security.AESTools;
import com.i2.dtov2.mode.WriteParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptUtils {


    /**
     * Codes accepted by the algorithm parameter. Any other value makes getCipher throw
     * UnsupportedOperationException.
     */
    private static final int ENCRYPT_AES = 0x04;
    private static final int ENCRYPT_SM4 = 0x05;

    private static String ALGORITHM_AES = "AES";
    private static String ALGORITHM_SM4 = "SM4";

    private static String TRANSFORMATION_AES_OFB = "AES/OFB/PKCS5Padding";
    private static String TRANSFORMATION_SM4_OFB = "SM4/OFB/PKCS5Padding";

    /**
     * 加密和解密 spec 缓存
     */
    private static Map<String, SecretKeySpec> SPEC_CACHE = new HashMap<>();


    /**
     * mode is a javax.crypto.Cipher mode constant such as Cipher.ENCRYPT_MODE, passed to
     * Cipher.init as it is.
     */
    public static CipherOutputStream getCipherOutputStream(OutputStream outputStream, String key, byte[] iv,
                                                           int mode, int algorithm) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        return new CipherOutputStream(outputStream, getCipher(key, iv, mode, algorithm));
    }

    public static CipherInputStream getCipherInputStream(InputStream inputStream, String key, byte[] iv,
                                                         int mode, int algorithm) throws InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        return new CipherInputStream(inputStream, getCipher(key, iv, mode, algorithm));
    }


    private static Cipher getCipher(String key, byte[] iv, int mode, int algorithm)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        // The cache key is the plain string concatenation, so key "k" with mode 2 and algorithm 4
        // gives "k24".
        SecretKeySpec secretKeySpec = SPEC_CACHE.get(key + mode + algorithm);
        Cipher cipher;
        switch (algorithm) {
            case ENCRYPT_AES:
                if (secretKeySpec == null) {
                    secretKeySpec = getSecretKeySpec(key, mode, algorithm);
                }
                cipher = Cipher.getInstance(TRANSFORMATION_AES_OFB);
                break;
            case ENCRYPT_SM4:
                if (secretKeySpec == null) {
                    secretKeySpec = getSecretKeySpec(key, mode, algorithm);
                }
                // SM4 needs a registered security provider that supplies it. Without one,
                // getInstance throws NoSuchAlgorithmException.
                cipher = Cipher.getInstance(TRANSFORMATION_SM4_OFB);
                break;
            default:
                throw new UnsupportedOperationException("Not supported");
        }
        // A new Cipher is created on every call with the given IV. Only the key spec is shared
        // between calls.
        cipher.init(mode, secretKeySpec, new IvParameterSpec(iv));
        return cipher;
    }

    public static InputStream getCipherInputStream(InputStream inputStream, WriteParams writeParams) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, IOException {
        // An encrypt mode of 0 or below returns the stream untouched. A positive value is used
        // directly as the Cipher mode.
        if(writeParams.getEncryptMode() > 0){
            // the stream starts with a 16-byte IV
            byte[] iv = new byte[16];
            int offset = 0;
            int bytesRead;
            // read may return fewer bytes than asked, so this loops until 16 bytes are in or the
            // stream ends. The wrapped stream then starts right after the IV.
            while ((bytesRead = inputStream.read(iv, offset, iv.length - offset)) != -1) {
                offset += bytesRead;
                if (offset == iv.length) {
                    break;
                }
            }
            inputStream = EncryptUtils.getCipherInputStream(inputStream, writeParams.getEncryptPass(), iv,
                    writeParams.getEncryptMode(), writeParams.getEncryptType());
            return inputStream;
        }
        return inputStream;
    }

    private static synchronized SecretKeySpec getSecretKeySpec(String key, int mode, int algorithm){
        // Checks again under the class lock, so concurrent misses for one combination decrypt the
        // key only once.
        SecretKeySpec secretKeySpec = SPEC_CACHE.get(key + mode + algorithm);
        if (secretKeySpec == null) {
            byte[] bytes = AESTools.decryptAES256(key);
            if (algorithm == ENCRYPT_AES) {
                secretKeySpec = new SecretKeySpec(bytes, ALGORITHM_AES);
                SPEC_CACHE.put(key + mode + algorithm ,secretKeySpec);
            } else if (algorithm == ENCRYPT_SM4) {
                secretKeySpec = new SecretKeySpec(bytes, ALGORITHM_SM4);
                SPEC_CACHE.put(key + mode + algorithm, secretKeySpec);
            }
            // SecretKeySpec keeps its own copy of the bytes, so zeroing the decrypted array leaves
            // the cached spec intact.
            Arrays.fill(bytes, (byte)0);
        }
        return secretKeySpec;
    }

    public static void removeCache(String key) {
        // Entries are stored under key, mode and algorithm joined together, so the argument must
        // be that combined string to remove one.
        SPEC_CACHE.remove(key);
    }
}
