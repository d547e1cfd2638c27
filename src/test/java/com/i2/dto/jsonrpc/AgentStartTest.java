/*
 * Starts the agent once and drives it over JSON-RPC, in the fixed order set by @Order. The first
 * test waits for storage sto-start-1 to reach the agent's storage DAO, then checks that auth with
 * the harness user and secret answers a token. The second test registers a sync host and reads
 * dtoreg.conf back. The third checks the auth refusals and the lockout that follows repeated
 * failures. The lockout also refuses the right secret, so any test that needs a working auth must
 * run before it.
 */
package com.i2.dto.jsonrpc;

import static com.i2.dto.jsonrpc.AgentHarness.SECRET;
import static com.i2.dto.jsonrpc.AgentHarness.USER;
import static com.i2.dto.jsonrpc.AgentHarness.auth;
import static com.i2.dto.jsonrpc.AgentHarness.call;
import static com.i2.dto.jsonrpc.AgentHarness.error;
import static com.i2.dto.jsonrpc.AgentHarness.ok;
import static com.i2.dto.jsonrpc.AgentHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.security.AESTools;
import com.i2.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The agent started from SyncMain against the control-centre stand-in (AgentHarness).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentStartTest {

    @BeforeAll
    static void startAgent() throws Exception {
        // An empty string adds no agent configuration; the other classes pass lines such as
        // s3.https=true here.
        AgentHarness.startAgent("");
    }

    @Test
    @Order(1)
    void startLoadsStoragesFromTheControlCentreAndAuthGivesAToken() throws Exception {
        // Storages arrive after start, so the DAO is polled for up to 20 s until sto-start-1 maps
        // to a non-null, non-empty map; null or empty keeps the wait going.
        Map<String, String> storage = waitFor(() -> DtoDaoProvider.getInstnace().getStorageDao()
                .getStorageByUuid("sto-start-1"), s -> s != null && !s.isEmpty(), 20_000);
        assertEquals("localfs", storage.get("destType"));

        JSONObject ok = auth(USER, SECRET);
        assertEquals(0, ok.getIntValue("error"));
        assertFalse(ok.getString("token").isEmpty());
        // A wrong secret answers an error code in the reply, -3102, rather than a token.
        assertEquals(-3102, auth(USER, "wrong").getIntValue("error"));
    }

    @Test
    @Order(2)
    void synchostAddWritesDtoregConf() throws Exception {
        // Clearing first makes the add below start from no registered host: an empty add answers
        // -3303, del succeeds, and getstatus then answers -3304.
        assertEquals(-3303, error("dto.synchost_add", new JSONObject()));
        ok("dto.synchost_del", new JSONObject());
        assertEquals(-3304, error("dto.synchost_getstatus", new JSONObject()));

        JSONObject host = new JSONObject();
        host.put("synchost_uuid", "host-2");
        host.put("cc_uuid", "cc-2");
        host.put("cc_address", "127.0.0.1");
        host.put("secretkey", "storage-secret");
        ok("dto.synchost_add", host);

        // The add persists to dtoreg.conf under the agent's conf path; the file holds no token and
        // only the AES-256 form of the secret, which decrypts back to the value sent.
        Properties conf = Utils.loadConf(Utils.getConfPath() + "dtoreg.conf");
        assertEquals("host-2", conf.getProperty("synchost_uuid"));
        assertFalse(conf.containsKey("token"));
        assertNotEquals("storage-secret", conf.getProperty("secretkey"));
        assertEquals("storage-secret", new String(AESTools.decryptAES256(conf.getProperty("secretkey")), StandardCharsets.UTF_8));
        // getstatus answers the registered cc_uuid but leaves the secret out of its reply.
        JSONObject status = ok("dto.synchost_getstatus", new JSONObject());
        assertEquals("cc-2", status.getString("cc_uuid"));
        assertFalse(status.containsKey("secretkey"));
    }

    @Test
    @Order(3)
    void authErrors() throws Exception {
        assertEquals(-3205, auth(USER, "").getIntValue("error"));
        assertEquals(-3205, auth(" ", SECRET).getIntValue("error"));
        // With no token field a call answers -3104, and a token string that auth never issued
        // answers the same.
        assertEquals(-3104, call("dto.synchost_getstatus", new JSONObject()).getIntValue("error"));
        JSONObject forged = new JSONObject();
        forged.put("token", "eyJhbGciOiJSUzI1NiJ9.e30.c2ln");
        assertEquals(-3104, call("dto.syncrule_add_v1", forged).getIntValue("error"));

        // the sixth failure in a row locks the client, and then even the right secret is refused
        for (int i = 0; i < 5; i++) {
            assertEquals(-3102, auth(USER, "wrong").getIntValue("error"));
        }
        assertEquals(-3105, auth(USER, "wrong").getIntValue("error"));
        // Once the client is locked, every auth answers -3105 whatever the secret.
        assertEquals(-3105, auth(USER, SECRET).getIntValue("error"));
    }
}
