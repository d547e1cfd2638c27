#!/usr/bin/env python3
"""OpenStack Swift stand-in (for local testing only; this is NOT a real OpenStack Swift).

A stand-in for a Swift proxy with TempAuth-style ("basic") authentication, answering only the
HTTP calls that the agent's SwiftOperator (v1) and SwiftStorageOperator (v2) make through
JOSS 0.10.4. It listens on loopback over plain HTTP. Python 3 standard library only.

Objects are real files: each sub-folder of --dir is a container, each object is the file
DIR/<container>/<name, percent-encoded>, and its headers (content type, X-Object-Meta-*,
X-Object-Manifest) are kept beside it in DIR/<container>/.<encoded name>.json.
--container NAME creates a container folder at start.

Authentication: GET on any path outside /v1/ (the agent's endpoint is this auth URL, e.g.
http://127.0.0.1:PORT/auth/v1.0) with X-Auth-User = --user and X-Auth-Key = --key answers
X-Auth-Token and X-Storage-Url http://127.0.0.1:PORT/v1/AUTH_<user>. Every other call must carry
that token (401 otherwise).

Calls answered (listings are JSON, format=json):
  HEAD   /v1/AUTH_u              container count (X-Account-Container-Count)
  GET    /v1/AUTH_u              list containers (prefix, marker, limit)
  GET    /v1/AUTH_u/c            list objects (prefix, delimiter -> subdir entries, marker, limit)
  PUT    /v1/AUTH_u/c/o          put object (Content-Type, X-Object-Meta-*; body by length or
                                 chunked); with X-Copy-From: /c/o copy; with X-Object-Manifest:
                                 c/prefix a manifest whose GET/HEAD joins the objects under prefix
  POST   /v1/AUTH_u/c/o          replace the object's X-Object-Meta-*
  GET|HEAD /v1/AUTH_u/c/o        get or head object
  DELETE /v1/AUTH_u/c/o          delete object
Missing containers or objects give 404, a wrong user or key 401, anything else 501.

Start:  python3 swift_stub.py --dir /tmp/swift --port 0 --user test:tester --key testing --container bkt
It prints "listening on http://127.0.0.1:PORT" once it is ready (--port 0 picks a free port).
"""

import argparse
import hashlib
import json
import os
import sys
import time
import uuid
from email.utils import formatdate
from urllib.parse import quote, unquote

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import LOCK, FileObjects, folders, serve, store_args  # noqa: E402

META = "x-object-meta-"
USER = ""
KEY = ""
TOKEN = "AUTH_tk" + uuid.uuid4().hex


def list_entries(keys, prefix, marker, delimiter, limit):
    """Swift listing of sorted names after marker, at most limit: (name, is subdir) pairs."""
    entries = []
    for key in keys:
        if not key.startswith(prefix) or key <= marker:
            continue
        entry = key
        if delimiter:
            cut = key.find(delimiter, len(prefix))
            if cut >= 0:
                entry = key[:cut + len(delimiter)]
                if entry <= marker or (entries and entries[-1][0] == entry):
                    continue
        if len(entries) == limit:
            break
        entries.append((entry, entry != key or (delimiter and key.endswith(delimiter))))
    return entries


class Handler(FileObjects):
    server_version = "Swift-standin"

    # ---- plumbing ----
    def base_headers(self):
        return {"X-Trans-Id": "tx" + uuid.uuid4().hex, "Content-Type": "text/plain; charset=utf-8"}

    def error(self, status, text):
        self.reply(status, b"" if self.command == "HEAD" else ("<html><h1>%s</h1></html>" % text).encode())

    def request_meta(self):
        return {k.lower()[len(META):]: v for k, v in self.headers.items() if k.lower().startswith(META)}

    def content(self, container, name, info):
        """The object's bytes; a manifest joins the objects under its prefix."""
        if info.get("manifest"):
            seg_container, _, prefix = info["manifest"].partition("/")
            if not os.path.isdir(self.bucket_dir(seg_container)):
                return b"", hashlib.md5(b"").hexdigest()
            data, etags = b"", ""
            for seg in self.keys(seg_container):
                if seg.startswith(prefix):
                    with open(self.paths(seg_container, seg)[0], "rb") as f:
                        data += f.read()
                    etags += self.read_meta(seg_container, seg)["etag"]
            return data, hashlib.md5(etags.encode()).hexdigest()
        with open(self.paths(container, name)[0], "rb") as f:
            return f.read(), info["etag"]

    # ---- dispatch ----
    def handle_any(self):
        self.body()
        path, q = self.target()
        if not path.startswith("/v1/"):
            if self.command != "GET":
                return self.error(501, "Not Implemented")
            if self.headers.get("X-Auth-User") != USER or self.headers.get("X-Auth-Key") != KEY:
                return self.error(401, "Unauthorized")
            host = "http://127.0.0.1:%d" % self.server.server_address[1]
            return self.reply(200, headers={"X-Auth-Token": TOKEN, "X-Storage-Token": TOKEN,
                                            "X-Storage-Url": "%s/v1/AUTH_%s" % (host, quote(USER))})
        if self.headers.get("X-Auth-Token") != TOKEN:
            return self.error(401, "Unauthorized")
        parts = path[4:].split("/", 2)
        if parts[0] != "AUTH_" + USER:
            return self.error(403, "Forbidden")
        container = parts[1] if len(parts) > 1 else ""
        name = parts[2] if len(parts) > 2 else ""
        with LOCK:
            if not container:
                if self.command == "HEAD":
                    return self.head_account()
                if self.command == "GET":
                    return self.list_containers(q)
            elif not os.path.isdir(self.bucket_dir(container)):
                return self.error(404, "Not Found")
            elif not name:
                if self.command == "GET":
                    return self.list_objects(container, q)
            elif self.command == "PUT":
                return self.put_object(container, name)
            elif self.command == "POST":
                return self.post_object(container, name)
            elif self.command in ("GET", "HEAD"):
                return self.get_object(container, name)
            elif self.command == "DELETE":
                return self.delete_object(container, name)
            self.error(501, "Not Implemented")

    do_GET = do_PUT = do_POST = do_DELETE = do_HEAD = handle_any

    # ---- account and containers ----
    def head_account(self):
        containers = folders(self.root)
        self.reply(204, headers={"X-Account-Container-Count": str(len(containers)),
                                 "X-Account-Object-Count": str(sum(len(self.keys(c)) for c in containers)),
                                 "X-Account-Bytes-Used": "0"})

    def list_containers(self, q):
        names = list_entries(folders(self.root), q.get("prefix", ""), q.get("marker", ""), "",
                             int(q.get("limit") or 10000))
        self.reply(200, json.dumps([{"name": n, "count": len(self.keys(n)), "bytes": 0} for n, _ in names]).encode(),
                   {"Content-Type": "application/json; charset=utf-8"})

    def list_objects(self, container, q):
        entries = list_entries(self.keys(container), q.get("prefix", ""), q.get("marker", ""),
                               q.get("delimiter", ""), int(q.get("limit") or 10000))
        out = []
        for entry, subdir in entries:
            if subdir:
                out.append({"subdir": entry})
                continue
            info = self.read_meta(container, entry)
            data, etag = self.content(container, entry, info)
            out.append({"name": entry, "hash": etag, "bytes": len(data), "content_type": info["content_type"],
                        "last_modified": time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(info["mtime"]))
                        + ".%06d" % int(info["mtime"] % 1 * 1000000)})
        self.reply(200, json.dumps(out).encode(), {"Content-Type": "application/json; charset=utf-8"})

    # ---- objects ----
    def put_object(self, container, name):
        data = self.body()
        copy_from = self.headers.get("X-Copy-From")
        info = {"content_type": self.headers.get("Content-Type") or "application/octet-stream",
                "meta": self.request_meta()}
        if copy_from:
            src_container, _, src_name = unquote(copy_from).lstrip("/").partition("/")
            src = self.read_meta(src_container, src_name) if os.path.isdir(self.bucket_dir(src_container)) else None
            if src is None:
                return self.error(404, "Not Found")
            data, _ = self.content(src_container, src_name, src)
            info = dict(src, meta=dict(src["meta"], **info["meta"]))
            info.pop("manifest", None)
        if self.headers.get("X-Object-Manifest"):
            info["manifest"] = unquote(self.headers["X-Object-Manifest"])
        tmp = self.staging_file()
        with open(tmp, "wb") as f:
            f.write(data)
        info = self.store(container, name, tmp, info, hashlib.md5(data).hexdigest())
        self.reply(201, headers={"ETag": info["etag"], "Last-Modified": formatdate(info["mtime"], usegmt=True)})

    def post_object(self, container, name):
        info = self.read_meta(container, name)
        if info is None:
            return self.error(404, "Not Found")
        info["meta"] = self.request_meta()
        if self.headers.get("Content-Type"):
            info["content_type"] = self.headers["Content-Type"]
        self.write_meta(container, name, info)
        self.reply(202)

    def get_object(self, container, name):
        info = self.read_meta(container, name)
        if info is None:
            return self.error(404, "Not Found")
        data, etag = self.content(container, name, info)
        headers = {"ETag": '"%s"' % etag if info.get("manifest") else etag, "Content-Type": info["content_type"],
                   "Last-Modified": formatdate(info["mtime"], usegmt=True), "Content-Length": str(len(data)),
                   "Accept-Ranges": "bytes"}
        if info.get("manifest"):
            headers["X-Object-Manifest"] = info["manifest"]
        for key, value in info["meta"].items():
            headers["X-Object-Meta-" + "-".join(p.capitalize() for p in key.split("-"))] = value
        self.reply(200, data, headers)

    def delete_object(self, container, name):
        if self.read_meta(container, name) is None:
            return self.error(404, "Not Found")
        for path in self.paths(container, name):
            os.remove(path)
        self.reply(204)


def main():
    global USER, KEY
    parser = argparse.ArgumentParser(description="OpenStack Swift stand-in (not the real service)")
    parser.add_argument("--user", required=True, help="X-Auth-User the agent sends (its access key)")
    parser.add_argument("--key", required=True, help="X-Auth-Key the agent sends (its secret key)")
    args = store_args(parser, "container")
    Handler.root, USER, KEY = args.dir, args.user, args.key
    serve(Handler, args.port)


if __name__ == "__main__":
    main()
