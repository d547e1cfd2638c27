/*
 * Builds the TLSv1.2 server context from the PKCS12 keystore i2_cert.p12 in the security path,
 * unlocked with a password from AESTools. It waits for any certificate update in CertTools to
 * finish, renews the i2dto_cert certificate when it is close to expiry and reloads the keystore.
 * It then feeds the keys to a KeyManagerFactory.
 */
package com.i2.dto.jsonrpc;

import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLContextFactory {
    private static final Logger logger = LogManager.getLogger(SSLContextFactory.class);

    /**
     * 获取TLSContext 获取certFile
     */
    public static SSLContext getSslContext() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // Polls every 10 ms until CertTools reports no update in progress, with no upper bound on
        // the wait.
        while (CertTools.isUpdating()) {
            TimeUnit.MILLISECONDS.sleep(10);
        }
        try {
            String pth = Utils.getSecurityPath();
            char[] passArray = AESTools.getKeyFromFileChar();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            File keystore = new File(pth + "i2_cert.p12");

            try (InputStream is = Files.newInputStream(keystore.toPath())) {
				ks.load(is, passArray);
			}
            Certificate certificate =  ks.getCertificate("i2dto_cert");

            if (certificate instanceof X509Certificate) {
                X509Certificate sslCert = (X509Certificate) certificate;
                long notAfter = sslCert.getNotAfter().getTime();
                // The days left truncate toward zero: 2,592,000,000 ms is exactly 30 days and
                // keeps the certificate, while one millisecond less yields 29 and triggers
                // renewal. An expired certificate gives zero or less and is also renewed.
                if ((notAfter - Instant.now().toEpochMilli()) / 1000 / 60 / 60 / 24 < 30 ) {
                    CertTools.renewCert(pth, sslCert.getSubjectX500Principal());
                    try (InputStream is = Files.newInputStream(keystore.toPath())) {
                        ks.load(is, passArray);
                    }
                }
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, passArray);
            // No trust managers or random source are passed, so the JSSE defaults apply. If any
            // step above throws, the context is returned without this init having run.
            sslContext.init(kmf.getKeyManagers(), null, null);
            Arrays.fill(passArray, (char) 0);
        } catch (Exception e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, SSLContextFactory.class.getName()));
        }
        return sslContext;
    }
}
