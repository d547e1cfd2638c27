-- bucket_message database: BucketMessageMapper (same layout as v1 SqliteBucketMessageDao).
CREATE TABLE IF NOT EXISTS bucket_message (
    id   INTEGER PRIMARY KEY AUTOINCREMENT,
    pid  INTEGER,
    name VARCHAR(255),
    uuid VARCHAR(64)
);
