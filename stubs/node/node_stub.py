#!/usr/bin/env python3
"""Node service stand-in (for local testing only; this is NOT the real node service).

A stand-in for the local node's XML-RPC service at https://127.0.0.1:PORT/RPC2, answering only the
calls that the agent's I2DtoXmlRpcClient makes for download rules of recovery type 3 (volumes,
com.i2.dtov2.task.DownloadTask): the login, the volume's mount state and its snapshot task. Every
call takes one string argument, a JSON object, and answers a JSON string. Volumes are given on the
command line; logins, tokens and snapshot tasks are kept in memory, so a restart starts empty.
Python 3 standard library only; the openssl command makes the key and certificate (DIR/server.key,
DIR/server.crt, with 127.0.0.1 in its subjectAltName: a client must trust that certificate) and
decrypts the login password.

Calls answered:
  rpc.getPublicKey("")          {"publicKey": PEM}: the RSA key the password is encrypted with
  rpc.node_os_auth(params)      cc_uuid, os_user (Base64 of the user name), os_passwd (Base64 of the
                                password, RSA OAEP with SHA-1): {"code": 0, "token": T}, else
                                {"code": 1, "msg": ...}
  node.volume_info(params)      volume_uuid: {"code": 0, "data": {"status_info_list": [{"volume_uuid",
                                "volume_name", "status"}]}}
  node.create_snapshot_task(params)   task_uuid, volume_list [{volume_uuid, volume_name}], volume_type,
                                schedule {type, interval, limit}, quiesced_object: the task takes its
                                first snapshot at once
  node.operate_snapshot_task(params)  task_uuid, operate: immediate_snapshot (a snapshot now), stop, start
  node.get_snapshot_task(params)      task_uuid: {"code": 0, "data": {"snapshot_task_status_list":
                                [{"task_uuid", "status" (IDLE, STOP), "last_time", "last_result",
                                "snapshot_list"}]}}
The node.* calls need params.token from rpc.node_os_auth; a missing or unknown token is answered
with the string "-2119", on which the client logs in again. Unknown volumes or tasks and unknown
operations answer {"code": 1, "msg": ...}.

Start:  python3 node_stub.py --port 0 --dir /tmp/node --user admin --password secret \
            --volume 5f1c...=vol1:MOUNTED [--volume uuid=name:STATUS ...]
It prints "listening on https://127.0.0.1:PORT" once it is ready (--port 0 picks a free port).
"""

import argparse
import base64
import gzip
import json
import os
import sys
import tempfile
import threading
import time
import uuid
from xmlrpc.server import SimpleXMLRPCDispatcher

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import Handler as BaseHandler, ensure_self_signed, run_openssl, serve  # noqa: E402

TOKEN_EXPIRED = "-2119"


class Node:
    """The stand-in's state: its key, the one OS user, tokens, volumes and snapshot tasks."""

    def __init__(self, work_dir, user, password, volumes):
        self.cert = os.path.join(work_dir, "server.crt")
        self.key = os.path.join(work_dir, "server.key")
        ensure_self_signed(self.cert, self.key, "/O=dto/CN=node stand-in",
                           ["subjectAltName=IP:127.0.0.1,DNS:localhost"])
        self.public_key = run_openssl(["pkey", "-in", self.key, "-pubout"]).decode("ascii")
        self.user = user
        self.password = password
        self.volumes = volumes
        self.tokens = set()
        self.tasks = {}
        self.lock = threading.Lock()

    @staticmethod
    def fail(msg):
        return json.dumps({"code": 1, "msg": msg})

    def decrypt(self, data):
        with tempfile.NamedTemporaryFile() as f:
            f.write(data)
            f.flush()
            return run_openssl(["pkeyutl", "-decrypt", "-inkey", self.key, "-in", f.name,
                                "-pkeyopt", "rsa_padding_mode:oaep"])

    def get_public_key(self, _arg=""):
        return json.dumps({"publicKey": self.public_key})

    def node_os_auth(self, arg):
        params = json.loads(arg)
        try:
            user = base64.b64decode(params.get("os_user", "")).decode("utf-8")
            password = self.decrypt(base64.b64decode(params.get("os_passwd", ""))).decode("utf-8")
        except (ValueError, RuntimeError):
            return self.fail("bad credentials")
        if user != self.user or password != self.password:
            return self.fail("wrong user or password")
        token = uuid.uuid4().hex
        with self.lock:
            self.tokens.add(token)
        return json.dumps({"code": 0, "token": token})

    def authorized(self, arg):
        params = json.loads(arg)
        with self.lock:
            return params if params.get("token") in self.tokens else None

    def volume_info(self, arg):
        params = self.authorized(arg)
        if params is None:
            return TOKEN_EXPIRED
        volume = self.volumes.get(params.get("volume_uuid"))
        if volume is None:
            return self.fail("no volume " + str(params.get("volume_uuid")))
        return json.dumps({"code": 0, "data": {"status_info_list": [
            {"volume_uuid": params["volume_uuid"], "volume_name": volume["name"], "status": volume["status"]}]}})

    def snapshot(self, task):
        stamp = time.strftime("%Y-%m-%d %H:%M:%S")
        for volume in task["volume_list"]:
            task["snapshot_list"].append(volume.get("volume_name", "") + "@" + stamp)
        task["last_time"] = stamp
        task["last_result"] = 0

    def create_snapshot_task(self, arg):
        params = self.authorized(arg)
        if params is None:
            return TOKEN_EXPIRED
        volumes = params.get("volume_list") or []
        if not volumes or any(v.get("volume_uuid") not in self.volumes for v in volumes):
            return self.fail("unknown volume")
        with self.lock:
            if not params.get("task_uuid") or params["task_uuid"] in self.tasks:
                return self.fail("task_uuid missing or taken")
            task = {"task_uuid": params["task_uuid"], "volume_list": volumes, "schedule": params.get("schedule"),
                    "status": "IDLE", "last_time": "", "last_result": -1, "snapshot_list": []}
            self.snapshot(task)
            self.tasks[task["task_uuid"]] = task
        return json.dumps({"code": 0, "data": {"task_uuid": task["task_uuid"]}})

    def operate_snapshot_task(self, arg):
        params = self.authorized(arg)
        if params is None:
            return TOKEN_EXPIRED
        with self.lock:
            task = self.tasks.get(params.get("task_uuid"))
            if task is None:
                return self.fail("no task " + str(params.get("task_uuid")))
            operate = params.get("operate")
            if operate == "immediate_snapshot":
                self.snapshot(task)
            elif operate == "stop":
                task["status"] = "STOP"
            elif operate == "start":
                task["status"] = "IDLE"
            else:
                return self.fail("unknown operate " + str(operate))
        return json.dumps({"code": 0})

    def get_snapshot_task(self, arg):
        params = self.authorized(arg)
        if params is None:
            return TOKEN_EXPIRED
        with self.lock:
            task = self.tasks.get(params.get("task_uuid"))
            if task is None:
                return self.fail("no task " + str(params.get("task_uuid")))
            status = {k: task[k] for k in ("task_uuid", "status", "last_time", "last_result", "snapshot_list")}
        return json.dumps({"code": 0, "data": {"snapshot_task_status_list": [status]}})


class Handler(BaseHandler):
    dispatcher = None  # the SimpleXMLRPCDispatcher, set at start

    def do_POST(self):
        if self.path != "/RPC2":
            self.send_error(404)
            return
        body = self.body()
        # the client (Apache XML-RPC 3.1.3) names gzip in Content-Encoding but sends plain XML
        if self.headers.get("Content-Encoding", "").lower() == "gzip" and body[:2] == b"\x1f\x8b":
            body = gzip.decompress(body)
        self.reply(200, self.dispatcher._marshaled_dispatch(body), {"Content-Type": "text/xml"})


def main():
    parser = argparse.ArgumentParser(description="node service stand-in (not the real node service)")
    parser.add_argument("--port", type=int, default=26301)
    parser.add_argument("--dir", default="node-work", help="work dir for the key and certificate")
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--volume", action="append", default=[], help="uuid=name:STATUS, e.g. v1=vol1:MOUNTED")
    args = parser.parse_args()
    volumes = {}
    for spec in args.volume:
        vid, _, rest = spec.partition("=")
        name, _, status = rest.partition(":")
        volumes[vid] = {"name": name, "status": status or "MOUNTED"}
    node = Node(args.dir, args.user, args.password, volumes)

    dispatcher = SimpleXMLRPCDispatcher(allow_none=False, encoding="utf-8")
    dispatcher.register_function(node.get_public_key, "rpc.getPublicKey")
    dispatcher.register_function(node.node_os_auth, "rpc.node_os_auth")
    for name in ("volume_info", "create_snapshot_task", "operate_snapshot_task", "get_snapshot_task"):
        dispatcher.register_function(getattr(node, name), "node." + name)

    Handler.dispatcher = dispatcher
    serve(Handler, args.port, cert=node.cert, key=node.key)


if __name__ == "__main__":
    main()
