/*
 * Supplies the SecureRandom that RSATools uses for key generation and PKCS#8 private-key
 * encryption: the platform's strong instance on Windows, and the non-blocking native generator on
 * other systems.
 */
package com.i2.dto.security;

import com.i2.util.Utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 类<code>RandomTools</code>: 随机生产数的类
 */
public class RandomTools {

    /**
     * 功能描述: 获取强度较高的随机数
     *
     * @return SecureRandom 强度较高的随机数
     * @throws NoSuchAlgorithmException 没有相应的随机数算法
     */
    public static SecureRandom getSecureRandom() throws NoSuchAlgorithmException {
        SecureRandom random;
        if (Utils.isWindows()) {
            random = SecureRandom.getInstanceStrong();
        } else {
            // Throws NoSuchAlgorithmException where no provider offers this algorithm, which is
            // only on Unix-like systems.
            random = SecureRandom.getInstance("NativePRNGNonBlocking");
        }
        return random;
    }
}
