/*
 * Carries one page of a file listing: the entries of that page and the marker string that goes
 * with it for paging.
 */
package com.i2.dtov2.mode;

import java.util.List;

public class PageListFileRes {
    private List<ListFileVO> files;
    private String marker;

    public List<ListFileVO> getFiles() {
        return files;
    }

    public void setFiles(List<ListFileVO> files) {
        this.files = files;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }
}
