/*
 * Mutable holder of one listing row, built from two column values; its time is set afterwards.
 */
package com.i2.dto.wos;

/**
 * One data row of a WOS file listing: the first column (header IMG_SN), the sixth column and the
 * row's date and time as epoch milliseconds.
 */
public class WosFile {
    private String imgSn;
    private String objKey;
    private long mtime;

    /**
     * mtime is not a constructor argument and stays 0 until setMtime, so 0 means no time was set.
     */
    public WosFile(String imgSn, String objKey) {
        this.imgSn = imgSn;
        this.objKey = objKey;
    }

    public String getImgSn() {
        return imgSn;
    }

    public void setImgSn(String imgSn) {
        this.imgSn = imgSn;
    }

    public String getObjKey() {
        return objKey;
    }

    public void setObjKey(String objKey) {
        this.objKey = objKey;
    }

    public long getMtime() {
        return mtime;
    }

    public void setMtime(long mtime) {
        this.mtime = mtime;
    }
}
