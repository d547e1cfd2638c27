/*
 * MyBatis mapper that creates the source_date table and reads and writes its rows, each a year
 * label with begin_date and end_date bounds.
 */
package com.i2.dtov2.data.sql.mapper;

import com.i2.dto.model.SourceDate;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface SourceDateMapper {
    /**
     * The table has no key, so nothing prevents two rows with the same year.
     */
    @Update("CREATE TABLE IF NOT EXISTS source_date (year varchar(16), begin_date long, end_date long)")
    void createTable();

    /**
     * year is text, so ordering is by characters: labels of equal length sort as numbers would,
     * but "9" comes before "10" in descending order.
     */
    @Select("SELECT * FROM source_date ORDER BY year desc")
    List<SourceDate> getSourceDate();

    /**
     * With one unannotated parameter, #{year}, #{beginDate} and #{endDate} are read straight from
     * the SourceDate properties.
     */
    @Insert("INSERT INTO source_date (year, begin_date, end_date) VALUES (#{year}, #{beginDate}, #{endDate})")
    void insert(SourceDate sourceDate);
}
