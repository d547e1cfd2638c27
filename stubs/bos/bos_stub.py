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
import hashlib
import json
import os
import shutil
import sys
import threading
import time
import uuid
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

META = "x-bce-meta-"
LOCK = threading.Lock()
ROOT = "."
ACCESS_KEY = ""


def encode_key(key):
    """File name of an object key: percent-encoded, never starting with a dot."""
    name = quote(key, safe="")
    return "%2E" + name[1:] if name.startswith(".") else name


def iso_time(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(ts))


def list_entries(keys, prefix, marker, delimiter, max_keys):
    """S3-style listing of sorted keys: (objects, common prefixes, truncated, next marker)."""
    objects, prefixes, last = [], [], None
    for key in keys:
        if not key.startswith(prefix) or key <= marker:
            continue
        entry = key
        if delimiter:
            cut = key.find(delimiter, len(prefix))
            if cut >= 0:
                entry = key[:cut + len(delimiter)]
                if entry <= marker or (prefixes and prefixes[-1] == entry):
                    continue
        if len(objects) + len(prefixes) == max_keys:
            return objects, prefixes, True, last
        if entry == key:
            objects.append(key)
        else:
            prefixes.append(entry)
        last = entry
    return objects, prefixes, False, None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "BOS-standin"

    def log_message(self, fmt, *args):
        pass

    # ---- plumbing ----
    def reply(self, status, body=b"", headers=None, head=False):
        headers = headers or {}
        self.send_response(status)
        self.send_header("x-bce-request-id", str(uuid.uuid4()))
        for name, value in headers.items():
            self.send_header(name, value)
        if body and "Content-Type" not in headers:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        if "Content-Length" not in headers:
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body and not head:
            self.wfile.write(body)

    def json(self, status, value):
        self.reply(status, json.dumps(value).encode())

    def error(self, status, code, message):
        if self.command == "HEAD":
            return self.reply(status)
        self.json(status, {"code": code, "message": message, "requestId": str(uuid.uuid4())})

    def body(self):
        """The request body, sent with Content-Length or chunked."""
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def bucket_dir(self, bucket):
        return os.path.join(ROOT, bucket)

    def paths(self, bucket, key):
        name = encode_key(key)
        return os.path.join(ROOT, bucket, name), os.path.join(ROOT, bucket, "." + name + ".json")

    def read_meta(self, bucket, key):
        data, meta = self.paths(bucket, key)
        if not os.path.isfile(data):
            return None
        with open(meta) as f:
            return json.load(f)

    def request_headers(self):
        """Content type and user metadata of a put, initiate or replacing copy."""
        meta = {k.lower(): v for k, v in self.headers.items() if k.lower().startswith(META)}
        return {"content_type": self.headers.get("Content-Type") or "application/octet-stream",
                "user": meta}

    def store(self, bucket, key, data_file, info, etag):
        data, meta = self.paths(bucket, key)
        os.replace(data_file, data)
        info = dict(info, etag=etag, mtime=time.time())
        with open(meta, "w") as f:
            json.dump(info, f)
        return info

    def staging_file(self):
        os.makedirs(os.path.join(ROOT, ".uploads"), exist_ok=True)
        return os.path.join(ROOT, ".uploads", uuid.uuid4().hex)

    # ---- dispatch ----
    def handle_any(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        auth = self.headers.get("Authorization", "").split("/")
        if len(auth) < 2 or auth[0] != "bce-auth-v1" or auth[1] != ACCESS_KEY:
            self.body()
            return self.error(403, "InvalidAccessKeyId", "The access key id you provided does not exist.")
        path = unquote(url.path)
        if not path.startswith("/v1/") and path != "/v1":
            self.body()
            return self.error(501, "NotImplemented", "Only path-style /v1/ requests are answered.")
        parts = path[4:].split("/", 1)
        bucket, key = parts[0], (parts[1] if len(parts) > 1 else "")
        with LOCK:
            if not bucket:
                if self.command == "GET":
                    return self.list_buckets()
            elif not os.path.isdir(self.bucket_dir(bucket)):
                self.body()
                return self.error(404, "NoSuchBucket", "The specified bucket does not exist.")
            elif not key:
                if self.command == "GET":
                    return self.list_objects(bucket, q)
            elif self.command == "PUT" and "uploadId" in q:
                return self.upload_part(q)
            elif self.command == "PUT" and "x-bce-copy-source" in self.headers:
                return self.copy_object(bucket, key)
            elif self.command == "PUT":
                return self.put_object(bucket, key)
            elif self.command in ("GET", "HEAD"):
                return self.get_object(bucket, key)
            elif self.command == "DELETE" and "uploadId" in q:
                return self.abort(q)
            elif self.command == "DELETE":
                return self.delete_object(bucket, key)
            elif self.command == "POST" and "uploads" in q:
                return self.initiate(bucket, key)
            elif self.command == "POST" and "uploadId" in q:
                return self.complete(bucket, key, q)
            self.body()
            self.error(501, "NotImplemented", "This stand-in does not answer this call.")

    do_GET = do_PUT = do_POST = do_DELETE = do_HEAD = handle_any

    # ---- buckets ----
    def list_buckets(self):
        buckets = []
        for name in sorted(os.listdir(ROOT)):
            path = os.path.join(ROOT, name)
            if os.path.isdir(path) and not name.startswith("."):
                buckets.append({"name": name, "location": "bos-standin",
                                "creationDate": iso_time(os.path.getmtime(path))})
        self.json(200, {"owner": {"id": ACCESS_KEY, "displayName": ACCESS_KEY}, "buckets": buckets})

    def list_objects(self, bucket, q):
        keys = sorted(unquote(n) for n in os.listdir(self.bucket_dir(bucket)) if not n.startswith("."))
        prefix, marker, delimiter = q.get("prefix", ""), q.get("marker", ""), q.get("delimiter", "")
        max_keys = int(q.get("maxKeys") or 1000)
        objects, prefixes, truncated, next_marker = list_entries(keys, prefix, marker, delimiter, max_keys)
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
    def put_object(self, bucket, key):
        tmp = self.staging_file()
        data = self.body()
        with open(tmp, "wb") as f:
            f.write(data)
        etag = hashlib.md5(data).hexdigest()
        self.store(bucket, key, tmp, self.request_headers(), etag)
        self.reply(200, headers={"ETag": '"%s"' % etag})

    def copy_object(self, bucket, key):
        self.body()
        source = unquote(self.headers["x-bce-copy-source"]).lstrip("/").split("/", 1)
        if len(source) < 2 or not os.path.isdir(self.bucket_dir(source[0])):
            return self.error(404, "NoSuchBucket", "The source bucket does not exist.")
        info = self.read_meta(source[0], source[1])
        if info is None:
            return self.error(404, "NoSuchKey", "The source object does not exist.")
        if (self.headers.get("x-bce-metadata-directive") or "copy").lower() == "replace":
            new_info = self.request_headers()
        else:
            new_info = {"content_type": info["content_type"], "user": info["user"]}
        tmp = self.staging_file()
        shutil.copyfile(self.paths(source[0], source[1])[0], tmp)
        stored = self.store(bucket, key, tmp, new_info, info["etag"])
        self.json(200, {"eTag": stored["etag"], "lastModified": iso_time(stored["mtime"])})

    def get_object(self, bucket, key):
        info = self.read_meta(bucket, key)
        if info is None:
            return self.error(404, "NoSuchKey", "The specified key does not exist.")
        with open(self.paths(bucket, key)[0], "rb") as f:
            data = f.read()
        headers = {"ETag": '"%s"' % info["etag"], "Last-Modified": formatdate(info["mtime"], usegmt=True),
                   "Content-Type": info["content_type"], "Content-Length": str(len(data)),
                   "x-bce-storage-class": "STANDARD"}
        headers.update(info["user"])
        head = self.command == "HEAD"
        self.reply(200, b"" if head else data, headers, head)

    def delete_object(self, bucket, key):
        if self.read_meta(bucket, key) is None:
            return self.error(404, "NoSuchKey", "The specified key does not exist.")
        for path in self.paths(bucket, key):
            os.remove(path)
        self.reply(204)

    # ---- multipart ----
    def upload_dir(self, upload_id):
        return os.path.join(ROOT, ".uploads", os.path.basename(upload_id))

    def initiate(self, bucket, key):
        self.body()
        upload_id = uuid.uuid4().hex
        os.makedirs(self.upload_dir(upload_id))
        with open(os.path.join(self.upload_dir(upload_id), "upload.json"), "w") as f:
            json.dump(self.request_headers(), f)
        self.json(200, {"bucket": bucket, "key": key, "uploadId": upload_id})

    def upload_part(self, q):
        data = self.body()
        folder = self.upload_dir(q["uploadId"])
        if not os.path.isdir(folder):
            return self.error(404, "NoSuchUpload", "The specified upload does not exist.")
        with open(os.path.join(folder, "part-%05d" % int(q["partNumber"])), "wb") as f:
            f.write(data)
        self.reply(200, headers={"ETag": '"%s"' % hashlib.md5(data).hexdigest()})

    def complete(self, bucket, key, q):
        body = self.body()
        folder = self.upload_dir(q["uploadId"])
        if not os.path.isdir(folder):
            return self.error(404, "NoSuchUpload", "The specified upload does not exist.")
        try:
            numbers = [int(p["partNumber"]) for p in json.loads(body)["parts"]]
        except (ValueError, KeyError, TypeError):
            return self.error(400, "MalformedJSON", "The JSON you provided was not well-formed.")
        tmp = os.path.join(folder, "object")
        digests = b""
        with open(tmp, "wb") as out:
            for number in numbers:
                part = os.path.join(folder, "part-%05d" % number)
                if not os.path.isfile(part):
                    return self.error(400, "InvalidPart", "Part %d was not uploaded." % number)
                with open(part, "rb") as f:
                    data = f.read()
                digests += hashlib.md5(data).digest()
                out.write(data)
        with open(os.path.join(folder, "upload.json")) as f:
            info = json.load(f)
        etag = hashlib.md5(digests).hexdigest()
        self.store(bucket, key, tmp, info, etag)
        shutil.rmtree(folder)
        self.json(200, {"location": "http://127.0.0.1/v1/%s/%s" % (bucket, quote(key)), "bucket": bucket,
                        "key": key, "eTag": etag})

    def abort(self, q):
        shutil.rmtree(self.upload_dir(q["uploadId"]), ignore_errors=True)
        self.reply(204)


def main():
    global ROOT, ACCESS_KEY
    parser = argparse.ArgumentParser(description="Baidu BOS stand-in (not the real service)")
    parser.add_argument("--dir", required=True, help="folder holding the buckets")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--access-key", required=True)
    parser.add_argument("--bucket", action="append", default=[], help="bucket to create at start")
    args = parser.parse_args()
    ROOT, ACCESS_KEY = os.path.abspath(args.dir), args.access_key
    os.makedirs(ROOT, exist_ok=True)
    for name in args.bucket:
        os.makedirs(os.path.join(ROOT, name), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == "__main__":
    main()
