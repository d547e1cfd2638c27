/*
 * Checks that DtoInstall.main turns the two install templates into live configs. It writes
 * httpd.install.conf and php.install.ini under the working directory, runs main with no arguments,
 * and expects httpd.conf and php.ini with every <install_path> replaced by the canonical path of
 * that directory. Both the templates and the expected path are taken from the working directory,
 * so the test holds only when that directory is the install dir.
 */
package com.i2.dto.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Surefire runs each test class in a fresh JVM whose working directory is the install dir
 * target/install, the way the tools are started from their install dir.
 */
class DtoInstallTest {

    @Test
    void writesApacheAndPhpConfigsFromTheirTemplates() throws Exception {
        Path install = new File(".").getCanonicalFile().toPath();
        Path apache = install.resolve("httpd/Apache/conf");
        Path php = install.resolve("httpd/PHP");
        Files.createDirectories(apache);
        Files.createDirectories(php);
        Files.writeString(apache.resolve("httpd.install.conf"), "ServerRoot \"<install_path>/httpd/Apache\"\n");
        Files.writeString(php.resolve("php.install.ini"), "extension_dir=\"<install_path>/httpd/PHP/ext\"\n");

        DtoInstall.main(new String[0]);

        String path = install.toString();
        assertEquals("ServerRoot \"" + path + "/httpd/Apache\"\n",
                Files.readString(apache.resolve("httpd.conf"), StandardCharsets.UTF_8));
        assertEquals("extension_dir=\"" + path + "/httpd/PHP/ext\"\n",
                Files.readString(php.resolve("php.ini"), StandardCharsets.UTF_8));
    }
}
