/*
 * Answers read-only queries on results: per-rule file lists and counts, per-run exec results, and
 * the yearly archive and revert record databases. Each query first validates its params, throwing
 * the v2 exceptions that JsonRpcHandlerImpl maps to error codes, and then asks the matching DAO
 * singleton. A rule's table or a year's table may not exist yet; in that case every query answers
 * total 0 and an empty data array instead of querying it. The rule-file queries share fileType and
 * execId, which pick the table and run.
 */
package com.i2.dtov2.jsonrpc.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.param.Param;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.common.exception.ParamOutOfRangeException;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.OrphanFileDao;
import com.i2.dtov2.data.dao.RevertRecordDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.dao.SourceDateDao;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.rule.BaseRule;
import com.i2.util.TimeUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The v2 result queries on the rule databases (scan, orphan and exec results of a rule) and the
 * yearly archive and revert databases. Lists come as "data", with "total" where counted.
 */
public final class V2QueryCalls {
    /**
     * The file tables of a rule: orphan files, failed files, and the compared files that differed
     * or were missing on the target.
     */
    private static final List<String> FILE_TYPES = Arrays.asList("orphan", "fail", "diff", "miss");

    /**
     * The class has only static calls and is never instantiated.
     */
    private V2QueryCalls() {
    }

    /**
     * The rule of params.ruleId and the file type of params.type.
     */
    private static String fileType(JSONObject params) {
        // Called only to throw for a blank or unknown ruleId; the rule it returns is dropped.
        // BaseRule.class accepts both sync and download rules.
        V2RuleCalls.existing(params, BaseRule.class);
        String type = params.getString("type");
        // A missing type is null, which the list does not contain, so it is rejected the same way
        // as an unknown word such as "skip".
        if (!FILE_TYPES.contains(type)) {
            throw new ParamOutOfRangeException("type " + type);
        }
        return type;
    }

    /**
     * The run asked for: params.id, else the rule's last run (null without one).
     */
    private static Integer execId(String ruleId, JSONObject params) {
        if (params.containsKey("id")) {
            // An id given in the params is used as is; nothing checks that such a run exists, so
            // an unknown id simply finds no files.
            return params.getInteger("id");
        }
        // The table check comes first, so a rule that has never run gets null instead of a query
        // on a table that is not there.
        ExecResult last = ExecResultDao.getInstance().checkTableExists(ruleId)
                ? ExecResultDao.getInstance().getLastResultByRuleId(ruleId) : null;
        return last == null ? null : last.getId().intValue();
    }

    /**
     * params ruleId, type (orphan, fail, diff or miss), id (a run, the last one without it): the
     * number of files of that type, "total". Orphans are those of the last run.
     */
    public static JSON fileCount(JSONObject params) {
        String type = fileType(params);
        String ruleId = params.getString("ruleId");
        Integer execId = execId(ruleId, params);
        Integer total;
        // Orphans ignore the chosen run and are always counted for the rule's last run, so
        // params.id has no effect for this type.
        if ("orphan".equals(type)) {
            total = OrphanFileDao.getInstance().countByLastExecId(ruleId);
        } else if (execId == null) {
            total = 0;
        } else if ("fail".equals(type)) {
            total = ScanResultDao.getInstance().countFailFile(ruleId, execId);
        } else {
            total = ScanResultDao.getInstance().countByType(ruleId, type, execId);
        }
        JSONObject reply = V2RuleCalls.ret(0);
        reply.put("total", total);
        return reply;
    }

    /**
     * params as fileCount plus page (from 1) and rows (at least 10): one page of the files, each a
     * ScanResult (fileName, srcDir, destDir, sizes, times, checksums) or an OrphanFile (fileName,
     * dir).
     */
    public static JSON fileList(JSONObject params) {
        String type = fileType(params);
        String ruleId = params.getString("ruleId");
        Integer execId = execId(ruleId, params);
        // page and rows are read from the same params into Param, which supplies the offset of the
        // first row for the DAO.
        Param page = params.toJavaObject(Param.class);
        int offset = page.getPageStart();
        Object data;
        if ("orphan".equals(type)) {
            data = OrphanFileDao.getInstance().pageSelectByLastExecId(ruleId, offset, page.getRows());
        } else if (execId == null) {
            // No run: an empty "data" array, the same shape the DAO lists give.
            data = new JSONArray();
        } else if ("fail".equals(type)) {
            data = ScanResultDao.getInstance().pageSelectFailFile(offset, page.getRows(), ruleId, execId);
        } else {
            data = ScanResultDao.getInstance().pageSelectByType(type, offset, page.getRows(), ruleId, execId);
        }
        JSONObject reply = V2RuleCalls.ret(0);
        // JSON.toJSON turns the DAO's beans into JSON objects, so the reply carries their fields
        // and not their Java form.
        reply.put("data", JSON.toJSON(data));
        return reply;
    }

    /**
     * params ruleId, id (one run, optional): the rule's run results as
     * ExecResult.getResultJsonString writes them (without the rule's JSON), "total" runs.
     */
    public static JSON compareResults(JSONObject params) {
        // Fails with RuleNotExistsException before any table is read, so an unknown rule answers
        // ERROR_TASK_NOEXIST and not an empty list.
        String ruleId = V2RuleCalls.existing(params, BaseRule.class).getRuleId();
        ExecResultDao dao = ExecResultDao.getInstance();
        JSONArray data = new JSONArray();
        int total = 0;
        if (dao.checkTableExists(ruleId)) {
            String id = params.getString("id");
            // A blank id lists every run of the rule; otherwise only the run with that id is
            // listed.
            List<ExecResult> results = StringUtils.isBlank(id) ? dao.getListByRuleId(ruleId) : dao.getListById(ruleId, id);
            for (ExecResult result : results) {
                // Each result is parsed back from its JSON string, so "data" holds nested objects
                // rather than quoted strings.
                data.add(JSONObject.parseObject(result.getResultJsonString(false)));
            }
            // total always counts all runs of the rule, even when id narrows "data" to one; for
            // example 1 result of 12 runs gives total 12.
            total = dao.getCountByRuleId(ruleId);
        }
        JSONObject reply = V2RuleCalls.ret(0);
        reply.put("total", total);
        reply.put("data", data);
        return reply;
    }

    /**
     * The years that hold archive records, each with its first and last date.
     */
    public static JSON sourceDates(JSONObject params) {
        JSONObject reply = V2RuleCalls.ret(0);
        reply.put("data", JSON.toJSON(SourceDateDao.getInstance().getSourceDate()));
        return reply;
    }

    /**
     * The year of a record database: params.dataSource, this year when blank.
     */
    private static String year(String dataSource) {
        // Without a dataSource the current year is used, so a plain query reads this year's
        // records.
        if (StringUtils.isBlank(dataSource)) {
            return TimeUtil.getSysYear();
        }
        // Only digits pass, for example "2021"; a value such as "21a" throws
        // ParamOutOfRangeException and answers the sync-rule parameter code.
        if (!StringUtils.isNumeric(dataSource)) {
            throw new ParamOutOfRangeException("dataSource " + dataSource);
        }
        return dataSource;
    }

    /**
     * params are RecordParam's fields: dataSource (the year), srcPath and fileName (parts of
     * them), create/modify/delete time ranges, page, rows. Records carry their source and target
     * path ("bucket:/dir/") and storage uuid.
     */
    public static JSON archiveNotes(JSONObject params) {
        String year = year(params.getString("dataSource"));
        ArchiveRecordDao dao = ArchiveRecordDao.getInstance();
        JSONObject reply = V2RuleCalls.ret(0);
        // A year with no table answers total 0 and an empty list instead of an error.
        if (!dao.checkTableExists(year)) {
            reply.put("total", 0);
            reply.put("data", new JSONArray());
            return reply;
        }
        // the dao escapes the file name of the param it is given, so each query gets its own
        reply.put("total", dao.selectCountByParam(year, params.toJavaObject(RecordParam.class), 1));
        reply.put("data", JSON.toJSON(dao.listByParam(year, params.toJavaObject(RecordParam.class), 0)));
        return reply;
    }

    /**
     * params are RevertRecordParam's fields: dataSource (the year), srcPath, fileName,
     * revertBeginTime, revertEndTime, page, rows.
     */
    public static JSON revertRecords(JSONObject params) {
        RevertRecordParam param = params.toJavaObject(RevertRecordParam.class);
        // The checked year is written back into the param, so the table check and both DAO calls
        // all use the same year.
        param.setDataSource(year(param.getDataSource()));
        RevertRecordDao dao = RevertRecordDao.getInstance();
        JSONObject reply = V2RuleCalls.ret(0);
        if (!dao.checkTableExists(param.getDataSource())) {
            reply.put("total", 0);
            reply.put("data", new JSONArray());
            return reply;
        }
        reply.put("total", dao.getCountByParam(param));
        reply.put("data", JSON.toJSON(dao.getList(param)));
        return reply;
    }

    /**
     * The bytes the v2 rules have transferred in all, "traffic" (the licence counter).
     */
    public static JSON hostTraffic(JSONObject params) {
        JSONObject reply = V2RuleCalls.ret(0);
        // The counter is read through TranBytesUtil; the call's params are not used.
        reply.put("traffic", TranBytesUtil.getTranBytes());
        return reply;
    }
}
