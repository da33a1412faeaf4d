#!/usr/bin/env bash
# Starts a DS instance from this home: ./ds.sh [instance]   (default: default)
set -e
cd "$(dirname "$0")"
[ -f target/classpath.txt ] && [ -d target/classes ] || mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java --add-opens=java.base/java.lang=ALL-UNNAMED -Dimap.home="$PWD" -Dlog4j.configuration="file:$PWD/cfg/log4j.properties" \
  -cp "target/classes:$(cat target/classpath.txt)" com.beldatra.base.launcher.Launcher "${1:-default}"
