#!/usr/bin/env bash
# Backend stand-in launcher: starts Debian's prosody and the REST/net-disk/media stand-in (backend.Backend) for a
# run of the app, and writes the settings to pass to the app (eltevel.baseUrl, eltevel.xmppHost, eltevel.xmppPort)
# to target/backend.properties. Usage: stubs/run-backend.sh [REST port, 0 = free]. Runs until killed (TERM stops
# prosody too). Needs target/classpath.txt (mvn initialize writes it).
set -e
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -q initialize
CP="$(cat target/classpath.txt)"
OUT=target/backend-classes
if [ ! -f "$OUT/backend/Backend.class" ] || [ -n "$(find stubs/backend src/main/java/com/eltevel/common/utils -name '*.java' -newer "$OUT/backend/Backend.class")" ]; then
  rm -rf "$OUT" && mkdir -p "$OUT"
  javac -nowarn -proc:none -encoding UTF-8 -source 8 -target 8 -d "$OUT" -cp "$CP" -sourcepath src/main/java \
    $(find stubs/backend -name '*.java') 2>&1 | grep -v '^warning\|^Note:' || true
  [ -f "$OUT/backend/Backend.class" ] || { echo "backend stand-in did not compile" >&2; exit 1; }
fi
rm -f target/backend.properties
exec java -Djava.awt.headless=true -Deltevel.stubsDir=stubs -cp "$OUT:$CP" backend.Backend "${1:-0}" target/backend.properties
