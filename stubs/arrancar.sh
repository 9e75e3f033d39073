#!/usr/bin/env bash
# The start: builds the app, starts the replacement web service (stubs/servidor) as its own
# process, then launches the activity named as the argument (Index when none) under Robolectric as
# the host (stubs/anfitrion), and stops the server by its process id at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
cp="target/test-classes:target/classes:target/aar-test:$(cat target/classpath.txt)"
java -cp "$cp" servidor.Servidor stubs/dispositivo.properties &
servidor=$!
trap 'kill $servidor' EXIT
sleep 3
java -Drobolectric.usePreinstrumentedJars=false -Dpantalla="${1:-Index}" -cp "$cp" arranque.Arranque
