#!/usr/bin/env bash
# Starts the stand-ins in the current folder: the Spine package origin (https 23443) and the map
# and image origin (https 18443) in the background, then the game server (server list on http
# 18080, game ports 14444 and 14446) in the foreground, reading its push words from this terminal.
# The background ones end with it.
stubs=$(cd "$(dirname "$0")" && pwd)
java "$stubs/SpineOriginStandIn.java" 23443 &
spine=$!
trap 'kill $spine $maps 2>/dev/null' EXIT
# The first origin makes the certificate and trust store that the second one reuses.
while [ ! -f origin-truststore.p12 ]; do sleep 1; done
java "$stubs/AssetOriginStandIn.java" 18443 &
maps=$!
while [ ! -f standin-origin.properties ]; do sleep 1; done
java -Dstandin.assetOrigin=https://127.0.0.1:23443 "$stubs/GameServerStandIn.java" 18080 14444 14446
