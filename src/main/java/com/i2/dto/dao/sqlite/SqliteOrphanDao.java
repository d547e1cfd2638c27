/*
 * Stores orphan records for one rule in a table named "orphan" plus the rule id, with a dirpath
 * index and allowZip turned off.
 */
package com.i2.dto.dao.sqlite;

import com.i2.dto.dao.OrphanDao;

public class SqliteOrphanDao extends SqliteTransferDao implements OrphanDao {

    public SqliteOrphanDao() {
        this.allowZip = false;
    }

    @Override
    public void setRuleId(String ruleId) {
        setCollectionName("orphan" + ruleId);
        setIndex("dirpath");
    }


}
