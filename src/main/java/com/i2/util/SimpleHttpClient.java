/*
 * Wraps HttpURLConnection for small text calls and file downloads. Every public call goes through
 * open, which sets the timeouts and, for HTTPS with trust_all on, installs a shared socket factory
 * that accepts any certificate; request or downloadFile then sends the request and reads the
 * reply. Failures are logged and turned into the "error" sentinel or false instead of exceptions.
 * loadAllStorage chains a GET of the storage list with saveStorage, which updates or inserts each
 * entry through the StorageDao obtained from DtoDaoProvider.
 */
package com.i2.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.StorageDao;
import com.i2.dto.dao.DtoDaoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal HTTP(S) client for the control centre and for upgrade downloads. Text calls return the
 * reply body, or "error" when the request fails or the status is not 2xx; nothing is thrown.
 * HTTPS checks the server certificate with the JVM trust store, unless system.conf has
 * trust_all=true, in which case any certificate and host name are accepted.
 * <p>
 * The storage list (GET /api/client/get_dto_storage_list) is expected in the control centre's
 * usual envelope, with one object per storage keyed like the agent's storage maps:
 * <pre>
 * {"code": 0, "msg": "",
 *  "data": [{"uuid": "sto-1", "destType": "s3", "endpoint": "http://10.0.0.5:9000",
 *            "accesskey": "ak", "secretkey": "sk (plain text)", "partsize": "10",
 *            "remotePath": "", "signer": "", "region": "", "style": ""}]}
 * </pre>
 * A non-zero code, or a missing data array, loads nothing.
 */
public class SimpleHttpClient {
    private static final Logger logger = LogManager.getLogger(SimpleHttpClient.class.getName());

    /**
     * Sentinel returned by every failed text call; callers compare against it, so a reply whose
     * body is exactly "error" looks the same as a failure.
     */
    private static final String ERROR = "error";

    /**
     * Timeouts are in milliseconds: 10 s to connect and 60 s between reads. A longer stall ends
     * the call with an exception, and so with "error" or false.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Storage map keys copied from each entry of the storage list; the same keys StorageDao
     * reads and writes.
     */
    private static final String[] STORAGE_KEYS = {"uuid", "destType", "endpoint", "accesskey", "secretkey",
            "partsize", "remotePath", "signer", "region", "style"};

    private SimpleHttpClient() {
    }

    /**
     * GET over HTTPS; the reply body, or "error".
     */
    public static String httpsGet(String url) {
        // Takes the same path as httGet and httpsPost: the URL scheme, not the method name,
        // decides whether HTTPS is used.
        return request("GET", url, null);
    }

    /**
     * GET over plain HTTP; the reply body, or "error".
     */
    public static String httGet(String url) {
        return request("GET", url, null);
    }

    /**
     * POSTs the object as JSON; the reply body, or "error".
     */
    public static String httpsPost(String url, JSONObject param) {
        // A null param makes request fail while serializing the body, so the call returns "error".
        return request("POST", url, param);
    }

    /**
     * Downloads url into file, creating its parent directories. False on any failure, and a
     * partial file is removed.
     */
    public static boolean downloadFile(String url, File file) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Non-2xx replies are rejected before the file is opened, so on an HTTP error status
            // an existing file is left as it was.
            if (code < 200 || code >= 300) {
                logger.error("Download " + url + " failed, http status " + code);
                return false;
            }
            File parent = file.getParentFile();
            // mkdirs can return false when another thread creates the directory at the same
            // moment, so exists is checked again before failure is reported.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                logger.error("Failed to create dir:" + parent.getPath());
                return false;
            }
            // FileOutputStream truncates any existing file, and copyLarge streams the body without
            // holding the whole download in memory.
            try (InputStream ins = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                IOUtils.copyLarge(ins, out);
            }
            return true;
        } catch (Exception ex) {
            logger.error("Download " + url + " failed: " + I2ExceptionUtils.filterExceptionMsg(ex, SimpleHttpClient.class.getName()));
            // Deletes what was written, so a partial download is not mistaken for a complete file.
            if (file.exists()) {
                file.delete();
            }
            return false;
        } finally {
            // disconnect runs on every path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fetches the control centre's storage list (see the class comment for its shape) and writes
     * each storage into storage_message: the row with the same uuid is updated, otherwise a row
     * is inserted.
     */
    public static void loadAllStorage(String url) {
        // Goes through httpsGet, so an https URL honours trust_all like any other call.
        String result = httpsGet(url);
        if (ERROR.equals(result)) {
            logger.error("Failed to load storage list from " + url);
            return;
        }
        JSONArray list;
        try {
            JSONObject reply = JSONObject.parseObject(result);
            // fastjson's getIntValue gives 0 for a missing code, so a reply that has data but no
            // code field is still loaded.
            if (reply == null || reply.getIntValue("code") != 0) {
                logger.error("Load storage list from " + url + " failed, result:" + result);
                return;
            }
            list = reply.getJSONArray("data");
        } catch (Exception ex) {
            logger.error("Invalid storage list from " + url + ": " + I2ExceptionUtils.filterExceptionMsg(ex, SimpleHttpClient.class.getName()));
            return;
        }
        // A data field that is absent or null ends the load here; an empty array passes and logs
        // "Loaded 0 of 0".
        if (list == null) {
            logger.info("No storage in the storage list from " + url);
            return;
        }

        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            JSONObject storage = list.getJSONObject(i);
            // Each entry is saved on its own: a save that returns 0 or less is logged and the loop
            // goes on, so the final count shows how many succeeded.
            if (saveStorage(storage) > 0) {
                count++;
            } else {
                logger.error("Failed to save storage, uuid=" + storage.getString("uuid") + ", type="
                        + storage.getString("destType") + ", endpoint=" + storage.getString("endpoint"));
            }
        }
        logger.info("Loaded " + count + " of " + list.size() + " storages from " + url);
    }

    /**
     * Writes one storage (its STORAGE_KEYS) into storage_message: the row with the same uuid is
     * updated, otherwise a row is inserted. The number of rows written.
     */
    public static int saveStorage(JSONObject storage) {
        // Every key in STORAGE_KEYS is put, so a key missing from the entry is present in the map
        // with a null value.
        StorageDao storageDao = DtoDaoProvider.getInstnace().getStorageDao();
        Map<String, String> map = new HashMap<>();
        for (String key : STORAGE_KEYS) {
            map.put(key, storage.getString(key));
        }
        // The uuid lookup decides between update and insert; on update, the id of the existing row
        // is copied in so the DAO can address that row.
        Map<String, String> old = storageDao.getStorageByUuid(map.get("uuid"));
        if (old != null) {
            map.put("id", old.get("id"));
            return storageDao.updateStorage(map);
        }
        return storageDao.insertStorage(map);
    }

    /**
     * A GET, or a POST of param as JSON; the reply body, or "error".
     */
    private static String request(String method, String url, JSONObject param) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            conn.setRequestMethod(method);
            // Only POST sends a body. setDoOutput has to be set before getOutputStream, and the
            // stream is closed before the response is read.
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                byte[] body = param.toJSONString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // For a GET, the getResponseCode call in readBody is what connects and sends the
            // request.
            return readBody(conn, url);
        } catch (Exception ex) {
            logger.error(method + " " + url + " failed: " + I2ExceptionUtils.filterExceptionMsg(ex, SimpleHttpClient.class.getName()));
            return ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection conn, String url) throws IOException {
        int code = conn.getResponseCode();
        // Uses the same 2xx rule as downloadFile; the body of a non-2xx reply is never read.
        if (code < 200 || code >= 300) {
            logger.error(conn.getRequestMethod() + " " + url + " failed, http status " + code);
            return ERROR;
        }
        try (InputStream ins = conn.getInputStream()) {
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return IOUtils.toString(ins, StandardCharsets.UTF_8);
        }
    }

    private static HttpURLConnection open(String url) throws IOException, GeneralSecurityException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        // Checked for each connection against the loaded system.conf; only the exact string "true"
        // turns it on, and plain HTTP connections are never changed.
        if (conn instanceof HttpsURLConnection && "true".equals(SystemConfig.getInstance().getConfigByKey("trust_all"))) {
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setSSLSocketFactory(trustAllFactory());
            https.setHostnameVerifier((hostname, session) -> true);
        }
        return conn;
    }

    /**
     * Built on the first trust_all connection and then shared; volatile lets the double-checked
     * lock below publish a fully built factory.
     */
    private static volatile SSLSocketFactory trustAllFactory = null;

    private static SSLSocketFactory trustAllFactory() throws GeneralSecurityException {
        if (trustAllFactory == null) {
            synchronized (SimpleHttpClient.class) {
                if (trustAllFactory == null) {
                    // The empty check methods accept every chain, and no accepted issuers are
                    // announced.
                    TrustManager[] trustAll = {new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }};
                    // A null key manager array means no client certificate is offered.
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, trustAll, new SecureRandom());
                    trustAllFactory = context.getSocketFactory();
                }
            }
        }
        return trustAllFactory;
    }
}
