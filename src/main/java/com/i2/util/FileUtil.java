/*
 * Gathers the static file helpers used around transfers. A sender calls compressFile to zip one
 * source file into its thread's directory and ships the returned CompressFile. A receiver takes a
 * path from getUncompressFilePath, downloads the object there, and passes the name that
 * getOrginFilename recovers to uncompressFile. Every per-thread directory is rebuilt from the
 * current thread id on each call, so the make, compress, uncompress and delete calls must run on
 * the same thread to reach the same directory. Most helpers log errors and return false or "";
 * compressFile, zipDecompress and writeToLocal throw instead.
 */
package com.i2.util;

import com.i2.dto.model.CompressFile;
import com.i2.dto.model.DtoFile;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File helpers: copy, delete, MD5, zip and unzip, and the compressed upload format.
 * <p>
 * A compressed upload is a zip named after the source file plus {@link #COMPRESSED_SUFFIX}
 * (".dr.zip", the suffix the dtov2 code strips too) that holds the one file under its original
 * name. The rule's compress value is the deflate level (1-9, larger counts as 9; 0 stores the
 * data). With a password the entry is encrypted with WinZip AES-256 (zip4j), so standard zip tools
 * open it with the same password. Each transfer thread compresses into its own directory under
 * Utils.getTempPath()compress/, and each download thread unpacks from its own directory under
 * Utils.getTempPath()uncompress/.
 */
public class FileUtil {
    private static final Logger logger = LogManager.getLogger(FileUtil.class.getName());

    /**
     * 压缩文件后缀名
     */
    public static final String COMPRESSED_SUFFIX = ".dr.zip";

    /**
     * Each of these temp subdirectories gets one child directory per thread id.
     */
    private static final String COMPRESS_DIR = "compress";
    private static final String UNCOMPRESS_DIR = "uncompress";

    /**
     * Buffer size in bytes (64 KiB) for both copy paths and the read loop in writeToLocal.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * The class has static helpers only, so the private constructor keeps it from being
     * instantiated.
     */
    private FileUtil() {
    }

    /**
     * Copies the stream to destPath, creating missing parent directories. The stream is left
     * open for the caller.
     */
    public static boolean copyFile(InputStream ins, String destPath) {
        File destFile = new File(destPath);
        try {
            File parent = destFile.getParentFile();
            // The second exists check covers another thread creating the same directory between
            // the first check and mkdirs, in which case mkdirs returns false although the
            // directory is there.
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                logger.error("Failed to create dir:" + parent.getPath());
                return false;
            }
            // FileOutputStream truncates an existing destination, so a shorter copy leaves no
            // stale tail. Only this output stream is closed by the try block.
            try (OutputStream out = new FileOutputStream(destFile)) {
                IOUtils.copy(ins, out, BUFFER_SIZE);
            }
            return true;
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FileUtil.class.getName()));
            return false;
        }
    }

    /**
     * Copies one local file to another path, creating missing parent directories.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        // The source is closed here, after the stream overload returns, because that overload
        // leaves its stream open.
        try (InputStream ins = new FileInputStream(srcPath)) {
            return copyFile(ins, destPath);
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FileUtil.class.getName()));
            return false;
        }
    }

    /**
     * Deletes a file, or a directory with everything under it. True when the path no longer
     * exists afterwards, so a path that was never there also gives true.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        try {
            // forceDelete removes directories recursively. A failure is only logged, and the
            // result comes from the exists check below, so a partly deleted tree gives false.
            FileUtils.forceDelete(file);
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FileUtil.class.getName()));
        }
        return !file.exists();
    }

    /**
     * Lower-case hex MD5 of a local file, or "" when it cannot be read.
     */
    public static String getFileMD5(String filePath) {
        try (InputStream ins = new FileInputStream(filePath)) {
            // md5Hex reads the stream to its end, so a large file is hashed without being loaded
            // whole.
            return DigestUtils.md5Hex(ins);
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FileUtil.class.getName()));
            return "";
        }
    }

    private static String getCompressThreadDir() {
        // The temp path is joined without a separator, so it must end with one; for example,
        // thread 17 gets <temp>compress/17/. A pooled thread keeps its id, so a later task on that
        // thread reuses the same directory.
        return Utils.getTempPath() + COMPRESS_DIR + File.separator + Thread.currentThread().getId() + File.separator;
    }

    private static String getUnCompressThreadDir() {
        return Utils.getTempPath() + UNCOMPRESS_DIR + File.separator + Thread.currentThread().getId() + File.separator;
    }

    /**
     * Creates the calling thread's compression directory if it is missing.
     */
    public static void makeCompressThreadDir() {
        makeDir(getCompressThreadDir());
    }

    /**
     * Deletes the calling thread's compression directory and its files.
     */
    public static void delCompressThreadDir() {
        deleteFile(getCompressThreadDir());
    }

    /**
     * Creates the calling thread's uncompression directory if it is missing.
     */
    public static void makeUnCompressThreadDir() {
        makeDir(getUnCompressThreadDir());
    }

    /**
     * Deletes the calling thread's uncompression directory and its files.
     */
    public static void delUnCompressThreadDir() {
        deleteFile(getUnCompressThreadDir());
    }

    private static void makeDir(String path) {
        File dir = new File(path);
        // A failure here is only logged, and the caller carries on until a later file write fails.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            logger.error("Failed to create dir:" + path);
        }
    }

    /**
     * The name a file gets on the target when compression or encryption is on: "a.txt" gives
     * "a.txt.dr.zip". Works on bare names and on full paths.
     */
    public static String getCompressedFilename(String filename) {
        // There is no null check, so a null name becomes "null.dr.zip" through string
        // concatenation.
        return filename + COMPRESSED_SUFFIX;
    }

    /**
     * The original name of a compressed file: "a.txt.dr.zip" gives "a.txt". Other names are
     * returned unchanged.
     */
    public static String getOrginFilename(String filename) {
        if (isCompressedFileById(filename)) {
            // Cuts exactly the seven suffix characters, so "a.dr.zip" gives "a".
            return filename.substring(0, filename.length() - COMPRESSED_SUFFIX.length());
        }
        return filename;
    }

    /**
     * True when the name carries the compressed-file suffix.
     */
    public static boolean isCompressedFileById(String filename) {
        // The length test rejects a name that is only ".dr.zip", which would otherwise map to an
        // empty original name.
        return filename != null && filename.endsWith(COMPRESSED_SUFFIX) && filename.length() > COMPRESSED_SUFFIX.length();
    }

    /**
     * Local path in the calling thread's uncompression directory where a compressed object is
     * downloaded before it is unpacked. The directory is created if it is missing.
     */
    public static String getUncompressFilePath(String filename) {
        // The directory is created on every call, so an earlier delUnCompressThreadDir on this
        // thread does not break the next download.
        makeUnCompressThreadDir();
        return getUnCompressThreadDir() + filename;
    }

    /**
     * Zips dirPath/theFile into the calling thread's compression directory, encrypted when code is
     * not empty. The returned DtoFile is named and addressed with the compressed suffix, keeps the
     * source times and has the zip's size. Files left in the directory from the previous call are
     * removed first, so a thread keeps one compressed file at a time.
     */
    public static CompressFile compressFile(String dirPath, DtoFile theFile, int compress, String code)
            throws IOException, GeneralSecurityException {
        String threadDir = getCompressThreadDir();
        File dir = new File(threadDir);
        if (dir.exists()) {
            // cleanDirectory empties the directory but keeps it. A CompressFile returned earlier
            // on this thread therefore points at a file that is gone after the next call.
            FileUtils.cleanDirectory(dir);
        } else {
            makeDir(threadDir);
        }

        String compressedName = getCompressedFilename(theFile.getFilename());
        File zipFile = new File(threadDir + compressedName);
        // Clamps the value to 0..9, so -3 gives 0 (stored) and 12 gives 9.
        int level = Math.min(Math.max(compress, 0), 9);
        ZipParameters params = new ZipParameters();
        // The entry takes the bare file name rather than the path, which is the name
        // uncompressFile looks up first.
        params.setFileNameInZip(theFile.getFilename());
        // zip4j takes the source file's time when this is not positive
        params.setLastModifiedFileTime(theFile.getMtime());
        if (level == 0) {
            params.setCompressionMethod(CompressionMethod.STORE);
        } else {
            // The level is picked by its position in the CompressionLevel enum, so this line
            // depends on that enum's order and count.
            params.setCompressionLevel(CompressionLevel.values()[level]);
        }
        // A null or empty code means no encryption, and the ZipFile below then gets a null
        // password.
        boolean encrypt = StringUtils.isNotEmpty(code);
        if (encrypt) {
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.AES);
            params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        }
        try (ZipFile zip = new ZipFile(zipFile, encrypt ? code.toCharArray() : null)) {
            zip.addFile(new File(theFile.getFullPath(dirPath)), params);
        }

        // The record keeps the source's mtime but takes its size from the finished zip.
        DtoFile compressed = new DtoFile(compressedName, zipFile.length(), theFile.getMtime());
        compressed.setCtime(theFile.getCtime());
        compressed.setSrcMtime(theFile.getSrcMtime());
        // The destination path gets the same suffix, so "d/a.txt" becomes "d/a.txt.dr.zip".
        compressed.setDstPath(getCompressedFilename(theFile.getDstPath()));
        return new CompressFile(threadDir, compressed);
    }

    /**
     * Unpacks a compressed download into destPath. The entry named originFilename is used, else
     * the archive's first file. An encrypted entry needs the password in code; a wrong password or
     * a failed integrity check gives false and leaves no destination file.
     */
    public static boolean uncompressFile(String zipPath, String originFilename, String destPath, String code) {
        File destFile = new File(destPath);
        // Without a code the archive is opened with a null password.
        try (ZipFile zip = new ZipFile(zipPath, StringUtils.isEmpty(code) ? null : code.toCharArray())) {
            FileHeader header = zip.getFileHeader(originFilename);
            // If the named entry is missing or is a directory, the first non-directory entry is
            // used instead, so a renamed entry still unpacks.
            if (header == null || header.isDirectory()) {
                header = zip.getFileHeaders().stream().filter(h -> !h.isDirectory()).findFirst().orElse(null);
            }
            if (header == null) {
                logger.error("No file in compressed file:" + zipPath);
                return false;
            }
            // the password is checked when the entry is opened, the AES code when its end is read
            try (InputStream ins = zip.getInputStream(header)) {
                try {
                    // copyInputStreamToFile creates missing parent directories and overwrites an
                    // existing destination.
                    FileUtils.copyInputStreamToFile(ins, destFile);
                } catch (IOException ex) {
                    // The partial file is removed before the rethrow. The outer catch then logs
                    // the error and returns false.
                    FileUtils.deleteQuietly(destFile);
                    throw ex;
                }
            }
            return true;
        } catch (Exception ex) {
            logger.error("Failed to uncompress file:" + zipPath);
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FileUtil.class.getName()));
            return false;
        }
    }

    /**
     * Extracts every entry of a zip file into destDir. Used by the upgrade on Windows; false on any
     * failure.
     */
    public static boolean uncompressFile(String zipPath, String destDir) {
        try {
            zipDecompress(new File(zipPath), destDir);
            return true;
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FileUtil.class.getName()));
            return false;
        }
    }

    /**
     * Zips the given files, and directories with their content, into a new zip at zipPath, each
     * under its name relative to its own parent directory. False on failure.
     */
    public static boolean zipCompress(String zipPath, List<File> files) {
        // Any earlier archive at zipPath is removed so the files are not added to an old zip; a
        // failed delete is ignored.
        FileUtils.deleteQuietly(new File(zipPath));
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // addFolder keeps the folder's own name as the top entry, so a directory
                    // "conf" gives entries under "conf/".
                    zip.addFolder(file);
                } else {
                    zip.addFile(file);
                }
            }
            return true;
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FileUtil.class.getName()));
            return false;
        }
    }

    /**
     * Extracts every entry of zipFile under destDir, creating directories as needed. Entries that
     * carry Unix permissions get them back where the file system supports it, so scripts stay
     * executable.
     */
    public static void zipDecompress(File zipFile, String destDir) throws IOException {
        // No password is passed, so an archive with encrypted entries fails to extract here.
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.extractAll(destDir);
        }
    }

    /**
     * Writes the stream to filePath, creating missing parent directories. fileSize is the length
     * the source reported: fewer or more bytes fail with an IOException. A rule status, when
     * given, ends the write with an IOException once the rule is stopped (status 0).
     */
    public static void writeToLocal(InputStream inputStream, String filePath, long fileSize, RuleStatus ruleStatus)
            throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("Failed to create dir:" + parent.getPath());
        }
        // Counts the bytes actually written, for the size check after the loop.
        long written = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                // The status is checked before each buffer is written. After a stop, the bytes
                // already written stay in the file on disk for the caller to handle.
                if (ruleStatus != null && ruleStatus.getStatus() == DtoConstant.RULE_STATUS_STOP) {
                    throw new IOException("The rule is stopped, write of " + filePath + " ended");
                }
                out.write(buffer, 0, n);
                written += n;
            }
        }
        // A negative fileSize skips the check. For example, expecting 100 bytes and reading 90
        // throws after the stream is closed, and the 90 bytes stay in the file.
        if (fileSize >= 0 && written != fileSize) {
            throw new IOException("Wrote " + written + " bytes to " + filePath + ", expected " + fileSize);
        }
    }

    /**
     * The host's default storage from dtoreg.conf as a dtov2 StorageConfig: destType, endpoint,
     * accesskey, secretkey (decrypted, as SyncConfig.getConfigMap gives it), partsize, remotePath,
     * signer, region and style. The pool key stoUuid is the sto_uuid entry, else the host uuid;
     * sslVerify is system.conf ssl_verify when set.
     */
    public static StorageConfig getStorageConfigFromSyncConfig() {
        // Keys missing from the map are passed to the setters as null, apart from the fallbacks
        // below.
        Map<String, String> map = SyncConfig.getInstance().getConfigMap();
        StorageConfig config = new StorageConfig();
        config.setStorageType(map.get("destType"));
        config.setEndpoint(map.get("endpoint"));
        config.setAccesskey(map.get("accesskey"));
        String secretkey = map.get("secretkey");
        // Only a present secret is decrypted; a missing one stays null.
        if (secretkey != null) {
            secretkey = new String(AESTools.decryptAES256(secretkey));
        }
        config.setSecretkey(secretkey);
        config.setPartsize(map.get("partsize"));
        config.setRemotePath(map.get("remotePath"));
        config.setSinger(map.get("signer"));
        config.setRegion(map.get("region"));
        config.setStyle(map.get("style"));
        String stoUuid = map.get("sto_uuid");
        // isBlank treats a whitespace-only sto_uuid as absent, so " " falls back to synchost_uuid.
        if (StringUtils.isBlank(stoUuid)) {
            stoUuid = map.get("synchost_uuid");
        }
        config.setStoUuid(stoUuid);
        String sslVerify = SystemConfig.getInstance().getConfigByKey("ssl_verify");
        // A blank or missing ssl_verify leaves the StorageConfig's own value untouched.
        if (StringUtils.isNotBlank(sslVerify)) {
            config.setSslVerify(sslVerify);
        }
        return config;
    }
}
