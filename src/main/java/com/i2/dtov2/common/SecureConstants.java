package com.i2.dtov2.common;

/**
 * File names and key alias prefixes; PRIVATE_KEY and PUBLIC_KEY start with an underscore, so they
 * are appended to a base name.
 */
public interface SecureConstants {
    // PEM 文件
    String PEM_FILE = "i2.pem";

    // JKS 文件
    String JKS_FILE = "i2.jks";

    // 传入参数文件名
    String IN_FILE = "in";

    // 输出文件
    String OUT_FILE = "out";

    // 私钥文件
    String PRIVATE_KEY = "_private_key.pem";

    // 公钥文件
    String PUBLIC_KEY = "_public_key.pem";

    // 工作秘钥在JKS文件中的别名前缀
    String KEY_PREFIX_WORK = "i2";
    // 证书秘钥在JKS文件中的别名前缀
    String KEY_PREFIX_CERT = "cert";

    // 证书文件名
    String CERT_FILE_NAME = "i2_cert.p12";

    // 证书别名
    String CERT_ALIAS = "i2dto_cert";
}
