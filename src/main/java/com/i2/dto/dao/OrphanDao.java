/*
 * A TransferDao subtype with no members of its own, returned by DaoFactory.getOrphanDao.
 */
package com.i2.dto.dao;

public interface OrphanDao extends TransferDao {

}
