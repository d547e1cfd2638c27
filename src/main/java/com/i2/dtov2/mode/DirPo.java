/*
 * Mutable bean with a no-argument constructor and one getter and setter per field, so a row mapper
 * can create it empty and then fill id and dirPath.
 */
package com.i2.dtov2.mode;

/**
 * One row of the rule's directory table: the generated id and the directory path it stands for.
 * The id is null until the insert writes the generated key back.
 */
public class DirPo {
    private Long id;
    private String dirPath;

    public DirPo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }
}
