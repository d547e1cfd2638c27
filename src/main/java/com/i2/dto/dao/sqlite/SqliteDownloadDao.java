/*
 * Keeps download records in a collection named "down" plus the rule id, indexed on dirpath.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.DownloadDao;

public class SqliteDownloadDao extends SqliteTransferDao implements DownloadDao {
	public SqliteDownloadDao() {
	}
	@Override
	public void setRuleId(String id) {
		this.setCollectionName("down"+id);
		this.setIndex("dirpath");
	}
}
