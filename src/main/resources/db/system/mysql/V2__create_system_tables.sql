-- syncdb_type=mysql: MybatisUtil.initSysConfigDB migrates only this location, in the database
-- named by syncdb_name. Every dtov2 DAO then shares that database; the tables below are the
-- ones no DAO creates itself under mysql (path_mapping, the yearly archive/revert tables and
-- the per-rule t_*_<ruleId> tables are created by their DAOs).

CREATE TABLE IF NOT EXISTS sysconfig (
    id           INT NOT NULL AUTO_INCREMENT,
    config_name  VARCHAR(255),
    config_value TEXT,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS storage_message (
    id           INT NOT NULL AUTO_INCREMENT,
    uuid         VARCHAR(64),
    url          VARCHAR(255),
    access_key   VARCHAR(255),
    secret_key   VARCHAR(200),
    part_size    INT,
    storage_type VARCHAR(20),
    remote_path  VARCHAR(255),
    signer       TEXT,
    region       TEXT,
    style        TEXT,
    ssl_verify   CHAR(6),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS bucket_message (
    id   INT NOT NULL AUTO_INCREMENT,
    pid  INT,
    name VARCHAR(255),
    uuid VARCHAR(64),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS source_date (
    year       VARCHAR(16),
    begin_date BIGINT,
    end_date   BIGINT
);
