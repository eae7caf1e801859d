#!/bin/bash
# Brings up what the live screen needs here, all on loopback: the backend stand-in, prosody with the
# account that stubs/options.json names, and nginx's RTMP server; runs the start example under
# Robolectric (StartExample), then stops them.
set -e
cd "$(dirname "$0")"
mkdir -p target/prosody target/nginx
user=$(python3 -c 'import json; print(json.load(open("stubs/options.json"))["userID"])')
prosodyctl --config stubs/prosody.cfg.lua register "$user" localhost 123456
python3 stubs/backend/backend.py 8090 & backend=$!
prosody --config stubs/prosody.cfg.lua -F & chat=$!
nginx -p "$PWD/target/nginx/" -c "$PWD/stubs/nginx.conf" & rtmp=$!
trap 'kill $backend $chat $rtmp' EXIT
sleep 1
mvn -q -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
