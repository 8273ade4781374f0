#!/usr/bin/env bash
# Builds the plug-in and the stand-in BungeeCord proxy (stubs/), then starts the stand-in in run/
# with the plug-in's jar in run/plugins. Arguments name the backend servers it knows
# (default: lobby survival). Type its lines on standard input; see README.md.
set -e
[ $# -gt 0 ] || set -- lobby survival
cd "$(dirname "$0")/.."
mvn -q package -DskipITs dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stand-in.classpath
mkdir -p run/plugins
cp target/BungeeTools.jar run/plugins/
cd run
exec java -cp "../target/test-classes:$(cat ../target/stand-in.classpath)" stubs.StandInProxy "$@"
