/*
 * A Dao that adds a collection delete and a synchost id setter, returned per rule.
 */
package com.i2.dto.dao;

public interface FileMappingDao extends Dao {

	public boolean deleteCollection();

	public void setSynchostId(String synchostId);

}
