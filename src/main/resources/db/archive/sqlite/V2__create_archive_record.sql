-- archive_record_<year> database: ArchiveRecordMapper (sqlite statements). mapping_id and
-- dest_mapping_id are read by its selectCountByParam/getListByParam filters and written by
-- the v1 SqliteArchiveRecordDao, which uses a file of the same name.
CREATE TABLE IF NOT EXISTS archive_record (
    id               INTEGER PRIMARY KEY AUTOINCREMENT,
    src_path         TEXT,
    dest_path        TEXT,
    file_name        VARCHAR(64),
    after_name       VARCHAR(64),
    file_create_time INTEGER DEFAULT 0,
    file_modify_time INTEGER DEFAULT 0,
    file_delete_time INTEGER DEFAULT 0,
    src_sto_uuid     VARCHAR(64),
    dest_sto_uuid    VARCHAR(64),
    mapping_id       INTEGER DEFAULT 0,
    dest_mapping_id  INTEGER DEFAULT 0
);
