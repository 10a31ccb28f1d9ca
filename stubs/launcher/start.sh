#!/bin/bash
# Stand-in for the device: starts the SMP server stand-in with the example data, then the app under Robolectric, then stops the server.
set -e
cd "$(dirname "$0")/../.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/launcher.cp
cp="target/test-classes:target/classes:$(cat target/launcher.cp)"
java -cp "$cp" smpserver.SmpServer 13000 stubs/server/example.json stubs/server/pictures > target/smpserver.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q listening target/smpserver.log; do
    kill -0 $server 2>/dev/null || { cat target/smpserver.log; exit 1; }
    sleep 0.2
done
cat target/smpserver.log
java -Xmx2g -Drobolectric.usePreinstrumentedJars=false -cp "$cp" org.junit.runner.JUnitCore launcher.AppLauncher
