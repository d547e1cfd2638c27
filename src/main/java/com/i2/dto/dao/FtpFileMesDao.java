package com.i2.dto.dao;

import com.i2.dto.model.FtpFile;

public interface FtpFileMesDao {

    void insertFtpFile(FtpFile ftpFile);

    void updateFtpFile(FtpFile ftpFile);

    /**
     * Finds an FTP file by its directory, name and modify time together.
     */
    FtpFile getEntity(String dirPath, String name, long modifyTime);

    int getPathId(String path);

    void insertPath(String path);
}
