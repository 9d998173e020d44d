#!/bin/bash
# Starts Talk the way a user runs it: the servers (stubs/server.sh start, unless --no-server), then
# MicroEmulator's window with the MIDlet, the hosts file and the phone's files under $TALK_HOME
# (record store and memory-card folders; default ~/.talk-phone). Needs a display (DISPLAY).
cd "$(dirname "${BASH_SOURCE[0]}")/.." || exit 1
[ "$1" = --no-server ] || stubs/server.sh start || exit 1
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime || exit 1
PHONE=${TALK_HOME:-$HOME/.talk-phone}
mkdir -p "$PHONE/.microemulator/filesystem/c" "$PHONE/.microemulator/filesystem/e"
exec java -Duser.home="$PHONE" -Djdk.net.hosts.file=stubs/hosts -cp "$(cat target/classpath.txt):target/classes" \
  org.microemu.app.Main --rms file --impl org.microemu.cldc.file.FileSystem --appclassloader system Talk
