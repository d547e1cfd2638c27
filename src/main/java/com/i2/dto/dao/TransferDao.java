/*
 * A Dao tied to one rule id that can create and delete its own collection.
 */
package com.i2.dto.dao;

public interface TransferDao extends Dao {
	public void setRuleId(String ruleId);

	public boolean createCollection();

	public boolean deleteCollection();
}
