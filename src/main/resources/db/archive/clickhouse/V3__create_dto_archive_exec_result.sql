CREATE TABLE IF NOT EXISTS dto_archive_exec_result
(
    id                    String,
    source_host_name      Nullable(String),
    source_endpoint       Nullable(String),
    sync_host_uuid        Nullable(String),
    sync_host_name        Nullable(String),
    archive_file_count    Nullable(Int64),
    archive_success_count Nullable(Int64),
    exec_time             Nullable(Int64),
    exec_result           Nullable(Int8)
) ENGINE = MergeTree()
ORDER BY id
