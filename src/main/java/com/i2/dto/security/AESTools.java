/*
 * Derives an AES-256 key from three 32-byte random files under a security directory and uses it to
 * encrypt and decrypt short values as Base64 strings. The key comes from PBKDF2-HMAC-SHA256 with
 * 100000 iterations and 256 bits, using the UTF-8 decoding of in1 XOR in2 as the password and the
 * out file as salt. It is recomputed on every encrypt or decrypt call. Ciphertext is AES/OFB over
 * zero-padded input with the 16-byte IV appended in clear; decryption reads the IV from the tail
 * and cuts the plaintext at the first zero byte.
 */
package com.i2.dto.security;

import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AESTools {
    private static final Logger logger = LogManager.getLogger(AESTools.class);

    private static final int RANDOM_SALT_LEN = 8;
    private static final int SHA_256_DIGEST_LEN = 32;
    private static final int IV_LEN = 16;


    /**
     * Creates files only when one of the three is missing. All three are then rewritten, which
     * changes the derived key, so values encrypted earlier can no longer be decrypted.
     */
    public static boolean initAESRandomFile(String filePath) throws IOException, NoSuchAlgorithmException {
        File inFile1 = new File(filePath + File.separator + "in" + "1");
        File inFile2 = new File(filePath + File.separator + "in" + "2");
        File outFile = new File(filePath + File.separator + "out");

        if(inFile1.exists() && inFile2.exists() && outFile.exists())
            return true;
        else
            return createRandomFile(filePath);
    }

    /**
     * Synchronized on the class so two callers cannot interleave writes. Existing files are
     * truncated and each gets 32 fresh random bytes before its permissions are set.
     */
    public static synchronized boolean createRandomFile(String filePath) throws IOException, NoSuchAlgorithmException {
        File inFile1 = new File(filePath + File.separator + "in" + "1");
        File inFile2 = new File(filePath + File.separator + "in" + "2");
        File outFile = new File(filePath + File.separator + "out");

        File[] files = new File[]{inFile1, inFile2, outFile};

        for (File file : files) {
            byte[] arr = new byte[SHA_256_DIGEST_LEN];
            try (OutputStream os = Files.newOutputStream(file.toPath())) {
                SecureRandom random = RandomTools.getSecureRandom();
                random.nextBytes(arr);
                os.write(arr);
                random.nextBytes(arr);
                os.flush();
            }
            Utils.setKeyFilePermission(file);
            Arrays.fill(arr, (byte) 0);
        }
        return true;
    }

    public static byte[] getKeyFromFile() {
        return getKeyFromFile(Utils.getSecurityPath());
    }

    public static char[] getKeyFromFileChar() {
    	// Returns the derived key as hex, two chars per byte, so a 32-byte key becomes 64 chars.
    	return byteToChar(getKeyFromFile(Utils.getSecurityPath()));
    }

    public static byte[] getKeyFromFile(String path) {
        byte[] key = new byte[0];
        try {
            int pswdIterations = 100000;

            byte[] data1 = readFile(path + File.separator + "in" + "1");
            byte[] data2 = readFile(path + File.separator + "in" + "2");
            byte[] salt = readFile(path + File.separator + "out");

            // Missing or unreadable files make readFile return null, and in1 and in2 must be the
            // same length for the byte-wise XOR.
            if (data1 == null || data2 == null || data1.length != data2.length || salt == null) {
                logger.error("cannot get key from file: file not exists");
                return null;
            }

            // (data1 xor data2)
            for (int i = 0; i < data1.length; ++i) {
                data1[i] ^= data2[i];
            }

            // Decoding replaces malformed UTF-8 sequences, so random bytes may give fewer or
            // different chars than bytes. The same bytes still always give the same password.
            char[] chars = convert(data1);
            PBEKeySpec spec = new PBEKeySpec(chars, salt, pswdIterations, 256);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            key = skf.generateSecret(spec).getEncoded();

            Arrays.fill(data1, (byte) 0);
            Arrays.fill(data2, (byte) 0);
            Arrays.fill(salt, (byte) 0);
            return key;
        } catch (Exception e) {
        }
        // A failure during derivation falls through to this empty array, unlike the null returned
        // for missing files.
        return key;
    }

    private static char[] byteToChar(byte[] data) {
    	return Hex.encodeHex(data);
    }

    private static char[] convert(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        CharBuffer cb = StandardCharsets.UTF_8.decode(bb);

        char[] cc = new char[cb.limit()];
        cb.get(cc);
        return cc;
    }

    private static byte[] convert(char[] data) {
        CharBuffer cb = CharBuffer.wrap(data);
        ByteBuffer encode = StandardCharsets.UTF_8.encode(cb);

        byte[] bytes = new byte[encode.limit()];
        encode.get(bytes);
        return bytes;
    }

    public static byte[] readFile(String from) {
        try {
            File file = new File(from);
            // Files over Integer.MAX_VALUE bytes throw here and end in the null return. A short
            // read stops the loop early and leaves the rest of the buffer zero.
            int length = Math.toIntExact(file.length());
            byte[] data = new byte[length];
            try (DataInputStream dis = new DataInputStream(Files.newInputStream(file.toPath()))) {
                // read until the buffer is full or the stream ends
                int offset = 0;
                while (offset != length) {
                    int readLength = dis.read(data, offset, length - offset);
                    if (readLength == -1) break;
                    offset += readLength;
                }
            }
            return data;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AESTools.class.getName()));
            return null;
        }
    }

    public static String encryptAES256(String text) {
        return encryptAES256(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encryptAES256(char[] input) {
    	return encryptAES256(convert(input));
    }

    public static String encryptAES256(byte[] input) {
        byte[] key = getKeyFromFile();
        // The IV is generated inside the three-argument overload; the key is zeroed once the
        // result is encoded.
        String encoded = Base64.getEncoder().encodeToString(encryptAES256(key, null, input));
        Arrays.fill(key, (byte) 0);
        return encoded;
    }

    // zero-padded input followed by the iv; only the padded input is encrypted
    public static byte[] encryptAES256(byte[] key, byte[] iv, byte[] input) {
        try {
            SecureRandom secureRandom = RandomTools.getSecureRandom();
            // generate iv
            if (iv == null) {
                iv = new byte[IV_LEN];
                secureRandom.nextBytes(iv);
            }

            // Rounds to a multiple of 32 that always leaves at least 32 zero bytes after the
            // input, with a minimum of 96. For example, length 10 gives 96, 40 gives 96, and 70
            // gives 128.
            int dataLength = (64 + input.length - 1) / 32 * 32;
            if (dataLength < 96) dataLength = 96;
            byte[] data = new byte[dataLength + iv.length];
            for (int i = 0; i < input.length; i++) {
                data[i] = input[i];
            }
            for (int i = 0; i < iv.length; i++) {
                data[dataLength + i] = iv[i];
            }
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            // Encrypts only the padded area, in place. OFB needs no block alignment, and the
            // trailing IV bytes stay plain so decryption can read them.
            cipher.doFinal(data, 0, data.length - iv.length, data, 0);
            return data;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return new byte[0];
        }
    }

    public static char[] decryptAES256Char(String input) {
        return convert(decryptAES256(input));
    }

    public static byte[] decryptAES256(String input) {
        byte[] decode = Base64.getDecoder().decode(input);
        byte[] key = getKeyFromFile();
        byte[] bytes = decryptAES256(key, decode);
        Arrays.fill(key, (byte) 0);
        return bytes;
    }

    public static byte[] decryptAES256(byte[] key,byte[] input){
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
            // Expects the layout built by encryptAES256: ciphertext followed by a 16-byte IV.
            // Input shorter than 16 bytes throws here and yields an empty array.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(input, input.length - IV_LEN, IV_LEN));
            byte[] original = cipher.doFinal(input, 0, input.length - IV_LEN);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Stops at the first zero byte, which removes the padding but also drops anything
            // after a zero byte inside the original value.
            for (int i = 0; i < original.length; i++) {
                if (original[i] == 0)
                    break;
                else
                    bos.write(original[i]);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
