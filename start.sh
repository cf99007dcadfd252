#!/usr/bin/env bash
# Starts the applet as its users do: serves web/ on 127.0.0.1:8080 and opens the JNLP file in
# IcedTea-Web's javaws (apt-get install icedtea-netx). Without a screen: xvfb-run -a ./start.sh
set -eu
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
cp target/speedtest.jar web/
# The download measurement reads this file; random bytes, so that nothing on the way can compress it.
[ -f web/data.bin ] || head -c 32000000 /dev/urandom > web/data.bin
python3 -m http.server 8080 --bind 127.0.0.1 --directory web &
server=$!
trap 'kill $server' EXIT
sleep 1
javaws -Xnofork http://127.0.0.1:8080/speedtest.jnlp
