#!/usr/bin/env bash
# The start run: builds the app and starts it under Robolectric, its host here (see README.md).
# Reads the host's part from stdin: key NAME, mcu HEX..., mount PATH, unmount PATH, shot FILE.png, quit.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
  com.zalvetia.vcammini.StartRun
