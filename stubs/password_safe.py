#!/usr/bin/env python3
"""Plain stand-in for the password safe (a sign-in service), for local runs and tests only.

Answers the requests EPAMUtils makes under /BeyondTrust/api/public/v3/: Auth/SignAppin (the
Authorization header "PS-Auth key=KEY; runas=USER;" must carry the API key it was started with),
ManagedAccounts?systemName=&accountName=, Requests, Credentials/{id}, Requests/{id}/Checkin and
Auth/Signout. It holds one password per system and account, given on the command line.

    python3 stubs/password_safe.py PORT API_KEY SYSTEM/ACCOUNT=PASSWORD ...
"""
import json
import re
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

BASE = "/BeyondTrust/api/public/v3/"
api_key = sys.argv[2]
accounts = [tuple(re.split("[/=]", arg, 2)) for arg in sys.argv[3:]]  # (system, account, password)
sessions = set()
requests = {}


class Handler(BaseHTTPRequestHandler):
    # HTTP/1.1 keeps the connection open, as a pooling client expects; under HTTP/1.0 the server
    # closes it after each answer and a client that reuses it gets no reply.
    protocol_version = "HTTP/1.1"

    def answer(self, status, body=None, headers=()):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        for header in headers:
            self.send_header(*header)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def signed_in(self):
        cookie = self.headers.get("Cookie", "")
        return any(part.strip() == "ASP.NET_SessionId=" + s for s in sessions for part in cookie.split(";"))

    def handle_call(self, method):
        url = urlparse(self.path)
        path = url.path[len(BASE):] if url.path.startswith(BASE) else None
        if self.headers.get("Content-Length"):
            body = self.rfile.read(int(self.headers["Content-Length"]))
        if method == "POST" and path == "Auth/SignAppin":
            auth = self.headers.get("Authorization", "")
            if not re.search(r"key=" + re.escape(api_key) + r";", auth):
                return self.answer(401, "Invalid API key")
            session = str(uuid.uuid4())
            sessions.add(session)
            return self.answer(200, {"UserName": re.search(r"runas=([^;]*)", auth).group(1)},
                               [("Set-Cookie", "ASP.NET_SessionId=" + session + "; Path=/")])
        if not self.signed_in():
            return self.answer(401, "Not signed in")
        if method == "GET" and path == "ManagedAccounts":
            query = parse_qs(url.query)
            for i, (system, account, _) in enumerate(accounts):
                if [system] == query.get("systemName") and [account] == query.get("accountName"):
                    return self.answer(200, {"SystemId": i + 1, "AccountId": i + 1, "SystemName": system,
                                             "AccountName": account})
            return self.answer(404, "Managed account not found")
        if method == "POST" and path == "Requests":
            request = json.loads(body)
            request_id = len(requests) + 1
            requests[request_id] = request["AccountID"]
            return self.answer(201, request_id)
        match = re.fullmatch(r"(Credentials|Requests)/(\d+)(/Checkin)?", path or "")
        if match and int(match.group(2)) in requests:
            if method == "GET" and match.group(1) == "Credentials":
                return self.answer(200, accounts[requests[int(match.group(2))] - 1][2])
            if method == "PUT" and match.group(3):
                del requests[int(match.group(2))]
                return self.answer(204)
        if method == "POST" and path == "Auth/Signout":
            sessions.clear()
            return self.answer(200)
        self.answer(404, "Not found")

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def do_PUT(self):
        self.handle_call("PUT")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
