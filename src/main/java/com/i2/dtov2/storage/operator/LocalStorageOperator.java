/*
 * Maps the operator's bucket and key calls onto the local file system, where the key is the file
 * path and the bucket plays no part. Listings read the directory directly and always return a
 * single, last page. put writes the file, checks the byte count when a length is known and stores
 * metadata as user extended attributes, and written then copies the source's modify time onto the
 * result. ACLs go out as a JSON string of POSIX owner, group and permissions and come back through
 * setAclByFileAclString, which applyAcl calls.
 */
package com.i2.dtov2.storage.operator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.PosixFileAclConverter;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Local file system ("localfs"). The bucket is the placeholder LOCAL_BUCKET and paths are
 * absolute; user metadata lives in user extended attributes where the file system has them.
 */
public class LocalStorageOperator extends AbstractStorageOperator {

    public LocalStorageOperator(StorageConfig storageConfig) {
        super(storageConfig);
        connect();
    }

    @Override
    protected String v1Path(String bucket, String key) {
        // The bucket is ignored and the key is the file path as it stands.
        return key;
    }

    /**
     * The whole directory in one page; a path naming a file lists that file.
     */
    @Override
    protected Page listPage(String bucket, String path, boolean recursion, String marker) throws IOException {
        Path dir = Paths.get(path);
        List<I2DtoFileStatus> entries = new ArrayList<>();
        // A path that names a regular file is listed as that single entry.
        if (Files.isRegularFile(dir)) {
            entries.add(status(dir));
        } else if (recursion) {
            // The walk and directory streams are closed by try-with-resources so their open
            // directory handles are released.
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                    Path file = it.next();
                    // Only regular files are kept, so the start directory and every subdirectory
                    // are left out of a recursive listing.
                    if (Files.isRegularFile(file)) {
                        entries.add(status(file));
                    }
                }
            }
        } else {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
                for (Path child : children) {
                    // A flat listing includes subdirectories as entries, unlike the recursive one.
                    entries.add(status(child));
                }
            }
        }
        // The marker is not used, and the single page always reports that no more follow.
        return new Page(entries, false, null);
    }

    private static I2DtoFileStatus status(Path file) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        I2DtoFileStatus status = new I2DtoFileStatus();
        // Separators become '/', so a Windows path such as "C:\a\b" is reported as "C:/a/b".
        status.setPath(file.toString().replace(File.separatorChar, '/'));
        // getFileName is null for a root such as "/", so the whole path string is used as the
        // name.
        status.setName(file.getFileName() == null ? file.toString() : file.getFileName().toString());
        status.setDirectory(attrs.isDirectory());
        // Directories are given length 0 whatever size the file system reports.
        status.setLength(attrs.isDirectory() ? 0 : attrs.size());
        status.setModifyTime(attrs.lastModifiedTime().toMillis());
        status.setCreateTime(attrs.creationTime().toMillis());
        status.setAccessTime(attrs.lastAccessTime().toMillis());
        return status;
    }

    @Override
    protected I2DtoFileStatus stat(String bucket, String path, boolean isReady) throws IOException {
        Path file = Paths.get(path);
        // Files.exists follows symbolic links, so a broken link counts as absent.
        return Files.exists(file) ? status(file) : null;
    }

    @Override
    public OpenRes open(String bucketName, String path) throws Exception {
        Path file = Paths.get(path);
        // The content type is worked out from the path string alone, and the size is read with a
        // separate call.
        return new OpenRes(Files.newInputStream(file), readUserMeta(file), StorageOperator.getContentType(path), Files.size(file));
    }

    /**
     * Creates missing parent directories; fewer or more bytes than a known length fail.
     */
    @Override
    protected void put(InputStream in, String bucket, String key, long length, Map<String, String> metaData) throws IOException {
        Path file = Paths.get(key);
        if (file.getParent() != null) {
            // createDirectories does nothing for directories that already exist, so an existing
            // parent is not an error.
            Files.createDirectories(file.getParent());
        }
        // REPLACE_EXISTING overwrites a file already at the path instead of failing.
        long copied = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        if (length >= 0 && copied != length) {
            // The check runs after the copy, so on a mismatch the written file stays on disk; a
            // negative length skips the check.
            throw new IOException("Wrote " + copied + " bytes to " + key + ", expected " + length);
        }
        // Where the file store has no user attributes the metadata is dropped without error.
        if (!metaData.isEmpty() && hasUserAttributes(file)) {
            UserDefinedFileAttributeView view = Files.getFileAttributeView(file, UserDefinedFileAttributeView.class);
            for (Map.Entry<String, String> entry : metaData.entrySet()) {
                // Values are stored as UTF-8 bytes, the encoding readUserAttribute decodes with.
                view.write(entry.getKey(), StandardCharsets.UTF_8.encode(entry.getValue()));
            }
        }
    }

    /**
     * The written file keeps the source's modify time.
     */
    @Override
    protected void written(String bucket, String path, I2DtoFileStatus source) throws IOException {
        // A null source or a modify time of 0 or less leaves the time the write produced.
        if (source != null && source.getModifyTime() > 0) {
            Files.setLastModifiedTime(Paths.get(path), FileTime.fromMillis(source.getModifyTime()));
        }
    }

    private static boolean hasUserAttributes(Path file) throws IOException {
        // The file's own store is asked, so different mounts can answer differently.
        return Files.getFileStore(file).supportsFileAttributeView(UserDefinedFileAttributeView.class);
    }

    private static Map<String, String> readUserMeta(Path file) throws IOException {
        // The map stays empty when the file store has no user attributes.
        Map<String, String> meta = new HashMap<>();
        if (hasUserAttributes(file)) {
            UserDefinedFileAttributeView view = Files.getFileAttributeView(file, UserDefinedFileAttributeView.class);
            for (String name : view.list()) {
                meta.put(name, readUserAttribute(view, name));
            }
        }
        return meta;
    }

    private static String readUserAttribute(UserDefinedFileAttributeView view, String name) throws IOException {
        // The buffer is sized to the attribute exactly, so one read fills it.
        ByteBuffer buffer = ByteBuffer.allocate(view.size(name));
        view.read(name, buffer);
        // flip sets the limit to the bytes read and the position to 0, so decode reads just the
        // value.
        buffer.flip();
        return StandardCharsets.UTF_8.decode(buffer).toString();
    }

    @Override
    public boolean supportUserMetaData(String bucket) {
        // Only the default file system's views are checked, so the answer is the same for every
        // bucket and path.
        return FileSystems.getDefault().supportedFileAttributeViews().contains("user");
    }

    @Override
    public String getUserMetaData(String bucket, String path, String metaKey) {
        try {
            UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(path), UserDefinedFileAttributeView.class);
            // Returns null when no attribute has this name.
            return view.list().contains(metaKey) ? readUserAttribute(view, metaKey) : null;
        } catch (IOException e) {
            // The IOException is rethrown unchecked because the overridden method declares no
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setUserMetaData(String bucket, String path, String metaKey, String metaValue) {
        try {
            Files.getFileAttributeView(Paths.get(path), UserDefinedFileAttributeView.class)
                    .write(metaKey, StandardCharsets.UTF_8.encode(metaValue));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getContentType(String bucket, String path) {
        // No file is read; the type comes from the path string only.
        return StorageOperator.getContentType(path);
    }

    /**
     * Creates the directory dirPath with its parents.
     */
    @Override
    public void createEmptyDir(StorageConfig storageConfig, String srcBucket, String targetBucket, String dirPath) throws Exception {
        Files.createDirectories(Paths.get(dirPath));
    }

    /**
     * Owner, group and permissions as {"owner":{"name"},"group":{"name"},"permissions":[...]}.
     */
    @Override
    public String getFileAclString(String bucket, String filePath) {
        try {
            // POSIX attributes are required, so a file system without them fails here.
            PosixFileAclConverter acl = new PosixFileAclConverter(Files.readAttributes(Paths.get(filePath), PosixFileAttributes.class));
            JSONObject json = new JSONObject();
            json.put("owner", Collections.singletonMap("name", acl.getOwner().getName()));
            json.put("group", Collections.singletonMap("name", acl.getGroup().getName()));
            // The permissions are written as the converter returns them, which
            // setAclByFileAclString turns back with PosixFilePermission.valueOf.
            json.put("permissions", acl.getPermissions());
            return json.toJSONString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An owner or group unknown here, or one this process may not give away, is left as it is.
     */
    @Override
    public void setAclByFileAclString(String bucket, String filePath, String aclString) {
        Path file = Paths.get(filePath);
        JSONObject json = JSON.parseObject(aclString);
        try {
            UserPrincipalLookupService lookup = file.getFileSystem().getUserPrincipalLookupService();
            PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class);
            // Owner and group are tried separately so that a failure on either still lets the
            // permissions below be applied.
            try {
                view.setOwner(lookup.lookupPrincipalByName(json.getJSONObject("owner").getString("name")));
            } catch (UserPrincipalNotFoundException | FileSystemException e) {
                // unknown owner or no right to change it: keep the current owner
            }
            try {
                view.setGroup(lookup.lookupPrincipalByGroupName(json.getJSONObject("group").getString("name")));
            } catch (UserPrincipalNotFoundException | FileSystemException e) {
                // unknown group or no right to change it: keep the current group
            }
            Set<PosixFilePermission> permissions = new HashSet<>();
            // Each name must be a PosixFilePermission constant such as "OWNER_READ"; any other
            // name throws IllegalArgumentException.
            json.getJSONArray("permissions").forEach(p -> permissions.add(PosixFilePermission.valueOf(p.toString())));
            // The set replaces every permission the file had, so a permission missing from the
            // JSON is removed.
            view.setPermissions(permissions);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void applyAcl(String bucket, String path, String aclString) {
        // Applying an ACL is the same as setting it from the JSON string.
        setAclByFileAclString(bucket, path, aclString);
    }
}
