#!/usr/bin/env python3
"""Stand-in for the OMD ingest backend, which can't be had here (not the real service).

Listens on loopback and takes what ApiClient sends: POST /v1/events with a JSON batch
{studyId, deviceId, events}. Each event is appended as one line to the output file and the
answer is 202; anything else gets 400.
Usage: python3 stubs/ingest_server.py [port=8080] [file=ingested.ndjson]"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
OUT = sys.argv[2] if len(sys.argv) > 2 else 'ingested.ndjson'


def is_batch(body):
    return (isinstance(body, dict) and isinstance(body.get('studyId'), str)
            and isinstance(body.get('deviceId'), str) and isinstance(body.get('events'), list))


class Ingest(BaseHTTPRequestHandler):
    def answer(self, status):
        self.send_response(status)
        self.send_header('Content-Length', '0')
        self.end_headers()

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            body = None
        if self.path != '/v1/events' or not is_batch(body):
            return self.answer(400)
        with open(OUT, 'a') as out:
            for event in body['events']:
                out.write(json.dumps(event) + '\n')
        self.answer(202)

    def do_GET(self):
        self.answer(400)

    do_PUT = do_DELETE = do_PATCH = do_GET


HTTPServer(('127.0.0.1', PORT), Ingest).serve_forever()
