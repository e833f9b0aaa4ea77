#!/usr/bin/env python3
"""Stand-in for the chat site, a server that can't be had here: it serves only what the app fetches
from the site, the update's description and its apk.

    python3 stubs/site.py FOLDER VERSION_CODE [PORT]

/download/update/android.json describes the newest .apk in FOLDER (versionCode as given, file its
name, sha256 computed from it), /download/update/<file> serves that file, anything else is a 404.
It listens on 127.0.0.1, port 8080 unless given.
"""
import hashlib
import http.server
import json
import pathlib
import sys

folder, version_code = pathlib.Path(sys.argv[1]), int(sys.argv[2])
port = int(sys.argv[3]) if len(sys.argv) > 3 else 8080


class Site(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        apk = max(folder.glob("*.apk"), key=lambda file: file.stat().st_mtime, default=None)
        if apk and self.path == "/download/update/android.json":
            sha256 = hashlib.sha256(apk.read_bytes()).hexdigest()
            body = json.dumps({"versionCode": version_code, "file": apk.name, "sha256": sha256}).encode()
        elif apk and self.path == "/download/update/" + apk.name:
            body = apk.read_bytes()
        else:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


http.server.ThreadingHTTPServer(("127.0.0.1", port), Site).serve_forever()
