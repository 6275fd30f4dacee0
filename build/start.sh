#!/usr/bin/env bash
# The start: builds, then runs standin.start.AppLauncher (stubs/start), which starts the backend
# stand-in on loopback and launches the app under Robolectric as its launcher would, printing the
# screen and writing screenshots to target/start/. Usage: bash build/start.sh [USER PASSWORD ORG]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -ntp test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath >&2
cp="target/test-classes:target/classes:$(cat target/test.classpath)"
for jar in target/aars/monitor-*/classes.jar target/aars/espresso-*/classes.jar; do cp="$cp:$jar"; done
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=stubs/backend/hosts \
  -Djavax.net.ssl.trustStore=target/backend-tls/truststore.p12 -cp "$cp" standin.start.AppLauncher "$@"
