/*
 * Declares storage of path mappings: inserting one, listing all, and finding one by mapping id or
 * an id by path.
 */
package com.i2.dto.dao;

import com.i2.dto.model.PathMapping;

import java.util.List;

public interface PathMappingDao {

    boolean insert(PathMapping pathInfo);

    PathMapping getEntityByMappingId(int mappingId);

    int getPathMappingId(String path);

    int getPathMappingIdForSearch(String path);

    List<PathMapping> getAllPathMapping();

    int getDestPathMappingId(PathMapping pathInfo);
}
