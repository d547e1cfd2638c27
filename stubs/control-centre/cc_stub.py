#!/usr/bin/env python3
"""Control-centre stand-in (for local testing only; this is NOT the real control centre).

This is a stand-in for the control centre that the agent talks to over HTTPS. It is not the real
control centre, and it only answers the four REST calls that the agent itself makes. It listens on
loopback. The default port is 58086, the agent's default web_port, which is also the port hard-coded
for the log and csr_sign calls. It uses only the Python 3 standard library and the openssl
command-line tool. The four calls are:

  GET  /api/dto/host/{uuid}/load_rules   -> {"code":0,"msg":"","data":{"fail_list":[]}}
       (SyncMainOptions.loadRulesAndStorage).
  GET  /api/client/get_dto_storage_list  -> {"code":0,"msg":"","data":[...]}, where data is the
       JSON array in the --storages file. The file is read again on every request. Each entry is
       one storage with the keys SimpleHttpClient.loadAllStorage copies: uuid, destType, endpoint,
       accesskey, secretkey (plain text), partsize, remotePath, signer, region and style.
  POST /api/client/rest_rpc/log          -> {"code":0,"msg":"","data":{}}. Each JSON body
       (method collect_traffic|collect_statistics, cc_uuid, node_uuid, content) is appended as
       one line to the --log file. The callers (DtoSqliteLogger, dtov2 common.Utils) ignore the
       reply.
  POST /api/pki/csr_sign {"csr_file": PEM} -> {"ret":"200","data":{"code":"0","crt_file": PEM}}.
       The PEM "CERTIFICATE REQUEST" sent by CertTools.renewCert is signed for 3650 days by the
       stand-in's own CA, which is DIR/ca.crt and DIR/ca.key and is created on first use. A request
       that cannot be signed gets {"ret":"400","data":{"code":"1","msg":...}}, and the agent then
       keeps its current certificate.

The TLS certificate comes from --cert and --key, which default to DIR/server.crt and DIR/server.key.
If either file is missing, both are generated together as a self-signed RSA certificate with
subjectAltName localhost, 127.0.0.1 and ::1. The agent's SimpleHttpClient accepts it only if
system.conf has trust_all=true. Without that setting, the JVM trust store must hold server.crt.

Start:  python3 cc_stub.py --dir /tmp/cc --storages storages.json --log cc-log.jsonl
It prints "listening on https://127.0.0.1:58086" once it is ready.
"""

import argparse
import json
import os
import re
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import CERT_DAYS, ensure_self_signed, read_body, run_openssl, serve  # noqa: E402

LOAD_RULES = re.compile(r"^/api/dto/host/([^/]+)/load_rules$")
STORAGE_LIST = "/api/client/get_dto_storage_list"
RPC_LOG = "/api/client/rest_rpc/log"
CSR_SIGN = "/api/pki/csr_sign"

# Extensions of a certificate signed from an agent CSR.
SIGNED_CERT_EXT = """basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature, keyEncipherment
extendedKeyUsage = serverAuth, clientAuth
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
"""


class ControlCentre:
    """The stand-in's state: its CA, the storage list file and the log file."""

    def __init__(self, work_dir, storages, log):
        self.ca_cert = os.path.join(work_dir, "ca.crt")
        self.ca_key = os.path.join(work_dir, "ca.key")
        self.ca_serial = os.path.join(work_dir, "ca.srl")
        self.storages = storages
        self.log = log
        self.log_lock = threading.Lock()
        self.sign_lock = threading.Lock()
        ensure_self_signed(self.ca_cert, self.ca_key, "/O=dto/OU=control-centre stand-in/CN=stand-in CA",
                           ["basicConstraints=critical,CA:TRUE", "keyUsage=critical,keyCertSign,cRLSign"])

    def storage_list(self):
        if not self.storages:
            return []
        with open(self.storages, "r", encoding="utf-8") as f:
            data = json.load(f)
        if not isinstance(data, list):
            raise ValueError("storages file must hold a JSON array of storage objects")
        return data

    def keep_log(self, body):
        line = json.dumps(body, ensure_ascii=False, separators=(",", ":"))
        with self.log_lock:
            if self.log:
                with open(self.log, "a", encoding="utf-8") as f:
                    f.write(line + "\n")
            else:
                print(line, flush=True)

    def sign_csr(self, csr_pem):
        """Signs a PEM certificate request with the stand-in CA. Returns the certificate as PEM."""
        with tempfile.TemporaryDirectory() as tmp:
            csr = os.path.join(tmp, "req.csr")
            ext = os.path.join(tmp, "ext.cnf")
            crt = os.path.join(tmp, "signed.crt")
            with open(csr, "w", encoding="ascii") as f:
                f.write(csr_pem)
            with open(ext, "w", encoding="ascii") as f:
                f.write(SIGNED_CERT_EXT)
            # req -verify checks the request's own signature before anything is issued.
            run_openssl(["req", "-in", csr, "-noout", "-verify"])
            args = ["x509", "-req", "-in", csr, "-CA", self.ca_cert, "-CAkey", self.ca_key,
                    "-CAserial", self.ca_serial, "-days", CERT_DAYS, "-sha256",
                    "-extfile", ext, "-out", crt]
            with self.sign_lock:
                if not os.path.exists(self.ca_serial):
                    args.insert(args.index("-CAserial"), "-CAcreateserial")
                run_openssl(args)
            with open(crt, "r", encoding="ascii") as f:
                return f.read()


class Handler(BaseHTTPRequestHandler):
    server_version = "control-centre-stand-in"
    protocol_version = "HTTP/1.1"
    cc = None  # the ControlCentre, set at start

    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if LOAD_RULES.match(path):
            self.send_json({"code": 0, "msg": "", "data": {"fail_list": []}})
        elif path == STORAGE_LIST:
            try:
                data = self.cc.storage_list()
            except (OSError, ValueError) as ex:
                self.send_json({"code": 1, "msg": str(ex), "data": []})
                return
            self.send_json({"code": 0, "msg": "", "data": data})
        else:
            self.send_json({"code": 404, "msg": "not found: " + path}, 404)

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        if path not in (RPC_LOG, CSR_SIGN):
            self.send_json({"code": 404, "msg": "not found: " + path}, 404)
            return
        try:
            body = json.loads(read_body(self).decode("utf-8"))
        except ValueError as ex:
            self.send_json({"code": 400, "msg": "invalid JSON body: " + str(ex)}, 400)
            return
        if path == RPC_LOG:
            self.cc.keep_log(body)
            self.send_json({"code": 0, "msg": "", "data": {}})
            return
        csr = body.get("csr_file") if isinstance(body, dict) else None
        if not isinstance(csr, str) or not csr.strip():
            self.send_json({"ret": "400", "data": {"code": "1", "msg": "csr_file is missing"}})
            return
        try:
            crt = self.cc.sign_csr(csr)
        except (OSError, RuntimeError) as ex:
            self.send_json({"ret": "400", "data": {"code": "1", "msg": str(ex)}})
            return
        self.send_json({"ret": "200", "data": {"code": "0", "crt_file": crt}})


def main():
    parser = argparse.ArgumentParser(description="Control-centre stand-in (not the real control centre).")
    parser.add_argument("--port", type=int, default=58086)
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--dir", default="control-centre-work",
                        help="work dir for the CA and the generated server certificate")
    parser.add_argument("--cert", help="server certificate (PEM); default DIR/server.crt")
    parser.add_argument("--key", help="server private key (PEM); default DIR/server.key")
    parser.add_argument("--storages", help="JSON file with the array of storages to serve")
    parser.add_argument("--log", help="file that each rest_rpc/log body is appended to (default stdout)")
    args = parser.parse_args()
    cert = args.cert or os.path.join(args.dir, "server.crt")
    key = args.key or os.path.join(args.dir, "server.key")
    ensure_self_signed(cert, key, "/O=dto/OU=control-centre stand-in/CN=localhost",
                       ["subjectAltName=DNS:localhost,IP:127.0.0.1,IP:::1",
                        "extendedKeyUsage=serverAuth"])
    Handler.cc = ControlCentre(args.dir, args.storages, args.log)
    serve(Handler, args.port, args.bind, cert, key)


if __name__ == "__main__":
    main()
