CREATE TABLE IF NOT EXISTS dto_archive_record
(
    id                String,
    archive_year      Int32,
    source_host_name  Nullable(String),
    source_endpoint   Nullable(String),
    source_path       Nullable(String),
    target_bucket     Nullable(String),
    target_path       Nullable(String),
    target_endpoint   Nullable(String),
    target_access_key Nullable(String),
    sync_host_uuid    Nullable(String),
    sync_host_name    Nullable(String),
    sync_host_ip      Nullable(String),
    archive_time      Nullable(Int64),
    create_time       Nullable(Int64),
    modify_time       Nullable(Int64),
    delete_time       Nullable(Int64)
) ENGINE = MergeTree()
ORDER BY id
