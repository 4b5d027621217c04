#!/usr/bin/env bash
# The program's start on this machine: builds the app, then runs the stand-in server and the app under
# Robolectric from its launcher, playing the actions in the given file (or standard input).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/start.cp)" stubs.start.Start "$@"
