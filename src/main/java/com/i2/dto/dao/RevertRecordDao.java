/*
 * Declares counting and listing the revert records that match a parameter object, and inserting
 * one.
 */
package com.i2.dto.dao;

import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RevertRecordParam;

import java.util.List;

public interface RevertRecordDao {

    long getCountByParam(RevertRecordParam param);

    List<RevertRecord> getList(RevertRecordParam param);

    int insert(RevertRecord record);
}
