#!/usr/bin/env python3
"""A stand-in for the game's download server (the shw_get.php that GameMidlet.buildUrl names).

Start it, then start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT: the game's
HTTP requests come here as proxy requests, with the full URL in the request line.

    python3 stubs/download_server.py [--port PORT] [DIR]

PORT defaults to 8080; 0 picks a free one. Either way the first line on stdout is "port N".
DIR (default target/episodes, which tools/PackBuilder.java fills from src/main/data/episodes.txt)
holds the packs on offer: files named *.exp in the unpacked layout ResourceArchive reads (int 0,
count byte, the ids as shorts, one int start offset per entry from the file start, the entries),
entry 1 being the episode's title. The directory is read again on every request.

do_action=list answers the tagged items GameMidlet.parseList reads, each a writeUTF string:
"motd" text, "info" text, "list" an int count then title and pack name pairs, "end".
do_action=dl&pack=NAME answers the pack LZMA-packed in the .lzma "alone" format (5 property
bytes, the size as -1, an end marker), as ResourceArchive unpacks it. An unknown pack or action
is answered with "dl_err" and status 404, so the game runs the menu's failure entry.
Python 3 standard library only.
"""
import lzma
import os
import struct
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PACKS = "target/episodes"


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def title(path):
    """Entry 1 of a pack file, or None when the file is not a pack holding one."""
    with open(path, "rb") as f:
        data = f.read()
    try:
        count = data[4]
        ids = struct.unpack_from(">%dh" % count, data, 5)
        starts = list(struct.unpack_from(">%di" % count, data, 5 + 2 * count)) + [len(data)]
        i = ids.index(1)
        return data[starts[i]:starts[i + 1]].decode("latin-1")
    except (IndexError, ValueError, struct.error):
        return None


def packs():
    """(title, file name) of every pack on offer, by file name."""
    found = []
    for name in sorted(os.listdir(PACKS)):
        if name.endswith(".exp") and title(os.path.join(PACKS, name)) is not None:
            found.append((title(os.path.join(PACKS, name)), name))
    return found


def packed(data):
    # a small dictionary: the game allocates the window the header asks for
    return lzma.compress(data, format=lzma.FORMAT_ALONE,
                         filters=[{"id": lzma.FILTER_LZMA1, "preset": 6, "dict_size": 1 << 16}])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlsplit(self.path).query)
        action = query.get("do_action", [""])[0]
        body, status = utf("dl_err"), 404
        if action == "list":
            offer = packs()
            body = utf("motd") + utf("Welcome back!") + utf("info") + utf("%d new episodes" % len(offer))
            body += utf("list") + struct.pack(">i", len(offer))
            for name, pack in offer:
                body += utf(name) + utf(pack)
            body, status = body + utf("end"), 200
        elif action == "dl":
            name = os.path.basename(query.get("pack", [""])[0])
            path = os.path.join(PACKS, name)
            if name.endswith(".exp") and os.path.isfile(path) and title(path) is not None:
                with open(path, "rb") as f:
                    body, status = packed(f.read()), 200
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("download_server: " + fmt % args + "\n")


def main(args):
    global PACKS
    port = 8080
    if args[:1] == ["--port"]:
        port, args = int(args[1]), args[2:]
    if args:
        PACKS = args[0]
    if not os.path.isdir(PACKS):
        sys.exit("download_server: no pack directory %s (mvn package writes target/episodes)" % PACKS)
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
