package com.i2.dtov2.data.dao;

import com.i2.dto.model.PathMapping;
import com.i2.dtov2.data.sql.dao.PathMappingSqlDao;

import java.util.List;

public interface PathMappingDao {

    static PathMappingDao getInstance() {
        return PathMappingSqlDao.getInstance();
    }

    void createTable();

    void addPathMapping(PathMapping pathMapping);

    /**
     * Overload that takes the path and storage uuid instead of a PathMapping object.
     */
    void addPathMapping(String path, String storageUuid);

    PathMapping getPathMappingById(int id);

    List<PathMapping> getAllPathMapping();

    /**
     * Returns null when no row matches, as getIdByPath does.
     */
    Integer getIdByPathMapping(PathMapping pathMapping);

    Integer getIdByPath(String pathMapping);

    void insertPathMappingIfNotExists(PathMapping pathMapping);

    List<Integer> getIdListByPath(String path);
}
