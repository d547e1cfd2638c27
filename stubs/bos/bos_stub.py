#!/usr/bin/env python3
"""Baidu BOS stand-in (for local testing only; this is NOT the real Baidu BOS service).

A stand-in for a BOS endpoint, answering only the HTTP calls that the agent's BosOperator (v1)
and BosStorageOperator (v2) make through bce-java-sdk 0.10.300 in path style
(http://HOST:PORT/v1/bucket/key). It listens on loopback over plain HTTP. Python 3 standard
library only.

Objects are real files: each sub-folder of --dir is a bucket, each object is the file
DIR/<bucket>/<key, percent-encoded>, and its headers (content type, x-bce-meta-*) are kept beside
it in DIR/<bucket>/.<encoded key>.json. Multipart uploads are staged in DIR/.uploads/<upload id>/.
--bucket NAME creates a bucket folder at start.

Requests must carry "Authorization: bce-auth-v1/<access key>/..." with the --access-key given;
signatures are not verified. Replies are JSON, as BOS sends them.

Calls answered:
  GET    /v1/                         list buckets
  GET    /v1/b                        list objects (prefix, marker, delimiter, maxKeys)
  PUT    /v1/b/k                      put object (Content-Type, x-bce-meta-*)
  PUT    /v1/b/k + x-bce-copy-source  copy object (x-bce-metadata-directive replace takes the new
                                      headers, copy keeps the source's)
  GET|HEAD /v1/b/k                    get or head object
  DELETE /v1/b/k                      delete object
  POST   /v1/b/k?uploads              initiate multipart upload
  PUT    /v1/b/k?partNumber=N&uploadId=U   upload part
  POST   /v1/b/k?uploadId=U           complete multipart upload ({"parts": [...]} in that order)
  DELETE /v1/b/k?uploadId=U           abort multipart upload
Errors come back as BOS JSON ({"code": "NoSuchKey", "message": ..., "requestId": ...}):
NoSuchBucket, NoSuchKey, NoSuchUpload (404), InvalidAccessKeyId (403), InvalidPart,
MalformedJSON (400), NotImplemented (501). HEAD errors have no body.

Start:  python3 bos_stub.py --dir /tmp/bos --port 0 --access-key AK --bucket bkt
It prints "listening on http://127.0.0.1:PORT" once it is ready (--port 0 picks a free port).
"""

import argparse
import json
import os
import sys
import time
import uuid
from urllib.parse import quote

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import BucketHandler, folders, list_entries, serve, store_args  # noqa: E402

ACCESS_KEY = ""


def iso_time(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(ts))


class Handler(BucketHandler):
    server_version = "BOS-standin"
    content_type = "application/json; charset=utf-8"
    prefix = "x-bce-"

    # ---- plumbing ----
    def base_headers(self):
        return {"x-bce-request-id": str(uuid.uuid4())}

    def json(self, status, value):
        self.reply(status, json.dumps(value).encode())

    def error(self, status, code, message):
        if self.command == "HEAD":
            return self.reply(status)
        self.json(status, {"code": code, "message": message, "requestId": str(uuid.uuid4())})

    def object_headers(self, info):
        return {"x-bce-storage-class": "STANDARD"}

    # ---- dispatch ----
    def handle_any(self):
        self.body()
        path, q = self.target()
        auth = self.headers.get("Authorization", "").split("/")
        if len(auth) < 2 or auth[0] != "bce-auth-v1" or auth[1] != ACCESS_KEY:
            return self.error(403, "InvalidAccessKeyId", "The access key id you provided does not exist.")
        if not path.startswith("/v1/") and path != "/v1":
            return self.error(501, "NotImplemented", "Only path-style /v1/ requests are answered.")
        bucket, _, key = path[4:].partition("/")
        self.dispatch(bucket, key, q)

    do_GET = do_PUT = do_POST = do_DELETE = do_HEAD = handle_any

    # ---- buckets ----
    def list_buckets(self):
        buckets = [{"name": name, "location": "bos-standin",
                    "creationDate": iso_time(os.path.getmtime(self.bucket_dir(name)))} for name in folders(self.root)]
        self.json(200, {"owner": {"id": ACCESS_KEY, "displayName": ACCESS_KEY}, "buckets": buckets})

    def list_objects(self, bucket, q):
        prefix, marker, delimiter = q.get("prefix", ""), q.get("marker", ""), q.get("delimiter", "")
        max_keys = int(q.get("maxKeys") or 1000)
        objects, prefixes, truncated, next_marker = list_entries(self.keys(bucket), prefix, marker, delimiter,
                                                                 max_keys)
        contents = []
        for key in objects:
            info = self.read_meta(bucket, key)
            contents.append({"key": key, "lastModified": iso_time(info["mtime"]), "eTag": info["etag"],
                             "size": os.path.getsize(self.paths(bucket, key)[0]), "storageClass": "STANDARD",
                             "owner": {"id": ACCESS_KEY, "displayName": ACCESS_KEY}})
        result = {"name": bucket, "prefix": prefix, "delimiter": delimiter, "marker": marker,
                  "maxKeys": max_keys, "isTruncated": truncated, "contents": contents,
                  "commonPrefixes": [{"prefix": p} for p in prefixes]}
        if truncated:
            result["nextMarker"] = next_marker
        self.json(200, result)

    # ---- objects ----
    def copy_object(self, bucket, key):
        stored = self.copy(bucket, key)
        if stored:
            self.json(200, {"eTag": stored["etag"], "lastModified": iso_time(stored["mtime"])})

    def delete_object(self, bucket, key):
        if self.read_meta(bucket, key) is None:
            return self.error(404, "NoSuchKey", "The specified key does not exist.")
        for path in self.paths(bucket, key):
            os.remove(path)
        self.reply(204)

    # ---- multipart ----
    def initiate(self, bucket, key):
        self.json(200, {"bucket": bucket, "key": key, "uploadId": self.new_upload()})

    def complete(self, bucket, key, q):
        folder = self.upload_folder(q)
        if not folder:
            return
        try:
            numbers = [int(p["partNumber"]) for p in json.loads(self.body())["parts"]]
        except (ValueError, KeyError, TypeError):
            return self.error(400, "MalformedJSON", "The JSON you provided was not well-formed.")
        etag = self.join_parts(bucket, key, folder, numbers)
        if etag:
            self.json(200, {"location": "http://127.0.0.1/v1/%s/%s" % (bucket, quote(key)), "bucket": bucket,
                            "key": key, "eTag": etag})


def main():
    global ACCESS_KEY
    parser = argparse.ArgumentParser(description="Baidu BOS stand-in (not the real service)")
    parser.add_argument("--access-key", required=True)
    args = store_args(parser, "bucket")
    Handler.root, ACCESS_KEY = args.dir, args.access_key
    serve(Handler, args.port)


if __name__ == "__main__":
    main()
