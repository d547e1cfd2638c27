#!/usr/bin/env python3
"""Aliyun OSS stand-in (for local testing only; this is NOT the real Aliyun OSS service).

A stand-in for an OSS endpoint, answering only the HTTP calls that the agent's OssOperator (v1)
and OssStorageOperator (v2) make through aliyun-sdk-oss 3.17.4. It listens on loopback over plain
HTTP. Python 3 standard library only.

Objects are real files: each sub-folder of --dir is a bucket, each object is the file
DIR/<bucket>/<key, percent-encoded>, and its headers (content type, x-oss-meta-*) are kept beside
it in DIR/<bucket>/.<encoded key>.json. Multipart uploads are staged in DIR/.uploads/<upload id>/.
--bucket NAME creates a bucket folder at start.

The SDK talks path-style (/bucket/key) when the endpoint is an IP address, so point the agent at
http://127.0.0.1:PORT. Requests must carry "Authorization: OSS <access key>:<signature>" with the
--access-key given; signatures are not verified.

Calls answered:
  GET    /                          list buckets
  GET    /b                         list objects (prefix, marker, delimiter, max-keys)
  PUT    /b/k                       put object (Content-Type, x-oss-meta-*)
  PUT    /b/k + x-oss-copy-source   copy object (x-oss-metadata-directive REPLACE takes the new
                                    headers, else the source's are kept)
  GET|HEAD /b/k                     get or head object (HEAD /b/k?objectMeta too)
  DELETE /b/k                       delete object
  POST   /b/k?uploads               initiate multipart upload
  PUT    /b/k?partNumber=N&uploadId=U   upload part
  POST   /b/k?uploadId=U            complete multipart upload (parts in the XML body's order)
  DELETE /b/k?uploadId=U            abort multipart upload
Errors come back as OSS XML (<Error><Code>NoSuchKey</Code>...): NoSuchBucket, NoSuchKey,
NoSuchUpload (404), InvalidAccessKeyId (403), InvalidPart, MalformedXML (400), NotImplemented (501).

Start:  python3 oss_stub.py --dir /tmp/oss --port 0 --access-key AK --bucket bkt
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
import xml.etree.ElementTree as ET
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit
from xml.sax.saxutils import escape

META = "x-oss-meta-"
LOCK = threading.Lock()
ROOT = "."
ACCESS_KEY = ""


def encode_key(key):
    """File name of an object key: percent-encoded, never starting with a dot."""
    name = quote(key, safe="")
    return "%2E" + name[1:] if name.startswith(".") else name


def iso_time(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime(ts))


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
    server_version = "OSS-standin"

    def log_message(self, fmt, *args):
        pass

    # ---- plumbing ----
    def reply(self, status, body=b"", headers=None, head=False):
        self.send_response(status)
        self.send_header("x-oss-request-id", uuid.uuid4().hex)
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        if body and "Content-Type" not in (headers or {}):
            self.send_header("Content-Type", "application/xml")
        if "Content-Length" not in (headers or {}):
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body and not head:
            self.wfile.write(body)

    def error(self, status, code, message):
        body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>%s</Code><Message>%s</Message>"
                "<RequestId>%s</RequestId><HostId>127.0.0.1</HostId></Error>"
                % (code, escape(message), uuid.uuid4().hex)).encode()
        if self.command == "HEAD":
            self.reply(status)
        else:
            self.reply(status, body)

    def body(self):
        """The request body, sent with Content-Length or chunked (the SDK chunks empty bodies)."""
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

    def xml(self, status, text):
        self.reply(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).encode())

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

    def object_headers(self, info, size):
        headers = {"ETag": '"%s"' % info["etag"], "Last-Modified": formatdate(info["mtime"], usegmt=True),
                   "Content-Type": info["content_type"], "Content-Length": str(size),
                   "x-oss-object-type": "Multipart" if "-" in info["etag"] else "Normal",
                   "x-oss-storage-class": "Standard"}
        for name, value in info["user"].items():
            headers[name] = value
        return headers

    # ---- dispatch ----
    def handle_any(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        q = {k: v[0] for k, v in query.items()}
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("OSS ") or auth[4:].split(":", 1)[0] != ACCESS_KEY:
            self.body()
            return self.error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist.")
        parts = unquote(url.path).lstrip("/").split("/", 1)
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
            elif self.command == "PUT" and "x-oss-copy-source" in self.headers:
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
        items = []
        for name in sorted(os.listdir(ROOT)):
            path = os.path.join(ROOT, name)
            if os.path.isdir(path) and not name.startswith("."):
                items.append("<Bucket><CreationDate>%s</CreationDate><ExtranetEndpoint>127.0.0.1</ExtranetEndpoint>"
                             "<IntranetEndpoint>127.0.0.1</IntranetEndpoint><Location>oss-standin</Location>"
                             "<Name>%s</Name><StorageClass>Standard</StorageClass></Bucket>"
                             % (iso_time(os.path.getmtime(path)), escape(name)))
        self.xml(200, "<ListAllMyBucketsResult><Owner><ID>%s</ID><DisplayName>%s</DisplayName></Owner>"
                 "<Buckets>%s</Buckets></ListAllMyBucketsResult>"
                 % (escape(ACCESS_KEY), escape(ACCESS_KEY), "".join(items)))

    def list_objects(self, bucket, q):
        keys = sorted(unquote(n) for n in os.listdir(self.bucket_dir(bucket)) if not n.startswith("."))
        prefix, marker, delimiter = q.get("prefix", ""), q.get("marker", ""), q.get("delimiter", "")
        max_keys = int(q.get("max-keys") or 100)
        objects, prefixes, truncated, next_marker = list_entries(keys, prefix, marker, delimiter, max_keys)
        out = ["<ListBucketResult><Name>%s</Name><Prefix>%s</Prefix><Marker>%s</Marker><MaxKeys>%d</MaxKeys>"
               "<Delimiter>%s</Delimiter><IsTruncated>%s</IsTruncated>"
               % (escape(bucket), escape(prefix), escape(marker), max_keys, escape(delimiter),
                  "true" if truncated else "false")]
        if truncated:
            out.append("<NextMarker>%s</NextMarker>" % escape(next_marker))
        for key in objects:
            info = self.read_meta(bucket, key)
            out.append("<Contents><Key>%s</Key><LastModified>%s</LastModified><ETag>\"%s\"</ETag><Type>Normal</Type>"
                       "<Size>%d</Size><StorageClass>Standard</StorageClass><Owner><ID>%s</ID>"
                       "<DisplayName>%s</DisplayName></Owner></Contents>"
                       % (escape(key), iso_time(info["mtime"]), info["etag"],
                          os.path.getsize(self.paths(bucket, key)[0]), escape(ACCESS_KEY), escape(ACCESS_KEY)))
        for p in prefixes:
            out.append("<CommonPrefixes><Prefix>%s</Prefix></CommonPrefixes>" % escape(p))
        out.append("</ListBucketResult>")
        self.xml(200, "".join(out))

    # ---- objects ----
    def put_object(self, bucket, key):
        tmp = os.path.join(ROOT, ".uploads", uuid.uuid4().hex)
        os.makedirs(os.path.dirname(tmp), exist_ok=True)
        data = self.body()
        with open(tmp, "wb") as f:
            f.write(data)
        etag = hashlib.md5(data).hexdigest().upper()
        self.store(bucket, key, tmp, self.request_headers(), etag)
        self.reply(200, headers={"ETag": '"%s"' % etag})

    def copy_object(self, bucket, key):
        self.body()
        source = unquote(self.headers["x-oss-copy-source"]).lstrip("/").split("/", 1)
        if len(source) < 2 or not os.path.isdir(self.bucket_dir(source[0])):
            return self.error(404, "NoSuchBucket", "The source bucket does not exist.")
        info = self.read_meta(source[0], source[1])
        if info is None:
            return self.error(404, "NoSuchKey", "The source object does not exist.")
        if (self.headers.get("x-oss-metadata-directive") or "COPY").upper() == "REPLACE":
            new_info = self.request_headers()
        else:
            new_info = {"content_type": info["content_type"], "user": info["user"]}
        tmp = os.path.join(ROOT, ".uploads", uuid.uuid4().hex)
        os.makedirs(os.path.dirname(tmp), exist_ok=True)
        shutil.copyfile(self.paths(source[0], source[1])[0], tmp)
        stored = self.store(bucket, key, tmp, new_info, info["etag"])
        self.xml(200, "<CopyObjectResult><ETag>\"%s\"</ETag><LastModified>%s</LastModified></CopyObjectResult>"
                 % (stored["etag"], iso_time(stored["mtime"])))

    def get_object(self, bucket, key):
        info = self.read_meta(bucket, key)
        if info is None:
            return self.error(404, "NoSuchKey", "The specified key does not exist.")
        path = self.paths(bucket, key)[0]
        with open(path, "rb") as f:
            data = f.read()
        head = self.command == "HEAD"
        self.reply(200, b"" if head else data, self.object_headers(info, len(data)), head)

    def delete_object(self, bucket, key):
        for path in self.paths(bucket, key):
            if os.path.exists(path):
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
        self.xml(200, "<InitiateMultipartUploadResult><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s</UploadId>"
                 "</InitiateMultipartUploadResult>" % (escape(bucket), escape(key), upload_id))

    def upload_part(self, q):
        data = self.body()
        folder = self.upload_dir(q["uploadId"])
        if not os.path.isdir(folder):
            return self.error(404, "NoSuchUpload", "The specified upload does not exist.")
        with open(os.path.join(folder, "part-%05d" % int(q["partNumber"])), "wb") as f:
            f.write(data)
        self.reply(200, headers={"ETag": '"%s"' % hashlib.md5(data).hexdigest().upper()})

    def complete(self, bucket, key, q):
        body = self.body()
        folder = self.upload_dir(q["uploadId"])
        if not os.path.isdir(folder):
            return self.error(404, "NoSuchUpload", "The specified upload does not exist.")
        try:
            numbers = [int(p.findtext("PartNumber")) for p in ET.fromstring(body).iter("Part")]
        except (ET.ParseError, TypeError, ValueError):
            return self.error(400, "MalformedXML", "The XML you provided was not well-formed.")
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
        etag = "%s-%d" % (hashlib.md5(digests).hexdigest().upper(), len(numbers))
        self.store(bucket, key, tmp, info, etag)
        shutil.rmtree(folder)
        self.xml(200, "<CompleteMultipartUploadResult><Location>http://127.0.0.1/%s/%s</Location>"
                 "<Bucket>%s</Bucket><Key>%s</Key><ETag>\"%s\"</ETag></CompleteMultipartUploadResult>"
                 % (escape(bucket), escape(quote(key)), escape(bucket), escape(key), etag))

    def abort(self, q):
        shutil.rmtree(self.upload_dir(q["uploadId"]), ignore_errors=True)
        self.reply(204)


def main():
    global ROOT, ACCESS_KEY
    parser = argparse.ArgumentParser(description="Aliyun OSS stand-in (not the real service)")
    parser.add_argument("--dir", required=True, help="folder holding the buckets")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--access-key", required=True)
    parser.add_argument("--bucket", action="append", default=[], help="bucket to create at start")
    args = parser.parse_args()
    ROOT, ACCESS_KEY = os.path.abspath(args.dir), args.access_key
    for name in args.bucket:
        os.makedirs(os.path.join(ROOT, name), exist_ok=True)
    os.makedirs(ROOT, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == "__main__":
    main()
