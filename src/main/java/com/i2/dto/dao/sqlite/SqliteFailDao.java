/*
 * Transfer DAO with zip disabled whose collection is "fail" plus the rule id, indexed on dirpath.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.FailDao;

public class SqliteFailDao extends SqliteTransferDao implements FailDao {

    public SqliteFailDao() {
        this.allowZip = false;
    }

    @Override
    public void setRuleId(String ruleId) {
        setCollectionName("fail" + ruleId);
        setIndex("dirpath");
    }

}
