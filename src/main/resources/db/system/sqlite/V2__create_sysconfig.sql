-- sysconfig database (MybatisUtil.getSysConfDbPath): key/value pairs of SysConfigMapper.
-- Same layout as the v1 SqliteSysConfigDao table of the same name.
CREATE TABLE IF NOT EXISTS sysconfig (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    config_name  TEXT,
    config_value TEXT
);
