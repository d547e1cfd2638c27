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
import os
import sys
import uuid
import xml.etree.ElementTree as ET
from urllib.parse import quote
from xml.sax.saxutils import escape

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import BucketHandler, folders, iso_time, list_entries, serve, store_args  # noqa: E402

ACCESS_KEY = ""


class Handler(BucketHandler):
    server_version = "OSS-standin"
    prefix = "x-oss-"

    # ---- plumbing ----
    def base_headers(self):
        return {"x-oss-request-id": uuid.uuid4().hex}

    def error(self, status, code, message):
        if self.command == "HEAD":
            return self.reply(status)
        self.xml(status, "<Error><Code>%s</Code><Message>%s</Message><RequestId>%s</RequestId>"
                 "<HostId>127.0.0.1</HostId></Error>" % (code, escape(message), uuid.uuid4().hex))

    def etag(self, data):
        return super().etag(data).upper()

    def multipart_etag(self, digests, count):
        return "%s-%d" % (self.etag(digests), count)

    def object_headers(self, info):
        return {"x-oss-object-type": "Multipart" if "-" in info["etag"] else "Normal",
                "x-oss-storage-class": "Standard"}

    # ---- dispatch ----
    def handle_any(self):
        self.body()
        path, q = self.target()
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("OSS ") or auth[4:].split(":", 1)[0] != ACCESS_KEY:
            return self.error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist.")
        bucket, _, key = path.lstrip("/").partition("/")
        self.dispatch(bucket, key, q)

    do_GET = do_PUT = do_POST = do_DELETE = do_HEAD = handle_any

    # ---- buckets ----
    def list_buckets(self):
        items = []
        for name in folders(self.root):
            items.append("<Bucket><CreationDate>%s</CreationDate><ExtranetEndpoint>127.0.0.1</ExtranetEndpoint>"
                         "<IntranetEndpoint>127.0.0.1</IntranetEndpoint><Location>oss-standin</Location>"
                         "<Name>%s</Name><StorageClass>Standard</StorageClass></Bucket>"
                         % (iso_time(os.path.getmtime(self.bucket_dir(name))), escape(name)))
        self.xml(200, "<ListAllMyBucketsResult><Owner><ID>%s</ID><DisplayName>%s</DisplayName></Owner>"
                 "<Buckets>%s</Buckets></ListAllMyBucketsResult>"
                 % (escape(ACCESS_KEY), escape(ACCESS_KEY), "".join(items)))

    def list_objects(self, bucket, q):
        prefix, marker, delimiter = q.get("prefix", ""), q.get("marker", ""), q.get("delimiter", "")
        max_keys = int(q.get("max-keys") or 100)
        objects, prefixes, truncated, next_marker = list_entries(self.keys(bucket), prefix, marker, delimiter,
                                                                 max_keys)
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
    def copy_object(self, bucket, key):
        stored = self.copy(bucket, key)
        if stored:
            self.xml(200, "<CopyObjectResult><ETag>\"%s\"</ETag><LastModified>%s</LastModified></CopyObjectResult>"
                     % (stored["etag"], iso_time(stored["mtime"])))

    def delete_object(self, bucket, key):
        for path in self.paths(bucket, key):
            if os.path.exists(path):
                os.remove(path)
        self.reply(204)

    # ---- multipart ----
    def initiate(self, bucket, key):
        self.xml(200, "<InitiateMultipartUploadResult><Bucket>%s</Bucket><Key>%s</Key><UploadId>%s</UploadId>"
                 "</InitiateMultipartUploadResult>" % (escape(bucket), escape(key), self.new_upload()))

    def complete(self, bucket, key, q):
        folder = self.upload_folder(q)
        if not folder:
            return
        try:
            numbers = [int(p.findtext("PartNumber")) for p in ET.fromstring(self.body()).iter("Part")]
        except (ET.ParseError, TypeError, ValueError):
            return self.error(400, "MalformedXML", "The XML you provided was not well-formed.")
        etag = self.join_parts(bucket, key, folder, numbers)
        if etag:
            self.xml(200, "<CompleteMultipartUploadResult><Location>http://127.0.0.1/%s/%s</Location>"
                     "<Bucket>%s</Bucket><Key>%s</Key><ETag>\"%s\"</ETag></CompleteMultipartUploadResult>"
                     % (escape(bucket), escape(quote(key)), escape(bucket), escape(key), etag))


def main():
    global ACCESS_KEY
    parser = argparse.ArgumentParser(description="Aliyun OSS stand-in (not the real service)")
    parser.add_argument("--access-key", required=True)
    args = store_args(parser, "bucket")
    Handler.root, ACCESS_KEY = args.dir, args.access_key
    serve(Handler, args.port)


if __name__ == "__main__":
    main()
