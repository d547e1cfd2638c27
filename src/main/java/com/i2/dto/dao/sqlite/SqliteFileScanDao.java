/*
 * Transfer DAO using collection "fscan" plus the given suffix, indexed on dirpath, with
 * caller-settable zip permission.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.FileScanDao;

public class SqliteFileScanDao extends SqliteTransferDao implements FileScanDao{

	@Override
	public void setRuleId(String suffix) {
		setCollectionName("fscan" + suffix);
		setIndex("dirpath");
	}
	
	@Override
	public void setAllowZip(boolean allowZip) {
		this.allowZip = allowZip;
	}

}
