-- One sqlite file per rule (MybatisUtil.buildRuleDbPath). The sqlite statements of MetaMapper,
-- DirMapper, ExecResultMapper, ScanResultMapper and OrphanFileMapper use these fixed names.

CREATE TABLE IF NOT EXISTS t_meta (
    id    INTEGER PRIMARY KEY AUTOINCREMENT,
    type  INTEGER NOT NULL,
    value TEXT
);

CREATE TABLE IF NOT EXISTS t_dir (
    id       INTEGER PRIMARY KEY AUTOINCREMENT,
    dir_path TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS t_exec_result (
    id              INTEGER PRIMARY KEY AUTOINCREMENT,
    diff_count      INTEGER,
    miss_count      INTEGER,
    skip_count      INTEGER,
    total_count     INTEGER,
    tran_count      INTEGER,
    fail_count      INTEGER,
    tran_bytes      INTEGER,
    skip_bytes      INTEGER,
    total_bytes     INTEGER,
    start_time      INTEGER,
    finish_time     INTEGER,
    stop_reason     INTEGER,
    rule_id         CHAR(36),
    detail_id       CHAR(36),
    json_str        TEXT,
    dir_map         TEXT,
    ex_dir          TEXT,
    log_scan_time   INTEGER,
    last_start_time INTEGER
);

CREATE TABLE IF NOT EXISTS t_scan_result (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    file_name        TEXT NOT NULL,
    src_dir_id       INTEGER NOT NULL,
    dest_dir_id      INTEGER,
    type             INTEGER NOT NULL,
    exec_id          INTEGER NOT NULL,
    failed           INTEGER,
    src_checksum     CHAR(128),
    dest_checksum    CHAR(128),
    tran_time        INTEGER,
    src_modify_time  INTEGER,
    dest_modify_time INTEGER,
    src_size         INTEGER,
    dest_size        INTEGER,
    src_dir          TEXT,
    dest_dir         TEXT
);

CREATE TABLE IF NOT EXISTS t_orphan_file (
    id        INTEGER PRIMARY KEY AUTOINCREMENT,
    file_name TEXT NOT NULL,
    exec_id   INTEGER NOT NULL,
    dir       TEXT NOT NULL,
    deleted   INTEGER
);
