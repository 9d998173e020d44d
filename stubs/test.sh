#!/bin/bash
# The project's test command: starts the servers the tests need (stubs/server.sh), builds and runs
# every test with Maven, stops the servers again and exits with Maven's result.
cd "$(dirname "${BASH_SOURCE[0]}")/.." || exit 1
stubs/server.sh start || exit 1
mvn -B -q test
rc=$?
stubs/server.sh stop
exit $rc
