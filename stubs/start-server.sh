#!/bin/sh
# Stand-in launcher: starts the app-server stand-in (stubs/server) and ejabberd (stubs/ejabberd) in the background,
# waits for ports 80, 443, 8080 and 5222. Both end when the process that ran this script (the Maven run) ends.
# ejabberd runs as a plain Erlang node without distribution (no epmd, node name or cookie); spool and logs are in target/ejabberd.
# Usage: stubs/start-server.sh [stop]   (run from the project root, after the build made target/stub-server.p12)
cd "$(dirname "$0")/.." || exit 1
PID=target/stub-server.pid
EJ=$(pwd)/target/ejabberd
if [ "$1" = stop ]; then
	for p in $PID $EJ/ejabberd.pid; do
		[ -f $p ] && kill "$(cat $p)" 2>/dev/null && while kill -0 "$(cat $p)" 2>/dev/null; do sleep 0.1; done
		rm -f $p
	done
	exit 0
fi
if [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; then
	exit 0
fi
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
$JAVA stubs/server/AppServer.java stubs/server/data.json target/stub-server.p12 $PPID > target/stub-server.log 2>&1 &
echo $! > $PID
# a fresh spool each run, as the app server's state is
EJLIB=$(ls -d /usr/lib/*/ejabberd-*/ebin | head -1)
rm -rf $EJ && mkdir -p $EJ/mod && erlc -pa $EJLIB -o $EJ/mod stubs/ejabberd/mod_offline_fetch.erl || exit 1
HOME=$EJ EJABBERD_CONFIG_PATH=stubs/ejabberd/ejabberd.yml EJABBERD_LOG_PATH=$EJ/ejabberd.log ERL_CRASH_DUMP=$EJ/erl_crash.dump \
	ERL_LIBS=${EJLIB%/*/ebin} \
	erl -noinput -pa $EJ/mod -mnesia dir "\"$EJ/db\"" -s ejabberd > $EJ/erl.log 2>&1 < /dev/null &
echo $! > $EJ/ejabberd.pid
OWNER=$PPID EJPID=$!
(while kill -0 $OWNER && kill -0 $EJPID; do sleep 1; done; kill $EJPID) > /dev/null 2>&1 < /dev/null &
for i in $(seq 1 60); do
	if grep -q "stand-in up" target/stub-server.log && bash -c ': > /dev/tcp/127.0.0.1/5222' 2>/dev/null; then exit 0; fi
	kill -0 "$(cat $PID)" 2>/dev/null && kill -0 $EJPID 2>/dev/null || break
	sleep 0.5
done
cat target/stub-server.log $EJ/erl.log $EJ/ejabberd.log
exit 1
