#!/usr/bin/env python3
"""Azure Files stand-in (for local testing only; this is NOT the real Azure Files service).

A stand-in for an Azure Files endpoint, answering only the REST calls that the agent's
AzureFileOperator (v1) and AzureFileStorageOperator (v2) make through azure-storage 8.6.6
(API version 2019-02-02). It listens on loopback over HTTPS with the given certificate, in the
path style the SDK uses for an IP endpoint: https://127.0.0.1:PORT/<account>/<share>/<path>.
Python 3 standard library only. (npm's azurite serves Blob, Queue and Table, not Files.)

Shares, directories and files are real: each sub-folder of --dir is a share and the tree below it
holds the directories and files as they are. The properties the service keeps (content type,
content MD5, x-ms-meta-*, ETag) are in DIR/.props/<share>/<path>.json. --share NAME creates a
share folder at start.

Requests must carry "Authorization: SharedKey <--account>:<signature>"; signatures are not
verified.

Calls answered (... = /<account>/<share>):
  GET    /<account>?comp=list                 list shares
  HEAD|GET .../dir?restype=directory          directory properties
  PUT    .../dir?restype=directory            create directory (409 ResourceAlreadyExists)
  DELETE .../dir?restype=directory            delete an empty directory (409 DirectoryNotEmpty)
  GET    .../dir?restype=directory&comp=list  list files and directories (marker, maxresults)
  PUT    .../file  (x-ms-type: file)          create a file of x-ms-content-length zero bytes,
                                              with x-ms-content-type and x-ms-meta-*
  PUT    .../file?comp=range                  write (x-ms-write: update) or clear a range
  PUT    .../file?comp=properties             set content type, content MD5, length
  PUT    .../file?comp=metadata               replace x-ms-meta-*
  HEAD|GET .../file                           properties, or content (x-ms-range / Range, and
                                              Content-MD5 of the range on x-ms-range-get-content-md5)
  DELETE .../file                             delete file
Errors come back as Azure XML (<Error><Code>ResourceNotFound</Code>...) with x-ms-error-code:
ShareNotFound, ResourceNotFound, ParentNotFound (404), ResourceAlreadyExists, DirectoryNotEmpty
(409), AuthenticationFailed (403), UnsupportedHttpVerb/NotImplemented (501).

Start:  python3 azurefile_stub.py --dir /tmp/afs --port 0 --account acct --share bkt \\
            --cert cert.pem --key key.pem
It prints "listening on https://127.0.0.1:PORT" once it is ready (--port 0 picks a free port).
"""

import argparse
import base64
import hashlib
import json
import os
import shutil
import sys
import time
import uuid
from email.utils import formatdate
from xml.sax.saxutils import escape

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import LOCK, Handler as BaseHandler, folders, serve, store_args  # noqa: E402

ROOT = "."
ACCOUNT = ""
META = "x-ms-meta-"


def smb_time(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(ts)) + ".%07dZ" % int(ts % 1 * 10000000)


class Handler(BaseHandler):
    server_version = "AzureFiles-standin"

    # ---- plumbing ----
    def base_headers(self):
        return {"x-ms-request-id": str(uuid.uuid4()),
                "x-ms-version": self.headers.get("x-ms-version") or "2019-02-02", "Date": formatdate(usegmt=True)}

    def error(self, status, code, message):
        if self.command == "HEAD":
            return self.reply(status, headers={"x-ms-error-code": code})
        self.xml(status, "<Error><Code>%s</Code><Message>%s</Message></Error>" % (code, escape(message)),
                 {"x-ms-error-code": code})

    def local(self, share, path):
        return os.path.join(ROOT, share, *[p for p in path.split("/") if p])

    def props_path(self, share, path):
        return os.path.join(ROOT, ".props", share, *[p for p in path.split("/") if p]) + ".json"

    def props(self, share, path):
        try:
            with open(self.props_path(share, path)) as f:
                return json.load(f)
        except FileNotFoundError:
            mtime = os.path.getmtime(self.local(share, path))
            return {"etag": '"0x%X"' % int(mtime * 1e7), "mtime": mtime, "meta": {}, "content_type": None,
                    "content_md5": None}

    def save_props(self, share, path, props, touch=True):
        if touch:
            now = time.time()
            props.update(mtime=now, etag='"0x%X"' % int(now * 1e7))
        target = self.props_path(share, path)
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "w") as f:
            json.dump(props, f)

    def drop_props(self, share, path):
        target = self.props_path(share, path)
        if os.path.isfile(target):
            os.remove(target)
        if os.path.isdir(target[:-5]):
            shutil.rmtree(target[:-5])

    def request_meta(self):
        return {k.lower(): v for k, v in self.headers.items() if k.lower().startswith(META)}

    def common(self, props, is_dir):
        headers = {"ETag": props["etag"], "Last-Modified": formatdate(props["mtime"], usegmt=True),
                   "x-ms-file-attributes": "Directory" if is_dir else "Archive",
                   "x-ms-file-creation-time": smb_time(props["mtime"]),
                   "x-ms-file-last-write-time": smb_time(props["mtime"]),
                   "x-ms-file-change-time": smb_time(props["mtime"]),
                   "x-ms-file-permission-key": "standin-permission", "x-ms-file-id": "1", "x-ms-file-parent-id": "0",
                   "x-ms-request-server-encrypted": "false"}
        return headers

    # ---- dispatch ----
    def handle_any(self):
        self.body()
        path, q = self.target()
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("SharedKey ") or auth[10:].split(":", 1)[0] != ACCOUNT:
            return self.error(403, "AuthenticationFailed", "Server failed to authenticate the request.")
        parts = path.lstrip("/").split("/", 2)
        if parts[0] != ACCOUNT:
            return self.error(403, "AuthenticationFailed", "Unknown account.")
        share = parts[1] if len(parts) > 1 else ""
        path = parts[2].strip("/") if len(parts) > 2 else ""
        with LOCK:
            if not share:
                if self.command == "GET" and q.get("comp") == "list":
                    return self.list_shares()
                return self.error(501, "NotImplemented", "This stand-in does not answer this call.")
            if share.startswith(".") or not os.path.isdir(os.path.join(ROOT, share)):
                return self.error(404, "ShareNotFound", "The specified share does not exist.")
            if q.get("restype") == "directory":
                if self.command == "GET" and q.get("comp") == "list":
                    return self.list_directory(share, path, q)
                if self.command in ("GET", "HEAD") and "comp" not in q:
                    return self.directory_properties(share, path)
                if self.command == "PUT" and "comp" not in q:
                    return self.create_directory(share, path)
                if self.command == "DELETE":
                    return self.delete_directory(share, path)
            elif path:
                if self.command == "PUT" and "comp" not in q:
                    return self.create_file(share, path)
                if self.command == "PUT" and q.get("comp") == "range":
                    return self.put_range(share, path)
                if self.command == "PUT" and q.get("comp") in ("properties", "metadata"):
                    return self.set_properties(share, path, q["comp"])
                if self.command in ("GET", "HEAD") and "comp" not in q:
                    return self.get_file(share, path)
                if self.command == "DELETE":
                    return self.delete_file(share, path)
            self.error(501, "NotImplemented", "This stand-in does not answer this call.")

    do_GET = do_PUT = do_DELETE = do_HEAD = handle_any

    # ---- shares ----
    def list_shares(self):
        items = []
        for name in folders(ROOT):
            mtime = os.path.getmtime(os.path.join(ROOT, name))
            items.append("<Share><Name>%s</Name><Properties><Last-Modified>%s</Last-Modified>"
                         "<Etag>\"0x%X\"</Etag><Quota>5120</Quota></Properties></Share>"
                         % (escape(name), formatdate(mtime, usegmt=True), int(mtime * 1e7)))
        self.xml(200, "<EnumerationResults ServiceEndpoint=\"%s\"><Shares>%s</Shares><NextMarker />"
                 "</EnumerationResults>" % (self.endpoint(), "".join(items)))

    def endpoint(self):
        return "https://127.0.0.1:%d/%s/" % (self.server.server_address[1], ACCOUNT)

    # ---- directories ----
    def directory_properties(self, share, path):
        if not os.path.isdir(self.local(share, path)):
            return self.error(404, "ResourceNotFound", "The specified resource does not exist.")
        props = self.props(share, path)
        headers = self.common(props, True)
        headers.update(props["meta"])
        self.reply(200, headers=headers)

    def create_directory(self, share, path):
        target = self.local(share, path)
        if os.path.exists(target):
            return self.error(409, "ResourceAlreadyExists", "The specified resource already exists.")
        if not os.path.isdir(os.path.dirname(target)):
            return self.error(404, "ParentNotFound", "The specified parent path does not exist.")
        os.mkdir(target)
        props = {"meta": self.request_meta(), "content_type": None, "content_md5": None}
        self.save_props(share, path, props)
        self.reply(201, headers=self.common(props, True))

    def delete_directory(self, share, path):
        target = self.local(share, path)
        if not path or not os.path.isdir(target):
            return self.error(404, "ResourceNotFound", "The specified resource does not exist.")
        if os.listdir(target):
            return self.error(409, "DirectoryNotEmpty", "The specified directory is not empty.")
        os.rmdir(target)
        self.drop_props(share, path)
        self.reply(202)

    def list_directory(self, share, path, q):
        target = self.local(share, path)
        if not os.path.isdir(target):
            return self.error(404, "ResourceNotFound", "The specified resource does not exist.")
        marker, limit = q.get("marker", ""), int(q.get("maxresults") or 5000)
        names = [n for n in sorted(os.listdir(target)) if n >= marker]
        entries, next_marker = [], ""
        for name in names:
            if len(entries) == limit:
                next_marker = name
                break
            full = os.path.join(target, name)
            if os.path.isdir(full):
                entries.append("<Directory><Name>%s</Name><Properties /></Directory>" % escape(name))
            else:
                entries.append("<File><Name>%s</Name><Properties><Content-Length>%d</Content-Length></Properties></File>"
                               % (escape(name), os.path.getsize(full)))
        self.xml(200, "<EnumerationResults ServiceEndpoint=\"%s\" ShareName=\"%s\" DirectoryPath=\"%s\">"
                 "<Marker>%s</Marker><MaxResults>%d</MaxResults><Entries>%s</Entries><NextMarker>%s</NextMarker>"
                 "</EnumerationResults>" % (self.endpoint(), escape(share), escape(path), escape(marker), limit,
                                            "".join(entries), escape(next_marker)))

    # ---- files ----
    def create_file(self, share, path):
        target = self.local(share, path)
        if not os.path.isdir(os.path.dirname(target)):
            return self.error(404, "ParentNotFound", "The specified parent path does not exist.")
        if os.path.isdir(target):
            return self.error(409, "ResourceAlreadyExists", "A directory of that name exists.")
        with open(target, "wb") as f:
            f.truncate(int(self.headers.get("x-ms-content-length") or 0))
        props = {"meta": self.request_meta(), "content_type": self.headers.get("x-ms-content-type"),
                 "content_md5": self.headers.get("x-ms-content-md5")}
        self.save_props(share, path, props)
        self.reply(201, headers=self.common(props, False))

    def file_or_404(self, share, path):
        target = self.local(share, path)
        if not os.path.isfile(target):
            self.error(404, "ResourceNotFound", "The specified resource does not exist.")
            return None
        return target

    def put_range(self, share, path):
        target = self.file_or_404(share, path)
        if target is None:
            return
        data = self.body()
        start, end = [int(x) for x in self.headers["x-ms-range"].split("=")[1].split("-")]
        with open(target, "r+b") as f:
            f.seek(start)
            f.write(data if self.headers.get("x-ms-write", "update").lower() == "update" else b"\0" * (end - start + 1))
        props = self.props(share, path)
        self.save_props(share, path, props)
        headers = self.common(props, False)
        if data:
            headers["Content-MD5"] = base64.b64encode(hashlib.md5(data).digest()).decode()
        self.reply(201, headers=headers)

    def set_properties(self, share, path, comp):
        target = self.file_or_404(share, path)
        if target is None:
            return
        props = self.props(share, path)
        if comp == "metadata":
            props["meta"] = self.request_meta()
        else:
            props["content_type"] = self.headers.get("x-ms-content-type")
            props["content_md5"] = self.headers.get("x-ms-content-md5")
            if self.headers.get("x-ms-content-length"):
                with open(target, "r+b") as f:
                    f.truncate(int(self.headers["x-ms-content-length"]))
        self.save_props(share, path, props)
        self.reply(200, headers=self.common(props, False))

    def get_file(self, share, path):
        target = self.file_or_404(share, path)
        if target is None:
            return
        props = self.props(share, path)
        size = os.path.getsize(target)
        headers = self.common(props, False)
        headers.update(props["meta"])
        headers["x-ms-type"] = "File"
        headers["Accept-Ranges"] = "bytes"
        headers["Content-Type"] = props["content_type"] or "application/octet-stream"
        rng = self.headers.get("x-ms-range") or self.headers.get("Range")
        status, start, end = 200, 0, size - 1
        if rng and size:
            first, _, last = rng.split("=")[1].partition("-")
            start, end = int(first), min(int(last) if last else size - 1, size - 1)
            status = 206
            headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
            if props["content_md5"]:
                headers["x-ms-content-md5"] = props["content_md5"]
        elif props["content_md5"]:
            headers["Content-MD5"] = props["content_md5"]
        with open(target, "rb") as f:
            f.seek(start)
            data = f.read(max(end - start + 1, 0))
        if status == 206 and (self.headers.get("x-ms-range-get-content-md5") or "").lower() == "true":
            headers["Content-MD5"] = base64.b64encode(hashlib.md5(data).digest()).decode()
        headers["Content-Length"] = str(len(data))
        self.reply(status, data, headers)

    def delete_file(self, share, path):
        target = self.file_or_404(share, path)
        if target is None:
            return
        os.remove(target)
        self.drop_props(share, path)
        self.reply(202)


def main():
    global ROOT, ACCOUNT
    parser = argparse.ArgumentParser(description="Azure Files stand-in (not the real service)")
    parser.add_argument("--account", required=True, help="storage account name (the agent's access key)")
    parser.add_argument("--cert", required=True, help="PEM certificate the agent must trust")
    parser.add_argument("--key", required=True, help="PEM private key of --cert")
    args = store_args(parser, "share")
    ROOT, ACCOUNT = args.dir, args.account
    serve(Handler, args.port, cert=args.cert, key=args.key)


if __name__ == "__main__":
    main()
