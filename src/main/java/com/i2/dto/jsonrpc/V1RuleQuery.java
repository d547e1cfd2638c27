/*
 * Answers the v1 result queries, each public method taking the request's params and returning
 * AuthManager's reply with its payload added. The file-table calls first resolve a DAO through
 * fileTable, which needs the rule known to SyncTaskManager or DownloadManager. When that fails,
 * fileTableError picks the code. The record calls bind params onto a param bean and turn the year
 * and an optional source directory into filters. Each row's directories are then filled from the
 * path-mapping table through a cache kept for one call. The Elasticsearch calls build a DAO per
 * request and close its client before replying.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.Constants;
import com.i2.dto.dao.ArchiveDao;
import com.i2.dto.dao.CompareDao;
import com.i2.dto.dao.Dao;
import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.PathMappingDao;
import com.i2.dto.dao.RevertRecordDao;
import com.i2.dto.dao.es.BackupTimes;
import com.i2.dto.dao.es.EsBackUpRecordDao;
import com.i2.dto.dao.es.EsTimePointDao;
import com.i2.dto.download.DownloadManager;
import com.i2.dto.download.DownloadTask;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.CompareResult;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.PathMapping;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.BackupRecordParam;
import com.i2.dto.param.Param;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dto.sync.SyncTask;
import com.i2.dto.sync.SyncTaskManager;
import com.i2.util.DtoSqliteLogger;
import com.i2.util.EsConfig;
import com.i2.util.TimeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The v1 result queries: the per-rule file tables (orphan, fail, diff, miss), the compare results,
 * source dates, archive and revert records, host traffic, and the Elasticsearch backup records and
 * time points. Lists come as "data", with "total" where the query counts them.
 */
public final class V1RuleQuery {
    /**
     * The file tables getDaoByType serves.
     */
    private static final List<String> FILE_TABLES = Arrays.asList("orphan", "fail", "diff", "miss");
    /**
     * Page size of the scan in fileCount. It trades the number of queries against the rows held in
     * memory at once.
     */
    private static final int COUNT_PAGE_ROWS = 1000;

    private V1RuleQuery() {
    }

    /**
     * Every reply starts from this object, so error codes and success share one shape.
     */
    private static JSONObject ret(int code) {
        return AuthManager.getInstance().buildRetMsg(code);
    }

    /**
     * The single source of every DAO used here.
     */
    private static DaoFactory factory() {
        return DtoDaoProvider.getInstnace();
    }

    /**
     * The table of params.type for params.ruleId, or null when the rule or the type is unknown.
     */
    private static Dao fileTable(JSONObject params) {
        // Both managers are consulted because a ruleId may name either a sync or a download rule.
        String ruleId = params.getString("ruleId");
        SyncTask syncTask = SyncTaskManager.getInstance().getTask(ruleId);
        DownloadTask downloadTask = DownloadManager.getInstance().getTask(ruleId);
        // The rule only has to exist in one manager; the type must be one of the four FILE_TABLES
        // names.
        if (StringUtils.isBlank(ruleId) || (syncTask == null && downloadTask == null)
                || !FILE_TABLES.contains(params.getString("type"))) {
            return null;
        }
        // getDaoByType may itself give null, which callers answer with fileTableError's last case,
        // ERROR_TASK_NOEXIST.
        return factory().getDaoByType(params.getString("type"), ruleId);
    }

    /**
     * Rebuilds fileTable's failure reason in the same order. A blank ruleId comes first, then a
     * bad type, and anything else counts as a missing rule.
     */
    private static JSONObject fileTableError(JSONObject params) {
        if (StringUtils.isBlank(params.getString("ruleId"))) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        if (!FILE_TABLES.contains(params.getString("type"))) {
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        return ret(Constants.ERROR_TASK_NOEXIST);
    }

    /**
     * A listing reply: "total" and the list as "data".
     */
    private static JSONObject listReply(long total, Object data) {
        // JSON.toJSON turns a list of beans into a JSONArray of objects, so callers may pass model
        // lists or an already built JSONArray.
        JSONObject reply = ret(0);
        reply.put("total", total);
        reply.put("data", JSON.toJSON(data));
        return reply;
    }

    /**
     * params ruleId, type (orphan, fail, diff or miss), path (a directory prefix, optional): the
     * number of directories ("dirCount") and files ("total") in that table.
     */
    public static JSONObject fileCount(JSONObject params) {
        Dao dao = fileTable(params);
        if (dao == null) {
            return fileTableError(params);
        }
        // A null path becomes the empty prefix, which getDtoDirsByPath is given for the whole
        // table.
        String path = StringUtils.defaultString(params.getString("path"));
        long files = 0;
        // The scan ends only on a null or empty page. With 2500 directories it reads at 0, 1000
        // and 2000, gets an empty page at 3000, and stops.
        for (int index = 0; ; index += COUNT_PAGE_ROWS) {
            List<DtoDir> dirs = dao.getDtoDirsByPath(path, index, COUNT_PAGE_ROWS);
            if (dirs == null || dirs.isEmpty()) {
                break;
            }
            for (DtoDir dir : dirs) {
                // "total" counts files across every page, not directories.
                files += dir.getFileList().size();
            }
        }
        JSONObject reply = ret(0);
        // dirCount comes from a separate count query, so it may disagree with the scan if the
        // table changes in between.
        reply.put("dirCount", dao.getDirCountByPath(path));
        reply.put("total", files);
        return reply;
    }

    /**
     * params as fileCount plus page (from 1) and rows (at least 10): one page of directories, each
     * with dirPath, destPath and its files (DtoFile's JSON).
     */
    public static JSONObject fileList(JSONObject params) {
        Dao dao = fileTable(params);
        if (dao == null) {
            return fileTableError(params);
        }
        String path = StringUtils.defaultString(params.getString("path"));
        // Page and rows bind from the same params object that carries ruleId and type.
        Param page = params.toJavaObject(Param.class);
        List<DtoDir> dirs = dao.getDtoDirsByPath(path, page.getPageStart(), page.getRows());
        JSONArray data = new JSONArray();
        if (dirs != null) {
            for (DtoDir dir : dirs) {
                JSONObject one = new JSONObject();
                one.put("dirPath", dir.getActualPathAndSetPage());
                one.put("destPath", dir.getDestPath());
                one.put("fileList", JSON.toJSON(dir.getFileList()));
                data.add(one);
            }
        }
        JSONObject reply = ret(0);
        // dirCount is the table's total under path, not the size of this page.
        reply.put("dirCount", dao.getDirCountByPath(path));
        reply.put("data", data);
        return reply;
    }

    /**
     * params ruleId, id (one result, optional): the rule's compare results as
     * CompareResult.getResultJsonString writes them (without the rule's JSON).
     */
    public static JSONObject compareResults(JSONObject params) {
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            return ret(Constants.ERROR_TASK_WRONGID);
        }
        CompareDao dao = factory().getCompareDao();
        JSONArray data = new JSONArray();
        // A given id narrows the list to that result; without it every result of the rule comes
        // back.
        for (CompareResult result : dao.getList(ruleId, params.getString("id"))) {
            // Each result's JSON string is parsed back, so "data" holds nested objects rather than
            // strings.
            data.add(JSONObject.parseObject(result.getResultJsonString(false)));
        }
        // The count is by ruleId only, so with an id the total can exceed the one row in data.
        return listReply(dao.getCount(ruleId), data);
    }

    /**
     * The years that hold archive records, each with its first and last date.
     */
    public static JSONObject sourceDates(JSONObject params) {
        JSONObject reply = ret(0);
        // Params are not read; the reply is the same for every call.
        reply.put("data", JSON.toJSON(factory().getSourceDateDao().getSourceDate()));
        return reply;
    }

    /**
     * The year of a record table: params.dataSource, this year when blank, null when not a year.
     */
    private static String year(String dataSource) {
        // A blank dataSource falls back to the current year. A non-numeric one such as "abc" gives
        // null, which callers answer with ERROR_SYNRULE_PARAM_WRONG.
        if (StringUtils.isBlank(dataSource)) {
            return TimeUtil.getSysYear();
        }
        return StringUtils.isNumeric(dataSource) ? dataSource : null;
    }

    /**
     * False when srcPath is given and no path mapping has it, so a search for it finds nothing;
     * otherwise true, with the mapping id handed to setPathId when srcPath is given.
     */
    private static boolean findsSrcPath(PathMappingDao dao, String srcPath, IntConsumer setPathId) {
        if (StringUtils.isBlank(srcPath)) {
            return true;
        }
        // A mapping id of 0 means no mapping matches srcPath.
        int pathId = dao.getPathMappingIdForSearch(srcPath);
        // The id is handed over before the check, so the param bean carries it, 0 included, for
        // the queries that follow.
        setPathId.accept(pathId);
        return pathId != 0;
    }

    private static String path(PathMappingDao dao, Map<Integer, PathMapping> cache, int mappingId,
            boolean stoUuid) {
        // HashMap.computeIfAbsent stores nothing when the lookup gives null. An unknown id is
        // looked up again for every record that has it, while known ids cost one DAO call per
        // request.
        PathMapping mapping = cache.computeIfAbsent(mappingId, dao::getEntityByMappingId);
        if (mapping == null) {
            return null;
        }
        // One cached mapping answers both the path and the storage uuid of a directory.
        return stoUuid ? mapping.getStoUuid() : mapping.getPath();
    }

    /**
     * params are RecordParam's fields: dataSource (the year), srcPath (a source directory),
     * fileName (a part of it), create/modify/delete time ranges, page, rows. Each record carries
     * its source and target directory and storage.
     */
    public static JSONObject archiveNotes(JSONObject params) {
        RecordParam param = params.toJavaObject(RecordParam.class);
        String year = year(param.getDataSource());
        if (year == null) {
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        PathMappingDao pathDao = factory().getPathMappingDao();
        // This must run before getList, because it writes the mapping id filter into param that
        // the list and count queries read.
        if (!findsSrcPath(pathDao, param.getSrcPath(), param::setMappingId)) {
            return listReply(0, new JSONArray());
        }
        ArchiveDao dao = factory().getArchiveDao(year);
        // The same param drives the list and getCountByParam, so "total" counts the same filtered
        // set.
        List<ArchiveRecord> records = dao.getList(param);
        Map<Integer, PathMapping> cache = new HashMap<>();
        // Source and destination ids share one cache. With 50 records all from mapping 7 to
        // mapping 9, there are two DAO lookups instead of 200.
        for (ArchiveRecord record : records) {
            record.setSrcPath(path(pathDao, cache, record.getMappingId(), false));
            record.setSrcStoUuid(path(pathDao, cache, record.getMappingId(), true));
            record.setDestPath(path(pathDao, cache, record.getDestMappingId(), false));
            record.setDestStoUuid(path(pathDao, cache, record.getDestMappingId(), true));
        }
        return listReply(dao.getCountByParam(param), records);
    }

    /**
     * params are RevertRecordParam's fields: dataSource (the year), srcPath, fileName,
     * revertBeginTime, revertEndTime, page, rows.
     */
    public static JSONObject revertRecords(JSONObject params) {
        RevertRecordParam param = params.toJavaObject(RevertRecordParam.class);
        String year = year(param.getDataSource());
        if (year == null) {
            return ret(Constants.ERROR_SYNRULE_PARAM_WRONG);
        }
        PathMappingDao pathDao = factory().getPathMappingDao();
        // Revert records filter on srcPathId rather than ArchiveRecord's mappingId.
        if (!findsSrcPath(pathDao, param.getSrcPath(), param::setSrcPathId)) {
            return listReply(0, new JSONArray());
        }
        RevertRecordDao dao = factory().getRevertRecordDao(year);
        List<RevertRecord> records = dao.getList(param);
        Map<Integer, PathMapping> cache = new HashMap<>();
        for (RevertRecord record : records) {
            record.setSrcPath(path(pathDao, cache, record.getSrcPathId(), false));
            // Only paths are filled here; revert records get no storage uuids.
            record.setDestPath(path(pathDao, cache, record.getDestPathId(), false));
        }
        return listReply(dao.getCountByParam(param), records);
    }

    /**
     * The bytes the v1 rules read since the last report, as the traffic sent to the control centre
     * each minute (Base64 JSON; empty without rules): "traffic" for sync, "downTraffic" for
     * download rules.
     */
    public static JSONObject hostTraffic(JSONObject params) {
        JSONObject reply = ret(0);
        // Both strings are built from the live task lists of the two managers.
        reply.put("traffic", DtoSqliteLogger.buildTrafficStr(SyncTaskManager.getInstance().getTasks()));
        reply.put("downTraffic", DtoSqliteLogger.buildDownTrafficStr(DownloadManager.getInstance().getTasks()));
        return reply;
    }

    /**
     * params are BackupRecordParam's (page, rows); answered from es.conf's Elasticsearch, 8894
     * without one.
     */
    public static JSONObject backupRecords(JSONObject params) {
        Map<String, String> esMap = EsConfig.getEsMap();
        if (esMap == null) {
            return ret(Constants.ERROR_ES_CONFFILE_NONEXIST);
        }
        BackupRecordParam param = params.toJavaObject(BackupRecordParam.class);
        // A new DAO is built from the config map on every call, for the count and then the page.
        EsBackUpRecordDao dao = new EsBackUpRecordDao(esMap);
        JSONObject reply = listReply(dao.searchCount(param), dao.fuzzySearch(param));
        // Closed after both queries and before the reply is returned, so no client outlives the
        // request.
        dao.closeClient();
        return reply;
    }

    /**
     * The backup time points of params.ruleId, or of every rule without one; answered from
     * esHistory.conf's Elasticsearch, 8894 without one.
     */
    public static JSONObject recoveryTimePoints(JSONObject params) {
        Map<String, String> esMap = EsConfig.getEsHistorymap();
        if (esMap == null) {
            return ret(Constants.ERROR_ES_CONFFILE_NONEXIST);
        }
        EsTimePointDao dao = new EsTimePointDao(esMap);
        JSONObject reply = ret(0);
        String ruleId = params.getString("ruleId");
        if (StringUtils.isBlank(ruleId)) {
            reply.put("data", JSON.toJSON(dao.getAllTimePoints()));
        } else {
            BackupTimes times = dao.getTimePoint(ruleId);
            // The stored time points are one comma-joined string, split into an array, so "a,b"
            // becomes ["a","b"]. A rule with no record gets an empty array.
            reply.put("data", times == null ? new JSONArray() : JSON.toJSON(times.getTimePoint().split(",")));
        }
        dao.closeClient();
        return reply;
    }
}
