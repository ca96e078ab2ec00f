#!/usr/bin/env bash
# Starts the stand-ins for the launcher's remote services (stubs/server.py: every HTTP service;
# stubs/ping.py: the game server's status ping) and then the launcher pointed at them, with its data
# folder in stubs/build/home (or $FORGEPATH_HOME). Stops the stand-ins when the launcher exits.
#   stubs/run.sh [java options...]     e.g. stubs/run.sh -Dforgepath.dev=true
#   stubs/run.sh --stubs-only          only the stand-ins (Ctrl-C stops them)
# Ports: STUB_PORT (8765) and PING_PORT (25599). Java: $JAVA (default java on PATH); the launcher
# jar: $LAUNCHER_JAR (default target/forgepath-launcher.jar).
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${STUB_PORT:-8765}
PING_PORT=${PING_PORT:-25599}
JAVA=${JAVA:-java}
JAR=${LAUNCHER_JAR:-target/forgepath-launcher.jar}
B=build
mkdir -p stubs/$B/classes stubs/data/update

# the game stand-in (client jar of the "game" component) and the loader stand-in ("fabric" component)
javac --release 17 -d stubs/$B/classes $(find stubs/game -name '*.java')
(cd stubs/$B/classes && jar --create --file ../game-1.21.11.jar forgepath \
    && jar --create --file ../fabric-loader-0.17.2.jar net)

# the launcher update: a copy of the built jar with a higher Implementation-Version
rm -f stubs/data/update/*.jar
if [ -f "$JAR" ]; then
    python3 - "$JAR" stubs/data/update <<'EOF'
import re, sys, zipfile
src, outdir = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(src) as z:
    mf = z.read('META-INF/MANIFEST.MF').decode()
    m = re.search(r'^Implementation-Version:\s*(\S+)', mf, re.M)
    old = m.group(1) if m else '0'
    parts = re.match(r'(.*?)(\d+)(\D*)$', old)
    new = parts.group(1) + str(int(parts.group(2)) + 1) + parts.group(3) if parts else '9.9.9'
    mf = re.sub(r'^Implementation-Version:.*$', 'Implementation-Version: ' + new, mf, flags=re.M) if m \
        else mf.rstrip('\r\n') + '\r\nImplementation-Version: ' + new + '\r\n'
    with zipfile.ZipFile('%s/forgepath-launcher-%s.jar' % (outdir, new), 'w', zipfile.ZIP_DEFLATED) as out:
        for info in z.infolist():
            out.writestr(info, mf if info.filename == 'META-INF/MANIFEST.MF' else z.read(info))
print('update jar: version %s (built jar is %s)' % (new, old))
EOF
fi

python3 stubs/server.py "$PORT" --ping-port "$PING_PORT" &
SERVER=$!
python3 stubs/ping.py "$PING_PORT" &
PING=$!
trap 'kill $SERVER $PING 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
for _ in $(seq 50); do
    curl -sf "http://127.0.0.1:$PORT/site/status.json" >/dev/null 2>&1 && break
    sleep 0.2
done

if [ "${1:-}" = "--stubs-only" ]; then
    wait
    exit 0
fi

S=http://127.0.0.1:$PORT
HOME_DIR="${FORGEPATH_HOME:-stubs/$B/home}"
"$JAVA" \
    -Dforgepath.home="$HOME_DIR" \
    -Dforgepath.manifest=$S/pack/server-manifest.json \
    -Dforgepath.status=$S/site/status.json \
    -Dforgepath.news=$S/site/news.json \
    -Dforgepath.hero=http://localhost:$PORT/site/hero.json \
    -Dforgepath.routes=$S/site/routes.json \
    -Dforgepath.presets=$S/site/quality-presets.json \
    -Dforgepath.blocked=$S/site/blocked-mods.json \
    -Dforgepath.requirements=$S/site/requirements.json \
    -Dforgepath.social.url=$S \
    -Dforgepath.account.url=$S \
    -Dforgepath.gate.url=$S \
    -Dforgepath.gate.mojang=$S \
    -Dforgepath.entry=127.0.0.1 \
    -Dforgepath.entry.tw=127.0.0.1 \
    -Dforgepath.ping=127.0.0.1:$PING_PORT \
    -Dforgepath.testbuilds.api=$S \
    -Dforgepath.update.url=$S/update \
    -Dforgepath.components.url=$S/components \
    -Dforgepath.addons.url=$S \
    -Dforgepath.signin.url=$S \
    "$@" -jar "$JAR" || true
# A self-update relaunches the launcher in a new JVM: keep the stand-ins while one runs.
while pgrep -f -- "-Dforgepath.home=$HOME_DIR " >/dev/null; do sleep 1; done
