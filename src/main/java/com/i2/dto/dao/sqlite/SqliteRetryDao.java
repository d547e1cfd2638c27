/*
 * Stores retry records for one rule in a table named "retry" plus the rule id, with a dirpath
 * index.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.RetryDao;

public class SqliteRetryDao extends SqliteTransferDao implements RetryDao {

    @Override
    public void setRuleId(String ruleId) {
        setCollectionName("retry" + ruleId);
        setIndex("dirpath");
    }
}
