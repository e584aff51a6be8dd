#!/usr/bin/env bash
# Starts Cornbread Finder as a player would, on the stand-ins: builds what it needs, starts the
# stand-in servers (game servers on 127.0.0.2 and up, Cornbread on 8765, location lookup on 8766),
# then the stand-in client with the mod, which reads commands from standard input (type "quit" to
# leave). The servers stop when the client quits. The run folder is run/.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME="${JAVA_HOME:-$(echo /usr/lib/jvm/temurin-25-jdk-*)}"
mvn -q -f stubs/pom.xml install
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=provided -Dmdep.outputFile=target/classpath.txt
classpath="$PWD/target/cornbread-finder-1.0.0.jar:$(cat target/classpath.txt)"
"$JAVA_HOME/bin/java" -cp "$classpath" standin.servers.StandInServers 25565 8765 8766 &
servers=$!
trap 'kill $servers 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8766) 2>/dev/null && break; sleep 0.2; done
mkdir -p run
cd run
"$JAVA_HOME/bin/java" -Xshare:off -Djava.system.class.loader=standin.loader.GameClassLoader \
    -Dcornbread.api=http://127.0.0.1:8765 -Dcornbread.location=http://127.0.0.1:8766 \
    -cp "$classpath" standin.loader.Launch
