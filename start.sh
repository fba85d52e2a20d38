#!/usr/bin/env bash
# Starts the app as the launcher does, under Robolectric (its host here), with the content
# stand-in on this machine: prints what the shelf shows and saves a PNG of each screen under target/.
set -e
cd "$(dirname "$0")"
mvn -B -q test -Pstart
