/*
 * Downloads files from an FTP server through an Apache Commons Net FTPClient, turning
 * slash-separated source paths into dot-separated remote names and recording each outcome through
 * the sync task's file DAO. init stores the configuration and calls connect, which logs in, picks
 * passive mode and a file type, and may change to a configured remote directory; the downloads
 * reconnect with the same map whenever the client has dropped. download copies in stream mode and
 * can resume from the local file length, while blockDownload uses block mode, decodes block
 * headers in parseContent and keeps a restart marker and offset in a TransInfo so a retry can
 * resume at the last marker. Both retry up to five times while isShutdown() returns true and
 * finish through addFtpFile. listDirectory lists one remote directory into a DtoDir and always
 * disconnects afterwards, so the next operation has to connect again.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.FtpFile;
import com.i2.dto.model.ObjectDescriptor;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FtpOperate extends DataOperator {
    private final static int Remote_File_Noexist = 1; // FTP服务器上不存在该文件
    private final static int Download_From_Break_Success = 0; // 文件下载成功
    private final static int Download_From_Break_Failed = -1; // 文件下载失败
    private final static int DOWNLOAD_EXCEPTION = 3; // 文件下载异常
    /**
     * A block header is one descriptor byte followed by a two-byte big-endian length, the layout
     * parseContent reads.
     */
    private final static int BLOCK_HEAD_SIZE = 3; // 块头长度
    /**
     * One mebibyte: the read chunk in both downloads and, times 300, the client buffer size set in
     * connect.
     */
    private static final int SIZE = 1024 * 1024; // 读缓存大小

    private final static Logger logger = LogManager.getLogger(FtpOperate.class.getName());
    private static final String SPLITSYMBOL = ":";

    /**
     * Single client shared by every operation of this instance; listDirectory disconnects it when
     * done, and the download methods reconnect it when its isConnected() reports false.
     */
    private FTPClient ftp;
    public static final String ANONYMOUS_LOGIN = "anonymous";

    /**
     * Settings kept from init and reused on every reconnect; connect reads the keys endpoint,
     * accesskey, secretkey and remotePath from it.
     */
    private Map<String, String> configMap = new HashMap<>();

    public FtpOperate() {
        ftp = new FTPClient();

        /** 防止中文乱码 */
        ftp.setControlEncoding("UTF-8");
        // This flag tracks this instance's login; the download methods check the client's own
        // isConnected() instead.
        isConnected = false;
    }

    @Override
    public void init(Map<String, String> configMap) {
        try {
            // configMap is stored before connecting, so later reconnects can use it. On failure
            // the exception is logged, not thrown.
            this.configMap = configMap;
            connect(configMap, true);
        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpOperate.class.getName()));
        }
    }

    @Override
    public Set<String> listBuckets() {
        return null;
    }

    /**
     * Maps a source directory onto the destination tree by swapping the entry's key prefix for its
     * value. Example: key "/src", value "out", srcDir "/src/a", filename "f" gives "out/a/f", then
     * each '/' becomes File.separator ("out\a\f" on Windows) before case rules apply. srcDir must
     * be at least as long as the key or substring throws.
     */
    @Override
    public String getDestFilePath(Map.Entry<String, String> configEntry, String srcDir, String filename) {
        // 查看是否要更改文件的路径
        String dest = configEntry.getValue() + srcDir.substring(configEntry.getKey().length());

        // A null or empty filename yields the destination directory itself.
        if (filename != null && !filename.isEmpty()) {
            dest = dest + File.separator + filename;
        }

        dest = dest.replace("/", File.separator);

        // 查看是否要更改文件的名字
        return processTargetPath(dest);
    }

    /**
     * Joins with exactly one '/', so "/a/" + "b" and "/a" + "b" both give "/a/b"; no separator
     * conversion happens here, unlike the other overload.
     */
    @Override
    public String getDestFilePath(String parent, String filename) {
        String path = "";
        if (parent.endsWith("/")) {
            path = parent + filename;
        } else {
            path = parent + "/" + filename;
        }

        // 查看是否要更改文件或是文件夹的名字
        return processTargetPath(path);
    }

    /**
     * Applies the case setting to the whole path, directory parts included; if both upper and
     * lower are set, upper wins. Null, empty and the root "/" come back unchanged.
     */
    @Override
    public String processTargetPath(String targetPath) {
        if (isLowerTargetName() || isUpperTargetName()) {
            if (targetPath == null || targetPath.equals("") || targetPath.equals("/")) {
                return targetPath;
            } else {
                // 目标名称转大写
                if (isUpperTargetName()) {
                    targetPath = targetPath.toUpperCase();
                } else if (isLowerTargetName()) {
                    targetPath = targetPath.toLowerCase();
                }
                return targetPath;
            }
        } else {
            return targetPath;
        }
    }

    @Override
    public int upload(String dirPath, DtoFile tFile) {
        return 0;
    }

    @Override
    public int upload(ObjectDescriptor descriptor, String dirPath, DtoFile tFile) {
        return 0;
    }

    @Override
    public ObjectDescriptor getSourceDescriptor(String dirPath, DtoFile tFile) {
        return null;
    }

    @Override
    public int download(String srcPath, String destPath) {
        return 0;
    }

    /**
     * 续传下载
     *
     * @param dtoDir
     *            源目录及本地保存目录
     * @param dtoFile
     *            要下载的文件
     * @param flag
     *            断点续传标志
     * @param ftpFile
     *            断点续传实体类
     * @return 0为下载成功，-1为下载未完成，3为下载异常
     */
    @Override
    public int blockDownload(DtoDir dtoDir, DtoFile dtoFile, boolean flag, FtpFile ftpFile) {
        // Block-mode resumable download. Returns 0 when the server confirms completion, -1 when it
        // does not or no data stream opens, and 3 when the last attempt threw; if isShutdown() is
        // false from the start the loop never runs and -1 is returned with finish 0.
        String srcPath = dtoDir.getDirPath() + "/" + dtoFile.getFilename();
        // Drops the leading character and turns slashes into dots, e.g. dirPath "/A/B" with
        // filename "C" becomes the remote name "A.B.C".
        srcPath = srcPath.substring(1);
        srcPath = srcPath.replace("/", ".");
        String destPath = dtoDir.getDestPath() + File.separator + dtoFile.getFilename();
        int retries = 5;
        int result = Download_From_Break_Failed;

        int finish = 0;

        int idx;
        // Carries the restart marker, byte offset, bytes written since the last marker and any
        // partial block header across reads and retries; a saved FtpFile seeds the marker and
        // offset.
        TransInfo info = new TransInfo();
        if (null != ftpFile) {
            info.setMarkStr(ftpFile.getMarkStr());
            info.setOffset(ftpFile.getRestartOffect());
        }

        /**
         * 使其有重连机制,最大重连次数为5,每断开一次就重连一次(实现文件的断点续传)
         */
        while (retries > 0 && isShutdown()) {
            try {
                if (!ftp.isConnected()) {
                    connect(configMap, true);
                }

                // Issued on each attempt, after any reconnect, together with the mode and type
                // below, so a new connection gets the same settings.
                String siteCommand = "CHKptint=5"; // 设置checkpoint间隔
                ftp.site(siteCommand);
                // Block mode frames the data in the descriptor-plus-length headers that
                // parseContent decodes; stream mode would deliver raw bytes.
                ftp.setFileTransferMode(FTP.BLOCK_TRANSFER_MODE);
                ftp.setFileType(FTP.EBCDIC_FILE_TYPE);

                File destFile = new File(destPath);

                /** 如果文件存在并且设置了断点续传标志位 */
                if (destFile.exists() && flag) {
                    // Resumes at the stored marker and then seeks the local file to the matching
                    // offset, so bytes after the last marker are overwritten rather than appended.
                    ftp.rest(info.getMarkStr());
                    try (InputStream in = ftp.retrieveFileStream(srcPath);
                            RandomAccessFile out = new RandomAccessFile(destFile, "rw")) {
                        // A null stream returns -1 at once, leaving the retry loop without writing
                        // a status record.
                        if (null == in) {
                            return -1;
                        }
                        out.seek(info.getOffset());
                        byte[] bytes = new byte[SIZE];
                        // Reading stops at end of stream or as soon as isShutdown() turns false;
                        // each chunk is decoded, not copied raw.
                        while ((idx = in.read(bytes)) != -1 && isShutdown()) {
                            parseContent(idx, bytes, info, out);
                        }
                        // 最后一次checkpoint后，失败有未传输字段
                        info.setOffset(info.getOffset() - info.getOffSetPreCount());
                        // The offset has just been rolled back to the last marker, e.g. 900
                        // written with 100 since the marker leaves 800; clearing the counter stops
                        // a later rollback from subtracting it twice.
                        info.setOffSetPreCount(0L);

                    }
                    // Must come after the stream is closed, which the try-with-resources has done;
                    // the server's final reply decides the result.
                    boolean isDo = ftp.completePendingCommand();
                    if (isDo) {
                        result = Download_From_Break_Success;
                    } else {
                        result = Download_From_Break_Failed;
                    }
                } else {
                    // Without a resume request, or with no local file, the copy restarts from byte
                    // zero: any old file is deleted and the parent directory created.
                    if (destFile.exists()) {
                        destFile.delete();
                    }

                    // destPath always holds the File.separator added when it was built, so the
                    // parent lookup finds an index.
                    File checkFile = new File(destPath.substring(0, destPath.lastIndexOf(File.separator)));
                    if (!checkFile.exists()) {
                        checkFile.mkdirs();
                    }

                    // A fresh copy still goes through parseContent so that markers and offsets are
                    // recorded for a later resume.
                    try (InputStream in = ftp.retrieveFileStream(srcPath);
                            RandomAccessFile out = new RandomAccessFile(destFile, "rw")) {
                        if (null == in) {
                            return -1;
                        }
                        byte[] bytes = new byte[SIZE];
                        while ((idx = in.read(bytes)) != -1 && isShutdown()) {

                            parseContent(idx, bytes, info, out);

                        }
                        // 最后一次checkpoint后，失败有未传输字段
                        info.setOffset(info.getOffset() - info.getOffSetPreCount());
                        info.setOffSetPreCount(0L);
                    }

                    boolean upNewStatus = ftp.completePendingCommand();
                    if (upNewStatus) {
                        result = Download_From_Break_Success;
                    } else {
                        result = Download_From_Break_Failed;
                    }

                }
            } catch (Exception ex) {
                // Any failure, including a dropped connection, costs one retry; unconfirmed bytes
                // are rolled back and any partial header dropped because the next attempt opens a
                // new stream.
                logger.error("download fail fileName:" + srcPath);
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpOperate.class.getName()));

                result = DOWNLOAD_EXCEPTION;

                // 每次减掉最后未传输字段
                info.setOffset(info.getOffset() - info.getOffSetPreCount());
                info.setOffSetPreCount(0L);
                info.head = null;

                retries--;

                // 重新连接
                try {
                    // init reconnects with the stored settings and logs its own failures, so this
                    // catch is a second guard before the loop retries.
                    init(configMap);
                } catch (Exception e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, FtpOperate.class.getName()));
                }
                continue;
            }

            // 设置当转移赋值
            finish = 1;
            // Reached only when an attempt ends without an exception, whether or not the server
            // confirmed the transfer.
            break;
        }

        // A stop during the transfer leaves finish 0, so the record marks the file incomplete.
        if (!isShutdown()) {
            finish = 0;
        }

        // The record stores the marker and the rolled-back offset, the same fields read from
        // ftpFile at the start.
        addFtpFile(destPath, finish, info);

        return result;
    }

    /**
     * Decodes one read of block-mode data. Descriptor 0x10 carries restart-marker text and resets
     * the since-marker count; 0x80, 0x40 and 0x20 carry file data, written at the current file
     * position and added to the offset, the since-marker count and the task's byte counters; any
     * other descriptor is logged and skipped. A header or body split across reads is kept in
     * info.head and prepended to the next read.
     */
    private void parseContent(int readCount, byte[] bytesOrig, TransInfo info, RandomAccessFile out) throws Exception {
        int idx;// 读取的大小
        ByteBuffer bb;// 转换为short所用字节
        boolean bRemain;// 最后不足
        int point = 0;
        int blockdes;
        int blocklen;
        byte[] bytes = null;
        if (null == info.getHead() || 0 == info.getHead().length) {
            bytes = bytesOrig;
        } else {
            // Leftover bytes from the previous read come first, so a block cut at a read boundary
            // is rebuilt whole; the combined length becomes the count to parse.
            bytes = new byte[info.getHead().length + readCount];
            Utils.arrayCopy(info.getHead(), 0, bytes, 0, info.getHead().length);
            Utils.arrayCopy(bytesOrig, 0, bytes, info.getHead().length, readCount);
            readCount += info.getHead().length;
            info.head = null;
        }

        // With fewer than three bytes in the buffer no header can be read, so all of it is saved
        // for the next call.
        if (bytes.length < BLOCK_HEAD_SIZE) {
            logger.info("invalid block");
            info.head = Arrays.copyOf(bytes, readCount);
            return;
        }
        bRemain = false;// 最后不足
        String markStr = "";
        // Worked example with 16 bytes: 80 00 05 plus five data bytes moves point to 8 and adds 5
        // to the offset; 10 00 03 plus three marker bytes sets markStr, zeroes the count and ends
        // at 14; the last two bytes cannot hold a header, so they become info.head.
        for (; point < readCount;) {

            blockdes = bytes[point] & 0xff;
            bRemain = (point + BLOCK_HEAD_SIZE) > readCount;
            if (bRemain) {
                break;
            }
            bb = ByteBuffer.allocate(2);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put(bytes[point + 1]);
            bb.put(bytes[point + 2]);
            // Masking with 0xffff keeps lengths 32768 to 65535 positive; the result equals ((b1 &
            // 0xff) << 8) | (b2 & 0xff).
            blocklen = bb.getShort(0) & 0xffff;
            // A body running past the data read is deferred whole, header included, because point
            // has not moved yet.
            bRemain = (point + BLOCK_HEAD_SIZE + blocklen) > readCount;
            if (bRemain) {
                break;
            }
            idx = blocklen;

            if (0x10 == blockdes) { // 读取标志位块
                // Marker text is decoded as UTF-8; only the last marker of this read survives and
                // is stored in info after the loop.
                markStr = new String(bytes, point + BLOCK_HEAD_SIZE, idx, StandardCharsets.UTF_8);
                info.setOffSetPreCount(0L);
            } else if (0x80 == blockdes || 0x40 == blockdes || 0x20 == blockdes) {
                // 0x20 文件传输异常
                out.write(bytes, point + BLOCK_HEAD_SIZE, idx);
                // Progress counters count payload only; headers and marker blocks are excluded.
                syncTask.getStatus().readBytesAdd(idx);// 正在读的大小
                syncTask.getStatus().tranBytesAdd((long) idx);

                info.setOffset(info.getOffset() + idx);
                // This count grows until the next marker resets it, so it tracks the bytes written
                // past the last restart point.
                info.setOffSetPreCount(info.getOffSetPreCount() + idx);
                if (0x20 == blockdes) {
                    logger.info("error in file");
                }

            } else {
                logger.info("blockdes:" + blockdes);
            }

            point = point + BLOCK_HEAD_SIZE + blocklen;
        }

        // point sits at the start of the unparsed block, so the slice up to readCount is exactly
        // the carry-over.
        if (bRemain) {
            int len = readCount - point;
            info.head = Arrays.copyOfRange(bytes, point, point + len);
        }
        // 记录最后的标志位
        if (StringUtils.isNotBlank(markStr)) {
            // A blank marker, meaning none arrived in this read, leaves the earlier marker in
            // place.
            info.setMarkStr(markStr);
        }
    }

    /**
     * 下载
     *
     * @param dtoDir
     *            源目录及本地保存目录
     * @param dtoFile
     *            要下载的文件
     * @param flag
     *            断点续传标志
     * @return 1为下载的文件在服务器不存在，0为下载成功，-1为下载未完成，3为下载异常
     */
    @Override
    public int download(DtoDir dtoDir, DtoFile dtoFile, boolean flag, FtpFile ftpFile) {
        // Stream-mode download with optional resume by local file length. Returns 1 at once when
        // listing the remote name yields anything but exactly one entry, 0 when the server
        // confirms completion, -1 when it does not or the loop never runs, and 3 when the final
        // attempt threw.
        String srcPath = dtoDir.getDirPath() + "/" + dtoFile.getFilename();
        srcPath = srcPath.substring(1);
        srcPath = srcPath.replace("/", ".");

        String destPath = dtoDir.getDestPath() + File.separator + dtoFile.getFilename();
        int result;
        int retries = 5; // 一共最多重连5次
        // The caller's original flag is kept here because flag itself is switched on once data
        // arrives.
        boolean continueFlag = flag;

        /** 初始化下载状态值为失败 */
        result = Download_From_Break_Failed;

        int finish = 0;

        /**
         * 使其有重连机制,最大重连次数为5,每断开一次就重连一次(实现文件的断点续传)
         */
        while (retries > 0 && isShutdown()) {
            try {
                if (!ftp.isConnected()) {
                    connect(configMap, true);
                }
                /** 获取FTP服务器上要下载的文件 */
                FTPFile[] files = ftp.listFiles(srcPath);

                /** 如果要下载的文件不存在,则返回状态值Remote_File_Noexist */
                if (files.length != 1) {
                    // Leaves before any status record is written.
                    return Remote_File_Noexist;
                }

                File destFile = new File(destPath);

                /** 如果文件存在并且设置了断点续传标志位 */
                if (destFile.exists() && flag) {
                    try (FileOutputStream out = new FileOutputStream(destFile, true)) {
                        // The restart offset is the current local length and the stream opens in
                        // append mode, so data already on disk is not fetched again.
                        ftp.setRestartOffset(destFile.length());
                        try (InputStream in = ftp.retrieveFileStream(srcPath)) {
                            int c;
                            byte[] bytes = new byte[SIZE];
                            while ((c = in.read(bytes)) != -1 && isShutdown()) {
                                out.write(bytes, 0, c);

                                syncTask.getStatus().readBytesAdd(Long.valueOf(c));
                                syncTask.getStatus().tranBytesAdd((long) c);
                            }
                        }
                    }

                    // Must follow closing the stream; the server's final reply decides success.
                    boolean isDo = ftp.completePendingCommand();
                    if (isDo) {
                        result = Download_From_Break_Success;
                    } else {
                        result = Download_From_Break_Failed;
                    }
                } else {
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    File checkFile = new File(destPath.substring(0, destPath.lastIndexOf(File.separator)));
                    if (!checkFile.exists()) {
                        checkFile.mkdirs();
                    }

                    /** 文件不存在或设置了不断点续传 */
                    try (OutputStream out = Files.newOutputStream(destFile.toPath());
                            InputStream in = ftp.retrieveFileStream(srcPath)) {
                        int c;
                        byte[] bytes = new byte[SIZE];
                        while ((c = in.read(bytes)) != -1 && isShutdown()) {
                            out.write(bytes, 0, c);
                            // After the first chunk the resume flag is forced on, so if this
                            // attempt throws, the retry takes the append branch and continues the
                            // partial file instead of deleting it.
                            if (!flag) {
                                flag = true;
                            }

                            syncTask.getStatus().readBytesAdd(Long.valueOf(c));// 已读的大小
                            syncTask.getStatus().tranBytesAdd((long) c);

                        }

                    }

                    boolean upNewStatus = ftp.completePendingCommand();
                    if (upNewStatus) {
                        result = Download_From_Break_Success;
                    } else {
                        result = Download_From_Break_Failed;
                    }

                }
            } catch (Exception ex) {
                logger.error("download fail fileName:" + srcPath);
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpOperate.class.getName()));

                // If every retry fails this stays 3; only exceptions count against the retries.
                result = DOWNLOAD_EXCEPTION;

                retries--;

                // 重新连接
                try {
                    init(configMap);
                } catch (Exception e) {
                    logger.error(I2ExceptionUtils.filterExceptionMsg(e, FtpOperate.class.getName()));
                }
                continue;
            }

            // 设置当转移赋值
            finish = 1;
            break;
        }

        if (!isShutdown()) {
            finish = 0;
        }

        // Without resume a record is always written, finished or not; with resume only a completed
        // download is recorded here.
        if (!continueFlag) {// 处理完成添加
            addFtpFile(destPath, finish, null);
        } else {
            if (1 == finish) {
                addFtpFile(destPath, finish, null);
            }
        }
        return result;
    }

    /**
     * 增加ftp文件
     */
    private boolean addFtpFile(String destPath, int finish, TransInfo info) {
        // Builds and inserts one status record: file name, parent directory and that directory's
        // id from the DAO, size and modification time when the file exists, the finish flag and,
        // for block downloads, marker and offset. Returns false, after logging, if anything
        // throws.
        boolean flag = true;
        try {
            // Null when the local file is missing, e.g. after a first attempt that failed early;
            // size and time then stay unset.
            BasicFileAttributes attrs = getAttrs(destPath);

            FtpFile ftpFile = new FtpFile();

            ftpFile.setFileName(destPath.substring(destPath.lastIndexOf(File.separator) + 1));
            if (attrs != null) {
                ftpFile.setModifyTime(attrs.lastModifiedTime().toMillis());
                ftpFile.setFileSize(attrs.size());
            }
            ftpFile.setFinish(finish);

            ftpFile.setPath(destPath.substring(0, destPath.lastIndexOf(File.separator)));
            ftpFile.setPathId(
                    syncTask.getFtpFileMesDao().getPathId(destPath.substring(0, destPath.lastIndexOf(File.separator))));
            if (null != info) {
                ftpFile.setMarkStr(info.getMarkStr());
                ftpFile.setRestartOffect(info.getOffset());
            }
            syncTask.getFtpFileMesDao().insertFtpFile(ftpFile);
        } catch (Exception ex) {
            flag = false;
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpOperate.class.getName()));
        }

        return flag;
    }

    /**
     * A missing file gives null instead of an exception; otherwise the attributes come from the
     * NIO basic attribute view.
     */
    private BasicFileAttributes getAttrs(String pathStr) throws Exception {

        File file = new File(pathStr);
        if (!file.exists()) {
            return null;
        }
        Path path = Paths.get(pathStr);
        BasicFileAttributeView attributeView = Files.getFileAttributeView(path, BasicFileAttributeView.class);
        BasicFileAttributes attrs = attributeView.readAttributes();

        return attrs;
    }

    @Override
    public void shutdown(boolean toRun) {
        this.shutdown = toRun;
        if (this.uploadService != null) {
            this.uploadService.shutdown();
        }

        // The connection is closed only when toRun is false and the stop was not requested by the
        // user; a user stop leaves the client connected.
        if (toRun == false && syncTask.getStatus().getStopReason() != SyncTaskStatus.STOP_REASON_STOPBYUSER) {
            disconnect();
        }
    }

    @Override
    public int delete(String destFile) {
        return 0;
    }

    @Override
    public int dirScanStart(String prefix, boolean recursively) {
        return 0;
    }

    @Override
    public boolean dirHasMore() {
        return false;
    }

    @Override
    public List<DtoDir> dirGet() {
        return null;
    }

    @Override
    public boolean doesSupportUserMeta(String destPath) {
        return false;
    }

    @Override
    public boolean doesObjectExist(String destPath) {
        return false;
    }

    @Override
    public DtoDir listDirectory(String pathName, boolean onlyDir) {
        // Expects a slash path that starts and ends with '/'; any other form returns a DtoDir with
        // only its path set. The stored path drops the trailing slash, e.g. "/A/B/" becomes "/A/B"
        // and the root becomes empty.
        DtoDir dtoDir = new DtoDir();
        try {
            /** 判断该目录下是否还有子目录 */
            dtoDir.setDirPath(pathName.substring(0, pathName.length() - 1));
            Set<String> subList = new TreeSet<>();
            Set<DtoFile> fileList = new TreeSet<>();
            if (pathName.startsWith("/") && pathName.endsWith("/")) {
                /** 跳转到该目录下 */
                if (!"/".equals(pathName)) {

                    // A non-root path becomes a dotted name without the leading slash, e.g.
                    // "/A/B/" gives "A.B.", used relative to the current directory; the root lists
                    // the current directory as it is.
                    pathName = pathName.substring(1);
                    pathName = pathName.replace("/", ".");

                    ftp.changeWorkingDirectory(pathName);
                }

                FTPFile[] files = ftp.listFiles();
                int fileCount = 0;
                Map<String, String> map = new HashMap<String, String>();
                // Files with no dot in the name are listed as files; every other entry except .
                // and .. counts as a directory named by the text before its first dot, so "X.Y.Z"
                // shows as "X", a name starting with a dot stays whole, and repeated prefixes
                // appear once.
                for (FTPFile file : files) {
                    // 文件
                    if (file.isFile() && file.getName().indexOf(".") < 0) {
                        // Up to 1001 files are kept, one more than the limit, which lets the size
                        // check below detect overflow: with 1500 files, 1001 are kept and the
                        // placeholder entry is added.
                        if (fileCount < 1001) {
                            DtoFile dtoFile = new DtoFile();
                            dtoFile.setFilename(file.getName());
                            dtoFile.setFilesize(file.getSize());
                            long mTime = 0;
                            dtoFile.setMtime(mTime);
                            fileList.add(dtoFile);
                            fileCount++;
                        }
                    } else {
                        if (!".".equals(file.getName()) && !"..".equals(file.getName())) {
                            // 目录
                            String dirName = file.getName();
                            if (dirName.indexOf(".") > 0) {
                                dirName = dirName.substring(0, dirName.indexOf("."));
                            }
                            if (!map.containsKey(dirName)) {
                                subList.add(dirName);
                                map.put(dirName, dirName);
                            }
                        }
                    }
                }
                dtoDir.setSubDirList(subList);
                dtoDir.setFileList(fileList);

                if (fileList.size() > 1000) {
                    DtoFile moreFile = new DtoFile();
                    moreFile.setFilename("[More files or directories than 1000..., can't display]");
                    fileList.add(moreFile);
                }
            }

        } catch (Exception ex) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpOperate.class.getName()));
        } finally {
            try {
                // Runs on success and failure alike, so each listing ends disconnected.
                disconnect();
            } catch (Exception ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpOperate.class.getName()));
            }
        }
        return dtoDir;
    }

    /**
     * Opens, logs in and configures the shared client. endpoint is "host" or "host:port"; a
     * missing or non-positive port falls back to the client's default port. Failures surface as
     * IOException naming the host.
     */
    public void connect(Map<String, String> configMap, boolean isTextMode) throws IOException {
        String[] config = configMap.get("endpoint").split(SPLITSYMBOL);
        String host = config[0];
        String user = configMap.get("accesskey");
        String password = configMap.get("secretkey");
        int port = 0;
        if (config.length > 1) {
            port = Integer.parseInt(config[1]);
        }
        // connect
        try {
            if (port > 0) {
                ftp.connect(host, port);
            } else {
                ftp.connect(host);
            }
        } catch (UnknownHostException ex) {
            throw new IOException("Can't find FTP server '" + host + "'");
        }
        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            disconnect();
            throw new IOException("Can't connect to server '" + host + "'");
        }

        // An empty user name becomes the anonymous login; a null one is passed on unchanged.
        if ((null != user) && user.equals("")) {
            user = ANONYMOUS_LOGIN;
        }
        if (!ftp.login(user, password)) {
            disconnect();
            throw new IOException("Can't login to server '" + host + "'");
        }
        isConnected = true;

        ftp.enterLocalPassiveMode();
        // true selects binary type and false ASCII; every call in this class passes true, and
        // blockDownload then switches each attempt to EBCDIC type.
        if (isTextMode) {
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
        } else {
            ftp.setFileType(FTP.ASCII_FILE_TYPE);
        }

        // 300 × 1,048,576 = 314,572,800 bytes of client buffer.
        ftp.setBufferSize(300 * SIZE);

        // A remotePath such as "a/b" becomes "'a.b.'": slashes turned to dots, a trailing dot
        // added and single quotes around it; a blank value leaves the login directory in place.
        String remotePath = configMap.get("remotePath");
        if (StringUtils.isNotBlank(remotePath)) {
            remotePath = remotePath.replace("/", ".");
            remotePath = "'" + remotePath + ".'";
            ftp.changeWorkingDirectory(remotePath);// 转移到FTP服务器目录
        }

    }

    // 是否处于连接状态
    private boolean isConnected;

    /**
     * Logs out and disconnects only while the client is connected; if that throws, the exception
     * is logged and isConnected stays true.
     */
    public void disconnect() {
        if (ftp.isConnected()) {
            try {
                ftp.logout();
                ftp.disconnect();
                isConnected = false;
            } catch (IOException ex) {
                logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpOperate.class.getName()));
            }
        }
    }

    @Override
    public FTPClient getFtp() {
        return ftp;
    }

    /**
     * Replaces the client without touching isConnected or configMap, so the new client's state
     * should match them.
     */
    public void setFtp(FTPClient ftp) {
        this.ftp = ftp;
    }

}
