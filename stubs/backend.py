#!/usr/bin/env python3
"""Stand-in for the tournament backend that NotificationSyncService talks to; the real one can't
be had here. Python 3 standard library only.

    python3 stubs/backend.py PORT

serves, on 127.0.0.1:PORT,
  GET /api/realtime/stream         text/event-stream, held open: one `data: {...}` line per event
  GET /api/notifications[/USER]    {"success":true,"notifications":[...]}, the published broadcasts
                                   whose targetUserId is ALL (any case), missing, or USER
and publishes each JSON event typed on its standard input, one a line, for example
  {"type":"BROADCAST_NOTIFICATION","payload":{"title":"Finals","message":"Starts at 8","targetUserId":"ALL"}}
"""
import json
import queue
import sys
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEEP_ALIVE_SECONDS = 20  # inside the service's 45 s read timeout

lock = threading.Lock()
streams = []        # one queue of event lines per open stream
notifications = []  # payloads of the published broadcasts


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if path == "/api/realtime/stream":
            self.stream()
        elif path == "/api/notifications" or path.startswith("/api/notifications/"):
            user = path[len("/api/notifications/"):] if path != "/api/notifications" else None
            with lock:
                listed = [n for n in notifications
                          if str(n.get("targetUserId", "ALL")).upper() == "ALL" or n.get("targetUserId") == user]
            body = json.dumps({"success": True, "notifications": listed}).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        else:
            self.send_error(404)

    def stream(self):
        events = queue.Queue()
        with lock:
            streams.append(events)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        try:
            while True:
                try:
                    chunk = "data: " + events.get(timeout=KEEP_ALIVE_SECONDS) + "\n\n"
                except queue.Empty:
                    chunk = ": keep-alive\n\n"
                self.wfile.write(chunk.encode())
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with lock:
                streams.remove(events)


def publish(line):
    event = json.loads(line)
    if event.get("type") == "BROADCAST_NOTIFICATION":
        payload = event.setdefault("payload", {})
        payload.setdefault("id", uuid.uuid4().hex)
        payload.setdefault("createdAt", datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"))
    with lock:
        if event.get("type") == "BROADCAST_NOTIFICATION":
            notifications.append(event["payload"])
        for events in streams:
            events.put(json.dumps(event))
        return len(streams)


def read_events():
    for line in sys.stdin:
        if line.strip():
            try:
                print(f"published to {publish(line)} stream(s)", flush=True)
            except ValueError as e:
                print(f"not a JSON event: {e}", flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    threading.Thread(target=read_events, daemon=True).start()
    print(f"backend stand-in on http://127.0.0.1:{server.server_port}/api", flush=True)
    server.serve_forever()
