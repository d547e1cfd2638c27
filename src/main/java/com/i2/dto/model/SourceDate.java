/*
 * Plain mutable holder; year is a String while the bounds are longs, so numeric use of year needs
 * parsing, and nothing here checks that beginDate precedes endDate or says which bound is
 * inclusive.
 */
package com.i2.dto.model;

/**
 * A year that holds records, with its bounds in epoch milliseconds: a row of source_date.
 */
public class SourceDate {
    private String year;
    private long beginDate;
    private long endDate;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public long getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(long beginDate) {
        this.beginDate = beginDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }
}
