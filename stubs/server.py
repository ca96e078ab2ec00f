#!/usr/bin/env python3
"""Stand-in for every remote service the Forgepath launcher calls, on loopback, in one process:
the launcher site (status, news, hero with images and an .fpla scene, quality presets, blocked mods,
requirements), the game network's routes (routes.json, route API, route load), the modpack server
(manifest and pack files), the launcher update feed, the GitHub contents API of the test-builds branch,
the social, account and launch-gate APIs, the Mojang session-server join, a Microsoft sign-in stand-in
(a plain one: no real sign-in), the game-component metadata and an addon repository shaped like Modrinth's.

What the launcher only reads comes from files in stubs/data/ (read again on each request, so they can be
edited live); what it writes (messages, sessions, heartbeats, joins, Discord codes) is state in memory.
Usage: server.py [port] [--ping-port N]   (defaults 8765 and 25599)
"""
import base64, hashlib, hmac, io, json, os, re, secrets, struct, sys, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
BUILD = os.path.join(HERE, 'build')
args = [a for a in sys.argv[1:]]
PING_PORT = int(args[args.index('--ping-port') + 1]) if '--ping-port' in args else 25599
PORT = int(args[0]) if args and args[0].isdigit() else 8765
BASE = 'http://127.0.0.1:%d' % PORT
LOCK = threading.Lock()


def data(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


def digests(b):
    return {'sha1': hashlib.sha1(b).hexdigest(), 'sha256': hashlib.sha256(b).hexdigest(),
            'sha512': hashlib.sha512(b).hexdigest(), 'size': len(b)}


def make_zip(entries):
    """A zip/jar with fixed timestamps, so its hashes stay the same from one start to the next."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        for name, body in entries.items():
            z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), body)
    return out.getvalue()


def mod_jar(modid, version, name, extra=None, loader='fabric'):
    if loader == 'forge':
        meta = {'META-INF/mods.toml': '[[mods]]\nmodId="%s"\nversion="%s"\ndisplayName="%s"\n' % (modid, version, name)}
    else:
        meta = {'fabric.mod.json': json.dumps({'schemaVersion': 1, 'id': modid, 'version': version, 'name': name,
                                               'environment': '*', 'depends': {'fabricloader': '>=0.17.2'}})}
    return make_zip({'META-INF/MANIFEST.MF': 'Manifest-Version: 1.0\n', **meta, **(extra or {})})


def png(w, h, color):
    """A small gradient PNG (stdlib only)."""
    r0, g0, b0 = color
    rows = b''.join(b'\0' + bytes(v for x in range(w) for v in (
        (r0 + x * 60 // w) % 256, (g0 + y * 80 // h) % 256, (b0 + (x + y) * 40 // (w + h)) % 256)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 6)) + chunk(b'IEND', b''))


def fpla(n=12, w=192, h=108):
    """An .fpla scene: FPLA, fps, width, height, n, then n length-prefixed frames (PNG here; the
    launcher decodes frames with javafx Image, which reads PNG as well as JPEG)."""
    out = b'FPLA' + struct.pack('>iiii', 12, w, h, n)
    for i in range(n):
        f = png(w, h, (20 + i * 18, 40, 90 + i * 10))
        out += struct.pack('>i', len(f)) + f
    return out


# ---- files made at start ---------------------------------------------------------------------

FILES = {}  # url path -> bytes


def build_files():
    scene = fpla()
    FILES['/site/scene.fpla'] = scene
    for i, c in enumerate([(30, 60, 120), (120, 50, 40)], 1):
        FILES['/site/img/hero-%d.png' % i] = png(480, 270, c)
        FILES['/site/img/card-%d.png' % i] = png(240, 135, c[::-1])
    # the modpack: text files from data/pack/ plus generated mod jars
    pack = data('pack.json')
    root = os.path.join(DATA, 'pack')
    for d, _, names in os.walk(root):
        for n in names:
            p = os.path.join(d, n)
            with open(p, 'rb') as f:
                FILES['/pack/' + os.path.relpath(p, root).replace(os.sep, '/')] = f.read()
    for m in pack['mods']:
        extra = {'assets/forgepath_map/loadanim/christmas.fpla': scene} if m.get('intro') else None
        FILES['/pack/mods/%s-%s.jar' % (m['id'], m['version'])] = mod_jar(m['id'], m['version'], m['name'], extra)
    # test-builds branch: test mods
    for m in data('testbuilds.json')['mods']:
        FILES['/tb/mods/%s-%s.jar' % (m['id'], m['version'])] = mod_jar(m['id'], m['version'], m['name'])
    # addon repository files
    for p in data('addons.json')['projects']:
        for v in p['versions']:
            FILES['/v2/files/' + addon_filename(p, v)] = addon_file(p, v)
    # jars the start script built (game stand-in, loader stand-in) and the update jar
    for folder, prefix in ((BUILD, '/components/files/'), (os.path.join(DATA, 'update'), '/update/files/')):
        if os.path.isdir(folder):
            for n in os.listdir(folder):
                if n.endswith('.jar'):
                    with open(os.path.join(folder, n), 'rb') as f:
                        FILES[prefix + n] = f.read()


def addon_filename(p, v):
    ext = '.jar' if p['type'] == 'mod' else '.zip'
    return '%s-%s%s' % (p['slug'], v['number'], ext)


def addon_file(p, v):
    if p['type'] == 'resourcepack':
        return make_zip({'pack.mcmeta': json.dumps({'pack': {'pack_format': 75, 'description': p['title']}})})
    if p['type'] == 'shader':
        return make_zip({'shaders/final.fsh': '#version 150\n// %s\nvoid main() {}\n' % p['title']})
    return mod_jar(p['modid'], v['number'], p['title'], loader=v['loaders'][0])


def file_info(path):
    b = FILES.get(path)
    return None if b is None else digests(b)


def jar_version(jar):
    with zipfile.ZipFile(io.BytesIO(jar)) as z:
        m = re.search(r'^Implementation-Version:\s*(\S+)', z.read('META-INF/MANIFEST.MF').decode(), re.M)
    return m.group(1) if m else None


def update_jar():
    """(name, bytes) of the launcher jar the start script put in data/update/, or None."""
    jars = sorted(k for k in FILES if k.startswith('/update/files/'))
    return (jars[-1].rsplit('/', 1)[1], FILES[jars[-1]]) if jars else None


# ---- state written by the launcher -----------------------------------------------------------

ISSUED = {}        # sign-in token -> {profile, expires}
PROFILES = set()   # profiles the sign-in stand-in has issued
JOINS = {}         # (profile, serverId) -> time of the join
CHALLENGES = {}    # challengeId -> {uuid, name, serverId, at}
NAMES = {}         # uuid -> last name seen in a challenge
SOCIAL_TOKENS = {}  # token -> (uuid, expires)
ACCOUNT_TOKENS = {}  # token -> (uuid, expires)
MESSAGES = []      # {id, from, to, text, at}
SENDS = {}         # uuid -> times of recent sends
SEEN = {}          # uuid -> last social poll
LINKED = {}        # uuid -> True once Discord-linked here
CODES = {}         # Discord link code / OAuth state -> uuid
GATE = {}          # sessionId -> {uuid, key, interval, last, ended, instance}
STATUS_OVERRIDE = {}  # maintenance set by /admin/status


def norm(u):
    return (u or '').replace('-', '').lower()


class Reply(Exception):
    def __init__(self, code, body):
        self.code, self.body = code, body


def fail(status, error, **more):
    raise Reply(status, {'ok': False, 'error': error, **more})


def take_challenge(body):
    """The identity proven by a challenge whose serverId the session server saw joined; used once."""
    with LOCK:
        ch = CHALLENGES.pop(str(body.get('challengeId', '')), None)
    if not ch or time.time() - ch['at'] > 120 or (ch['uuid'], ch['serverId']) not in JOINS:
        fail(401, 'bad_challenge')  # 401, so the social client shows "sign-in refused"
    return ch['uuid'], ch['name']


def bearer(h, table):
    m = re.match(r'(?i)bearer\s+(\S+)', h.headers.get('Authorization', ''))
    entry = table.get(m.group(1)) if m else None
    if not entry or entry[1] < time.time():
        fail(401, 'unauthorized')
    return entry[0]


# ---- social ------------------------------------------------------------------------------------

def people():
    s = data('social.json')
    return {norm(p['uuid']): p for p in s['people']}, s['friends']


def name_of(uuid, known):
    return known[uuid]['name'] if uuid in known else NAMES.get(uuid, uuid)


def friends_of(uuid, known, table):
    def listed(u):
        return table.get(name_of(u, known), table.get('*', []))
    by_name = {p['name'].lower(): u for u, p in known.items()}
    by_name.update({n.lower(): u for u, n in NAMES.items()})
    mine = {by_name[n.lower()] for n in listed(uuid) if n.lower() in by_name}
    # friendship goes both ways: anyone listing me is my friend too
    mine |= {u for u in set(known) | set(NAMES) if u != uuid and name_of(uuid, known) in listed(u)}
    mine.discard(uuid)
    return mine


def presence(uuid, known):
    now = time.time()
    for s in list(GATE.values()):
        if s['uuid'] == uuid and not s['ended'] and now - s['last'] < 3 * s['interval']:
            return 'game', 'Forgepath'
    if now - SEEN.get(uuid, 0) < 60:
        return 'launcher', None
    p = known.get(uuid, {})
    return p.get('status', 'offline'), p.get('server')


def send_message(frm, to, text):
    known, table = people()
    if to not in friends_of(frm, known, table):
        fail(403, 'not_friend')
    if not text.strip() or len(text) > 200:
        fail(400, 'bad_text', message='1..200 characters')
    now = time.time()
    with LOCK:
        recent = [t for t in SENDS.get(frm, []) if now - t < 10]
        if len(recent) >= 5:
            fail(429, 'rate_limited')
        SENDS[frm] = recent + [now]
        # ids keep growing across restarts of the stand-in, as a real store's would, so a client's
        # cursor from before a restart does not hide the messages sent after it
        last = int(MESSAGES[-1]['id']) if MESSAGES else 0
        msg = {'id': str(max(last + 1, int(now * 1000))), 'from': frm, 'to': to, 'text': text, 'at': int(now * 1000)}
        MESSAGES.append(msg)
    return msg


def resolve_person(who):
    known, _ = people()
    w = str(who).lower()
    for u in set(known) | set(NAMES):
        if u == norm(w) or name_of(u, known).lower() == w:
            return u
    fail(404, 'unknown_person')


# ---- account -------------------------------------------------------------------------------------

def account_view(uuid):
    a = data('accounts.json')
    name = NAMES.get(uuid, '')
    p = a['players'].get(name, a['players']['*'])
    linked = LINKED.get(uuid, p.get('discordLinked', False))
    out = {'ok': True, 'dcLinked': linked, 'dcBonus': linked and p.get('boosting', False),
           'member': p.get('member', False), 'memberPermanent': p.get('memberPermanent', False),
           'oauthEnabled': a.get('oauthEnabled', False), **a['links']}
    if not out['dcBonus']:
        out['dcReason'] = 'not_boosting' if linked else 'not_linked'
    if p.get('memberUntil'):
        out['memberUntil'] = p['memberUntil']
    out['alts'] = alts_view(a['alts'], name)
    return out


def alts_view(cfg, name):
    group = next((g for g in cfg['groups'] if name == g['main'] or name in g['alts']),
                 {'main': name, 'alts': [], 'totalTwd': 0})  # not in a group: its own main, nothing spent
    total, ladder = group['totalTwd'], cfg['ladder']
    uuids = {n: u for u, n in NAMES.items()}
    members = [group['main']] + group['alts']
    return {'enabled': cfg['enabled'], 'role': 'main' if name == group['main'] else 'alt',
            'mainName': group['main'], 'mainUuid': uuids.get(group['main'], ''), 'totalTwd': total,
            'allowedAccounts': 1 + sum(total >= t for t in ladder), 'boundAccounts': len(members),
            'coolingSlots': group.get('coolingSlots', 0),
            'nextThreshold': next((t for t in ladder if total < t), -1),
            'accounts': [{'name': n, 'uuid': uuids.get(n, ''), 'main': n == group['main']} for n in members]}


def new_code(uuid):
    code = 'FP-' + secrets.token_hex(3).upper()
    with LOCK:
        CODES[code] = uuid
    return code


# ---- gate ----------------------------------------------------------------------------------------

def gate_signed(body, kind):
    s = GATE.get(str(body.get('sessionId', '')))
    if not s:
        raise Reply(200, {'ok': False, 'code': 'NO_SESSION'})
    if s['ended']:
        raise Reply(200, {'ok': False, 'code': 'SESSION_ENDED'})
    ts = int(body.get('ts', 0))
    want = base64.urlsafe_b64encode(hmac.new(s['key'], ('fpgate-%s|v1|%s|%d' % (kind, body['sessionId'], ts)).encode(),
                                             hashlib.sha256).digest()).rstrip(b'=').decode()
    if not hmac.compare_digest(want, str(body.get('mac', ''))):
        fail(403, 'bad_mac', code='BAD_MAC')
    if abs(time.time() * 1000 - ts) > 300_000:
        fail(403, 'stale', code='STALE')
    s['last'] = time.time()
    return s


# ---- addon repository ------------------------------------------------------------------------------

def addon_version(p, v):
    fn = addon_filename(p, v)
    d = file_info('/v2/files/' + fn)
    return {'id': v['id'], 'project_id': p['id'], 'name': '%s %s' % (p['title'], v['number']),
            'version_number': v['number'], 'game_versions': v['game'], 'loaders': v['loaders'],
            'date_published': v['date'], 'version_type': 'release',
            'files': [{'url': BASE + '/v2/files/' + fn, 'filename': fn, 'primary': True, 'size': d['size'],
                       'hashes': {'sha1': d['sha1'], 'sha512': d['sha512']}}],
            'dependencies': [{'project_id': x['project'], 'version_id': x.get('version'), 'file_name': None,
                              'dependency_type': x['type']} for x in v['deps']]}


def addon_project(p):
    games = sorted({g for v in p['versions'] for g in v['game']})
    loaders = sorted({l for v in p['versions'] for l in v['loaders']})
    return {'id': p['id'], 'project_id': p['id'], 'slug': p['slug'], 'title': p['title'],
            'description': p['description'], 'categories': p['categories'], 'project_type': p['type'],
            'downloads': p['downloads'], 'author': 'stand-in', 'game_versions': games, 'versions': games,
            'loaders': loaders, 'date_modified': max(v['date'] for v in p['versions']), 'icon_url': None}


def find_project(key):
    for p in data('addons.json')['projects']:
        if key in (p['id'], p['slug']):
            return p
    fail(404, 'not_found')


def facet_ok(hit, facets):
    fields = {'project_type': [hit['project_type']], 'categories': hit['categories'] + hit['loaders'],
              'versions': hit['versions'], 'project_id': [hit['id']]}
    return all(any(fv in fields.get(f.split(':', 1)[0], []) for f in group for fv in [f.split(':', 1)[1]])
               for group in facets)


def search(q):
    query = q.get('query', [''])[0].lower()
    facets = json.loads(q.get('facets', ['[]'])[0] or '[]')
    hits = [addon_project(p) for p in data('addons.json')['projects']]
    hits = [h for h in hits if (query in (h['title'] + ' ' + h['slug'] + ' ' + h['description']).lower())
            and facet_ok(h, facets)]
    index = q.get('index', ['relevance'])[0]
    if index in ('newest', 'updated'):
        hits.sort(key=lambda h: h['date_modified'], reverse=True)
    elif index in ('downloads', 'follows', 'relevance'):
        hits.sort(key=lambda h: h['downloads'], reverse=True)
    offset, limit = int(q.get('offset', ['0'])[0]), min(100, int(q.get('limit', ['10'])[0]))
    return {'hits': hits[offset:offset + limit], 'offset': offset, 'limit': limit, 'total_hits': len(hits)}


# ---- routing -------------------------------------------------------------------------------------

def site_file(name):
    with open(os.path.join(DATA, 'site', name), encoding='utf-8') as f:
        text = f.read().replace('"$PING_PORT"', str(PING_PORT)).replace('$BASE', BASE)
    if name == 'status.json' and STATUS_OVERRIDE:
        o = json.loads(text)
        o['maintenance'] = STATUS_OVERRIDE['m']
        text = json.dumps(o)
    return text.encode()


def handle(h, method, path, q, body):
    """Returns (code, bytes or JSON-able, content type) or raises Reply."""
    if path.startswith('/slow/'):          # social demo: a backend too slow to answer in time
        time.sleep(8)
        path = path[5:]
    authfail = path.startswith('/authfail/')  # social demo: a backend that refuses every sign-in
    if authfail:
        path = path[9:]
    g = lambda k, d='': q.get(k, [d])[0]
    now = time.time()

    if method == 'GET' and path.startswith('/site/'):
        name = path[6:]
        if path in FILES:
            return 200, FILES[path], 'image/png' if name.endswith('.png') else 'application/octet-stream'
        if re.fullmatch(r'[a-z-]+\.json', name) and os.path.isfile(os.path.join(DATA, 'site', name)):
            return 200, site_file(name), 'application/json'
        fail(404, 'not_found')

    if method == 'GET' and path == '/routes/load.json':
        return 200, {'ts': int(now), **data('route-load.json')}, None
    if method == 'GET' and path == '/routes/route':
        uuid = norm(g('uuid'))
        load, routes = data('route-load.json'), json.loads(site_file('routes.json'))['routes']
        view = account_view(uuid)
        if view['alts'].get('role') == 'alt':
            route = 'gl'
        else:  # least loaded of the entries with room left
            free = [r for r in routes if not r.get('cap') or load.get(r['id'], 0) < r['cap']]
            route = min(free or routes, key=lambda r: load.get(r['id'], 0) / (r.get('cap') or 1000))['id']
        return 200, {'route': route, 'member': view['member']}, None

    if method == 'GET' and path == '/pack/server-manifest.json':
        p = data('pack.json')
        files = [{'path': k[6:], 'hash': file_info(k)['sha1'], 'size': file_info(k)['size']}
                 for k in sorted(FILES) if k.startswith('/pack/')]
        return 200, {k: p[k] for k in ('name', 'author', 'version', 'description', 'addons')} | {
            'fileApi': BASE + '/pack', 'files': files}, None
    if method == 'GET' and path.startswith(('/pack/', '/components/files/', '/update/files/', '/v2/files/')):
        if path in FILES:
            return 200, FILES[path], 'application/java-archive'
        fail(404, 'not_found')

    m = re.fullmatch(r'/update/([a-z]+)\.json', path)
    if method == 'GET' and m:
        u = update_jar()
        if not u:
            fail(404, 'no_update')
        return 200, {'version': jar_version(u[1]), 'jar': BASE + '/update/files/' + u[0],
                     'sha256': digests(u[1])['sha256']}, None

    if method == 'GET' and path.startswith('/repos/') and '/contents/' in path:
        tb = data('testbuilds.json')
        m = re.match(r'(?i)(?:bearer|token)\s+(\S+)', h.headers.get('Authorization', ''))
        if not m or m.group(1) != tb['key']:
            raise Reply(401, {'message': 'Bad credentials', 'status': '401'})
        if g('ref') != 'test-builds':
            raise Reply(404, {'message': 'No commit found for the ref', 'status': '404'})
        rest = path.rsplit('/contents/', 1)[1]
        u = update_jar()
        if rest == 'update.json' and u:
            return 200, {'version': jar_version(u[1]), 'jar': u[0], 'sha256': digests(u[1])['sha256']}, None
        if u and rest == u[0]:
            return 200, u[1], 'application/octet-stream'
        if rest == 'test-mods.json':
            mods = [{'id': x['id'], 'file': '%s-%s.jar' % (x['id'], x['version'])} for x in tb['mods']]
            return 200, {'mods': [x | {'sha256': file_info('/tb/mods/' + x['file'])['sha256']} for x in mods]}, None
        if '/tb/' + rest in FILES:
            return 200, FILES['/tb/' + rest], 'application/octet-stream'
        raise Reply(404, {'message': 'Not Found', 'status': '404'})

    m = re.fullmatch(r'/components/([a-z]+)/([\w.-]+)\.json', path)
    if method == 'GET' and m:
        comp = data('components.json').get('%s/%s' % m.groups())
        if not comp:
            fail(404, 'not_found')
        for part in ([comp['client']] if 'client' in comp else []) + comp['libraries']:
            name = part.pop('file')
            info = file_info('/components/files/' + name)
            if not info:
                fail(503, 'jar_not_built', message='run stubs/run.sh to build the stand-in jars')
            part.update(url=BASE + '/components/files/' + name, sha1=info['sha1'], size=info['size'])
        return 200, comp, None

    if method == 'GET' and path == '/v2/search':
        return 200, search(q), None
    m = re.fullmatch(r'/v2/project/([\w-]+)(/version)?', path)
    if method == 'GET' and m:
        p = find_project(m.group(1))
        if m.group(2):
            return 200, [addon_version(p, v) for v in p['versions']], None
        return 200, addon_project(p) | {'versions': [v['id'] for v in p['versions']]}, None
    m = re.fullmatch(r'/v2/version/(\w+)', path)
    if method == 'GET' and m:
        for p in data('addons.json')['projects']:
            for v in p['versions']:
                if v['id'] == m.group(1):
                    return 200, addon_version(p, v), None
        fail(404, 'not_found')

    if method == 'POST' and path == '/signin':
        name = str(body.get('username', '')).strip()
        if not re.fullmatch(r'\w{3,16}', name):
            fail(400, 'bad_username', message='3-16 letters, digits or _')
        pid = hashlib.sha1(('forgepath-signin:' + name.lower()).encode()).hexdigest()[:32]
        token = secrets.token_urlsafe(24)
        with LOCK:
            ISSUED[token] = {'profile': pid, 'expires': now + 86400}
            PROFILES.add(pid)
        return 200, {'accessToken': token, 'profile': {'id': pid, 'name': name}, 'expiresIn': 86400}, None
    if method == 'POST' and path == '/session/minecraft/join':
        prof, tok = norm(body.get('selectedProfile')), str(body.get('accessToken', ''))
        t = ISSUED.get(tok)
        if prof in PROFILES and not (t and t['profile'] == prof and t['expires'] > now):
            raise Reply(403, {'error': 'ForbiddenOperationException', 'errorMessage': 'Invalid token.'})
        with LOCK:
            JOINS[(prof, str(body.get('serverId', '')))] = now
        return 204, b'', None

    if method == 'POST' and path == '/v1/challenge':
        uuid = norm(body.get('uuid'))
        if authfail or not re.fullmatch(r'[0-9a-f]{32}', uuid):
            fail(403, 'refused')
        cid, sid = secrets.token_hex(16), secrets.token_hex(10)
        with LOCK:
            CHALLENGES[cid] = {'uuid': uuid, 'name': str(body.get('username', '')), 'serverId': sid, 'at': now}
            NAMES[uuid] = str(body.get('username', ''))
        return 200, {'ok': True, 'serverId': sid, 'challengeId': cid}, None

    # social
    if method == 'POST' and path == '/v1/social/login':
        uuid, name = take_challenge(body)
        token = secrets.token_urlsafe(24)
        with LOCK:
            SOCIAL_TOKENS[token] = (uuid, now + 3600)
            SEEN[uuid] = now
        return 200, {'ok': True, 'token': token, 'ttl': 3600, 'uuid': uuid, 'name': name}, None
    if path.startswith('/v1/social/'):
        me = bearer(h, SOCIAL_TOKENS)
        SEEN[me] = now
        known, table = people()
        if method == 'GET' and path == '/v1/social/friends':
            out = []
            for u in sorted(friends_of(me, known, table), key=lambda u: name_of(u, known).lower()):
                st, server = presence(u, known)
                out.append({'uuid': u, 'name': name_of(u, known), 'status': st, 'server': server})
            return 200, {'me': {'uuid': me, 'name': name_of(me, known)}, 'friends': out}, None
        if method == 'GET' and path == '/v1/social/messages':
            after = int(g('after', '0')) if g('after', '0').isdigit() else 0
            mine = [m for m in MESSAGES if int(m['id']) > after and me in (m['from'], m['to'])][:100]
            return 200, {'messages': mine, 'last': mine[-1]['id'] if mine else (str(after) if after else '')}, None
        if method == 'POST' and path == '/v1/social/send':
            return 200, {'ok': True, 'message': send_message(me, norm(body.get('to')), str(body.get('text', '')))}, None

    # account
    if method == 'POST' and path == '/v1/session':
        uuid, _ = take_challenge(body)
        token = secrets.token_urlsafe(24)
        ACCOUNT_TOKENS[token] = (uuid, now + 300)
        return 200, {'ok': True, 'token': token, 'expiresIn': 300}, None
    if method == 'GET' and path == '/v1/account':
        return 200, account_view(bearer(h, ACCOUNT_TOKENS)), None
    if method == 'POST' and path in ('/v1/discord/link', '/v1/discord/oauth/start'):
        uuid, _ = take_challenge(body)
        view = account_view(uuid)
        if view['dcLinked']:
            return 200, {'ok': True, 'linked': True, **data('accounts.json')['links']}, None
        if path.endswith('/link'):
            return 200, {'ok': True, 'linked': False, 'code': new_code(uuid), **data('accounts.json')['links']}, None
        if not view['oauthEnabled']:
            fail(403, 'oauth_disabled')
        return 200, {'ok': True, 'linked': False, 'url': 'https://discord.com/oauth2/authorize?client_id=1000'
                     '&response_type=code&scope=identify&state=' + new_code(uuid)}, None

    # gate
    if method == 'POST' and path == '/v1/launch':
        uuid, _ = take_challenge(body)
        sid, key = secrets.token_hex(8), secrets.token_bytes(32)
        with LOCK:
            GATE[sid] = {'uuid': uuid, 'key': key, 'interval': 30, 'last': now, 'ended': False,
                         'instance': str(body.get('instance', ''))}
        return 200, {'ok': True, 'launchToken': secrets.token_urlsafe(24), 'sessionId': sid,
                     'sessionKey': base64.urlsafe_b64encode(key).rstrip(b'=').decode(), 'heartbeatInterval': 30}, None
    if method == 'POST' and path == '/v1/heartbeat':
        gate_signed(body, 'hb')
        return 200, {'ok': True, 'code': 'OK'}, None
    if method == 'POST' and path == '/v1/end':
        gate_signed(body, 'end')['ended'] = True
        return 200, {'ok': True, 'code': 'SESSION_ENDED'}, None

    # admin
    if method == 'POST' and path == '/admin/post':
        return 200, {'ok': True, 'message': send_message(resolve_person(body.get('from')), resolve_person(
            body.get('to')), str(body.get('text', '')))}, None
    if method == 'POST' and path == '/admin/discord/link':
        uuid = CODES.pop(str(body.get('code', '')).strip().upper(), None)
        if not uuid:
            fail(404, 'unknown_code')
        LINKED[uuid] = True
        return 200, {'ok': True, 'uuid': uuid, 'name': NAMES.get(uuid, '')}, None
    if method == 'POST' and path == '/admin/status':
        STATUS_OVERRIDE['m'] = body
        return 200, {'ok': True, 'maintenance': body}, None
    if method == 'GET' and path == '/admin/state':
        return 200, {'names': NAMES, 'messages': len(MESSAGES), 'linked': list(LINKED), 'codes': CODES,
                     'gate': {k: {x: v[x] for x in ('uuid', 'instance', 'last', 'ended')} for k, v in GATE.items()},
                     'joins': len(JOINS), 'signins': len(ISSUED)}, None
    fail(404, 'not_found')


class Handler(BaseHTTPRequestHandler):
    def run(self):
        t0, u = time.time(), urlsplit(self.path)
        try:
            n = int(self.headers.get('Content-Length') or 0)
            raw = self.rfile.read(n) if n else b''
            body = json.loads(raw) if raw.strip() else {}
            code, out, ctype = handle(self, self.command, u.path, parse_qs(u.query), body)
        except Reply as r:
            code, out, ctype = r.code, r.body, None
        except (ValueError, KeyError, TypeError, AttributeError, IndexError) as e:
            code, out, ctype = 400, {'ok': False, 'error': 'bad_request', 'detail': str(e)}, None
        except Exception as e:
            code, out, ctype = 500, {'ok': False, 'error': 'server_error', 'detail': repr(e)}, None
        if not isinstance(out, bytes):
            out, ctype = json.dumps(out, ensure_ascii=False).encode(), 'application/json; charset=utf-8'
        self.send_response(code)
        if code != 204:
            self.send_header('Content-Type', ctype)
            self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        if code != 204 and self.command != 'HEAD':
            self.wfile.write(out)
        print('%s %s %s %d %dB %dms' % (time.strftime('%H:%M:%S'), self.command, self.path, code, len(out),
                                        (time.time() - t0) * 1000), flush=True)

    do_GET = do_POST = do_HEAD = run

    def log_message(self, *a):
        pass


if __name__ == '__main__':
    build_files()
    srv = ThreadingHTTPServer(('127.0.0.1', PORT), Handler)
    print('stand-in server on %s (status ping stand-in expected on port %d)' % (BASE, PING_PORT), flush=True)
    srv.serve_forever()
