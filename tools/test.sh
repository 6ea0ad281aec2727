#!/bin/bash
# Builds the app and runs its Robolectric tests from a clean checkout.
set -e
cd "$(dirname "$0")/.."
# Maven checks system-scope files before any plugin runs: give it a placeholder jar.
mkdir -p target
[ -f target/aar-classes.jar ] || (d=$(mktemp -d) && mkdir -p "$d/META-INF" && jar cf target/aar-classes.jar -C "$d" META-INF && rm -rf "$d")
mvn -B test "$@"
