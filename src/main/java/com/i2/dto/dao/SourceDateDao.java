/*
 * Declares per-year source date records with start and end times: list all, get by year, or update
 * or save.
 */
package com.i2.dto.dao;

import com.i2.dto.model.SourceDate;

import java.util.List;

public interface SourceDateDao {

    List<SourceDate> getSourceDate();

    void updateOrSaveSource(String year, long start_time, long end_time);

    SourceDate getByYear(String year);
}
