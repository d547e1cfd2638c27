/*
 * Serves the storage-facing JSON-RPC calls and turns each params object into a reply built by
 * AuthManager.buildRetMsg. Most calls first pass the params through storageConfig, which copies a
 * fixed set of keys and encrypts the secret key. They then hand that config to BrowseStorage or
 * DataTransferFactory. Any RuntimeException from the storage layer ends in storageFail, which
 * answers one connect-storage code. Revert and upgrade only start a thread and answer 0 at once,
 * so their outcome never reaches the reply.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.download.RevertFileThread;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.StorageConfig;
import com.i2.dto.security.AESTools;
import com.i2.dto.sync.BrowseStorage;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dto.sync.StorageDeleteStatus;
import com.i2.dto.sync.StorageDeleteTaskManager;
import com.i2.up.UpGradeThread;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SimpleHttpClient;
import com.i2.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The v1 storage calls of SyncServiceImpl: browse, delete, revert, storage upsert and upgrade.
 * The token is checked by the caller. A storage is given in the params with the keys
 * StorageConfig(Map) and DataTransferFactory read: destType, endpoint, accesskey, secretkey
 * (plain text), partsize, signer, region, style, plus remotePath and sto_uuid.
 */
public final class StorageCalls {
    private static final Logger logger = LogManager.getLogger(StorageCalls.class.getName());

    /**
     * The storage keys StorageConfig(Map) reads.
     */
    private static final String[] CONFIG_KEYS = {"destType", "endpoint", "accesskey", "secretkey", "partsize",
            "signer", "region", "style"};

    /**
     * One shared AuthManager builds every reply here, so these replies carry the same error layout
     * as the token-checked calls in SyncServiceImpl.
     */
    private static final AuthManager AUTH = AuthManager.getInstance();

    private StorageCalls() {
    }

    /**
     * The storage of the params (also of a rule's storage object, see RuleJson.storage).
     * StorageConfig keeps the secret key AES-encrypted and getConfigMap decrypts it, so a plain
     * secret is encrypted here; an empty one stays empty.
     */
    static StorageConfig storageConfig(JSONObject params) {
        // Every key in CONFIG_KEYS is put even when the params lack it, so StorageConfig receives
        // a null value rather than a missing key for each unset setting.
        Map<String, String> map = new HashMap<>();
        for (String key : CONFIG_KEYS) {
            map.put(key, params.getString(key));
        }
        // StringUtils.isEmpty also covers null, so a storage with no secretkey reaches
        // StorageConfig with "" instead of null; any other value is kept only in its encrypted
        // form.
        String secret = map.get("secretkey");
        map.put("secretkey", StringUtils.isEmpty(secret) ? "" : AESTools.encryptAES256(secret));
        StorageConfig config = new StorageConfig(map);
        // remotePath and sto_uuid are not among CONFIG_KEYS and are set after construction; either
        // stays null when absent.
        config.setRemotePath(params.getString("remotePath"));
        config.setStoUuid(params.getString("sto_uuid"));
        return config;
    }

    /**
     * Logs the exception under this class's name and answers one fixed code, so the client cannot
     * tell an unknown destType from a setting the SDK refused.
     */
    private static JSONObject storageFail(RuntimeException e) {
        // DataTransferFactory throws for a missing or unknown destType, the operators' init for
        // settings their SDK rejects
        logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageCalls.class.getName()));
        return AUTH.buildRetMsg(Constants.ERROR_CONNECT_STORAGE);
    }

    /**
     * One page of a bucket (prefix "bucket:/path/", marker of the page) or, for an empty or "/"
     * prefix, the buckets: {"error":0, "dir_list":[...], "prev", "next"}. A listing that fails
     * (missing bucket, prefix without a colon) answers ERROR_CONNECT_STORAGE.
     */
    public static JSONObject readObjectStorDir(JSONObject params) {
        String page;
        // The config is built inside the try as well, so a RuntimeException from building it or
        // from the listing ends in storageFail.
        try {
            page = BrowseStorage.getObjectByPage(storageConfig(params), params.getString("prefix"),
                    params.getString("marker"));
        } catch (RuntimeException e) {
            return storageFail(e);
        }
        JSONObject result = JSON.parseObject(page);
        // A page without dir_list counts as a failed listing even though nothing was thrown.
        if (!result.containsKey("dir_list")) {
            return AUTH.buildRetMsg(Constants.ERROR_CONNECT_STORAGE);
        }
        // putAll copies every key of the page beside error, so prev and next reach the client
        // unchanged and can be sent back as the marker of the next request.
        JSONObject ret = AUTH.buildRetMsg(0);
        ret.putAll(result);
        return ret;
    }

    /**
     * The directories and files under prefix ("bucket:/path", the buckets for an empty or "/"
     * prefix; a directory path for FTP): {"error":0, "data":[[{"name"}...], [{"fn","sz","mt"...}...]]}.
     * onlyShowDir leaves the file slot empty.
     */
    public static JSONObject readObjAndDir(JSONObject params) {
        String prefix = params.getString("prefix");
        // getBooleanValue gives false for an absent key, so files are listed unless onlyShowDir is
        // set.
        boolean onlyShowDir = params.getBooleanValue("onlyShowDir");
        String listing;
        try {
            StorageConfig config = storageConfig(params);
            // StringUtils.startsWith is null-safe, so a config without a storage type is not taken
            // for FTP and goes to browse.
            if (StringUtils.startsWith(config.getStorageType(), "ftp")) {
                listing = BrowseStorage.showFtp(config, prefix, onlyShowDir);
            } else {
                listing = BrowseStorage.browse(config, prefix, onlyShowDir);
            }
        } catch (RuntimeException e) {
            return storageFail(e);
        }
        // showFtp answers "" when the server cannot be listed
        if (StringUtils.isBlank(listing)) {
            return AUTH.buildRetMsg(Constants.ERROR_CONNECT_STORAGE);
        }
        JSONObject ret = AUTH.buildRetMsg(0);
        // The listing is JSON array text with two slots, directories then files; parsing it nests
        // the array in the reply instead of a string.
        ret.put("data", JSON.parseArray(listing));
        return ret;
    }

    /**
     * A local directory (path) in the layout of readObjAndDir: its sub directories, then its files
     * with size, mtime and ctime in ms. ERROR_DIR_NONEXIST when path is not a directory.
     */
    public static JSONObject readDir(JSONObject params) {
        String path = params.getString("path");
        // isBlank is tested first so that new File never gets null; a missing path and a path to a
        // plain file both answer ERROR_DIR_NONEXIST.
        if (StringUtils.isBlank(path) || !new File(path).isDirectory()) {
            return AUTH.buildRetMsg(Constants.ERROR_DIR_NONEXIST);
        }
        boolean onlyShowDir = params.getBooleanValue("onlyShowDir");
        DtoDir dir = new DtoDir(path);
        // TreeSets give sorted output; names are strings, so a directory is listed once, and files
        // sort by DtoFile's natural ordering.
        Set<String> subDirs = new TreeSet<>();
        Set<DtoFile> files = new TreeSet<>();
        // try-with-resources closes the directory stream on every path, including an IOException
        // from one entry's attributes.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(path))) {
            for (Path entry : stream) {
                // Without NOFOLLOW_LINKS, readAttributes follows symbolic links, so a link to a
                // directory is listed as a sub directory and a link to a file with the target's
                // size.
                BasicFileAttributes attrs = Files.readAttributes(entry, BasicFileAttributes.class);
                String name = entry.getFileName().toString();
                if (attrs.isDirectory()) {
                    subDirs.add(name);
                } else if (!onlyShowDir) {
                    // The three times come back as FileTime and are turned into epoch
                    // milliseconds; the constructor takes size, mtime and ctime, and the access
                    // time is set on the next line.
                    DtoFile file = new DtoFile(name, attrs.size(), attrs.lastModifiedTime().toMillis(),
                            attrs.creationTime().toMillis());
                    file.setAtime(attrs.lastAccessTime().toMillis());
                    files.add(file);
                }
            }
        } catch (IOException e) {
            // Any IOException during the walk, e.g. one unreadable entry, drops the whole listing
            // and answers the same code as a missing directory.
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, StorageCalls.class.getName()));
            return AUTH.buildRetMsg(Constants.ERROR_DIR_NONEXIST);
        }
        dir.setSubDirList(subDirs);
        dir.setFileList(files);
        JSONObject ret = AUTH.buildRetMsg(0);
        // The two JSON strings are joined into two-element array text and parsed again, giving the
        // same [dirs, files] shape that readObjAndDir returns.
        ret.put("data", JSON.parseArray("[" + dir.getSubDirJsonString() + ", " + dir.getFileJsonString() + "]"));
        return ret;
    }

    /**
     * Whether the storage keeps user metadata under path ("bucket:/dir/", with the trailing "/"):
     * 0, or ERROR_STORAGE_UNSUPPORT_USERMETA.
     */
    public static JSONObject testUserMetaSupport(JSONObject params) {
        DataOperator operator;
        try {
            // Only creating the operator can end in storageFail; once the operator exists, the
            // finally below shuts it down whether the check returns or throws.
            operator = DataTransferFactory.getDataOperator(storageConfig(params).getConfigMap());
        } catch (RuntimeException e) {
            return storageFail(e);
        }
        try {
            boolean support = operator.doesSupportUserMeta(params.getString("path"));
            return AUTH.buildRetMsg(support ? 0 : Constants.ERROR_STORAGE_UNSUPPORT_USERMETA);
        } finally {
            operator.shutdown();
        }
    }

    /**
     * Queues the deletion of the files (names) in fileList and the sub directories (names, with
     * everything under them) in subDirList of dirPath ("bucket:/path") under taskId, and answers
     * at once with the taskId; getObjectDeleteTaskStatus follows it.
     */
    public static JSONObject deleteObject(JSONObject params) {
        // The taskId is used as given, null when absent, and is echoed in the reply so the client
        // can poll getObjectDeleteTaskStatus.
        String taskId = params.getString("taskId");
        DtoDir dir = new DtoDir(params.getString("dirPath"));
        Set<DtoFile> files = new TreeSet<>();
        JSONArray fileNames = params.getJSONArray("fileList");
        // A missing fileList leaves the file set empty, so only the listed sub directories are
        // queued, or nothing at all.
        if (fileNames != null) {
            for (int i = 0; i < fileNames.size(); i++) {
                // Each DtoFile here carries only a name; sizes and times are not needed to delete
                // it.
                files.add(new DtoFile(fileNames.getString(i)));
            }
        }
        Set<String> subDirs = new TreeSet<>();
        JSONArray dirNames = params.getJSONArray("subDirList");
        if (dirNames != null) {
            for (int i = 0; i < dirNames.size(); i++) {
                // The names are strings in a TreeSet, so a directory named twice is queued once.
                subDirs.add(dirNames.getString(i));
            }
        }
        dir.setFileList(files);
        dir.setSubDirList(subDirs);
        // The reply's error is the code deleteDtoDir returns, built before any deletion has run;
        // progress shows only through the task status.
        JSONObject ret = AUTH.buildRetMsg(BrowseStorage.deleteDtoDir(storageConfig(params), taskId, dir));
        ret.put("taskId", taskId);
        return ret;
    }

    /**
     * The state of a delete task: taskId, status (2 running, 256 finished), startTime, finishTime,
     * delObjCount, scanObjCount. ERROR_TASK_NOEXIST for an unknown id or one dropped 30 s after
     * it finished.
     */
    public static JSONObject getObjectDeleteTaskStatus(JSONObject params) {
        // defaultString turns an absent taskId into "", so the manager is never asked with null.
        StorageDeleteStatus status = StorageDeleteTaskManager.getInstance()
                .getTaskStatusById(StringUtils.defaultString(params.getString("taskId")));
        if (status == null) {
            return AUTH.buildRetMsg(Constants.ERROR_TASK_NOEXIST);
        }
        JSONObject ret = AUTH.buildRetMsg(0);
        // The status fields are merged beside error rather than nested, so the client reads them
        // at the top level.
        ret.putAll(JSON.parseObject(status.getStatusJsonString()));
        return ret;
    }

    /**
     * Starts the revert of the archive records ids (comma-separated) of year (the archive table's
     * year); each record gets a revert record in the current year's table.
     */
    public static JSONObject revertFile(JSONObject params) {
        // The thread is started and 0 answered before any record is reverted; year and ids go to
        // it as given, null when absent.
        new Thread(new RevertFileThread(params.getString("year"), params.getString("ids")), "RevertFileThread").start();
        return AUTH.buildRetMsg(0);
    }

    /**
     * Writes one storage (the keys of a storage list entry) into storage_message: the row with the
     * same uuid is updated, otherwise one is inserted. ERROR_WIRTE_INNERDB when nothing was written.
     */
    public static JSONObject syncStorage(JSONObject params) {
        // A result of zero or below counts as nothing written.
        if (SimpleHttpClient.saveStorage(params) <= 0) {
            // The log names the storage by uuid and type only, so no key from the params is
            // written to it.
            logger.error("Failed to save storage, uuid=" + params.getString("uuid") + ", type=" + params.getString("destType"));
            return AUTH.buildRetMsg(Constants.ERROR_WIRTE_INNERDB);
        }
        return AUTH.buildRetMsg(0);
    }

    /**
     * Starts the upgrade from url (a zip named name-version.zip); pid is the process the upgrade
     * ends on Windows. The JSON-RPC server stops half a second later and comes back only when the
     * upgrade fails.
     */
    public static JSONObject upGrade(JSONObject params) {
        // The install path comes from Utils, not from the params; 0 means only that the thread was
        // started.
        new UpGradeThread(params.getString("pid"), Utils.getInstallPath(), params.getString("url")).start();
        return AUTH.buildRetMsg(0);
    }
}
