/*
 * Describes one entry of a file listing: its name, whether it is a directory and an optional
 * mapped path, with fastjson writing the last two under the keys is_dir and mapper_path.
 */
package com.i2.dtov2.mode;

import com.alibaba.fastjson.annotation.JSONField;

public class ListFileVO {
    private String name;

    @JSONField(name = "is_dir")
    private boolean dir;

    @JSONField(name = "mapper_path")
    private String mapperPath;

    /**
     * Leaves mapperPath null for entries that have no mapped path.
     */
    public ListFileVO(String name, boolean dir) {
        this(name, dir, null);
    }

    public ListFileVO(String name, boolean dir, String mapperPath) {
        this.name = name;
        this.dir = dir;
        this.mapperPath = mapperPath;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapperPath() {
        return mapperPath;
    }

    public void setMapperPath(String mapperPath) {
        this.mapperPath = mapperPath;
    }
}
