package com.i2.dto.security;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.i2.util.Utils;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemGenerationException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * 功能描述: 非对称RSA加密解密
 */
public final class RSATools {

    /**
     * 获取RSA指定实现
     */
    public static final String ALGORITHM_RSA = "RSA";

    /**
     * 随机数的缓存
     */
    private static final Cache<String, Boolean> RANDOM_CACHE = CacheBuilder.newBuilder()
            .expireAfterWrite(1L, TimeUnit.MINUTES)
            .build();

    /**
     * 初始化i2的RSA密钥
     *
     * @param dir Key的保存目录
     * @return true:操作成功
     * @throws NoSuchAlgorithmException 系统不支持RSA算法
     * @throws IOException              IO异常
     */
    public static synchronized boolean initRSAKey(final String dir)
            throws NoSuchAlgorithmException, IOException, OperatorCreationException {
        // Both files are regenerated when either one is missing, so a lone surviving file is
        // overwritten. Because the method is static synchronized, this check-then-create cannot
        // interleave with createRSAKey in the same JVM.
        if (checkKeyNotExists(dir, "i2")) {
            createRSAKey(dir, "i2");
        }
        return true;
    }

    /**
     * 生成RSA的key值
     *
     * @param dir       RSA生成的密钥保存的路径
     * @param keyPrefix Key保存的名称
     * @return RAS的KEY对
     * @throws NoSuchAlgorithmException 系统不支持RSA算法
     * @throws IOException              IO异常
     */
    public static synchronized KeyPair createRSAKey(final String dir, final String keyPrefix)
            throws NoSuchAlgorithmException, IOException, OperatorCreationException {
        KeyPair keyPair = generateKeyPair();
        PemObject privateKey = toPKCS8Encrypt(keyPair.getPrivate());
        // getEncoded yields the X.509 SubjectPublicKeyInfo form, which getPublicKey reads back
        // with X509EncodedKeySpec.
        PemObject publicKey = new PemObject("PUBLIC KEY", keyPair.getPublic().getEncoded());
        storeKeyPair(dir, keyPrefix, publicKey, privateKey);
        return keyPair;
    }

    /**
     * 生成公钥和密钥对
     *
     * @return KeyPair
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(ALGORITHM_RSA);
        SecureRandom random = RandomTools.getSecureRandom();
        // 初始化密钥对生成器，密钥大小为3072位
        keyPairGen.initialize(3072, random);
        // A 3072-bit modulus is 384 bytes, the block size the chunked cipher helpers derive.
        return keyPairGen.generateKeyPair();
    }

    /**
     * 将生成的密钥对保存到磁盘
     *
     * @param dir       保持的磁盘路径
     * @param keyPrefix Key保存的名称
     * @param pubKey    RSA公钥
     * @param priKey    RSA私钥
     */
    public static void storeKeyPair(final String dir, final String keyPrefix, final PemObject pubKey,
                                    final PemObject priKey) throws IOException {
        // This file naming scheme is repeated in every load, delete and exists method here, so any
        // change must be made in all of them.
        File priFile = new File(dir + File.separator + keyPrefix + "_private_key.pem");
        File pubFile = new File(dir + File.separator + keyPrefix + "_public_key.pem");
        // Files.newBufferedWriter truncates existing files, so an existing pair is replaced in
        // place.
        try (PemWriter publicKeyWriter = new PemWriter(Files.newBufferedWriter(pubFile.toPath()));
             PemWriter privateKeyWriter = new PemWriter(Files.newBufferedWriter(priFile.toPath()))) {
            publicKeyWriter.writeObject(pubKey);
            privateKeyWriter.writeObject(priKey);
        }
        // Permissions are applied only after both writers are closed.
        Utils.setKeyFilePermission(priFile);
        Utils.setKeyFilePermission(pubFile);
    }

    /**
     * 删除序列化的私钥证书文件和公钥文件
     *
     * @param keyPrefix Key的保存名称
     * @param dir       RSA密钥的保存路径
     */
    public static void deleteKeyPair(final String dir, final String keyPrefix) {
        File priFile = new File(dir + File.separator + keyPrefix + "_private_key.pem");
        File pubFile = new File(dir + File.separator + keyPrefix + "_public_key.pem");
        // Missing files are skipped, and the results of delete are ignored.
        if (priFile.exists()) {
            priFile.delete();
        }
        if (pubFile.exists()) {
            pubFile.delete();
        }
    }

    /**
     * 私钥转成加密的PKCS#8格式
     *
     * @param privateKey 私钥
     * @throws OperatorCreationException 加密异常
     * @throws PemGenerationException    PemObject对象生成字节流异常
     */
    public static PemObject toPKCS8Encrypt(final PrivateKey privateKey)
            throws OperatorCreationException, PemGenerationException, NoSuchAlgorithmException {
        // The file password from AESTools protects the stored private key. getPrivateKey must read
        // the same value back to decrypt it.
        char[] key = AESTools.getKeyFromFileChar();
        OutputEncryptor encryptor = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
                .setPassword(key)
                .setRandom(RandomTools.getSecureRandom())
                .build();
        JcaPKCS8Generator jcaPKCS8Generator = new JcaPKCS8Generator(privateKey, encryptor);
        PemObject generate = jcaPKCS8Generator.generate();
        // The password array is zeroed once the PEM object exists, so the characters do not stay
        // in memory.
        Arrays.fill(key, '\0');
        return generate;
    }

    /**
     * RSA算法解密数据
     *
     * @param base64Str 经过Base64加密的RSA加密数据
     * @return 解密后的数据
     */
    public static byte[] rsaDecrypt(final String base64Str) throws Exception {
        return rsaDecrypt(Utils.getSecurityPath(), base64Str);
    }

    /**
     * RSA算法解密数据
     *
     * @param filePtah  私钥证书文件所在路径
     * @param base64Str 经过Base64加密的RSA加密数据
     * @return 解密后的数据
     */
    public static byte[] rsaDecrypt(final String filePtah, final String base64Str) throws Exception {
        // The basic Base64 decoder rejects line breaks and invalid characters with
        // IllegalArgumentException.
        return rsaDecrypt(filePtah, "i2", Base64.getDecoder().decode(base64Str));
    }

    /**
     * RSA算法解密数据
     *
     * @param filePtah  私钥证书文件所在路径
     * @param keyPrefix 密钥文件的名字
     * @param data      要解密的二进制数据
     * @return 解密后的数据
     */
    public static byte[] rsaDecrypt(final String filePtah, final String keyPrefix, final byte[] data) throws Exception {
        PrivateKey privateKey = getPrivateKey(filePtah, keyPrefix);
        return rsaDecrypt(privateKey, data);
    }

    /**
     * RSA私钥解密
     *
     * @param privateKey 要使用的私钥
     * @param data       密文数据
     * @return 解密后的数据
     * @throws Exception 解密异常
     */
    static byte[] rsaDecrypt(final PrivateKey privateKey, final byte[] data) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        RSAPrivateKeySpec keySpec = keyFactory.getKeySpec(privateKey, RSAPrivateKeySpec.class);
        // 密钥模长
        int modulusLen = keySpec.getModulus().toString(2).length() >> 3;
        Cipher cipher = Cipher.getInstance("RSA/PKCS1/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return rsaDataOperator(cipher, modulusLen, data);
    }

    /**
     * RSA算法加密数据
     *
     * @param str 要加密的字符串
     * @return i2使用RSA私钥加密数据
     */
    public static String rsaEncrypt(final String str) throws Exception {
        // The basic encoder emits no line breaks, which matches the decoder in rsaDecrypt(String).
        return Base64.getEncoder().encodeToString(rsaEncrypt(Utils.getSecurityPath(), str));
    }

    /**
     * RSA算法加密数据
     *
     * @param dir 私钥证书文件所在路径
     * @param str 要加密的字符串
     * @return 使用RSA私钥加密数据
     */
    public static byte[] rsaEncrypt(final String dir, final String str) throws Exception {
        return rsaEncrypt(dir, "i2", str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * RSA算法加密数据
     *
     * @param dir       私钥证书文件所在路径
     * @param keyPrefix 密钥文件的名字
     * @param data      要加密的二进制数据
     * @return 使用RSA私钥加密数据
     */
    public static byte[] rsaEncrypt(final String dir, final String keyPrefix, final byte[] data) throws Exception {
        PrivateKey privateKey = getPrivateKey(dir, keyPrefix);
        return rsaEncrypt(privateKey, data);
    }

    /**
     * RSA私钥加密
     *
     * @param privateKey 要使用的私钥
     * @param data       明文数据
     * @return 加密后的数据
     * @throws Exception 加密异常
     */
    public static byte[] rsaEncrypt(final PrivateKey privateKey, final byte[] data) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        RSAPrivateKeySpec keySpec = keyFactory.getKeySpec(privateKey, RSAPrivateKeySpec.class);
        // 密钥模长
        int modulusLen = keySpec.getModulus().toString(2).length() >> 3;
        // The plaintext chunk limit is the modulus length minus the OAEP overhead with SHA-1
        // (2 * 20 + 2 = 42). For a 3072-bit key that is 384 - 42 = 342 bytes per chunk.
        int keySize = modulusLen - 42;
        Cipher cipher = Cipher.getInstance("RSA/PKCS1/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        return rsaDataOperator(cipher, keySize, data);
    }

    /**
     * RSA解密数据
     *
     * @param filePtah  公钥密钥文件所在路径
     * @param keyPrefix 密钥文件的名字
     * @param data      密文数据
     * @return 解密后的数据
     * @throws Exception 解密异常
     */
    @Deprecated
    public static byte[] rsaPubDecrypt(final String filePtah, final String keyPrefix, final byte[] data)
            throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        PublicKey publicKey = getPublicKey(filePtah, keyPrefix);
        RSAPublicKeySpec keySpec = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
        // 密钥模长
        int modulusLen = keySpec.getModulus().toString(2).length() >> 3;
        Cipher cipher = Cipher.getInstance("RSA/PKCS1/OAEPPadding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return rsaDataOperator(cipher, modulusLen, data);
    }

    /**
     * RSA加密数据
     *
     * @param filePtah  公钥密钥文件所在路径
     * @param keyPrefix 密钥文件的名字
     * @param data      明文数据
     * @return 加密后的数据
     * @throws Exception 加密异常
     */
    @Deprecated
    public static byte[] rsaPubEncrypt(final String filePtah, final String keyPrefix, final byte[] data)
            throws Exception {
        PublicKey publicKey = getPublicKey(filePtah, keyPrefix);
        return rsaPubEncrypt(publicKey, data);
    }

    /**
     * RSA公钥加密
     *
     * @param publicKey 要使用的公钥
     * @param data      明文数据
     * @return 加密后的数据
     * @throws Exception 加密异常
     */
    public static byte[] rsaPubEncrypt(final PublicKey publicKey, final byte[] data) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        RSAPublicKeySpec keySpec = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
        // 密钥模长
        int modulusLen = keySpec.getModulus().toString(2).length() >> 3;
        // Same chunk rule as the private-key path. For a 3072-bit key, each plaintext chunk is at
        // most 342 bytes.
        int keySize = modulusLen - 42;
        Cipher cipher = Cipher.getInstance("RSA/PKCS1/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return rsaDataOperator(cipher, keySize, data);
    }

    /**
     * 分段加解密
     *
     * @param cipher           密码器
     * @param maxOperateLength 每段最大长度
     * @param data             数据
     * @return 加解密后的字节数组
     * @throws Exception IO异常
     */
    private static byte[] rsaDataOperator(final Cipher cipher, final int maxOperateLength, final byte[] data)
            throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int offset = 0;
        // Each chunk goes through its own doFinal, and the outputs are simply concatenated. Empty
        // data returns an empty array without touching the cipher. Decryption must split on the
        // modulus length so that every encrypted chunk maps back to exactly one block.
        while (offset < data.length) {
            int operateLength = Math.min(maxOperateLength, data.length - offset);
            buffer.write(cipher.doFinal(data, offset, operateLength));
            offset = offset + operateLength;
        }
        return buffer.toByteArray();
    }

    /**
     * 读取本地的私钥文件
     *
     * @param dir       RSA密钥的保存路径
     * @param keyPrefix Key的保存名称
     * @return 本地的RSA私钥
     */
    static PrivateKey getPrivateKey(final String dir, final String keyPrefix) throws Exception {
        File file = new File(dir + File.separator + keyPrefix + "_private_key.pem");
        try (PEMParser reader = new PEMParser(Files.newBufferedReader(file.toPath()))) {
            // Only the first PEM object is read, and only an encrypted PKCS#8 key is accepted. An
            // unencrypted key, another object type, or an empty file (null) ends in
            // IllegalArgumentException.
            Object o = reader.readObject();
            if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
                // The "BC" provider must already be registered with the JCA, or both builders
                // fail.
                JcaPEMKeyConverter pemKeyConverter = new JcaPEMKeyConverter().setProvider("BC");
                // The password must be the same one toPKCS8Encrypt used, or decryptPrivateKeyInfo
                // fails.
                char[] key = AESTools.getKeyFromFileChar();
                InputDecryptorProvider decryptorProvider = new JcePKCSPBEInputDecryptorProviderBuilder()
                        .setProvider("BC")
                        .build(key);
                PrivateKeyInfo pemKeyPair = ((PKCS8EncryptedPrivateKeyInfo) o)
                        .decryptPrivateKeyInfo(decryptorProvider);
                PrivateKey privateKey = pemKeyConverter.getPrivateKey(pemKeyPair);
                Arrays.fill(key, '\0');
                return privateKey;
            }
            throw new IllegalArgumentException("Failed to load key");
        }
    }

    /**
     * 读取本地的公钥文件
     *
     * @param filePath  RSA密钥的保存路径
     * @param keyPrefix Key的保存名称
     * @return 本地的RSA公钥
     */
    public static PublicKey getPublicKey(final String filePath, final String keyPrefix) throws Exception {
        File file = new File(filePath + File.separator + keyPrefix + "_public_key.pem");
        // Closing the PemReader in the inner method also closes this reader.
        return getPublicKey(Files.newBufferedReader(file.toPath()));
    }

    /**
     * 获取公钥
     * @param reader 公钥读取
     * @return 公钥
     * @throws IOException IO异常
     * @throws NoSuchAlgorithmException 没有指定算法
     * @throws InvalidKeySpecException 不合法的key
     */
    public static PublicKey getPublicKey(final Reader reader)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        try (PemReader pemReader = new PemReader(reader)) {
            // With no PEM block in the input, readPemObject returns null and getContent then
            // throws NullPointerException.
            PemObject pemObject = pemReader.readPemObject();
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pemObject.getContent());
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
            return keyFactory.generatePublic(x509EncodedKeySpec);
        }
    }

    /**
     * 获取公钥证书原始文件
     *
     * @param filePath  i2公钥证书文件路径
     * @param keyPrefix 证书文件名称前缀
     * @return String i2的公钥文件
     */
    public static String getPublicKeyPem(final String filePath, final String keyPrefix) {
        File file = new File(filePath + File.separator + keyPrefix + "_public_key.pem");
        StringBuilder builder = new StringBuilder();
        try (BufferedReader bufferedReader = Files.newBufferedReader(file.toPath())) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are rejoined with "\n" whatever the file's original line endings, so the
                // result always ends with a newline. Any IOException, including a missing file,
                // yields null.
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            return null;
        }
        return builder.toString();
    }

    /**
     * 检查公钥证书或者密钥证书是否存在
     *
     * @param filePath  RSA密钥的保存路径
     * @param keyPrefix Key的保存名称
     * @return true：不存在 false：存在
     */
    public static boolean checkKeyNotExists(final String filePath, final String keyPrefix) {
        File publicKeyFile = new File(filePath + File.separator + keyPrefix + "_public_key.pem");
        File privateKeyFile = new File(filePath + File.separator + keyPrefix + "_private_key.pem");
        // This returns true if either file is missing, not only when both are.
        return !publicKeyFile.exists() || !privateKeyFile.exists();
    }

    /**
     * 添加随机数到缓存
     *
     * @param random 随机数的值
     */
    public static void putRandom(final String random) {
        // A repeated put replaces the entry and restarts its one-minute expiry.
        RANDOM_CACHE.put(random, true);
    }

    /**
     * 检查本地是否存在juice的随机数
     *
     * @param random 随机数
     * @return true:存在 false:不存在
     */
    public static boolean checkRandom(final String random) {
        // The value is removed on every check, so it passes at most once per put. It also fails
        // after one minute from the put.
        Boolean exists = RANDOM_CACHE.asMap().remove(random);
        return exists != null;
    }

    /**
     * 重算RSA密钥, 使用AES加密过传递的key
     *
     * @param dir       公钥证书的保存路径
     * @param hexAesKey Juice的AES密钥
     * @param iv        初始化向量
     * @return AES加密后的Juice的AES密钥, Base64编码后的数据
     * @throws NoSuchAlgorithmException  系统不支持RSA算法
     * @throws IOException               IO异常
     */
    public static String renewWorkRSAKey(final String dir, final byte[] hexAesKey, final byte[] iv)
            throws NoSuchAlgorithmException, IOException, OperatorCreationException {
        // This overwrites the current i2 key pair on disk before the new public key PEM is read
        // back.
        createRSAKey(dir, "i2");
        byte[] pubKey = getPublicKeyPem(dir, "i2").getBytes(StandardCharsets.UTF_8);
        // The buffer holds the PEM bytes followed by the raw hex text. A 600-byte PEM and a
        // 64-character hex key give 664 bytes.
        byte[] needEncrypt = Arrays.copyOf(pubKey, pubKey.length + hexAesKey.length);
        for (int i = 0; i < hexAesKey.length; i++) {
            needEncrypt[pubKey.length + i] = hexAesKey[i];
        }
        // The hex text is decoded into the actual key. 64 hex characters become 32 bytes, an
        // AES-256 key.
        byte[] aesKey = Hex.decode(hexAesKey);
        byte[] encrypted = AESTools.encryptAES256(aesKey, iv, needEncrypt);
        // 只拿包括AES密钥的加密数据
        encrypted = Arrays.copyOf(encrypted, encrypted.length - iv.length);
        String encoded = Base64.getEncoder().encodeToString(encrypted);
        // 防止信息被获取, 需要将明文填充为0
        Arrays.fill(needEncrypt, (byte) 0);
        Arrays.fill(aesKey, (byte) 0);
        return encoded;
    }

    /**
     * jwt算法使用RS256的签名
     *
     * @param claimsSet playload的数据
     * @return 签名后的加密数据
     * @throws Exception 签名异常
     */
    public static SignedJWT jwtSign(final JWTClaimsSet claimsSet) throws Exception {
        // The private key is loaded from disk and decrypted on every call, so the i2 key pair must
        // already exist at the security path.
        PrivateKey privateKey = RSATools.getPrivateKey(Utils.getSecurityPath(), "i2");
        RSASSASigner signer = new RSASSASigner(privateKey);
        // RS256 is RSASSA-PKCS1-v1_5 with SHA-256, matching the RSA private key given to the
        // signer.
        SignedJWT signedJWT = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).build(),
                claimsSet);
        signedJWT.sign(signer);
        return signedJWT;
    }
}
