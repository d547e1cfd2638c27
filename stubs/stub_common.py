"""Shared code of the stand-ins under stubs/ (for local testing only; this is NOT a real service).

The stand-ins import it from the folder above their own: the HTTP(S) server start with its
"listening on ..." line, request bodies (sized or chunked) and replies, the openssl calls for
self-signed certificates, the file-backed objects of the OSS, BOS and Swift stand-ins, and the
multipart uploads of the OSS, BOS and OBS stand-ins.
Python 3 standard library only.
"""

import hashlib
import json
import os
import shutil
import socket
import ssl
import subprocess
import threading
import time
import uuid
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

LOCK = threading.Lock()
# Days of validity of the certificates the stand-ins create and sign. The agent renews its own
# certificate when fewer than 30 days are left, so this must be well above that.
CERT_DAYS = "3650"


def serve(handler, port, bind="127.0.0.1", cert=None, key=None):
    """Serves handler on bind:port (HTTPS with cert and key if given; port 0 picks a free one) until
    interrupted, once it has printed "listening on URL"."""
    ipv6 = ":" in bind
    ThreadingHTTPServer.address_family = socket.AF_INET6 if ipv6 else socket.AF_INET
    server = ThreadingHTTPServer((bind, port), handler)
    if cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        # The handshake runs in the request's own thread, so a slow or failing client does not hold
        # up the accept loop.
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    host = "[" + bind + "]" if ipv6 else bind
    print("listening on %s://%s:%d" % ("https" if cert else "http", host, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


def store_args(parser, item):
    """Adds --dir (the folder holding the ITEMs), --port and --ITEM (one to create at start) to parser,
    parses the command line and creates the folders; returns the arguments, dir made absolute."""
    parser.add_argument("--dir", required=True, help="folder holding the %ss" % item)
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--" + item, action="append", default=[], help="%s to create at start" % item)
    args = parser.parse_args()
    args.dir = os.path.abspath(args.dir)
    os.makedirs(args.dir, exist_ok=True)
    for name in getattr(args, item):
        os.makedirs(os.path.join(args.dir, name), exist_ok=True)
    return args


def folders(root):
    """The sorted names of the folders in root (buckets, containers, shares), dot folders left out."""
    return sorted(n for n in os.listdir(root) if os.path.isdir(os.path.join(root, n)) and not n.startswith("."))


def run_openssl(args, stdin=None):
    """Runs openssl with args. Returns stdout and raises RuntimeError with stderr on failure."""
    proc = subprocess.run(["openssl"] + args, input=stdin, capture_output=True)
    if proc.returncode != 0:
        raise RuntimeError(proc.stderr.decode("utf-8", "replace").strip() or "openssl failed")
    return proc.stdout


def ensure_self_signed(cert, key, subject, extensions):
    """Creates a self-signed RSA certificate and key at cert and key, unless both already exist."""
    if os.path.exists(cert) and os.path.exists(key):
        return
    for path in (cert, key):
        os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    args = ["req", "-x509", "-newkey", "rsa:3072", "-nodes", "-sha256", "-days", CERT_DAYS,
            "-subj", subject, "-keyout", key, "-out", cert]
    for ext in extensions:
        args += ["-addext", ext]
    run_openssl(args)
    os.chmod(key, 0o600)


def iso_time(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime(ts))


def read_body(handler):
    """The request body, sent with Content-Length or chunked."""
    if "chunked" in (handler.headers.get("Transfer-Encoding") or "").lower():
        data = b""
        while True:
            size = int(handler.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if size == 0:
                while handler.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return data
            data += handler.rfile.read(size)
            handler.rfile.readline()
    length = int(handler.headers.get("Content-Length") or 0)
    return handler.rfile.read(length) if length else b""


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
    """HTTP/1.1 keep-alive, no request log, the body read once per request, replies with the
    stand-in's base_headers()."""
    protocol_version = "HTTP/1.1"
    content_type = "application/xml"  # of a reply body that comes without one

    def log_message(self, fmt, *args):
        pass

    def parse_request(self):
        self._body = None
        return super().parse_request()

    def body(self):
        """The request body, read at the first call (the stand-ins call it first, so that an early
        reply leaves the connection clean for the next request)."""
        if self._body is None:
            self._body = read_body(self)
        return self._body

    def target(self):
        """The request's decoded path and its query parameters (first values)."""
        url = urlsplit(self.path)
        return unquote(url.path), {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}

    def base_headers(self):
        """Headers of every reply; a reply's own headers override them."""
        return {}

    def reply(self, status, body=b"", headers=None):
        """Sends status, the headers and body (not on HEAD), with Content-Length len(body) unless given."""
        headers = dict(self.base_headers(), **(headers or {}))
        if body and "Content-Type" not in headers:
            headers["Content-Type"] = self.content_type
        headers.setdefault("Content-Length", str(len(body)))
        self.send_response(status)
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        if body and self.command != "HEAD":
            self.wfile.write(body)

    def xml(self, status, text, headers=None):
        self.reply(status, ('<?xml version="1.0" encoding="UTF-8"?>' + text).encode(), headers)


class FileObjects(Handler):
    """Objects as files: DIR/<bucket>/<key, percent-encoded>, and its headers beside it in
    DIR/<bucket>/.<encoded key>.json. root is DIR, set at start."""
    root = "."

    def bucket_dir(self, bucket):
        return os.path.join(self.root, bucket)

    def keys(self, bucket):
        return sorted(unquote(n) for n in os.listdir(self.bucket_dir(bucket)) if not n.startswith("."))

    def paths(self, bucket, key):
        """The object's data and headers files; the encoded key never starts with a dot."""
        name = quote(key, safe="")
        name = "%2E" + name[1:] if name.startswith(".") else name
        return os.path.join(self.root, bucket, name), os.path.join(self.root, bucket, "." + name + ".json")

    def read_meta(self, bucket, key):
        data, meta = self.paths(bucket, key)
        if not os.path.isfile(data):
            return None
        with open(meta) as f:
            return json.load(f)

    def write_meta(self, bucket, key, info):
        with open(self.paths(bucket, key)[1], "w") as f:
            json.dump(info, f)

    def staging_file(self):
        os.makedirs(os.path.join(self.root, ".uploads"), exist_ok=True)
        return os.path.join(self.root, ".uploads", uuid.uuid4().hex)

    def store(self, bucket, key, data_file, info, etag):
        """Moves data_file to the object and keeps info with etag and the time; returns that info."""
        os.replace(data_file, self.paths(bucket, key)[0])
        info = dict(info, etag=etag, mtime=time.time())
        self.write_meta(bucket, key, info)
        return info


class BucketHandler(FileObjects):
    """The calls that the OSS and BOS stand-ins answer alike, with multipart uploads staged in
    DIR/.uploads/<upload id>/. prefix is the service's header prefix (x-oss-, x-bce-); the stand-in
    gives error(status, code, message), the listings, copy_object, delete_object, initiate and
    complete, and may change etag, multipart_etag and object_headers. The OBS stand-in, which keeps
    its objects in memory, takes only the multipart calls, with its own store."""
    prefix = ""

    def dispatch(self, bucket, key, q):
        """Answers the call on bucket/key (either may be empty) with the query q."""
        with LOCK:
            if not bucket:
                if self.command == "GET":
                    return self.list_buckets()
            elif not os.path.isdir(self.bucket_dir(bucket)):
                return self.error(404, "NoSuchBucket", "The specified bucket does not exist.")
            elif not key:
                if self.command == "GET":
                    return self.list_objects(bucket, q)
            elif self.command == "PUT" and "uploadId" in q:
                return self.upload_part(q)
            elif self.command == "PUT" and self.prefix + "copy-source" in self.headers:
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
            self.error(501, "NotImplemented", "This stand-in does not answer this call.")

    def etag(self, data):
        return hashlib.md5(data).hexdigest()

    def multipart_etag(self, digests, count):
        """ETag of an object joined from count parts, of their MD5 digests joined."""
        return self.etag(digests)

    def object_headers(self, info):
        """The service's own headers of a get or head object."""
        return {}

    def request_headers(self):
        """Content type and user metadata of a put, initiate or replacing copy."""
        meta = {k.lower(): v for k, v in self.headers.items() if k.lower().startswith(self.prefix + "meta-")}
        return {"content_type": self.headers.get("Content-Type") or "application/octet-stream", "user": meta}

    def put_object(self, bucket, key):
        data = self.body()
        tmp = self.staging_file()
        with open(tmp, "wb") as f:
            f.write(data)
        etag = self.etag(data)
        self.store(bucket, key, tmp, self.request_headers(), etag)
        self.reply(200, headers={"ETag": '"%s"' % etag})

    def copy(self, bucket, key):
        """Copies the object that the copy-source header names to bucket/key (with the request's headers
        if the metadata directive is replace); returns its info, or None once the error is answered."""
        source = unquote(self.headers[self.prefix + "copy-source"]).lstrip("/").split("/", 1)
        if len(source) < 2 or not os.path.isdir(self.bucket_dir(source[0])):
            return self.error(404, "NoSuchBucket", "The source bucket does not exist.")
        info = self.read_meta(source[0], source[1])
        if info is None:
            return self.error(404, "NoSuchKey", "The source object does not exist.")
        if (self.headers.get(self.prefix + "metadata-directive") or "COPY").upper() == "REPLACE":
            new_info = self.request_headers()
        else:
            new_info = {"content_type": info["content_type"], "user": info["user"]}
        tmp = self.staging_file()
        shutil.copyfile(self.paths(source[0], source[1])[0], tmp)
        return self.store(bucket, key, tmp, new_info, info["etag"])

    def get_object(self, bucket, key):
        info = self.read_meta(bucket, key)
        if info is None:
            return self.error(404, "NoSuchKey", "The specified key does not exist.")
        with open(self.paths(bucket, key)[0], "rb") as f:
            data = f.read()
        headers = {"ETag": '"%s"' % info["etag"], "Last-Modified": formatdate(info["mtime"], usegmt=True),
                   "Content-Type": info["content_type"], "Content-Length": str(len(data))}
        headers.update(self.object_headers(info))
        headers.update(info["user"])
        self.reply(200, data, headers)

    # ---- multipart ----
    def upload_dir(self, upload_id):
        return os.path.join(self.root, ".uploads", os.path.basename(upload_id))

    def new_upload(self):
        """Starts a multipart upload with the request's headers; returns its id."""
        upload_id = uuid.uuid4().hex
        os.makedirs(self.upload_dir(upload_id))
        with open(os.path.join(self.upload_dir(upload_id), "upload.json"), "w") as f:
            json.dump(self.request_headers(), f)
        return upload_id

    def upload_folder(self, q):
        """The folder of the upload q names, or None once NoSuchUpload is answered."""
        folder = self.upload_dir(q["uploadId"])
        if os.path.isdir(folder):
            return folder
        return self.error(404, "NoSuchUpload", "The specified upload does not exist.")

    def upload_part(self, q):
        folder = self.upload_folder(q)
        if folder:
            with open(os.path.join(folder, "part-%05d" % int(q["partNumber"])), "wb") as f:
                f.write(self.body())
            self.reply(200, headers={"ETag": '"%s"' % self.etag(self.body())})

    def join_parts(self, bucket, key, folder, numbers):
        """Stores the parts of the upload in folder, in the order of numbers, as bucket/key and ends the
        upload; returns the ETag, or None once InvalidPart is answered for a missing part."""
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
        etag = self.multipart_etag(digests, len(numbers))
        self.store(bucket, key, tmp, info, etag)
        shutil.rmtree(folder)
        return etag

    def abort(self, q):
        shutil.rmtree(self.upload_dir(q["uploadId"]), ignore_errors=True)
        self.reply(204)
