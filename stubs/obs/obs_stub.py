#!/usr/bin/env python3
"""OBS stand-in (for local testing only; this is NOT the real Huawei OBS service).

A stand-in for an OBS endpoint, answering only the HTTP calls that the agent's ObsOperator makes
through esdk-obs-java-bundle 3.24.3. It listens on loopback over plain HTTP and keeps every bucket,
object and setting in memory; a restart starts empty. Multipart uploads are staged in a temporary
folder (.uploads/<upload id>/) until they are completed. Python 3 standard library only.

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
  POST   /b/k?uploads              initiate multipart upload (Content-Type, x-amz-meta-*)
  PUT    /b/k?partNumber=N&uploadId=U   upload part
  POST   /b/k?uploadId=U           complete multipart upload (parts in the XML body's order)
  DELETE /b/k?uploadId=U           abort multipart upload
Errors come back as S3 XML (<Error><Code>NoSuchBucket</Code>...): NoSuchBucket, NoSuchKey,
NoSuchUpload, NoSuchLifecycleConfiguration (404), BucketAlreadyOwnedByYou (409), AccessDenied (403),
MalformedXML, InvalidStorageClass, InvalidPart (400), NotImplemented (501) for anything else.

Start:  python3 obs_stub.py --port 0
It prints "listening on http://127.0.0.1:PORT" once it is ready (--port 0 picks a free port).
"""

import argparse
import hashlib
import os
import re
import signal
import sys
import tempfile
import time
import uuid
import xml.etree.ElementTree as ET
from email.utils import formatdate
from urllib.parse import quote
from xml.sax.saxutils import escape

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import LOCK, BucketHandler, iso_time, serve  # noqa: E402

AUTH = re.compile(r"^(AWS|OBS) [^:\s]+:\S+$|^AWS4-HMAC-SHA256 Credential=\S+")
# The storage class names the SDK sends in V2 mode, and their OBS names.
STORAGE_CLASSES = {"STANDARD": "STANDARD", "STANDARD_IA": "STANDARD_IA", "WARM": "STANDARD_IA",
                   "GLACIER": "GLACIER", "COLD": "GLACIER", "DEEP_ARCHIVE": "DEEP_ARCHIVE"}
META = "x-amz-meta-"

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


class Handler(BucketHandler):
    server_version = "obs-stand-in"
    prefix = "x-amz-"
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("%s\n" % (fmt % args))

    # ---- replies ----
    def base_headers(self):
        return {"x-amz-request-id": uuid.uuid4().hex, "Date": formatdate(usegmt=True)}

    def error(self, status, code, message, resource=""):
        self.xml(status, "<Error><Code>%s</Code><Message>%s</Message><Resource>%s</Resource>"
                 "<RequestId>%s</RequestId><HostId>obs-stand-in</HostId></Error>"
                 % (code, escape(message), escape(resource), uuid.uuid4().hex))

    # ---- dispatch ----
    def handle_any(self):
        self.body()
        path, self.query = self.target()
        self.bucket_name, _, self.key = path.lstrip("/").partition("/")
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
                        "</Bucket>" % (escape(b.name), iso_time(b.created)) for b in sorted(BUCKETS.values(),
                                                                                        key=lambda b: b.name))
        self.xml(200, "<ListAllMyBucketsResult><Owner><ID>stand-in</ID></Owner><Buckets>%s</Buckets>"
                 "</ListAllMyBucketsResult>" % items)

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
            return self.xml(200, "<GetBucketStorageInfoResult><Size>%d</Size><ObjectNumber>%d"
                            "</ObjectNumber></GetBucketStorageInfoResult>" % (size, len(bucket.objects)))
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
            root = ET.fromstring(self.body())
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
                root = ET.fromstring(self.body())
            except ET.ParseError:
                return self.error(400, "MalformedXML", "The XML is not well formed")
            if root.tag.split("}")[-1] != "LifecycleConfiguration" or not len(root):
                return self.error(400, "MalformedXML", "A LifecycleConfiguration with rules is required")
            bucket.lifecycle = self.body()
            return self.reply(200)
        if self.command == "DELETE":
            bucket.lifecycle = None
            return self.reply(204)
        self.error(501, "NotImplemented", "The stand-in does not answer this call", self.path)

    def cold_access(self, bucket):
        if self.command == "GET":
            return self.xml(200, "<DirectColdAccessConfiguration><Status>%s</Status>"
                            "</DirectColdAccessConfiguration>" % bucket.cold_access)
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
                        % (escape(k), iso_time(bucket.objects[k].modified), escape(bucket.objects[k].etag),
                           len(bucket.objects[k].data), bucket.objects[k].storage_class) for k in contents)
        items += "".join("<CommonPrefixes><Prefix>%s</Prefix></CommonPrefixes>" % escape(p) for p in prefixes)
        self.xml(200, "<ListBucketResult><Name>%s</Name><Prefix>%s</Prefix><Marker>%s</Marker>"
                 "%s<MaxKeys>%d</MaxKeys>%s<IsTruncated>%s</IsTruncated>%s</ListBucketResult>"
                 % (escape(bucket.name), escape(prefix), escape(marker),
                    "<NextMarker>%s</NextMarker>" % escape(last) if truncated else "", max_keys,
                    "<Delimiter>%s</Delimiter>" % escape(delimiter) if delimiter else "",
                    "true" if truncated else "false", items))

    # ---- objects ----
    def user_meta(self):
        return {k.lower(): v for k, v in self.headers.items() if k.lower().startswith(META)}

    def object_call(self):
        bucket = BUCKETS.get(self.bucket_name)
        if bucket is None:
            return self.error(404, "NoSuchBucket", "The specified bucket does not exist", self.bucket_name)
        m, q = self.command, self.query
        if m == "POST" and "uploads" in q:
            return self.xml(200, "<InitiateMultipartUploadResult><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s"
                            "</UploadId></InitiateMultipartUploadResult>"
                            % (escape(bucket.name), escape(self.key), self.new_upload()))
        if m == "PUT" and "uploadId" in q:
            return self.upload_part(q)
        if m == "POST" and "uploadId" in q:
            return self.complete(bucket, q)
        if m == "DELETE" and "uploadId" in q:
            return self.abort(q)
        if m == "PUT" and not q:
            cls = self.headers.get("x-amz-storage-class") or bucket.storage_class
            if cls not in STORAGE_CLASSES:
                return self.error(400, "InvalidStorageClass", "Unknown storage class %s" % cls)
            obj = Obj(self.body(), self.headers.get("Content-Type", "application/octet-stream"), self.user_meta(),
                      STORAGE_CLASSES[cls])
            bucket.objects[self.key] = obj
            return self.reply(200, headers={"ETag": obj.etag})
        obj = bucket.objects.get(self.key)
        if m == "DELETE" and not q:
            bucket.objects.pop(self.key, None)
            return self.reply(204)
        if obj is None and (m == "PUT" and "metadata" in q or m in ("GET", "HEAD") and not set(q) - {"versionId"}):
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

    def complete(self, bucket, q):
        folder = self.upload_folder(q)
        if not folder:
            return
        try:
            numbers = [int(el.text) for el in ET.fromstring(self.body()).iter()
                       if el.tag.split("}")[-1] == "PartNumber"]
        except (ET.ParseError, TypeError, ValueError):
            return self.error(400, "MalformedXML", "The XML is not well formed")
        etag = self.join_parts(bucket.name, self.key, folder, numbers)
        if etag:
            self.xml(200, "<CompleteMultipartUploadResult><Location>http://127.0.0.1/%s/%s</Location>"
                     "<Bucket>%s</Bucket><Key>%s</Key><ETag>\"%s\"</ETag></CompleteMultipartUploadResult>"
                     % (escape(bucket.name), escape(quote(self.key)), escape(bucket.name), escape(self.key), etag))

    def store(self, bucket, key, data_file, info, etag):
        """Keeps the joined parts of a completed upload in memory, in the bucket's default storage class."""
        with open(data_file, "rb") as f:
            obj = Obj(f.read(), info["content_type"], info["user"], BUCKETS[bucket].storage_class)
        obj.etag = '"%s"' % etag
        BUCKETS[bucket].objects[key] = obj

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
        headers["Content-Type"] = obj.content_type
        self.reply(status, data, headers)


def main():
    parser = argparse.ArgumentParser(description="OBS stand-in (not the real OBS service).")
    parser.add_argument("--port", type=int, default=0, help="port to listen on; 0 picks a free one")
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--verbose", action="store_true", help="log each request to stderr")
    args = parser.parse_args()
    Handler.verbose = args.verbose
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))  # a stop removes the staging folder too
    with tempfile.TemporaryDirectory(prefix="obs-stand-in-") as staging:
        Handler.root = staging
        serve(Handler, args.port, args.bind)


if __name__ == "__main__":
    main()
