/*
 * Puts an RSA key and its certificate into the PKCS12 store i2_cert.p12 in a given directory, in
 * three ways. renewCert makes a fresh key pair, sends a PEM certificate request to a signing API
 * at the configured cc_address and saves the returned certificate. initTmpCert runs the JDK
 * keytool twice: once to make a self-signed key in a temporary JKS store, then again to convert it
 * to PKCS12. createCsrFile and importCert split the request flow into two manual steps that share
 * key files on disk. saveCertFile is the common save step, and the UPDATING flag lets other
 * threads see a renewal in progress.
 */
package com.i2.dto.security;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jcajce.provider.util.BadBlockException;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * 证书分发
 */
public final class CertTools {

    /**
     * Log entries go under the Constants class's logger name, not under CertTools.
     */
    private static final Logger logger = LogManager.getLogger(Constants.class);

    /**
     * Read once when the class loads; it chooses keytool.exe over keytool and GBK over UTF-8 for
     * decoding child process output.
     */
    private static final boolean IS_WINDOWS = Utils.isWindows();

    private static final String IPV4_URL_TEMPLATE = "https://%s:58086/api/pki/csr_sign";

    /**
     * A literal IPv6 address must sit in square brackets inside a URL, so it gets its own
     * template; both templates use the fixed port 58086.
     */
    private static final String IPV6_URL_TEMPLATE = "https://[%s]:58086/api/pki/csr_sign";

    /**
     * True only while renewCert is running. Because renewCert is synchronized, at most one renewal
     * runs at a time, and isUpdating can read this flag without waiting for that lock.
     */
    private static final AtomicBoolean UPDATING = new AtomicBoolean(false);

    /**
     * Name of the child-process environment variable that carries the keystore password to keytool
     * through its ":env" options, so the password is never one of the command arguments.
     */
    private static final String PASS_ENV = "I2_KEYTOOL_PASS";

    /**
     * 根据X500构造次序更新证书
     *
     * @param dir      目录
     * @param x500Principal 预定义的构造顺序
     * @return 是否更新成功
     * @throws Exception 异常信息
     */
    public static synchronized boolean renewCert(String dir, X500Principal x500Principal) throws Exception {
        // The flag is set before any work and cleared in the finally block, so isUpdating reports
        // false again even when key generation, the request or the save throws.
        UPDATING.set(true);
        try {
            // 生成秘钥对
            KeyPair keyPair = RSATools.generateKeyPair();
            // 证书请求
            String csr = generateCsr(keyPair.getPrivate(), keyPair.getPublic(), x500Principal);
            String ccAddress = SyncConfig.getInstance().getConfigByKey("cc_address");
            InetAddress inetAddress = InetAddress.getByName(ccAddress);
            String ccApiUrl;
            if(inetAddress instanceof Inet6Address){
                ccApiUrl = String.format(IPV6_URL_TEMPLATE, ccAddress);
            }else {
                ccApiUrl = String.format(IPV4_URL_TEMPLATE, ccAddress);
            }
            JSONObject param = new JSONObject();
            param.put("csr_file", csr);
            JSONObject response = JSONObject.parseObject(SimpleHttpClient.httpsPost(ccApiUrl, param));
            logger.info("request certificate update: from:127.0.0.1 to:{}", ccApiUrl);
            JSONObject data = response.getJSONObject("data");
            // All three must hold: ret is "200", data is present and its code is "0". Anything
            // else returns false before the certificate file is touched.
            if (!"200".equals(response.getString("ret")) ||
                    data == null ||
                    !"0".equals(data.getString("code"))) {
                logger.error("certificate update: failed");
                return false;
            }
            // This is the same file that initTmpCert creates, so a successful renewal replaces it.
            File certFile = new File(dir + File.separator + "i2_cert.p12");
            String crtString = data.getString("crt_file");
            // 保存证书文件
            saveCertFile(crtString, keyPair.getPrivate(), certFile);
            return true;
        } finally {
            UPDATING.set(false);
        }
    }

    /**
     * Reads the first PEM block as an X.509 certificate and checks that it belongs to privateKey
     * by encrypting "test" with the certificate's public key and decrypting it with the private
     * key. It then writes a brand-new PKCS12 store over certFile, holding a single entry.
     */
    private static void saveCertFile(String crtString, PrivateKey privateKey, File certFile) throws Exception {
        try(PemReader reader = new PemReader(new StringReader(crtString))) {
            PemObject crt = reader.readPemObject();
            // 验证新证书和私钥是否匹配
            Certificate certificate = CertificateFactory
                        .getInstance("x509")
                        .generateCertificate(new ByteArrayInputStream(crt.getContent()));
            PublicKey publicKey = certificate.getPublicKey();
            // With a key that doesn't match, decryption usually throws; importCert catches the
            // BadBlockException case. Otherwise the decrypted text differs from "test".
            byte[] bytes = RSATools.rsaPubEncrypt(publicKey, "test".getBytes(StandardCharsets.UTF_8));
            String test = new String(RSATools.rsaDecrypt(privateKey, bytes), StandardCharsets.UTF_8);
            if (!"test".equals(test)) {
                logger.error("certificate update failed");
                // 公钥、私钥不匹配,无法保存
                throw new RuntimeException("The certificate and private key do not match, please regenerate the certificate");
            }
            // PKCS12 仓库
            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            // 仓库是新的,不是技重新加载此仓库
            pkcs12.load(null, null);
            // 保存私钥
            pkcs12.setKeyEntry("i2dto_cert", RSATools.toPKCS8Encrypt(privateKey).getContent(), new Certificate[]{certificate});
            // 保存到文件中
            try(OutputStream outputStream = Files.newOutputStream(certFile.toPath())) {
                // 保护
                char[] key = AESTools.getKeyFromFileChar();
                // The store password is the key from AESTools, and its characters are wiped right
                // after the store is written.
                pkcs12.store(outputStream, key);
                Arrays.fill(key, '\0');
            }
        }
        logger.info("certificate update: successfully updated certificate, certificate file:{}",
                certFile.getAbsolutePath());
        // 设置仅当前用户，可读写
        Utils.setKeyFilePermission(certFile);
    }

    /***
     *
     * @param dir 证书保存目录
     * @param renew 是否重新生成
     */
    public static boolean initTmpCert(String dir, boolean renew) throws IOException {
        // 临时仓库是否存在,存在,删除
        File tmpFile = new File(dir + File.separator + "tmp.jks");
        // An old tmp.jks is removed first, because keytool -genkey adds to an existing store and
        // fails if the alias is already there.
        if (tmpFile.exists()) {
            FileUtils.deleteQuietly(tmpFile);
        }
        File certFile = new File(dir + File.separator + "i2_cert.p12");
        // 证书文件已经存在,不再初始化证书
        if(certFile.exists() && !renew) {
            return true;
        }
        // 需要重新生成,删除旧证书
        if(certFile.exists()){
            FileUtils.deleteQuietly(certFile);
        }
        // 证书文件不存,初始化证书
        List<String> cmd = new ArrayList<>();
        // The key from dir is hex-encoded and used as both key and store password for both stores;
        // each byte becomes two characters, so 16 bytes give a 32-character password. The raw
        // bytes are wiped once encoded.
        byte[] keyByte = AESTools.getKeyFromFile(dir);
        if (keyByte == null) {
            throw new RuntimeException("Key is null");
        }
        String key = Hex.encodeHexString(keyByte);
        Arrays.fill(keyByte, (byte) 0);
        // The first command makes a self-signed RSA 3072-bit key, valid for 3650 days, in tmp.jks
        // with the subject OU=dto,O=dto,C=CN.
        cmd.add(getKeyToolPath());
        cmd.add("-genkey");
        cmd.add("-alias");
        cmd.add("i2dto_cert");
        cmd.add("-keyalg");
        cmd.add("RSA");
        cmd.add("-keysize");
        cmd.add("3072");
        cmd.add("-validity");
        cmd.add("3650");
        cmd.add("-keystore");
        cmd.add(tmpFile.getAbsolutePath());
        // The ":env" form tells keytool to read the value of the named environment variable, which
        // execScript sets in the child's environment.
        cmd.add("-keypass:env");
        cmd.add(PASS_ENV);
        cmd.add("-storepass:env");
        cmd.add(PASS_ENV);
        cmd.add("-dname");
        cmd.add("OU=dto,O=dto,C=CN");
        if(execScript(cmd, key)){
            // The second command copies the JKS entry into i2_cert.p12 as PKCS12, using the same
            // password, and runs only if the first command exited with code 0.
            cmd = new ArrayList<>();
            cmd.add(getKeyToolPath());
            cmd.add("-importkeystore");
            cmd.add("-srckeystore");
            cmd.add(tmpFile.getAbsolutePath());
            cmd.add("-srcstoretype");
            cmd.add("JKS");
            cmd.add("-srcstorepass:env");
            cmd.add(PASS_ENV);
            cmd.add("-destkeystore");
            cmd.add(certFile.getAbsolutePath());
            cmd.add("-deststoretype");
            cmd.add("pkcs12");
            cmd.add("-deststorepass:env");
            cmd.add(PASS_ENV);
            boolean imported = execScript(cmd, key);
            // 生成p12后删除临时文件
            FileUtils.deleteQuietly(tmpFile);
            // 设置仅当前用户，可读写
            Utils.setKeyFilePermission(certFile);
            return imported;
        }else {
            // When the first command fails, tmp.jks is left behind; the next call deletes it
            // first.
            return false;
        }
    }

    /**
     * Looks first under the running JVM's java.home/bin, then under the JAVA_HOME environment
     * variable. If neither path exists, it throws.
     */
    private static String getKeyToolPath() {
        String keytoolName = IS_WINDOWS ? "keytool.exe" : "keytool";
        String javaHome = System.getProperty("java.home");
        File keyToolFile = new File(javaHome + File.separator + "bin" + File.separator + keytoolName);
        if (!keyToolFile.exists()) {
            javaHome = System.getenv("JAVA_HOME");
            keyToolFile = new File(javaHome + File.separator + "bin" + File.separator + keytoolName);
        }
        if (!keyToolFile.exists()) {
            throw new RuntimeException("cannot find keytool");
        }
        return keyToolFile.getAbsolutePath();
    }
    /**
     * 生成申请证书请求
     * @param privateKey 私钥
     * @param publicKey 公钥
     * @param x500Principal 构建次序
     * @return pem
     * @throws Exception 异常
     */
    public static String generateCsr(PrivateKey privateKey, PublicKey publicKey, X500Principal x500Principal) throws Exception {
        // Naming the "BC" provider requires Bouncy Castle to be registered with
        // java.security.Security beforehand; otherwise build fails.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSA").setProvider("BC").build(privateKey);
        // The request carries the public key and is signed with the matching private key, so the
        // signer can check that the requester holds the key.
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(x500Principal, publicKey).build(signer);
        PemObject pem = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
        StringWriter stringWriter = new StringWriter();
        PemWriter pemWriter = new PemWriter(stringWriter);
        pemWriter.writeObject(pem);
        // Closing flushes the PEM text into the StringWriter; without it the returned string could
        // be incomplete.
        pemWriter.close();
        return stringWriter.toString();
    }

    /**
     * Returns true only when the process exits with code 0. Any exception, interruption included,
     * is logged and the method returns false.
     */
    private static boolean execScript(List<String> cmd, String pass){
        try {
            Charset charset = IS_WINDOWS ? Charset.forName("GBK") : StandardCharsets.UTF_8;
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            // The password is added only to the child's copy of the environment.
            processBuilder.environment().put(PASS_ENV, pass);
            Process process = processBuilder.start();
            Runnable stdOutStream = () -> {
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))){
                    readStream(reader);
                } catch (IOException e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, CertTools.class.getName()));
                }
            };
            Runnable errOutStream = () -> {
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream(), charset))){
                    readStream(reader);
                } catch (IOException e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, CertTools.class.getName()));
                }
            };
            // Both output pipes are drained on their own threads so a full pipe cannot stall
            // keytool. They are daemon threads, so they never keep the JVM alive, and waitFor does
            // not wait for them, so the last lines may be logged after this method returns.
            Thread thread = new Thread(stdOutStream);
            Thread thread1 = new Thread(errOutStream);
            thread.setDaemon(true);
            thread1.setDaemon(true);
            thread.start();
            thread1.start();
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, CertTools.class.getName()));
        }
        return false;
    }

    /**
     * Logs each line at info level until end of stream; an IOException is logged and ends the
     * loop.
     */
    private static void readStream(BufferedReader reader){
        try {
            String line;
            while ((line = reader.readLine()) !=null){
                logger.info(line);
            }
        } catch (IOException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, CertTools.class.getName()));
        }
    }

    public static boolean isUpdating(){
        return UPDATING.get();
    }

    /**
     * First manual step: RSATools creates a key pair under the name "cert", the same name
     * importCert reads back, and the request is written to csr.pem. If mkdirs fails, the write
     * below throws.
     */
    public static void createCsrFile(String saveDir, X500Principal subject) throws Exception {
        logger.info("creating new cert request...");
        KeyPair keyPair = RSATools.createRSAKey(saveDir, "cert");
        String csr = generateCsr(keyPair.getPrivate(), keyPair.getPublic(), subject);
        File crsFile = new File(saveDir + File.separator + "csr.pem");
        //noinspection ResultOfMethodCallIgnored
        crsFile.getParentFile().mkdirs();
        try(BufferedWriter writer = Files.newBufferedWriter(crsFile.toPath())){
            writer.write(csr);
        }
        Utils.setKeyFilePermission(crsFile);
        logger.info("CSR files are stored in:{}", crsFile.getAbsolutePath());
    }

    /**
     * Second manual step: expects cert.pem to have been placed in saveDir. Its lines are rejoined
     * with "\n" before being parsed as PEM.
     */
    public static void importCert(String saveDir) throws Exception {
        File privateFile = new File(saveDir + File.separator + "cert" + "_private_key.pem");
        if(!privateFile.exists()) {
            throw new RuntimeException("Cannot find private key, please regenerate the csr file and certificate");
        }
        StringBuilder builder = new StringBuilder();
        File certFile = new File(saveDir + File.separator + "cert.pem");
        logger.info("importing certificate {}", certFile.getAbsolutePath());
        try(BufferedReader reader = Files.newBufferedReader(certFile.toPath())){
            String line;
            while ((line = reader.readLine()) != null){
                builder.append(line).append("\n");
            }
        }
        PrivateKey privateKey = RSATools.getPrivateKey(saveDir, "cert");
        File p12File =  new File(saveDir + File.separator + "i2_cert.p12");
        try {
            saveCertFile(builder.toString(), privateKey, p12File);
        }catch (BadBlockException e){
            logger.error("certificate update failed");
            throw new RuntimeException("The certificate and private key do not match, please regenerate the csr file and certificate");
        }
        // The key pair files are deleted only after a successful save; if the save fails they
        // stay, so a corrected certificate can be imported again.
        RSATools.deleteKeyPair(saveDir, "cert");
        logger.info("successfully imported certificate");
    }
}
