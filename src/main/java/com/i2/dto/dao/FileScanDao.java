/*
 * A TransferDao with one extra setter, setAllowZip, that takes a boolean flag.
 */
package com.i2.dto.dao;

public interface FileScanDao extends TransferDao {

    public void setAllowZip(boolean allowZip);
}
