#!/usr/bin/env bash
# Starts the app as the launcher does, under Robolectric (its host here), with the content
# stand-in on this machine: prints what the shelf shows and saves a PNG of each screen under target/.
set -e
cd "$(dirname "$0")"
# Robolectric's native graphics (real drawing in the PNGs) ships for Linux on x86_64 only
graphics=
[ "$(uname -m)" = x86_64 ] && graphics=-Drobolectric.graphicsMode=NATIVE
mvn -B -q test -Pstart $graphics
