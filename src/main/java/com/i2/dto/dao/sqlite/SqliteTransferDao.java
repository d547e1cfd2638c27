/*
 * Names each rule's transfer table "tran" plus the rule id, with dirpath as its index;
 * createCollection does no work.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.TransferDao;

public class SqliteTransferDao extends SqliteDao implements TransferDao {
    @Override
    public void setRuleId(final String ruleId) {
        setCollectionName("tran" + ruleId);
        setIndex("dirpath");
    }

    @Override
    public boolean createCollection() {
        return true;
    }
}
