#!/usr/bin/env python3
# Stand-in for the pages of other servers that this code calls but does not hold (the archive
# server's checkInArchive.jsp, an owner child's fwd2parent.jsp, a parent's getuserid.jsp).
# A small HTTP server: /<path>.jsp runs stubs/pages/<path> (an executable, CGI style: the query in
# QUERY_STRING, the body on standard input, REMOTE_ADDR, CONTENT_TYPE and STANDIN_HOME set); what it
# prints is the answer, exit code 0 gives 200 and any other 500.
# Start: python3 stubs/standin.py <address> <port> <state folder>
import os
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PAGES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "pages")


class Handler(BaseHTTPRequestHandler):
    def run(self, body):
        path, _, query = self.path.partition("?")
        script = os.path.normpath(os.path.join(PAGES, path.lstrip("/")))
        if not script.startswith(PAGES + "/") or not os.path.isfile(script):
            self.send_error(404)
            return
        env = dict(os.environ, QUERY_STRING=query, REMOTE_ADDR=self.client_address[0],
                   CONTENT_TYPE=self.headers.get("Content-Type", ""), STANDIN_HOME=STATE)
        proc = subprocess.run([script], input=body, env=env, stdout=subprocess.PIPE)
        self.send_response(200 if proc.returncode == 0 else 500)
        self.send_header("Content-Length", str(len(proc.stdout)))
        self.end_headers()
        self.wfile.write(proc.stdout)

    def do_GET(self):
        self.run(b"")

    def do_POST(self):
        self.run(self.rfile.read(int(self.headers.get("Content-Length", 0))))


if __name__ == "__main__":
    STATE = os.path.abspath(sys.argv[3])
    os.makedirs(STATE, exist_ok=True)
    ThreadingHTTPServer((sys.argv[1], int(sys.argv[2])), Handler).serve_forever()
