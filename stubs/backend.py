#!/usr/bin/env python3
"""Stand-in for the VPN service's backend, for runs on this machine (standard library only).

Listens on 127.0.0.1. The access key is a licence check, so this stand-in holds no keys and always
refuses: /auth answers unknown_key for every key, and the keyed /catalog and /command are refused.
/report takes the app's reports and prints each on one line. /update answers the version that
--update-code and --update-name give, by default the installed app's 1 and "1.0"; with --update-apk
it adds the download's url and serves that file's bytes at /update.apk.

    python3 stubs/backend.py --port 8787 [--update-code 2 --update-name 1.1 --update-apk app.apk]
"""
import argparse
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=b'', kind='application/json'):
        if isinstance(body, dict):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        opts = self.server.opts
        if path in ('/catalog', '/command'):
            self.answer(403, {'error': 'unknown_key'})
        elif path == '/update':
            info = {'versionCode': opts.update_code, 'versionName': opts.update_name}
            if opts.update_apk:
                info['url'] = 'http://127.0.0.1:%d/update.apk' % self.server.server_port
            self.answer(200, info)
        elif path == '/update.apk' and opts.update_apk:
            with open(opts.update_apk, 'rb') as f:
                self.answer(200, f.read(), 'application/vnd.android.package-archive')
        else:
            self.answer(404, {'error': 'not_found'})

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if path == '/auth':
            self.answer(403, {'ok': False, 'error': 'unknown_key'})
        elif path == '/report':
            print('report', body.decode('utf-8', 'replace'), flush=True)
            self.answer(204)
        else:
            self.answer(404, {'error': 'not_found'})

    def log_message(self, fmt, *args):
        sys.stderr.write('backend: %s\n' % (fmt % args))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8787)
    parser.add_argument('--update-code', type=int, default=1)
    parser.add_argument('--update-name', default='1.0')
    parser.add_argument('--update-apk')
    opts = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', opts.port), Handler)
    server.opts = opts
    print('backend stand-in on http://127.0.0.1:%d' % server.server_port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
