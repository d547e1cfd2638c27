/*
 * Runs the UpperPath and UpGradeMain tools as separate java processes whose working directory is a
 * prepared install dir, then checks the results in an s3rver bucket or on disk. runIn starts the
 * named main class with AgentHarness.javaCommand, logs to a per-class file in the shared install
 * dir, and requires exit code 0 within 60 s. The UpperPath tests write conf/system.conf with
 * transform_ keys for the endpoint, the credentials, a bucket:/prefix path, the target case and a
 * thread count. The UpGradeMain tests lay out download/upgrade beside the files to replace and
 * start the tool from download.
 */
package com.i2.dto.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.i2.dto.jsonrpc.AgentHarness;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * UpperPath and UpGradeMain started as their README commands say: a java process in a prepared
 * install dir.
 */
class V1ToolsTest {
    /**
     * A timeout fails with the class name in the message. Exit code 0 is required even when the
     * tool meets an error, which the listing-failure test relies on.
     */
    static void runIn(Path dir, String mainClass) throws Exception {
        Process p = AgentHarness.startProcess(dir.toFile(), AgentHarness.install().resolve(mainClass + ".log"),
                AgentHarness.javaCommand(mainClass));
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), mainClass + " did not end");
        assertEquals(0, p.exitValue());
    }

    @Test
    void upperPathRenamesTheKeysUnderTransformPath() throws Exception {
        // s3rver 3.7.1 leaves the trailing "/" off the V2 string to sign of bucket requests, which the
        // AWS SDK's V2 signer (the only one UpperPath uses) puts on: it must accept mismatched signatures
        String endpoint = "http://" + AgentHarness.startS3rver("--allow-mismatched-signatures");
        AmazonS3 s3 = AgentHarness.s3Client(endpoint);
        s3.createBucket("bkt");
        // Two keys under Data, one nested, and one under Keep. Only keys under transform_path
        // bkt:/Data are upper-cased, the Data prefix included, while Keep/Same.txt stays as it is.
        s3.putObject("bkt", "Data/Mixed.txt", "1");
        s3.putObject("bkt", "Data/sub/Other.txt", "2");
        s3.putObject("bkt", "Keep/Same.txt", "3");

        Path dir = AgentHarness.freshDir("tool-upperpath");
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/system.conf"), "transform_endpoint=" + endpoint
                + "\ntransform_accesskey=S3RVER\ntransform_secretkey=S3RVER\ntransform_path=bkt:/Data"
                + "\ntransform_to=upper\ntransform_thread_num=2\n");
        runIn(dir, "com.i2.dto.tools.UpperPath");

        // S3 listings return keys in sorted order, so the expected list can be compared as it
        // stands.
        List<String> keys = s3.listObjects("bkt").getObjectSummaries().stream().map(S3ObjectSummary::getKey)
                .collect(Collectors.toList());
        assertEquals(List.of("DATA/MIXED.TXT", "DATA/SUB/OTHER.TXT", "Keep/Same.txt"), keys);
    }

    @Test
    void upperPathEndsWhenTheListingFails() throws Exception {
        // No bucket nosuchbkt exists, so the listing fails. The test only demands that the tool
        // ends with exit code 0 instead of hanging.
        String endpoint = "http://" + AgentHarness.startS3rver("--allow-mismatched-signatures");
        Path dir = AgentHarness.freshDir("tool-upperpath-nobucket");
        Files.createDirectories(dir.resolve("conf"));
        Files.writeString(dir.resolve("conf/system.conf"), "transform_endpoint=" + endpoint
                + "\ntransform_accesskey=S3RVER\ntransform_secretkey=S3RVER\ntransform_path=nosuchbkt:/Data"
                + "\ntransform_to=upper\ntransform_thread_num=2\n");
        runIn(dir, "com.i2.dto.tools.UpperPath");
    }

    @Test
    void upGradeMainMovesTheUpgradeIntoTheInstallDir() throws Exception {
        // Layout: lib/bar-1.0.jar holds "old", download/upgrade holds lib/bar-3.0.jar and
        // notes.txt, and download/i2dto-3.0.zip carries version 3.0 in its name.
        Path install = AgentHarness.freshDir("tool-upgrademain");
        Files.createDirectories(install.resolve("conf"));
        Files.createDirectories(install.resolve("lib"));
        Files.writeString(install.resolve("lib/bar-1.0.jar"), "old");
        Path upgrade = Files.createDirectories(install.resolve("download/upgrade/lib"));
        Files.writeString(upgrade.resolve("bar-3.0.jar"), "new");
        Files.writeString(upgrade.resolveSibling("notes.txt"), "notes");
        Files.writeString(install.resolve("download/i2dto-3.0.zip"), "only the name is read");

        // Run from download, the parent of upgrade. Afterwards conf/version is 3.0, each upgrade
        // file sits at the same relative path in the install dir, lib holds only bar-3.0.jar, and
        // the zip is removed.
        runIn(upgrade.getParent(), "com.i2.up.UpGradeMain");

        assertEquals("3.0", Files.readString(install.resolve("conf/version")));
        assertEquals("new", Files.readString(install.resolve("lib/bar-3.0.jar")));
        assertEquals("notes", Files.readString(install.resolve("notes.txt")));
        assertFalse(new File(install.toFile(), "lib/bar-1.0.jar").exists());
        assertFalse(Files.exists(install.resolve("download/i2dto-3.0.zip")));
        assertEquals(new TreeSet<>(List.of("bar-3.0.jar")), new TreeSet<>(List.of(install.resolve("lib").toFile().list())));
    }

    @Test
    void upGradeMainKeepsASameNamedFileOfASubFolderInItsPlace() throws Exception {
        Path install = AgentHarness.freshDir("tool-upgrademain-subdir");
        // A top-level notes.txt and an upgrade file conf/notes.txt share a name. Each must end up
        // at its own relative path, so files are placed by path and not by name alone.
        Files.writeString(install.resolve("notes.txt"), "top");
        Path upgrade = Files.createDirectories(install.resolve("download/upgrade/conf"));
        Files.writeString(upgrade.resolve("notes.txt"), "conf");
        Files.writeString(install.resolve("download/i2dto-3.0.zip"), "only the name is read");

        runIn(upgrade.getParent(), "com.i2.up.UpGradeMain");

        assertEquals("top", Files.readString(install.resolve("notes.txt")));
        assertEquals("conf", Files.readString(install.resolve("conf/notes.txt")));
    }
}
