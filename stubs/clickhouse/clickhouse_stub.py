#!/usr/bin/env python3
"""ClickHouse stand-in (for local testing only; this is NOT the real ClickHouse server).

A stand-in for a ClickHouse HTTP endpoint, answering only the calls that clickhouse-jdbc 0.6.5 makes
for the agent's archive statements (ClickHouseMybatisUtils, ClickHouseSchemaVersionMapper,
ClickHouseArchiveRecordMapper, ClickHouseArchiveResultMapper, the V*__*.sql scripts under
db/archive/clickhouse). Debian's clickhouse-server (18.16) is older than that driver accepts (its
connect query calls currentUser()). Tables live in memory; a restart starts empty. Python 3 standard
library only. Results are sent in ClickHouse's compressed framing (LZ4, CityHash128 checksums) when
the request asks for it (compress=1), as the driver does by default.

The driver POSTs each statement as the request body (query string settings such as extremes=0 are
ignored); results go back as RowBinaryWithNamesAndTypes. Statements answered:
  select currentUser() user, timezone() timezone, ...   the driver's connect query
  SELECT timezone() [AS name] | SELECT 1
  EXISTS [TABLE] t                        1 or 0 in column "result"
  CREATE TABLE [IF NOT EXISTS] t (col Type, ...) ENGINE ...
  INSERT INTO t (cols) VALUES (literal, ...), (...)
  INSERT INTO t (cols) FORMAT RowBinary   with the rows in the body after the statement line
  SELECT cols|* FROM t [WHERE 0] [ORDER BY col [ASC|DESC]] [LIMIT [offset,] n]
Types: String, Int8/16/32/64, UInt8/16/32/64, int1, DateTime (seconds), Bool, Nullable(T).
Anything else is answered with HTTP 500 and a ClickHouse-style "Code: 62 ... Syntax error" text.

Start:  python3 clickhouse_stub.py --port 0
It prints "listening on http://127.0.0.1:PORT" once it is ready (--port 0 picks a free port).
"""

import argparse
import os
import re
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
sys.dont_write_bytecode = True  # no __pycache__ in the stubs folder
from stub_common import LOCK, Handler as BaseHandler, serve  # noqa: E402

# --- CityHash128 v1.0.2: the checksum of ClickHouse's compressed frames (the driver checks it) ---
M = (1 << 64) - 1

k0 = 0xc3a5c85c97cb3127
k1 = 0xb492b66fbe98f273
k2 = 0x9ae16a3b2f90404f
k3 = 0xc949d7c7509e6557
def f64(s, i): return struct.unpack_from("<Q", s, i)[0]
def f32(s, i): return struct.unpack_from("<I", s, i)[0]
def rot(v, s): return v if s == 0 else ((v >> s) | (v << (64 - s))) & M
def rot1(v, s): return ((v >> s) | (v << (64 - s))) & M
def smix(v): return v ^ (v >> 47)
def h16(u, v):
    kmul = 0x9ddfea08eb382d69
    a = ((u ^ v) * kmul) & M
    a ^= a >> 47
    b = ((v ^ a) * kmul) & M
    b ^= b >> 47
    return (b * kmul) & M
def h0to16(s, o, n):
    if n > 8:
        a = f64(s, o); b = f64(s, o + n - 8)
        return h16(a, rot1((b + n) & M, n)) ^ b
    if n >= 4:
        a = f32(s, o)
        return h16((n + (a << 3)) & M, f32(s, o + n - 4))
    if n > 0:
        a = s[o]; b = s[o + (n >> 1)]; c = s[o + n - 1]
        y = (a + (b << 8)) & 0xFFFFFFFF
        z = (n + (c << 2)) & 0xFFFFFFFF
        return (smix(((y * k2) ^ (z * k3)) & M) * k2) & M
    return k2
def weak(s, o, a, b):
    w, x, y, z = f64(s, o), f64(s, o + 8), f64(s, o + 16), f64(s, o + 24)
    a = (a + w) & M
    b = rot((b + a + z) & M, 21)
    c = a
    a = (a + x + y) & M
    b = (b + rot(a, 44)) & M
    return (a + z) & M, (b + c) & M
def murmur(s, o, n, lo, hi):
    a, b, c, d = lo, hi, 0, 0
    l = n - 16
    if l <= 0:
        a = (smix((a * k1) & M) * k1) & M
        c = (b * k1 + h0to16(s, o, n)) & M
        d = smix((a + (f64(s, o) if n >= 8 else c)) & M)
    else:
        c = h16((f64(s, o + n - 8) + k1) & M, a)
        d = h16((b + n) & M, (c + f64(s, o + n - 16)) & M)
        a = (a + d) & M
        while True:
            a ^= (smix((f64(s, o) * k1) & M) * k1) & M
            a = (a * k1) & M
            b ^= a
            c ^= (smix((f64(s, o + 8) * k1) & M) * k1) & M
            c = (c * k1) & M
            d ^= c
            o += 16
            l -= 16
            if l <= 0:
                break
    a = h16(a, c)
    b = h16(d, b)
    return a ^ b, h16(b, a)
def seeded(s, o, n, lo, hi):
    if n < 128:
        return murmur(s, o, n, lo, hi)
    x, y, z = lo, hi, (n * k1) & M
    v0 = (rot(y ^ k1, 49) * k1 + f64(s, o)) & M
    v1 = (rot(v0, 42) * k1 + f64(s, o + 8)) & M
    w0 = (rot((y + z) & M, 35) * k1 + x) & M
    w1 = (rot((x + f64(s, o + 88)) & M, 53) * k1) & M
    while True:
        for _ in range(2):
            x = (rot((x + y + v0 + f64(s, o + 16)) & M, 37) * k1) & M
            y = (rot((y + v1 + f64(s, o + 48)) & M, 42) * k1) & M
            x ^= w1
            y ^= v0
            z = rot(z ^ w0, 33)
            v0, v1 = weak(s, o, (v1 * k1) & M, (x + w0) & M)
            w0, w1 = weak(s, o + 32, (z + w1) & M, y)
            z, x = x, z
            o += 64
        n -= 128
        if n < 128:
            break
    y = (y + rot(w0, 37) * k0 + z) & M
    x = (x + rot((v0 + z) & M, 49) * k0) & M
    done = 0
    while done < n:
        done += 32
        y = (rot((y - x) & M, 42) * k0 + v1) & M
        w0 = (w0 + f64(s, o + n - done + 16)) & M
        x = (rot(x, 49) * k0 + w0) & M
        w0 = (w0 + v0) & M
        v0, v1 = weak(s, o + n - done, v0, v1)
    x = h16(x, v0)
    y = h16(y, w0)
    return (h16((x + v1) & M, w1) + y) & M, h16((x + w1) & M, (y + v1) & M)
def cityhash128(s):
    n = len(s)
    if n >= 16:
        return seeded(s, 16, n - 16, f64(s, 0) ^ k3, f64(s, 8))
    if n >= 8:
        return seeded(s, 0, 0, f64(s, 0) ^ ((n * k0) & M), f64(s, n - 8) ^ k1)
    return seeded(s, 0, n, k0, k1)


def compress_frames(data):
    """ClickHouse's compressed framing (method 0x82, LZ4) around literal-only LZ4 blocks."""
    out = bytearray()
    for start in range(0, len(data), 1 << 20):
        chunk = data[start:start + (1 << 20)]
        block = bytearray()
        if len(chunk) < 15:
            block.append(len(chunk) << 4)
        else:
            block.append(0xF0)
            rest = len(chunk) - 15
            while rest >= 255:
                block.append(255)
                rest -= 255
            block.append(rest)
        block.extend(chunk)
        frame = bytes([0x82]) + struct.pack("<II", 9 + len(block), len(chunk)) + bytes(block)
        lo, hi = cityhash128(frame)
        out.extend(struct.pack("<QQ", lo, hi) + frame)
    return bytes(out)


TABLES = {}

INT_FORMATS = {
    "Int8": "<b", "Int16": "<h", "Int32": "<i", "Int64": "<q",
    "UInt8": "<B", "UInt16": "<H", "UInt32": "<I", "UInt64": "<Q",
    "DateTime": "<I", "Bool": "<B",
}
ALIASES = {"INT1": "Int8", "TINYINT": "Int8", "INT": "Int32", "BIGINT": "Int64", "DATETIME": "DateTime",
           "BOOLEAN": "Bool", "STRING": "String"}


class QueryError(Exception):
    pass


def norm_type(t):
    t = t.strip()
    m = re.fullmatch(r"(?i)nullable\((.*)\)", t)
    if m:
        return "Nullable(" + norm_type(m.group(1)) + ")"
    return ALIASES.get(t.upper(), t)


def write_varint(out, n):
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out.append(b | 0x80)
        else:
            out.append(b)
            return


def write_value(out, typ, value):
    if typ.startswith("Nullable("):
        if value is None:
            out.append(1)
            return
        out.append(0)
        typ = typ[9:-1]
    if typ == "String":
        data = str(value).encode("utf-8")
        write_varint(out, len(data))
        out.extend(data)
    elif typ in INT_FORMATS:
        out.extend(struct.pack(INT_FORMATS[typ], int(value or 0)))
    else:
        raise QueryError("type %s is not supported by the stand-in" % typ)


def rowbinary_with_names_and_types(columns, rows):
    out = bytearray()
    write_varint(out, len(columns))
    for name, _ in columns:
        data = name.encode("utf-8")
        write_varint(out, len(data))
        out.extend(data)
    for _, typ in columns:
        data = typ.encode("utf-8")
        write_varint(out, len(data))
        out.extend(data)
    for row in rows:
        for (name, typ), value in zip(columns, row):
            write_value(out, typ, value)
    return bytes(out)


class Reader:
    def __init__(self, data):
        self.data = data
        self.pos = 0

    def varint(self):
        shift = result = 0
        while True:
            b = self.data[self.pos]
            self.pos += 1
            result |= (b & 0x7F) << shift
            if not b & 0x80:
                return result
            shift += 7

    def value(self, typ):
        if typ.startswith("Nullable("):
            flag = self.data[self.pos]
            self.pos += 1
            if flag:
                return None
            typ = typ[9:-1]
        if typ == "String":
            n = self.varint()
            s = self.data[self.pos:self.pos + n].decode("utf-8")
            self.pos += n
            return s
        fmt = INT_FORMATS.get(typ)
        if fmt is None:
            raise QueryError("type %s is not supported by the stand-in" % typ)
        size = struct.calcsize(fmt)
        v = struct.unpack_from(fmt, self.data, self.pos)[0]
        self.pos += size
        return v

    def done(self):
        return self.pos >= len(self.data)


def split_top(text, sep=","):
    """Splits on sep outside parentheses and quotes."""
    parts, depth, quote, cur = [], 0, None, ""
    i = 0
    while i < len(text):
        c = text[i]
        if quote:
            cur += c
            if c == "\\" and i + 1 < len(text):
                cur += text[i + 1]
                i += 1
            elif c == quote:
                quote = None
        elif c in "'`\"":
            quote = c
            cur += c
        elif c == "(":
            depth += 1
            cur += c
        elif c == ")":
            depth -= 1
            cur += c
        elif c == sep and depth == 0:
            parts.append(cur)
            cur = ""
        else:
            cur += c
        i += 1
    if cur.strip():
        parts.append(cur)
    return [p.strip() for p in parts]


def ident(name):
    return name.strip().strip("`\"")


def literal(text):
    text = text.strip()
    if text.upper() == "NULL":
        return None
    if text.startswith("'"):
        return re.sub(r"\\(.)", r"\1", text[1:-1])
    if text.lower() in ("true", "false"):
        return 1 if text.lower() == "true" else 0
    return int(text)


def table(name):
    name = ident(name.split(".")[-1])
    if name not in TABLES:
        raise QueryError("Code: 60. DB::Exception: Table default.%s doesn't exist." % name)
    return TABLES[name]


def execute(sql, payload):
    """Returns (columns, rows) for a result, or None for a statement without one."""
    q = sql.strip().rstrip(";").strip()
    q = re.sub(r"(?is)\s+FORMAT\s+RowBinaryWithNamesAndTypes$", "", q)
    low = q.lower()
    if low.startswith("select currentuser()"):
        cols, row = [], []
        for item in split_top(q[len("select "):]):
            alias = item.split()[-1]
            if alias == "user":
                cols.append((alias, "String")); row.append("default")
            elif alias == "timezone":
                cols.append((alias, "String")); row.append("UTC")
            elif alias == "version":
                cols.append((alias, "String")); row.append("23.8.1.1")
            elif item.startswith("toUInt8("):
                cols.append((alias, "UInt8")); row.append(0)
            elif item.startswith("toInt8("):
                cols.append((alias, "Int8")); row.append(-1)
            elif item.startswith("toUInt64("):
                cols.append((alias, "UInt64")); row.append(0)
            else:
                cols.append((alias, "String")); row.append("")
        return cols, [row]
    m = re.fullmatch(r"(?is)select\s+timezone\(\)(?:\s+as\s+(\w+))?", q)
    if m:
        return [(m.group(1) or "timezone()", "String")], [["UTC"]]
    if re.fullmatch(r"(?is)select\s+1", q):
        return [("1", "UInt8")], [[1]]
    m = re.fullmatch(r"(?is)exists\s+(?:table\s+)?(\S+)", q)
    if m:
        return [("result", "UInt8")], [[1 if ident(m.group(1).split(".")[-1]) in TABLES else 0]]
    m = re.fullmatch(r"(?is)create\s+table\s+(if\s+not\s+exists\s+)?([\w.`]+)\s*\((.*)\)\s*engine\b.*", q)
    if m:
        name = ident(m.group(2).split(".")[-1])
        if name in TABLES:
            if m.group(1):
                return None
            raise QueryError("Code: 57. DB::Exception: Table default.%s already exists." % name)
        columns = []
        for col in split_top(m.group(3)):
            parts = col.split(None, 1)
            columns.append((ident(parts[0]), norm_type(parts[1])))
        TABLES[name] = {"columns": columns, "rows": []}
        return None
    m = re.fullmatch(r"(?is)insert\s+into\s+([\w.`]+)\s*\((.*?)\)\s*(values\s*(.*)|format\s+rowbinary)", q)
    if m:
        t = table(m.group(1))
        names = [ident(c) for c in split_top(m.group(2))]
        types = dict(t["columns"])
        for n in names:
            if n not in types:
                raise QueryError("Code: 16. DB::Exception: No such column %s in table" % n)
        new_rows = []
        if m.group(4) is not None:
            for group in split_top(m.group(4)):
                values = [literal(v) for v in split_top(group.strip()[1:-1])]
                new_rows.append(dict(zip(names, values)))
        else:
            reader = Reader(payload)
            while not reader.done():
                new_rows.append({n: reader.value(types[n]) for n in names})
        t["rows"].extend(new_rows)
        return None
    m = re.fullmatch(r"(?is)select\s+(.*?)\s+from\s+([\w.`]+)(\s+where\s+0)?(?:\s+order\s+by\s+(\S+)(\s+asc|\s+desc)?)?"
                     r"(?:\s+limit\s+(\d+)(?:\s*,\s*(\d+))?)?", q)
    if m:
        t = table(m.group(2))
        types = dict(t["columns"])
        if m.group(1).strip() == "*":
            columns = list(t["columns"])
        else:
            columns = []
            for c in split_top(m.group(1)):
                if ident(c) not in types:
                    raise QueryError("Code: 47. DB::Exception: Missing columns: '%s'" % ident(c))
                columns.append((ident(c), types[ident(c)]))
        rows = [] if m.group(3) else list(t["rows"])
        if m.group(4):
            key = ident(m.group(4))
            rows.sort(key=lambda r: (r.get(key) is not None, r.get(key)), reverse=bool(m.group(5)) and "desc" in m.group(5).lower())
        if m.group(6):
            offset, count = (int(m.group(6)), int(m.group(7))) if m.group(7) else (0, int(m.group(6)))
            rows = rows[offset:offset + count]
        return columns, [[r.get(n) for n, _ in columns] for r in rows]
    raise QueryError("Code: 62. DB::Exception: Syntax error: the stand-in does not answer: " + q[:200])


class Handler(BaseHandler):
    def answer(self, code, body, content_type="application/octet-stream"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if code != 200:
            self.send_header("X-ClickHouse-Exception-Code", "62")
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(200, b"Ok.\n", "text/plain")

    def do_POST(self):
        body = self.body()
        # RowBinary inserts carry the statement up to the end of its "FORMAT RowBinary" line, then the rows
        m = re.match(rb"(?is)(insert\s.*?\sformat\s+rowbinary)[ \t]*\n", body)
        if m:
            sql, payload = m.group(1).decode("utf-8"), body[m.end():]
        else:
            sql, payload = body.decode("utf-8"), b""
        try:
            with LOCK:
                result = execute(sql, payload)
        except QueryError as e:
            self.answer(500, (str(e) + "\n").encode("utf-8"), "text/plain; charset=UTF-8")
            return
        except Exception as e:  # a statement the stand-in parses wrongly
            self.answer(500, ("Code: 1000. DB::Exception: %r\n" % e).encode("utf-8"), "text/plain; charset=UTF-8")
            return
        data = rowbinary_with_names_and_types(*result) if result else b""
        if "compress=1" in self.path.partition("?")[2].split("&"):
            data = compress_frames(data)
        self.answer(200, data)


def main():
    parser = argparse.ArgumentParser(description="ClickHouse stand-in (not the real server)")
    parser.add_argument("--port", type=int, default=8123)
    serve(Handler, parser.parse_args().port)


if __name__ == "__main__":
    main()
