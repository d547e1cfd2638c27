/*
 * Wraps an Apache XML-RPC client that calls a node's /RPC2 endpoint, sending a JSON object as the
 * single string argument. The two-argument constructor builds a plain HTTP client with no login,
 * and the four-argument one uses HTTPS and makes execute log in first through nodeAuth. Logging in
 * fetches the node's public key, RSA-encrypts the decrypted stored password with it and trades it,
 * together with the Base64 user name, for a token. The token is cached and written into the token
 * field of later request params. A reply of -2119 drops the cached token and triggers one fresh
 * login and one retry.
 */
package com.i2.dto.client;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.RSATools;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;

import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransportFactory;

public class I2DtoXmlRpcClient {

    private static final Logger logger = LogManager.getLogger(I2DtoXmlRpcClient.class);

    private static final String HTTP_URL_TEMPLATE = "http://%s:%d/RPC2";

    private static final String HTTPS_URL_TEMPLATE = "https://%s:%d/RPC2";

    private final String ip;

    private final int port;

    private final URL url;

    private final String protocol;

    private String user;

    private String password;

    /**
     * Cached login token, where blank means the next nodeAuth call logs in again. It is volatile
     * so that a token set by one thread is seen by others.
     */
    private volatile String token;

    private XmlRpcClient client;

    /**
     * No user or password is stored here, so protocol stays http and execute sends without logging
     * in first.
     */
    public I2DtoXmlRpcClient(int port, String ip) {
        this.ip = ip;
        this.port = port;
        this.protocol = "http";
        try {
            this.url = new URL(String.format(HTTP_URL_TEMPLATE, this.ip, this.port));
            // Any failure building the URL or the client is rethrown unchecked, so a constructed
            // object always has a client.
            this.init();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public I2DtoXmlRpcClient(int port, String ip, String user, String password) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.protocol = "https";
        try {
            this.url = new URL(String.format(HTTPS_URL_TEMPLATE, this.ip, this.port));
            this.init();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both timeouts are 10000 ms, so a connect or reply stalled past 10 seconds fails the call.
     * Requests and replies are gzip-compressed, and extensions stay off.
     */
    private void init() throws NoSuchAlgorithmException, KeyManagementException {
        this.client = new XmlRpcClient();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setEnabledForExtensions(false);
        config.setConnectionTimeout(10000);
        config.setGzipCompressing(true);
        config.setGzipRequesting(true);
        config.setReplyTimeout(10000);
        config.setEncoding("utf-8");
        config.setServerURL(this.url);
        config.setContentLengthOptional(true);
        XmlRpcSun15HttpTransportFactory factory = new XmlRpcSun15HttpTransportFactory(client);
        this.client.setTransportFactory(factory);
        this.client.setConfig(config);
    }

    public Object execute(String method, JSONObject params) throws XmlRpcException {
        // For HTTPS, a -1 from nodeAuth ends the call with the string RPC_AUTH_FAILED rather than
        // an exception. On success, nodeAuth has already put the token into params.
        if (this.protocol.equals("https") && this.nodeAuth(params) == -1) {
            logger.error("rpc auth failed!");
            return "RPC_AUTH_FAILED";
        }
        // The whole params object goes over as one JSON string, which is the method's only
        // argument.
        Object ret = this.client.execute(method, new String[] { params.toJSONString() });
        // On a -2119 reply the cached token is cleared so that nodeAuth logs in again, and the
        // call is then repeated exactly once. A second -2119 is returned as is.
        if ("-2119".equals(ret.toString())) {
            params.remove(this.token);
            this.token = null;
            if (nodeAuth(params) == -1) {
                logger.error("rpc auth failed!");
                return "RPC_AUTH_FAILED";
            }
            ret = this.client.execute(method, new String[] { params.toJSONString() });
        }
        return ret;
    }

    /**
     * return value, 0: success, -1: failed
     *
     * @return 成功登陆返回0，否则返回-1
     */
    private int nodeAuth(JSONObject params) throws XmlRpcException {
        // With a cached token it only sets params.token, and otherwise it logs in and caches the
        // new token. Failures while reading the key or encrypting return -1, but an
        // XmlRpcException from the remote calls propagates to the caller.
        if (StringUtils.isBlank(this.token)) {
            JSONObject authParam = new JSONObject();
            // The node answers with JSON whose publicKey field holds the key text that RSATools
            // reads.
            Object pubKeyJsonStr = this.client.execute("rpc.getPublicKey", new String[] { "" });
            JSONObject pubKeyJson = JSONObject.parseObject(pubKeyJsonStr.toString());
            final String pubKeyStr = pubKeyJson.getString("publicKey");
            String rsaEncryptedPassword;
            try {
                PublicKey publicKey = RSATools.getPublicKey(new StringReader(pubKeyStr));
                byte[] data = AESTools.decryptAES256(this.password);
                byte[] encrypt = RSATools.rsaPubEncrypt(publicKey, data);
                // Zeroes the decrypted password bytes as soon as they have been encrypted.
                Arrays.fill(data, (byte) 0);
                rsaEncryptedPassword = Base64.getEncoder().encodeToString(encrypt);
            } catch (Exception e) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, I2DtoXmlRpcClient.class.getName()));
                logger.error("Cannot get node public key");
                return -1;
            }
            // The login request carries cc_uuid from SyncConfig, the user name as Base64 of its
            // UTF-8 bytes, and the Base64 RSA ciphertext of the password.
            authParam.put("cc_uuid", SyncConfig.getConfigMap().get("cc_uuid"));
            authParam.put("os_user", Base64.getEncoder().encodeToString(this.user.getBytes(StandardCharsets.UTF_8)));
            authParam.put("os_passwd", rsaEncryptedPassword);
            Object authRet = this.client.execute("rpc.node_os_auth", new String[] {authParam.toJSONString()});
            JSONObject json = JSONObject.parseObject(authRet.toString());
            final int code = json.getIntValue("code");
            if (0 == code) {
                this.token = json.getString("token");
                params.put("token", this.token);
                return 0;
            } else {
                logger.error("Failed to auth node, " + authRet);
                return -1;
            }
        } else {
            params.put("token", this.token);
            return 0;
        }
    }
}
