/*
 * Pairs a directory path with a DtoFile in a simple holder whose setters can replace either field.
 * toString prints both fields by reflection in short-prefix style.
 */
package com.i2.dto.model;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CompressFile {
    private String dirPath;
    private DtoFile dtoFile;

    /**
     * Stores both references as given, and neither one is checked for null.
     */
    public CompressFile(String dirPath, DtoFile dtoFile) {
        this.dirPath = dirPath;
        this.dtoFile = dtoFile;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public DtoFile getDtoFile() {
        return dtoFile;
    }

    public void setDtoFile(DtoFile dtoFile) {
        this.dtoFile = dtoFile;
    }
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
