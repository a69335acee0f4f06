#!/usr/bin/env python3
"""Stand-in for the torrent server binary that ForkTorrServeManager downloads and runs.

The real server is a separate program (a BitTorrent client with an HTTP API). This one answers
the calls the app makes, on this machine, with no torrents: a stream's `link` names a local media
file, which it serves; its stats and cache describe what it really served.

Run as the manager runs the binary:  torrserver.py -k -p PORT -i IP --path DIR --logpath LOG
  GET  /echo                       its version
  POST /settings                   {"action":"get"} -> the settings kept in DIR/settings.json;
                                   {"action":"set","sets":{...}} stores them
  GET  /stream/NAME?link=FILE&...  the file (Range supported)
  POST /torrents {"action":"get","hash":LINK}  speed, peers (stream connections), preload
  POST /cache    {"action":"get","hash":LINK}  the file's pieces and how much of each was served
"""
import argparse, json, os, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

VERSION = "MatriX.135"
PIECE = 64 * 1024

args = None
lock = threading.Lock()
streams = {}  # link -> {"size", "served": {piece: bytes}, "log": [(time, bytes)], "open", "total"}


def log(msg):
    with open(args.logpath, "a") as f:
        f.write(time.strftime("%H:%M:%S ") + msg + "\n")


def settings_path():
    return os.path.join(args.path, "settings.json")


def read_settings():
    try:
        with open(settings_path()) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def file_of(link):
    return link if os.path.isabs(link) else os.path.join(args.path, link)


def stream_state(link):
    return streams.setdefault(link, {"size": os.path.getsize(file_of(link)), "served": {},
                                     "log": [], "open": 0, "total": 0})


def stats(link):
    with lock:
        st = streams.get(link)
        if st is None:
            return {"hash": link, "stat": 0, "stat_string": "Torrent added"}
        now = time.time()
        st["log"] = [(t, n) for t, n in st["log"] if now - t <= 2.0]
        speed = sum(n for _, n in st["log"]) / 2.0
        served = sum(st["served"].values())
        s = read_settings()
        preload = min(st["size"], s.get("CacheSize", 64 << 20) * s.get("PreloadCache", 50) // 100)
        return {"hash": link, "stat": 3, "stat_string": "Torrent working",
                "download_speed": speed, "active_peers": st["open"], "total_peers": st["total"],
                "connected_seeders": st["open"], "preloaded_bytes": min(served, preload),
                "preload_size": preload}


def cache(link):
    with lock:
        st = streams.get(link)
        if st is None:
            return {"Hash": link, "PiecesLength": PIECE, "PiecesCount": 0, "Pieces": {}}
        count = (st["size"] + PIECE - 1) // PIECE
        pieces = {}
        for i, n in st["served"].items():
            length = min(PIECE, st["size"] - i * PIECE)
            pieces[str(i)] = {"Id": i, "Length": length, "Size": n, "Completed": n >= length}
        return {"Hash": link, "PiecesLength": PIECE, "PiecesCount": count, "Pieces": pieces}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        log(fmt % a)

    def reply(self, code, body=b"", ctype="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body_json(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/echo":
            return self.reply(200, VERSION.encode(), "text/plain")
        if url.path.startswith("/stream"):
            link = parse_qs(url.query).get("link", [""])[0]
            if not link or not os.path.isfile(file_of(link)):
                return self.reply(404)
            return self.stream(link)
        self.reply(404)

    def do_POST(self):
        url, req = urlparse(self.path), self.body_json()
        if url.path == "/settings":
            if req.get("action") == "set":
                with open(settings_path(), "w") as f:
                    json.dump(req.get("sets", {}), f)
                return self.reply(200)
            return self.reply(200, json.dumps(read_settings()).encode())
        if url.path == "/torrents":
            return self.reply(200, json.dumps(stats(req.get("hash", ""))).encode())
        if url.path == "/cache":
            return self.reply(200, json.dumps(cache(req.get("hash", ""))).encode())
        self.reply(404)

    def stream(self, link):
        with lock:
            st = stream_state(link)
            st["open"] += 1
            st["total"] += 1
        size, start, end = st["size"], 0, st["size"] - 1
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            a, _, b = rng[6:].partition("-")
            start = int(a or 0)
            end = min(int(b), size - 1) if b else size - 1
        try:
            self.send_response(206 if rng else 200)
            self.send_header("Content-Type", "application/octet-stream")
            self.send_header("Accept-Ranges", "bytes")
            self.send_header("Content-Length", str(end - start + 1))
            if rng:
                self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
            self.end_headers()
            with open(file_of(link), "rb") as f:
                f.seek(start)
                pos = start
                while pos <= end:
                    chunk = f.read(min(16 * 1024, end - pos + 1))
                    if not chunk:
                        break
                    self.wfile.write(chunk)
                    with lock:
                        i = pos
                        while i < pos + len(chunk):  # count the bytes each piece got
                            p = i // PIECE
                            n = min((p + 1) * PIECE, pos + len(chunk)) - i
                            st["served"][p] = min(st["served"].get(p, 0) + n, PIECE)
                            i += n
                        st["log"].append((time.time(), len(chunk)))
                    pos += len(chunk)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with lock:
                st["open"] -= 1


def main():
    global args
    p = argparse.ArgumentParser()
    p.add_argument("-k", action="store_true")
    p.add_argument("-p", type=int, default=8090)
    p.add_argument("-i", default="127.0.0.1")
    p.add_argument("--path", default=".")
    p.add_argument("--logpath", default=os.devnull)
    args = p.parse_args()
    os.makedirs(args.path, exist_ok=True)
    server = ThreadingHTTPServer((args.i, args.p), Handler)
    server.daemon_threads = True
    log("listening on %s:%d" % (args.i, args.p))
    server.serve_forever()


if __name__ == "__main__":
    main()
