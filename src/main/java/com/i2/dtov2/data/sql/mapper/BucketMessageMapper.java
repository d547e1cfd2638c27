/*
 * Keeps a bucket_message table that links a bucket name and uuid to a pid, with statements to
 * create it, add a row and look pids up.
 */
package com.i2.dtov2.data.sql.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface BucketMessageMapper {

	@Update("""
        CREATE TABLE IF NOT EXISTS bucket_message (
        	id INTEGER PRIMARY KEY AUTOINCREMENT,
        	pid INTEGER,
         	name VARCHAR(255),
         	uuid INTEGER
        )""")
	void createTable();

	/**
	 * The bucket argument is stored in the name column.
	 */
	@Insert("""
			INSERT INTO bucket_message (pid, name, uuid)
			VALUES (#{pid}, #{bucket}, #{uuid})
			""")
	void insertMessage(@Param("bucket") String bucket, @Param("pid") int pid, @Param("uuid") String uuid);

	@Select("""
			SELECT pid FROM bucket_message WHERE name = #{bucket}
			""")
	List<Integer> getPidByBucket(@Param("bucket") String bucket);

	/**
	 * Returns null when no row matches. If several rows share the bucket and uuid, MyBatis throws
	 * rather than choosing one.
	 */
	@Select("""
			SELECT pid FROM bucket_message WHERE name = #{bucket} and uuid = #{uuid}
			""")
	Integer getPidByBucketAndUuid(@Param("bucket") String bucket, @Param("uuid") String uuid);

}
