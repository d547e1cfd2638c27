/*
 * Holds three settable properties of an archive setting: an integer time type, a file name feature
 * string and a file type string, with plain getters and setters and no checks on the values.
 */
package com.i2.dtov2.mode;

public class ArchiveObject {

    private int timeType; //时间类型
    private String nameFeature; //文件名特征
    private String fileType; //文件类型

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public String getNameFeature() {
        return nameFeature;
    }

    public void setNameFeature(String nameFeature) {
        this.nameFeature = nameFeature;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
