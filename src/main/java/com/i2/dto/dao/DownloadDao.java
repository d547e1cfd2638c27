/*
 * A TransferDao subtype with no members of its own, returned by DaoFactory.getDownloadDao.
 */
package com.i2.dto.dao;

public interface DownloadDao extends TransferDao {

}
