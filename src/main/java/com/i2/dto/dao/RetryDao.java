/*
 * A TransferDao subtype with no members of its own, returned by DaoFactory.getRetryDao.
 */
package com.i2.dto.dao;

public interface RetryDao extends TransferDao {

}
