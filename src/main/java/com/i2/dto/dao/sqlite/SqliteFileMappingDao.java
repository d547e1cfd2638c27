/*
 * Generic SQLite DAO whose collection name is "filemapping" followed by the sync host id.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.FileMappingDao;

public class SqliteFileMappingDao extends SqliteDao implements FileMappingDao {

	@Override
	public void setSynchostId(String synchostId) {
		setCollectionName("filemapping" + synchostId);
	}

}
