#!/usr/bin/env python3
"""Launcher of the test FTP server: pyftpdlib (Debian's python3-pyftpdlib) on 127.0.0.1 with one
user who may write in FOLDER. With CERTFILE (key and certificate in one PEM file, python3-openssl)
it asks for explicit TLS on control and data connections, for mode ftps.

Usage: python3 stubs/ftp_server.py PORT FOLDER USER PASSWORD [CERTFILE]
"""
import sys

from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer

port, folder, user, password = sys.argv[1:5]
authorizer = DummyAuthorizer()
authorizer.add_user(user, password, folder, perm="elradfmwMT")
handler = FTPHandler
if len(sys.argv) > 5:
    from pyftpdlib.handlers import TLS_FTPHandler
    handler = TLS_FTPHandler
    handler.certfile = sys.argv[5]
    handler.tls_control_required = True
    handler.tls_data_required = True
handler.authorizer = authorizer
FTPServer(("127.0.0.1", int(port)), handler).serve_forever()
