/*
 * Tests the v2 storage operators as StorageOperatorPool hands them out: a local folder, S3O
 * against s3rver over TLS, and OBS against the server started from stubs/obs. Each backend runs
 * the same round trip: write with user metadata, list, stat, read, change metadata, delete. A
 * shared test then checks missing files, missing buckets and an unsupported storage type. Every
 * operator taken from the pool is put back after use, and start puts back the one it borrowed to
 * create the S3 bucket.
 */
package com.i2.dtov2.storage.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.i2.dto.jsonrpc.AgentHarness;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dtov2 operators as the program gets them (StorageOperatorPool), each backend that runs here
 * through the same round trip: Local on a temp folder, S3O on s3rver (TLS), OBS on its stand-in
 * (stubs/obs/obs_stub.py); then the shared error paths.
 */
class StorageOperatorTest {
    /**
     * One bucket name is used on both s3rver and the OBS server.
     */
    private static final String BUCKET = "opbkt";
    private static StorageConfig s3;
    private static StorageConfig obs;

    @TempDir
    static Path local;

    @BeforeAll
    static void start() throws Exception {
        // the v1 S3Operator reads s3.https from system.conf, and the start's trust_all accepts s3rver's certificate
        AgentHarness.startAgent("s3.https=true\n");
        // s3rver is reached at us-east-1 with path-style addressing.
        s3 = config("sto-op-s3", "s3", AgentHarness.startTlsS3rver(), AgentHarness.S3_KEY);
        s3.setRegion("us-east-1");
        s3.setStyle("Path");
        obs = config("sto-op-obs", "obs", AgentHarness.startObsStub(), "obs-ak");
        // The S3O operator's own client creates the bucket, and the operator then goes back into
        // the pool.
        StorageOperator s3Operator = StorageOperatorPool.getInstance().getStorageOperator(s3);
        ((S3OStorageOperator) s3Operator).client.createBucket(BUCKET);
        StorageOperatorPool.getInstance().putStorageOperator(s3Operator);
        // The OBS bucket is created with the OBS SDK directly, and the try closes the client.
        try (ObsClient client = new ObsClient("obs-ak", "obs-ak", obs.getEndpoint())) {
            client.createBucket(BUCKET);
        }
    }

    /**
     * Builds a config that uses key as both access key and secret key, with partsize "5".
     */
    private static StorageConfig config(String uuid, String type, String endpoint, String key) {
        StorageConfig config = new StorageConfig();
        config.setStoUuid(uuid);
        config.setStorageType(type);
        config.setEndpoint(endpoint);
        config.setAccesskey(key);
        config.setSecretkey(key);
        config.setPartsize("5");
        return config;
    }

    /**
     * write -> listFiles -> getFileStatus -> open/read -> user metadata -> deleteFile ->
     * doesObjectExist false, on an operator from the pool.
     */
    private static void roundTrip(StorageConfig config, String bucket, String dir) throws Exception {
        // Every backend writes under its own dir, and listFiles has to return exactly one entry,
        // so dir must be empty when the trip starts.
        StorageOperator operator = StorageOperatorPool.getInstance().getStorageOperator(config);
        try {
            String path = dir + "/a.txt";
            byte[] data = "alpha".getBytes(StandardCharsets.UTF_8);
            // The owner metadata given here must come back in the metadata from open.
            operator.write(new ByteArrayInputStream(data), bucket, path, data.length, Map.of("owner", "optests"), null,
                    new WriteParams());
            I2DtoIterator listing = operator.listFiles(bucket, dir, false);
            assertEquals(path, listing.next().getPath());
            assertFalse(listing.hasNext());
            I2DtoFileStatus status = operator.getFileStatus(bucket, path, false);
            assertEquals(data.length, status.getLength());
            assertFalse(status.isDirectory());
            StorageOperator.OpenRes res = operator.open(bucket, path);
            try (InputStream in = res.getInputStream()) {
                assertEquals("alpha", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertEquals("optests", res.getMetaData().get("owner"));
            // A value set after the write must be readable by its key.
            assertTrue(operator.supportUserMetaData(bucket));
            operator.setUserMetaData(bucket, path, "stage", "two");
            assertEquals("two", operator.getUserMetaData(bucket, path, "stage"));
            assertTrue(operator.doesObjectExist(bucket, path));
            operator.deleteFile(bucket, path);
            assertFalse(operator.doesObjectExist(bucket, path));
        } finally {
            // Done in finally, so a failed assertion does not keep the operator out of the pool.
            StorageOperatorPool.getInstance().putStorageOperator(operator);
        }
    }

    @Test
    void localRoundTrip() throws Exception {
        Files.createDirectories(local.resolve("dir"));
        // Local storage uses DtoConstant.LOCAL_BUCKET, and the path is the absolute folder path.
        roundTrip(config("sto-op-local", "localfs", "", ""), DtoConstant.LOCAL_BUCKET, local.resolve("dir").toString());
    }

    @Test
    void s3oRoundTripOnS3rver() throws Exception {
        roundTrip(s3, BUCKET, "rt");
    }

    @Test
    void obsRoundTripOnStandIn() throws Exception {
        roundTrip(obs, BUCKET, "rt");
    }

    @Test
    void errorPaths() {
        StorageOperatorPool pool = StorageOperatorPool.getInstance();
        StorageOperator local = pool.getStorageOperator(config("sto-op-local", "localfs", "", ""));
        StorageOperator s3Operator = pool.getStorageOperator(s3);
        StorageOperator obsOperator = pool.getStorageOperator(obs);
        // A missing file makes getFileStatus return null on all three backends rather than throw.
        assertNull(local.getFileStatus(DtoConstant.LOCAL_BUCKET, StorageOperatorTest.local.resolve("none.txt").toString(), false));
        assertNull(s3Operator.getFileStatus(BUCKET, "none.txt", false));
        assertNull(obsOperator.getFileStatus(BUCKET, "none.txt", false));
        // a missing bucket fails the listing with the SDK's 404
        assertEquals(404, assertThrows(AmazonS3Exception.class, () -> s3Operator.listFiles("no-such-bucket", "", false)).getStatusCode());
        assertEquals(404, assertThrows(ObsException.class, () -> obsOperator.listFiles("no-such-bucket", "", false)).getResponseCode());
        // All three operators go back to the pool in one call before the unsupported-type check.
        pool.putStorageOperator(local, s3Operator, obsOperator);
        UnsupportedOperationException unsupported = assertThrows(UnsupportedOperationException.class,
                () -> pool.getStorageOperator(config("sto-op-ftp", "ftp", "127.0.0.1:21", "k")));
        assertEquals("ftp is not supported at this time", unsupported.getMessage());
    }
}
