#!/bin/bash
# Starts the test servers on 127.0.0.1: FTP on 2121, FTPS on 2990 (user "user", password "pass",
# folder /tmp/ftproot) and the HTTP stand-in on 8080 (folder /tmp/httproot).
set -e
cd "$(dirname "$0")"
mkdir -p /tmp/ftproot /tmp/httproot
[ -f /tmp/ftps.pem ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout /tmp/ftps.pem \
  -out /tmp/ftps.pem -days 30 -subj /CN=127.0.0.1 2>/dev/null
/usr/bin/python3 ftp_server.py 2121 /tmp/ftproot user pass >/tmp/ftp.log 2>&1 &
/usr/bin/python3 ftp_server.py 2990 /tmp/ftproot user pass /tmp/ftps.pem >/tmp/ftps.log 2>&1 &
/usr/bin/python3 http_server.py 8080 /tmp/httproot >/tmp/http.log 2>&1 &
for port in 2121 2990 8080; do
  for i in $(seq 50); do (echo >/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
