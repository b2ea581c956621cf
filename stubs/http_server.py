#!/usr/bin/env python3
"""Stand-in for the HTTP file server that HTTPRemoteTFileSystem, HTTPDownloadTransfer and
HTTPTransfer talk to (the real one is not part of this project). It serves one folder on
127.0.0.1 with the standard library only:

  POST cmd=list|mkdir|move|del|custom|ext|download, val1, val2 (form-urlencoded); "recursive"
       header for del; "Range" header for download. list answers
       <pre>type time size name<br>...</pre> (type dir or file, time in ms).
  HEAD ?filename=...&checksum=md5|crc  -> "size" and "checksum" headers.
  POST multipart/form-data "file" parts -> saved under the folder of the "account" header,
       the part's file name being a path below it.
Errors answer 4xx/5xx with the text in the "X-Error" header.

Usage: python3 stubs/http_server.py PORT FOLDER
"""
import email.parser
import hashlib
import os
import shutil
import sys
import zlib
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

ROOT = None


class Failure(Exception):
    def __init__(self, status, text):
        Exception.__init__(self, text)
        self.status = status


def local(path):
    """The file under ROOT for a client path; refuses paths that leave ROOT."""
    full = os.path.realpath(os.path.join(ROOT, (path or "/").lstrip("/\\")))
    if full != ROOT and not full.startswith(ROOT + os.sep):
        raise Failure(403, "Invalid path " + path)
    return full


def checksum(full, mode):
    with open(full, "rb") as f:
        data = f.read()
    return hashlib.md5(data).hexdigest() if mode == "md5" else str(zlib.crc32(data) & 0xffffffff)


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=b"", headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        query = parse_qs(urlparse(self.path).query)
        try:
            full = local(query.get("filename", ["/"])[0])
            if not os.path.isfile(full):
                raise Failure(404, "No such file")
            headers = [("size", str(os.path.getsize(full)))]
            if "checksum" in query:
                headers.append(("checksum", checksum(full, query["checksum"][0])))
            self.answer(200, headers=headers)
        except Failure as e:
            self.answer(e.status, headers=[("X-Error", str(e))])

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            if self.headers.get("Content-Type", "").startswith("multipart/form-data"):
                self.upload(body)
            else:
                form = parse_qs(body.decode("utf-8"), keep_blank_values=True)
                self.run(form.get("cmd", [""])[0], form.get("val1", [""])[0], form.get("val2", [""])[0])
        except Failure as e:
            self.answer(e.status, str(e).encode(), [("X-Error", str(e))])
        except OSError as e:
            self.answer(500, str(e).encode(), [("X-Error", e.strerror or str(e))])

    def run(self, cmd, val1, val2):
        full = local(val1)
        if cmd == "list":
            if not os.path.isdir(full):
                return self.answer(200, b"No such folder")
            lines = []
            for name in sorted(os.listdir(full)):
                st = os.stat(os.path.join(full, name))
                kind = "dir" if os.path.isdir(os.path.join(full, name)) else "file"
                lines.append("%s %d %d %s<br>" % (kind, int(st.st_mtime * 1000), st.st_size, name))
            self.answer(200, ("<pre>" + "".join(lines) + "</pre>").encode("utf-8"),
                        [("Content-Type", "text/html; charset=utf-8")])
        elif cmd == "mkdir":
            os.mkdir(full)
            self.answer(200)
        elif cmd == "move":
            os.rename(full, local(val2))
            self.answer(200)
        elif cmd == "del":
            if os.path.isdir(full):
                if self.headers.get("recursive", "false") == "true":
                    shutil.rmtree(full)
                else:
                    os.rmdir(full)
            else:
                os.remove(full)
            self.answer(200)
        elif cmd == "custom":
            st = os.stat(full)
            self.answer(200, ("%s %d bytes" % (val1, st.st_size)).encode("utf-8"))
        elif cmd == "ext":
            if not os.path.isfile(full):
                raise Failure(404, "Not a file " + val1)
            self.answer(200, checksum(full, "md5").encode())
        elif cmd == "download":
            self.download(full)
        else:
            raise Failure(400, "Unknown command " + cmd)

    def download(self, full):
        if not os.path.isfile(full):
            raise Failure(404, "No such file")
        with open(full, "rb") as f:
            data = f.read()
        rng = self.headers.get("Range")
        if rng and rng.startswith("bytes="):
            start, _, end = rng[6:].partition("-")
            start, end = int(start), int(end) if end else len(data) - 1
            return self.answer(206, data[start:end + 1],
                               [("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))])
        self.answer(200, data, [("Content-Type", "application/octet-stream")])

    def upload(self, body):
        head = ("Content-Type: %s\r\n\r\n" % self.headers["Content-Type"]).encode()
        message = email.parser.BytesParser().parsebytes(head + body)
        folder = local(self.headers.get("account", "/"))
        saved = 0
        for part in message.get_payload():
            name = part.get_filename()
            if not name:
                continue
            target = local(os.path.join(folder[len(ROOT):], name))
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(part.get_payload(decode=True))
            saved += 1
        if not saved:
            raise Failure(400, "No file")
        self.answer(200, b"OK")


if __name__ == "__main__":
    ROOT = os.path.realpath(sys.argv[2])
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
