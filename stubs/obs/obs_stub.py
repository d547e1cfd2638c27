#!/usr/bin/env python3
"""OBS stand-in (for local testing only; this is NOT the real Huawei OBS service).

A stand-in for an OBS endpoint, answering only the HTTP calls that the agent's ObsOperator makes
through esdk-obs-java-bundle 3.24.3. It listens on loopback over plain HTTP and keeps every bucket,
object and setting in memory; a restart starts empty. Python 3 standard library only.

The SDK talks path-style (/bucket/key) with S3-style (x-amz-*) headers and V2 signatures when the
endpoint is an IPv4 address, so point the agent at http://127.0.0.1:PORT. The Authorization header
must be present and well formed ("AWS ak:sig", "OBS ak:sig" or "AWS4-HMAC-SHA256 Credential=...");
signatures are not verified.

Calls answered:
  GET    /                         list buckets
  PUT    /b                        create bucket (optional x-amz-storage-class: the default class)
  HEAD   /b                        bucket metadata (x-default-storage-class)
  GET    /b                        list objects (prefix, delimiter, marker, max-keys)
  GET    /b?storageinfo            size and object count
  GET|PUT|DELETE /b?lifecycle      lifecycle configuration, kept as the XML the client sent
  PUT    /b?storagePolicy|storageClass   the bucket's default storage class
  GET|PUT /b?directcoldaccess      direct cold access status (Enabled/Disabled, default Disabled)
  PUT    /b/k                      put object (x-amz-meta-*, x-amz-storage-class, else the default)
  PUT    /b/k?metadata             set object metadata: storage class, user metadata
                                   (x-amz-metadata-directive REPLACE drops unset user metadata)
  GET|HEAD /b/k                    get (Range "bytes=a-b" too) or head object
  DELETE /b/k                      delete object
Errors come back as S3 XML (<Error><Code>NoSuchBucket</Code>...): NoSuchBucket, NoSuchKey,
NoSuchLifecycleConfiguration (404), BucketAlreadyOwnedByYou (409), AccessDenied (403),
MalformedXML, InvalidStorageClass (400), NotImplemented (501) for anything else.

Start:  python3 obs_stub.py --port 0
It prints "listening on http://127.0.0.1:PORT" once it is ready (--port 0 picks a free port).
"""

import argparse
import hashlib
import re
import sys
import threading
import time
import uuid
import xml.etree.ElementTree as ET
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape

AUTH = re.compile(r"^(AWS|OBS) [^:\s]+:\S+$|^AWS4-HMAC-SHA256 Credential=\S+")
# The storage class names the SDK sends in V2 mode, and their OBS names.
STORAGE_CLASSES = {"STANDARD": "STANDARD", "STANDARD_IA": "STANDARD_IA", "WARM": "STANDARD_IA",
                   "GLACIER": "GLACIER", "COLD": "GLACIER", "DEEP_ARCHIVE": "DEEP_ARCHIVE"}
META = "x-amz-meta-"

LOCK = threading.Lock()
BUCKETS = {}  # name -> Bucket


class Bucket:
    def __init__(self, name, storage_class):
        self.name = name
        self.created = time.time()
        self.storage_class = storage_class
        self.lifecycle = None  # the XML bytes of the last PUT ?lifecycle
        self.cold_access = "Disabled"
        self.objects = {}  # key -> Obj


class Obj:
    def __init__(self, data, content_type, meta, storage_class):
        self.data = data
        self.content_type = content_type
        self.meta = meta
        self.storage_class = storage_class
        self.etag = '"%s"' % hashlib.md5(data).hexdigest()
        self.modified = time.time()


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime(t))


def xml_doc(body):
    return ('<?xml version="1.0" encoding="UTF-8"?>' + body).encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "obs-stand-in"

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write("%s\n" % (fmt % args))

    # ---- replies ----
    def reply(self, status, body=b"", headers=None, content_type="application/xml", send_body=True):
        self.send_response(status)
        self.send_header("x-amz-request-id", uuid.uuid4().hex)
        self.send_header("Date", formatdate(usegmt=True))
        if body or content_type != "application/xml":
            self.send_header("Content-Type", content_type)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if send_body and self.command != "HEAD":
            self.wfile.write(body)

    def error(self, status, code, message, resource=""):
        body = xml_doc("<Error><Code>%s</Code><Message>%s</Message><Resource>%s</Resource>"
                       "<RequestId>%s</RequestId><HostId>obs-stand-in</HostId></Error>"
                       % (code, escape(message), escape(resource), uuid.uuid4().hex))
        self.reply(status, body)

    # ---- request parsing ----
    def parse(self):
        parts = urlsplit(self.path)
        path = parts.path.lstrip("/")
        bucket, _, key = path.partition("/")
        self.bucket_name = unquote(bucket)
        self.key = unquote(key)
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline().strip():
                        pass
                    break
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
            self.body = b"".join(chunks)
        else:
            length = int(self.headers.get("Content-Length") or 0)
            self.body = self.rfile.read(length) if length else b""

    def handle_any(self):
        self.parse()
        if not AUTH.match(self.headers.get("Authorization", "")):
            return self.error(403, "AccessDenied", "A well-formed Authorization header is required")
        with LOCK:
            if not self.bucket_name:
                if self.command == "GET":
                    return self.list_buckets()
            elif not self.key:
                return self.bucket_call()
            else:
                return self.object_call()
        self.error(501, "NotImplemented", "The stand-in does not answer this call", self.path)

    do_GET = do_PUT = do_HEAD = do_DELETE = do_POST = handle_any

    # ---- service ----
    def list_buckets(self):
        items = "".join("<Bucket><Name>%s</Name><CreationDate>%s</CreationDate><Location>local</Location>"
                        "</Bucket>" % (escape(b.name), iso(b.created)) for b in sorted(BUCKETS.values(),
                                                                                        key=lambda b: b.name))
        self.reply(200, xml_doc("<ListAllMyBucketsResult><Owner><ID>stand-in</ID></Owner><Buckets>%s</Buckets>"
                                "</ListAllMyBucketsResult>" % items))

    # ---- buckets ----
    def bucket_call(self):
        q, m = self.query, self.command
        if m == "PUT" and not q:
            return self.create_bucket()
        bucket = BUCKETS.get(self.bucket_name)
        if bucket is None:
            return self.error(404, "NoSuchBucket", "The specified bucket does not exist", self.bucket_name)
        if m == "HEAD" and not q:
            return self.reply(200, headers={"x-default-storage-class": bucket.storage_class,
                                            "x-amz-bucket-region": "local"})
        if "lifecycle" in q:
            return self.lifecycle(bucket)
        if "directcoldaccess" in q:
            return self.cold_access(bucket)
        if m == "PUT" and ("storagePolicy" in q or "storageClass" in q):
            cls = self.xml_text("DefaultStorageClass") or self.xml_text("StorageClass")
            if cls not in STORAGE_CLASSES:
                return self.error(400, "InvalidStorageClass", "Unknown storage class %s" % cls)
            bucket.storage_class = STORAGE_CLASSES[cls]
            return self.reply(200)
        if m == "GET" and "storageinfo" in q:
            size = sum(len(o.data) for o in bucket.objects.values())
            return self.reply(200, xml_doc("<GetBucketStorageInfoResult><Size>%d</Size><ObjectNumber>%d"
                                           "</ObjectNumber></GetBucketStorageInfoResult>"
                                           % (size, len(bucket.objects))))
        if m == "GET" and not set(q) - {"prefix", "delimiter", "marker", "max-keys", "encoding-type"}:
            return self.list_objects(bucket)
        self.error(501, "NotImplemented", "The stand-in does not answer this call", self.path)

    def create_bucket(self):
        if self.bucket_name in BUCKETS:
            return self.error(409, "BucketAlreadyOwnedByYou", "The bucket already exists", self.bucket_name)
        cls = self.headers.get("x-amz-storage-class") or self.headers.get("x-default-storage-class") or "STANDARD"
        BUCKETS[self.bucket_name] = Bucket(self.bucket_name, STORAGE_CLASSES.get(cls, "STANDARD"))
        self.reply(200, headers={"Location": "/" + self.bucket_name})

    def xml_text(self, tag):
        try:
            root = ET.fromstring(self.body)
        except ET.ParseError:
            return None
        for el in root.iter():
            if el.tag.split("}")[-1] == tag:
                return (el.text or "").strip()
        return None

    def lifecycle(self, bucket):
        if self.command == "GET":
            if bucket.lifecycle is None:
                return self.error(404, "NoSuchLifecycleConfiguration", "The lifecycle configuration does not exist",
                                  bucket.name)
            return self.reply(200, bucket.lifecycle)
        if self.command == "PUT":
            try:
                root = ET.fromstring(self.body)
            except ET.ParseError:
                return self.error(400, "MalformedXML", "The XML is not well formed")
            if root.tag.split("}")[-1] != "LifecycleConfiguration" or not len(root):
                return self.error(400, "MalformedXML", "A LifecycleConfiguration with rules is required")
            bucket.lifecycle = self.body
            return self.reply(200)
        if self.command == "DELETE":
            bucket.lifecycle = None
            return self.reply(204)
        self.error(501, "NotImplemented", "The stand-in does not answer this call", self.path)

    def cold_access(self, bucket):
        if self.command == "GET":
            return self.reply(200, xml_doc("<DirectColdAccessConfiguration><Status>%s</Status>"
                                           "</DirectColdAccessConfiguration>" % bucket.cold_access))
        if self.command == "PUT":
            status = self.xml_text("Status")
            if status not in ("Enabled", "Disabled"):
                return self.error(400, "MalformedXML", "Status must be Enabled or Disabled")
            bucket.cold_access = status
            return self.reply(200)
        self.error(501, "NotImplemented", "The stand-in does not answer this call", self.path)

    def list_objects(self, bucket):
        prefix = self.query.get("prefix", "")
        delimiter = self.query.get("delimiter", "")
        marker = self.query.get("marker", "")
        max_keys = int(self.query.get("max-keys") or 1000)
        contents, prefixes, truncated, last = [], [], False, ""
        for key in sorted(k for k in bucket.objects if k.startswith(prefix) and k > marker):
            rest = key[len(prefix):]
            if delimiter and delimiter in rest:
                common = prefix + rest[:rest.index(delimiter) + len(delimiter)]
                if common in prefixes or (marker and common <= marker):
                    continue
                entry = ("p", common)
            else:
                entry = ("o", key)
            if len(contents) + len(prefixes) >= max_keys:
                truncated = True
                break
            (prefixes if entry[0] == "p" else contents).append(entry[1])
            last = entry[1]
        items = "".join("<Contents><Key>%s</Key><LastModified>%s</LastModified><ETag>%s</ETag><Size>%d</Size>"
                        "<Owner><ID>stand-in</ID></Owner><StorageClass>%s</StorageClass></Contents>"
                        % (escape(k), iso(bucket.objects[k].modified), escape(bucket.objects[k].etag),
                           len(bucket.objects[k].data), bucket.objects[k].storage_class) for k in contents)
        items += "".join("<CommonPrefixes><Prefix>%s</Prefix></CommonPrefixes>" % escape(p) for p in prefixes)
        self.reply(200, xml_doc("<ListBucketResult><Name>%s</Name><Prefix>%s</Prefix><Marker>%s</Marker>"
                                "%s<MaxKeys>%d</MaxKeys>%s<IsTruncated>%s</IsTruncated>%s</ListBucketResult>"
                                % (escape(bucket.name), escape(prefix), escape(marker),
                                   "<NextMarker>%s</NextMarker>" % escape(last) if truncated else "", max_keys,
                                   "<Delimiter>%s</Delimiter>" % escape(delimiter) if delimiter else "",
                                   "true" if truncated else "false", items)))

    # ---- objects ----
    def user_meta(self):
        return {k.lower(): v for k, v in self.headers.items() if k.lower().startswith(META)}

    def object_call(self):
        bucket = BUCKETS.get(self.bucket_name)
        if bucket is None:
            return self.error(404, "NoSuchBucket", "The specified bucket does not exist", self.bucket_name)
        m, q = self.command, self.query
        if m == "PUT" and not q:
            cls = self.headers.get("x-amz-storage-class") or bucket.storage_class
            if cls not in STORAGE_CLASSES:
                return self.error(400, "InvalidStorageClass", "Unknown storage class %s" % cls)
            obj = Obj(self.body, self.headers.get("Content-Type", "application/octet-stream"), self.user_meta(),
                      STORAGE_CLASSES[cls])
            bucket.objects[self.key] = obj
            return self.reply(200, headers={"ETag": obj.etag})
        obj = bucket.objects.get(self.key)
        if m == "DELETE" and not q:
            bucket.objects.pop(self.key, None)
            return self.reply(204)
        if obj is None:
            return self.error(404, "NoSuchKey", "The specified key does not exist", self.key)
        if m == "PUT" and "metadata" in q:
            cls = self.headers.get("x-amz-storage-class")
            if cls is not None:
                if cls not in STORAGE_CLASSES:
                    return self.error(400, "InvalidStorageClass", "Unknown storage class %s" % cls)
                obj.storage_class = STORAGE_CLASSES[cls]
            if self.headers.get("x-amz-metadata-directive", "").upper() == "REPLACE":
                obj.meta = {}
            obj.meta.update(self.user_meta())
            return self.reply(200, headers=self.object_headers(obj))
        if m in ("GET", "HEAD") and not set(q) - {"versionId"}:
            return self.get_object(obj)
        self.error(501, "NotImplemented", "The stand-in does not answer this call", self.path)

    def object_headers(self, obj):
        headers = {"ETag": obj.etag, "Last-Modified": formatdate(obj.modified, usegmt=True),
                   "x-amz-storage-class": obj.storage_class, "Accept-Ranges": "bytes"}
        headers.update(obj.meta)
        return headers

    def get_object(self, obj):
        data, status = obj.data, 200
        headers = self.object_headers(obj)
        rng = re.match(r"^bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        if rng and data:
            start = int(rng.group(1)) if rng.group(1) else max(0, len(data) - int(rng.group(2)))
            end = int(rng.group(2)) if rng.group(1) and rng.group(2) else len(data) - 1
            end = min(end, len(data) - 1)
            headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, len(data))
            data, status = data[start:end + 1], 206
        self.send_response(status)
        self.send_header("Content-Type", obj.content_type)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command == "GET":
            self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description="OBS stand-in (not the real OBS service).")
    parser.add_argument("--port", type=int, default=0, help="port to listen on; 0 picks a free one")
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--verbose", action="store_true", help="log each request to stderr")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.daemon_threads = True
    server.verbose = args.verbose
    print("listening on http://%s:%d" % (args.bind, server.server_address[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
