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
     * Moves a rule's compare results from one detail UUID to another.
     */
    void setDetailUuid(String ruleId,String oldDetailUuid, String  newDetailUuid);
}
