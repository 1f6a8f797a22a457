#!/usr/bin/env python3
"""Stand-in for the Traceback server, the SDK's backend, which can't be had here.

Listens on loopback on the port given on the command line. Every GET (the SDK's reachability
ping) is answered 200. Every POST is read, un-gzipped when its Content-Encoding says gzip, printed
as one line of JSON and answered 200.

    python3 stubs/traceback_server.py 8080
"""
import gzip
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    # HTTP/1.1, so that the client's 'Expect: 100-continue' is answered at once.
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        self.answer()

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.headers.get('Content-Encoding', '').lower() == 'gzip':
            body = gzip.decompress(body)
        print(json.dumps(json.loads(body.decode('utf-8')), ensure_ascii=False, separators=(',', ':')), flush=True)
        self.answer()

    def answer(self):
        self.send_response(200)
        self.send_header('Content-Length', '0')
        self.end_headers()

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
