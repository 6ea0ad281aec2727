#!/bin/bash
# Starts the backend stand-in on this machine, then launches the app in its host (Robolectric):
# the application and the launcher activity come from the manifest, the consent is accepted and
# the activity and tab then showing are printed.
set -e
cd "$(dirname "$0")/.."
PORT=${PORT:-18080}
mkdir -p target
[ -f target/aar-classes.jar ] || (d=$(mktemp -d) && mkdir -p "$d/META-INF" && jar cf target/aar-classes.jar -C "$d" META-INF && rm -rf "$d")
mvn -q test-compile
java -cp target/classes server.BackendServer "$PORT" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn surefire:test -Dtest=AppLaunchTest -Drelax.api.host="http://127.0.0.1:$PORT/" | grep -E '^(Launched|Showing|Tests run)' 
