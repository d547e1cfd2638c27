/*
 * A TransferDao subtype with no members of its own, returned by DaoFactory.getFailDao.
 */
package com.i2.dto.dao;

public interface FailDao extends TransferDao {

}
