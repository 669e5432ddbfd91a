#!/usr/bin/env python3
"""Stand-in for AWS Secrets Manager (no served one exists), for local runs and tests only.

Answers the two calls the project makes, in the AWS JSON 1.1 protocol both SDKs speak:
GetSecretValue and PutSecretValue. Secrets live in memory; PutSecretValue also creates a secret
that does not exist yet, which is how secrets are given to it. Signatures are not checked.

    python3 stubs/secretsmanager.py PORT
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

secrets = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/x-amz-json-1.1")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        target = self.headers.get("X-Amz-Target", "")
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        name = request.get("SecretId", "")
        arn = "arn:aws:secretsmanager:local:000000000000:secret:" + name
        if target.endswith(".PutSecretValue"):
            version = str(uuid.uuid4())
            secrets[name] = (request.get("SecretString"), version)
            self.answer(200, {"ARN": arn, "Name": name, "VersionId": version, "VersionStages": ["AWSCURRENT"]})
        elif target.endswith(".GetSecretValue"):
            if name not in secrets:
                self.answer(400, {"__type": "ResourceNotFoundException",
                                  "message": "Secrets Manager can't find the specified secret."})
                return
            value, version = secrets[name]
            self.answer(200, {"ARN": arn, "Name": name, "SecretString": value, "VersionId": version,
                              "VersionStages": ["AWSCURRENT"], "CreatedDate": 0})
        else:
            self.answer(400, {"__type": "UnknownOperationException", "message": target})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
