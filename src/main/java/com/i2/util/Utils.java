/*
 * Static helpers built around one shared value, the install path: setInstallPath derives it from
 * the working directory, and every path getter builds on it, with getSecurityPath and getTempPath
 * also creating their directory. The rest are independent tools: loading and merge-saving
 * properties files, reading and writing whole text files, setting key-file permissions, GZIP
 * string blobs, running a command, and choosing the encrypt or decrypt direction for a dtov2
 * rule's WriteParams.
 */
package com.i2.util;

import com.alibaba.fastjson.JSONArray;
import com.i2.dto.Constants;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.BaseRule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Install-path based locations (conf, security, data/db, temp, meta, checkpoint), conf file
 * helpers and small shared tools of the v1 code.
 */
public class Utils {

    private static final Logger logger = LogManager.getLogger(Utils.class.getName());

    private static final String TEST_FILE_NAME = "i2dtotest.txt";

    /**
     * Install directory, always ending with a separator.
     */
    private static volatile String installPath = null;

    private Utils() {
    }

    /**
     * The install directory is the working directory. When the program is started from its bin
     * directory, the path is cut before "bin/.", so "/opt/dto/bin/." gives "/opt/dto/" and
     * "/opt/dto/." gives "/opt/dto/".
     */
    public static void setInstallPath() throws UnsupportedEncodingException {
        // For the "." file, getAbsolutePath ends with a separator and a dot, and both branches
        // below depend on that.
        File runDir = new File(".");
        String binStr = "bin" + File.separator + ".";
        String path = runDir.getAbsolutePath();
        // lastIndexOf finds the last bin component; cutting at its index keeps the separator in
        // front of bin, as in the examples above.
        int pos = path.lastIndexOf(binStr);
        if (pos > 0) {
            path = path.substring(0, pos);
        } else {
            // drops the trailing "." and keeps the separator before it
            path = path.substring(0, path.length() - 1);
        }
        // Set without locking; a caller racing with getInstallPath only computes the same value a
        // second time.
        installPath = path;
    }

    /**
     * Computed on first use when setInstallPath was not called yet.
     */
    public static String getInstallPath() {
        // Double-checked on the volatile field, so concurrent first callers compute the path once.
        if (installPath == null) {
            synchronized (Utils.class) {
                if (installPath == null) {
                    try {
                        setInstallPath();
                    } catch (UnsupportedEncodingException e) {
                        logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
                    }
                }
            }
        }
        return installPath;
    }

    /**
     * Unlike the security and temp directories, this one is not created here.
     */
    public static String getConfPath() {
        return getInstallPath() + "conf" + File.separator;
    }

    /**
     * Holds the AES seed files (in1, in2, out), the i2 key pair and i2_cert.p12. Created when
     * missing.
     */
    public static String getSecurityPath() {
        return getDir("security");
    }

    /**
     * Scratch directory for downloaded bucket logs and the test file. Created when missing.
     */
    public static String getTempPath() {
        return getDir("temp");
    }

    public static String getDataDbPath() {
        return getInstallPath() + "data" + File.separator + "db" + File.separator;
    }

    /**
     * dtov2 meta cache root; callers add the separator before the rule id.
     */
    public static String getMetaPath() {
        return getInstallPath() + "meta";
    }

    /**
     * Checkpoint root; callers append the rule id directly.
     */
    public static String getCheckpointPath() {
        return getInstallPath() + "checkpoint" + File.separator;
    }

    /**
     * Builds the path under the install directory and creates it and its parents when absent; the
     * result of mkdirs is not checked, so callers get the path even when creation failed.
     */
    private static String getDir(String name) {
        String path = getInstallPath() + name + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Small local file uploaded by the storage probes (user metadata and bucket tests). It is
     * created when missing.
     * @return full path of the test file
     */
    public static String getTestFile() {
        File file = new File(getTempPath() + TEST_FILE_NAME);
        // The file is written only when absent, so an existing file keeps its content; after a
        // write error the path is still returned.
        if (!file.exists()) {
            try (OutputStream os = Files.newOutputStream(file.toPath())) {
                os.write("i2dto test file".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                logger.error("Failed to create test file:" + file.getAbsolutePath());
                logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Load a properties file (UTF-8)
     * @param fullPath full file path
     * @return loaded properties, empty when the file cannot be read; never null
     */
    public static Properties loadConf(String fullPath) {
        Properties pps = new Properties();
        // A Reader is used so the file is read as UTF-8, not as ISO-8859-1 as the InputStream
        // overload of Properties.load would read it.
        try (Reader reader = Files.newBufferedReader(new File(fullPath).toPath(), StandardCharsets.UTF_8)) {
            pps.load(reader);
        } catch (Exception e) {
            logger.error("Failed to load config file:" + fullPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
        }
        return pps;
    }

    /**
     * Merge the settings into a file under the conf directory; keys not in the map are kept.
     * @param fileName bare file name, like dtoreg.conf
     * @param map settings to write
     * @return 0 on success, -1 on failure
     */
    public static int saveConf(String fileName, Map<String, String> map) {
        String fullPath = getConfPath() + fileName;
        File file = new File(fullPath);
        try {
            Properties pps = new Properties();
            // Existing keys are read first, so putAll overrides only the given ones; when the file
            // is new, its missing parent directory is created first.
            if (file.exists()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    pps.load(reader);
                }
            } else if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Properties rejects null keys and values, so a null in map throws here, before the
            // file is rewritten, and the method returns -1.
            pps.putAll(map);
            // store rewrites the whole file with a timestamp comment at the top; comments and key
            // order from the old file are not kept.
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                pps.store(writer, null);
            }
            return 0;
        } catch (Exception e) {
            logger.error("Failed to save config file:" + fullPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
            return -1;
        }
    }

    /**
     * @param path full file path
     * @return the whole file as UTF-8 text, "" when it cannot be read
     */
    public static String getConfFileContent(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.error("Failed to read file:" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
            return "";
        }
    }

    /**
     * Replace the whole file with the given UTF-8 text
     * @return true if written
     */
    public static boolean writeConfFileContent(String path, String content) {
        try {
            // Files.write creates or truncates the file; null content throws, and the method then
            // returns false.
            Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            logger.error("Failed to write file:" + path);
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
            return false;
        }
    }

    public static boolean isWindows() {
        // Matches any os.name that contains windows, ignoring case.
        return System.getProperty("os.name").toLowerCase().contains("windows");
    }

    /**
     * Cluster mode is on when the etcd registration file (conf/regdto.conf) exists.
     */
    public static boolean isCluster() {
        return new File(getConfPath() + Constants.ETCD_CONFIG_FILE).exists();
    }

    /**
     * True when both sets hold exactly the same permissions.
     */
    public static boolean checkPermissionSame(Set<PosixFilePermission> current, Set<PosixFilePermission> expected) {
        // Equal sizes plus containsAll means the two sets are equal; for example {OWNER_READ}
        // against {OWNER_READ, OWNER_WRITE} fails on size.
        return current.size() == expected.size() && current.containsAll(expected);
    }

    /**
     * Restrict a key file to owner read and write. Failures are logged.
     */
    public static void setKeyFilePermission(File file) {
        // On Windows the POSIX call is unavailable, so read, write and execute are cleared for
        // everyone and read and write are given back to the owner only; the boolean results are
        // not checked.
        if (isWindows()) {
            file.setExecutable(false, false);
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
            return;
        }
        try {
            // Replaces the whole permission set, which gives mode 600.
            Files.setPosixFilePermissions(file.toPath(),
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (Exception e) {
            logger.error("Failed to set permission of file:" + file.getAbsolutePath());
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, Utils.class.getName()));
        }
    }

    /**
     * GZIP the UTF-8 bytes of a string (the z=1 list blobs of SqliteDao)
     */
    public static byte[] zipObject(String str) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The GZIP stream is closed before toByteArray so that its trailer is written.
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(str.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    /**
     * Reverse of zipObject
     */
    public static String unzipObject(byte[] data) throws IOException {
        // Reads to the end in 8 KB chunks; input that is not GZIP data makes the GZIPInputStream
        // constructor throw an IOException.
        try (InputStream is = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Create the directory and its missing parents
     * @return true if the directory exists afterwards
     */
    public static boolean createDir(File dir) {
        // mkdirs returns false both on failure and when the directory already exists, so
        // isDirectory tells the two cases apart.
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Escape a string for use between double quotes in JSON; null gives "".
     */
    public static String string2Json(String str) {
        return JsonUtil.toJsonString(str);
    }

    public static void arrayCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
        // Throws IndexOutOfBoundsException when either range falls outside its array.
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    /**
     * Run a command and wait for it
     * @param cmd command and its arguments
     * @return the lines it wrote to stdout
     */
    public static JSONArray execCmd(String[] cmd) throws IOException, InterruptedException {
        JSONArray lines = new JSONArray();
        ProcessBuilder builder = new ProcessBuilder(cmd);
        // Stderr is discarded, so the process cannot block on a full error pipe while stdout is
        // being read.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        // All of stdout is read before waitFor, because waiting first could stall a process whose
        // output fills the pipe; lines are decoded with the platform charset.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        int exitCode = process.waitFor();
        // A non-zero exit is only logged; the lines read are returned either way.
        if (exitCode != 0) {
            logger.error("command " + String.join(" ", cmd) + " exited with " + exitCode);
        }
        return lines;
    }

    /**
     * Write parameters of a dtov2 rule. A rule whose target is encrypted (4 AES, 5 SM4) encrypts
     * on write; one whose source is encrypted decrypts on read. When both sides are encrypted
     * with the rule's one key the data is copied as it is (mode 0). The key is the decrypted
     * rule key (encryptPassTemp).
     * @param rule dtov2 rule
     * @param checkpointPath checkpoint file of a resumable write
     * @param aclString acl to set on the target
     * @param etag expected etag
     */
    public static WriteParams createWriteParams(BaseRule rule, String checkpointPath, String aclString, String etag) {
        int encryptMode = 0;
        int encryptType = 0;
        // Exactly one encrypted side picks a direction, while none or both leave mode and type at
        // 0. For example, target 4 with source 0 gives ENCRYPT_MODE and type 4, but source 5 with
        // target 4 gives mode 0.
        if (rule.getTargetEncrypt() > 0 && rule.getSrcEncrypt() <= 0) {
            encryptMode = Cipher.ENCRYPT_MODE;
            encryptType = rule.getTargetEncrypt();
        } else if (rule.getSrcEncrypt() > 0 && rule.getTargetEncrypt() <= 0) {
            encryptMode = Cipher.DECRYPT_MODE;
            encryptType = rule.getSrcEncrypt();
        }
        // The rule key is passed even when the mode is 0.
        return new WriteParams(checkpointPath, aclString, encryptMode, encryptType, rule.getEncryptPassTemp(), etag);
    }
}
