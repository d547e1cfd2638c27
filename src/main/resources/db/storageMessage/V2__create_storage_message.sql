-- storage_message database: used by dtov2 StorageMessageMapper and by v1 SqliteStorageDao,
-- which both migrate this location. Layout of StorageMessageMapper.createTable, with uuid
-- as text (StorageConfig.stoUuid and the v1 map value are strings).
CREATE TABLE IF NOT EXISTS storage_message (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    uuid         VARCHAR(64),
    url          VARCHAR(255),
    access_key   VARCHAR(255),
    secret_key   VARCHAR(200),
    part_size    INTEGER,
    storage_type VARCHAR(20),
    remote_path  VARCHAR(255),
    signer       TEXT,
    region       TEXT,
    style        TEXT,
    ssl_verify   CHAR(6)
);
