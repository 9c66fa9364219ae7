#!/bin/sh
# Stand-in launcher: starts the app-server stand-in (stubs/server) in the background, waits for ports 80, 443, 8080.
# The stand-in ends when the process that ran this script (the Maven run) ends.
# Usage: stubs/start-server.sh [stop]   (run from the project root, after the build made target/stub-server.p12)
cd "$(dirname "$0")/.." || exit 1
PID=target/stub-server.pid
if [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; then
	[ "$1" = stop ] && kill "$(cat $PID)" && rm -f $PID
	exit 0
fi
[ "$1" = stop ] && exit 0
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
$JAVA stubs/server/AppServer.java stubs/server/data.json target/stub-server.p12 $PPID > target/stub-server.log 2>&1 &
echo $! > $PID
for i in $(seq 1 60); do
	if grep -q "stand-in up" target/stub-server.log; then exit 0; fi
	kill -0 "$(cat $PID)" 2>/dev/null || break
	sleep 0.5
done
cat target/stub-server.log
exit 1
