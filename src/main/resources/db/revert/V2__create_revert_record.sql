-- revert_record_<year> database: RevertRecordMapper (sqlite statements). batchInsert writes
-- src_path/dest_path; insert and the getCountByParam/getList filters use src_path_id and
-- dest_path_id, as does the v1 SqliteRevertRecordDao, which uses a file of the same name.
CREATE TABLE IF NOT EXISTS revert_record (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    file_name    TEXT,
    src_path     TEXT,
    dest_path    TEXT,
    src_path_id  INTEGER DEFAULT 0,
    dest_path_id INTEGER DEFAULT 0,
    after_name   TEXT,
    revert_time  INTEGER DEFAULT 0,
    result       INTEGER DEFAULT 0,
    reason       VARCHAR(64),
    pid          INTEGER
);
