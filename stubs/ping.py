#!/usr/bin/env python3
"""Stand-in for the Forgepath game server's status ping (Minecraft Server List Ping) on loopback.

Answers a handshake + status request with {"version","players":{"online","max"},"description"} and a
ping (0x01) with the same pong. Player counts come from stubs/data/ping.json, read on each connection
(edit it live), unless given as arguments.
Usage: ping.py [port] [--online N] [--max N]   (default port 25599)
"""
import json, os, socket, socketserver, sys, time

ARGS = sys.argv[1:]
PORT = int(ARGS[0]) if ARGS and ARGS[0].isdigit() else 25599
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'ping.json')


def opt(name):
    return int(ARGS[ARGS.index(name) + 1]) if name in ARGS else None


def varint(n):
    out = b''
    n &= 0xffffffff
    while True:
        b, n = n & 0x7f, n >> 7
        out += bytes([b | (0x80 if n else 0)])
        if not n:
            return out


def read_varint(f):
    n = 0
    for i in range(5):
        b = f.read(1)
        if not b:
            raise EOFError
        n |= (b[0] & 0x7f) << (7 * i)
        if not b[0] & 0x80:
            return n
    raise ValueError('VarInt too long')


def packet(body):
    return varint(len(body)) + body


class Ping(socketserver.StreamRequestHandler):
    def handle(self):
        self.request.settimeout(5)
        peer, note = '%s:%d' % self.client_address, ''
        try:
            while True:
                length = read_varint(self.rfile)
                body = self.rfile.read(length)
                pid, rest = body[0], body[1:]
                if pid == 0x00 and rest:  # handshake: protocol, host, port, next state
                    note = 'handshake next=%d' % rest[-1]
                elif pid == 0x00:         # status request
                    with open(DATA, encoding='utf-8') as f:
                        d = json.load(f)
                    online, mx = opt('--online'), opt('--max')
                    status = {'version': {'name': d['version'], 'protocol': d['protocol']},
                              'players': {'online': d['online'] if online is None else online,
                                          'max': d['max'] if mx is None else mx, 'sample': []},
                              'description': {'text': d['motd']}}
                    js = json.dumps(status).encode()
                    self.wfile.write(packet(b'\x00' + varint(len(js)) + js))
                    note += ' status online=%d' % status['players']['online']
                elif pid == 0x01:         # ping: echo the payload
                    self.wfile.write(packet(b'\x01' + rest))
                    note += ' pong'
                    break
        except (EOFError, ConnectionError, socket.timeout, IndexError, ValueError):
            pass
        print('%s ping %s %s' % (time.strftime('%H:%M:%S'), peer, note.strip()), flush=True)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == '__main__':
    with Server(('127.0.0.1', PORT), Ping) as srv:
        print('status ping stand-in on 127.0.0.1:%d' % PORT, flush=True)
        srv.serve_forever()
