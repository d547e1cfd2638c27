package com.i2.dto.dao;

import com.i2.dto.model.CompareResult;

import java.util.List;

public interface CompareDao {
    boolean insert(CompareResult compareResult);

    boolean deleteById(String ruleId);

    List<CompareResult> getList(String ruleId, String detailUuid);

    boolean deleteBefore(String ruleId, long endTime);

    long getCount(String ruleId);

    /**
     * Sets the detail UUID of the compare row cmpId, or of every row of the rule when cmpId is
     * null or empty.
     */
    void setDetailUuid(String ruleId,String cmpId, String  detailUuid);
}
